/*
 * Launches MainActivity against the served sites and prints what the WebView loaded, including a
 * local page's HTML, plus any dialog or toast still present.
 */
package it.dorralia.eventi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import java.io.File;
import java.net.URI;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start, left out of the test run: launches the app as Android would, in Robolectric,
 * against the minisite server stand-in serving stubs/sites, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Sites.serve();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.webview_main);
		Sites.settle();
		String url = shadowOf(web).getLastLoadedUrl();
		// The shadow WebView only records loads, so onPageFinished is called by hand to run what
		// the client does when a page ends.
		if (url != null) shadowOf(web).getWebViewClient().onPageFinished(web, url);
		System.out.println("WebView: " + url);
		// Only a file: URL can be read from disk here; it is turned back into a File through its
		// URI.
		if (url != null && url.startsWith("file:")) System.out.println(FileUtils.readFileToString(new File(URI.create(url)), "UTF-8"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that was already dismissed is not printed.
		if (dialog != null && dialog.isShowing()) System.out.println("Dialog: " + shadowOf(dialog).getMessage());
		if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
	}
}
