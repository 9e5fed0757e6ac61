package com.telbevex.Sridevi;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME and answers SAVED or ERROR with
 * the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telbevex.Sridevi.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.telbevex.Sridevi.extra.AUDIO_CACHE");
        boolean saved = false;

        // Written to a temporary file and renamed, so a failed save leaves the last file whole.
        File temp = getFileStreamPath(filename + ".tmp");
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                cache.writeTo(out);
            } finally {
                out.close();
            }
            saved = temp.renameTo(getFileStreamPath(filename));
        } catch (IOException e) {
            temp.delete();
        }

        Intent result = new Intent(saved ? "com.telbevex.Sridevi.AudioCacheSaver.broadcast.SAVED"
                : "com.telbevex.Sridevi.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.telbevex.Sridevi.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
