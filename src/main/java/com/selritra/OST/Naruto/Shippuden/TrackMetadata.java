package com.selritra.OST.Naruto.Shippuden;

/**
 * A track's artist, album and year tags; each may be null.
 */
final class TrackMetadata {
	String artist;
	String album;
	String year;
}
