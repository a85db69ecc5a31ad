package com.selritra.OST.Naruto.Shippuden;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's title, album, artist and year with MediaMetadataRetriever off the UI thread and
 * hands them to the listener. An unreadable track still reaches the listener, with no tags.
 */
abstract class TagReaderTask<Params> extends TrackInfoTask<Params, String[]> {

	private final TrackTagsListener listener;

	TagReaderTask(TrackTagsListener listener) {
		this.listener = listener;
	}

	/** Points the retriever at the track. */
	abstract void setSource(MediaMetadataRetriever retriever, Params track);

	@Override
	protected String[] doInBackground(Params... tracks) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setSource(retriever, tracks[0]);
			return new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
		} catch (RuntimeException e) {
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
