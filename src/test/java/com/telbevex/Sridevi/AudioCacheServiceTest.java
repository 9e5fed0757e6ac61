/*
 * Robolectric tests that drive AudioCacheService through start intents and direct calls, then wait
 * for its broadcasts and status changes. setUp records every cache broadcast in broadcasts and
 * every listener callback as a "uri STATUS" line in statuses. waitFor repeatedly idles the main
 * looper, runs any services the app has queued, and polls a condition for up to ten seconds. Each
 * await clears the recorded broadcasts, so every test checks only events that arrive after its
 * previous wait. Download tests use a local server on port 8777 from ScreenDriver, which tearDown
 * stops.
 */
package com.telbevex.Sridevi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * An event name such as SAVED is appended to these prefixes to form the full action.
     */
    private static final String ACTION = "com.telbevex.Sridevi.AudioCache.action.";
    private static final String BROADCAST = "com.telbevex.Sridevi.AudioCache.broadcast.";
    private static final String FILENAME = "com.telbevex.Sridevi.extra.FILENAME";
    private static final String FROM_URI = "com.telbevex.Sridevi.extra.FROM_URI";
    /**
     * Both URIs point at the local test server; in these tests CHIME only names a map entry and is
     * never downloaded.
     */
    private static final String TONE = "http://localhost:8777/tone.ogg";
    private static final String CHIME = "http://localhost:8777/chime.ogg";

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private MediaServer server;
    /**
     * Shared by the test's own starts and the helper services, so every start command gets a new
     * id.
     */
    private int startId;
    /** One instance per started service class, as the system keeps a running service. */
    private final Map<String, ServiceController<?>> running = new HashMap<String, ServiceController<?>>();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Listener callbacks in the order they arrived, each written as uri, a space, then the status
     * name.
     */
    private final List<String> statuses = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + event);
        }
        // The service adds the default category to its broadcasts, so the filter must list it for
        // any of them to be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // The service is only created here; each test issues its own start commands.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCacheListener(new AudioCacheListener() {
            @Override
            public void onItemStatusChanged(String filename, CacheItem.Status status) {
                statuses.add(filename + " " + status);
            }
        });
    }

    @After
    public void tearDown() {
        // server is set only by the download tests.
        if (server != null) server.stop();
    }

    private void start(String action, String extra, String value) {
        Intent intent = new Intent(ACTION + action);
        if (extra != null) intent.putExtra(extra, value);
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Plays the system's part: runs each service the app started. */
    private void runStartedServices() throws Exception {
        Intent intent;
        // Robolectric records startService calls without running them, so this loop drains that
        // queue. Each class keeps one controller, so a second start reaches the same instance, as
        // it would on a device.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> started = running.get(name);
            if (started == null) {
                started = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, started);
            }
            started.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first delivers pending main-thread broadcasts and callbacks. A service that
            // one of them starts is then run in the same pass, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.call()) return;
            // The test fails once ten seconds pass without the condition holding; between checks
            // it sleeps 20 ms so background threads can progress.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private Intent awaitBroadcast(final String event, final String filename) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent intent : broadcasts) {
                    // A null filename accepts any matching action. When several intents match, the
                    // last one recorded is returned.
                    if ((BROADCAST + event).equals(intent.getAction())
                            && (filename == null || filename.equals(intent.getStringExtra(FILENAME)))) {
                        found[0] = intent;
                    }
                }
                return found[0] != null;
            }
        });
        // Clearing after a match stops old events from satisfying the next wait; any other events
        // recorded up to this point are dropped with them.
        broadcasts.clear();
        return found[0];
    }

    private void awaitStatus(final String uri, final CacheItem.Status status) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.getItemStatus(uri) == status;
            }
        });
    }

    @Test
    public void saveAndLoadRoundTripTheCacheUnderTheDefaultName() throws Exception {
        start("START", null, null);
        // START alone queues no helper service.
        assertNull(shadowOf(app).peekNextStartedService());

        service.setItemPath(TONE, "/data/tone.ogg");
        service.setItemDownloaded(TONE, true);
        service.setItemProgressStatus(TONE, 1234, CacheItem.Status.PAUSED);
        // With no FILENAME extra, the save uses the default file name, which the broadcast and the
        // file on disk confirm.
        start("SAVE_CACHE", null, null);
        awaitBroadcast("SAVED", "com.telbevex.Sridevi_cache.dat");
        assertTrue(new File(app.getFilesDir(), "com.telbevex.Sridevi_cache.dat").exists());

        // The loaded map replaces the one in memory, and the service listens to it again.
        service.setItemStatus(CHIME, CacheItem.Status.QUEUED);
        // An empty FILENAME also resolves to the default name.
        start("LOAD_CACHE", FILENAME, "");
        awaitBroadcast("LOADED", "com.telbevex.Sridevi_cache.dat");
        CacheItem item = service.getCacheItem(TONE);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertTrue(item.downloaded);
        assertEquals("/data/tone.ogg", item.path);
        assertEquals(1234, item.progress);
        // CHIME was added after the save, so it is absent from the loaded map that replaced the
        // one in memory.
        assertFalse(service.containsItem(CHIME));
        service.setItemStatus(TONE, CacheItem.Status.PLAYING);
        assertEquals(TONE + " PLAYING", statuses.get(statuses.size() - 1));
        shadowOf(Looper.getMainLooper()).idle();
        // The await above cleared broadcasts, so the first one recorded after idling is the status
        // change from setItemStatus.
        assertEquals("PLAYING", broadcasts.get(0).getStringExtra("com.telbevex.Sridevi.extra.STATUS"));
    }

    @Test
    public void missingCacheFileLoadsEmptyAndUnreadableFileAnswersError() throws Exception {
        service.setItemStatus(TONE, CacheItem.Status.READY);
        // A missing file still answers LOADED, with an empty map that drops TONE.
        start("LOAD_CACHE", FILENAME, "Missing_cache.dat");
        awaitBroadcast("LOADED", "Missing_cache.dat");
        assertFalse(service.containsItem(TONE));

        service.setItemStatus(TONE, CacheItem.Status.READY);
        // Three arbitrary bytes cannot be read as a cache, so the load answers ERROR and the map
        // in memory keeps TONE.
        FileOutputStream out = app.openFileOutput("Broken_cache.dat", Context.MODE_PRIVATE);
        out.write(new byte[] {0, 1, 2});
        out.close();
        start("LOAD_CACHE", FILENAME, "Broken_cache.dat");
        awaitBroadcast("ERROR", null);
        assertTrue(service.containsItem(TONE));
    }

    @Test
    public void switchCacheSavesTheLoadedCacheBeforeLoadingTheNext() throws Exception {
        service.switchCache("A_cache.dat");
        awaitBroadcast("LOADED", "A_cache.dat");
        service.setItemStatus(TONE, CacheItem.Status.PAUSED);

        service.switchCache("B_cache.dat");
        // Peeking before any wait shows that the first service queued by the switch is the saver
        // for A, ahead of the load of B.
        Intent first = shadowOf(app).peekNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), first.getComponent().getClassName());
        assertEquals("A_cache.dat", first.getStringExtra(FILENAME));
        awaitBroadcast("LOADED", "B_cache.dat");
        // B has never been saved, so it loads empty.
        assertFalse(service.containsItem(TONE));

        service.switchCache("A_cache.dat");
        awaitBroadcast("LOADED", "A_cache.dat");
        assertEquals(CacheItem.Status.PAUSED, service.getItemStatus(TONE));
        // Switching back to A also saved B to disk.
        assertTrue(new File(app.getFilesDir(), "B_cache.dat").exists());
    }

    @Test
    public void lateLoaderResultForAnotherFileNameIsIgnored() throws Exception {
        service.setItemStatus(TONE, CacheItem.Status.READY);
        start("LOAD_CACHE", FILENAME, "A_cache.dat");
        shadowOf(Looper.getMainLooper()).idle();
        // The load for A is queued but never run, because this test does not call
        // runStartedServices, so the service is still waiting for A's result.
        broadcasts.clear();

        AudioCacheMap late = new AudioCacheMap();
        late.setItemStatus(CHIME, CacheItem.Status.READY);
        // A loader result for another file is ignored: the map keeps TONE, gains no CHIME, and no
        // cache broadcast is sent.
        app.sendBroadcast(new Intent("com.telbevex.Sridevi.AudioCacheLoader.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(FILENAME, "Other_cache.dat")
                .putExtra("com.telbevex.Sridevi.extra.AUDIO_CACHE", late));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.containsItem(TONE));
        assertFalse(service.containsItem(CHIME));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void downloadFetchesTheFileThenAnswersAlreadyInCache() throws Exception {
        server = ScreenDriver.startServer();
        start("DOWNLOAD", FROM_URI, TONE);
        // DOWNLOAD sets QUEUED and assigns the target path before any helper service runs.
        assertEquals(CacheItem.Status.QUEUED, service.getItemStatus(TONE));
        String path = service.getItemPath(TONE);
        assertTrue(path.startsWith(service.getCacheDirectory() + "/") && path.endsWith(".ogg"));

        Intent downloaded = awaitBroadcast("DOWNLOADED", null);
        assertEquals(path, downloaded.getStringExtra("com.telbevex.Sridevi.extra.TO_PATH"));
        // The downloaded file has the same length as the stub file the server serves.
        assertEquals(new File("stubs/mediaserver/tone.ogg").length(), new File(path).length());
        assertTrue(service.hasFile(TONE));
        // The listener hears each change once, though the downloader repeats DOWNLOADING.
        assertEquals(Arrays.asList(TONE + " QUEUED", TONE + " DOWNLOADING", TONE + " DOWNLOADED"), statuses);

        start("DOWNLOAD", FROM_URI, TONE);
        // A repeated DOWNLOAD is answered from the cache with the same path and status READY; the
        // server saw only one request.
        assertEquals(path, awaitBroadcast("ALREADY_IN_CACHE", null).getStringExtra("com.telbevex.Sridevi.extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItemStatus(TONE));
        assertEquals(1, server.requestCount("/tone.ogg"));
    }

    @Test
    public void htmlAndMissingResponsesEndInErrorWithNothingKept() throws Exception {
        server = ScreenDriver.startServer();
        for (String uri : new String[] {"http://localhost:8777/page.ogg", "http://localhost:8777/missing.ogg"}) {
            start("DOWNLOAD", FROM_URI, uri);
            Intent error = awaitBroadcast("ERROR", null);
            // Each failure names the requested uri in the FILE extra and leaves an assigned path
            // with no file behind it.
            assertEquals(uri, error.getStringExtra("com.telbevex.Sridevi.extra.FILE"));
            assertEquals(CacheItem.Status.ERROR, service.getItemStatus(uri));
            assertFalse(service.hasFile(uri));
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
        // Neither failed download leaves anything in the cache directory.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        server = ScreenDriver.startServer();
        String uri = "http://localhost:8777/long.ogg";
        start("DOWNLOAD", FROM_URI, uri);
        // The test waits for DOWNLOADING so that the cancel reaches a download that is already
        // running.
        awaitStatus(uri, CacheItem.Status.DOWNLOADING);
        service.cancelDownload(uri);
        awaitStatus(uri, CacheItem.Status.CANCELLED);
        assertFalse(service.hasFile(uri));
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void downloadsAndDeletesAreRefusedWhileCachingIsOff() {
        // commit writes the preference synchronously, so the next start already reads caching as
        // off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cache_enabled", false).commit();
        start("DOWNLOAD", FROM_URI, TONE);
        assertFalse(service.containsItem(TONE));
        // With caching off, DOWNLOAD neither adds the item nor queues a helper service, and
        // deleteItem returns false even for an item marked downloaded.
        assertNull(shadowOf(app).peekNextStartedService());
        service.setItemDownloaded(TONE, true);
        assertFalse(service.deleteItem(TONE));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        // An empty file at the service's own path for TONE stands in for a finished download.
        File file = new File(service.createFilePath(TONE));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.setItemPath(TONE, file.getPath());
        service.setItemDownloaded(TONE, true);

        start("DELETE", FROM_URI, TONE);
        assertEquals(file.getPath(), awaitBroadcast("DELETED", null).getStringExtra("com.telbevex.Sridevi.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.hasFile(TONE));
        // The delete removes the file and the downloaded mark but keeps the item, with status
        // READY.
        assertEquals(CacheItem.Status.READY, service.getItemStatus(TONE));
    }
}
