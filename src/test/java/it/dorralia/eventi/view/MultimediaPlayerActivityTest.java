/*
 * Tests the video player activity against shadow VideoViews. It checks that it plays the PARAM_URL
 * extra and finishes without one, keeps the position across pause, resume and recreation, closes
 * at the end of the video or on back, and on error offers to hand the video to another app. The
 * player helper builds the activity with the extra, and the failed helper fires the error listener
 * and settles so the dialog appears.
 */
package it.dorralia.eventi.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import it.dorralia.eventi.R;
import it.dorralia.eventi.Sites;

@RunWith(RobolectricTestRunner.class)
public class MultimediaPlayerActivityTest {
	private static final String URL = "http://localhost/clip.mp4";

	private ActivityController<MultimediaPlayerActivity> player(String url) {
		return Robolectric.buildActivity(MultimediaPlayerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MultimediaPlayerActivity.class).putExtra(MultimediaPlayerActivity.PARAM_URL, url));
	}

	private VideoView video(MultimediaPlayerActivity player) {
		return player.findViewById(R.id.video);
	}

	private MultimediaPlayerActivity failed() {
		MultimediaPlayerActivity player = player(URL).setup().get();
		// The error is raised with what 1, extra 0 and no MediaPlayer.
		shadowOf(video(player)).getOnErrorListener().onError(null, 1, 0);
		Sites.settle();
		return player;
	}

	@Test
	public void playsTheUrlExtraAndClosesWithoutOne() {
		MultimediaPlayerActivity player = player(URL).setup().get();
		assertEquals(URL, shadowOf(video(player)).getVideoPath());
		// START as the last state shows that playback was started.
		assertEquals(ShadowVideoView.START, shadowOf(video(player)).getPrevVideoState());
		shadowOf(video(player)).getOnPreparedListener().onPrepared(null);
		// Once the video is prepared, the progress indicator is hidden.
		assertEquals(View.INVISIBLE, player.findViewById(R.id.progress).getVisibility());
		assertFalse(player.isFinishing());

		MultimediaPlayerActivity empty = player(null).setup().get();
		assertTrue(empty.isFinishing());
	}

	@Test
	public void pauseResumeAndRecreationKeepThePosition() {
		ActivityController<MultimediaPlayerActivity> controller = player(URL).setup();
		VideoView video = video(controller.get());
		video.seekTo(4000);
		// Pausing records 4000, the seek to 0 stands in for lost playback, and resuming must
		// restore 4000.
		controller.pause();
		video.seekTo(0);
		controller.resume();
		assertEquals(4000, video.getCurrentPosition());

		Bundle state = new Bundle();
		// State is saved after a pause as in a normal lifecycle, and a new activity set up from
		// that Bundle must start at 4000.
		controller.pause().saveInstanceState(state);
		MultimediaPlayerActivity again = player(URL).setup(state).get();
		assertEquals(4000, video(again).getCurrentPosition());
	}

	@Test
	public void endOfVideoAndBackClose() {
		MultimediaPlayerActivity ended = player(URL).setup().get();
		shadowOf(video(ended)).getOnCompletionListener().onCompletion(null);
		assertTrue(ended.isFinishing());

		MultimediaPlayerActivity back = player(URL).setup().get();
		// The private mController is read by reflection; a back key sent to it must be consumed
		// (true) and must close the player.
		NoBackButtonMC controller = ReflectionHelpers.getField(back, "mController");
		assertTrue(controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(back.isFinishing());
	}

	@Test
	public void errorDialogHandsTheVideoToAnotherAppOrCloses() {
		MultimediaPlayerActivity player = failed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(player.getString(R.string.video_error_message), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Sites.settle();
		Intent view = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(URL), view.getData());
		assertEquals("video/*", view.getType());
		assertTrue(player.isFinishing());

		MultimediaPlayerActivity cancelled = failed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Sites.settle();
		assertNull(shadowOf(cancelled).getNextStartedActivity());
		assertTrue(cancelled.isFinishing());
	}
}
