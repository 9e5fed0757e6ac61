package com.telbevex.Sridevi;

/**
 * Result of AssetMetadataTask and LocalMetadataTask, called on the main thread.
 */
interface TrackInfoListener {

    /**
     * @param trackInfo the track's tags, or null when the file could not be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
