/*
 * Tests the three playlist manager services and the Playlist file and m3u expansion they rely on.
 * A local HTTP server answers under "/audio/"; only a path ending in /more.m3u gets the M3U text,
 * and any other path gets a null body. Two latches let a test see when a request arrived and
 * decide when the reply goes out. Managers are started as screens start them, and each returned
 * broadcast is read by the name after the manager's prefix. The stored STATUS comes from each
 * manager's preferences, and the current playlist is reached through reflection on the manager
 * classes' static methods.
 */
package com.elvaria.sia;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The three PlaylistManagers' LOAD, EXPAND, SAVE and CANCEL, and the Playlist file and expansion
 * they work with.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each name builds its action strings, its service class name, its JSON file name and its
     * preferences name.
     */
    private static final String[] MANAGERS = {"Audio316184", "Audio316185", "Audio316186"};
    private static final String EXTRA = "com.elvaria.sia.PlaylistManager.extra.";
    // A note, an entry without #EXTINF in a subfolder and an absolute entry.
    private static final String M3U = "#EXTM3U\n#EXTINF:1,Tone B\ntone_b.wav\n\n# a note\nsub/tone_d.wav\n"
            + "#EXTINF:5,\nhttp://radio.example.com:18000/stream\n";

    /**
     * Both latches are volatile because the server's handler thread reads them while the test
     * thread replaces them. release starts at zero, so tests that never replace it hold nothing
     * back.
     */
    private final AppHost host = new AppHost();
    private HttpServer server;
    private volatile CountDownLatch fetched = new CountDownLatch(1);
    private volatile CountDownLatch release = new CountDownLatch(0);

    @Before
    public void startServer() throws Exception {
        server = AppHost.bindServer();
        server.createContext("/audio/", exchange -> {
            fetched.countDown();
            AppHost.hold(release);
            // Only more.m3u is found; a request for gone.m3u, for example, gets a null body with
            // status 200.
            boolean found = exchange.getRequestURI().getPath().endsWith("/more.m3u");
            AppHost.reply(exchange, 200, found ? M3U.getBytes("UTF-8") : null);
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Releasing first lets any held handler finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void loadTellsMissingStaleFreshAndBrokenFiles() throws Exception {
        Playlist saved = fixed("saved");
        for (String manager : MANAGERS) {
            File file = AppHost.app().getFileStreamPath(manager + ".json");
            // 86400000 ms is one day; before any save, LOAD reports NOT_FOUND.
            assertEquals("NOT_FOUND", load(manager, 86400000L).getStringExtra(EXTRA + "STATUS"));
            new Playlist.PlaylistFile(saved).save(AppHost.app(), manager + ".json");
            // The file's time is set two days back, older than the one-day limit, so LOAD reports
            // STALE.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            Intent stale = load(manager, 86400000L);
            assertEquals("PLAYLIST_NOT_LOADED STALE", event(manager, stale) + " " + stale.getStringExtra(EXTRA + "STATUS"));
            // With a max age of 0 the same two-day-old file loads.
            assertEquals("PLAYLIST_LOADED", event(manager, load(manager, 0L)));
            assertEquals(PlaylistStatus.FRESH, status(manager));
            assertTrue(saved.isEqualTo((Playlist) call(manager, "getCurrentPlaylist")));
            FileOutputStream out = new FileOutputStream(file);
            // Truncated JSON, so the next LOAD fails to parse it.
            out.write("{\"items\": [".getBytes());
            out.close();
            assertEquals("ERROR_LOADING", load(manager, 0L).getStringExtra(EXTRA + "STATUS"));
            // A LOAD without FILENAME also broadcasts ERROR, and the stored status stays
            // ERROR_LOADING.
            assertEquals("ERROR", event(manager, send(request(manager, "LOAD"))));
            assertEquals(PlaylistStatus.ERROR_LOADING, status(manager));
        }
    }

    @Test
    public void expandSavesAndSaveWritesTheCurrentList() throws Exception {
        for (String manager : MANAGERS) {
            call(manager, "setCurrentPlaylist", seed());
            // With SAVE_AFTER_EXPANDING set, one EXPAND yields two broadcasts: expanded, then
            // saved.
            List<Intent> sent = sendAll(expand(manager));
            assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", event(manager, sent.get(0)) + " " + event(manager, sent.get(1)));
            assertEquals("seed", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(manager + ".json", sent.get(1).getStringExtra(EXTRA + "FILENAME"));
            assertEquals(PlaylistStatus.SAVED, status(manager));
            Playlist expanded = (Playlist) call(manager, "getCurrentPlaylist");
            // The first two titles come from the arrays. The m3u adds Tone B from its EXTINF line,
            // and tone_d.wav from the entry's last path part because that entry has no EXTINF.
            // "stream" comes from the URL because its EXTINF title is empty.
            assertEquals(Arrays.asList("Tone A", "Example Radio", "Tone B", "tone_d.wav", "stream"), titles(expanded));
            // The seed's cover survives expansion.
            assertEquals("cover.png", expanded.cover);
            assertTrue(expanded.isEqualTo(read(manager + ".json")));

            call(manager, "setCurrentPlaylist", fixed("other"));
            // SAVE writes the current list to the file named in FILENAME.
            Intent saved = send(request(manager, "SAVE").putExtra(EXTRA + "FILENAME", "other.json"));
            assertEquals("other.json", saved.getStringExtra(EXTRA + "FILENAME"));
            assertEquals("other", read("other.json").playlistId);
            // SAVE without a FILENAME reports ERROR_SAVING.
            assertEquals("ERROR_SAVING", send(request(manager, "SAVE")).getStringExtra(EXTRA + "STATUS"));
            // The cast makes the varargs array hold one null element, so call takes the
            // one-argument path.
            call(manager, "setCurrentPlaylist", (Playlist) null);
            assertEquals("ERROR_EXPANDING", send(expand(manager)).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelStopsRunningExpansionAndQueuedLoad() throws Exception {
        for (String manager : MANAGERS) {
            // New latches for each manager: one learns when the fetch arrived, the other holds its
            // reply back.
            fetched = new CountDownLatch(1);
            release = new CountDownLatch(1);
            Playlist seed = seed();
            call(manager, "setCurrentPlaylist", seed);
            // The service instance comes from the host, and its commands are delivered directly
            // with start ids 1 to 3. Without a settle, LOAD and CANCEL arrive while the expansion
            // is still waiting for its reply.
            android.app.Service service = host.service(Class.forName("com.elvaria.sia." + manager + "_PlaylistManager").asSubclass(android.app.Service.class));
            service.onStartCommand(expand(manager), 0, 1);
            // Waits until the expansion's request reaches the server, so CANCEL lands
            // mid-expansion.
            assertTrue(fetched.await(10, TimeUnit.SECONDS));
            service.onStartCommand(request(manager, "LOAD").putExtra(EXTRA + "FILENAME", manager + ".json"), 0, 2);
            service.onStartCommand(request(manager, "CANCEL"), 0, 3);
            assertTrue(shadowOf(service).isStoppedBySelf());
            // The queued LOAD starts before the system gets round to destroying the service.
            release.countDown();
            // Waits until the queued LOAD has stored its cancelled status.
            host.await(() -> status(manager) == PlaylistStatus.CANCELLED_LOADING);
            List<String> statuses = new ArrayList<>();
            // Every broadcast is ERROR, and the statuses arrive in order: expansion first, then
            // the load.
            for (Intent broadcast : shadowOf(AppHost.app()).getBroadcastIntents()) {
                assertEquals("ERROR", event(manager, broadcast));
                statuses.add(broadcast.getStringExtra(EXTRA + "STATUS"));
            }
            assertEquals(Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_LOADING"), statuses);
            // A cancelled expansion leaves the seed in place as the same instance, and no file is
            // written.
            assertSame(seed, call(manager, "getCurrentPlaylist"));
            assertFalse(AppHost.app().getFileStreamPath(manager + ".json").exists());
            // Cleared so the next manager sees only its own broadcasts.
            shadowOf(AppHost.app()).clearBroadcastIntents();
        }
    }

    @Test
    public void playlistFileKeepsEverythingReadNeeds() throws Exception {
        // The titles and descriptions arrays are shorter than the files array.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name")
                .addTracks(new String[]{"a.wav", "/sdcard/b.mp3", "http://media.example.com:18000/c.mp3", "http://radio.example.com:18000/stream"},
                        new String[]{"A", "", "C"}, new String[]{"first"}, new String[]{"asset", "file", "url", "stream"});
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.cover = "cover.png";
        builder.artwork = "art.png";
        builder.type = "audio";
        builder.className = "com.elvaria.sia.Audio316185";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.build();
        // Shuffled and moved to index 2 before saving, so the file must keep both the order and
        // the position.
        playlist.shuffle();
        playlist.setCurrentIndex(2);
        new Playlist.PlaylistFile(playlist).save(AppHost.app(), "p.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(AppHost.app(), "p.json");
        assertEquals(AppHost.app().getFileStreamPath("p.json").lastModified(), file.lastModified);
        Playlist copy = file.read(AppHost.app());
        assertTrue(copy.isEqualTo(playlist));
        // audioFolder is expected to read back as "audio", the same as type.
        assertEquals(Arrays.asList("name", "cover.png", "art.png", "audio", "com.elvaria.sia.Audio316185", "audio", Playlist.PlaylistSource.AUTOMATIC,
                Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS), Arrays.asList(copy.name, copy.cover, copy.artwork, copy.type,
                copy.className, copy.audioFolder, copy.source, copy.shuffleMode, copy.repeatMode));
        assertEquals("first", copy.getItem(0).description);
        // The same play order: both step through the same tracks.
        for (int i = 0; i < 5; i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            copy.next(Playlist.AdvanceReason.MANUAL);
            assertEquals(playlist.getCurrentIndex(), copy.getCurrentIndex());
        }
    }

    @Test
    public void m3uEntriesTakeTheListPlace() throws Exception {
        // The first m3u gets an empty reply and the file-scheme m3u adds nothing. The " M3U " type
        // still counts as m3u, and the blank file entry is dropped, leaving Tone A plus the three
        // entries of more.m3u.
        Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(
                new String[]{"http://media.example.com:18000/audio/gone.m3u", "tone_a.wav", "http://media.example.com:18000/audio/more.m3u", "file:///sdcard/x.m3u", " "},
                new String[]{"Gone", "Tone A", "More"}, new String[0], new String[]{"m3u", "asset", " M3U ", "m3u", "asset"}).build();
        assertEquals(Arrays.asList("Tone A", "Tone B", "tone_d.wav", "stream"), titles(playlist));
        // Relative entries resolve against the m3u URL's folder, e.g. tone_b.wav becomes
        // .../audio/tone_b.wav.
        assertEquals("http://media.example.com:18000/audio/tone_b.wav", playlist.getUri(1));
        assertEquals("http://media.example.com:18000/audio/sub/tone_d.wav", playlist.getUri(2));
        // The absolute http entry becomes a URL item.
        assertEquals(AudioItem.MediaType.URL, playlist.getItem(3).mediaType);

        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "name");
        cancelled.cancel();
        // A cancelled builder adds nothing, so the built list is empty.
        assertEquals(0, cancelled.addTracks(new String[]{"a.wav"}, new String[0], new String[0], new String[0]).build().size());
    }

    /**
     * A list with no tracks, only a cover, to expand into.
     */
    private static Playlist seed() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("seed", "Seed");
        builder.cover = "cover.png";
        return builder.build();
    }

    private static Playlist fixed(String id) {
        // Two tracks: one asset and one remote URL.
        return new Playlist.PlaylistBuilder(id, "Fixed").addTracks(new String[]{"a.wav", "http://media.example.com:18000/b.wav"},
                new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"asset", "url"}).build();
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    private static Playlist read(String filename) throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(AppHost.app(), filename);
        return file.read(AppHost.app());
    }

    private static Intent request(String manager, String action) {
        // For Audio316184 and LOAD: "com.elvaria.sia.Audio316184.PlaylistManager.action.LOAD",
        // sent to Audio316184_PlaylistManager.
        return new Intent("com.elvaria.sia." + manager + ".PlaylistManager.action." + action)
                .setClassName(AppHost.app(), "com.elvaria.sia." + manager + "_PlaylistManager");
    }

    // Audio316185's arrays: an asset, a stream and the m3u.
    private static Intent expand(String manager) {
        // The array resource ids come from Audio316185 for all three managers, so every manager
        // expands the same tracks.
        return request(manager, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio316185_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio316185_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio316185_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio316185_track_types)
                .putExtra(EXTRA + "FILENAME", manager + ".json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(String manager, long maxAge) throws Exception {
        // The max age travels as a long extra in milliseconds.
        return send(request(manager, "LOAD").putExtra(EXTRA + "FILENAME", manager + ".json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    // Starts the manager as a screen does and returns its only broadcast.
    private Intent send(Intent intent) throws Exception {
        List<Intent> sent = sendAll(intent);
        // Fails unless the start produced exactly one broadcast.
        assertEquals(1, sent.size());
        return sent.get(0);
    }

    private List<Intent> sendAll(Intent intent) throws Exception {
        // Cleared first, so only this start's broadcasts are returned; the new list keeps them
        // after later clears.
        shadowOf(AppHost.app()).clearBroadcastIntents();
        AppHost.app().startService(intent);
        host.settle();
        return new ArrayList<>(shadowOf(AppHost.app()).getBroadcastIntents());
    }

    // The broadcast's name after the manager's own prefix.
    private static String event(String manager, Intent broadcast) {
        String prefix = "com.elvaria.sia." + manager + ".PlaylistManager.broadcast.";
        // Every manager broadcast must carry the DEFAULT category and that manager's own prefix.
        assertTrue(broadcast.hasCategory(Intent.CATEGORY_DEFAULT) && broadcast.getAction().startsWith(prefix));
        return broadcast.getAction().substring(prefix.length());
    }

    // The status as the manager stores it for the screens.
    private static PlaylistStatus status(String manager) {
        // STATUS is stored as the enum's name; a missing value maps to null.
        String name = AppHost.app().getSharedPreferences("com.elvaria.sia." + manager + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
        return name == null ? null : PlaylistStatus.valueOf(name);
    }

    private static Object call(String manager, String method, Playlist... playlist) throws Exception {
        Class<?> managerClass = Class.forName("com.elvaria.sia." + manager + "_PlaylistManager");
        // The methods are static, so invoke gets a null target. With no Playlist the no-argument
        // method is used, otherwise the overload taking one Playlist.
        return playlist.length == 0 ? managerClass.getDeclaredMethod(method).invoke(null)
                : managerClass.getDeclaredMethod(method, Playlist.class).invoke(null, (Object) playlist[0]);
    }
}
