package com.telbevex.Sridevi;

final class Audio277533EmptyTrackInfoRunnable
        implements Runnable {
    final Audio277533 activity;
    final AudioItem item;

    Audio277533EmptyTrackInfoRunnable(Audio277533 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fallback that shows the track-info dialog with only the item's own title and description.
     * Unlike the listener, it clears the pending item before filling the fields.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(Audio277533.PROGRESS_DIALOG);
        this.activity.clearTrackInfoTask();
        this.activity.clearPendingTrackInfoItem();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio277533.TRACK_INFO_DIALOG);
    }
}
