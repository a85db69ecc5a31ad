package com.selritra.OST.Naruto.Shippuden;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track's title, album, artist and year off the UI thread. Run with the track's
 * URL.
 */
final class RemoteTagReaderTask extends TagReaderTask<String> {

	RemoteTagReaderTask(TrackTagsListener listener) {
		super(listener);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, String url) {
		// The overload with headers is the one that takes a network URL.
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
