package com.telbevex.Sridevi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is neither bundled nor live: a file path or an http(s) URL.
 */
final class LocalMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    LocalMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The retriever takes a network source only with headers.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // Missing or unreadable file: the listener shows no tags.
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
