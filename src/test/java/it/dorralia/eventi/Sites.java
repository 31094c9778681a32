/*
 * Runs one minisite server for the whole test run and makes the app's AsyncTasks and main looper
 * finish under the tests' control.
 */
package it.dorralia.eventi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.MinisiteServer;

/** Serves stubs/sites with the minisite server stand-in, one for the whole run, and points MinisiteManager at it. */
public class Sites {
	/**
	 * The path is resolved against the working directory of the test run.
	 */
	private static final File SITES = new File("stubs/sites");
	public static HttpServer server;

	/** Called before MinisiteManager loads, as its BaseURL is read once; AsyncTasks then run in place, finished by settle(). */
	public static void serve() throws IOException {
		// Port 0 picks a free port, and the resulting URL is published as the minisites.url
		// property.
		if (server == null) {
			server = MinisiteServer.start(0, SITES);
			System.setProperty("minisites.url", MinisiteServer.baseUrl(server));
		}
		// AsyncTasks run on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	public static void restart() throws IOException {
		// The same port keeps the already-read BaseURL valid.
		server = MinisiteServer.start(server.getAddress().getPort(), SITES);
	}

	public static void settle() {
		// Advances the main looper by 100 ms, running everything that falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
