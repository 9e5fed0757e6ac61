/*
 * Checks Playlist and AudioItem against lists built from the screens' resource arrays: which type
 * words make tracks assets, remote files or live streams, how the current index moves for each
 * advance reason, repeat mode and shuffle mode, how lists and tracks are judged the same, how
 * lookups answer, and whether a track survives a Parcel. Each test builds fresh lists through the
 * two helpers, so a test that changes modes or indices never leaks into another.
 */
package com.telbevex.Sridevi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The playlist rules the screens and the player rest on, on the screens' own track arrays. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application supplies the resources every Builder reads its track arrays from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Audio277533's fixed list, built as its onCreate builds it: 3 assets, a remote file, a stream. */
    private Playlist list33() {
        Playlist.Builder builder = new Playlist.Builder(app);
        // The folder later asserted for this list is the part of this id before the slash.
        builder.id = "Audio277533/playlist_762336_633959_277533";
        return builder.setTracks(app, R.array.Audio277533_track_files, R.array.Audio277533_track_titles,
                R.array.Audio277533_track_descriptions, R.array.Audio277533_track_types).build();
    }

    /**
     * A second fixed list with its own id and tracks, used wherever a list or track from outside
     * list33 is needed.
     */
    private Playlist list38() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio277538/playlist_762336_633959_277538";
        return builder.setTracks(app, R.array.Audio277538_track_files, R.array.Audio277538_track_titles,
                R.array.Audio277538_track_descriptions, R.array.Audio277538_track_types).build();
    }

    @Test
    public void typeWordsGiveTheTrackKindsAndOnlyAPodcastMakesAListExpandable() {
        // Of the three screens' arrays, only Audio277536's make the list expandable.
        assertTrue(Playlist.isExpandable(app, R.array.Audio277536_track_types, R.array.Audio277536_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio277533_track_types, R.array.Audio277533_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio277538_track_types, R.array.Audio277538_track_files));

        Playlist list = list33();
        assertEquals("Audio277533", list.folder);
        AudioItem asset = list.getItem(0);
        assertEquals("tone.ogg", asset.uri);
        assertEquals("Tone", asset.title);
        assertEquals("A short tone", asset.description);
        assertTrue(asset.isAsset());
        // An asset track is neither cacheable nor web-linked nor live.
        assertFalse(asset.isCacheable() || asset.hasWebLink() || asset.source.isLive());
        // Index 3 is the remote file and index 4 the stream among the five tracks list33 holds.
        AudioItem remote = list.getItem(3);
        assertTrue(remote.isCacheable() && remote.hasWebLink());
        assertFalse(remote.isAsset() || remote.source.isLive());
        AudioItem stream = list.getItem(4);
        assertTrue(stream.source.isLive() && stream.hasWebLink());
        assertFalse(stream.isCacheable() || stream.isAsset());
    }

    @Test
    public void currentIndexMovesByReasonAndRepeatMode() {
        Playlist list = list33();
        assertEquals(0, list.getCurrentIndex());
        // A fresh list starts at 0, and a manual advance reports true and moves to 1.
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(list.isCurrentIndex(1));
        assertFalse(list.isCurrentIndex(2));

        // ONE_TRACK repeats a track that played to its end; Next still moves on.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK with COMPLETED still returns true, but the index stays at 1.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(1, list.getCurrentIndex());

        // Without repeat both ends stop; ALL_TRACKS wraps round.
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(4);
        // With OFF at the last of five tracks (index 4), advance returns false and leaves the
        // index where it was.
        assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(4, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, previous from 0 wraps to 4 and a completed advance from 4 wraps back
        // to 0.
        assertTrue(list.previous());
        assertEquals(4, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());

        // The empty list a screen seeds its manager with has no current track.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = list.id;
        // A Builder given an id but no tracks builds a list with nothing in it.
        Playlist empty = builder.build();
        assertEquals(-1, empty.getCurrentIndex());
        assertNull(empty.getCurrentItem());
        assertFalse(empty.advance(Playlist.AdvanceReason.MANUAL));
        // On the empty list, -1 means no current track, so it does not count as current.
        assertFalse(empty.isCurrentIndex(-1));
    }

    @Test
    public void shuffleMakesAPlayOrderFromTheCurrentTrackAndKeepsTheDisplayOrder() {
        Playlist list = list33();
        // The current index is set before shuffle() because the play order is built from the track
        // that is current then.
        list.setCurrentIndex(2);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();

        Set<Integer> played = new HashSet<Integer>();
        played.add(list.getCurrentIndex());
        // The loop ends only when advance returns false, and any repeated index makes HashSet.add
        // return false, so the list must visit each of the five tracks once and then stop.
        while (list.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(5, played.size());
        for (int i = 0; i < 5; i++) {
            // Shuffling leaves getItem's display order as built: each position still holds the
            // same track as a fresh list33.
            assertTrue(AudioItem.isSameTrack(list33().getItem(i), list.getItem(i)));
        }
        assertTrue(list.hasSameOrder(list));
        // hasSameOrder compares play orders, so the shuffled list differs from a fresh sequential
        // one.
        assertFalse(list.hasSameOrder(list33()));

        // Back to SEQUENTIAL, Next follows the display order again.
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.setCurrentIndex(2);
        // After switching back to SEQUENTIAL, Next from index 2 goes to 3 even though a shuffled
        // order was made earlier.
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, list.getCurrentIndex());
    }

    @Test
    public void sameListIsTheIdAndSameTrackIsTheUriAndKind() {
        Playlist list = list33();
        Playlist reloaded = list33();
        // isSameAs compares ids, and matches also compares the tracks.
        assertTrue(list.isSameAs(reloaded));
        assertTrue(list.matches((Object) reloaded));
        assertFalse(list.isSameAs(list38()));
        assertFalse(list.isSameAs(null));
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = list.id;
        Playlist sameIdOtherTracks = builder.build();
        // A list with the same id but no tracks is the same list to isSameAs yet fails matches.
        assertTrue(list.isSameAs(sameIdOtherTracks));
        assertFalse(list.matches((Object) sameIdOtherTracks));

        assertTrue(AudioItem.isSameTrack(list.getItem(3), reloaded.getItem(3)));
        assertFalse(AudioItem.isSameTrack(list.getItem(3), list.getItem(4)));
        assertFalse(AudioItem.isSameTrack(list.getItem(0), null));
        // A null on either side, or both, never counts as the same track.
        assertFalse(AudioItem.isSameTrack(null, null));
        // Two empty items are not the same track either.
        assertFalse(AudioItem.isSameTrack(AudioItem.empty(), AudioItem.empty()));
    }

    @Test
    public void lookupByItemAndUriAndABadIndexGivesNoItem() {
        Playlist list = list33();
        // indexOf finds an equal track from a separately built list and gives -1 for a track from
        // another list.
        assertEquals(3, list.indexOf(list33().getItem(3)));
        assertEquals(-1, list.indexOf(list38().getItem(2)));
        assertEquals(4, list.indexOfUri("http://localhost:8777/stream"));
        assertEquals(-1, list.indexOfUri("http://localhost:8777/missing.ogg"));
        assertEquals("chime.ogg", list.getItemUri(1));

        // Indices below 0 or past the end give null rather than throwing.
        assertNull(list.getItem(-1));
        assertNull(list.getItem(5));
        assertNull(list.getItemUri(5));
    }

    @Test
    public void audioItemSurvivesAParcelWithEveryField() {
        // Artist, album and year are set by hand so the round trip covers the fields the arrays
        // leave unset.
        AudioItem item = list33().getItem(3);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to 0 is needed before reading, since writing leaves the position at the end of
        // the data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("Long tone", copy.title);
        assertEquals("A remote file", copy.description);
        assertEquals("Artist", copy.artist);
        assertEquals("Album", copy.album);
        assertEquals("1999", copy.year);
        assertEquals("http://localhost:8777/long.ogg", copy.uri);
        assertEquals(AudioItem.Source.REMOTE, copy.source);
        // The copy keeps the URI and source kind that isSameTrack compares.
        assertTrue(AudioItem.isSameTrack(item, copy));
    }
}
