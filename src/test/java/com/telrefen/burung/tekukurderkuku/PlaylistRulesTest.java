/*
 * Checks the rules of Playlist and AudioItem without any services: index bounds, stepping forward
 * and back under each repeat mode and under shuffle, repair of a shuffle order that does not cover
 * the list, and which playlists and tracks count as the same. list builds a playlist of URL items
 * and writes currentIndex directly, so tests can start from any index, including -1 or the last
 * one.
 */
package com.telrefen.burung.tekukurderkuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private static Playlist list(int size, int current) {
        Playlist playlist = new Playlist();
        playlist.id = "list";
        for (int i = 0; i < size; i++) {
            playlist.items.add(new AudioItem("http://host/" + i, "Track " + i, null, AudioItem.Source.URL));
        }
        playlist.currentIndex = current;
        return playlist;
    }

    @Test
    public void indexRules() {
        Playlist playlist = list(3, 1);
        // 3 is one past the end of a 3-item list, so the set is ignored and the index stays 1.
        playlist.setCurrentIndex(3);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track 1", playlist.getCurrentItem().title);
        assertTrue(playlist.isCurrentAt(1));
        // -1 is accepted and means no current track: there is no current item, and isCurrentAt(-1)
        // is false.
        playlist.setCurrentIndex(-1);
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertFalse(playlist.isCurrentAt(-1));
        // An index past the end gives a null URI rather than an exception.
        assertNull(playlist.getUri(3));
        assertEquals("http://host/2", playlist.getUri(2));
    }

    @Test
    public void withRepeatOffTheListEndsAtBothEnds() {
        Playlist playlist = list(3, 1);
        // With repeat off, a track ending at index 1 moves to 2. At the last track a manual next
        // returns false and leaves the index at 2.
        assertTrue(playlist.advance(Playlist.AdvanceCause.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceCause.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.currentIndex = 0;
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // Without a current track, next starts at the first one.
        playlist.currentIndex = -1;
        assertTrue(playlist.advance(Playlist.AdvanceCause.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // An empty list can move neither way.
        assertFalse(list(0, -1).advance(Playlist.AdvanceCause.MANUAL));
        assertFalse(list(0, -1).previous());
    }

    @Test
    public void repeatOneTrackRepeatsOnlyAnEndedTrack() {
        Playlist playlist = list(3, 2);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2 only when the track ended. A manual next at the end returns
        // false as with repeat off, and previous still moves 2 to 1.
        assertTrue(playlist.advance(Playlist.AdvanceCause.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceCause.MANUAL));
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllTracksGoesRoundBothWays() {
        Playlist playlist = list(3, 2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0 and backward from 0 to 2.
        assertTrue(playlist.advance(Playlist.AdvanceCause.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        // The order 2,3,0,1 puts track 3 at position 1. Next is position 2, track 0, then position
        // 3, track 1. There the order ends, so with repeat off the next call returns false, and
        // previous steps back to track 0.
        Playlist playlist = list(4, 3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<Integer>(Arrays.asList(2, 3, 0, 1));
        assertTrue(playlist.advance(Playlist.AdvanceCause.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceCause.TRACK_ENDED));
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceCause.MANUAL));
        assertTrue(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // With ALL_TRACKS, track 1 at the last position wraps to position 0, which is track 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.currentIndex = 1;
        assertTrue(playlist.advance(Playlist.AdvanceCause.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aShuffleOrderThatDoesNotCoverTheListIsMadeAfresh() {
        Playlist playlist = list(5, 0);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The order 1,0 covers only two of five items, so advancing must first replace it with a
        // permutation of 0 to 4.
        playlist.shuffleOrder = new ArrayList<Integer>(Arrays.asList(1, 0));
        assertTrue(playlist.advance(Playlist.AdvanceCause.MANUAL));

        List<Integer> order = new ArrayList<Integer>(playlist.shuffleOrder);
        // The new track is the entry after track 0 in the new order, wrapping modulo 5. For the
        // order 3,0,4,1,2, track 0 sits at position 1, so the current index becomes order[2] = 4.
        assertEquals(order.get((order.indexOf(0) + 1) % 5), Integer.valueOf(playlist.getCurrentIndex()));
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), order);
    }

    @Test
    public void sameListAndSameTrackRules() {
        // Sameness depends on the id, not the items: 1 item against 0 items still counts as the
        // same while both ids are "list". A null id is not the same even as itself.
        Playlist a = list(1, 0);
        Playlist b = list(0, -1);
        assertTrue(a.isSameAs(b));
        b.id = "other";
        assertFalse(a.isSameAs(b));
        a.id = null;
        assertFalse(a.isSameAs(a));
        assertFalse(a.isSameAs(null));

        // The assertions require track sameness to ignore surrounding spaces, letter case and a
        // trailing slash in the URI, and to ignore titles.
        AudioItem item = new AudioItem(" HTTP://Host/a/ ", null, null, AudioItem.Source.URL);
        assertTrue(AudioItem.isSameTrack(item, new AudioItem("http://host/a", "t", null, AudioItem.Source.URL)));
        assertFalse(AudioItem.isSameTrack(item, new AudioItem("http://host/b", null, null, AudioItem.Source.URL)));
        assertFalse(AudioItem.isSameTrack(item, null));
        assertFalse(AudioItem.isSameTrack(AudioItem.empty(), AudioItem.empty()));
    }
}
