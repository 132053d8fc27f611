package com.elvaria.sia;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Downloads one remote file per request over HTTP to a local path, one request at a time, and
 * reports the progress to AudioCacheService with broadcasts that carry the source URI.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.elvaria.sia.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.elvaria.sia.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.elvaria.sia.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.elvaria.sia.extra.AUTOPLAY";

    private final Object lock = new Object();

    /**
     * URIs queued or downloading; guarded by lock. A request for one of them is a repeat.
     */
    private final HashSet<String> activeUris = new HashSet<String>();

    /**
     * One flag per queued download request, in queue order, true for a repeat; guarded by lock.
     * The decision is taken on arrival but carried out when the request's turn comes, because
     * every request must pass through the queue for IntentService to stop itself correctly.
     */
    private final LinkedList<Boolean> repeatFlags = new LinkedList<Boolean>();

    /**
     * The URI being downloaded, null between downloads; guarded by lock.
     */
    private String currentUri;

    /**
     * Set on the main thread by CANCEL and checked by the worker between reads.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is acted on here, as onHandleIntent would only reach it after the download it is
     * meant to stop. It still goes on to the queue, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Only the running download can be cancelled; the cache service sends CANCEL only
            // for items that reported DOWNLOADING.
            synchronized (lock) {
                if (fromUri != null && fromUri.equals(currentUri)) {
                    cancelled = true;
                }
            }
        }
        else {
            synchronized (lock) {
                repeatFlags.add(fromUri != null && !activeUris.add(fromUri));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        boolean repeat;
        synchronized (lock) {
            repeat = repeatFlags.removeFirst();
        }
        // A repeat is dropped without a reply; the first request answers for both.
        if (repeat) {
            return;
        }

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        synchronized (lock) {
            currentUri = fromUri;
            cancelled = false;
        }
        try {
            download(fromUri,
                    intent.getStringExtra(EXTRA_TO_PATH),
                    intent.getStringExtra("com.elvaria.sia.extra.ACCEPT_HEADER"),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getBooleanExtra("com.elvaria.sia.extra.OVERWRITE", false),
                    intent.getStringArrayListExtra("com.elvaria.sia.extra.UNACCEPTABLE_MIME_TYPES"));
        }
        finally {
            synchronized (lock) {
                currentUri = null;
                if (fromUri != null) {
                    activeUris.remove(fromUri);
                }
            }
        }
    }

    private void download(String fromUri, String toPath, String acceptHeader, boolean autoplay, boolean overwrite, ArrayList<String> unacceptableMimeTypes) {
        File file = new File(toPath);
        if (file.exists() && !overwrite) {
            broadcastError(fromUri, "File already exists: " + toPath);
            return;
        }

        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Timeouts end a stalled transfer with ERROR and let a CANCEL be seen in time.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                broadcastError(fromUri, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }

            // Servers may answer an audio request with an HTML page (a login or error page), which
            // must not end up in the cache.
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType, unacceptableMimeTypes)) {
                broadcastError(fromUri, "Unacceptable content type: " + contentType);
                return;
            }

            // From here on the cache service may send CANCEL for this URI.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.elvaria.sia.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
            sendBroadcast(broadcastIntent);

            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while (!cancelled && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            out = null;

            if (cancelled) {
                file.delete();
                broadcastCancelled(fromUri);
                return;
            }

            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.elvaria.sia.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
            broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            // A partial file is useless, and a later download gets a fresh path anyway.
            if (out != null) {
                closeQuietly(out);
                out = null;
                file.delete();
            }
            if (cancelled) {
                broadcastCancelled(fromUri);
            }
            else {
                broadcastError(fromUri, e.toString());
            }
        }
        finally {
            if (out != null) {
                closeQuietly(out);
            }
            if (in != null) {
                closeQuietly(in);
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Compares the media type without parameters such as charset, ignoring case. A response
     * without a content type is accepted.
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptableMimeTypes) {
        if (contentType == null || unacceptableMimeTypes == null) {
            return false;
        }
        String mimeType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
        for (String unacceptable : unacceptableMimeTypes) {
            if (unacceptable != null && mimeType.equals(unacceptable.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        }
        catch (IOException e) {
            // Nothing more can be done with a stream that fails to close.
        }
    }

    private void broadcastCancelled(String fromUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvaria.sia.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvaria.sia.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra("com.elvaria.sia.extra.ERROR_MESSAGE", message);
        sendBroadcast(broadcastIntent);
    }
}
