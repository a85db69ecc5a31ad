package com.selritra.OST.Naruto.Shippuden;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from a context's theme. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource a theme attribute points at, or 0 when the theme does not set it. */
	public static int getResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The context under the given theme, e.g. a theme overlay. */
	public static Context wrap(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	/** The colour a theme attribute gives (a colour state list's default colour), 0 when unset. */
	public static int getColor(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		int color = array.getColor(0, 0);
		array.recycle();
		return color;
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary);
	}

	/** The active colour with its alpha scaled by the theme's disabledAlpha, or halved when unset. */
	public static int getInactiveColor(Context context, int activeColor) {
		TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = array.getFloat(0, 0.5f);
		array.recycle();
		return (activeColor & 0x00ffffff) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
	}
}
