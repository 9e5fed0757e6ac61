package com.telbevex.Sridevi;

/**
 * The live figures of a SHOUTcast stream, from its /7.html status line
 * "current,status,peak,max,unique,bitrate,title". The screens tell the "no figures" result by
 * identity with empty().
 */
final class ItemResult {
    private static final ItemResult EMPTY = new ItemResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while a source feeds the stream, 0 when it is offline. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    private final String songTitle;

    ItemResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ItemResult empty() {
        return EMPTY;
    }

    /** Never null; empty when the stream gives no title. */
    String getSongTitle() {
        return songTitle;
    }
}
