package com.telbevex.Sridevi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio to the
 * matching public folder, registers the file with the MediaStore and sets it as the default for
 * the type. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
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
        if (intent == null)
        {
            return;
        }

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        try
        {
            File file = copy(item, folder, type);
            Uri uri = register(file, item, type);

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            send(new Intent(BROADCAST_RINGTONE_SET));
        }
        catch (IOException e)
        {
            Intent error = new Intent(BROADCAST_ERROR);
            error.putExtra(AudioService.EXTRA_ERROR_MESSAGE, e.getMessage());
            send(error);
        }
    }

    /** Copies the asset (under folder) or the remote file into the type's public folder. */
    private File copy(AudioItem item, String folder, int type) throws IOException
    {
        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));

        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new IOException(getString(R.string.ringtone_error_no_folder, dir.getPath()));
        }

        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in;

        if (item.isAsset())
        {
            in = getAssets().open(folder == null || folder.length() == 0
                    ? item.uri : folder + "/" + item.uri);
        }
        else
        {
            in = new URL(item.uri).openStream();
        }

        try
        {
            OutputStream out = new FileOutputStream(file);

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
        finally
        {
            in.close();
        }

        return file;
    }

    /** Replaces any MediaStore entry of the file with one flagged for the type. */
    private Uri register(File file, AudioItem item, int type) throws IOException
    {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);

        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });

        Uri uri = resolver.insert(table, values);

        if (uri == null)
        {
            throw new IOException(getString(R.string.ringtone_error_not_registered, file.getName()));
        }

        return uri;
    }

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
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
