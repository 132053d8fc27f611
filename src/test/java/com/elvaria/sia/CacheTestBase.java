package com.elvaria.sia;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static com.elvaria.sia.AppHost.app;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the cache tests share: the media host served from this machine, AudioCacheService bound
 * as a client binds it, its commands sent as intents, and its broadcasts recorded.
 */
abstract class CacheTestBase {

    static final String TONE = "http://media.example.com:18000/audio/tone_b.wav";
    static final String PREFIX = "com.elvaria.sia.AudioCache.broadcast.";
    static final byte[] AUDIO = new byte[20000];

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 7);
        }
    }

    final AppHost host = new AppHost();
    /** Paths asked for, each with its Accept header. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    final List<Intent> received = new ArrayList<>();
    /** Lets a "slow" file's second half go. */
    final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ExecutorService pool;

    @Before
    public void startServer() throws Exception {
        server = AppHost.bindServer();
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    /** "*.html.wav" is a page, "slow*" sends half, waits for release, then the rest; else 404. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
        boolean page = path.endsWith(".html.wav");
        if (!path.endsWith(".wav") || path.contains("missing")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.contains("slow")) {
                out.write(AUDIO, 0, 4096);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 4096, AUDIO.length - 4096);
            } else {
                out.write(page ? "<html></html>".getBytes("UTF-8") : AUDIO);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** How often the downloader asked for a path (other test runs on this machine may ask too). */
    int fetched(String path) {
        return Collections.frequency(requests, path + " audio/*");
    }

    /** Binds AudioCacheService as a client does and records its broadcasts. */
    AudioCacheService bind() {
        IntentFilter filter = new IntentFilter();
        for (String action : "STATUS_CHANGE ALREADY_IN_CACHE DOWNLOADING DOWNLOADED DELETED ERROR SAVED LOADED CANCELLED".split(" ")) {
            filter.addAction(PREFIX + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        host.bindCacheService();
        final AudioCacheService[] bound = new AudioCacheService[1];
        app().bindService(new Intent(app(), AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric also records a bind as a started service; binding is no start command.
        shadowOf(app()).getNextStartedService();
        host.settle();
        return bound[0];
    }

    /** Sends an AudioCache action with an optional extra (FROM_URI or FILENAME). */
    static void command(String action, String extra, String value) {
        Intent intent = new Intent("com.elvaria.sia.AudioCache.action." + action).setClass(app(), AudioCacheService.class);
        if (extra != null) {
            intent.putExtra("com.elvaria.sia.extra." + extra, value);
        }
        app().startService(intent);
    }

    /** Downloads a URI through the bound service and waits until it is cached or failed. */
    String download(final AudioCacheService cache, final String uri) throws Exception {
        cache.startDownload(uri, false, false);
        host.await(() -> cache.isCached(uri) || cache.getItemStatus(uri) == CacheItem.CacheStatus.ERROR);
        return cache.getItemPath(uri);
    }

    /** The broadcasts so far, each as its action's last part and its STATUS or FILENAME. */
    String broadcasts() {
        StringBuilder text = new StringBuilder();
        for (Intent intent : received) {
            String status = intent.getStringExtra("com.elvaria.sia.extra.STATUS");
            String file = intent.getStringExtra("com.elvaria.sia.extra.FILENAME");
            text.append(text.length() > 0 ? ", " : "").append(intent.getAction().substring(PREFIX.length()));
            text.append(status != null ? " " + status : file != null ? " " + file : "");
        }
        return text.toString();
    }

    /** The host's part: the active network goes down. */
    static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** An item's fields, to compare maps. */
    static String describe(CacheBinder cache, String uri) {
        CacheItem item = cache.getItem(uri);
        return item.url + " " + item.path + " " + item.size + " " + item.status + " " + item.downloaded;
    }
}
