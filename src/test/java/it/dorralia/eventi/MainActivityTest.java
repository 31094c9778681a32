/*
 * Drives MainActivity under Robolectric against the local minisite server that Sites runs,
 * checking the start-up config fetch, link handling, offline behaviour, the two menu actions, home
 * navigation and back-to-exit. Before each test, setUp serves the sites and wipes the local
 * minisite copies with MinisiteManager.doClean, so no test sees another's downloads. The launch
 * helper builds the activity and then settles the main looper so the start-up sync finishes. The
 * tap helper hands a URL to the WebView's client as a link click would, then settles again.
 * Assertions read the shadow WebView's last loaded URL, the files under filesDir/sites, and the
 * latest dialog or toast.
 */
package it.dorralia.eventi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import it.dorralia.eventi.controller.MinisiteManager;
import it.dorralia.eventi.view.MultimediaPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Sites.serve must come before anything touches MinisiteManager, because its BaseURL is read
	 * only once.
	 */
	@Before
	public void setUp() throws IOException {
		Sites.serve();
		MinisiteManager.doClean(app);
	}

	private MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Settling here lets the config fetch and the sync of main finish before any assertion
		// runs.
		Sites.settle();
		return activity;
	}

	private String shown(MainActivity activity) {
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	private WebView webView(MainActivity activity) {
		return (WebView) activity.findViewById(R.id.webview_main);
	}

	/** A tap on a link of the page, as the WebView hands it to its client. */
	private boolean tap(MainActivity activity, String url) {
		boolean handled = shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), url);
		Sites.settle();
		return handled;
	}

	private File local(String path) {
		// Local minisite copies live under filesDir/sites/<name>/.
		return new File(app.getFilesDir(), "sites/" + path);
	}

	private boolean upShown(MainActivity activity) {
		// The up arrow counts as shown only while the DISPLAY_HOME_AS_UP bit is set in the action
		// bar's display options.
		return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	@Test
	public void startFetchesConfigAndShowsMainFromItsSyncedCopy() {
		// A known ANDROID_ID lets the test check that the same value is stored as the device_id
		// preference.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		MainActivity activity = launch();
		assertEquals("device-1", PreferenceManager.getDefaultSharedPreferences(app).getString("device_id", null));
		assertTrue(new File(app.getFilesDir(), "config.json").exists());
		assertTrue(local("main/index.html").exists());
		assertEquals(MinisiteManager.urlForMinisite("main", app), shown(activity));
		assertTrue(activity.isOnMain());
		assertFalse(webView(activity).getSettings().getAllowUniversalAccessFromFileURLs());
	}

	@Test
	public void startWithoutServerUsesSavedConfigElseAlertsAndCloses() throws IOException {
		// With the server stopped, the first launch has neither a server nor, as the assertions
		// expect, a usable saved config, so it alerts.
		Sites.server.stop(0);
		try {
			MainActivity alone = launch();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.connection_error), shadowOf(alert).getMessage());
			// The alert's neutral button closes the activity.
			alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			Sites.settle();
			assertTrue(alone.isFinishing());

			// A hand-written config naming only main lets the second launch show main even though
			// the server is still down.
			FileUtils.write(new File(app.getFilesDir(), "config.json"),
					"{\"sites\":{\"main\":{\"free\":true,\"url\":\"" + MinisiteManager.BaseURL + "main/\"}}}", "UTF-8");
			MainActivity saved = launch();
			assertEquals(MinisiteManager.urlForMinisite("main", app), shown(saved));
			assertFalse(saved.isFinishing());
		} finally {
			// The server restarts on the same port because the BaseURL was fixed for the whole
			// run.
			Sites.restart();
		}
	}

	@Test
	public void linksOpenMinisitesVideosAndOtherPages() {
		MainActivity activity = launch();
		assertTrue(tap(activity, "site://agenda"));
		assertTrue(local("agenda/style.css").exists());
		assertEquals(MinisiteManager.urlForMinisite("agenda", app), shown(activity));
		assertFalse(activity.isOnMain());

		assertTrue(tap(activity, "video://clip.mp4"));
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(MultimediaPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("clip.mp4", player.getStringExtra(MultimediaPlayerActivity.PARAM_URL));

		assertFalse(tap(activity, "file:///sdcard/page.html"));
		assertEquals("file:///sdcard/page.html", shown(activity));
	}

	@Test
	public void offlineOpensCopiesAndOtherwiseWarns() throws IOException {
		// A null active network makes Connectivity.isConnected return false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity activity = launch();
		assertEquals(app.getString(R.string.connection_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Offline, agenda opens because a local copy exists, main warns missing_content because
		// nothing was synced, and video warns connection_error without starting the player.
		FileUtils.write(local("agenda/index.html"), "<html></html>", "UTF-8");
		tap(activity, "site://agenda");
		assertEquals(MinisiteManager.urlForMinisite("agenda", app), shown(activity));
		tap(activity, "site://main");
		assertEquals(app.getString(R.string.missing_content), ShadowToast.getTextOfLatestToast());
		tap(activity, "video://clip.mp4");
		assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void offlineSyncMenuTurnsSyncingOff() {
		MainActivity activity = launch();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.offline_synch);
		// Syncing is on by default, so the offline_synch item starts checked and selecting it
		// turns syncing off.
		assertTrue(item.isChecked());
		activity.onOptionsItemSelected(item);
		assertFalse(MinisiteManager.isSyncEnabled(app));
		Menu again = new RoboMenu(activity);
		activity.onCreateOptionsMenu(again);
		assertFalse(again.findItem(R.id.offline_synch).isChecked());

		tap(activity, "site://agenda");
		assertEquals(MinisiteManager.remoteUrlForMinisite("agenda"), shown(activity));
		assertTrue(shown(activity).startsWith("http://"));
		assertFalse(local("agenda/index.html").exists());
	}

	@Test
	public void cleanMenuAsksThenDeletesCopiesAndSyncsMainAgain() {
		MainActivity activity = launch();
		tap(activity, "site://agenda");
		shadowOf(activity).clickMenuItem(R.id.action_clean);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.clean_confirm), shadowOf(confirm).getMessage());
		// The negative button keeps the copies; only the positive one deletes them and syncs main
		// again.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Sites.settle();
		assertTrue(local("agenda/index.html").exists());

		shadowOf(activity).clickMenuItem(R.id.action_clean);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Sites.settle();
		assertFalse(local("agenda").exists());
		assertTrue(local("main/index.html").exists());
		assertEquals(MinisiteManager.urlForMinisite("main", app), shown(activity));
	}

	@Test
	public void homeGoesBackToMainAndUpShowsOnlyAwayFromIt() {
		MainActivity activity = launch();
		assertFalse(upShown(activity));
		tap(activity, "site://agenda");
		assertTrue(upShown(activity));
		// Home returns to main and hides the up arrow again.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		Sites.settle();
		assertEquals(MinisiteManager.urlForMinisite("main", app), shown(activity));
		assertFalse(upShown(activity));
	}

	@Test
	public void backClosesOnlyOnASecondPressWithinThreeSeconds() throws InterruptedException {
		MainActivity activity = launch();
		activity.onBackPressed();
		// Waiting just over three seconds makes this press count as a first press again: it only
		// shows the back_exit toast, and only the next, quick press finishes the activity.
		Thread.sleep(3100);
		activity.onBackPressed();
		assertEquals(app.getString(R.string.back_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
