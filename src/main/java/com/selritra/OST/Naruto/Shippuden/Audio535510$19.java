package com.selritra.OST.Naruto.Shippuden;

import android.widget.Toast;

final class Audio535510$19 implements Runnable {
    final Audio535510 outer;

    Audio535510$19(Audio535510 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3, then tells the user the track info could not be fetched.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
