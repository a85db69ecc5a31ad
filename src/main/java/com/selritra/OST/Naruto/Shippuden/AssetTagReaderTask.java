package com.selritra.OST.Naruto.Shippuden;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's title, album, artist and year off the UI thread. Run with the asset's
 * descriptor, which it closes.
 */
final class AssetTagReaderTask extends TagReaderTask<AssetFileDescriptor> {

	AssetTagReaderTask(TrackTagsListener listener) {
		super(listener);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
		retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... files) {
		try {
			return super.doInBackground(files);
		} finally {
			try {
				files[0].close();
			} catch (IOException e) {
				// nothing left to free
			}
		}
	}
}
