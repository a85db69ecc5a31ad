package com.selritra.OST.Naruto.Shippuden;

import android.app.Application;

/** The app's process: hands its context to the helpers that are reached statically. */
public class AudioApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		NetworkChecker.context = this;
	}
}
