/*
 * Base class for the app's Robolectric tests. Before each test it starts a local HTTP server on a
 * free port, points the app's saved download URL at it, reports mounted storage and a connected
 * Wi-Fi network, and empties the download folder; after each test it stops the server. Subclasses
 * drive the app through the main looper with idle and await, and steer the server by adding files,
 * turning off range answers or holding a response half-sent with a latch.
 */
package com.sydetia.update;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Runs the app under Robolectric against an update server of its own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    protected Server server;

    @Before
    public void startServer() throws IOException {
        // The server is created first because its port is chosen only at bind time, and the saved
        // URL needs that port.
        server = new Server();
        UpdateUtil.saveDownloadUrl(app, server.url());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Only files directly in the folder are removed, so no test inherits a partial or complete
        // download; listFiles gives null when the folder does not exist, and the loop condition
        // covers that.
        File[] downloads = new File(UpdateUtil.PATH_SAVE_DIR).listFiles();
        for (int i = 0; downloads != null && i < downloads.length; i++) {
            downloads[i].delete();
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void setNetwork(int type) {
        // Makes the given connection type the active network, connected and available, with
        // subtype 0.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app's background threads while running what they post to the main looper. */
    protected static void await(BooleanSupplier done) {
        // Polls at most 1500 times with 20 ms sleeps, about 30 seconds, running main-looper work
        // each round so results posted by background threads get delivered.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static File saved(String name) {
        return new File(UpdateUtil.PATH_SAVE_DIR, name);
    }

    /** Serves stubs/ota and what a test puts; answers "Range: bytes=N-" with 206 while ranges is set. */
    protected static class Server {
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /**
         * Each entry is the path, followed by the Range header when one was sent, e.g.
         * "/update-1.2.zip bytes=2679-".
         */
        final List<String> requests = new CopyOnWriteArrayList<>();
        volatile boolean ranges = true;
        /** When set, a file is sent in two halves, the second once the gate opens. */
        volatile CountDownLatch gate;
        private final HttpServer http;

        Server() throws IOException {
            for (File file : new File("stubs/ota").listFiles()) {
                files.put("/" + file.getName(), Files.readAllBytes(file.toPath()));
            }
            // Port 0 lets the system pick a free port; the cached pool gives every exchange its
            // own thread, so a response held at the gate does not block other requests.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", this::handle);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        }

        String url() {
            return "http://127.0.0.1:" + http.getAddress().getPort();
        }

        void stop() {
            http.stop(0);
        }

        private void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(range == null ? path : path + " " + range);
            byte[] body = files.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            boolean partial = range != null && ranges;
            // Keeps only the digits of the header, so "bytes=2679-" resumes at offset 2679 and the
            // length sent is the rest, 5358 - 2679 = 2679.
            int from = partial ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            exchange.sendResponseHeaders(partial ? 206 : 200, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // With a gate, the first write stops at half the file, e.g. 2679 of 5358 bytes,
                // and the rest waits for the latch; when there is no gate, or the range already
                // starts past the middle, half equals from and everything goes out in one write.
                int half = gate != null ? Math.max(from, body.length / 2) : from;
                out.write(body, from, half - from);
                out.flush();
                if (half > from) {
                    gate.await();
                }
                out.write(body, half, body.length - half);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }
}
