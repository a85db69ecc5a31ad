package com.selritra.OST.Naruto.Shippuden;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's title, album, artist and year off the UI thread. Run with the asset's
 * descriptor, which it closes.
 */
final class AssetTagReaderTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

	private final TrackTagsListener listener;

	AssetTagReaderTask(TrackTagsListener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
		} catch (RuntimeException e) {
			// An unreadable file still reaches the listener, with no tags.
			return new String[4];
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to free
			}
			try {
				file.close();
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
