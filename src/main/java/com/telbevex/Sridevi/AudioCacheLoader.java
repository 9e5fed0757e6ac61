package com.telbevex.Sridevi;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME and answers LOADED with the map as AUDIO_CACHE, or ERROR
 * for a file it cannot read, with the same FILENAME. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telbevex.Sridevi.extra.FILENAME");
        AudioCacheMap cache;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                cache = AudioCacheMap.readFrom(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException | IllegalArgumentException e) {
            cache = null;
        }

        Intent result = new Intent(cache != null ? "com.telbevex.Sridevi.AudioCacheLoader.broadcast.LOADED"
                : "com.telbevex.Sridevi.AudioCacheLoader.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.telbevex.Sridevi.extra.FILENAME", filename);
        if (cache != null) result.putExtra("com.telbevex.Sridevi.extra.AUDIO_CACHE", cache);
        sendBroadcast(result);
    }
}
