package com.telbevex.Sridevi;

/**
 * Tags of a bundled or local track. A tag the file does not have is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
