/*
 * Checks how cache downloads, deletes and cache files fail or are refused, using the local server
 * and the bound AudioCacheService from CacheTestBase. Each test starts jobs by method calls or
 * command intents and lets AppHost deliver start intents and run worker threads and the main
 * thread. It then asserts on item status, files on disk, server request counts and the recorded
 * broadcasts. The last test uses AudioCacheMap alone and sends it through a Parcel.
 */
package com.elvaria.sia;

import android.os.Parcel;

import com.elvaria.sia.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.elvaria.sia.AppHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules and error paths under the cache jobs: refused and repeated downloads, files already
 * cached or gone, offline requests, failed deletes, and what the loader and saver make of bad
 * files.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest extends CacheTestBase {

    /**
     * For the server, paths ending in .html.wav get an HTML page, paths with "missing" get 404,
     * and "slow" paths send half the bytes and wait for release before the rest.
     */
    private static final String PAGE = "http://media.example.com:18000/cache/page.html.wav";
    private static final String MISSING = "http://media.example.com:18000/cache/missing.wav";
    private static final String SLOW = "http://media.example.com:18000/cache/slow.wav";
    private static final String WAV = "http://media.example.com:18000/cache/tone.wav";

    @Test
    public void htmlAnswersAndHttpErrorsEndInError() throws Exception {
        AudioCacheService cache = bind();
        for (String uri : new String[] {PAGE, MISSING}) {
            received.clear();
            String path = download(cache, uri);
            assertEquals(CacheStatus.ERROR, cache.getItemStatus(uri));
            assertFalse(cache.isCached(uri));
            assertFalse(new File(path).exists());
            assertEquals("STATUS_CHANGE QUEUED, STATUS_CHANGE ERROR, ERROR", broadcasts());
        }
        // received now holds only MISSING's three broadcasts, so index 2 is its ERROR broadcast.
        assertEquals(MISSING, received.get(2).getStringExtra("com.elvaria.sia.extra.FILE"));
        assertTrue(received.get(2).getStringExtra("com.elvaria.sia.extra.ERROR_MESSAGE").contains("404"));
        assertEquals(1, fetched("/cache/page.html.wav"));
    }

    @Test
    public void repeatedRequestsFetchOnceAndSameNamesGetOwnPaths() throws Exception {
        final AudioCacheService cache = bind();
        final String other = "http://media.example.com:18000/more/slow.wav";
        // The same URI twice, plus another URI with the same file name slow.wav in a different
        // folder.
        cache.startDownload(SLOW, false, false);
        cache.startDownload(SLOW, false, false);
        cache.startDownload(other, false, false);
        // All three reach the downloader while it still fetches the first.
        host.dispatch();
        release.countDown();
        host.await(() -> cache.isCached(SLOW) && cache.isCached(other));
        // Three calls make two requests: the repeated SLOW is fetched once, and so is the other
        // URI.
        assertEquals(2, fetched("/cache/slow.wav") + fetched("/more/slow.wav"));
        assertEquals(CacheStatus.DOWNLOADED, cache.getItemStatus(SLOW));
        // Both files are named slow.wav, yet the two items get different paths, so neither
        // download writes over the other.
        assertNotEquals(cache.getItemPath(SLOW), cache.getItemPath(other));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getItemPath(other)).toPath()));
    }

    @Test
    public void cachedFileAnswersAlreadyInCacheUnlessForcedOrGone() throws Exception {
        final AudioCacheService cache = bind();
        String path = download(cache, WAV);
        received.clear();
        // Not forced, with the third argument true: the cached file answers at once, and that
        // argument comes back as the AUTOPLAY extra.
        assertTrue(cache.startDownload(WAV, false, true));
        host.settle();
        assertEquals("STATUS_CHANGE READY, ALREADY_IN_CACHE", broadcasts());
        assertEquals(path, received.get(1).getStringExtra("com.elvaria.sia.extra.TO_PATH"));
        assertTrue(received.get(1).getBooleanExtra("com.elvaria.sia.extra.AUTOPLAY", false));
        assertEquals(1, fetched("/cache/tone.wav"));
        // Forced: a second copy beside the first, with autoplay passed on.
        cache.startDownload(WAV, true, true);
        host.await(() -> cache.getItemStatus(WAV) == CacheStatus.DOWNLOADED);
        String copy = cache.getItemPath(WAV);
        assertNotEquals(path, copy);
        assertTrue(received.get(received.size() - 1).getBooleanExtra("com.elvaria.sia.extra.AUTOPLAY", false));
        // Once the copy's file is removed, a plain request fetches again into the same path, which
        // makes three fetches in all.
        assertTrue(new File(copy).delete());
        assertEquals(copy, download(cache, WAV));
        assertEquals(3, fetched("/cache/tone.wav"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(copy).toPath()));
    }

    @Test
    public void offlineRefusesDownloadAndDelete() throws Exception {
        AudioCacheService cache = bind();
        String path = download(cache, TONE);
        goOffline();
        String other = "http://media.example.com:18000/audio/other.wav";
        // While offline both calls return false, and neither creates an item nor queues a start
        // intent.
        assertFalse(cache.startDownload(other, false, false));
        assertFalse(cache.deleteCachedFile(TONE));
        host.settle();
        assertFalse(cache.hasItem(other));
        assertNull(shadowOf(app()).peekNextStartedService());
        assertTrue(new File(path).exists());
        assertTrue(cache.isCached(TONE));
    }

    @Test
    public void deleteNeedsCachedItemAndReportsUndeletableFile() throws Exception {
        final AudioCacheService cache = bind();
        // TONE has no item yet, so there is nothing to delete.
        assertFalse(cache.deleteCachedFile(TONE));
        String path = download(cache, TONE);
        // A file already gone: the item is only marked, with no DELETED broadcast.
        assertTrue(new File(path).delete());
        received.clear();
        assertTrue(cache.deleteCachedFile(TONE));
        host.settle();
        assertFalse(cache.isCached(TONE));
        assertEquals("STATUS_CHANGE READY", broadcasts());
        // A path that cannot be deleted (a folder with a file in it) gives an ERROR.
        cache.setItemDownloaded(TONE, true);
        assertTrue(new File(path, "inside").mkdirs());
        received.clear();
        assertTrue(cache.deleteCachedFile(TONE));
        host.await(() -> !received.isEmpty());
        assertEquals("ERROR", broadcasts());
        // The message is the app's unable_to_delete_file string formatted with the path.
        assertEquals(app().getString(R.string.unable_to_delete_file, path), received.get(0).getStringExtra("com.elvaria.sia.extra.ERROR_MESSAGE"));
        assertTrue(cache.isCached(TONE));
        // The service ends before the delete does: the file goes all the same.
        assertTrue(new File(path, "inside").delete());
        received.clear();
        assertTrue(cache.deleteCachedFile(TONE));
        // After destroy, AppHost creates a new instance for any start intent that the next settle
        // delivers.
        host.destroy(AudioCacheService.class);
        host.await(() -> broadcasts().endsWith("DELETED"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void loaderTurnsBadFilesIntoEmptyMapsAndQueuesBrokenDownloads() throws Exception {
        AudioCacheService cache = bind();
        cache.setItemStatus(TONE, CacheStatus.DOWNLOADING);
        command("SAVE_CACHE", "FILENAME", "good.dat");
        // bad.dat holds cut-off JSON, and unreadable.dat is a folder, so it cannot be opened as a
        // file.
        try (FileOutputStream out = app().openFileOutput("bad.dat", 0)) {
            out.write("{\"x\": ".getBytes("UTF-8"));
        }
        assertTrue(app().getFileStreamPath("unreadable.dat").mkdir());
        host.settle();
        command("LOAD_CACHE", "FILENAME", "good.dat");
        host.settle();
        // A download cannot outlive its process: it comes back QUEUED.
        assertEquals(CacheStatus.QUEUED, cache.getItemStatus(TONE));
        // An unreadable file gives an ERROR broadcast and leaves the map that was loaded as it
        // was.
        command("LOAD_CACHE", "FILENAME", "unreadable.dat");
        host.settle();
        assertTrue(cache.hasItem(TONE));
        // Unparsable content loads as an empty map: LOADED is broadcast and TONE is gone.
        command("LOAD_CACHE", "FILENAME", "bad.dat");
        host.settle();
        assertFalse(cache.hasItem(TONE));
        assertEquals("STATUS_CHANGE DOWNLOADING, SAVED good.dat, LOADED good.dat, ERROR, LOADED bad.dat", broadcasts());
    }

    @Test
    public void failedSaveStillSwitchesAndDestroyedServiceSavesItsCache() throws Exception {
        AudioCacheService cache = bind();
        // The first switch broadcasts only LOADED a.dat, with no SAVED before it.
        cache.switchCache("a.dat");
        host.settle();
        // With a.dat a folder, the save in the next switch fails with ERROR, and b.dat still
        // loads.
        assertTrue(app().getFileStreamPath("a.dat").mkdir());
        cache.switchCache("b.dat");
        host.settle();
        assertEquals("LOADED a.dat, ERROR, LOADED b.dat", broadcasts());
        cache.setItemStatus(TONE, CacheStatus.READY);
        // Destroying the service saves its map to b.dat, and LOAD_CACHE then reaches the new
        // instance that host.service returns.
        host.destroy(AudioCacheService.class);
        host.settle();
        command("LOAD_CACHE", "FILENAME", "b.dat");
        host.settle();
        assertEquals(CacheStatus.READY, host.service(AudioCacheService.class).getItemStatus(TONE));
    }

    @Test
    public void mapCrossesParcelWithoutListenerAndReportsOnlyChanges() {
        AudioCacheMap map = new AudioCacheMap();
        final List<String> changes = new ArrayList<>();
        map.setListener((uri, status) -> changes.add(status.name()));
        // Only the first READY is reported: the repeated status, the size change with the same
        // status, the path and the downloaded flag report nothing.
        map.setItemStatus(TONE, CacheStatus.READY);
        map.setItemStatus(TONE, CacheStatus.READY);
        map.setItemSizeAndStatus(TONE, 5, CacheStatus.READY);
        map.setItemPath(TONE, "/cache/tone_b.wav");
        map.setItemDownloaded(TONE, true);
        // The system parcels every intent's extras; Robolectric hands the object over as it is.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(map, 0);
        parcel.setDataPosition(0);
        // The copy carries the item's fields but not the listener, so its ERROR change reaches no
        // one.
        AudioCacheMap copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader());
        parcel.recycle();
        assertEquals(describe(map, TONE), describe(copy, TONE));
        copy.setItemStatus(TONE, CacheStatus.ERROR);
        assertEquals("[READY]", changes.toString());
    }
}
