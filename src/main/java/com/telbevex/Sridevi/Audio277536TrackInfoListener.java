/*
 * Callback that turns a finished track-info lookup for one audio item into the Audio277536
 * track-info dialog. It sets the activity's track-info fields and showingTrackInfo before calling
 * showDialog, and clears the activity's lookup task and pending item along the way.
 */
package com.telbevex.Sridevi;

final class Audio277536TrackInfoListener
        implements TrackInfoListener {
    final Audio277536 activity;
    final AudioItem item;

    Audio277536TrackInfoListener(Audio277536 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Closes the progress dialog, refills every track-info field and opens the track-info dialog. A
     * null result gives empty artist, album and year, not leftover values.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio277536.DIALOG_GETTING_TRACK_INFO);
        this.activity.clearTrackInfoTask();
        // Title and description always come from the item itself, never from the lookup result.
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is emptied on every result, since this path has no stream text to
        // put in it.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        // The pending item is cleared only after all fields are filled, just before the dialog is
        // shown.
        this.activity.clearPendingTrackInfoItem();
        this.activity.showDialog(Audio277536.DIALOG_TRACK_INFO);
    }
}
