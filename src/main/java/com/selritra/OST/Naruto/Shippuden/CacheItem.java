package com.selritra.OST.Naruto.Shippuden;

/**
 * One track's entry in a cache map: where its file is, whether the download landed, and its state.
 */
public class CacheItem {

	public enum DownloadStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	/**
	 * True once the download has landed in filePath; false again when the file is deleted.
	 */
	public boolean downloaded;
	public String filePath = "";
	public DownloadStatus status = DownloadStatus.NONE;
	public int progress;

	/**
	 * An entry for a track the cache knows nothing about.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
