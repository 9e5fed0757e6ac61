package com.telbevex.Sridevi;

final class Audio277536EmptyTrackInfoRunnable
        implements Runnable {
    final Audio277536 activity;
    final AudioItem item;

    Audio277536EmptyTrackInfoRunnable(Audio277536 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fallback that shows the track-info dialog with only the item's title and description. The
     * pending item is cleared before the fields are filled.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(Audio277536.DIALOG_GETTING_TRACK_INFO);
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
        this.activity.showDialog(Audio277536.DIALOG_TRACK_INFO);
    }
}
