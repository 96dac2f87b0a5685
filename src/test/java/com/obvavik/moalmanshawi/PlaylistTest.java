/*
 * Checks Playlist's rules in isolation, on playlists built by the helper below. It covers how
 * advance and previous move the current index under each repeat mode and advance reason, and that
 * shuffle reorders the items while keeping the same current item. It also covers how playlist
 * identity, item matching and parcelling behave. Each test builds its own playlists, so nothing is
 * shared between tests. Robolectric runs them so that android.os.Parcel works.
 */
package com.obvavik.moalmanshawi;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The playlist rules the screens and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds size items whose uri and title both carry their index i, so items at different
     * indexes never share a uri; no other item field is set.
     */
    private static Playlist playlist(String id, int size) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < size; i++) {
            AudioItem item = new AudioItem();
            item.uri = "http://localhost:8765/track" + i + ".mp3";
            item.title = "Track " + i;
            items.add(item);
        }
        return new Playlist(id, items);
    }

    @Test
    public void advancePreviousAndRepeat() {
        Playlist playlist = playlist("a/1", 3);
        // A new playlist starts before its first track, with index -1 and a null current item; a
        // MANUAL advance from there lands on index 0.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.isCurrentItem(0));
        // No repeat mode has been set up to here, so the COMPLETED advance below runs under the
        // playlist's default mode, from the last index of three.
        playlist.setCurrentIndex(2);
        // Past the end: OFF stops, ALL_TRACKS wraps.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        // With ALL_TRACKS on, previous from index 0 wraps back to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK replays a completed track, but the user's next still moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        // Under ONE_TRACK, previous at index 0 stays at 0 instead of wrapping to the end.
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheTracksAndTheCurrentOne() {
        // Twenty items make it very unlikely that a shuffle leaves the order unchanged, which the
        // assertFalse on the two uri lists relies on.
        Playlist playlist = playlist("a/1", 20);
        playlist.setCurrentIndex(5);
        AudioItem current = playlist.getCurrentItem();
        // The sets compare which items are present; the uri lists compare their order.
        HashSet<AudioItem> before = new HashSet<AudioItem>();
        List<String> order = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            before.add(playlist.getItem(i));
            order.add(playlist.getUri(i));
        }
        playlist.shuffle();
        HashSet<AudioItem> after = new HashSet<AudioItem>();
        List<String> newOrder = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            after.add(playlist.getItem(i));
            newOrder.add(playlist.getUri(i));
        }
        assertEquals(before, after);
        assertFalse(order.equals(newOrder));
        // Compared with ==, so the very same AudioItem object must still be current, and the
        // current index must follow it to its new position.
        assertTrue(current == playlist.getCurrentItem());
        assertEquals(playlist.getCurrentIndex(), playlist.indexOf(current.uri));
    }

    @Test
    public void samePlaylistSameObjectAndSameTrack() {
        // Two playlists built with the same id are the same by isSameAs but not by isSameObject,
        // which holds only for one instance compared with itself.
        Playlist playlist = playlist("Audio227461/playlist_4", 2);
        Playlist copy = playlist("Audio227461/playlist_4", 2);
        assertTrue(playlist.isSameAs(copy));
        assertFalse(playlist.isSameObject(copy));
        assertTrue(playlist.isSameObject(playlist));
        assertFalse(playlist.isSameAs(playlist("Audio293267/playlist_5", 2)));
        assertFalse(playlist.isSameAs(null));
        // classNamePart comes from the id, here the part before the slash.
        assertEquals("Audio227461", playlist.classNamePart);

        // A copy's item is found by indexOf; an empty() item never matches a real one.
        assertEquals(1, playlist.indexOf(copy.getItem(1)));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        assertTrue(AudioItem.isSame(null, null));
        assertFalse(AudioItem.isSame(playlist.getItem(0), null));
        // Index 2 is past the end of a two-item playlist, and getItem answers null there instead
        // of throwing.
        assertNull(playlist.getItem(2));

        // Screens keep items in bundles.
        Parcel parcel = Parcel.obtain();
        // A Parcel round trip: write, set the data position back to 0 so the read starts at the
        // item, then read with AudioItem's class loader.
        parcel.writeParcelable(playlist.getItem(1), 0);
        parcel.setDataPosition(0);
        AudioItem restored = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(restored.isSameTrack(playlist.getItem(1)));
        assertTrue(restored.isDownloadable());
    }
}
