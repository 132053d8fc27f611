/*
 * Calls the info tasks' doInBackground directly on the test thread, with no screen, and checks
 * only the returned results. A local HttpServer answers every path with the page field. It records
 * the path and User-Agent of the last request in asked, which the stream test asserts on. The
 * metadata test gives Robolectric's shadow retriever tags or exceptions for each data source. It
 * uses a file path first, then an asset descriptor mapped to a key built from the descriptor's
 * start offset.
 */
package com.elvaria.sia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules under the track info dialog: how StreamInfoTask asks for a SHOUTcast v1 status page
 * and refuses a page it cannot read, and how the metadata tasks read tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoRulesTest {
    private static final String STREAM = "http://radio.example.com:18000/live/stream";

    private HttpServer server;
    /**
     * Volatile because the server thread reads page and writes asked, while the test thread does
     * the reverse.
     */
    private volatile String page;
    private volatile String asked;

    @Before
    public void startServer() throws Exception {
        server = AppHost.bindServer();
        // Registered at the root, so whatever path the task asks for is answered and recorded.
        server.createContext("/", exchange -> {
            asked = exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent");
            AppHost.reply(exchange, 200, page.getBytes("UTF-8"));
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void statusPageIsAskedLikeABrowserAndAPageWithoutTheSevenFieldsIsAnError() {
        // The first page has no comma fields at all; the second has seven fields but an x among
        // the numbers, and both must be refused.
        for (String answer : new String[]{"<html>Stream is up</html>", "1,1,x,4,5,6,Title"}) {
            page = answer;
            // Constructed with null and run synchronously; only the returned result is checked.
            InfoLoadTask.InfoTaskResult result = new StreamInfoTask(null).doInBackground(STREAM);
            // The page sits at the server's root; v1 servers serve it to browsers only.
            assertTrue(asked, asked.startsWith("/7.html Mozilla/"));
            assertNotNull(answer, result.error);
            assertNull(result.status);
            assertEquals(STREAM, result.url);
        }
    }

    @Test
    public void metadataTasksReadTagsOrReportTheFailure() throws Exception {
        String path = "/sdcard/Music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Various");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        InfoLoadTask.InfoTaskResult result = new AudioInfoTask(null).doInBackground(path);
        // The album artist Various is not used while an artist tag exists, and with no album tag
        // the album stays null.
        assertEquals(path + " Ann null 1999 null", result.url + " " + result.artist + " " + result.album + " " + result.year + " " + result.error);
        // An exception registered for the same path makes the next retrieval fail; the result
        // keeps the path but has no tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        result = new AudioInfoTask(null).doInBackground(path);
        assertEquals(path + " null", result.url + " " + result.artist);
        assertTrue(result.error.contains("unreadable"));

        // An asset: read through its descriptor, which the task closes, also after a failure.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (boolean fails : new boolean[]{false, true}) {
            // A new descriptor is opened on each pass, because the task closed the previous one.
            AssetFileDescriptor afd = AppHost.app().getAssets().openFd("audio/tone_c.wav");
            DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            if (fails) {
                ShadowMediaMetadataRetriever.addException(source, new IllegalStateException("bad slice"));
            }
            // The url reported is the name given to the constructor, not a path.
            result = new AssetInfoTask(null, "tone_c.wav").doInBackground(afd);
            assertEquals("tone_c.wav " + (fails ? "null" : "Tones"), result.url + " " + result.album);
            assertEquals(fails, result.error != null);
            // An invalid descriptor is the only sign here that the task closed it.
            assertFalse(afd.getFileDescriptor().valid());
        }
    }
}
