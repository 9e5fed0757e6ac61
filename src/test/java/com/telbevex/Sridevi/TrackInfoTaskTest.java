/*
 * Runs the asset, local and remote metadata tasks as AsyncTasks and records every listener
 * callback in order, then checks what arrived. Tags for the asset and local tasks are planted on
 * Robolectric's shadow metadata retriever, while the remote lookup talks to a real HTTP server:
 * the media server on a free port, or a small HttpServer whose status page and code each case
 * sets. finish() must run after execute, since the results are only delivered on the main looper.
 * The remote cases cover a live stream's status figures, a bad page, an HTTP error, a server that
 * never answers and a cancelled task.
 */
package com.telbevex.Sridevi;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The track-info tasks, started as the screens start them, reporting to a recording listener. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Each callback adds one entry: an ItemResult, a "uri code" string for an error, or a
     * TrackInfo, which may be null.
     */
    private final List<Object> calls = new ArrayList<>();
    private final Listener listener = new Listener();
    private MediaServer server;
    private String stream;

    private final class Listener implements RemoteMetadataTask.ItemListener, TrackInfoListener {
        @Override
        public void onItemResult(ItemResult result) {
            calls.add(result);
        }

        @Override
        public void onError(String uri, int code) {
            calls.add(uri + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            calls.add(trackInfo);
        }
    }

    /**
     * The lookup reads the stream URI's own host and port, so the server takes a free port here
     * rather than 8777, which other test runs on this machine may hold.
     */
    private void startServer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = MediaServer.start(port, new File("stubs/mediaserver"));
        stream = "http://localhost:" + port + "/stream";
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Lets the task run and delivers its result on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // The status only becomes FINISHED once the result or cancellation is delivered on the
        // main thread, so the looper is idled each turn; 20 s is the limit.
        long end = System.currentTimeMillis() + 20000;
        while (task.getStatus() != AsyncTask.Status.FINISHED) {
            assertTrue("task still running", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void addTags(DataSource source, String artist, String album, String year) {
        // Registers the three tags for the given data source on the shadow retriever, which
        // answers them to any retriever set to that source.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    private ItemResult lookUp(String streamUri) throws InterruptedException {
        // Clears earlier calls so the last entry is this lookup's result; lookups that also report
        // an error leave it at index 0.
        calls.clear();
        RemoteMetadataTask task = new RemoteMetadataTask(listener);
        task.execute(new String[] {streamUri});
        finish(task);
        return (ItemResult) calls.get(calls.size() - 1);
    }

    @Test
    public void assetTagsReachTheListener() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio277533/tone.ogg");
        // The data source is built from the same descriptor, offset and length the task is given,
        // so the shadow matches it.
        addTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                "Sridevi", "Tones", "2019");

        AssetMetadataTask task = new AssetMetadataTask(listener);
        task.execute(new AssetFileDescriptor[] {afd});
        finish(task);

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals(1, calls.size());
        assertEquals("Sridevi Tones 2019", info.artist + " " + info.album + " " + info.year);
    }

    @Test
    public void localTagsOfAFileReachTheListenerAndAnUnreadableFileGivesNull() throws Exception {
        // The file need not exist: the shadow answers the planted tags for the path, and the
        // .broken path throws instead.
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.ogg").getPath();
        String broken = path + ".broken";
        addTags(DataSource.toDataSource(path), "Artist A", "Album A", "2001");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());

        for (String uri : new String[] {path, broken}) {
            LocalMetadataTask task = new LocalMetadataTask(listener);
            task.execute(new String[] {uri});
            finish(task);
        }

        assertEquals("Artist A 2001", ((TrackInfo) calls.get(0)).artist + " " + ((TrackInfo) calls.get(0)).year);
        // The unreadable file still produces a callback, carrying null rather than a TrackInfo.
        assertNull(calls.get(1));
    }

    @Test
    public void liveStreamFiguresComeFromItsStatusPageAndTheTitleKeepsItsCommas() throws Exception {
        startServer();
        // Reading one byte holds a listener on the stream while the lookup runs, which the status
        // figures count.
        InputStream listening = new URL(stream).openStream();
        try {
            listening.read();
            ItemResult result = lookUp(stream);

            // A good lookup gives exactly one callback, the result, and no error.
            assertEquals(1, calls.size());
            assertEquals("current 1 status 1 peak 1 max 32 unique 1 bitrate 64",
                    "current " + result.currentListeners + " status " + result.status
                    + " peak " + result.peakListeners + " max " + result.maxListeners
                    + " unique " + result.uniqueListeners + " bitrate " + result.bitrate);
            assertEquals("Sridevi Radio, live: morning songs", result.getSongTitle());
            // The figures come from one request for /7.html on the stream's host.
            assertEquals(1, server.requestCount("/7.html"));
        } finally {
            listening.close();
        }
    }

    @Test
    public void aBadPageAnHttpErrorOrNoAnswerKeepTheStreamUriAndStillEndWithTheEmptyResult() throws Exception {
        // The one-element arrays are cells the handler reads per request, so each case changes the
        // reply without a new server.
        final int[] code = new int[1];
        final String[] page = new String[1];
        HttpServer host = HttpServer.create(new InetSocketAddress(0), 0);
        // The lookup asks the stream URI's host and port for /7.html, so this is the only path
        // served.
        host.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        host.start();
        // The socket is bound but never accepted, so a connection can be made and no answer ever
        // comes.
        ServerSocket silent = new ServerSocket(0);
        try {
            String hostStream = "http://localhost:" + host.getAddress().getPort() + "/;stream.mp3";
            String silentStream = "http://localhost:" + silent.getLocalPort() + "/;stream.mp3";

            code[0] = 200;
            page[0] = "<html><body><h1>Icecast2 Status</h1></body></html>";
            // A 200 page without the status figures reports error -1 for the stream URI and ends
            // with the shared empty result.
            assertSame(ItemResult.empty(), lookUp(hostStream));
            assertEquals(hostStream + " -1", calls.get(0));

            code[0] = 404;
            page[0] = "<html><body>Not Found</body></html>";
            // A 404 reports -3 instead.
            assertSame(ItemResult.empty(), lookUp(hostStream));
            assertEquals(hostStream + " -3", calls.get(0));

            assertSame(ItemResult.empty(), lookUp(silentStream));
            // A server that never answers reports -1, as the bad page does.
            assertEquals(silentStream + " -1", calls.get(0));
        } finally {
            host.stop(0);
            silent.close();
        }
    }

    @Test
    public void aCancelledLookupCallsNoListener() throws Exception {
        startServer();
        RemoteMetadataTask task = new RemoteMetadataTask(listener);
        task.execute(new String[] {stream});
        // Cancelling right after execute must suppress every listener call; finish() still
        // returns, since a cancelled task also reaches FINISHED.
        task.cancel(true);
        finish(task);

        assertTrue(calls.isEmpty());
    }
}
