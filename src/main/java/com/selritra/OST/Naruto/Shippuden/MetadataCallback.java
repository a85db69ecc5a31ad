package com.selritra.OST.Naruto.Shippuden;

/**
 * Told when a track's tags are loaded; the metadata is null when none could be read.
 */
interface MetadataCallback {
	void onMetadataLoaded(TrackMetadata metadata);
}
