/*
 * Closes Audio277533's progress dialog and shows a long toast that track info failed; since it
 * uses Toast, post it to the UI thread.
 */
package com.telbevex.Sridevi;

import android.widget.Toast;

final class Audio277533ErrorToast
        implements Runnable {
    final Audio277533 activity;

    Audio277533ErrorToast(Audio277533 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio277533.PROGRESS_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
