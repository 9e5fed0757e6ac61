/*
 * Two threads share the volatile currentUri and cancelled fields. onStartCommand runs on the main
 * thread and raises cancelled when a CANCEL names the URI now downloading. onHandleIntent then
 * handles each queued request in turn on the worker thread: it checks the response code and MIME
 * type before download streams the body, and sendError and downloaderIntent build every broadcast.
 */
package com.telbevex.Sridevi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread, and reports DOWNLOADING
 * (with PROGRESS in percent), DOWNLOADED, CANCELLED or ERROR broadcasts that carry FROM_URI. The
 * data goes to a ".part" file that becomes TO_PATH only once complete.
 */
public class FileDownloader extends IntentService {

    /**
     * CANCEL intents are queued like downloads too, so onHandleIntent must return early on them.
     */
    private static final String CANCEL = "com.telbevex.Sridevi.FileDownloader.action.CANCEL";

    /**
     * Empty while idle, so a CANCEL for a URI that is still waiting in the queue matches nothing
     * and has no effect.
     */
    private volatile String currentUri = "";
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the download
     * running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())
                && currentUri.equals(intent.getStringExtra("com.telbevex.Sridevi.extra.FROM_URI"))) {
            cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL.equals(intent.getAction())) return;

        String fromUri = intent.getStringExtra("com.telbevex.Sridevi.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.telbevex.Sridevi.extra.TO_PATH");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.telbevex.Sridevi.extra.UNACCEPTABLE_MIME_TYPES");
        File partFile = new File(toPath + ".part");
        // Reset per request, so a cancel aimed at the previous download does not abort this one.
        cancelled = false;
        currentUri = fromUri;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                connection.setRequestProperty("Accept", intent.getStringExtra("com.telbevex.Sridevi.extra.ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                String contentType = connection.getContentType();
                // Drops parameters and case before the lookup: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". A missing header gives "", which is checked against the list like
                // any other type.
                String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
                // Any status but 200 fails with a reason like "HTTP 404", and no part file is
                // written.
                if (code != HttpURLConnection.HTTP_OK) {
                    sendError(fromUri, "HTTP " + code);
                } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                    sendError(fromUri, mimeType);
                } else {
                    download(connection, fromUri, toPath, partFile, intent.getBooleanExtra("com.telbevex.Sridevi.extra.AUTOPLAY", false));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Reached on connect or read failures, including mid-download, so the partial data is
            // removed before the error goes out.
            partFile.delete();
            sendError(fromUri, e.toString());
        } finally {
            // Cleared even on failure, so a late CANCEL cannot match a finished download.
            currentUri = "";
        }
    }

    private void download(HttpURLConnection connection, String fromUri, String toPath, File partFile, boolean autoPlay) throws IOException {
        // This is -1 when the server sends no length; then only the initial 0 percent is
        // broadcast.
        int length = connection.getContentLength();
        sendBroadcast(downloaderIntent("DOWNLOADING", fromUri, toPath).putExtra("com.telbevex.Sridevi.extra.PROGRESS", 0));

        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(partFile);
        try {
            byte[] buffer = new byte[8192];
            long total = 0;
            int progress = 0;
            int count;
            // The flag is read before each read, so a cancel stops the loop after at most the
            // buffer already in hand.
            while (!cancelled && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                total += count;
                // Only a change of whole percent is reported.
                if (length > 0 && total * 100 / length != progress) {
                    progress = (int) (total * 100 / length);
                    sendBroadcast(downloaderIntent("DOWNLOADING", fromUri, toPath).putExtra("com.telbevex.Sridevi.extra.PROGRESS", progress));
                }
            }
        } finally {
            out.close();
            in.close();
        }

        if (cancelled) {
            partFile.delete();
            sendBroadcast(downloaderIntent("CANCELLED", fromUri, toPath));
        } else if (partFile.renameTo(new File(toPath))) {
            sendBroadcast(downloaderIntent("DOWNLOADED", fromUri, toPath).putExtra("com.telbevex.Sridevi.extra.AUTOPLAY", autoPlay));
        } else {
            // A failed rename leaves TO_PATH untouched, and the error carries the target path as
            // its reason.
            partFile.delete();
            sendError(fromUri, toPath);
        }
    }

    private void sendError(String fromUri, String reason) {
        sendBroadcast(downloaderIntent("ERROR", fromUri, null).putExtra("com.telbevex.Sridevi.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_download_file, fromUri, reason)));
    }

    /**
     * Error broadcasts pass a null toPath, so they carry no TO_PATH extra.
     */
    private Intent downloaderIntent(String event, String fromUri, String toPath) {
        Intent intent = new Intent("com.telbevex.Sridevi.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telbevex.Sridevi.extra.FROM_URI", fromUri);
        if (toPath != null) intent.putExtra("com.telbevex.Sridevi.extra.TO_PATH", toPath);
        return intent;
    }
}
