/*
 * Drives Audio316185, Audio316184 and Audio316186 under Robolectric against a local HTTP server
 * that serves the m3u fetched by the expandable screen's manager. Tests swap the served body
 * through the m3u field, count fetches, and can stall a reply with the held latch to catch a
 * screen in the middle of an expansion. The refresh item's action view is the spinner: it is set
 * while a manager job runs and cleared when the result arrives. The rows helper enlarges the list
 * so that every row is laid out before the titles are read, and frames advances the main looper so
 * that layout and saved state catch up.
 */
package com.elvaria.sia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist jobs as the screens run them: Audio316185's expandable list through its manager,
 * the fixed lists of Audio316184 and Audio316186, and the saved list position.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    private final AppHost host = new AppHost().bindAudioService();
    /**
     * Counts requests for the m3u; the server thread writes it and the test thread reads it.
     */
    private final AtomicInteger m3uFetches = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads the body that a test swaps in.
     */
    private volatile String m3u = AppHost.M3U;
    /**
     * A latch at zero lets replies go at once; a test that needs the fetch held installs a latch
     * of one and counts it down later.
     */
    private volatile CountDownLatch held = new CountDownLatch(0);
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.bindServer();
        // Each request is counted before it is held, so a test can see that a fetch has begun
        // while its reply is still stalled.
        server.createContext("/audio/more.m3u", exchange -> {
            m3uFetches.incrementAndGet();
            AppHost.hold(held);
            AppHost.reply(exchange, 200, m3u.getBytes("UTF-8"));
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Releases any handler that is still held, so the server can stop.
        held.countDown();
        server.stop(0);
    }

    @Test
    public void expandableScreenLoadsThenExpandsAndSaves() throws Exception {
        ActivityController<Audio316185> screen = open(Audio316185.class);
        MenuItem refresh = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
        Intent load = host.startNext();
        // The manager is asked to reload only a list younger than 86,400,000 ms, which is 24
        // hours.
        assertEquals(86400000L, load.getLongExtra("com.elvaria.sia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        // No spinner yet: the result of the LOAD has not reached the screen.
        assertNull(refresh.getActionView());
        // PLAYLIST_NOT_LOADED (no file yet) reaches the screen, which asks for EXPAND.
        ShadowLooper.idleMainLooper();
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertNotNull(refresh.getActionView());
        // Runs the expansion to its end: the spinner goes, the rows follow the m3u's order and
        // titles, and the expanded list is saved to the app's files.
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("Tone A", "Example Radio", "Tone B", "Tone D"), rows(screen.get()));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(AppHost.app().getFileStreamPath("Audio316185_playlist.json").isFile());
        // The idle player takes the expanded list.
        assertSame(Audio316185_PlaylistManager.getCurrentPlaylist(), host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void recreatedScreenWaitsForTheRunningExpansion() throws Exception {
        // Holds the m3u reply so that the expansion is still running when the screen is recreated.
        held = new CountDownLatch(1);
        ActivityController<Audio316185> screen = open(Audio316185.class);
        host.startNext();
        ShadowLooper.idleMainLooper();
        Intent expand = shadowOf(AppHost.app()).getNextStartedService();
        // Skips any other services started ahead of it until the EXPAND request comes up.
        while (!expand.getAction().endsWith(".EXPAND")) {
            expand = shadowOf(AppHost.app()).getNextStartedService();
        }
        // The expansion runs on the manager's worker, held at the m3u fetch.
        host.service(Audio316185_PlaylistManager.class).onStartCommand(expand, 0, 1);
        // Waits up to 500 × 10 ms, five seconds, for the server to see the fetch, so that the
        // recreation below falls inside the running expansion.
        for (int i = 0; i < 500 && m3uFetches.get() == 0; i++) {
            Thread.sleep(10);
        }
        screen.recreate();
        // No second LOAD: the spinner shows the running expansion, whose result the new screen takes.
        Intent next = shadowOf(AppHost.app()).peekNextStartedService();
        assertTrue(next == null || !next.getAction().contains("PlaylistManager"));
        MenuItem refresh = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        held.countDown();
        // The result comes from the manager's worker, so the test waits on the status rather than
        // only on the looper.
        host.await(() -> status() == PlaylistStatus.SAVED);
        assertNull(refresh.getActionView());
        assertEquals(4, rows(screen.get()).size());
    }

    @Test
    public void refreshItemExpandsAgain() throws Exception {
        ActivityController<Audio316185> screen = open(Audio316185.class);
        host.settle();
        // Appends one untitled track, which then shows under its file name.
        m3u = AppHost.M3U + "tone_e.wav\n";
        // The click must be handled and must bring the spinner back at once.
        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.refresh));
        assertNotNull(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh).getActionView());
        host.settle();
        assertEquals(Arrays.asList("Tone A", "Example Radio", "Tone B", "Tone D", "tone_e.wav"), rows(screen.get()));
    }

    @Test
    public void stopSavesAndRestartReloadsOrExpands() throws Exception {
        ActivityController<Audio316185> screen = open(Audio316185.class);
        host.settle();
        File file = AppHost.app().getFileStreamPath("Audio316185_playlist.json");
        // Deleting the saved file shows that stopping the screen writes it again.
        assertTrue(file.delete());
        screen.pause().stop();
        host.settle();
        assertTrue(file.isFile());
        // After SAVED, coming back loads the saved list; the m3u is not fetched again.
        Playlist saved = new Playlist.PlaylistBuilder(Audio316185_PlaylistManager.getCurrentPlaylist().playlistId, "Saved")
                .addTracks(new String[]{"saved.wav"}, new String[]{"Saved"}, new String[0], new String[0]).build();
        new Playlist.PlaylistFile(saved).save(AppHost.app(), file.getName());
        m3u = AppHost.M3U + "tone_e.wav\n";
        screen.restart().resume();
        host.settle();
        assertEquals(Arrays.asList("Saved"), rows(screen.get()));
        // Only one fetch in all, from the first expansion, so the restart read the file.
        assertEquals(1, m3uFetches.get());
        // After EXPANDED it expands again.
        screen.pause().stop();
        host.settle();
        // Forcing the stored status to EXPANDED makes the next restart fetch the m3u that now ends
        // with tone_e.wav, which gives five rows.
        AppHost.app().getSharedPreferences("com.elvaria.sia.Audio316185.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        screen.restart().resume();
        host.settle();
        assertEquals(5, rows(screen.get()).size());
    }

    @Test
    @Config(qualifiers = "h350dp")
    public void fixedScreensBuildFromArraysAndKeepListPosition() throws Exception {
        // The host's player knows every track: a row click plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        checkFixedScreen(Audio316184.class, "Tone A");
        checkFixedScreen(Audio316186.class, "Tone C");
    }

    // The list has room for one and a half rows on this screen.
    private void checkFixedScreen(Class<? extends Activity> screenClass, String firstTitle) throws Exception {
        ActivityController<? extends Activity> screen = open(screenClass);
        host.settle();
        // The manager never ran: it stores a status for every request.
        assertFalse(AppHost.app().getSharedPreferences("com.elvaria.sia." + screenClass.getSimpleName() + ".PlaylistManager", Context.MODE_PRIVATE).contains("STATUS"));
        assertNull(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh));
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Clicking the second row plays it, and scrolling brings row 2 to the top.
        list.getChildAt(1).performClick();
        list.scrollToPosition(2);
        frames();
        screen.pause();
        // Pausing stores both the list position, 2, and the playing row, 1, in the screen's
        // preferences.
        assertEquals(2, screen.get().getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
        assertEquals(1, screen.get().getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", -1));
        // Destroying the screen and opening a new one shows that the position comes back from the
        // preferences, not from a kept instance.
        screen.stop().destroy();
        Activity shown = open(screenClass).get();
        frames();
        list = shown.findViewById(R.id.recycler);
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // The fixed list holds these three rows in this order; the rows helper lays all of them
        // out even on this short screen.
        assertEquals(Arrays.asList(firstTitle, "Tone B", "Example Radio"), rows(shown));
    }

    // Runs the window's layout passes; a track plays far longer.
    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static PlaylistStatus status() {
        // Reads the status that the expandable screen's manager keeps; one test also writes it
        // directly through the STATUS preference.
        return Audio316185_PlaylistManager.getStatus(AppHost.app());
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screenClass) {
        // Started the way the launcher starts the app; setup runs the screen until it is resumed
        // and visible.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(screenClass, main).setup();
    }

    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Room for every row.
        View row = list.getAdapter().createViewHolder(list, 0).itemView;
        row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), 0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list.getLayoutParams();
        // Ten rows' height with weight 0, so the layout uses this height instead of sharing space
        // by weight; a list longer than ten rows would still be cut short.
        params.height = row.getMeasuredHeight() * 10;
        params.weight = 0;
        list.requestLayout();
        frames();
        List<String> titles = new ArrayList<>();
        // Only laid-out children are read, so the titles come back in on-screen order from the
        // first row shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
