/*
 * Exercises the HTTP connection, timer, selector and worker-thread entry points in Native against
 * a local HttpServer and Robolectric's main looper. It checks the order and arguments of native
 * callbacks in the NativeCore journal. Callbacks arrive asynchronously, so await polls the journal
 * while idling the main looper, and callsOf collects one connection's callbacks in recorded order.
 * Pointers come from NativeCore.newObject, so journal entries are told apart by their first
 * argument.
 */
package com.evdavia.mwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import nativecore.NativeCore;
import nativecore.ShadowNative;

/** Jobs 24 to 26: HTTP requests, timers, threads and run loops. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /** Runs the main looper until the call is in the journal, for five seconds at most. */
    private static void await(String name, Object... args) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus a main looper idle, so posted callbacks get to
        // run; about five seconds before the assertion fails with the call's name.
        for (int i = 0; i < 500 && !NativeCore.has(name, args); i++) {
            Thread.sleep(10);
            TestScreen.idle();
        }
        assertTrue(name, NativeCore.has(name, args));
    }

    /**
     * Keeps only urlConnection_ calls whose first argument is this pointer, as printed strings in
     * journal order, so they can be compared with an expected list.
     */
    private static List<String> callsOf(long pointer) {
        final List<String> calls = new ArrayList<>();
        for (NativeCore.Call call : NativeCore.journal())
            if (call.name.startsWith("urlConnection_") && call.args[0].equals(pointer)) calls.add(call.toString());
        return calls;
    }

    @Test
    public void requestsReachTheServerAndReportInOrder() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with "hello " plus the X-Name request header, gzipped and labelled as such, so
        // onDataReceived shows "hello native" only once the body is decoded.
        server.createContext("/hello", exchange -> {
            final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(("hello " + exchange.getRequestHeaders().getFirst("X-Name")).getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, zipped.size());
            try (OutputStream out = exchange.getResponseBody()) { out.write(zipped.toByteArray()); }
        });
        // Echoes the request body with 201 for POST and 405 otherwise, showing both the method and
        // the body that reached the server.
        server.createContext("/echo", exchange -> {
            final byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("POST") ? 201 : 405, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.createContext("/missing", exchange -> {
            final byte[] body = "no such page".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            TestScreen.start();
            final long get = NativeCore.newObject(null);
            assertNotNull(Native.urlConnection_start(get, base + "/hello", UrlConnection.METHOD_GET,
                    new String[] { "X-Name" }, new String[] { "native" }, null, null, 0, false));
            await("urlConnection_onFinished", get);
            // A successful GET reports exactly three callbacks, in order: the status, the decoded
            // body, then finished with true.
            assertEquals(List.of("urlConnection_onResponseReceived(" + get + ", 200)", "urlConnection_onDataReceived(" + get + ", hello native)",
                    "urlConnection_onFinished(" + get + ", true)"), callsOf(get));

            final long post = NativeCore.newObject(null);
            // Here the POST body is given as bytes.
            Native.urlConnection_start(post, base + "/echo", UrlConnection.METHOD_POST, null, null, "", "ping".getBytes(StandardCharsets.UTF_8), 0, false);
            await("urlConnection_onFinished", post);
            assertTrue(NativeCore.has("urlConnection_onResponseReceived", post, 201));
            assertTrue(NativeCore.has("urlConnection_onDataReceived", post, "ping"));

            final File file = File.createTempFile("body", ".txt");
            Files.write(file.toPath(), "from a file".getBytes(StandardCharsets.UTF_8));
            final long upload = NativeCore.newObject(null);
            // With a file path instead of bytes, the 11-byte file is sent and onBodyDataSent
            // reports 11 of 11.
            Native.urlConnection_start(upload, base + "/echo", UrlConnection.METHOD_POST, null, null, file.getPath(), null, 0, false);
            await("urlConnection_onFinished", upload);
            assertTrue(NativeCore.has("urlConnection_onBodyDataSent", upload, 11, 11));
            assertTrue(NativeCore.has("urlConnection_onDataReceived", upload, "from a file"));
            file.delete();

            // A 404 still counts as a response: its status and body are reported.
            final long missing = NativeCore.newObject(null);
            Native.urlConnection_start(missing, base + "/missing", UrlConnection.METHOD_GET, null, null, null, null, 0, false);
            await("urlConnection_onFinished", missing);
            assertTrue(NativeCore.has("urlConnection_onResponseReceived", missing, 404));
            assertTrue(NativeCore.has("urlConnection_onDataReceived", missing, "no such page"));

            // Port 1 on the loopback address refuses the connection here, so the request ends in
            // onFailed.
            final long refused = NativeCore.newObject(null);
            Native.urlConnection_start(refused, "http://127.0.0.1:1/closed", UrlConnection.METHOD_GET, null, null, null, null, 0, false);
            await("urlConnection_onFailed", refused);

            // Cancelled on its own thread, the request hands its pointer back and reports nothing.
            final long cancelled = NativeCore.newObject(null);
            final UrlConnection connection = Native.urlConnection_start(cancelled, base + "/hello", UrlConnection.METHOD_GET, null, null, null, null, 0, false);
            // Cancel returns the pointer the request was started with.
            assertEquals(cancelled, Native.urlConnection_cancel(connection));
            // Waits up to five seconds for the connection's thread, then idles the main looper so
            // any posted callback would have run before checking that none was recorded.
            connection.join(5000);
            TestScreen.idle();
            assertTrue(callsOf(cancelled).isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void timersFireOnTheirThreadAndCancellingReleases() {
        TestScreen.start();
        final String main = Thread.currentThread().getName();
        final long once = NativeCore.newObject(null), repeating = NativeCore.newObject(null);
        // Both timers tick every 100 ms. In 350 ms the one-shot fires once and the repeating one
        // fires at 100, 200 and 300, all on the main thread; the journal's second argument is true
        // for the one-shot and false for the repeating timer.
        Native.timer_start(once, 100, false);
        final Timer timer = Native.timer_start(repeating, 100, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals(1, NativeCore.count("timer_fire", once, true, main));
        assertEquals(3, NativeCore.count("timer_fire", repeating, false, main));

        // Cancelling releases the repeating timer's pointer straight away, and it gets no more
        // firings in the next 500 ms; the one-shot timer's pointer is not released.
        Native.timer_cancel(timer);
        assertTrue(NativeCore.has("timer_releasePtr", repeating));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, NativeCore.count("timer_fire", repeating));
        assertFalse(NativeCore.has("timer_releasePtr", once));
    }

    @Test
    public void selectorsRunOnTheirThreadsAndThePausedMainHandlerHoldsThem() throws Exception {
        TestScreen.start();
        final String main = Thread.currentThread().getName();
        final long onMain = NativeCore.newObject(null), inBackground = NativeCore.newObject(null);
        // Both posting calls return true; for the background selector, the thread name in the
        // journal's third argument must differ from the main thread's.
        assertTrue(Native.selector_postOnMainThread(onMain));
        assertTrue(Native.selector_performInBackground(inBackground));
        await("selector_run", onMain, true, main);
        await("selector_run", inBackground, true);
        for (NativeCore.Call call : NativeCore.calls("selector_run"))
            if (call.args[0].equals(inBackground)) assertNotEquals(main, call.args[2]);

        final long worker = NativeCore.newObject(null), onWorker = NativeCore.newObject(null);
        // Starting a worker registers its Handler in ShadowNative.workerHandlers under the worker
        // pointer; selector_post on that handler runs the selector on the handler's looper thread.
        assertTrue(Native.workerThread_start(worker));
        final Handler handler = ShadowNative.workerHandlers.get(worker);
        assertTrue(Native.selector_post(onWorker, handler));
        await("selector_run", onWorker, true, handler.getLooper().getThread().getName());
        // Quitting ends the worker's looper thread; once it has joined, thread_releaseObject has
        // been recorded for the worker.
        Native.workerThread_quit(handler);
        handler.getLooper().getThread().join(5000);
        assertTrue(NativeCore.has("thread_releaseObject", worker));

        final long held = NativeCore.newObject(null);
        // While thread_mainHandler is paused, a selector posted to the main thread does not run
        // even when the looper idles; resuming then runs it on the main thread.
        Native.thread_mainHandler.pause();
        Native.selector_postOnMainThread(held);
        TestScreen.idle();
        assertFalse(NativeCore.has("selector_run", held));
        Native.thread_mainHandler.resume();
        TestScreen.idle();
        assertTrue(NativeCore.has("selector_run", held, true, main));
    }
}
