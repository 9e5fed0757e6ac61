/*
 * Runs each request on the IntentService worker thread. onHandleIntent opens the source stream,
 * store copies it into shared storage and returns its MediaStore uri, and RingtoneManager then
 * makes that uri the default for the type. The stream is opened once and closed by onHandleIntent
 * after store returns, so store reads it but never closes it; copy closes only the output side.
 * Only IOException is caught and turned into the ERROR broadcast, and the outcome reaches callers
 * only through broadcasts sent by send.
 */
package com.telbevex.Sridevi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio (a bundled
 * asset under its folder, or a remote file) into the matching public folder through the
 * MediaStore and sets it as the default for the type. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService
{
    static final String EXTRA_AUDIO_ITEM = "com.telbevex.Sridevi.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.telbevex.Sridevi.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.telbevex.Sridevi.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.telbevex.Sridevi.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.telbevex.Sridevi.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService can pass a null intent when the service is restarted after its process was
        // killed, and there is then nothing to do.
        if (intent == null)
        {
            return;
        }

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone; directoryFor and the IS_ flags in store both derive from
        // this value.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        try
        {
            // An asset is opened relative to the folder extra when one is given, so folder "tones"
            // and uri "bell.ogg" open "tones/bell.ogg"; a null or empty folder opens the uri as it
            // is. Any other item is fetched from its URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.length() == 0
                            ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();

            try
            {
                // store has finished writing and registering the sound before its uri becomes the
                // default.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
            }
            finally
            {
                // The input is closed even when store throws, and the catch below then reports the
                // failure.
                in.close();
            }

            // Reached only when storing and setting the default both succeeded.
            send(new Intent(BROADCAST_RINGTONE_SET));
        }
        catch (IOException e)
        {
            Intent error = new Intent(BROADCAST_ERROR);
            // getMessage may be null, and the extra is then null.
            error.putExtra(AudioService.EXTRA_ERROR_MESSAGE, e.getMessage());
            send(error);
        }
    }

    /**
     * Writes the sound into the type's public folder and gives its MediaStore entry, flagged for
     * the type; an entry already there for the same file is reused. From API 29 the MediaStore
     * places the file; before, the service writes it and registers its path.
     */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException
    {
        // The last path segment names the stored file, as in "tones/bell.ogg" giving "bell.ogg";
        // it also keys the lookup and supplies the fallback title and the MIME type.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String directory = directoryFor(type);
        ContentValues values = new ContentValues();
        File file = null;
        Uri table;
        String where;
        String[] args;

        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        // The MIME type comes from the name's extension; an unknown extension leaves it null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one flag is true for the three known types; any other type sets none, while
        // directoryFor still picks the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // From Q, the row is found by display name and relative path, and the bytes are written
        // through the resolver after the row exists. Before Q, the file is written first and the
        // row is found by its absolute path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            where = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                    + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            // The relative path has the same trailing-slash form that the insert below stores, so
            // a later request finds the row it created.
            args = new String[] { name, directory + "/" };
        }
        else
        {
            File dir = Environment.getExternalStoragePublicDirectory(directory);

            // A missing folder is created; if that fails, the request ends with an IOException and
            // the error broadcast.
            if (!dir.isDirectory() && !dir.mkdirs())
            {
                throw new IOException(getString(R.string.ringtone_error_no_folder, dir.getPath()));
            }

            file = new File(dir, name);
            // Before Q, the file is complete and closed before the MediaStore is queried; the
            // input stays open for onHandleIntent to close.
            copy(in, new FileOutputStream(file));
            // The table is the audio table that the file's path belongs to.
            table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            where = MediaStore.MediaColumns.DATA + "=?";
            args = new String[] { file.getAbsolutePath() };
        }

        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        // Reusing a row for the same file keeps repeated requests from adding duplicate entries;
        // only the first match is used.
        Cursor cursor = resolver.query(table, new String[] { BaseColumns._ID }, where, args, null);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                // An existing row takes the new title and flags, so a sound stored as a ringtone
                // can become an alarm.
                resolver.update(uri, values, null, null);
            }

            cursor.close();
        }

        // With no matching row, or a null cursor, a new row is inserted. Before Q it points at the
        // written file through DATA; from Q the display name and relative path let the MediaStore
        // place the file.
        if (uri == null)
        {
            if (file != null)
            {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            else
            {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            }

            uri = resolver.insert(table, values);

            if (uri == null)
            {
                // A null insert result ends the request as an error that names the file.
                throw new IOException(getString(R.string.ringtone_error_not_registered, name));
            }
        }

        if (file == null)
        {
            // From Q, the bytes go into the row's stream only here, for new and reused rows alike,
            // so a reused entry's content is overwritten.
            copy(in, resolver.openOutputStream(uri));
        }

        return uri;
    }

    /**
     * out is always closed, even on failure, while in is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int n;

            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Notification and alarm types get their own folders; every other type, ringtone included,
     * maps to the ringtones folder.
     */
    private static String directoryFor(int type)
    {
        if (type == RingtoneManager.TYPE_NOTIFICATION)
        {
            return Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if (type == RingtoneManager.TYPE_ALARM)
        {
            return Environment.DIRECTORY_ALARMS;
        }

        return Environment.DIRECTORY_RINGTONES;
    }

    private void send(Intent intent)
    {
        // Each broadcast carries the default category, so a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
