package com.selritra.OST.Naruto.Shippuden;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's title, album, artist and year off the UI thread. Run with the track's
 * URL.
 */
final class RemoteTagReaderTask extends TrackInfoTask<String, String[]> {

	private final TrackTagsListener listener;

	RemoteTagReaderTask(TrackTagsListener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The overload with headers is the one that takes a network URL.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
		} catch (RuntimeException e) {
			// An unreachable or unreadable track still reaches the listener, with no tags.
			return new String[4];
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to free
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		listener.onTags(tags[0], tags[1], tags[2], tags[3]);
	}
}
