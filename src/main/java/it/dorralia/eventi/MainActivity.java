/*
 * Hosts a WebView that shows minisites, starting from "main". On creation it fetches the
 * configuration in the background and then opens the main minisite. Each open uses a cached local
 * copy, the remote URL or a sync through MinisiteManager, which calls back into doOpenUrl because
 * this activity is its MinisiteDelegate. Links with scheme site switch minisite, video starts a
 * player, and other links load in place. The activity is also the listener of its dialogs: the
 * neutral button closes it, and the positive one wipes the cache and resyncs.
 */
package it.dorralia.eventi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import it.dorralia.eventi.controller.MinisiteManager;
import it.dorralia.eventi.model.MinisiteDelegate;
import it.dorralia.eventi.utils.Connectivity;
import it.dorralia.eventi.view.MultimediaPlayerActivity;

@SuppressLint("SetJavaScriptEnabled")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MainActivity extends ActionBarActivity implements DialogInterface.OnClickListener, MinisiteDelegate {

    // PRIVATE
    private static final int BACKPRESS_TIME = 3000;
    /**
     * Set by doOpenUrl; onCreateOptionsMenu reads it to hide the Up arrow on the main minisite.
     */
    private boolean mIsMain = false;
    private WebView mWebView;
    private ActionBar mActionBar;
    private ProgressDialog mProgress;
    private Toast mToast;
    /**
     * Time in ms of the back press that last showed the exit toast; 0 until the first press.
     */
    private long lastBackPressTime;

	public boolean isOnMain() {
		return mIsMain;
	}

	public void showMain(boolean doSync, boolean closeOnError) {
		showMinisite("main", doSync, closeOnError);
	}
	
	/**
	 * Offline, only a cached index.html can be shown; without one, closeOnError picks a closing
	 * alert over a toast. Online with sync off, the remote page opens directly. With sync on,
	 * doSync downloads first and opens later through the delegate; otherwise the local copy opens
	 * without checking for updates.
	 */
	public void showMinisite(String minisite, boolean doSync, boolean closeOnError) {
		if(!Connectivity.isConnected(this)) {
			// controlla se c'e' il sito in cache
			if(!MinisiteManager.existsLocal(minisite, this)) {
				if(closeOnError) {
					showConnectionAlert();
				} else {
					connectionError(getResources().getString(R.string.missing_content));
				}
			} else {
				doOpenUrl(MinisiteManager.urlForMinisite(minisite, this), MinisiteManager.isMainMinisite(minisite));
			}
		} else if(!MinisiteManager.isSyncEnabled(this)) {
			doOpenUrl(MinisiteManager.remoteUrlForMinisite(minisite), MinisiteManager.isMainMinisite(minisite));
		} else if(doSync) {
			MinisiteManager.syncMinisite(minisite, this, this);
		} else {
			doOpenUrl(MinisiteManager.urlForMinisite(minisite, this), MinisiteManager.isMainMinisite(minisite));
		}
	}
	
	/**
	 * A null url shows the missing-content toast. Otherwise the progress dialog stays up until
	 * onPageFinished, and invalidateOptionsMenu rebuilds the menu so the Up arrow follows the new
	 * mIsMain.
	 */
	public void doOpenUrl(String url, boolean isMain) {
		if(url==null) {
			connectionError(getResources().getString(R.string.missing_content));
		} else {
			mProgress.show();
			mIsMain = isMain;
			invalidateOptionsMenu();
			mWebView.loadUrl(url);
		}
	}
	
	public void connectionError(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Cannot be dismissed; its only button is neutral, so onClick finishes the activity.
	 */
	private void showConnectionAlert() {
		new AlertDialog.Builder(this)
			.setMessage(R.string.connection_error)
			.setCancelable(false)
			.setNeutralButton(android.R.string.ok, this)
			.create()
			.show();
	}
	
	/**
	 * The configuration download blocks, so it runs off the UI thread; onPostExecute then runs on
	 * the UI thread and either syncs main, closing on error, or shows the closing alert.
	 */
	private void getConfig() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return MinisiteManager.getConfig(MainActivity.this);
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if(result) {
					showMain(true, true);
				} else {
					showConnectionAlert();
				}
			}
		};
		task.execute();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Neutral comes only from the connection alert and positive only from the clean
		// confirmation.
		switch (which) {
		case DialogInterface.BUTTON_NEUTRAL:
			finish();
			break;
		case DialogInterface.BUTTON_POSITIVE:
			MinisiteManager.doClean(this);
			showMain(true, true);
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
			// se e' rimasta in coda una toast non cancellata la cancella
			if(lastBackPressTime < System.currentTimeMillis() - BACKPRESS_TIME) {
				mToast = Toast.makeText(this, R.string.back_exit, BACKPRESS_TIME);
				mToast.show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				if (mToast != null) mToast.cancel();
				super.onBackPressed();
			}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mWebView = (WebView) findViewById(R.id.webview_main);
        mProgress = new ProgressDialog(this);
		mProgress.setCancelable(false);
		mProgress.setTitle("La Stampa Eventi");
        
        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        	ws.setAllowUniversalAccessFromFileURLs(false);
		mWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				mProgress.hide();
			}
			
			// Returning true means the link was handled here. For site the host is the minisite
			// name, synced and shown without closing on error; for video the host is passed to the
			// player as its URL, only when online. Any other URL is loaded in this WebView.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri u = Uri.parse(url);
				String action = u.getScheme();
				boolean result = true;
				if("site".equals(action)) {
					showMinisite(u.getHost(), true, false);
				} else if("video".equals(action)) {
					if (!Connectivity.isConnected(MainActivity.this)) {
						mToast = Toast.makeText(MainActivity.this, R.string.connection_error, BACKPRESS_TIME);
						mToast.show();
						} else {
							Intent intent = new Intent(MainActivity.this, MultimediaPlayerActivity.class);
							intent.putExtra(MultimediaPlayerActivity.PARAM_URL, u.getHost());
							MainActivity.this.startActivity(intent);
						}
				} else {
					view.loadUrl(url);
					result = false;
				}
				return result;
			}
		});
		mActionBar = getSupportActionBar();
		mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);

		// Called last so the WebView, progress dialog and action bar exist before the callback
		// opens a page.
		getConfig();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        
        MenuItem off_synch_menu = menu.findItem(R.id.offline_synch);
        // The menu is rebuilt on each invalidateOptionsMenu, so the checkbox always mirrors the
        // stored preference.
        off_synch_menu.setChecked(MinisiteManager.isSyncEnabled(this));
        
        mActionBar.setDisplayHomeAsUpEnabled(!isOnMain());
        return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        boolean result = true;
        // The home button returns to main with a sync; a failure only shows a toast, not the
        // closing alert.
        if (id == android.R.id.home) {
			showMain(true, false);
		} else {
			if (id == R.id.action_clean) {
	        	// OK goes to onClick as BUTTON_POSITIVE; the null negative listener just dismisses
	        	// the dialog.
	        	new AlertDialog.Builder(this)
					.setMessage(R.string.clean_confirm)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, this)
					.setNegativeButton(android.R.string.no, null)
					.create()
					.show();
	        } else if (id == R.id.offline_synch) {
	        	// The checked state is toggled by hand; the saved preference takes effect on the
	        	// next showMinisite.
	        	boolean isc= !item.isChecked();
	        	item.setChecked(isc);
	        	MinisiteManager.setSyncEnabled(isc, this);
	        }
        	// Clean and sync items are also passed to super, and its return value is reported.
        	result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
