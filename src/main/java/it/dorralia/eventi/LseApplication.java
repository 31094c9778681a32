/*
 * Supplies a per-device identifier: the first call reads the platform's secure ANDROID_ID and
 * stores it in the default shared preferences, and every later call returns the stored value.
 */
package it.dorralia.eventi;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class LseApplication extends Application {

	private static final String PREFS_DEVICE_ID = "device_id";
	
	public static String getUUID(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    String uuid = prefs.getString(PREFS_DEVICE_ID, null);

	    if (uuid == null) {
	        uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// commit writes synchronously, so the value is saved before it is returned.
			prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
	    }
	    
	    return uuid;
	}
}
