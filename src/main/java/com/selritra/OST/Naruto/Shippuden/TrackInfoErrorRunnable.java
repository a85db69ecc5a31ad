package com.selritra.OST.Naruto.Shippuden;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio535510 outer;

    TrackInfoErrorRunnable(Audio535510 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        // Closes the progress dialog, then tells the user the track info could not be fetched.
        outer.removeDialog(Audio535510.GET_TRACK_INFO_DIALOG);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
