// Stand-in for the ad service, which is not rebuilt: it shows no ad.
package com.selritra.OST.Naruto.Shippuden;

import android.app.Activity;
import android.view.View;

/** Stand-in for the ad service's helper: a screen never has an ad view. */
public final class AdHelper {
	private AdHelper() {
	}

	public static View findAdView(Activity activity) {
		return null;
	}
}
