/*
 * Runs SetRingtoneService synchronously with the same extras the long-press menu uses, then reads
 * its outcome from the last broadcast it sent. A bundled asset is expected to end up in MediaStore
 * as the default notification sound, with the same byte count as the asset; a file missing from
 * the folder is expected to produce an error broadcast and leave the alarm default unset.
 */
package com.telbevex.Sridevi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;

/** SetRingtoneService started the way the screens' long-press menu starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the intent under the service's extra keys, handles it on the calling thread, and
     * returns the newest broadcast as the service's reply.
     */
    Intent run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.telbevex.Sridevi.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.telbevex.Sridevi.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.telbevex.Sridevi.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void bundledSoundBecomesTheNotificationSound() throws Exception {
        // Item 0 of this playlist must be the bundled tone.ogg asset of the Audio277533 folder,
        // whose length is compared below.
        Playlist playlist = AudioServiceTest.screenPlaylist();

        Intent result = run(playlist.getItem(0), playlist.folder, RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("com.telbevex.Sridevi.SetRingtoneService.RINGTONE_SET", result.getAction());
        // The default notification URI points at the MediaStore row the service wrote, queried
        // here for title, path and flags.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        ContentResolver resolver = app.getContentResolver();
        try (Cursor c = resolver.query(uri, new String[] {MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Tone", c.getString(0));
            assertEquals("Notifications/", c.getString(1));
            // The sound is flagged as a notification only, not as a ringtone.
            assertEquals(1, c.getInt(2));
            assertEquals(0, c.getInt(3));
        }
        byte[] sound = new byte[100000];
        int length;
        try (InputStream in = resolver.openInputStream(uri)) {
            // A single read into a 100000-byte buffer gives the stored sound's length, which must
            // equal the asset's.
            length = in.read(sound);
        }
        assertEquals(app.getAssets().openFd("Audio277533/tone.ogg").getLength(), length);
    }

    @Test
    public void missingSoundSendsErrorWithReason() {
        // The folder has no none.ogg, so opening the asset fails.
        AudioItem missing = new AudioItem("none.ogg", AudioItem.Source.ASSET, "None", "");

        Intent result = run(missing, "Audio277533", RingtoneManager.TYPE_ALARM);

        assertEquals("com.telbevex.Sridevi.SetRingtoneService.ERROR", result.getAction());
        assertTrue(result.getStringExtra("com.telbevex.Sridevi.extra.ERROR_MESSAGE").contains("none.ogg"));
        // A failed run leaves the alarm default unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
