/*
 * Tests the info dialog of the three audio screens end to end. A row is long-pressed and "Track
 * info" picked; the test then waits for managed dialog 2 (info) while dialog 3 (progress) appears
 * and goes. A local HttpServer serves /7.html according to the page, code, gate and drop fields
 * and counts requests in hits. It runs each exchange on a cached thread pool, so held requests can
 * wait side by side. Each open call creates a new AppHost and activity controller, which recreate,
 * askInfo and awaitInfo then use. Dialogs and their rows are read by reflection from the
 * activity's managed dialogs.
 */
package com.elvaria.sia;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The track info dialog of the three screens, asked for through a row's context menu: stream
 * status from the station's /7.html page, asset and file metadata, cancelling, recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected dialog texts are built with the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");
    private static final String STATION = "Example Radio";
    private static final Class<?>[] SCREENS = {Audio316184.class, Audio316185.class, Audio316186.class};

    private HttpServer server;
    private ExecutorService pool;
    /**
     * Seven comma fields: 2 listeners, status 1 shown as Online, peak 5, max 100, 3 unique, 128
     * kbps, then the title. The title keeps its own comma and shows &amp; decoded to &.
     */
    private volatile String page = "<html><body>2,1,5,100,3,128,Intro, Live &amp; Loud</body></html>";
    private volatile int code = 200;
    /**
     * When set, each request waits on it after being counted, so a test can hold a request in
     * flight and still see it arrive through hits.
     */
    private volatile CountDownLatch gate;
    // Drops the connection unanswered, as a network failure.
    private volatile boolean drop;
    /**
     * Counted before the gate, so it rises as soon as a request reaches the server.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private AppHost host;
    private ActivityController<? extends AppCompatActivity> controller;

    @Before
    public void startServer() throws Exception {
        pool = Executors.newCachedThreadPool();
        server = AppHost.bindServer();
        // A cached pool gives each exchange its own thread, so a request blocked on the gate does
        // not hold back the next one. The recreation test relies on this, with two requests
        // waiting at once.
        server.setExecutor(pool);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                CountDownLatch wait = gate;
                if (wait != null) {
                    wait.await();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers, so shutdownNow can end a waiting
                // handler.
                Thread.currentThread().interrupt();
            }
            if (drop) {
                throw new IllegalStateException("dropped");
            }
            AppHost.reply(exchange, code, page.getBytes("UTF-8"));
        });
        server.start();
    }

    @After
    public void stopServer() {
        if (gate != null) {
            // Releases any handler still waiting, so no request stays blocked when the server and
            // pool stop.
            gate.countDown();
        }
        server.stop(0);
        pool.shutdownNow();
    }

    @Test
    public void streamStatusShowsOnEachScreen() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen, null);
            askInfo(activity, STATION);
            // The progress dialog is already showing right after the menu pick, before the page
            // arrives.
            assertTrue(dialog(activity, 3) instanceof ProgressDialog && dialog(activity, 3).isShowing());
            Dialog info = awaitInfo(activity);
            // Once the info is shown, the progress dialog is removed, not just hidden.
            assertNull(dialog(activity, 3));
            assertEquals(STATION + NL + NL + "Intro, Live & Loud", text(info, R.id.title_text));
            assertEquals("Online" + NL + "Listeners: 2 (3 unique)" + NL + "Peak listeners: 5" + NL
                    + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertEquals("The live station.", text(info, R.id.description_text));
            // The artist row stays hidden for the stream.
            assertNull(text(info, R.id.artist_text));
        }
        // Exactly one request per screen.
        assertEquals(3, hits.get());
    }

    @Test
    public void statusPageFailuresShowTheItemsOwnText() throws Exception {
        for (Class<?> screen : SCREENS) {
            hits.set(0);
            // The body is still the valid default page, so the failure comes from the 404 code
            // alone.
            code = 404;
            Activity activity = open(screen, null);
            for (int ask = 0; ask < 2; ask++) {
                askInfo(activity, STATION);
                Dialog info = awaitInfo(activity);
                assertEquals(STATION, text(info, R.id.title_text));
                assertNull(text(info, R.id.shoutcast_text));
                assertEquals("The live station.", text(info, R.id.description_text));
                // Cancelled and settled before the next ask, so awaitInfo waits for a new showing
                // rather than finding the old one.
                info.cancel();
                host.settle();
            }
            // The bad page is remembered (lastBadHtml), also across recreation.
            assertEquals(1, hits.get());
            activity = recreate();
            askInfo(activity, STATION);
            assertEquals(STATION, text(awaitInfo(activity), R.id.title_text));
            assertEquals(1, hits.get());
        }
        // A network failure: nothing is remembered, the next request tries again.
        drop = true;
        Activity activity = open(Audio316184.class, null);
        for (int ask = 0; ask < 2; ask++) {
            askInfo(activity, STATION);
            assertEquals(STATION, text(awaitInfo(activity), R.id.title_text));
            dialog(activity, 2).cancel();
            host.settle();
        }
        // After two failed requests, the screen still has no bad page remembered.
        assertNull(((Audio316184) activity).lastBadHtml);
    }

    @Test
    public void assetAndFileMetadataOnEachScreen() throws Exception {
        // Only a path: the shadow retriever's tags are keyed by it.
        String song = new File(AppHost.app().getFilesDir(), "song.mp3").getPath();
        long offset;
        // Opened only to learn where the asset's slice starts; the try closes it again.
        try (AssetFileDescriptor afd = AppHost.app().getAssets().openFd("audio/tone_a.wav")) {
            offset = afd.getStartOffset();
        }
        // The host's part: the retriever knows the asset slice (by its offset) and the file.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        // Gives the same key the transform produces for the screen's descriptor of this asset, so
        // the tags below reach it.
        DataSource asset = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // The song has an album artist but no artist or year, so its artist row shows Bob and its
        // year row stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Bob");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "B-sides");
        for (Class<?> screen : SCREENS) {
            // Rows: Tone A as an asset, Song as a file, and Missing as an asset with no such file.
            Activity activity = open(screen, new String[]{"tone_a.wav", song, "missing.wav"});
            // Only Audio316185 shows tags; on the other two screens the info holds just the title
            // and description.
            boolean tags = screen == Audio316185.class;
            askInfo(activity, "Tone A");
            Dialog info = awaitInfo(activity);
            assertEquals("Tone A", text(info, R.id.title_text));
            assertEquals("About Tone A", text(info, R.id.description_text));
            assertEquals(tags ? "Ann" : null, text(info, R.id.artist_text));
            assertEquals(tags ? "Tones" : null, text(info, R.id.album_text));
            assertEquals(tags ? "2001" : null, text(info, R.id.year_text));
            info.cancel();
            // Recreated while the request runs (185 while its list still loads): asked again.
            askInfo(activity, "Tone A");
            activity = recreate();
            assertEquals(tags ? "Ann" : null, text(awaitInfo(activity), R.id.artist_text));
            // Cancelled through dialog(), because the local info variable belongs to the old
            // screen.
            dialog(activity, 2).cancel();
            askInfo(activity, "Song");
            info = awaitInfo(activity);
            assertEquals("Song", text(info, R.id.title_text));
            assertEquals("About Song", text(info, R.id.description_text));
            assertEquals(tags ? "Bob" : null, text(info, R.id.artist_text));
            assertEquals(tags ? "B-sides" : null, text(info, R.id.album_text));
            assertNull(text(info, R.id.year_text));
            info.cancel();
            // An asset that can't be opened: 184 and 185 show the item, 186 only drops dialog 3.
            askInfo(activity, "Missing");
            // Settled rather than awaited, since on Audio316186 no info dialog shows for this row.
            host.settle();
            assertNull(dialog(activity, 3));
            if (screen == Audio316186.class) {
                // Dialog 2 still exists here from the earlier asks; it is only hidden.
                assertFalse(dialog(activity, 2).isShowing());
            } else {
                assertEquals("Missing", text(awaitInfo(activity), R.id.title_text));
            }
        }
    }

    @Test
    public void cancelDropsTheLateResultOnEachScreen() throws Exception {
        for (Class<?> screen : SCREENS) {
            hits.set(0);
            // A new gate for each screen, so the first request blocks until it is released.
            gate = new CountDownLatch(1);
            Activity activity = open(screen, null);
            askInfo(activity, STATION);
            // Waits until the request has reached the server, so the cancel happens while it is in
            // flight.
            host.await(() -> hits.get() == 1);
            dialog(activity, 3).cancel();
            host.settle();
            assertNull(dialog(activity, 3));
            // The late answer comes; the next request runs only after the first task ended.
            CountDownLatch first = gate;
            // The gate is swapped before the first one is released, so the follow-up request
            // blocks too.
            gate = new CountDownLatch(1);
            first.countDown();
            askInfo(activity, STATION);
            host.await(() -> hits.get() == 2);
            host.settle();
            // Neither the released first answer nor the held second request has opened the info
            // dialog.
            assertNull(dialog(activity, 2));
            gate.countDown();
            // Only the second request's answer shows the info.
            assertEquals(STATION + NL + NL + "Intro, Live & Loud", text(awaitInfo(activity), R.id.title_text));
        }
    }

    @Test
    public void dialogSurvivesRecreationOnEachScreen() throws Exception {
        for (Class<?> screen : SCREENS) {
            hits.set(0);
            Activity activity = open(screen, null);
            askInfo(activity, STATION);
            Dialog info = awaitInfo(activity);
            // Kept to compare with the dialog that the recreated screen restores.
            String title = text(info, R.id.title_text);
            String status = text(info, R.id.shoutcast_text);
            activity = recreate();
            info = dialog(activity, 2);
            assertTrue(info.isShowing());
            assertEquals(title, text(info, R.id.title_text));
            assertEquals(status, text(info, R.id.shoutcast_text));
            // Still one request: the recreated screen restores the dialog without fetching the
            // page again.
            assertEquals(1, hits.get());
            ((AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
            // A request still running when the screen is recreated starts again in the new one.
            gate = new CountDownLatch(1);
            askInfo(activity, STATION);
            // The request is counted and held at the gate, so the screen is recreated while it
            // runs.
            host.await(() -> hits.get() == 2);
            activity = recreate();
            gate.countDown();
            assertEquals(title, text(awaitInfo(activity), R.id.title_text));
            // Three requests: the held one plus the one the recreated screen starts.
            assertEquals(3, hits.get());
            // Cleared so that the next screen's requests are not held.
            gate = null;
        }
    }

    // ---- helpers

    /**
     * Opens a screen as the launcher does. With files, the screen's list holds them instead of
     * its arrays: 185 loads them from its saved playlist, 184 and 186 adopt the list that
     * AudioService already holds.
     */
    private Activity open(Class<?> screen, String[] files) throws Exception {
        // A new AppHost on every open; the host and controller fields always refer to the last
        // screen opened.
        host = new AppHost().bindAudioService();
        if (files != null) {
            // substring(10) leaves the screen's last digit: Audio316184 gives 4, which is rebuilt
            // into Audio316184/playlist_796843_385992_316184.
            String n = screen.getSimpleName().substring(10);
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio31618" + n + "/playlist_796843_385992_31618" + n, null);
            String[] titles = {"Tone A", "Song", "Missing"};
            // Titles, descriptions and types line up with files by index.
            builder.addTracks(files, titles, new String[]{"About Tone A", "About Song", "About Missing"}, new String[]{"asset", "file", "asset"});
            if (screen == Audio316185.class) {
                new Playlist.PlaylistFile(builder.build()).save(AppHost.app(), "Audio316185_playlist.json");
            } else {
                host.service(AudioService.class).setPlaylist(builder.build());
            }
        }
        // setup takes the activity through creation to resume before the host settles.
        controller = Robolectric.buildActivity(screen.asSubclass(AppCompatActivity.class)).setup();
        host.settle();
        return controller.get();
    }

    /** Recreates the screen from its saved state, managed dialogs included. */
    private Activity recreate() {
        // The controller replaces the activity with a new instance, so callers must switch to the
        // returned one and drop their old reference.
        controller.recreate();
        host.settle();
        return controller.get();
    }

    /** Long-presses the row with this title and picks "Track info" from its context menu. */
    private void askInfo(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measured and laid out at a fixed size so the list creates its visible rows; only those
        // rows are searched.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.row_title)).getText().toString())) {
                ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                row.createContextMenu(menu);
                // Track info has to be the first entry of the row's context menu.
                MenuItem item = menu.getItem(0);
                assertEquals(activity.getString(R.string.audio_context_menu_track_info), item.getTitle().toString());
                // Passed to the activity directly, as the platform would do after a menu pick.
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private Dialog awaitInfo(Activity activity) throws Exception {
        // Checks isShowing as well, because a cancelled info dialog can remain in the managed set.
        host.await(() -> dialog(activity, 2) != null && dialog(activity, 2).isShowing());
        return dialog(activity, 2);
    }

    /** A managed dialog of the screen (2 info, 3 progress), null when removed or never shown. */
    private static Dialog dialog(Activity activity, int id) {
        // Reads the activity's private managed-dialog array, which is null before the first
        // managed dialog exists.
        SparseArray<?> managed = reflector(PlatformDialogs.ManagedDialogs.class, activity).getManagedDialogs();
        Object entry = managed != null ? managed.get(id) : null;
        // Each entry holds its dialog in the mDialog field.
        return entry != null ? ReflectionHelpers.<Dialog>getField(entry, "mDialog") : null;
    }

    /** The text of a row of the info dialog, null when the row is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A row that is GONE or INVISIBLE counts as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
