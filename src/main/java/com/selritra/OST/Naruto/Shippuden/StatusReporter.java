package com.selritra.OST.Naruto.Shippuden;

/**
 * Something that reports the download status of tracks to a listener.
 */
public interface StatusReporter {

	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.DownloadStatus status);
	}
}
