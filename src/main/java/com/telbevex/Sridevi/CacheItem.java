package com.telbevex.Sridevi;

/**
 * One entry of the audio cache, keyed by the item URI. Immutable: the cache replaces an entry
 * whenever one of its values changes, so an item read by a screen never changes under it.
 */
public final class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem(Status.NONE, false, "", 0);

    public final Status status;
    /** True while the file at path holds the downloaded item. */
    public final boolean downloaded;
    public final String path;
    /** The playback resume position. */
    public final int progress;

    CacheItem(Status status, boolean downloaded, String path, int progress) {
        this.status = status;
        this.downloaded = downloaded;
        this.path = path;
        this.progress = progress;
    }

    /** The shared entry for an item the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
