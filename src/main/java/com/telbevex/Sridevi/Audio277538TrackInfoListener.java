/*
 * Hands a finished lookup back to the outer Audio277538 screen for the item it was built with. It
 * drops the progress dialog and the task, writes the title, description and any artist, album and
 * year into the screen's fields, and opens the dialog.
 */
package com.telbevex.Sridevi;

/**
 * Fills the track-info fields from the lookup for one item and then shows the track-info dialog.
 */
final class Audio277538TrackInfoListener implements TrackInfoListener {

        private final Audio277538 outer;
        private final AudioItem item;
        
        Audio277538TrackInfoListener(Audio277538 outer, AudioItem item) {
                this.outer = outer;
                this.item = item;
        }
        
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
                outer.removeDialog(Audio277538.DIALOG_GETTING_TRACK_INFO);
                outer.clearTrackInfoTask();
                outer.trackInfoTitle = item.title;
                // A null result still opens the dialog; artist, album and year become empty
                // strings instead of keeping values from an earlier item.
                if (trackInfo != null) {
                        outer.trackInfoArtist = trackInfo.artist;
                        outer.trackInfoAlbum = trackInfo.album;
                        outer.trackInfoYear = trackInfo.year;
                }
                else {
                        outer.trackInfoArtist = "";
                        outer.trackInfoAlbum = "";
                        outer.trackInfoYear = "";
                }
                // This lookup carries no shoutcast data, so the field is always blanked.
                outer.trackInfoShoutcast = "";
                // description info
                outer.trackInfoDescription = item.description;
                outer.resetTrackInfoScroll();
                outer.showingTrackInfo = true;
                outer.clearPendingTrackInfoItem();
                outer.showDialog(Audio277538.DIALOG_TRACK_INFO);
        }
        
}
