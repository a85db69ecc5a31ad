package com.selritra.OST.Naruto.Shippuden;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished under a cache file other than the current one: SET_DOWNLOADED
 * marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its registered map, else the
 * file's entries) and saves that file. Broadcasts SAVED or ERROR carrying the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

	public static final String ACTION_SET_DOWNLOADED = "com.selritra.OST.Naruto.Shippuden.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String BROADCAST_PREFIX = "com.selritra.OST.Naruto.Shippuden.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
		String filename = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.KEY");
		String path = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.PATH");
		String result = "SAVED";
		File file = getFileStreamPath(filename);
		try {
			AudioCacheMap map = AudioCacheService.findCache(filename);
			if (map==null) {
				map = new AudioCacheMap(null);
				if (file.exists()) map.load(file);
			}
			map.setPath(key, path);
			map.setMerged(key, true);
			map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
			map.save(file);
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent answer = new Intent(BROADCAST_PREFIX + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
