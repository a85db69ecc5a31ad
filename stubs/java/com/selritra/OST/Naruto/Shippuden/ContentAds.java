// Stand-in for the ad service, which is not rebuilt: it shows no ad.
package com.selritra.OST.Naruto.Shippuden;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the ad service's content ads: shows no ad and leaves the layout empty. */
public final class ContentAds {
	private ContentAds() {
	}

	public static void show(Activity activity, LinearLayout layout) {
	}

	public static void refresh() {
	}
}
