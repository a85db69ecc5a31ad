package com.selritra.OST.Naruto.Shippuden;

/**
 * A stream server's state as its 7.html gives it. A failed lookup is the single empty()
 * instance, which callers tell apart with ==.
 */
final class DownloadResult {

	private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 1 while the server has a source, 0 otherwise. */
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbps. */
	final int bitrate;
	private final String songTitle;

	DownloadResult(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static DownloadResult empty() {
		return EMPTY;
	}

	/** Never null; empty when the server names no song. */
	String getSongTitle() {
		return songTitle;
	}
}
