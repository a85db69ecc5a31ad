package com.selritra.OST.Naruto.Shippuden;

/**
 * Told on the UI thread what a tag reader found. Any value may be null or empty: a failed read
 * still calls it, so the caller can close its progress dialog.
 */
interface TrackTagsListener {
	void onTags(String title, String album, String artist, String year);
}
