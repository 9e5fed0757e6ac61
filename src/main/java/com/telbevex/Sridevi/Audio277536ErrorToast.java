/*
 * Closes Audio277536's progress dialog and shows a long toast that track info failed; since it
 * uses Toast, post it to the UI thread.
 */
package com.telbevex.Sridevi;

import android.widget.Toast;

final class Audio277536ErrorToast
        implements Runnable {
    final Audio277536 activity;

    Audio277536ErrorToast(Audio277536 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio277536.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
