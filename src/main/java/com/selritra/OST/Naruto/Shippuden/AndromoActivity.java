package com.selritra.OST.Naruto.Shippuden;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/** Base of the app's screens: lays out the content, then shows the ads when the screen wants them. */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Whether a screen shows ads, worked out once and kept by the screen. */
	public static class AdState {
		public boolean resolved;
		public boolean enabled;
	}

	/** The app's screen classes, by index. */
	public abstract String[] getActivityClasses();

	protected abstract String getActivityType();

	protected abstract String getActivityTitle();

	/** Sets the content view; called from onCreate, so the views exist once super.onCreate returns. */
	protected abstract void setContentLayout();

	protected abstract void applyColors(int background, int foreground);

	protected abstract boolean shouldShowAds();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout();
		if (shouldShowAds()) {
			refreshAds();
		}
	}

	/** Screens that show ads put them up here. */
	public void refreshAds() {
	}

	/** Ends the screen's onCreateOptionsMenu: true, so the menu shows. */
	protected boolean createOptionsMenu(MenuInflater menuInflater, Menu menu) {
		return true;
	}
}
