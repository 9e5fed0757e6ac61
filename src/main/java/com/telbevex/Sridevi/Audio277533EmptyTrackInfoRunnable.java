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
     * Fallback that shows dialog 2 with only the item's own title and description. Unlike the
     * listener, it clears the pending item before filling the fields.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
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
        this.activity.showDialog(2);
    }
}
