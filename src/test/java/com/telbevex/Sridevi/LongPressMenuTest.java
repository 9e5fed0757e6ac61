/*
 * Runs once for each screen listed in screens, each entry naming which adapter positions hold a
 * bundled asset, a remote file and a live stream. open starts the local media server and a
 * ScreenDriver, then launches the screen. Each test drives rows through longPress, which fills a
 * real context menu from the row's view, and choose, which picks an entry by its label and then
 * runs the services the screen started. Track-info tests go through trackInfo, and cache and
 * playback tests wait on AudioCacheService and AudioService state through driver.waitFor. close
 * stops whatever server the test left running.
 */
package com.telbevex.Sridevi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Each screen's long-press menu as the user drives it: track info, ringtones, share, the cache
 * entries and the player entries, and the state kept across recreation and restarts. The test
 * plays the system's part: it answers the binds with the services' binders and runs the services
 * the screen starts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
// A small screen shows one row at a time, so a restored list position can be told from the top.
@Config(qualifiers = "w320dp-h400dp")
public class LongPressMenuTest {
    /**
     * The {0} pattern labels each run with the screen's name string.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            // screen, bundled row, remote row, stream row (-1: none)
            { "Audio277533", Audio277533.class, 0, 3, 4 },
            { "Audio277536", Audio277536.class, 2, 0, -1 },
            { "Audio277538", Audio277538.class, 0, 2, 3 },
        });
    }

    private final Class<? extends Activity> screen;
    private final int bundled;
    private final int remote;
    /**
     * -1 when the screen has no stream row; tests needing one return early then.
     */
    private final int stream;
    /**
     * Tests may stop, replace or null it, so close checks for null.
     */
    private MediaServer server;
    /**
     * Launches the screen, runs the services it starts, and exposes the live audio and cache
     * services.
     */
    private ScreenDriver driver;
    private Application app;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    /**
     * name only labels the run and is not kept.
     */
    public LongPressMenuTest(String name, Class<? extends Activity> screen, int bundled, int remote, int stream) {
        this.screen = screen;
        this.bundled = bundled;
        this.remote = remote;
        this.stream = stream;
    }

    @Before
    public void open() throws Exception {
        // The server is running before launch, so the screen's first requests reach it.
        server = ScreenDriver.startServer();
        // Assets are named by their offset, as in AudioServiceTest, so tags added for that name
        // match the source the metadata retriever is given.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        driver = new ScreenDriver();
        app = driver.app;
        controller = driver.launch(screen);
        activity = controller.get();
    }

    @After
    public void close() {
        // Null once a test has stopped the server for good.
        if (server != null) server.stop();
    }

    /**
     * Reads row data from the live adapter, so values follow the loaded list.
     */
    private AudioItem item(int position) {
        return ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Long-press on a row: the menu its context-menu listener builds. */
    private ContextMenuBuilder longPress(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Scrolling and idling 20 ms lets the RecyclerView lay out the row; on this small screen a
        // row left off screen would have no view holder.
        recycler.scrollToPosition(position);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        // createContextMenu on the row's view makes its registered listener fill this builder, as
        // a long-press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    private List<String> entries(int position) {
        ContextMenuBuilder menu = longPress(position);
        List<String> titles = new ArrayList<>();
        // Titles are collected in menu order.
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private boolean offers(int position, int label) {
        return entries(position).contains(activity.getString(label));
    }

    /**
     * When the label is missing, the failure message lists what the menu did offer.
     */
    private void choose(int position, int label) {
        ContextMenuBuilder menu = longPress(position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getTitle().toString().equals(activity.getString(label))) {
                // The screen must report the entry as handled; running the started services
                // afterwards lets its effects land before the test checks them.
                assertTrue(activity.onContextItemSelected(entry));
                driver.runStartedServices();
                return;
            }
        }
        throw new AssertionError(activity.getString(label) + " not offered: " + entries(position));
    }

    /**
     * A hidden field reads as null, so tests can assert that a value was left out.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Track info from the menu: the progress dialog, then the track-info dialog once the lookup ends. */
    private Dialog trackInfo(int position) throws Exception {
        // reset clears earlier dialogs, so index 0 is this lookup's progress dialog.
        ShadowDialog.reset();
        choose(position, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        // Waits until the newest dialog is showing and has a title_text view, which the progress
        // dialog lacks.
        driver.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        // The screens remove their progress dialog (id 3); Robolectric's removeDialog forgets it without dismissing.
        assertNull("the progress dialog is removed", shadowOf(activity).getDialogById(3));
        // Robolectric prepares a managed dialog only when it creates it; the platform prepares it
        // on every show.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Calls the screen's onPrepareDialog with id 2 and the shown dialog, as the platform would
        // on each show.
        ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, 2),
                ClassParameter.from(Dialog.class, dialog));
        return dialog;
    }

    /**
     * Clicks the latest dialog's positive button, then runs any service the click started.
     */
    private void closeDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.runStartedServices();
    }

    /**
     * Tags are keyed by data source, so the info dialog finds them only for the exact source it
     * opens.
     */
    private static void addTags(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void trackInfoShowsTagsAndStreamFiguresAndSkipsAFailedStatusPage() throws Exception {
        AudioItem sound = item(bundled);
        // A bundled asset lives in a folder named after the screen class; its start offset names
        // its data source through the transform set in open.
        AssetFileDescriptor afd = app.getAssets().openFd(screen.getSimpleName() + "/" + sound.uri);
        addTags(DataSource.toDataSource("asset@" + afd.getStartOffset()), "Sridevi", "Tones", "2019");
        Dialog dialog = trackInfo(bundled);
        assertEquals(sound.title, text(dialog, R.id.title_text));
        assertEquals("Sridevi|Tones|2019", text(dialog, R.id.artist_text) + "|" + text(dialog, R.id.album_text)
                + "|" + text(dialog, R.id.year_text));
        closeDialog();

        AudioItem file = item(remote);
        // A remote file's data source is its URI, so its tags are keyed by that.
        addTags(DataSource.toDataSource(file.uri), "Far", "Away", "2001");
        dialog = trackInfo(remote);
        assertEquals(file.title, text(dialog, R.id.title_text));
        assertEquals("Far", text(dialog, R.id.artist_text));
        assertEquals(file.description, text(dialog, R.id.description_text));
        closeDialog();

        // Screens without a stream row stop here.
        if (stream < 0) return;
        AudioItem live = item(stream);
        dialog = trackInfo(stream);
        // The stream's title ends with the song text that the server's status reports.
        assertTrue(text(dialog, R.id.title_text).endsWith("Sridevi Radio, live: morning songs"));
        String figures = text(dialog, R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith(activity.getString(R.string.metadata_status_online)));
        // The status figures start with the online label and end with the bitrate line for 64.
        assertTrue(figures, figures.endsWith(activity.getString(R.string.metadata_bitrate, 64)));
        assertEquals(null, text(dialog, R.id.artist_text));
        closeDialog();
        // With the server reporting offline, the figures start with the offline label.
        server.setOnline(false);
        figures = text(trackInfo(stream), R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith(activity.getString(R.string.metadata_status_offline)));
        closeDialog();

        // The status page fails once: the title alone shows, and the page is not asked for again.
        server.stop();
        // With the server stopped, the status page fails and only the title shows.
        assertEquals(live.title, text(trackInfo(stream), R.id.title_text));
        assertEquals(null, text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));
        closeDialog();
        // A fresh server counts only its own requests, so zero on the status page shows the screen
        // did not ask again.
        server = ScreenDriver.startServer();
        assertEquals(live.title, text(trackInfo(stream), R.id.title_text));
        assertEquals(0, server.requestCount("/7.html"));
    }

    /** The user's write-settings grant, which Settings.System.canWrite reads from the app ops. */
    private void allowWriteSettings(boolean allowed) {
        // Sets the app op that the write-settings check reads; MODE_ERRORED denies it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void soundsAreSetAfterThePermissionRequestsAndALiveStreamIsRefused() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without the write-settings grant, choosing a notification sound first shows a dialog
        // asking for it.
        allowWriteSettings(false);
        choose(bundled, R.string.audio_context_menu_notification_sound);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Its positive button opens the system's write-settings screen for a result.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.runStartedServices();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(true);
        // Returning from that screen with the grant in place leads to a runtime request for
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is granted and its result delivered with the request code the screen
        // used; the sound is then set.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        driver.runStartedServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // With both permissions held, the sound is set at once.
        choose(remote, R.string.audio_context_menu_alarm_sound);
        // With both permissions already held, the alarm sound is set with no dialog.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        if (stream < 0) return;
        // A live stream cannot be a ringtone: a toast names the sound type and the default
        // ringtone stays unset.
        choose(stream, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheRowsListeningText() {
        AudioItem file = item(remote);
        // The shared text begins with the listening_to line for the title and ends with a space
        // and the row's URI.
        choose(remote, R.string.audio_context_menu_share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(activity.getString(R.string.listening_to, file.title)));
        assertTrue(text, text.endsWith(" " + file.uri));
    }

    @Test
    public void remoteFileIsDownloadedPlayedCancelledAndDeletedThroughTheCache() throws Exception {
        AudioCacheService service = driver.cache.get();
        String uri = item(remote).uri;
        // Download is not offered on the stream row, or the bundled row when there is none, and
        // delete is not offered before a download.
        assertFalse(offers(stream < 0 ? bundled : stream, R.string.audio_context_menu_download));
        assertFalse(offers(remote, R.string.audio_context_menu_delete));

        // Download-and-play both caches the file and plays the row; the wait covers both.
        choose(remote, R.string.audio_context_menu_download_play);
        driver.waitFor(() -> service.getCacheItem(uri).downloaded && driver.audio.get().isPlaying());
        assertEquals(uri, driver.audio.get().getCurrentItem().uri);
        assertTrue(new File(service.getItemPath(uri)).exists());
        assertTrue(offers(remote, R.string.audio_context_menu_delete));
        assertFalse(offers(remote, R.string.audio_context_menu_download));

        // Delete removes the file, after which download is offered again.
        choose(remote, R.string.audio_context_menu_delete);
        driver.waitFor(() -> !new File(service.getItemPath(uri)).exists() && offers(remote, R.string.audio_context_menu_download));
        assertFalse(offers(remote, R.string.audio_context_menu_delete));

        choose(remote, R.string.audio_context_menu_download);
        // The branch depends on the remote row's file name: the long file can be cancelled
        // mid-download, the other one is simply waited for.
        if (uri.endsWith("long.ogg")) {
            // A large file downloads slowly enough to be cancelled from the menu.
            driver.waitFor(() -> offers(remote, R.string.audio_context_menu_cancel_download));
            choose(remote, R.string.audio_context_menu_cancel_download);
            driver.waitFor(() -> service.getItemStatus(uri) == CacheItem.Status.CANCELLED);
            assertTrue(offers(remote, R.string.audio_context_menu_download));
        } else {
            driver.waitFor(() -> offers(remote, R.string.audio_context_menu_delete));
        }
        // Either way, once the download ends or is cancelled, cancel is no longer offered.
        assertFalse(offers(remote, R.string.audio_context_menu_cancel_download));
    }

    @Test
    public void downloadedRowPlaysFromItsFileAndIsMarkedPlaying() throws Exception {
        AudioCacheService cache = driver.cache.get();
        String uri = item(remote).uri;
        // A one-element array lets the listener lambda record the latest player.
        ShadowMediaPlayer[] media = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> media[0] = shadow);
        // Played before any download, the row streams from its URI.
        choose(remote, R.string.audio_context_menu_play);
        assertEquals("not downloaded, it streams", DataSource.toDataSource(uri), media[0].getDataSource());
        assertTrue(driver.audio.get().isStreaming());

        choose(remote, R.string.audio_context_menu_download_play);
        driver.waitFor(() -> cache.getCacheItem(uri).downloaded && driver.audio.get().isPlaying());
        // After download-and-play, the player's source is the cached file's path.
        assertEquals(DataSource.toDataSource(cache.getItemPath(uri)), media[0].getDataSource());
        // After the screen is stopped and brought back, the cache marks the playing row's item
        // PLAYING.
        controller.pause().stop();
        driver.runStartedServices();
        controller.restart().resume();
        driver.waitFor(() -> cache.getItemStatus(uri) == CacheItem.Status.PLAYING);
    }

    @Test
    public void rowResumesWhereItWasLeftUntilItsPositionIsReset() throws Exception {
        AudioService player = driver.audio.get();
        choose(remote, R.string.audio_context_menu_play);
        // After 2500 ms of playback, stop keeps the row's position and play resumes from it.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        choose(remote, R.string.audio_context_menu_stop);
        // The kept position is between 2000 ms and 2500 ms, so it was not reset to zero.
        choose(remote, R.string.audio_context_menu_play);
        assertTrue("resumed at the kept 2 s", player.getPosition() >= 2000 && player.getPosition() < 2500);

        // Another row plays first, so the reset applies to the remote row while it is not current.
        choose(bundled, R.string.audio_context_menu_play);
        choose(remote, R.string.audio_context_menu_reset_position);
        choose(remote, R.string.audio_context_menu_play);
        assertTrue(player.isPlaying() && player.getPosition() < 100);
    }

    @Test
    public void cacheSyncOnReturnForgetsADownloadWhoseFileIsGone() throws Exception {
        AudioCacheService service = driver.cache.get();
        String uri = item(remote).uri;
        choose(remote, R.string.audio_context_menu_download);
        driver.waitFor(() -> offers(remote, R.string.audio_context_menu_delete));
        // The file is deleted behind the cache's back, leaving it marked downloaded.
        assertTrue(new File(service.getItemPath(uri)).delete());

        // Stopping and returning to the screen makes the cache check its files, and the missing
        // one is no longer downloaded.
        controller.pause().stop();
        driver.runStartedServices();
        controller.restart().resume();
        driver.waitFor(() -> !service.getCacheItem(uri).downloaded);
        assertTrue(offers(remote, R.string.audio_context_menu_download));
        assertFalse(offers(remote, R.string.audio_context_menu_delete));
    }

    @Test
    public void downloadCutOffBySavingTheCacheIsOfferedAgainOnceReloaded() throws Exception {
        // The cache is saved while the file downloads (here: the user opens another screen), and
        // the item comes back QUEUED with no download running for it.
        AudioCacheService service = driver.cache.get();
        String uri = item(remote).uri;
        // The item is marked DOWNLOADING with no download running for it.
        service.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
        // Switching to another cache file saves this one, and switching back reads it again.
        service.switchCache("other_cache.dat");
        driver.runStartedServices();
        service.switchCache(screen.getSimpleName() + "_cache.dat");
        driver.runStartedServices();
        // Reloaded, the cut-off item is QUEUED and download is offered again.
        assertEquals(CacheItem.Status.QUEUED, service.getItemStatus(uri));
        assertTrue(offers(remote, R.string.audio_context_menu_download));
    }

    @Test
    public void failedDownloadShowsTheDownloadersMessageAndCanBeTriedAgain() throws Exception {
        String uri = item(remote).uri;
        // The server is stopped and nulled so close skips it, and the download fails.
        server.stop();
        server = null;
        choose(remote, R.string.audio_context_menu_download);
        driver.waitFor(() -> driver.cache.get().getItemStatus(uri) == CacheItem.Status.ERROR);
        // The toast carries the downloader's message, which contains the URI.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(uri));
        assertTrue(offers(remote, R.string.audio_context_menu_download));
    }

    @Test
    public void playPauseResumeResetAndStopFromTheMenu() throws Exception {
        AudioService player = driver.audio.get();
        // Pause is not offered before the row plays.
        assertFalse(offers(bundled, R.string.audio_context_menu_pause));
        choose(bundled, R.string.audio_context_menu_play);
        // After 100 ms on the looper the row is playing and play is no longer offered for it.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(player.isPlaying());
        assertEquals(item(bundled).title, player.getCurrentItem().title);
        assertFalse(offers(bundled, R.string.audio_context_menu_play));

        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertTrue(player.getPosition() >= 2000);
        // Reset position while playing moves it back near zero.
        choose(bundled, R.string.audio_context_menu_reset_position);
        assertTrue(player.getPosition() < 100);

        choose(bundled, R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());
        // While paused, resume is offered and pause is not.
        assertEquals(Arrays.asList(true, false), Arrays.asList(offers(bundled, R.string.audio_context_menu_resume),
                offers(bundled, R.string.audio_context_menu_pause)));
        choose(bundled, R.string.audio_context_menu_resume);
        assertTrue(player.isPlaying());
        choose(bundled, R.string.audio_context_menu_stop);
        assertTrue(player.isStopped());
        assertTrue(offers(bundled, R.string.audio_context_menu_play));
        assertFalse(offers(bundled, R.string.audio_context_menu_stop));
    }

    @Test
    public void trackInfoListPositionAndModesSurviveRecreation() throws Exception {
        // The track-info dialog's title is read before recreation and compared after.
        String title = text(trackInfo(bundled), R.id.title_text);
        // One click on each indicator turns shuffle on and sets repeat to one track.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        driver.runStartedServices();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        LinearLayoutManager rows = (LinearLayoutManager) recycler.getLayoutManager();
        // Scrolling to the last row leaves a position that can be told apart from the top after
        // recreation.
        rows.scrollToPosition(recycler.getAdapter().getItemCount() - 1);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        int first = rows.findFirstCompletelyVisibleItemPosition();

        // Recreation must show the track-info dialog again, restore the scroll position and keep
        // the modes in the service.
        controller.recreate();
        activity = controller.get();
        driver.runStartedServices();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog, R.id.title_text));
        rows = (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
        // The saved row need only be fully visible after restoring, not be the first one.
        assertTrue(rows.findFirstCompletelyVisibleItemPosition() <= first && first <= rows.findLastCompletelyVisibleItemPosition());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, ScreensTest.iconOf(activity.findViewById(R.id.indicator_repeat)));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audio.get().getRepeatMode());
    }

    /**
     * Counts every PLAYLIST_LOADED broadcast since the test began, matched by action suffix.
     */
    private int playlistsLoaded() {
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction().endsWith(".PlaylistManager.broadcast.PLAYLIST_LOADED")) count++;
        }
        return count;
    }

    @Test
    public void expandableListIsSavedOnStopAndReloadedOnReturn() throws Exception {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++) titles.add(item(i).title);
        // Baselines: how often the podcast feed was fetched and lists were loaded before the stop.
        int fetched = server.requestCount("/podcast.xml");
        int loads = playlistsLoaded();

        // Stopping the screen saves its list when the list is expandable.
        controller.pause().stop();
        driver.runStartedServices();
        // Only the expandable list is saved; a fixed one is built from its arrays again.
        assertEquals(screen == Audio277536.class,
                new File(app.getFilesDir(), screen.getSimpleName() + "_playlist.json").exists());
        // Back on the screen, the first three titles match what was shown before the stop.
        controller.restart().resume();
        driver.runStartedServices();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 3; i++) assertEquals(titles.get(i), item(i).title);
        // The feed was not fetched again on return.
        assertEquals(fetched, server.requestCount("/podcast.xml"));
        // The expandable list was read back from its file, not kept from before the stop.
        assertEquals(loads + (screen == Audio277536.class ? 1 : 0), playlistsLoaded());
    }
}
