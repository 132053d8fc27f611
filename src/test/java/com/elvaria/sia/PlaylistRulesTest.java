/*
 * Checks the Playlist and AudioItem rules without any screen: identity and equality of lists and
 * items, index lookups, how next and previous move the current index under each repeat mode, how
 * shuffling changes the play order, and how track kinds come from the parallel arrays given to the
 * builder. The list helper builds every fixture and names each file after its lowercased title, so
 * tracks with the same title in different lists share a URI.
 */
package com.elvaria.sia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Playlist and AudioItem rules that the screens and AudioService rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Builds a list with the given id whose files are the lowercased titles plus ".wav", and whose
     * third and fourth arrays are empty; for example, title "A" gets file "a.wav".
     */
    private static Playlist list(String id, String... titles) {
        String[] files = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = titles[i].toLowerCase() + ".wav";
        }
        return new Playlist.PlaylistBuilder(id, "List").addTracks(files, titles, new String[0], new String[0]).build();
    }

    @Test
    public void sameAndEqualPlaylistsAndItems() {
        Playlist abc = list("x", "A", "B", "C");
        // A list with the same id counts as the same list even with no tracks, while a null id
        // does not match another null id.
        assertTrue(abc.isSamePlaylist(list("x")));
        assertFalse(abc.isSamePlaylist(list("y", "A", "B", "C")));
        assertFalse(list(null, "A").isSamePlaylist(list(null, "A")));
        // isEqualTo needs the same tracks in the same order and the same count.
        assertTrue(abc.isEqualTo(list("x", "A", "B", "C")));
        assertFalse(abc.isEqualTo(list("x", "A", "C", "B")));
        assertFalse(abc.isEqualTo(list("x", "A", "B")));
        // A list shares its own shuffle order, but an equal list built anew does not.
        assertTrue(abc.sharesShuffleOrder(abc));
        assertFalse(abc.sharesShuffleOrder(list("x", "A", "B", "C")));

        AudioItem a = abc.getItem(0);
        // Items match across lists, here an "A" from list "z" against one from "x", but not
        // against a different track or null.
        assertTrue(a.matches(list("z", "A").getItem(0)));
        assertFalse(a.matches(abc.getItem(1)));
        assertFalse(a.matches(null));
        assertFalse(AudioItem.isSame(null, a));
        assertEquals(-1, abc.indexOf(AudioItem.empty()));
    }

    @Test
    public void indexesAndLookups() {
        Playlist abc = list("x", "A", "B", "A");
        assertEquals(1, abc.indexOf(list("y", "C", "B").getItem(1)));
        // Rows 0 and 2 both hold "A", and the lookup returns the first of them, 0.
        assertEquals(0, abc.indexOf(abc.getItem(2)));
        assertEquals(0, abc.indexOfUri("a.wav"));
        assertEquals(-1, abc.indexOfUri("d.wav"));
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist ab = list("x", "A", "B");
        // A fresh list starts at -1, so the first next lands on row 0.
        assertTrue(ab.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, ab.getCurrentIndex());
        assertTrue(ab.next(Playlist.AdvanceReason.COMPLETED));
        // At the last row with no repeat, both reasons fail and the index stays at 1.
        assertFalse(ab.next(Playlist.AdvanceReason.COMPLETED));
        assertFalse(ab.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, ab.getCurrentIndex());
        ab.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current row when it completes, but a manual next at the end still
        // fails.
        assertTrue(ab.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, ab.getCurrentIndex());
        assertFalse(ab.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(ab.previous());
        assertEquals(0, ab.getCurrentIndex());
        assertFalse(ab.previous());
        ab.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 goes to 1, and a completed track at 1 goes
        // on to 0.
        assertTrue(ab.previous());
        assertEquals(1, ab.getCurrentIndex());
        assertTrue(ab.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, ab.getCurrentIndex());

        // With no tracks nothing moves and the index stays -1.
        Playlist empty = list("e");
        assertFalse(empty.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(empty.previous());
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void previousRetracesTheShuffledOrderAndReshufflingKeepsTheRows() {
        String[] titles = {"A", "B", "C", "D", "E", "F", "G", "H"};
        Playlist playlist = list("x", titles);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = playOrder(playlist);
        // Starts from the second-to-last played row, so each previous must land on the row played
        // just before the current one.
        for (int i = played.size() - 2; i >= 0; i--) {
            assertTrue(playlist.previous());
            assertEquals(played.get(i).intValue(), playlist.getCurrentIndex());
        }
        List<Integer> before = played;
        // Allows up to five reshuffles, so that one which happens to repeat the old order does not
        // fail the test.
        for (int round = 0; round < 5 && played.equals(before); round++) {
            playlist.shuffle();
            played = playOrder(playlist);
        }
        assertNotEquals(before, played);
        // Reshuffling changes only the play order; each row still holds its own title at its
        // position.
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], playlist.getItem(i).title);
        }
    }

    /**
     * Rewinds to -1 and advances as if each track completed, collecting rows until next fails
     * after the last track of the play order.
     */
    private static List<Integer> playOrder(Playlist playlist) {
        List<Integer> played = new ArrayList<>();
        playlist.setCurrentIndex(-1);
        while (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            played.add(playlist.getCurrentIndex());
        }
        return played;
    }

    @Test
    public void trackKindsFromTypes() {
        // Eight files give seven items: the empty file name is skipped, and " g.wav " is kept with
        // its spaces trimmed. Types are trimmed and read case-insensitively; an empty type gives
        // ASSET, "odd" on an https file gives URL, and a file past the end of the type array gives
        // ASSET.
        Playlist playlist = new Playlist.PlaylistBuilder("x", "Kinds").addTracks(
                new String[]{"a.wav", "/sdcard/b.mp3", "HTTP://h.example.com/c", "http://h.example.com/d", "e.wav", "https://h.example.com/f", "", " g.wav "},
                new String[]{"A"}, new String[0],
                new String[]{" Asset", "FILE", "url", "stream ", "", "odd"}).build();
        List<AudioItem.MediaType> kinds = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            kinds.add(playlist.getItem(i).mediaType);
        }
        assertEquals(Arrays.asList(AudioItem.MediaType.ASSET, AudioItem.MediaType.FILE, AudioItem.MediaType.URL, AudioItem.MediaType.STREAM,
                AudioItem.MediaType.ASSET, AudioItem.MediaType.URL, AudioItem.MediaType.ASSET), kinds);
        assertEquals("g.wav", playlist.getUri(6));
        // The second item has no entry in the one-element title array, so its title is empty.
        assertEquals("", playlist.getItem(1).title);
        assertTrue(playlist.getItem(3).mediaType.isLiveStream());
        // A URL item can be downloaded and its URI shared; a stream shares its URI but cannot be
        // downloaded, and an asset's URI is not shared.
        assertTrue(playlist.getItem(2).isDownloadable() && playlist.getItem(2).shouldShareUri() && playlist.getItem(3).shouldShareUri());
        assertFalse(playlist.getItem(0).shouldShareUri() || playlist.getItem(3).isDownloadable());
    }
}
