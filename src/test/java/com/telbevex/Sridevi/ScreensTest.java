/*
 * Drives each launcher screen through a ScreenDriver against a local media server, once per row of
 * the parameter table. Each test launches the screen afresh, acts on it through view clicks and
 * options-menu actions, then runs the intents those actions started so AudioService and the other
 * services handle them before any assertion. The assertions read toolbar text, control visibility,
 * row views bound on demand from the adapter, toasts and the AudioService's own state. The podcast
 * screen is told apart by having expected titles instead of a titles array, and only it gets the
 * refresh checks.
 */
package com.telbevex.Sridevi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;

/** Each launcher screen opens, plays through AudioService and answers its options menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Each row gives a display name, the screen class, its title string, its titles array and
     * expected row titles; the podcast screen gets 0 for the array and fixed titles, because its
     * rows come from the fetched feed.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            { Audio277533.class.getSimpleName(), Audio277533.class, R.string.Audio277533_activity_title,
                R.array.Audio277533_track_titles, null },
            { Audio277536.class.getSimpleName(), Audio277536.class, R.string.Audio277536_activity_title,
                0, new String[] { "Episode 2: The chime", "Episode 1: The tone", "Chime" } },
            { Audio277538.class.getSimpleName(), Audio277538.class, R.string.Audio277538_activity_title,
                R.array.Audio277538_track_titles, null },
        });
    }

    private final Class<? extends AndromoActivity> screen;
    private final int titleId;
    private final int titlesArray;
    private final String[] expandedTitles;
    /**
     * The server, driver, controller and activity are all replaced by open() before every test, so
     * nothing carries over between tests.
     */
    private MediaServer server;
    private ScreenDriver driver;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity activity;

    public ScreensTest(String name, Class<? extends AndromoActivity> screen, int titleId, int titlesArray,
            String[] expandedTitles) {
        this.screen = screen;
        this.titleId = titleId;
        this.titlesArray = titlesArray;
        this.expandedTitles = expandedTitles;
    }

    @Before
    public void open() throws Exception {
        // The server is started before the screen opens so that the podcast screen's feed request
        // at launch has something to answer it.
        server = ScreenDriver.startServer();
        driver = new ScreenDriver();
        controller = driver.launch(screen);
        activity = controller.get();
    }

    @After
    public void close() {
        // The server stays null if startServer threw, so it is only stopped when it started.
        if (server != null) server.stop();
    }

    private String[] rowTitles() {
        // Expected titles win when given; otherwise the titles come from the screen's own resource
        // array.
        return expandedTitles != null ? expandedTitles : activity.getResources().getStringArray(titlesArray);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        // A click only starts intents; running them here lets the services act before the caller
        // asserts.
        driver.runStartedServices();
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView recycler = (RecyclerView) view(R.id.recycler);
        // A fresh holder is created and bound for the position, so any row can be read whether or
        // not it is laid out on screen; view type 0 is assumed for every row.
        RecyclerView.ViewHolder holder = recycler.getAdapter().createViewHolder(recycler, 0);
        recycler.getAdapter().bindViewHolder(holder, position);
        return holder;
    }

    static int iconOf(View view) {
        ImageView image = (ImageView) view;
        // Gives 0 for an image with no drawable, else the resource id its drawable was created
        // from.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private Menu menu() {
        // Invalidating and idling the main looper rebuilds the toolbar menu, so checked states
        // reflect the latest modes.
        activity.supportInvalidateOptionsMenu();
        ScreenDriver.idle();
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    private void select(Menu menu, int id) {
        // Runs the item's action with no flags, then runs whatever intents the action started.
        menu.performIdentifierAction(id, 0);
        driver.runStartedServices();
    }

    @Test
    public void opensWithTitleTrackListAndControls() {
        assertEquals(activity.getString(titleId), ((Toolbar) view(R.id.toolbar)).getTitle().toString());

        String[] titles = rowTitles();
        // The adapter holds exactly one row per expected title, and each bound row shows its title
        // in order.
        assertEquals(titles.length, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).itemView.findViewById(R.id.title)).getText().toString());
        }

        assertTrue(view(R.id.music_controls) instanceof LinearLayout);
        // Before anything plays, Play is shown and Pause is gone.
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertNotNull(view(R.id.seekbar));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDriveTheService() {
        String[] titles = rowTitles();
        AudioService service = driver.audio.get();

        ((RecyclerView) view(R.id.recycler)).getChildAt(0).performClick();
        // The row click starts playback only once the started intents are run.
        driver.runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(titles[0], text(R.id.track_title));
        // Every source is 5000 ms long in the driver, shown as 0:05.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(R.drawable.ic_state_playing, iconOf(row(0).itemView.findViewById(R.id.state_icon)));
        // Only the playing row has a state icon; the others have no drawable, so iconOf gives 0.
        assertEquals(0, iconOf(row(1).itemView.findViewById(R.id.state_icon)));

        // Two seconds on the main looper lets the service's progress ticks run; the seek bar
        // counts milliseconds, so it reaches at least 2000.
        driver.advance(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(((SeekBar) view(R.id.seekbar)).getProgress() >= 2000);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        click(R.id.next);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(titles[1], service.getCurrentItem().title);
        // The current row is marked by a ColorDrawable background, which the row that was playing
        // loses after Next.
        assertTrue(row(1).itemView.getBackground() instanceof ColorDrawable);
        assertFalse(row(0).itemView.getBackground() instanceof ColorDrawable);
        click(R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));

        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
            R.drawable.ic_repeat_black_24dp };
        Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
        // Each click moves to the next RepeatMode in declaration order: the first click gives
        // values()[1] with the repeat-current-song toast and the repeat-one icon, and the third
        // wraps back to values()[0].
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], iconOf(view(R.id.indicator_repeat)));
            assertEquals(modes[(i + 1) % 3], service.getRepeatMode());
        }

        // The modes are remembered: a screen opened later shows them.
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        controller.pause().stop().destroy();
        // The relaunch reuses the same driver, so it binds the same AudioService instance.
        activity = driver.launch(screen).get();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(view(R.id.indicator_repeat)));
        assertTrue(menu().findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void theErrorThatEndsPlaybackStaysShown() {
        // From here on every source the media player opens reports an error 10 ms into playback,
        // with the two error codes given here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(ScreenDriver.DURATION_MS, 0);
            broken.scheduleErrorAtOffset(10, 1, -1004);
            return broken;
        });
        String[] titles = rowTitles();
        ((RecyclerView) view(R.id.recycler)).getChildAt(0).performClick();
        driver.runStartedServices();
        // 100 ms is past the scheduled error, so the service has stopped by then.
        driver.advance(100);
        assertTrue(driver.audio.get().isStopped());
        // The title view keeps the error message, built with the last title in the list.
        assertEquals(activity.getString(R.string.audio_error_playing, titles[titles.length - 1]), text(R.id.track_title));
    }

    @Test
    @Config(qualifiers = "w320dp-h400dp")
    public void goToCurrentTrackBringsThePlayingRowIntoView() {
        select(menu(), R.id.goto_current_track);
        // With nothing playing, the menu item only shows the no-current-track toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        RecyclerView recycler = (RecyclerView) view(R.id.recycler);
        recycler.getChildAt(0).performClick();
        driver.runStartedServices();
        LinearLayoutManager rows = (LinearLayoutManager) recycler.getLayoutManager();
        rows.scrollToPosition(recycler.getAdapter().getItemCount() - 1);
        // The short advance lets the scroll be laid out before the first visible position is read.
        driver.advance(20);
        assertTrue(rows.findFirstVisibleItemPosition() > 0);

        select(menu(), R.id.goto_current_track);
        driver.advance(20);
        assertEquals(0, rows.findFirstVisibleItemPosition());
        // A single toast in total means going to a track that exists shows none.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void refreshKeepsThePlayingEpisodeMarkedAndNextFollowsIt() throws Exception {
        // Screens without expected titles have no feed to refresh, so they pass trivially.
        if (expandedTitles == null) return; // only the podcast list is refreshed
        ((RecyclerView) view(R.id.recycler)).getChildAt(0).performClick();
        driver.runStartedServices();
        // The feed gains a newer episode at its top.
        File folder = Files.createTempDirectory("feed").toFile();
        String feed = new String(Files.readAllBytes(Paths.get("stubs/mediaserver/podcast.xml")), StandardCharsets.UTF_8);
        // replaceFirst puts the new episode before the feed's first item, so it becomes the top
        // row.
        Files.write(new File(folder, "podcast.xml").toPath(), feed.replaceFirst("<item>",
                "<item><title>Episode 3</title><enclosure url=\"http://localhost:8777/long.ogg\" type=\"audio/ogg\" /></item><item>")
                .getBytes(StandardCharsets.UTF_8));
        // The server serves the folder it started with, so it is restarted on the copy;
        // startServer waits while the port is still held.
        server.stop();
        server = ScreenDriver.startServer(folder);

        select(menu(), R.id.refresh);
        assertEquals("Episode 3", ((TextView) row(0).itemView.findViewById(R.id.title)).getText().toString());
        assertEquals(0, iconOf(row(0).itemView.findViewById(R.id.state_icon)));
        // The playing episode moved from row 0 to row 1 and keeps its mark, while the new top row
        // has none.
        assertEquals(R.drawable.ic_state_playing, iconOf(row(1).itemView.findViewById(R.id.state_icon)));
        click(R.id.next);
        // Next follows the playing episode rather than the old index: it now sits at index 1, so
        // Next plays index 2, the old second episode.
        assertEquals(expandedTitles[1], driver.audio.get().getCurrentItem().title);
    }

    @Test
    public void optionsMenuSetsModesSharesStopsAndRefreshes() {
        Menu menu = menu();
        // The modes are chosen from the submenus, then the menu is rebuilt to read the checked
        // states.
        select(menu.findItem(R.id.shuffle_mode).getSubMenu(), R.id.shuffle_mode_on);
        select(menu.findItem(R.id.repeat_mode).getSubMenu(), R.id.repeat_mode_all);
        menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());

        ((RecyclerView) view(R.id.recycler)).getChildAt(0).performClick();
        driver.runStartedServices();
        // A repeat mode chosen before anything played is the one the service uses once playback
        // starts.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.get().getRepeatMode());
        String playing = text(R.id.track_title);

        select(menu, R.id.share);
        Intent share = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        AudioItem item = driver.audio.get().getCurrentItem();
        // The shared text is the listening-to string with the playing title, followed by a space
        // and the URI only when the track has a web link.
        assertEquals(activity.getString(R.string.listening_to, playing) + (item.hasWebLink() ? " " + item.uri : ""),
                share.getStringExtra(Intent.EXTRA_TEXT));

        select(menu, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, driver.audio.get().getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        if (expandedTitles == null) {
            // Screens with a fixed track list have no refresh item.
            assertNull(menu.findItem(R.id.refresh));
        } else {
            int fetched = server.requestCount("/podcast.xml");
            select(menu, R.id.refresh);
            // Refresh fetches the feed exactly once more, counted by the server, and the top row
            // is still the newest episode.
            assertEquals(fetched + 1, server.requestCount("/podcast.xml"));
            assertEquals(expandedTitles[0], ((TextView) row(0).itemView.findViewById(R.id.title)).getText().toString());
        }
    }
}
