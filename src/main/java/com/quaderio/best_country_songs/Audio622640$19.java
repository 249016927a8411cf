package com.quaderio.best_country_songs;

import android.widget.Toast;

final class Audio622640$19 implements Runnable {
    final Audio622640 activity;

    Audio622640$19(Audio622640 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        // The literal 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
