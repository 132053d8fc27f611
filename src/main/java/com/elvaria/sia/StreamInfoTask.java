package com.elvaria.sia;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Fetches the status of a live stream from the /7.html page of its SHOUTcast v1 server. The
 * parameter is the stream URL; the page sits at the root of the same scheme, host and port.
 */
public class StreamInfoTask extends InfoLoadTask<String> {
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;
    // The page is one short line; anything longer is not a status page.
    private static final int MAX_BYTES = 4096;
    // v1 servers hand the page only to web browsers and answer others with the stream itself.
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.157 Mobile Safari/537.36";

    public StreamInfoTask(InfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected InfoTaskResult doInBackground(String... params) {
        InfoTaskResult result = new InfoTaskResult();
        result.url = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            // A port of -1 keeps the scheme's default port.
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // The server answered, but not with the page: the screen remembers the URL.
                result.error = "HTTP " + code;
                return result;
            }
            String body = readBody(connection.getInputStream());
            ShoutcastStatus status = parse(body);
            if (status != null) {
                result.status = status;
            } else {
                result.error = "Not a status page";
            }
        } catch (IOException e) {
            // Network failure: neither status nor error, so a later request tries again.
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while (out.size() < MAX_BYTES && (n = in.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - out.size()))) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), Charset.forName("UTF-8"));
        } finally {
            in.close();
        }
    }

    /**
     * Reads "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
     * songtitle" from the page, or returns null when the page does not hold that line.
     */
    static ShoutcastStatus parse(String html) {
        String text = html.replaceAll("<[^>]*>", "").trim();
        // The limit keeps commas inside the song title.
        String[] fields = text.split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        ShoutcastStatus status = new ShoutcastStatus();
        try {
            status.currentListeners = Integer.parseInt(fields[0].trim());
            status.streamStatus = Integer.parseInt(fields[1].trim());
            status.peakListeners = Integer.parseInt(fields[2].trim());
            status.maxListeners = Integer.parseInt(fields[3].trim());
            status.uniqueListeners = Integer.parseInt(fields[4].trim());
            status.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        status.songTitle = decodeEntities(fields[6]);
        return status;
    }

    // The server escapes the title for HTML, e.g. "Tom &amp; Jerry".
    @SuppressWarnings("deprecation")
    private static String decodeEntities(String title) {
        return Html.fromHtml(title).toString();
    }
}
