package com.telbevex.Sridevi;

import android.widget.Toast;

final class AudioActivity2ErrorToast
        implements Runnable {
    final Audio277536 activity;

    AudioActivity2ErrorToast(Audio277536 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
