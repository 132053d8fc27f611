package com.elvaria.sia;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part in the tests: like the system, it creates the services that the app
 * starts or binds (one instance per class), hands them their start intents, lets their worker
 * threads and the main thread run, and so delivers what they broadcast.
 */
final class AppHost {

    /**
     * The m3u list that the local server serves as /audio/more.m3u.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:1,Tone B\ntone_b.wav\n#EXTINF:1,Tone D\ntone_d.wav\n";

    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The running instance of a service class, created on first use as the system would.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /**
     * Binding AudioService then reaches its real binder, as on a device.
     */
    AppHost bindAudioService() {
        AudioService service = service(AudioService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class), service.onBind(new Intent()));
        return this;
    }

    /**
     * Binding AudioCacheService then reaches its real binder, as on a device.
     */
    AppHost bindCacheService() {
        AudioCacheService service = service(AudioCacheService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioCacheService.class), service.onBind(new Intent()));
        return this;
    }

    /**
     * Ends a service as the system would; the next intent for its class creates a new instance.
     */
    void destroy(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = services.remove(serviceClass);
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Hands the start intents sent so far to their services and runs the main thread, without
     * waiting for worker threads, so a command (a cancel) reaches a service whose worker is busy.
     */
    @SuppressWarnings("unchecked")
    void dispatch() throws ClassNotFoundException {
        ShadowApplication application = shadowOf(app());
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = application.getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Runs until nothing is left to do: start intents go to their services, worker threads and the
     * main thread run their queues.
     */
    @SuppressWarnings("unchecked")
    void settle() {
        ShadowApplication application = shadowOf(app());
        for (int round = 0; round < 50; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent = application.getNextStartedService();
            if (intent == null) {
                idleWorkers();
                ShadowLooper.idleMainLooper();
                if (application.peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            try {
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            idleWorkers();
        }
    }

    /**
     * One step of settle(): hands the next start intent to its service and lets the workers run,
     * but leaves the main thread's queue (e.g. the broadcasts they sent) for the test to run.
     */
    @SuppressWarnings("unchecked")
    Intent startNext() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedService();
        service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, ++startId);
        idleWorkers();
        return intent;
    }

    /**
     * Settles until the condition holds, giving background threads (downloads, tasks) time to end.
     */
    void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        settle();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            settle();
        }
    }

    /**
     * The server of the example.com hosts that the app's data names (the hosts file maps them to
     * this machine). Another test run may hold the port a while, so it waits for it.
     */
    static HttpServer bindServer() throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 18000), 0);
            } catch (BindException e) {
                assertTrue("port 18000 stays taken", System.currentTimeMillis() < end);
                Thread.sleep(100);
            }
        }
    }

    /**
     * Answers a request of the local server with the body, or with 404 when there is none.
     */
    static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(body != null ? code : 404, body != null ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /**
     * Holds a request of the local server until the test lets it go.
     */
    static void hold(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void idleWorkers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }
}
