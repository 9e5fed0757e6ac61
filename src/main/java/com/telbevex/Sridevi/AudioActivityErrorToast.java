package com.telbevex.Sridevi;

import android.widget.Toast;

final class AudioActivityErrorToast
        implements Runnable {
    final Audio277533 activity;

    AudioActivityErrorToast(Audio277533 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
