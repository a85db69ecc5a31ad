package com.selritra.OST.Naruto.Shippuden;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app the way the phone does, on Robolectric: launches the launcher activity the
 * manifest names, plays Android's part for the services it starts and binds, and prints what the
 * screen then shows. Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The player's shadow decodes nothing: each shipped tone lasts one second.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Phone phone = new Phone();
        Intent launch = phone.app.getPackageManager().getLaunchIntentForPackage(phone.app.getPackageName());
        Class<? extends AppCompatActivity> screen =
            Class.forName(launch.getComponent().getClassName()).asSubclass(AppCompatActivity.class);
        AppCompatActivity activity = Robolectric.buildActivity(screen, launch).setup().get();
        phone.run();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getSupportActionBar().getTitle());
        RecyclerView rows = activity.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView state = row.findViewById(R.id.item_state);
            System.out.println((i + 1) + ". " + ((TextView) row.findViewById(R.id.item_title)).getText()
                + (state.getVisibility() == View.VISIBLE ? "  [" + state.getText() + "]" : ""));
        }
        System.out.println("[" + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
            + "] " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
            + " / " + text(activity, R.id.time_total));
    }

    private static CharSequence text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
