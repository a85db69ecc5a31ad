package com.selritra.OST.Naruto.Shippuden;

import java.util.Locale;

/** Formats a playback time. */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** "m:ss", or "h:mm:ss" from an hour on. */
	public static String format(int ms) {
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
