package com.selritra.OST.Naruto.Shippuden;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files into the map registered under that
 * name, or into a new map that it registers, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	static final String BROADCAST_PREFIX = "com.selritra.OST.Naruto.Shippuden.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null) return;
		String filename = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.FILENAME");
		String result = "LOADED";
		File file = getFileStreamPath(filename);
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			AudioCacheMap map = AudioCacheService.findCache(filename);
			if (map==null) {
				map = new AudioCacheMap(null);
				AudioCacheService.registerCache(filename, map);
			}
			try {
				map.load(file);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent answer = new Intent(BROADCAST_PREFIX + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra("com.selritra.OST.Naruto.Shippuden.extra.FILENAME", filename);
		answer.putExtra("com.selritra.OST.Naruto.Shippuden.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.selritra.OST.Naruto.Shippuden.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
