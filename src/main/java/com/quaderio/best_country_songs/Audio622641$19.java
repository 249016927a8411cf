package com.quaderio.best_country_songs;

import android.widget.Toast;

final class Audio622641$19 implements Runnable {
    final Audio622641 activity;

    Audio622641$19(Audio622641 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast reports that track info could not be fetched.
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
