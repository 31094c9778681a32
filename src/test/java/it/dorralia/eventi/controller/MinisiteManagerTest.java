/*
 * Tests MinisiteManager's two sync paths, syncMinisite and syncMinisite_asynchtask, with the same
 * scenarios. It checks that only new, changed or missing files are fetched, that manifest entries
 * leaving the minisite folder are refused, that failed downloads are retried, and that a recent
 * sync opens the copy without fetching. setUp serves the sites, creates a plain Activity as the
 * context for the progress dialog, cleans the copies and loads the config so minisite URLs are
 * known. The delegate keeps the last opened URL, which sync compares with the local URL.
 */
package it.dorralia.eventi.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.dorralia.eventi.Sites;
import it.dorralia.eventi.model.MinisiteDelegate;

@RunWith(RobolectricTestRunner.class)
public class MinisiteManagerTest {
	private Activity context;
	private String opened;
	private final MinisiteDelegate delegate = new MinisiteDelegate() {
		public void connectionError(String msg) {}
		// Connection errors are ignored; the last opened URL is what the tests check.
		public void doOpenUrl(String url, boolean isMain) { opened = url; }
	};

	@Before
	public void setUp() throws IOException {
		Sites.serve();
		context = Robolectric.setupActivity(Activity.class);
		MinisiteManager.doClean(context);
		MinisiteManager.getConfig(context);
	}

	private void sync(boolean threaded, String minisite) {
		// Clearing the timestamps makes every sync reach the server; otherwise a recently synced
		// minisite just opens its copy, as the last test shows.
		MinisiteManager.sSynchTstamps.clear();
		if (threaded) MinisiteManager.syncMinisite(minisite, context, delegate);
		else MinisiteManager.syncMinisite_asynchtask(minisite, context, delegate);
		// The progress dialog stays up until the settled work finishes.
		assertTrue(MinisiteManager.sProgress.isShowing());
		Sites.settle();
		assertFalse(MinisiteManager.sProgress.isShowing());
		assertEquals(MinisiteManager.urlForMinisite(minisite, context), opened);
	}

	/** Stops the server and saves a config whose minisite "outside" is a local folder with this manifest; returns the folder. */
	private File outside(String manifest) throws IOException {
		// The minisite's url is this folder's file: URI, and stopping the server keeps getConfig
		// from replacing the saved config with the served one.
		File remote = new File(context.getCacheDir(), "remote");
		FileUtils.write(new File(remote, "manifest.json"), manifest, "UTF-8");
		FileUtils.write(new File(context.getFilesDir(), "config.json"),
				"{\"sites\":{\"outside\":{\"free\":true,\"url\":\"" + remote.toURI() + "\"}}}", "UTF-8");
		Sites.server.stop(0);
		return remote;
	}

	@Test
	public void bothSyncsFetchOnlyNewChangedOrMissingFiles() throws IOException {
		File dir = MinisiteManager.localBaseForMinisite("agenda", context, false);
		String index = new String(Files.readAllBytes(Paths.get("stubs/sites/agenda/index.html")), "UTF-8");
		for (boolean threaded : new boolean[] { true, false }) {
			MinisiteManager.doClean(context);
			sync(threaded, "agenda");
			assertEquals(index, FileUtils.readFileToString(new File(dir, "index.html"), "UTF-8"));

			FileUtils.write(new File(dir, "style.css"), "same version", "UTF-8");
			FileUtils.write(new File(dir, "index.html"), "old version", "UTF-8");
			File manifest = new File(dir, "manifest.json");
			// Setting index.html's recorded version to 0 (for example "index.html":-12345 becomes
			// "index.html":0) makes it differ from the server's, so only index.html is fetched
			// again, while style.css, whose version still matches, keeps its edited text.
			FileUtils.write(manifest, FileUtils.readFileToString(manifest, "UTF-8").replaceFirst("\"index.html\":-?\\d+", "\"index.html\":0"), "UTF-8");
			sync(threaded, "agenda");
			assertEquals("same version", FileUtils.readFileToString(new File(dir, "style.css"), "UTF-8"));
			assertEquals(index, FileUtils.readFileToString(new File(dir, "index.html"), "UTF-8"));

			// style.css is missing now but its version is unchanged, so it must still be
			// downloaded.
			new File(dir, "style.css").delete();
			sync(threaded, "agenda");
			assertTrue(new File(dir, "style.css").exists());
		}
	}

	@Test
	public void bothSyncsRefuseAnEntryLeavingTheMinisiteFolder() throws IOException {
		// If "../escape.txt" were joined onto sites/outside, it would land in
		// filesDir/sites/escape.txt, which the assertion requires to stay absent.
		File remote = outside("{\"../escape.txt\":1,\"ok.txt\":1}");
		FileUtils.write(new File(remote, "ok.txt"), "ok", "UTF-8");
		FileUtils.write(new File(context.getCacheDir(), "escape.txt"), "out", "UTF-8");
		try {
			for (boolean threaded : new boolean[] { true, false }) {
				MinisiteManager.doClean(context);
				MinisiteManager.getConfig(context);
				sync(threaded, "outside");
				assertTrue(new File(MinisiteManager.localBaseForMinisite("outside", context, false), "ok.txt").exists());
				assertFalse(new File(context.getFilesDir(), "sites/escape.txt").exists());
			}
		} finally {
			Sites.restart();
		}
	}

	@Test
	public void bothSyncsFetchAgainAChangedFileThatFailedToDownload() throws IOException {
		// The remote version 2 against the local 1 marks index.html as changed. The remote file is
		// deleted first, so the first download fails; the second sync then fetches it only if the
		// failure was not recorded as version 2.
		File remote = outside("{\"index.html\":2}");
		try {
			for (boolean threaded : new boolean[] { true, false }) {
				MinisiteManager.doClean(context);
				MinisiteManager.getConfig(context);
				File dir = MinisiteManager.localBaseForMinisite("outside", context, true);
				FileUtils.write(new File(dir, "index.html"), "old", "UTF-8");
				FileUtils.write(new File(dir, "manifest.json"), "{\"index.html\":1}", "UTF-8");
				new File(remote, "index.html").delete();
				sync(threaded, "outside");
				FileUtils.write(new File(remote, "index.html"), "new", "UTF-8");
				sync(threaded, "outside");
				assertEquals("new", FileUtils.readFileToString(new File(dir, "index.html"), "UTF-8"));
			}
		} finally {
			Sites.restart();
		}
	}

	@Test
	public void recentlySyncedMinisiteOpensFromItsCopyWithoutServer() {
		sync(true, "agenda");
		File style = new File(MinisiteManager.localBaseForMinisite("agenda", context, false), "style.css");
		style.delete();
		opened = null;
		// Without clearing the timestamps, the URL opens at once, before any settling, and the
		// deleted style.css is not fetched back.
		MinisiteManager.syncMinisite("agenda", context, delegate);
		assertEquals(MinisiteManager.urlForMinisite("agenda", context), opened);
		Sites.settle();
		assertFalse(style.exists());
	}
}
