package com.selritra.OST.Naruto.Shippuden;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback preferences. */
public final class PodcastPreferences {
	static final String STREAM_TYPE = "stream_type";

	private PodcastPreferences() {
	}

	/** The stored stream type, by its name; STREAM when none is stored. */
	public static StreamType getStreamType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(STREAM_TYPE, StreamType.STREAM.name());
		return StreamType.valueOf(name);
	}
}
