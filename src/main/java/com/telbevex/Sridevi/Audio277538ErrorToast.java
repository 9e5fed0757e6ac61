/*
 * Closes the outer screen's getting-track-info dialog and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.telbevex.Sridevi;

import android.widget.Toast;

final class Audio277538ErrorToast implements Runnable {

        private final Audio277538 outer;
        
        Audio277538ErrorToast(Audio277538 outer) {
                this.outer = outer;
        }
        
        @Override
        public final void run() {
                outer.removeDialog(Audio277538.DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        } 
        
}
