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
 * The rules under the track info dialog: how StreamInfoTask asks for and reads a SHOUTcast v1
 * status page and tells a bad page from a network failure, and how the metadata tasks read tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoRulesTest {
    private static final String STREAM = "http://radio.example.com:18000/live/stream";

    private HttpServer server;
    private volatile String page;
    private volatile int code = 200;
    private volatile String asked;
    private volatile boolean drop;

    @Before
    public void startServer() throws Exception {
        server = AppHost.bindServer();
        server.createContext("/", exchange -> {
            asked = exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent");
            if (drop) {
                // The connection closes unanswered: a network failure.
                throw new IllegalStateException("dropped");
            }
            AppHost.reply(exchange, code, page.getBytes("UTF-8"));
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void statusPageIsAskedLikeABrowserAndParsed() {
        page = "<html><head><meta></head><body>12,0,40,500,9,96,A, B &amp; C &lt;live&gt;</body></html>";
        InfoLoadTask.InfoTaskResult result = new StreamInfoTask(null).doInBackground(STREAM);
        // The page sits at the server's root; v1 servers serve it to browsers only.
        assertTrue(asked, asked.startsWith("/7.html Mozilla/"));
        assertEquals(STREAM, result.url);
        assertNull(result.error);
        ShoutcastStatus status = result.status;
        assertEquals("12 0 40 500 9 96", status.currentListeners + " " + status.streamStatus + " " + status.peakListeners
                + " " + status.maxListeners + " " + status.uniqueListeners + " " + status.bitrate);
        assertEquals("A, B & C <live>", status.getSongTitle());
    }

    @Test
    public void badPageIsAnErrorAndNetworkFailureIsNot() {
        String[][] answers = {{"404", "<html>Not found</html>"}, {"200", "<html>Stream is up</html>"}, {"200", "1,1,x,4,5,6,Title"}};
        for (String[] answer : answers) {
            code = Integer.parseInt(answer[0]);
            page = answer[1];
            InfoLoadTask.InfoTaskResult result = new StreamInfoTask(null).doInBackground(STREAM);
            assertNotNull(answer[1], result.error);
            assertNull(result.status);
            assertEquals(STREAM, result.url);
        }
        drop = true;
        InfoLoadTask.InfoTaskResult result = new StreamInfoTask(null).doInBackground(STREAM);
        assertEquals(STREAM, result.url);
        assertNull(result.error);
        assertNull(result.status);
    }

    @Test
    public void metadataTasksReadTagsOrReportTheFailure() throws Exception {
        String path = "/sdcard/Music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Various");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        InfoLoadTask.InfoTaskResult result = new AudioInfoTask(null).doInBackground(path);
        assertEquals(path + " Ann null 1999 null", result.url + " " + result.artist + " " + result.album + " " + result.year + " " + result.error);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        result = new AudioInfoTask(null).doInBackground(path);
        assertEquals(path + " null", result.url + " " + result.artist);
        assertTrue(result.error.contains("unreadable"));

        // An asset: read through its descriptor, which the task closes, also after a failure.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (boolean fails : new boolean[]{false, true}) {
            AssetFileDescriptor afd = AppHost.app().getAssets().openFd("audio/tone_c.wav");
            DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            if (fails) {
                ShadowMediaMetadataRetriever.addException(source, new IllegalStateException("bad slice"));
            }
            result = new AssetInfoTask(null, "tone_c.wav").doInBackground(afd);
            assertEquals("tone_c.wav " + (fails ? "null" : "Tones"), result.url + " " + result.album);
            assertEquals(fails, result.error != null);
            assertFalse(afd.getFileDescriptor().valid());
        }
    }
}
