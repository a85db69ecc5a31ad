package com.selritra.OST.Naruto.Shippuden;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable on the main thread every half second, from startBlink until stopBlink. */
public class BlinkHandler {
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			blink.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkHandler(Runnable blink) {
		this.blink = blink;
	}

	/** Starts blinking now; a second start does not run a second series. */
	public void startBlink() {
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stopBlink() {
		handler.removeCallbacks(tick);
	}
}
