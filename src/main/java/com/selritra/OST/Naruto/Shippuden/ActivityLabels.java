package com.selritra.OST.Naruto.Shippuden;

import android.content.Context;

/** The labels of the app's screens, by their index in the activity_000_classes array. */
public final class ActivityLabels {
	private ActivityLabels() {
	}

	/** The label of the screen at that index; the app's name for -1 or an index out of range. */
	public static String getLabel(Context context, int index) {
		String[] labels = context.getResources().getStringArray(R.array.activity_000_labels);
		if (index >= 0 && index < labels.length) {
			return labels[index];
		}
		return context.getString(R.string.app_name);
	}
}
