/*
 * Keeps an in-memory map of downloaded audio files for one selected cache file and hands the real
 * work to other services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read
 * and write the cache file, and AudioCacheUpdater records downloads made for a cache file that is
 * no longer selected. Their results come back as local broadcasts to four inner receivers. The
 * receivers update the map, the pendingUris set and activeCount, and then re-broadcast the results
 * under this service's own actions. activeCount drives the foreground notification, and when it
 * returns to zero any unsaved changes are written out. A static registry maps cache filenames to
 * their maps so a map can be reused or merged across selections. onCreate must run before anything
 * that broadcasts, because it sets broadcastManager.
 */
package com.selritra.OST.Naruto.Shippuden;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service, whose clients call its public methods through ServiceBinder, and
 * as a started service driven by the actions in onStartCommand. Every proxy method does nothing,
 * or returns a default, while cacheMap is null.
 */
public class AudioCacheService extends Service  implements StatusReporter {
	
	/**
	 * Empty means no cache file is selected. download stamps this name on each download so that
	 * results can later be matched against the selection, and saveIfChanged uses it as the target
	 * file.
	 */
	String currentFile = ""; // file of the currently selected cache
	
	/**
	 * hasUnsavedChanges compares these two times. lastSaveTime is set only when a SAVED reply
	 * matches savingFile, so a save that fails or is cancelled leaves the cache counted as
	 * changed.
	 */
	private long lastSaveTime; // Last time the cache was saved to file
	private long lastChangeTime; // Last time the cache was changed
	
	/**
	 * Holds URIs queued by download or reported as downloading. It is created lazily by
	 * trackPending and set back to null whenever it becomes empty, so every reader checks for null
	 * first.
	 */
	private Set<String> pendingUris;
	
	private AudioCacheSaverReceiver saverReceiver; // a BroadcastReceiver to wait for AudioCacheSaver to save cache to file and respond to errors or cancellations
	/**
	 * Holds the name of the save in flight, or "" when there is none. startSaver will not start a
	 * second save of the same name until the saver receiver or onDestroy clears it.
	 */
	private String savingFile;
	
	private AudioCacheLoaderReceiver loaderReceiver; // a BroadcastReceiver to wait for AudioCacheLoader to load a cache from file and respond to errors or cancellations
	/**
	 * Holds the name of the load in flight, or "" when there is none. loadFile ignores a repeat
	 * request for this name until the loader receiver clears it.
	 */
	private String loadingFile;
	/**
	 * A load to run once the current save ends. Each saver outcome (SAVED, CANCELLED or ERROR)
	 * calls loadFile with it when it is non-empty and then clears it.
	 */
	private String pendingLoad = "";
	
	private AudioCacheUpdaterReceiver updaterReceiver; // a BroadcastReceiver to wait for AudioCacheUpdater after downloading to update cache merged status

	private FileDownloaderReceiver downloaderReceiver; // a BroadcastReceiver to wait on a FileDownloader to finish downloading a file
 
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Static, so the registry is shared by every instance and outlives any one of them. It is
	 * created on the first registerCache call; findCache returns null until then.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Replaced by selectFile and by merge loads, and set to null in onDestroy. Each map this
	 * service adopts gets mapCallback and statusCallback attached.
	 */
	AudioCacheMap cacheMap;

	LocalBroadcastManager broadcastManager;
	
	/**
	 * Incremented only when download queues a file, and decremented for each finished, cancelled
	 * or failed download counted as ours. It is clamped at zero, and reaching zero saves the cache
	 * and removes the notification.
	 */
	private int activeCount; // number of active downloads
	
    /**
     * Turns delete results from the map into DELETED broadcasts on success or ERROR broadcasts on
     * failure. The ERROR message names the path that could not be deleted.
     */
    private AudioCacheMap.MapCallback mapCallback = new AudioCacheMap.MapCallback() {
    	
		@Override
		public void onDeleteResult(String uriString, String path, boolean success) {
			if (success) {
				broadcastDeleted(uriString, path);
			} else {
				broadcastErrorMessage(uriString, getString(R.string.unable_to_delete_file,path));
			}
		}
    };
    
    //----------------------------------------------------------------------------------------------------------
    /**
     * receives status callback from cache map and rebroadcasts it
     */
    private StatusReporter.StatusListener statusCallback = new StatusReporter.StatusListener() {
		
		@Override
		public void onStatusChanged(String uri, CacheItem.DownloadStatus status) {
			// Stamping the change time makes hasUnsavedChanges true, so the next save that only
			// runs on changes will write this status out.
			lastChangeTime = System.currentTimeMillis();

			broadcastStatusChanged(uri, status);
			
			// The optional in-process listener gets the same event after the broadcast has been
			// sent.
			if (statusListener!=null) statusListener.onStatusChanged(uri, status);
		}
	};
	private StatusListener statusListener;
	
    //----------------------------------------------------------------------------------------------------------
	/**
	 * Broadcasts STATUS_CHANGE
	 * @param uri
	 * @param status
	 */
	final void broadcastStatusChanged(String uri, CacheItem.DownloadStatus status) {
		// The status travels as the enum constant's name, and the URI travels in the FILE extra.
		Intent intent = new Intent();
		intent.setAction("com.selritra.OST.Naruto.Shippuden.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.STATUS", status.name());
		intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
	}

	//----------------------------------------------------------------------------------------------------------
	/*
		Service methods
	 */
	
	/**
	 * Registers a cache file/map for easy reuse
	 * @param filename
	 * @param map
	 */
    public static void registerCache(String filename, AudioCacheMap map) {
    	// A null or empty filename is ignored. Passing a null map removes the registration instead
    	// of storing a null entry.
    	if (filename!=null && filename.length() > 0) {
    		if (caches == null) caches = new ConcurrentHashMap<String, AudioCacheMap>();
    		if (caches!=null) {
    			if (map!=null)
    				caches.put(filename, map);
    			else
    				caches.remove(filename);
    		}
    	}
    }
    
    /**
     * gets a cache file/map if one is registered
     * @param filename
     * @return map if registered else null
     */
    public static AudioCacheMap findCache(String filename) {
    	// Returns null for a null or empty name, for a name that was never registered, and when no
    	// registration has happened yet.
    	if (filename!=null && filename.length() > 0 && caches != null) {
    		return caches.get(filename);
    	}
    	return null;
    }
    
    /**
     * Checks shared preferences as to whether a file has been recorded as non-existent
     * @param ctx App context
     * @param filename to check
     * @return bool
     */
    static boolean isMarkedNotFound(Context ctx, String filename) {
    	// filename must not be null, because length() is called on it. An empty name returns false
    	// without touching preferences. Otherwise the value is read from the private
    	// "AudioCacheService" preferences under the key "notfound_" plus the name, and defaults to
    	// false.
    	boolean notfound = false;
    	if (filename.length() > 0) {
        	SharedPreferences settings = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE); // private settings file just for AudioService
        	if (settings!=null) {
        		notfound = settings.getBoolean("notfound_"+filename, false);
        	}
    	}
    	return notfound;
    }
    
    /**
     * Marks a file as not found in shared preferences
     * @param ctx App Context
     * @param filename to mark
     */
    private static void markNotFound(Context ctx, String filename) {
    	// A null or empty name is skipped. apply() writes in the background, so an
    	// isMarkedNotFound call made right after this still sees the new value through the
    	// in-memory preferences.
    	if (filename!=null ? filename.length() > 0 : false) {
        	SharedPreferences settings = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE); // private settings file just for AudioService
        	if (settings!=null) {
        		SharedPreferences.Editor edit = settings.edit();
        		if (edit!=null) {
        			edit.putBoolean("notfound_"+filename, true);
        			edit.apply();
        		}
        	}
    	}
    }
    
    /**
     * Tests whether cache has unsaved changes
     * @return true if cache has unsaved changes
     */
    private boolean hasUnsavedChanges() {
    	// The comparison is strict, so equal times count as saved. For example, a change at 1000
    	// ms followed by a save at 1000 ms returns false, while a change at 1001 ms returns true.
    	return lastChangeTime > lastSaveTime;
    }
    
    /**
     * Lazy init notification builder
     * @return builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
    	// Built once and then reused. Later callers set content text and progress on this same
    	// builder, so those values carry over into the next build unless they are set again.
    	// "audio_cache" is the channel id that onCreate creates.
    	if (notificationBuilder == null) {
    		notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
	    			.setContentTitle(getString(R.string.status_downloading))
	    			.setCategory(Notification.CATEGORY_SERVICE)
	    			.setSmallIcon(android.R.drawable.stat_sys_download)
	    			.setTicker("")
	    			.setOnlyAlertOnce(true)
	    			.setOngoing(true)
	    			.setShowWhen(false)
	    			;
    		
    	}
    	return notificationBuilder;
    }

    /**
     * Being a set, it ignores a URI that is already present, so reporting a URI twice adds it only
     * once.
     */
    private void trackPending(String uri) {
		if (pendingUris==null) {
			pendingUris = new ArraySet<>();
		}
		pendingUris.add(uri);
	}
    
    /**
     * Broadcasts a generic error
     */
    final void broadcastError() {
		// Sends a generic error with an empty FILE extra and no ERROR_MESSAGE. It is used when no
		// specific message is available.
		Intent intent = new Intent();
		intent.setAction("com.selritra.OST.Naruto.Shippuden.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Goes through startSaver, so an empty name, a null map, or a save of the same name already in
     * flight all turn this into a no-op.
     */
    final void saveFile(String filename) {
    	startSaver(filename, cacheMap);
    }

    // proxy methods
    /**
     * proxy method to set progress
     * @param uri
     * @param progress
     */
	public final void setProgress(String uri, int progress) {
    	// Without a map the update is dropped silently. Through the map's status callback, a
    	// status change here is re-broadcast and stamps lastChangeTime.
    	if (cacheMap!=null) cacheMap.setProgress(uri, progress);
    	
	}

	/**
	 * proxy method to set status
	 * @param uri
	 * @param status
	 */
	public final void setStatus(String uri, CacheItem.DownloadStatus status) {
    	if (cacheMap!=null) cacheMap.setStatus(uri, status);
	}

	/**
	 * Broadcasts a file downloaded message
	 * @param uri
	 * @param path
	 */
    final void broadcastDownloaded(String uri, String path) {
		// The URI and path are sent as FROM_URI and TO_PATH, the same extras the downloader and
		// updater receivers use.
		Intent intent = new Intent();
		intent.setAction("com.selritra.OST.Naruto.Shippuden.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.FROM_URI", uri);
		intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
    }
	
	/**
	 * Sets the cache file to use (and loads that file)
	 * @param filename
	 * @param mergeCurrent whether to merge the current cache into an already registered one
	 */
	final void selectFile(String filename, boolean mergeCurrent) {
		// There are two paths. If the name is not registered, a fresh empty map is registered and
		// a load is started; its contents arrive later through the loader's LOADED broadcast. If
		// the name is registered, that map is reused and rewired to this service's callbacks.
		AudioCacheMap newCache = findCache(filename);
		if (newCache==null) {
			cacheMap = new AudioCacheMap(mapCallback);
			cacheMap.statusCallback = statusCallback;
			registerCache(filename, cacheMap);
			loadFile(filename);
		} else {
			// merge caches
			newCache.callback = mapCallback;
			newCache.statusCallback = statusCallback;
			// The merge is skipped when there is no current map, or when the current map already
			// is the registered one, so a map is never merged into itself.
			if (mergeCurrent && cacheMap!=null && cacheMap!=newCache) newCache.mergeFrom(cacheMap);
			cacheMap = newCache;
		}
		// Once currentFile names this file, the loader receiver accepts the LOADED broadcast for
		// it and FileDownloaderReceiver treats downloads stamped with it as belonging to the
		// current cache.
		currentFile = filename;
		
	}

	/**
	 * Closes a cache file the caller has saved: no file is selected any more if it was the current
	 * one. Its map stays registered, so the save in flight still finds it.
	 * @param filename
	 */
	final void closeFile(String filename) {
		if (filename!=null && filename.equals(currentFile)) currentFile = "";
	}

	/**
	 * Stores the position the playback service resumes a track from.
	 * @param path
	 * @param position
	 */
	public final void setPlaybackPosition(String path, int position) {
		AudioService.savePlaybackPosition(this, path, position);
	}
	 
	/**
	 * Queues a file for download
	 * @param uri
	 * @param overwrite
	 * @param autoPlay
	 * @param autoPlayIntent
	 * @return
	 */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
    	// Returns true when the request is handled: the URI is already pending, the file is
    	// already on disk, or a download was queued. Returns false when there is no map, the URI
    	// is null or empty, or no network is available.
    	if (isPending(uri)) {
    		return true;
    	}
		if (cacheMap!=null && uri!=null && uri.length() > 0) {
			// A map entry alone is not trusted. If the recorded file is missing from disk, the
			// code falls through and downloads it again.
			if (!overwrite && cacheMap.isCached(uri)) {
				// if it's in the cache and merged, give up and send back a broadcast that it's already in cache
				String path = cacheMap.getFilePath(uri);
				File cache = new File(path);
				if (cache!=null && cache.exists()) {
					// The entry is set to READY and ALREADY_IN_CACHE is sent instead of starting a
					// download.
					cacheMap.setStatus(uri, CacheItem.DownloadStatus.READY);
					Intent intent = new Intent();
					intent.setAction("com.selritra.OST.Naruto.Shippuden.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.FROM_URI", uri);
					intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			if (NetworkChecker.isAvailable()) {
				// Counted only when a download is queued, so a cached or offline request leaves
				// activeCount and the foreground notification as they were.
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				activeCount += 1;
				// Every queued download calls startForeground with the same notification id, so
				// the notification is replaced rather than stacked. Only activeCount decides when
				// it is removed.
				startForeground(R.id.audio_download_notification, notification);
				// The entry is marked QUEUED before it gets a path, so status listeners hear about
				// the queue at once.
				cacheMap.setStatus(uri, CacheItem.DownloadStatus.QUEUED);
				File cacheDir = new File(cacheMap.getCacheDir());
				cacheDir.mkdirs(); // make sure cache directory exists before saving to it!
				// Each queued download gets a new path from the map, and TO_PATH is read back from
				// the map so the downloader writes exactly where the entry points.
				String cachefile = cacheMap.newFilePath(uri);
				cacheMap.setPath(uri, cachefile);
				Intent dlintent = new Intent(this, FileDownloader.class);
				dlintent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.FROM_URI", uri);
				dlintent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.TO_PATH", cacheMap.getFilePath(uri));
				dlintent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.ACCEPT_HEADER", "audio/*");
				dlintent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.AUTOPLAY", autoPlay);
				// The selected file is stamped on the request. When the result returns,
				// FileDownloaderReceiver compares it with currentFile to decide whether the
				// download belongs to the current cache, even if the selection has changed
				// meanwhile.
				dlintent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.AUDIO_CACHE_FILENAME", currentFile);
				dlintent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.TIMESTAMP", System.currentTimeMillis()); // include a timestamp
				if (autoPlayIntent!=null) dlintent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.AUTOPLAY_INTENT", autoPlayIntent);
				dlintent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.OVERWRITE", false);
				
				// instruct FileDownloader to reject HTML responses
				ArrayList<String> badMimes = new ArrayList<>();
				badMimes.add("text/html");
				// FileDownloader receives a list of MIME types to refuse; here that list holds
				// only text/html.
				dlintent.putStringArrayListExtra("com.selritra.OST.Naruto.Shippuden.extra.UNACCEPTABLE_MIME_TYPES", badMimes);
				
				startService(dlintent);
				// The URI is tracked after the service has been started. From here on, isPending
				// makes repeat requests return early until a finish, cancel or error removes it.
				trackPending(uri);
				return true;
			}
		}
		return false;
    }

    /**
     * Ignores null and empty names, and a name that is already loading. loadingFile is cleared by
     * the loader receiver on a LOADED for the current file, on CANCELLED, or on a non-merge error.
     */
    final void loadFile(String filename) {
		if (filename!=null && filename.length() > 0 && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.FILENAME", filename);
			loadingFile = filename;
			startService(intent);
			// A deferred load for the same name is dropped, since it is being started here.
			if (filename.equals(pendingLoad)) pendingLoad = "";
		}
    }
    
    /**
     * Broadcasts that a file was deleted
     * @param uri The URI the file was downloaded from
     * @param path The path of the deleted file
     */
    final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.selritra.OST.Naruto.Shippuden.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.FROM_URI", uri);
		intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
    }

    /**
     * Proxy to the map, ignored when no map is selected.
     */
    public final void setMerged(String uri, boolean merged) {
    	if (cacheMap!=null) cacheMap.setMerged(uri, merged);
    	
	}

    /**
     * Every caller in this class passes a download URI as filename, so FILE carries that URI next
     * to the message.
     */
    final void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("com.selritra.OST.Naruto.Shippuden.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
		
    }

    /**
     * A null URI, or no pending set at all, counts as not pending.
     */
    final boolean isPending(String uri) {
    	return pendingUris != null && uri!=null && pendingUris.contains(uri);
    }
	
    /**
     * Convenience method
     * Queue a download with no overwrite and no autoplay
     * @param uri
     * @return
     */
    public final boolean queueDownload(String uri) {
    	// Uses the same return rules as download.
    	return download(uri, false, false, null);
    }

    /**
     * Returns false when there is no map, the URI is empty, no network is available, or the URI is
     * not cached; otherwise it returns true. If the file exists, it is deleted in the background
     * and the result arrives in the callback. If it is missing, the entry is reset at once without
     * a broadcast. An empty path returns true and changes nothing.
     */
    public final boolean deleteCachedFile(final String uri) {

		if (cacheMap!=null && uri!=null && uri.length() > 0 && NetworkChecker.isAvailable()) {
			if (cacheMap.isCached(uri)) {
				final String path = cacheMap.getFilePath(uri);
				if (path!=null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {

							@Override
							public void onDeleteFinished(boolean success) {
								if (success) {
									// After a successful delete the entry goes back to unmerged
									// and READY, and only then is DELETED broadcast.
									cacheMap.setMerged(uri, false);
									cacheMap.setStatus(uri, CacheItem.DownloadStatus.READY);
									broadcastDeleted(uri, path);
								} else {
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file,path));
								}
							}
						});
						deleter.execute(path);
						return true;
					}
					// The file is already gone, so the entry is reset right away and no DELETED
					// broadcast is sent.
					cacheMap.setMerged(uri, false);
					cacheMap.setStatus(uri, CacheItem.DownloadStatus.READY);
				}
				return true;
			}
		}
		return false;
    }

    public final CacheItem getItem(String uri) {
    	if (cacheMap!=null) {
			return cacheMap.getItem(uri);
    	}
    	// Callers always get an item, never null, even when no cache is selected.
    	return CacheItem.empty();
    	
    }

    public final boolean isTracked(String uri) {
    	if (cacheMap!=null) {
			return cacheMap.isTracked(uri);
    	}
    	return false;
    }

    public final boolean isCached(String uri) {
    	if (cacheMap!=null) {
    		return cacheMap.isCached(uri);
    	}
    	return false;
    }

    public final String getFilePath(String uri) {
    	if (cacheMap!=null) {
    		return cacheMap.getFilePath(uri);
    	}
    	// "" stands for "no path" when no map is selected.
    	return "";
    	
    }
    
    /**
     * Broadcasts a cache file was loaded
     * @param filename
     */
    final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.selritra.OST.Naruto.Shippuden.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a cache load or save was cancelled
     * @param filename
     */
    final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.selritra.OST.Naruto.Shippuden.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a cache file was saved
     * @param filename
     */
    private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.selritra.OST.Naruto.Shippuden.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a file started downloading
     * @param uri
     * @param path
     */
    private void broadcastDownloading(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.selritra.OST.Naruto.Shippuden.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.FROM_URI", uri);
		intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------------------
	/*
    	Service Lifecycle methods
     */
    
    @Override
    public IBinder onBind(Intent intent) {
    	// Bound clients reach this service instance through the binder and call its public methods
    	// directly.
    	return new ServiceBinder<AudioCacheService>(this);
    }


    /**
     * Called when service enters onCreate state
     */
    @Override
    public void onCreate() {
        // broadcastManager is set first, because every broadcast helper and every receiver
        // registration below depends on it.
        super.onCreate();
        
        // get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // on O and later notifications need a notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Uses the same "audio_cache" id as the notification builder. The channel has low
			// importance, is hidden on the lock screen, and shows no badge, lights or vibration.
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
        
        
        // create cache map if one doesn't already exist
        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(mapCallback);
        // The default map is wired for status events but not registered under any name until
        // selectFile or startSaver does so.
        cacheMap.statusCallback = statusCallback;
        
	    // register download receiver to receive updates
	 	if (downloaderReceiver==null) {
	 		// One receiver handles all five FileDownloader outcomes. Each check against null
	 		// before registering guards against registering twice.
	 		IntentFilter downloaderFilter = new IntentFilter("com.selritra.OST.Naruto.Shippuden.FileDownloader.broadcast.DOWNLOADED");
	 		downloaderFilter.addAction("com.selritra.OST.Naruto.Shippuden.FileDownloader.broadcast.DOWNLOADING");
	 		downloaderFilter.addAction("com.selritra.OST.Naruto.Shippuden.FileDownloader.broadcast.PROGRESS");
	 		downloaderFilter.addAction("com.selritra.OST.Naruto.Shippuden.FileDownloader.broadcast.CANCELLED");
	 		downloaderFilter.addAction("com.selritra.OST.Naruto.Shippuden.FileDownloader.broadcast.ERROR");
	 		downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	 		downloaderReceiver = new FileDownloaderReceiver();
	 		if (downloaderReceiver!=null) {
	 			broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
	 		}
	 	}
		 
	    // register saver receiver to receive messages about saving the cache
	 	if (saverReceiver==null) {
	 		IntentFilter saverFilter = new IntentFilter("com.selritra.OST.Naruto.Shippuden.AudioCacheSaver.broadcast.SAVED");
	 		saverFilter.addAction("com.selritra.OST.Naruto.Shippuden.AudioCacheSaver.broadcast.CANCELLED");
	 		saverFilter.addAction("com.selritra.OST.Naruto.Shippuden.AudioCacheSaver.broadcast.ERROR");
	 		saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	 		saverReceiver = new AudioCacheSaverReceiver();
	 		if (saverReceiver!=null) {
	 			broadcastManager.registerReceiver(saverReceiver, saverFilter);
	 			// Resetting savingFile along with the registration means no save name from before
	 			// blocks startSaver.
	 			savingFile = "";
	 		}
	 	}
		 
	    // register loader receiver to receive messages about load cache
	 	if (loaderReceiver==null) {
	 		IntentFilter loaderFilter = new IntentFilter("com.selritra.OST.Naruto.Shippuden.AudioCacheLoader.broadcast.LOADED");
	 		loaderFilter.addAction("com.selritra.OST.Naruto.Shippuden.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	 		loaderFilter.addAction("com.selritra.OST.Naruto.Shippuden.AudioCacheLoader.broadcast.CANCELLED");
	 		loaderFilter.addAction("com.selritra.OST.Naruto.Shippuden.AudioCacheLoader.broadcast.ERROR");
	 		loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	 		loaderReceiver = new AudioCacheLoaderReceiver();
	 		if (loaderReceiver!=null) {
	 			broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
	 			loadingFile = "";
	 		}
	 	}

	    // register updater receiver to receive messages about updating MERGED status post download
	 	if (updaterReceiver==null) {
	 		// These replies come from AudioCacheUpdater, which this service starts for downloads
	 		// that belong to a cache file other than the selected one.
	 		IntentFilter updaterFilter = new IntentFilter("com.selritra.OST.Naruto.Shippuden.AudioCacheUpdater.broadcast.SAVED");
	 		updaterFilter.addAction("com.selritra.OST.Naruto.Shippuden.AudioCacheUpdater.broadcast.CANCELLED");
	 		updaterFilter.addAction("com.selritra.OST.Naruto.Shippuden.AudioCacheUpdater.broadcast.ERROR");
	 		updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
	 		updaterReceiver = new AudioCacheUpdaterReceiver();
	 		if (updaterReceiver!=null) {
	 			broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
	 		}
	 	}
    }

    /**
     * Called when all clients have unbound
     * @param intent
     */
    @Override
    public boolean onUnbind(Intent intent) {
    	// Returning true asks the system to call onRebind, rather than onBind, when clients bind
    	// again.
    	return true;
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    
    /**
     * Called when the system is running low on memory
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * called when a client calls startService
     */
    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        // The action picks the branch. START and SET_ITEM do nothing beyond keeping the service
        // started.
        String action = aIntent.getAction();
        if (action.equals("com.selritra.OST.Naruto.Shippuden.AudioCache.action.START")) {
        } 
        else if (action.equals("com.selritra.OST.Naruto.Shippuden.AudioCache.action.SAVE_CACHE")) {
        	String filename = aIntent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.FILENAME");
        	// A missing or empty FILENAME falls back to currentFile. If both are empty, saveFile
        	// ignores the request.
        	if ((filename==null ? 0 : filename.length()) 
        			== 0
        			&& (currentFile==null ? 0 : currentFile.length())
        			> 0) filename = currentFile;

	        	// With ONLY_IF_CHANGED set, the save runs only when a change is newer than the
	        	// last confirmed save.
	        	boolean onlyIfChanged = aIntent.getBooleanExtra("com.selritra.OST.Naruto.Shippuden.extra.ONLY_IF_CHANGED", false);
	        	if (!onlyIfChanged || hasUnsavedChanges()) 
	        		saveFile(filename);
        }
        else if (action.equals("com.selritra.OST.Naruto.Shippuden.AudioCache.action.LOAD_CACHE")) {
        	String filename = aIntent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.FILENAME");
        	if ((filename==null ? 0 : filename.length()) 
        			== 0
        			&& (currentFile==null ? 0 : currentFile.length())
        			> 0) filename = currentFile;
	        	// The same fallback applies as for saving; loadFile ignores an empty name or one
	        	// already loading.
	        	loadFile(filename);
        }
        else if (action.equals("com.selritra.OST.Naruto.Shippuden.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.selritra.OST.Naruto.Shippuden.AudioCache.action.DOWNLOAD")) {
        	String uri = aIntent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.FROM_URI");
        	boolean overwrite = aIntent.getBooleanExtra("com.selritra.OST.Naruto.Shippuden.extra.OVERWRITE", false);
        	boolean autoplay = aIntent.getBooleanExtra("com.selritra.OST.Naruto.Shippuden.extra.AUTOPLAY", false);
        	PendingIntent autoplayIntent = aIntent.getParcelableExtra("com.selritra.OST.Naruto.Shippuden.extra.AUTOPLAY_INTENT");
        	// The boolean result is dropped. Failures show up only through the absence of
        	// broadcasts or a QUEUED status.
        	download(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.selritra.OST.Naruto.Shippuden.AudioCache.action.DELETE")) {
        	String uri = aIntent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.FROM_URI");
        	deleteCachedFile(uri);
        }
            
        
        /**
         * START_NOT_STICKY: if the service is killed it is not restarted until a new start command arrives.
         */
        return START_NOT_STICKY;
    }
    
    /**
     * Receivers are unregistered before the final save. savingFile is reset to "" there, so
     * startSaver is not blocked by a save still in flight, and the saver's reply will no longer
     * reach this service.
     */
    @Override
    public void onDestroy() {
        // unregister broadcast receivers from local changes
        if (downloaderReceiver!=null) {
        	broadcastManager.unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
        	broadcastManager.unregisterReceiver(saverReceiver);
        	saverReceiver = null;
        	savingFile = "";
        }
        if (loaderReceiver!=null) {
        	broadcastManager.unregisterReceiver(loaderReceiver);
        	loaderReceiver = null;
        	loadingFile = "";
        }
        if (updaterReceiver!=null) {
        	broadcastManager.unregisterReceiver(updaterReceiver);
        	updaterReceiver = null;
        }
        
        // Ensure cache is flushed on quit if any changes are made to track download/delete status
        saveIfChanged();
        
        // Detaching the callbacks stops a map that remains in the static registry from calling
        // back into this destroyed service.
        if (cacheMap!=null) {
        	cacheMap.statusCallback = null;
        	cacheMap.callback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Targets currentFile. When no file is selected, startSaver treats the call as a no-op.
     */
    private void saveIfChanged() {
    	if (hasUnsavedChanges()) {
    		startSaver(currentFile, cacheMap);
    	} 
    }

	/**
	 * Starts a cache saver for the given cache map
	 * @param filename
	 * @param map
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		// Nothing happens for a null or empty name, a null map, or a name that is already being
		// saved. The map is registered first, so findCache can reach it under the name sent in
		// FILENAME.
		if (filename!=null && filename.length() > 0 
				&& map!=null
				&& !filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, map);
			intent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.FILENAME", filename);
			savingFile = filename;
			// Started as a foreground service through ContextCompat, which uses
			// startForegroundService on API 26 and later and startService below that.
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
    //----------------------------------------------------------------------------------------------------------
    /**
     * receives broadcast messages from AudioCacheSaver
     *
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

		/**
		 * Acts only when FILENAME matches savingFile, so replies for other saves are ignored.
		 * Every outcome clears savingFile and then runs any deferred load.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			if ("com.selritra.OST.Naruto.Shippuden.AudioCacheSaver.broadcast.SAVED".equals(act)) {
				String filename = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.FILENAME");
				if (filename!=null && filename.equals(savingFile)) {
			        // Only a confirmed save moves lastSaveTime forward, which makes
			        // hasUnsavedChanges false until the next change.
			        lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFile = ""; // allow new save to start
					if (pendingLoad!=null && pendingLoad.length() > 0) {
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.selritra.OST.Naruto.Shippuden.AudioCacheSaver.broadcast.CANCELLED".equals(act)) {
				String filename = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.FILENAME");
				if (filename!=null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingLoad!=null && pendingLoad.length() > 0) {
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.selritra.OST.Naruto.Shippuden.AudioCacheSaver.broadcast.ERROR".equals(act)) {
				String filename = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.FILENAME");
				if (filename!=null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingLoad!=null && pendingLoad.length() > 0) {
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			}
			
		}
    }
    
    //----------------------------------------------------------------------------------------------------------
    /**
     * receives callbacks when a file is saved to cache
     *
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		/**
		 * KEY holds the download URI. A SAVED reply first fires the autoplay intent if one was
		 * requested. A pending URI is then removed and counted down, while a URI that is not
		 * pending only gets the DOWNLOADED broadcast.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			if ("com.selritra.OST.Naruto.Shippuden.AudioCacheUpdater.broadcast.SAVED".equals(act)) {
				String uriString = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.KEY");
				if ((uriString==null ? 0 : uriString.length()) > 0) {
					String path = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.selritra.OST.Naruto.Shippuden.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.selritra.OST.Naruto.Shippuden.extra.AUTOPLAY_INTENT");
						if (autoplayIntent!=null) {
							try {
								// A cancelled PendingIntent is ignored, and the rest of the result
								// handling continues.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}
					if (isPending(uriString)) {
						// manage the progress of downloads and shut off the notification when done
						if (pendingUris!=null) {
							pendingUris.remove(uriString);
							if (pendingUris.isEmpty()) pendingUris = null;
						}
						broadcastDownloaded(uriString, path);
						activeCount -= 1;
						// The counter is clamped so a surplus reply cannot push it below zero. For
						// example, with one active download, 1 - 1 = 0 triggers a save of the
						// current file and stopForeground(true), which also removes the
						// notification.
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// broadcast downloaded message
						broadcastDownloaded(uriString, path);
					}
				}
			} else if ("com.selritra.OST.Naruto.Shippuden.AudioCacheUpdater.broadcast.CANCELLED".equals(act)) {
				String uriString = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.KEY");
				if ((uriString==null ? 0 : uriString.length()) > 0) {
					if (isPending(uriString)) {
						if (pendingUris!=null) {
							pendingUris.remove(uriString);
							if (pendingUris.isEmpty()) pendingUris = null;
						}
						activeCount -= 1;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.selritra.OST.Naruto.Shippuden.AudioCacheUpdater.broadcast.ERROR".equals(act)) {
				String uriString = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.KEY");
				if ((uriString==null ? 0 : uriString.length()) > 0) {
					if (isPending(uriString)) {
						if (pendingUris!=null) {
							pendingUris.remove(uriString);
							if (pendingUris.isEmpty()) pendingUris = null;
						}
						activeCount -= 1;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			
		}
    }
    
    //----------------------------------------------------------------------------------------------------------
    /**
     * receives callbacks on file downloads 
     *
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * sameFile compares the cache name stamped on the download with the current selection.
		 * Each action is handled only when sameFile is true or the current map tracks the URI.
		 * These checks call cacheMap directly, so the map must be set while this receiver is
		 * registered.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			String filename = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.AUDIO_CACHE_FILENAME");
			final boolean sameFile = filename!=null && filename.equals(currentFile);
			if ("com.selritra.OST.Naruto.Shippuden.FileDownloader.broadcast.DOWNLOADING".equals(act)) {
				String uriString = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.FROM_URI");
				// The URI is added to pendingUris without touching activeCount, so later outcomes
				// for it remove it from the set. activeCount changes only when sameFile is true or
				// the URI is pending.
				if ((uriString==null ? 0 : uriString.length()) > 0 && (sameFile || cacheMap.isTracked(uriString))) {
					String path = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.TO_PATH");
					cacheMap.setStatus(uriString, CacheItem.DownloadStatus.DOWNLOADING);
					trackPending(uriString);
					broadcastDownloading(uriString, path);
				}
			} else if ("com.selritra.OST.Naruto.Shippuden.FileDownloader.broadcast.DOWNLOADED".equals(act)) {
				String uriString = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.FROM_URI");
				boolean updateCacheFile = false;
				if ((uriString==null ? 0 : uriString.length()) > 0) {
					if (!sameFile && !cacheMap.isTracked(uriString)) {
						// ignore - it's not in this cache and we've got no interest in it
					} else {
						String path = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.TO_PATH");
						// update cache entry
						cacheMap.setMerged(uriString, true);
						cacheMap.setStatus(uriString, CacheItem.DownloadStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.selritra.OST.Naruto.Shippuden.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.selritra.OST.Naruto.Shippuden.extra.AUTOPLAY_INTENT");
							if (autoplayIntent!=null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {}
							}
						}
						// This must be computed before the URI is removed from pendingUris,
						// because removing it would make isPending false and the download would
						// never be counted down.
						updateCacheFile = sameFile || isPending(uriString);
						if (pendingUris!=null) {
							pendingUris.remove(uriString);
							if (pendingUris.isEmpty()) pendingUris = null;
						}
						broadcastDownloaded(uriString, path);
						if (updateCacheFile) {
							// manage the progress of downloads and shut off the notification when done
							activeCount -= 1;
							if (activeCount <= 0) {
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download stamped with a different cache file is passed to
					// AudioCacheUpdater, which records it in that file. This happens whether or
					// not the current map tracks the URI, and the reply arrives at
					// AudioCacheUpdaterReceiver.
					if (!sameFile) {
						// have AudioCacheUpdater save the cache to disk for us
						String path = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.TO_PATH");
						if (filename!=null && filename.length() > 0
								&& uriString!=null && uriString.length() > 0
								&& path!=null && path.length() > 0) {
							Intent updaterIntent = new Intent("com.selritra.OST.Naruto.Shippuden.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
							// copied first, and then the three fields the updater keys on are set
							// explicitly.
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.KEY", uriString);
							updaterIntent.putExtra("com.selritra.OST.Naruto.Shippuden.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.selritra.OST.Naruto.Shippuden.FileDownloader.broadcast.PROGRESS".equals(act)) {
				String uriString = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.FROM_URI");
				if ((uriString==null ? 0 : uriString.length()) > 0 && (sameFile || cacheMap.isTracked(uriString))) {
					// Missing byte counts default to 0.
					long progress = intent.getLongExtra("com.selritra.OST.Naruto.Shippuden.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.selritra.OST.Naruto.Shippuden.extra.TOTAL_BYTES", 0);
					String path = "";
					String filelabel = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.TO_PATH");
					if (filelabel!=null) {
						// The label is trimmed to the text after the last '/', falling back to the
						// last '\' if there is no '/'. For example, "/files/cache/a1.mp3" becomes
						// "a1.mp3". With no separator the whole string is kept.
						int slash = filelabel.lastIndexOf('/');
						if (slash < 0) slash = filelabel.lastIndexOf('\\');
						if (slash >= 0) {
							filelabel = filelabel.substring(slash+1);
						}
						path = filelabel;
					}

					Notification notification = getNotificationBuilder()
            			.setContentText(path)
            			.setProgress((int)total, (int)progress, false)
            			.build();
            		
					// Reuses the foreground notification's id, so the progress bar updates that
					// same notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.selritra.OST.Naruto.Shippuden.FileDownloader.broadcast.CANCELLED".equals(act)) {
				String uriString = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.FROM_URI");
				if ((uriString==null ? 0 : uriString.length()) > 0 && (sameFile || cacheMap.isTracked(uriString))) {
					// CANCELLED is recorded for any matching URI. The counter changes only when
					// sameFile is true or the URI is pending.
					cacheMap.setStatus(uriString, CacheItem.DownloadStatus.CANCELLED);
					if (sameFile || isPending(uriString)) {
						if (pendingUris!=null) {
							pendingUris.remove(uriString);
							if (pendingUris.isEmpty()) pendingUris = null;
						}
						activeCount -= 1;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.selritra.OST.Naruto.Shippuden.FileDownloader.broadcast.ERROR".equals(act)) {
				String uriString = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.FROM_URI");
				if ((uriString==null ? 0 : uriString.length()) > 0 && (sameFile || cacheMap.isTracked(uriString))) {
					// An empty or missing ERROR_MESSAGE becomes a generic error; otherwise the
					// message is re-broadcast with the URI.
					cacheMap.setStatus(uriString, CacheItem.DownloadStatus.ERROR);
					String message = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.ERROR_MESSAGE");
					if ((message==null ? 0 : message.length())==0) {
						broadcastError();
					} else {
						broadcastErrorMessage(uriString, message);
					}
					if (sameFile || isPending(uriString)) {
						if (pendingUris!=null) {
							pendingUris.remove(uriString);
							if (pendingUris.isEmpty()) pendingUris = null;
						}
						activeCount -= 1;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			
		}
    }

    //------------------------------------------------------------------------------------------------------
    /**
     * Receives broadcasts when AudioCacheLoader loads a file or encounters an error
     *
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		/**
		 * LOADED has two modes. A normal load is accepted only for the selected file. A
		 * merge-and-delete load folds another cache file into the current map and then removes
		 * that file.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			if ("com.selritra.OST.Naruto.Shippuden.AudioCacheLoader.broadcast.LOADED".equals(act)) {
				String filename = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.FILENAME");
				if (filename!=null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.selritra.OST.Naruto.Shippuden.extra.MERGE_AND_DELETE", false);
					boolean broadcast = false;
					// This path applies only to a file other than the selected one, and only if
					// its map is registered. That map absorbs the current map, becomes the current
					// map, and is registered under currentFile. The old file is then deleted from
					// app storage, marked not found, and unregistered.
					if (mergeAndDelete) {
						if (filename!=null && filename.length() > 0 && !filename.equals(currentFile)) {
							// merge and delete old cache
							AudioCacheMap newCache = findCache(filename);
							if (newCache!=null) {
								// Merge caches
								if (newCache!=null) {
									newCache.callback = mapCallback;
									newCache.statusCallback = statusCallback;
									if (newCache!=cacheMap && cacheMap!=null) newCache.mergeFrom(cacheMap);
									cacheMap = newCache;
									// This re-registration makes the current cache name resolve to
									// the merged map from now on.
									registerCache(currentFile, cacheMap);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the file is deleted in the background and
								// the result is ignored.
								File deletefile = getFileStreamPath(filename);
								final String path = deletefile.getAbsolutePath();
								if (deletefile.exists()) {
									FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
		
										@Override
										public void onDeleteFinished(boolean success) {
											// nothing to do
										}
									});
									deleter.execute(path);
								}
								// Marked so that isMarkedNotFound reports the merged file as gone
								// afterwards.
								markNotFound(AudioCacheService.this, filename);
	
								if (filename!=null && filename.length() > 0 && caches!=null) caches.remove(filename);
								broadcast = true;
								// The merge is a change that exists only in memory, so it is
								// stamped for the next save that runs only on changes.
								lastChangeTime = System.currentTimeMillis(); // mark cache as changed
							}
						}
					} else {
						// Calls selectFile with merge enabled. If the registry now holds a
						// different map for this name than the placeholder currently in use, the
						// placeholder's entries are merged into it before it is adopted.
						if (filename.equals(currentFile)) {
							selectFile(filename, true);

							if (filename.equals(pendingLoad)) pendingLoad = "";
							lastChangeTime = System.currentTimeMillis(); // mark cache as changed
							broadcast = true;
							// loadingFile is cleared only on this path. A LOADED for a file that
							// is not selected leaves it set.
							loadingFile = "";
						} else {
							// ignore - it wasn't requested
						}
					}
					if (broadcast) {
						broadcastLoaded(filename);
					}
				}
			} else if ("com.selritra.OST.Naruto.Shippuden.AudioCacheLoader.broadcast.CANCELLED".equals(act)) {
				String filename = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.FILENAME");
				// Only the load this service started is reported as cancelled; cancellations for
				// any other name are ignored.
				if (filename!=null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.selritra.OST.Naruto.Shippuden.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(act)) {
				String filename = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.selritra.OST.Naruto.Shippuden.extra.MERGE_AND_DELETE", false);
				// while merging, remember that the file is missing
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					// Outside a merge, a missing file is reported as a generic error only for the
					// load this service started.
					if (filename!=null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.selritra.OST.Naruto.Shippuden.AudioCacheLoader.broadcast.ERROR".equals(act)) {
				String filename = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.selritra.OST.Naruto.Shippuden.extra.MERGE_AND_DELETE", false);
				// errors while merging are not reported
				if (!mergeAndDelete) {
					if (filename!=null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
			
		}
    }
    
}
