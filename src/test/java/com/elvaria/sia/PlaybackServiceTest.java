/*
 * Tests AudioService on its own. It sends intents to the service and reads its state and
 * broadcasts back. setUp installs a media-info provider that records every data source the player
 * is given. Every source plays for 10 s, except the stream, which fails at 2 s. setUp then builds
 * a four-track list, one track of each kind, and hands it to the service. Each send starts the
 * service with an action and a TRACK_INDEX extra, then settles the host. run advances the main
 * looper's clock, and broadcasts drains the recorded broadcasts into short strings.
 */
package com.elvaria.sia;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService on its own, driven by its intent actions.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    /**
     * Also the key the provider compares against: only STREAM gets the info with the scheduled
     * error.
     */
    private static final String URL = "http://media.example.com:18000/audio/tone_b.wav";
    private static final String STREAM = "http://radio.example.com:18000/stream";

    private final AppHost host = new AppHost();
    /**
     * Grows each time the player asks the provider for a source's info, so its last element
     * belongs to the latest PLAY.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The host's part: every source plays for 10 s; the stream breaks off after 2 s.
        final ShadowMediaPlayer.MediaInfo streamInfo = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // The error comes 2000 ms into playback, with the what and extra codes given here.
        streamInfo.scheduleErrorAtOffset(2000, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // DataSource equality picks the failing info; every other source gets a new 10000 ms
            // info.
            return source.equals(DataSource.toDataSource(STREAM)) ? streamInfo : new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        service = host.service(AudioService.class);
        // Parallel arrays of files, titles, descriptions and types. The file's empty title and the
        // empty descriptions array leave those fields to the builder's defaults.
        playlist = new Playlist.PlaylistBuilder("id", "Test").addTracks(
                new String[]{"tone_a.wav", "/sdcard/Music/song.mp3", URL, STREAM},
                new String[]{"Tone A", "", "Tone B", "Radio"}, new String[0],
                new String[]{"asset", "file", "url", "stream"}).build();
        service.setPlaylist(playlist);
    }

    @Test
    public void playsEachKindFromItsSource() {
        // The asset entry is null here, so its source is not compared.
        String[] expected = {null, "/sdcard/Music/song.mp3", URL, STREAM};
        for (int i = 0; i < expected.length; i++) {
            send("PLAY", i);
            assertTrue(service.isPlaying());
            assertSame(playlist.getItem(i), service.getCurrentItem());
            // Only the url and stream kinds, indexes 2 and 3, count as streaming.
            assertEquals(i >= 2, service.isStreaming());
            if (expected[i] != null) {
                assertEquals(DataSource.toDataSource(expected[i]), sources.get(sources.size() - 1));
            }
        }
        // A file without a title shows its path.
        send("PLAY", 1);
        assertEquals("/sdcard/Music/song.mp3", service.getNowPlayingText());
    }

    @Test
    public void startDoesNothingAndPlayBroadcastsTheNewTrackInOrder() {
        send("START", 0);
        assertTrue(service.isStopped());
        send("PLAY", 0);
        // broadcasts() returns in send order, so this fixes the order of the four events of one
        // PLAY.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Tone A", "STATE_CHANGED Playing"), broadcasts());
        assertEquals(10000, service.getDuration());
        // The service also writes its state into the playlist it plays.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
    }

    @Test
    public void playWithoutIndexStartsTheListHeldWhenThePausedTrackIsNotInIt() {
        // Track 1 is paused while the first list is held, then setPlaylist swaps in a list that
        // lacks it; -1 must start the new list rather than resume.
        send("PLAY", 1);
        send("PAUSE", 0);
        // Another screen hands over its list before its Play button sends -1.
        Playlist other = new Playlist.PlaylistBuilder("other", "Other").addTracks(new String[]{"tone_c.wav"}, new String[0], new String[0], new String[0]).build();
        service.setPlaylist(other);
        send("PLAY", -1);
        assertTrue(service.isPlaying());
        assertSame(other.getItem(0), service.getCurrentItem());
    }

    @Test
    public void aPlayerErrorInMidTrackStopsThenBroadcastsTheError() {
        send("PLAY", 3);
        // 1999 ms stays just short of the 2000 ms error, and the broadcasts() call drains
        // everything sent so far. The next 1 ms then yields only the stop and the error.
        run(1999);
        assertTrue(service.isPlaying());
        broadcasts();
        run(1);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Radio"), broadcasts());
    }

    private void send(String action, int index) {
        // Action prefix plus name, addressed explicitly to AudioService, e.g.
        // "com.elvaria.sia.audio.action.PLAY".
        Intent intent = new Intent("com.elvaria.sia.audio.action." + action, null, AppHost.app(), AudioService.class);
        intent.putExtra("com.elvaria.sia.extra.TRACK_INDEX", index);
        AppHost.app().startService(intent);
        // Settled after every start, so each check sees the command already handled.
        host.settle();
    }

    private void run(int millis) {
        // idleFor moves the main looper's clock forward and runs every task that falls due in that
        // span, including the player's scheduled events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * What the service broadcast since the last call, each with its main extra.
     */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(AppHost.app()).getBroadcastIntents()) {
            // Strips the broadcast prefix, e.g. a STATE_CHANGED intent whose STATE extra is
            // Playing becomes "STATE_CHANGED Playing".
            String text = intent.getAction().replace("com.elvaria.sia.broadcast.", "");
            // Extras are checked in this fixed order, and each one present is appended after a
            // space.
            for (String extra : new String[]{"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                if (intent.hasExtra("com.elvaria.sia.extra." + extra)) {
                    text += " " + intent.getExtras().get("com.elvaria.sia.extra." + extra);
                }
            }
            sent.add(text);
        }
        // Clearing makes the next call report only broadcasts sent after this one.
        shadowOf(AppHost.app()).clearBroadcastIntents();
        return sent;
    }
}
