/*
 * Shows the track-info dialog for an item that has no looked-up metadata. It removes the progress
 * dialog, clears the pending task and item on the outer screen, and fills only the title and
 * description before opening DIALOG_TRACK_INFO.
 */
package com.telbevex.Sridevi;

final class Audio277538EmptyTrackInfoRunnable implements Runnable {

        private final Audio277538 outer;
        private final AudioItem item;
        
        Audio277538EmptyTrackInfoRunnable(Audio277538 outer, AudioItem item) {
                this.outer = outer;
                this.item = item;
        }
        
        @Override
        public final void run() {
                outer.removeDialog(Audio277538.DIALOG_GETTING_TRACK_INFO);
                outer.clearTrackInfoTask();
                outer.clearPendingTrackInfoItem();
                // The fields must be set before showDialog(Audio277538.DIALOG_TRACK_INFO) for the
                // dialog to use them.
                outer.trackInfoTitle = item.title;
                // Artist, album, year and shoutcast are set to empty strings so the dialog does
                // not show values left from an earlier item.
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
                outer.trackInfoShoutcast = "";
                outer.trackInfoDescription = item.description;
                outer.resetTrackInfoScroll();
                outer.showingTrackInfo = true;
                outer.showDialog(Audio277538.DIALOG_TRACK_INFO);
        }
        
}
