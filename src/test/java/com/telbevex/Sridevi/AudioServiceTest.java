/*
 * Drives AudioService and SoundboardService under Robolectric with shadowed media players and
 * checks the broadcasts, player states and playlist index that each command produces. setUp
 * installs the shadow hooks: each asset source is named by its offset, every source reports
 * DURATION ms with a PREPARE ms delay, and the create listener keeps the newest ShadowMediaPlayer
 * in player. Each test binds a service with bind, then sends action intents through send, which
 * runs onStartCommand and drains the main looper. idleFor advances the fake clock so that
 * preparation, position ticks and track ends fire. broadcasts returns only intents sent since its
 * previous call, so a bare call discards earlier output.
 */
package com.telbevex.Sridevi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** AudioService bound and driven the way the screens do it, playing Audio277533's list. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Length in ms that every shadowed source reports; track-end tests idle past it, e.g. PREPARE
     * + DURATION = 3100 ms from PLAY to the end of a track.
     */
    static final int DURATION = 3000;
    /**
     * Preparation delay in ms of every shadowed source, so Playing is broadcast only once
     * idleFor(PREPARE) has run.
     */
    static final int PREPARE = 100;

    /**
     * Its shadow records every broadcast and bind rule for the whole test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by bind; send delivers commands through it, so bind must come before any send.
     */
    ServiceController<? extends AudioService> controller;
    AudioService service;
    /**
     * Shadow of the most recently created MediaPlayer, replaced each time the service makes a new
     * one, so assertions on it concern the current track only.
     */
    ShadowMediaPlayer player;
    Playlist playlist;
    /**
     * Count of broadcast intents already handed out by broadcasts; the next call starts after
     * them.
     */
    int seen;

    @Before
    public void setUp() {
        // Assets are told apart by their offset in the package; every source plays DURATION ms.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source, asset or URL, answers with these figures unless a test registers its own
        // MediaInfo or exception for it, as failedTracksSendErrorsAndAreSkipped does.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, PREPARE));
        // The lambda writes the test's field, so player is updated without the test asking the
        // service for its player.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        // Built before any bind, so a test can set shuffle or repeat on the list first.
        playlist = screenPlaylist();
        // No cache service answers here: every track plays from its asset or URL.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
    }

    /**
     * Builds the list from four parallel resource arrays of files, titles, descriptions and types;
     * the first test checks that a track file is opened from the id's folder.
     */
    static Playlist screenPlaylist() {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio277533/playlist_Audio277533";
        return builder.setTracks(app, R.array.Audio277533_track_files, R.array.Audio277533_track_titles,
                R.array.Audio277533_track_descriptions, R.array.Audio277533_track_types).build();
    }

    /** Binds with START, as the screens' onStart does, and hands the list over. */
    AudioService bind(Class<? extends AudioService> type, Playlist list) {
        // START with PLAYER_TYPE 0 is what the screens send on start; the same intent serves as
        // the creation intent and the bind intent.
        Intent start = new Intent("com.telbevex.Sridevi.audio.action.START", null, app, type)
                .putExtra("com.telbevex.Sridevi.extra.PLAYER_TYPE", 0);
        // create runs onCreate only; no start command is delivered until send.
        controller = Robolectric.buildService(type, start).create();
        // The binder's service field is dereferenced with get() to reach the bound instance, as a
        // bound screen would.
        AudioService bound = (AudioService) ((ServiceBinder) controller.get().onBind(start)).service.get();
        bound.setPlaylist(list);
        // Each test starts with errorCount at zero, and with autoplay off nothing plays until the
        // test sends a PLAY.
        bound.errorCount = 0;
        bound.setAutoplay(false);
        return bound;
    }

    /**
     * A negative index leaves TRACK_INDEX out, as pause, skip, rewind and stop are sent; PLAY
     * passes the row to play.
     */
    void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (index >= 0) {
            intent.putExtra("com.telbevex.Sridevi.extra.TRACK_INDEX", index);
        }
        send(intent);
    }

    void send(Intent intent) {
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1; the idle then runs
        // what the command posted without advancing the clock, so delayed work such as preparation
        // still waits for idleFor.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(int ms) {
        // Moves the paused main looper's clock forward by ms and runs every task that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The service's broadcasts since the last call, as "ACTION" or "ACTION=extra"; ticks only if asked. */
    List<String> broadcasts(boolean withPositions) {
        // getBroadcastIntents holds every broadcast since the test began; the sublist from seen
        // skips those already returned.
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        List<String> out = new ArrayList<>();
        for (Intent i : all.subList(seen, all.size())) {
            // The greedy pattern strips everything up to the last dot, so a fully qualified action
            // becomes its final segment such as STATE_CHANGED.
            String a = i.getAction().replaceAll(".*\\.", "");
            // Picks the one extra that matters for each action; the position int becomes text, -1
            // when it is missing, and other actions get null and show bare.
            String extra = a.equals("STATE_CHANGED") ? i.getStringExtra("com.telbevex.Sridevi.extra.STATE")
                    : a.equals("NOW_PLAYING_TEXT_CHANGED") ? i.getStringExtra("com.telbevex.Sridevi.extra.NOW_PLAYING_TEXT")
                    : a.equals("ERROR") ? i.getStringExtra("com.telbevex.Sridevi.extra.ERROR_MESSAGE")
                    : a.equals("POSITION_CHANGED") ? "" + i.getIntExtra("com.telbevex.Sridevi.extra.SEEK_POSITION", -1)
                    : null;
            // Position ticks are left out unless asked for, so lists of state changes do not
            // depend on how long the clock ran.
            if (withPositions || !a.equals("POSITION_CHANGED")) {
                out.add(extra == null ? a : a + "=" + extra);
            }
        }
        // seen moves to the end even past filtered ticks, so a later broadcasts(true) will not see
        // them.
        seen = all.size();
        return out;
    }

    List<String> broadcasts() {
        return broadcasts(false);
    }

    static List<String> list(String... items) {
        return Arrays.asList(items);
    }

    @Test
    public void playsTheChosenTrackWithBroadcastsAndNotification() throws IOException {
        service = bind(AudioService.class, playlist);
        // PLAY with index 1 picks the second row, Chime; Preparing, the text change and
        // TRACK_CHANGED come at once, Playing only after PREPARE ms.
        send(service.getPlayAction(), 1);

        assertEquals(list("STATE_CHANGED=Preparing", "NOW_PLAYING_TEXT_CHANGED=Chime", "TRACK_CHANGED"), broadcasts());
        assertEquals("Chime", service.getTitle());
        idleFor(PREPARE);

        assertEquals(list("STATE_CHANGED=Playing"), broadcasts());
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(DURATION, service.getDuration());
        assertFalse(service.isStreaming());
        // The asset came from the list's folder.
        AssetFileDescriptor chime = app.getAssets().openFd("Audio277533/chime.ogg");
        // The expected source is named the way the transform in setUp names it, from the asset's
        // start offset in the package.
        assertEquals(DataSource.toDataSource("asset@" + chime.getStartOffset()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // After 1000 ms the position reads 1000 and exactly one position tick was sent, seen here
        // only because withPositions is true.
        idleFor(1000);
        assertEquals(1000, service.getPosition());
        assertEquals(list("POSITION_CHANGED=1000"), broadcasts(true));
        // The foreground notification carries the title as its text.
        assertEquals("Chime", shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence("android.text").toString());
    }

    @Test
    public void pauseResumeSeekNextPreviousStop() {
        service = bind(AudioService.class, playlist);
        // Row 0 is Tone; the idle lets it reach Playing and broadcasts() then drops those state
        // changes.
        send(service.getPlayAction(), 0);
        idleFor(PREPARE);
        broadcasts();

        send(service.getPauseAction(), -1);
        assertEquals(list("STATE_CHANGED=Paused"), broadcasts());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        // The play button resends the current index: the paused track resumes.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals(list("STATE_CHANGED=Playing"), broadcasts());
        // seekTo broadcasts the new position at once, while the position itself is read after the
        // looper has run.
        service.seekTo(2000);
        assertEquals(list("POSITION_CHANGED=2000"), broadcasts(true));
        idleFor(0);
        assertEquals(2000, service.getPosition());

        // Skip from row 0 moves to row 1 and goes through Preparing again, so the resumed position
        // 2000 is not carried over.
        send(service.getSkipAction(), -1);
        assertEquals(list("STATE_CHANGED=Preparing", "NOW_PLAYING_TEXT_CHANGED=Chime", "TRACK_CHANGED"), broadcasts());
        idleFor(PREPARE);
        // Rewind from row 1 goes back to row 0, Tone.
        send(service.getRewindAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Tone", service.getTitle());
        idleFor(PREPARE);
        // Before the first track, with repeat off, previous does nothing.
        broadcasts();
        send(service.getRewindAction(), -1);
        assertEquals(list(), broadcasts());

        // Stop drops the track: hasTrack turns false, the position reads -1 and the service leaves
        // the foreground.
        send(service.getStopAction(), -1);
        assertEquals(list("STATE_CHANGED=Stopped"), broadcasts());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        // With no track, seekTo sends nothing.
        service.seekTo(0);
        assertEquals(list(), broadcasts());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        service = bind(AudioService.class, playlist);
        // With ONE_TRACK, the end of row 2 prepares row 2 again: two Preparing broadcasts and an
        // unchanged index.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        idleFor(PREPARE + DURATION);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(2, broadcasts().stream().filter("STATE_CHANGED=Preparing"::equals).count());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Row 4 is the last; with ALL_TRACKS its end wraps to row 0.
        send(service.getPlayAction(), 4);
        idleFor(PREPARE);
        idleFor(DURATION);
        assertEquals("after the last track comes the first", 0, playlist.getCurrentIndex());
        // The clock stops right at the end of row 4, so row 0 may still be preparing; either state
        // is accepted.
        assertTrue(service.isPlaying() || service.getPlaybackState() == AudioService.PlaybackState.Preparing);

        // With repeat off, the end of the last row sends only Stopped and the index stays at 4.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 4);
        idleFor(PREPARE);
        broadcasts();
        idleFor(DURATION);
        assertEquals("the list ends", list("STATE_CHANGED=Stopped"), broadcasts());
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledListFollowsThePlayOrderRoundAfterRound() {
        // Both modes are set on the list before binding, and shuffle() fixes a play order for the
        // service to follow.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        int start = playlist.getCurrentIndex();
        // Advancing the list size times with COMPLETED records the order the list itself gives;
        // setCurrentIndex then puts it back at the start.
        List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            expected.add(playlist.getCurrentIndex());
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
        }
        playlist.setCurrentIndex(start);
        service = bind(AudioService.class, playlist);

        send(service.getPlayAction(), start);
        List<Integer> played = new ArrayList<>();
        // Two rounds: each pass lets the track prepare, records its index, then plays it to its
        // end.
        for (int i = 0; i < 2 * playlist.size(); i++) {
            idleFor(PREPARE);
            played.add(playlist.getCurrentIndex());
            idleFor(DURATION);
        }
        // The set check shows one round visits each row once; the sublist checks show the service
        // kept that same order in both rounds, so the order survives the wrap.
        assertEquals(playlist.size(), new HashSet<>(expected).size());
        assertEquals(expected, played.subList(0, playlist.size()));
        assertEquals(expected, played.subList(playlist.size(), played.size()));
    }

    @Test
    public void failedTracksSendErrorsAndAreSkipped() {
        // The remote file at row 3 throws IOException as its data source is set, so it fails
        // before preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8777/long.ogg"), new IOException("404"));
        MediaInfo broken = new MediaInfo(DURATION, PREPARE);
        // The stream at row 4 prepares and plays, then raises error what 1, extra -1004 at 500 ms.
        broken.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8777/stream"), broken);
        service = bind(AudioService.class, playlist);

        // Row 3 fails and the service moves on to row 4 by itself; PREPARE + 500 covers the
        // stream's preparation and its error.
        send(service.getPlayAction(), 3);
        idleFor(PREPARE + 500);
        assertEquals(list("STATE_CHANGED=Preparing", "NOW_PLAYING_TEXT_CHANGED=Long tone", "TRACK_CHANGED",
                "ERROR=Unable to play Long tone",
                "STATE_CHANGED=Preparing", "NOW_PLAYING_TEXT_CHANGED=Live radio", "TRACK_CHANGED",
                "STATE_CHANGED=Playing", "STATE_CHANGED=Stopped", "ERROR=Unable to play Live radio"),
                broadcasts());
        // Once the last row has failed, no current item remains.
        assertNull(service.getCurrentItem());
    }

    @Test
    public void soundboardPlaysSoundsOnTheSystemStreamWithFocus() {
        // The soundboard's actions use their own prefix, apart from the audio service's actions.
        String sb = "example.soundapp.Sridevi.soundboard.action.";
        service = bind(SoundboardService.class, playlist);
        send(sb + "PLAY", 0);
        // Playing asks for transient, duckable focus on the system stream, and the player is set
        // to that stream too.
        ShadowAudioManager.AudioFocusRequest focus
                = shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_SYSTEM, focus.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, focus.durationHint);
        assertEquals(FocusState.Focused, service.focusState);
        assertEquals(AudioManager.STREAM_SYSTEM, player.getTheAudioStreamType());
        idleFor(PREPARE);
        assertEquals("onPrepared leaves the sound playing", ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals("Tone (Playing)", shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence("android.text").toString());

        idleFor(1000);
        ShadowMediaPlayer first = player;
        // A second PLAY of the playing row reuses the same MediaPlayer and seeks it back to 0
        // rather than creating a new one.
        send(sb + "PLAY", 0);
        idleFor(0);
        assertSame(first, player);
        assertEquals("PLAY restarts a playing sound", 0, service.getPosition());
        // PAUSE_IF_PLAYING on an already paused sound leaves it paused; PLAY_IF_PAUSED and
        // PAUSE_IF_PLAYING then each act from their matching state.
        send(sb + "PAUSE", -1);
        send(sb + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        send(sb + "PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        send(sb + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        send(sb + "SKIP", -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(sb + "REWIND", -1);
        assertEquals(0, playlist.getCurrentIndex());
        // After the sound ends nothing else plays, even with rows left in the list.
        idleFor(PREPARE + DURATION);
        assertTrue("a finished sound is followed by nothing", service.isStopped());

        // The URL action carries its address as the intent data rather than an index.
        send(new Intent(sb + "URL", Uri.parse("http://localhost:8777/tone.ogg"), app, SoundboardService.class));
        idleFor(PREPARE);
        assertEquals(DataSource.toDataSource("http://localhost:8777/tone.ogg"), player.getDataSource());
        assertTrue(service.isPlaying() && service.isStreaming());
        send(sb + "STOP", -1);
        assertTrue(service.isStopped());
        // broadcasts() was never called earlier in this test, so this checks every broadcast of
        // the soundboard service: only state changes were sent.
        for (String b : broadcasts()) {
            assertTrue(b, b.startsWith("STATE_CHANGED"));
        }
    }
}
