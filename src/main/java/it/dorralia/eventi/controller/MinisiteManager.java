/*
 * Keeps local copies of minisites under files/sites/<name> and fetches the app configuration.
 * getConfig downloads an LSConfig JSON from BaseURL tagged with the device id and caches it in
 * config.json for offline use; the static config must be loaded before any method that builds a
 * minisite URL from it. syncMinisite compares the remote manifest.json with the local one and
 * downloads only changed or missing files behind a progress dialog and a partial wake lock, then
 * hands the local file URL to the delegate. The current task, dialog, wake lock and per-minisite
 * sync times are static and shared by all callers.
 */
package it.dorralia.eventi.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import it.dorralia.eventi.LseApplication;
import it.dorralia.eventi.R;
import it.dorralia.eventi.model.LSConfig;
import it.dorralia.eventi.model.Manifest;
import it.dorralia.eventi.model.MinisiteDelegate;
import it.dorralia.eventi.utils.Connectivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class MinisiteManager {
	public static final String PREF_SYNCH_OFFLINE = "MinisiteSynchOffline";
	/**
	 * 60000 ms: a minisite synced less than a minute ago opens from the local copy without network
	 * access.
	 */
	private static final long TIMEOUT_SITES = 1000*60*1; // a minute
    /**
     * Can be overridden with the system property minisites.url.
     */
    public final static String BaseURL = System.getProperty("minisites.url", "http://minisites.example/assets/events/");

	public static String UUID;
	/**
	 * Shared mapper for the configuration and the manifests.
	 */
	public final static ObjectMapper gMapper = new ObjectMapper();
	
	/**
	 * Null until getConfig succeeds; the URL-building methods dereference it.
	 */
	public static LSConfig config;
	public static final String TAG ="MinisiteManager";
	
	/**
	 * The task, dialog and wake lock of the sync in progress; a new sync cancels or releases them
	 * first, so one sync runs at a time.
	 */
	static AsyncTask<?, ?, ?> sCurrentTask;
	static ProgressDialog sProgress;
	static PowerManager.WakeLock sWakelock;	
	/**
	 * Minisite name to last sync start or end time in ms since the epoch, kept in memory only and
	 * reset by doClean.
	 */
	static HashMap<String, Long> sSynchTstamps = new HashMap<String, Long>();
	static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
	
	public static Boolean isSyncEnabled(Context context) {
		// Defaults to true when the preference was never set.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SYNCH_OFFLINE, true);
	}
	
	public static void setSyncEnabled(boolean enabled, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_SYNCH_OFFLINE, enabled).commit();
	}
	
	/**
	 * With creaDir the sites directory is created before the minisite one, because mkdir makes
	 * only one level; without it the path is only built.
	 */
	public static File localBaseForMinisite(String minisite, Context context, boolean creaDir) {
		File sitesDir = new File(context.getFilesDir(), "sites");
		if(creaDir) {
			if (!sitesDir.exists()) sitesDir.mkdir(); 
		}
		File minisiteDir = new File(sitesDir, minisite);
		if(creaDir) {
			if (!minisiteDir.exists()) minisiteDir.mkdir(); 
		}
		return minisiteDir;
	}
	
	/**
	 * localBaseForMinisite is called with creaDir true, so this check also creates the minisite
	 * directory.
	 */
	public static boolean existsLocal(String minisite, Context context) {
		File localPath = new File(localBaseForMinisite(minisite, context, true), "index.html");
		return localPath.exists();
	}
	
	public static void doClean(Context context) {
		File sitesDir = new File(context.getFilesDir(), "sites");
		// Clearing the times lets the next sync download again instead of being skipped by the
		// timeout; a failed delete is only logged.
		sSynchTstamps = new HashMap<String, Long>();
		if (sitesDir.exists()) {
			try {
				FileUtils.deleteDirectory(sitesDir);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Controlla il manifest remoto e quello locale, e torna i files mancanti
	 */
	protected static Manifest getUpdatedManif(String minisite, File localBasePath) {
		// Returns the entries still to download, or null on any network or parse failure. Example:
		// remote {a.html:1, b.js:2}, local {a.html:1, b.js:1}, both files on disk: the result is
		// {b.js:2}. With no local manifest the whole remote one is returned.
		Manifest m = null;
		Manifest manif;
		
		try {
			String manifurl = config.urlForMinisite(minisite)+"manifest.json";
			File localPath = new File(localBasePath, "manifest.json");
			
			URL url = new URL(manifurl);
			URLConnection conn = url.openConnection();
			String dataRemote;
			try (InputStream in = conn.getInputStream()) {
				dataRemote = IOUtils.toString(new BufferedInputStream(in));
			}
			Manifest manif_remote = gMapper.readValue(dataRemote, Manifest.class);
			
			if(localPath.exists()) {
				manif = new Manifest();
				String dataLocal = FileUtils.readFileToString(localPath);					
				Manifest manif_local = gMapper.readValue(dataLocal, Manifest.class);
				for(String k : manif_remote.keySet()) {
					File f = new File(localBasePath, k);
					// An entry is skipped only when its file exists and the local manifest holds
					// an equal value for it.
					if(f.exists() && manif_local.containsKey(k) && manif_local.get(k).equals(manif_remote.get(k))) continue;
					manif.put(k, manif_remote.get(k));
				}
			} else {
				manif = manif_remote;
			}
			m = manif;
			// The remote manifest is saved before the files are downloaded; a failed download
			// deletes it, so the next sync again treats every entry as missing.
			if(manif.size()>0) {
				FileUtils.write(localPath, dataRemote);
			}
		} catch (Exception e) {
			e.printStackTrace();
			m = null;
		}
		return m;
	}
	
	public static boolean isMainMinisite(String minisite) {
		return minisite.equals("main");
	}
	
	/**
	 * Canonical paths resolve ".." and links, and the appended separator stops sites/ab from
	 * matching sites/abc. Example: entry "../x" under sites/main resolves to sites/x and is
	 * rejected.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	
	/**
	 * Cancels any running sync and releases its dialog and wake lock before starting, then skips
	 * the network if the minisite was synced within TIMEOUT_SITES.
	 */
	public static void syncMinisite(final String minisite, final Context context, final MinisiteDelegate delegate) {
		if(sCurrentTask != null && !sCurrentTask.isCancelled()) sCurrentTask.cancel(true);
		if(sProgress!=null && sProgress.isShowing()) sProgress.dismiss();
		if(sWakelock!=null && sWakelock.isHeld()) sWakelock.release();
		
		// controlla se l'ha già scaricato da meno del timeout
		if(sSynchTstamps.containsKey(minisite) && (new Date().getTime()-sSynchTstamps.get(minisite))<TIMEOUT_SITES) {
			delegate.doOpenUrl(urlForMinisite(minisite, context), isMainMinisite(minisite));
		} else {
			// Recorded before the download, so an offline request also is not retried for a
			// minute.
			sSynchTstamps.put(minisite, new Date().getTime());
			
			if(!Connectivity.isConnected(context)) {
				delegate.doOpenUrl(urlForMinisite(minisite, context), isMainMinisite(minisite));
			} else {
				// The partial wake lock keeps the CPU running during downloads; it is released in
				// onPostExecute or onCancelled.
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		        sWakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		        sWakelock.acquire();
		        sProgress = new ProgressDialog(context);
		        sProgress.setCancelable(false);
		        sProgress.setTitle("La Stampa Eventi");
		        sProgress.setMessage("Sincronizzazione in corso");
		        sProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		        sProgress.setIndeterminate(true);
		        sProgress.show();

				final File minisiteDir = localBaseForMinisite(minisite, context, true);

				sCurrentTask = new AsyncTask<Void, Integer, Manifest>() {

		            @Override protected void onCancelled() {
		        		if(sProgress!=null && sProgress.isShowing()) sProgress.dismiss();
		        		if(sWakelock!=null && sWakelock.isHeld()) sWakelock.release();
		            }
		        	
					@Override
					protected Manifest doInBackground(Void... params) {
						// Refreshes the configuration; its result is ignored, so the cached one
						// may be used.
						MinisiteManager.getConfig(context);
						Manifest m = getUpdatedManif(minisite, minisiteDir);
						
						// Null means failure and empty means up to date; in both cases nothing is
						// downloaded and the local copy opens.
						if(m != null && m.size()!=0) {
							final String baseurl = config.urlForMinisite(minisite);
							final String baselocal = minisiteDir.getAbsolutePath();
							int tot = m.size();
							publishProgress(0, tot);
							// A fixed pool of four threads per core with an unbounded queue, so
							// every submit is accepted.
							int MAX_THREADS = NUMBER_OF_CORES*4;							
							ThreadPoolExecutor threads = new ThreadPoolExecutor(MAX_THREADS, MAX_THREADS, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
							for(final String s : m.keySet()) {
								threads.submit(new Runnable() {
									
									@Override
									public void run() {
										try {
											File localUrl = new File(baselocal,s);
											if(!isInsideDir(new File(baselocal), localUrl)) {
												Log.e(TAG, "percorso non valido: "+s);
												return;
											}
											URL remoteUrl = new URL(baseurl+s);
											// 60-second connect and read timeouts; the file's
											// parent directories are created as needed.
											FileUtils.copyURLToFile (remoteUrl, localUrl, 60 * 1000, 60 * 1000);
										} catch (Exception e) {
											e.printStackTrace();
											Log.e(TAG, "errore download"+e);
											new File(baselocal, "manifest.json").delete();
										}
									}
								});
							}
							
							// No more tasks are accepted, but queued ones still run to the end.
							threads.shutdown();
							
							int num = 0;
							publishProgress(num, tot);
							
							try {
								// Polls once a second and publishes the completed count only when
								// it changes, e.g. 12 of 40 after the first second.
								while(!threads.awaitTermination(1, TimeUnit.SECONDS)) {
									int n = (int)threads.getCompletedTaskCount();
									if(n != num) {
										num=n;
										publishProgress(num, tot);
									}
								}
							} catch (InterruptedException e) {
								// An interrupt, as from cancel(true), ends the wait and the
								// manifest is still returned.
								e.printStackTrace();
							}
						}
						return m;
					}
					
			        @Override protected void onProgressUpdate(Integer... prog) {
			        	// The first update switches the bar from indeterminate to counting files.
			        	if(sProgress.isIndeterminate()) sProgress.setIndeterminate(false);
			        	if(sProgress.getMax() != prog[1]) {
			        		sProgress.setMax(prog[1]);
			        	}
			        	sProgress.setProgress(prog[0]);
			         }
					
					@Override
					protected void onPostExecute(Manifest result) {
						// Runs also when the manifest is null, so the local copy is opened even
						// after a failed check; the time is refreshed to the end of the sync.
						sWakelock.release();
						sProgress.hide();
						sProgress.dismiss();
						sSynchTstamps.put(minisite, new Date().getTime());
						delegate.doOpenUrl(urlForMinisite(minisite, context), isMainMinisite(minisite));
					}
				}.execute();
			}
		}
	}
	
	/**
	 * Same flow as syncMinisite, but files are downloaded one after another on the task's thread
	 * with progress after each, only IOException is caught, and the configuration is not
	 * refreshed.
	 */
	public static void syncMinisite_asynchtask(final String minisite, final Context context, final MinisiteDelegate delegate) {
		if(sCurrentTask != null && !sCurrentTask.isCancelled()) sCurrentTask.cancel(true);
		if(sProgress!=null && sProgress.isShowing()) sProgress.dismiss();
		if(sWakelock!=null && sWakelock.isHeld()) sWakelock.release();
		
		// controlla se l'ha già scaricato da meno del timeout
		if(sSynchTstamps.containsKey(minisite) && (new Date().getTime()-sSynchTstamps.get(minisite))<TIMEOUT_SITES) {
			delegate.doOpenUrl(urlForMinisite(minisite, context), isMainMinisite(minisite));
		} else {
			sSynchTstamps.put(minisite, new Date().getTime());
			
			if(!Connectivity.isConnected(context)) {
				delegate.doOpenUrl(urlForMinisite(minisite, context), isMainMinisite(minisite));
			} else {
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		        sWakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		        sWakelock.acquire();
		        sProgress = new ProgressDialog(context);
		        sProgress.setCancelable(false);
		        sProgress.setTitle(R.string.download_progress_title);
		        sProgress.setMessage(context.getResources().getString(R.string.download_progress_msg));
		        sProgress.setIndeterminate(false);
		        sProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		        sProgress.setProgress(20);
		        sProgress.show();

				sCurrentTask = new AsyncTask<Void, Integer, Manifest>() {

		            @Override protected void onCancelled() {
		        		if(sProgress!=null && sProgress.isShowing()) sProgress.dismiss();
		        		if(sWakelock!=null && sWakelock.isHeld()) sWakelock.release();
		            }
		        	
					@Override
					protected Manifest doInBackground(Void... params) {
						File minisiteDir = localBaseForMinisite(minisite, context, true);
						String baselocal = minisiteDir.getAbsolutePath();
						Manifest m = getUpdatedManif(minisite, minisiteDir);
						// On null, onPostExecute still opens the local copy; an empty manifest
						// skips the loop.
						if(m == null) return m;
						String baseurl = config.urlForMinisite(minisite);
						int count = 0;
						int tot = m.keySet().size();
						for(String s : m.keySet()) {
							try {
								File localUrl = new File(baselocal,s);
								if(isInsideDir(minisiteDir, localUrl)) {
									URL remoteUrl = new URL(baseurl+s);
									FileUtils.copyURLToFile (remoteUrl, localUrl, 60 * 1000, 60 * 1000);
								} else {
									Log.e(TAG, "percorso non valido: "+s);
								}
							} catch (IOException e) {
								e.printStackTrace();
								new File(minisiteDir, "manifest.json").delete();
							}
							// Counted whether or not the file downloaded, e.g. 3 of 10 after the
							// third entry.
							publishProgress(++count, tot);
						}
						return m;
					}
					
			        @Override protected void onProgressUpdate(Integer... prog) {
			        	if(sProgress.getMax() != prog[1]) sProgress.setMax(prog[1]);
			        	 sProgress.setProgress(prog[0]);
			         }
					
					@Override
					protected void onPostExecute(Manifest result) {
						sWakelock.release();
						sProgress.hide();
						sProgress.dismiss();
						sSynchTstamps.put(minisite, new Date().getTime());
						delegate.doOpenUrl(urlForMinisite(minisite, context), isMainMinisite(minisite));
					}
				}.execute();
			}
		}
	}
	
	/**
	 * Blocks on the network, so it must run off the UI thread. On success the JSON is cached in
	 * config.json and true is returned; otherwise the cached file is parsed, and false is returned
	 * when it is missing or unreadable. Example: offline with a cache present gives true.
	 */
	public static boolean getConfig(final Context context) {		
		final String uuid = LseApplication.getUUID(context);
		File localurl = new File(context.getFilesDir(), "config.json");
		try {
			String configurl = BaseURL+"?uuid="+uuid;
			URL url = new URL(configurl);
			URLConnection conn = url.openConnection();
			String data;
			try (InputStream in = conn.getInputStream()) {
				data = IOUtils.toString(new BufferedInputStream(in));
			}
			config = gMapper.readValue(data, LSConfig.class);
			// A JSON body of null parses to null and falls through to the cache.
			if(config != null) {
				FileUtils.write(localurl, data);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		if(localurl.exists()) {
			try {
				String data = FileUtils.readFileToString(localurl);					
				config = gMapper.readValue(data, LSConfig.class);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} 
			return config != null;
		} else {
			return false;
		}
	}
	
	public static String remoteUrlForMinisite(String minisite) {
		// Needs config loaded; the minisite URL comes from it.
		return config.urlForMinisite(minisite)+"index.html";
	}
	
	public static String urlForMinisite(String minisite, Context context) {
		// The path is absolute, so the result starts with three slashes; the minisite directory is
		// created as a side effect.
		return "file://"+localBaseForMinisite(minisite, context, true).getAbsolutePath()+"/index.html";
	}
}
