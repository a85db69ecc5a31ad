package com.selritra.OST.Naruto.Shippuden;

/**
 * Holds the listener type through which a Shoutcast status download reports.
 */
final class Downloader {

	interface Listener {
		void onDownloaded(DownloadResult result);

		void onError(String message, int code);
	}
}
