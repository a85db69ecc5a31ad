package com.selritra.OST.Naruto.Shippuden;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's private files and broadcasts
 * SAVED or ERROR with FILENAME. Started as a foreground service, so it shows a notification while
 * it runs.
 */
public class AudioCacheSaver extends IntentService {

	static final String BROADCAST_PREFIX = "com.selritra.OST.Naruto.Shippuden.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification a cache-writing service runs under, on AudioCacheService's "audio_cache"
	 * channel; its own id, so its removal leaves the download notification alone.
	 */
	static void goForeground(Service service) {
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
		service.startForeground(R.id.audio_cache_notification, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null) return;
		String filename = intent.getStringExtra("com.selritra.OST.Naruto.Shippuden.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCache(filename);
		String result = "ERROR";
		if (map!=null) {
			try {
				map.save(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				// answered as ERROR
			}
		}
		Intent answer = new Intent(BROADCAST_PREFIX + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra("com.selritra.OST.Naruto.Shippuden.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
