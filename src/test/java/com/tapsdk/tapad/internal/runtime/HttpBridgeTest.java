/*
 * Tests HttpBridge against a loopback HttpServer. Each request is sent with a token, and its
 * result reaches ShadowDirichletRuntime.httpResults through the main looper; count and result idle
 * that looper while polling, so posted deliveries get run. tearDown opens the release latch before
 * stopping the server, so stalled handlers return. The tests cover how status and error codes come
 * back, timing metrics, a second request on the same token, shutdown, classifyError and
 * TimeoutInterceptor.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.standin.ShadowDirichletRuntime;
import com.tapsdk.tapad.standin.ShadowDirichletRuntime.HttpResult;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpBridgeTest {
    private HttpServer server;
    /**
     * Both stall handlers wait on it, and one countDown in tearDown frees all of them; await also
     * caps each wait at ten seconds if the latch is never opened.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        DirichletRuntime.getInstance().initialize(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each exchange its own thread, so a handler stalled on the latch does
        // not hold up echo requests in the same test.
        server.setExecutor(Executors.newCachedThreadPool());
        // Echoes method, Content-Type and body, with a redirect the bridge must not follow.
        server.createContext("/echo", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            ex.getResponseHeaders().add("Location", "/next");
            // A missing request header is written as "null", which is why the expected echo
            // strings end in ":null" when no X-A header is sent.
            reply(ex, 302, ex.getRequestMethod() + ":" + type + ":"
                    + new String(in, StandardCharsets.UTF_8) + ":" + ex.getRequestHeaders().getFirst("X-A"));
        });
        server.createContext("/stall", ex -> {
            await(release);
            reply(ex, 200, "late");
        });
        // Sends half of the declared body, then stalls.
        server.createContext("/halfbody", ex -> {
            // Declaring 10 bytes and writing only 5 leaves the client waiting for the rest, so
            // only a timeout can end the read.
            ex.sendResponseHeaders(200, 10);
            ex.getResponseBody().write("12345".getBytes(StandardCharsets.UTF_8));
            ex.getResponseBody().flush();
            await(release);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static int count(int token) {
        // Idling the main looper first runs any result deliveries posted there, so a result is
        // only counted once it has reached the list.
        shadowOf(Looper.getMainLooper()).idle();
        int n = 0;
        for (HttpResult r : ShadowDirichletRuntime.httpResults) {
            if (r.token == token) {
                n++;
            }
        }
        return n;
    }

    private static HttpResult result(int token) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, which is about five seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            if (count(token) > 0) {
                for (HttpResult r : ShadowDirichletRuntime.httpResults) {
                    if (r.token == token) {
                        return r;
                    }
                }
            }
            Thread.sleep(10);
        }
        fail("no result for token " + token);
        return null;
    }

    @Test
    public void getAndPostComeBackThroughTheCoreReceiver() throws Exception {
        HttpBridge http = HttpBridge.instance;
        // As used here the arguments are: token, url, headers as a JSON object string, body bytes,
        // a method code (0 echoes GET, 1 echoes POST) and a flag.
        http.sendRequest(101, url("/echo"), "{\"X-A\":\"1\"}", null, 0, false);
        http.sendRequest(102, url("/echo"), "{\"content-type\":\"text/plain\"}",
                         "hi".getBytes(StandardCharsets.UTF_8), 1, false);
        HttpResult get = result(101);
        // Status 0 with errorCode 302 shows the HTTP status travels in errorCode and the Location
        // value in headers, so the redirect is reported rather than followed.
        assertEquals(0, get.status);
        assertEquals(302, get.errorCode);
        assertEquals("/next", get.headers);
        // The GET has an empty body and no Content-Type, while the POST's lower-case content-type
        // key still arrives as the Content-Type header.
        assertEquals("GET:null::1", new String(get.body, StandardCharsets.UTF_8));
        HttpResult post = result(102);
        assertEquals(302, post.errorCode);
        assertEquals("POST:text/plain:hi:null", new String(post.body, StandardCharsets.UTF_8));

        // A response that waits a second on the main thread counts that second in the full
        // duration, not in the connection setup.
        shadowOf(Looper.getMainLooper()).idle();
        http.sendRequest(103, url("/echo"), null, null, 0, false);
        CallMetrics metrics = http.callMap.get(103).metrics;
        // Waits while the main looper is idle, meaning until the bridge has queued its result
        // there, so the clock jump below lands before that result is delivered.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1000);
        result(103);
        assertTrue(metrics.connectionSetupDuration >= 0 && metrics.connectionSetupDuration < 1000);
        assertTrue(metrics.fullDuration >= 1000);
    }

    @Test
    public void badRequestsSupersedingAndShutdown() throws Exception {
        HttpBridge http = HttpBridge.instance;
        http.sendRequest(201, "not a url", null, null, 0, false);
        http.sendRequest(202, url("/echo"), null, null, 7, false);
        // Both an unparsable URL and an unknown method code, 7, come back with status 6.
        assertEquals(6, result(201).status);
        assertEquals(6, result(202).status);

        // A second request on the same token cancels the first; only the second is reported.
        http.sendRequest(203, url("/stall"), null, null, 0, false);
        // The Call is captured now, because the second request under the same token replaces the
        // callMap entry.
        Call first = http.callMap.get(203).call;
        http.sendRequest(203, url("/echo"), null, null, 0, false);
        assertEquals(302, result(203).errorCode);
        assertTrue(first.isCanceled());
        // count idles the looper, so a late report from the cancelled call would show up here as a
        // second result.
        assertEquals(1, count(203));

        http.sendRequest(204, url("/stall"), null, null, 0, false);
        Call pending = http.callMap.get(204).call;
        // shutdown cancels pending calls and empties callMap before it returns, since the asserts
        // right after it do not wait.
        http.shutdown();
        assertTrue(pending.isCanceled());
        assertTrue(http.callMap.isEmpty());
        // The pause gives a cancelled call time to post a result; none must arrive.
        Thread.sleep(50);
        assertEquals(0, count(204));
    }

    @Test
    public void classifyErrorWalksTheCauseChain() {
        // With the flag set, a bare SocketTimeoutException gives 5. Without it: a timeout anywhere
        // in the cause chain gives 2; an InterruptedIOException counts as a timeout only when its
        // message mentions one, otherwise 1; an UnknownHostException cause gives 3; and an
        // SSLException gives 4 even though its cause is a timeout.
        assertEquals(5, HttpBridge.classifyError(new SocketTimeoutException(), true));
        assertEquals(2, HttpBridge.classifyError(new IOException(new SocketTimeoutException()), false));
        assertEquals(2, HttpBridge.classifyError(new InterruptedIOException("Read TIMEOUT"), false));
        assertEquals(1, HttpBridge.classifyError(new InterruptedIOException("interrupted"), false));
        assertEquals(3, HttpBridge.classifyError(new IOException(new UnknownHostException()), false));
        assertEquals(4, HttpBridge.classifyError(new SSLException("x", new SocketTimeoutException()), false));
    }

    @Test
    public void timeoutCoversHeadersAndBodyThenEnds() throws Exception {
        // followRedirects(false) lets /echo's 302 body be read directly; the interceptor's
        // one-second limit is what ends the /stall and /halfbody calls.
        OkHttpClient client = new OkHttpClient.Builder()
                .followRedirects(false)
                .addInterceptor(new TimeoutInterceptor(1, TimeUnit.SECONDS)).build();
        try {
            client.newCall(new Request.Builder().url(url("/stall")).build()).execute();
            fail("headers never came");
        } catch (IOException e) {
            // Whether headers never come or the body stops halfway, the timeout surfaces as an
            // IOException that classifyError sorts as code 2.
            assertEquals(2, HttpBridge.classifyError(e, false));
        }
        try (Response r = client.newCall(new Request.Builder().url(url("/halfbody")).build()).execute()) {
            r.body().bytes();
            fail("body never finished");
        } catch (IOException e) {
            assertEquals(2, HttpBridge.classifyError(e, false));
        }
        // A body read in time ends the timeout: the call is not cancelled afterwards.
        Call call = client.newCall(new Request.Builder().url(url("/echo")).build());
        try (Response r = call.execute()) {
            assertEquals("GET:null::null", r.body().string());
        }
        // Waiting past the one-second limit gives any leftover timer the chance to fire before
        // cancellation is checked.
        Thread.sleep(1100);
        assertFalse(call.isCanceled());
    }
}
