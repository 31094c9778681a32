/*
 * Plays a full-screen video in a VideoView from the url passed in the launching intent. Its media
 * controller's Back key closes the activity. A progress bar stays visible until the player reports
 * it is prepared, and playback completion finishes the activity. The position is kept in mPos
 * across pause, resume and saved state. On a playback error, a non-cancelable dialog offers to
 * open the url in another video app or to give up, and either choice finishes this activity.
 */
package it.dorralia.eventi.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import it.dorralia.eventi.R;

public class MultimediaPlayerActivity extends FragmentActivity implements
		OnPreparedListener, OnCompletionListener, OnErrorListener {

	public static final String PARAM_URL = "url";
	private static final String TAG_ERROR_DIALOG = "PLAYER_ON_ERROR";

	private MediaController mController;
	private VideoView mMediaPlayer;
	private ProgressBar mProgress;
	/**
	 * Playback position in milliseconds; 0 means play from the start, so no seek is done.
	 */
	private int mPos = 0;
	private String mUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mPos = savedInstanceState.getInt("position", 0);
			mUrl = savedInstanceState.getString(PARAM_URL);
		}

		setContentView(R.layout.mediaplayer);
		mProgress = findViewById(R.id.progress);
		mMediaPlayer = findViewById(R.id.video);
		// The url always comes from the launching intent, replacing any value restored above; an
		// empty or missing extra ends the activity at once.
		mUrl = getIntent().getStringExtra(PARAM_URL);

		if (TextUtils.isEmpty(mUrl))
			finish();
		else {
			mMediaPlayer.setVideoPath(mUrl);

			mController = new NoBackButtonMC(this);
			mController.setMediaPlayer(mMediaPlayer);
			mMediaPlayer.setMediaController(mController);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.requestFocus();

			// Resume from a restored position, for example 42000 ms after a rotation, before
			// starting playback.
			if (mPos > 0)
				mMediaPlayer.seekTo(mPos);

			mMediaPlayer.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Capture the position before suspend releases the player's resources, so onResume can
		// seek back to it.
		mPos = mMediaPlayer.getCurrentPosition();
		mMediaPlayer.suspend();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMediaPlayer.resume();
		if (mPos > 0)
			mMediaPlayer.seekTo(mPos);
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Stored in the bundle so that onCreate can restore the position when the activity is
		// recreated.
		state.putInt("position", mPos);
		state.putString(PARAM_URL, mUrl);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mProgress.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Remove any error dialog still attached, so repeated errors leave only one dialog on
		// screen.
		Fragment prev = fm.findFragmentByTag(TAG_ERROR_DIALOG);
		if (prev != null)
			ft.remove(prev);
		DialogFragment videoDialog = PlayerErrorDialog.newInstance(mUrl);
		videoDialog.show(ft, TAG_ERROR_DIALOG);
		// Returning true marks the error as handled, so the VideoView shows no default error
		// dialog and onCompletion is not called.
		return true;
	}

	public static class PlayerErrorDialog extends DialogFragment {
		FragmentActivity mActivity;
		Uri mVideoUri;

		public static DialogFragment newInstance(String url) {
			DialogFragment f = new PlayerErrorDialog();
			Bundle args = new Bundle();
			args.putString(PARAM_URL, url);
			f.setArguments(args);
			return f;
		}

		@Override
		public void onCreate(Bundle state) {
			super.onCreate(state);
			// The url is read from the arguments bundle, so it is still available when the
			// fragment is recreated.
			mVideoUri = Uri.parse(getArguments().getString(PARAM_URL));
			mActivity = getActivity();
			// The user must pick one of the two buttons, and both of them finish the activity.
			setCancelable(false);
		}

		@Override
		public Dialog onCreateDialog(Bundle state) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.video_error_title)
					.setMessage(R.string.video_error_message)

					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Hand the url to whichever installed app can view video
									// content, then close this player.
									mActivity.startActivity(new Intent(
											Intent.ACTION_VIEW).setDataAndType(
											mVideoUri, "video/*"));
									mActivity.finish();
								}
							})

					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mActivity.finish();
								}
							}).setCancelable(false).show();
		}
	}
}
