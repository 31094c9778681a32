package it.dorralia.eventi.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.MediaController;

/**
 * The context must be a FragmentActivity, because Back casts it to one.
 */
class NoBackButtonMC extends MediaController {
	public NoBackButtonMC(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back closes the whole player activity instead of only hiding the controller
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			((FragmentActivity) getContext()).finish();
			// Consuming Back keeps MediaController's own handling from running.
			return true;
		} else
			return super.dispatchKeyEvent(event);
	}
}
