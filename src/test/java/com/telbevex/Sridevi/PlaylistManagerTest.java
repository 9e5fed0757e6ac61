/*
 * Robolectric tests that drive the screens' playlist manager services through EXPAND, LOAD, SAVE
 * and CANCEL intents. They check the broadcasts each job sends, the status it records, the
 * playlist it leaves as the manager's current list, and the JSON file it writes in the app's files
 * directory. The current list is set and read through static methods on each manager class, so a
 * test sets the seed before running a job and reads the result after it. The helpers build intents
 * whose extras are keyed by a shared prefix. Tests that need the podcast feed start a local
 * MediaServer, which the @After method stops.
 */
package com.telbevex.Sridevi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import mediaserver.MediaServer;

/**
 * The playlist managers' jobs, each started with the intent its screen sends (the screens'
 * expandPlaylist / loadPlaylist / onStop / onDestroy) and run as the system runs an IntentService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for every extra key; the managers read and write extras under this prefix followed by
     * a name such as FILENAME or STATUS.
     */
    private static final String EXTRA = "com.telbevex.Sridevi.PlaylistManager.extra.";
    /**
     * Playlist ids of the three screens whose managers these tests drive; the Audio277536 list is
     * filled from the podcast feed.
     */
    private static final String ID33 = "Audio277533/playlist_762336_633959_277533";
    private static final String ID36 = "Audio277536/playlist_762336_633959_277536";
    private static final String ID38 = "Audio277538/playlist_762336_633959_277538";

    /**
     * The shadow of this application keeps every broadcast the services send, in send order,
     * across both managers used in a test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the tests that need the feed assign this, so it stays null in the others.
     */
    private MediaServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The empty seed list a screen leaves in its manager before EXPAND (expandPlaylist). */
    private static Playlist seed(String id, String screen) {
        // The Builder takes the application context; the fields set below are what the first test
        // expects to survive expansion.
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = id;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.telbevex.Sridevi." + screen;
        return builder.build();
    }

    /**
     * The four resource ids name parallel arrays of files, titles, descriptions and types. The
     * file name is the same one LOAD reads. With SAVE_AFTER_EXPANDING set to true, a
     * PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED.
     */
    private static Intent expandIntent(String screen, int files, int titles, int descriptions, int types) {
        Intent intent = new Intent("com.telbevex.Sridevi." + screen + ".PlaylistManager.action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * Builds a LOAD for the Audio277533 screen only. A saved list older than maxAge milliseconds
     * is reported STALE; 86400000 is one day. In these tests a limit of 0 still loads a just-saved
     * list.
     */
    private static Intent loadIntent(long maxAge) {
        Intent intent = new Intent("com.telbevex.Sridevi.Audio277533.PlaylistManager.action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", "Audio277533_playlist.json");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /**
     * Builds the service, runs onCreate, then handles the intent on the test thread, so its
     * broadcasts and status are in place when this returns.
     */
    private static void run33(Intent intent) {
        Robolectric.buildIntentService(Audio277533_PlaylistManager.class, intent).create().handleIntent();
    }

    private void expand33() {
        // The seed has to be current before EXPAND, because the expanded list is built from it.
        Audio277533_PlaylistManager.setCurrentPlaylist(seed(ID33, "Audio277533"));
        run33(expandIntent("Audio277533", R.array.Audio277533_track_files, R.array.Audio277533_track_titles,
                R.array.Audio277533_track_descriptions, R.array.Audio277533_track_types));
    }

    private Intent lastBroadcast() {
        // Throws if nothing has been broadcast yet.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Checks three things: the action, that the STATUS extra carries the enum's name, and that the
     * status stored by the manager agrees with it.
     */
    private void assertLastBroadcast(String action, PlaylistStatus status) {
        Intent broadcast = lastBroadcast();
        assertEquals("com.telbevex.Sridevi.Audio277533.PlaylistManager.broadcast." + action, broadcast.getAction());
        assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, Audio277533_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandDownloadsThePodcastFeedAndSavesTheList() throws Exception {
        // Serves /podcast.xml on localhost:8777, the host the asserted URLs point to.
        server = ScreenDriver.startServer();
        Playlist seed = seed(ID36, "Audio277536");
        Audio277536_PlaylistManager.setCurrentPlaylist(seed);

        Robolectric.buildIntentService(Audio277536_PlaylistManager.class,
                expandIntent("Audio277536", R.array.Audio277536_track_files, R.array.Audio277536_track_titles,
                        R.array.Audio277536_track_descriptions, R.array.Audio277536_track_types))
                .create().handleIntent();

        // Broadcast 0 is the expansion and broadcast 1 is the save that SAVE_AFTER_EXPANDING asks
        // for.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.telbevex.Sridevi.Audio277536.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                sent.get(0).getAction());
        assertEquals(ID36, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("com.telbevex.Sridevi.Audio277536.PlaylistManager.broadcast.PLAYLIST_SAVED",
                sent.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio277536_PlaylistManager.readStatus(app));
        // The feed is fetched exactly once per expansion.
        assertEquals(1, server.requestCount("/podcast.xml"));

        Playlist list = Audio277536_PlaylistManager.getCurrentPlaylist();
        // Expansion yields a new object, but isSameAs still ties it to the seed.
        assertNotSame(seed, list);
        assertTrue(list.isSameAs(seed));
        // The channel fills the list's details.
        assertEquals("Sridevi Sounds Podcast", list.title);
        assertEquals("Sridevi", list.author);
        assertEquals("http://localhost:8777/cover.png", list.imageUrl);
        assertEquals("Short sounds, one an episode.", list.description);
        assertEquals("http://localhost:8777/", list.link);
        assertEquals("Music", list.category);
        assertEquals("2.0", list.version);
        assertEquals("http://localhost:8777/podcast.xml", list.source);
        // What the screen set on the seed survives the expansion.
        assertEquals(Playlist.LoadMode.AUTOMATIC, list.loadMode);
        assertEquals("com.telbevex.Sridevi.Audio277536", list.activityClassName);
        assertEquals("Audio277536", list.folder);
        // Each episode becomes a remote track, followed by the bundled sound.
        assertEquals(3, list.size());
        AudioItem episode = list.getItem(0);
        assertEquals("Episode 2: The chime", episode.title);
        assertEquals("Two notes.", episode.description);
        assertEquals("http://localhost:8777/chime.ogg", episode.uri);
        assertEquals("Sridevi", episode.artist);
        assertEquals("Sridevi Sounds Podcast", episode.album);
        assertEquals("2026", episode.year);
        assertTrue(episode.isCacheable());
        assertEquals("http://localhost:8777/tone.ogg", list.getItemUri(1));
        assertTrue(list.getItem(2).isAsset());
        // An asset item's URI is its bare file name, not a URL.
        assertEquals("chime.ogg", list.getItemUri(2));

        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "Audio277536_playlist.json").toPath()),
                StandardCharsets.UTF_8);
        // The timestamp key leads the saved JSON, and LOAD measures age against it.
        assertTrue(saved.startsWith("{\"timestamp\":"));
        assertEquals(3, new JSONObject(saved).getJSONArray("items").length());
    }

    @Test
    public void loadReadsAYoungSavedList() {
        expand33();
        Playlist expanded = Audio277533_PlaylistManager.getCurrentPlaylist();
        // Clearing the current list means a successful LOAD must rebuild the list from the file,
        // not find the expanded object still in place.
        Audio277533_PlaylistManager.setCurrentPlaylist(null);

        // A one-day limit keeps the file written moments ago fresh.
        run33(loadIntent(86400000L));

        Intent loaded = lastBroadcast();
        assertEquals("com.telbevex.Sridevi.Audio277533.PlaylistManager.broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("Audio277533_playlist.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, Audio277533_PlaylistManager.getStatus(app));
        Playlist list = Audio277533_PlaylistManager.getCurrentPlaylist();
        // The cast makes the call resolve to the matches method that takes an Object.
        assertTrue(list.matches((Object) expanded));
        // The fixed list has five items, and the last is a live stream whose description
        // round-trips through the file.
        assertEquals(5, list.size());
        assertEquals("com.telbevex.Sridevi.Audio277533", list.activityClassName);
        assertEquals("A live stream", list.getItem(4).description);
        assertTrue(list.getItem(4).source.isLive());
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        // No file has been written yet, so the result is NOT_FOUND.
        run33(loadIntent(86400000L));
        assertLastBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        // The age counts from the expansion, not from the last save.
        expand33();
        // Sleeping 20 ms pushes the file past the 10 ms limit below.
        Thread.sleep(20);
        run33(loadIntent(10L));
        assertLastBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        // Mode 0 is MODE_PRIVATE, which replaces the saved list with text that is not JSON.
        FileOutputStream out = app.openFileOutput("Audio277533_playlist.json", 0);
        out.write("<html>not a playlist</html>".getBytes(StandardCharsets.UTF_8));
        out.close();
        // The result is ERROR_LOADING, not STALE or NOT_FOUND.
        run33(loadIntent(0L));
        assertLastBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void saveWritesTheCurrentListWithItsPositionAndOrder() {
        // Builds the list directly from resource arrays, with no seed and no expansion.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = ID38;
        Playlist list = builder.setTracks(app, R.array.Audio277538_track_files, R.array.Audio277538_track_titles,
                R.array.Audio277538_track_descriptions, R.array.Audio277538_track_types).build();
        // A non-zero index plus a shuffled order means the file has to carry both, which the
        // read-back checks with getCurrentIndex and hasSameOrder.
        list.setCurrentIndex(2);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        Audio277538_PlaylistManager.setCurrentPlaylist(list);
        Intent save = new Intent("com.telbevex.Sridevi.Audio277538.PlaylistManager.action.SAVE");
        save.putExtra(EXTRA + "FILENAME", "Audio277538_playlist.json");

        Robolectric.buildIntentService(Audio277538_PlaylistManager.class, save).create().handleIntent();

        assertEquals("com.telbevex.Sridevi.Audio277538.PlaylistManager.broadcast.PLAYLIST_SAVED",
                lastBroadcast().getAction());
        assertEquals(PlaylistStatus.SAVED, Audio277538_PlaylistManager.readStatus(app));
        // Cleared so the following LOAD has to rebuild the list from what SAVE wrote.
        Audio277538_PlaylistManager.setCurrentPlaylist(null);
        Intent load = new Intent("com.telbevex.Sridevi.Audio277538.PlaylistManager.action.LOAD");
        load.putExtra(EXTRA + "FILENAME", "Audio277538_playlist.json");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        Robolectric.buildIntentService(Audio277538_PlaylistManager.class, load).create().handleIntent();
        Playlist read = Audio277538_PlaylistManager.getCurrentPlaylist();
        assertTrue(read.matches((Object) list));
        assertEquals(2, read.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertTrue(read.hasSameOrder(list));
    }

    @Test
    public void cancelStopsTheQueuedExpandAndLoad() throws Exception {
        server = ScreenDriver.startServer();
        Playlist seed = seed(ID36, "Audio277536");
        Audio277536_PlaylistManager.setCurrentPlaylist(seed);
        // CANCEL goes through onStartCommand, where a job is seen as it is queued. The direct
        // onHandleIntent calls that follow stand for jobs already queued behind it.
        Intent cancel = new Intent("com.telbevex.Sridevi.Audio277536.PlaylistManager.action.CANCEL");
        Audio277536_PlaylistManager manager = Robolectric.buildIntentService(
                Audio277536_PlaylistManager.class, cancel).create().get();
        manager.onStartCommand(cancel, 0, 1);

        // The cancelled expansion sends ERROR with CANCELLED_EXPANDING and the seed's id, and
        // never requests the feed.
        manager.onHandleIntent(expandIntent("Audio277536", R.array.Audio277536_track_files,
                R.array.Audio277536_track_titles, R.array.Audio277536_track_descriptions,
                R.array.Audio277536_track_types));
        Intent error = lastBroadcast();
        assertEquals("com.telbevex.Sridevi.Audio277536.PlaylistManager.broadcast.ERROR", error.getAction());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(ID36, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(0, server.requestCount("/podcast.xml"));

        // The same single CANCEL also stops a LOAD handled after the expansion, so one cancel
        // covers every queued job in this test.
        Intent load = new Intent("com.telbevex.Sridevi.Audio277536.PlaylistManager.action.LOAD");
        load.putExtra(EXTRA + "FILENAME", "Audio277536_playlist.json");
        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio277536_PlaylistManager.readStatus(app));
        // Neither cancelled job wrote the playlist file.
        assertFalse(new File(app.getFilesDir(), "Audio277536_playlist.json").exists());
        // Neither cancelled job replaced the screen's list.
        assertSame(seed, Audio277536_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aCancelBeforeAFixedListsExpandIsTheOnlyBroadcast() {
        // No server is started here; the Audio277533 and Audio277538 lists are built from the
        // bundled arrays.
        Audio277533_PlaylistManager.setCurrentPlaylist(seed(ID33, "Audio277533"));
        Intent cancel = new Intent("com.telbevex.Sridevi.Audio277533.PlaylistManager.action.CANCEL");
        Audio277533_PlaylistManager manager33 = Robolectric.buildIntentService(
                Audio277533_PlaylistManager.class, cancel).create().get();
        manager33.onStartCommand(cancel, 0, 1);
        manager33.onHandleIntent(expandIntent("Audio277533", R.array.Audio277533_track_files,
                R.array.Audio277533_track_titles, R.array.Audio277533_track_descriptions, R.array.Audio277533_track_types));
        // Even without a download, the cancel turns the expansion into an ERROR broadcast.
        assertLastBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);

        // The second manager gets its own seed and CANCEL, and the broadcasts collect in the same
        // application shadow.
        Audio277538_PlaylistManager.setCurrentPlaylist(seed(ID38, "Audio277538"));
        cancel = new Intent("com.telbevex.Sridevi.Audio277538.PlaylistManager.action.CANCEL");
        Audio277538_PlaylistManager manager38 = Robolectric.buildIntentService(
                Audio277538_PlaylistManager.class, cancel).create().get();
        manager38.onStartCommand(cancel, 0, 1);
        manager38.onHandleIntent(expandIntent("Audio277538", R.array.Audio277538_track_files,
                R.array.Audio277538_track_titles, R.array.Audio277538_track_descriptions, R.array.Audio277538_track_types));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio277538_PlaylistManager.readStatus(app));
        // Two broadcasts in all, one ERROR per manager, so a cancelled expansion sends neither
        // PLAYLIST_EXPANDED nor the PLAYLIST_SAVED that SAVE_AFTER_EXPANDING would otherwise add.
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
    }
}
