/*
 * Runs each AudioCacheService job along its normal path: a download by intent, a cancelled
 * transfer, a delete by intent, saving and loading the cache file, and switching between cache
 * files. The tests rely on CacheTestBase for the local server, the bound service and the broadcast
 * record, and on AppHost to deliver intents and run threads.
 */
package com.elvaria.sia;

import com.elvaria.sia.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.elvaria.sia.AppHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cache service's jobs, each started as a client starts it: by an intent or through the
 * bound service.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest extends CacheTestBase {

    @Test
    public void downloadIntentFetchesTrackIntoCache() throws Exception {
        final AudioCacheService cache = bind();
        final List<String> changes = new ArrayList<>();
        // The listener sees each change once and in order. The broadcasts add DOWNLOADING and
        // DOWNLOADED actions after the matching STATUS_CHANGE.
        cache.setListener((uri, status) -> changes.add(status.name()));
        command("DOWNLOAD", "FROM_URI", TONE);
        host.await(() -> cache.isCached(TONE));
        String path = cache.getItemPath(TONE);
        assertEquals(cache.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(1, fetched("/audio/tone_b.wav"));
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", changes.toString());
        assertEquals("STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, DOWNLOADING, STATUS_CHANGE DOWNLOADED, DOWNLOADED", broadcasts());
    }

    @Test
    public void cancelDownloadStopsRunningTransfer() throws Exception {
        final AudioCacheService cache = bind();
        final String slow = "http://media.example.com:18000/audio/slow.wav";
        cache.startDownload(slow, false, false);
        long end = System.currentTimeMillis() + 10000;
        // The loop uses dispatch rather than settle because dispatch does not wait for worker
        // threads, and this worker stays busy while the server holds back the second half.
        while (cache.getItemStatus(slow) != CacheStatus.DOWNLOADING) {
            assertTrue("no DOWNLOADING", System.currentTimeMillis() < end);
            Thread.sleep(20);
            host.dispatch();
        }
        cache.cancelDownload(slow);
        // The cancel is delivered while the transfer is still held, and only then is the server
        // let go.
        host.dispatch();
        release.countDown();
        host.await(() -> cache.getItemStatus(slow) == CacheStatus.CANCELLED);
        assertFalse(new File(cache.getItemPath(slow)).exists());
        assertFalse(cache.isCached(slow));
    }

    @Test
    public void deleteIntentRemovesCachedFile() throws Exception {
        final AudioCacheService cache = bind();
        String path = download(cache, TONE);
        received.clear();
        command("DELETE", "FROM_URI", TONE);
        host.await(() -> !received.isEmpty() && broadcasts().endsWith("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(TONE));
        assertEquals("STATUS_CHANGE READY, DELETED", broadcasts());
        // received.get(1) is the DELETED broadcast, and its TO_PATH names the removed file.
        assertEquals(path, received.get(1).getStringExtra("com.elvaria.sia.extra.TO_PATH"));
    }

    @Test
    public void saveAndLoadIntentsRestoreTheCache() throws Exception {
        final AudioCacheService cache = bind();
        download(cache, TONE);
        // Setting the size lets the description check that the size also survives the save and
        // load.
        cache.setItemSize(TONE, AUDIO.length);
        String saved = describe(cache, TONE);
        received.clear();
        // With no FILENAME extra the service uses com.elvaria.sia_cache.dat, which the next line
        // checks.
        command("SAVE_CACHE", null, null);
        host.settle();
        assertTrue(app().getFileStreamPath("com.elvaria.sia_cache.dat").exists());
        // This item is added after the save, so loading drops it: the load replaces the map rather
        // than merging into it.
        cache.setItemStatus("http://media.example.com:18000/audio/later.wav", CacheStatus.ERROR);
        command("LOAD_CACHE", null, null);
        host.settle();
        assertEquals(saved, describe(cache, TONE));
        assertFalse(cache.hasItem("http://media.example.com:18000/audio/later.wav"));
        // The loaded map reports its changes to the client and in broadcasts too.
        final List<String> changes = new ArrayList<>();
        cache.setListener((uri, status) -> changes.add(status.name()));
        cache.setItemStatus(TONE, CacheStatus.READY);
        host.settle();
        assertEquals("[READY]", changes.toString());
        assertEquals("SAVED com.elvaria.sia_cache.dat, STATUS_CHANGE ERROR, LOADED com.elvaria.sia_cache.dat, STATUS_CHANGE READY", broadcasts());
    }

    @Test
    public void switchCacheSavesLoadedCacheBeforeLoadingAnother() throws Exception {
        final AudioCacheService cache = bind();
        cache.switchCache("a.dat");
        host.settle();
        cache.setItemStatus(TONE, CacheStatus.READY);
        // This switch saves a.dat with TONE in it, then loads b.dat, which lacks TONE.
        cache.switchCache("b.dat");
        host.settle();
        assertFalse(cache.hasItem(TONE));
        // Returning to a.dat first saves b.dat, and TONE comes back READY from a.dat.
        cache.switchCache("a.dat");
        host.settle();
        assertEquals(CacheStatus.READY, cache.getItemStatus(TONE));
        assertEquals("LOADED a.dat, STATUS_CHANGE READY, SAVED a.dat, LOADED b.dat, SAVED b.dat, LOADED a.dat", broadcasts());
    }
}
