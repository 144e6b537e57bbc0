/*
 * Drives AssetLoader through JSON command messages passed to onMessage as bytes, and reads each
 * JSON result it delivers to the sink. A loopback TLS HttpServer serves an image, a redirect, a
 * page, a 404, an oversized body and a stalled body. next() takes one result, and settle() waits
 * for pendingTasks to empty and checks nothing extra arrived. For HTML assets the test calls
 * onPageFinished on the probe WebView's client itself before a result appears. The last tests use
 * the same server for image cache eviction and for DownloadNotifier's icon loading.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.internal.runtime.download.DownloadNotifier;
import com.tapsdk.tapad.internal.runtime.image.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.*;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AssetLoaderTest {
    /**
     * Receives every result byte array the loader delivers; next() and settle() read it.
     */
    private final BlockingQueue<byte[]> sink = new LinkedBlockingQueue<>();
    /**
     * Counts requests to /img.png, so the cache test can tell a cache hit from a refetch.
     */
    private final AtomicInteger imageHits = new AtomicInteger();
    /**
     * Holds the /slow handler open mid-body until tearDown counts it down or ten seconds pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Context context;
    private AssetLoader loader;
    private HttpServer server;
    private String base;
    private File dir;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        loader = new AssetLoader(context, sink::add);
        dir = context.getFilesDir();
        server = LoopbackTls.server();
        // A cached pool keeps a stalled /slow exchange from blocking the other handlers.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/img.png", ex -> {
            imageHits.incrementAndGet();
            byte[] png = png(160, 80);
            // Mixed case with a parameter; results still report "image/png", so the type comes
            // back lower-cased without parameters.
            ex.getResponseHeaders().add("Content-Type", "Image/PNG; x=1");
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        server.createContext("/moved", ex -> {
            ex.getResponseHeaders().add("Location", "https://cdn.test/a.png");
            // Length -1 sends the 302 with no body.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.createContext("/ad/page.html", ex -> {
            byte[] page = "<img src=\"a.png\">".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.createContext("/missing", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        server.createContext("/big", ex -> { // advertised 5000, or chunked (length unknown) with ?chunked
            boolean chunked = ex.getRequestURI().getQuery() != null;
            // For HttpServer, length 0 means chunked transfer and 5000 fixes the length; both
            // exceed the 100-byte limit the test sets.
            ex.sendResponseHeaders(200, chunked ? 0 : 5000);
            ex.getResponseBody().write(new byte[5000]);
            ex.close();
        });
        server.createContext("/slow", ex -> {
            // Advertises 100000 bytes but flushes only 4096, so a partial target file exists while
            // the exchange waits on the latch.
            ex.sendResponseHeaders(200, 100000);
            ex.getResponseBody().write(new byte[4096]);
            ex.getResponseBody().flush();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            ex.close();
        });
        server.start();
        // Host and port only, with no scheme, so each test picks https or http itself.
        base = "127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releases /slow before stopping the server so its handler thread can finish.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void localImageJsonZipAndHtmlEachAnswerOnceWithTheirProbe() throws Exception {
        File zip = new File(dir, "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html></html>".getBytes(StandardCharsets.UTF_8));
        }
        // Three local assets as a file URI or a plain path. Results may arrive in any order, so
        // they are stored by id, and the four-slot array lets ids 1–3 index it directly.
        send(2, 1, write("a.png", png(64, 32)).toURI().toString(), "", 1, 100000);
        send(2, 2, write("a.json", "{\"w\":320,\"h\":50}".getBytes(StandardCharsets.UTF_8)).getPath(), "", 4, 1000);
        send(2, 3, zip.getPath(), "", 6, 100000);
        JSONObject[] byId = new JSONObject[4];
        for (int i = 0; i < 3; i++) {
            JSONObject r = next();
            byId[r.getInt("id")] = r;
            assertEquals(1, r.getInt("kind"));
        }
        assertEquals(64, byId[1].getInt("width"));
        assertEquals(32, byId[1].getInt("height"));
        assertEquals(320, byId[2].getInt("width"));
        assertEquals("application/json", byId[2].getString("mimeType"));
        assertEquals("application/zip", byId[3].getString("mimeType"));
        settle();
        // The host WebView loads nothing by itself; the page load is played to the probe's client.
        send(2, 4, write("a.html", "<p>ad</p>".getBytes(StandardCharsets.UTF_8)).getPath(), "", 5, 1000);
        // The WebView exists only after the task starts; its client is then called by hand, since
        // nothing loads on its own here.
        waitFor(() -> loader.pendingTasks.get(4L).webView != null);
        android.webkit.WebView page = loader.pendingTasks.get(4L).webView;
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///a.html");
        assertEquals("text/html", next().getString("mimeType"));
        settle();
    }

    @Test
    public void httpsFetchStoresBodyAndAppliesStatusAndSizeRules() throws Exception {
        File target = new File(dir, "fetched.png");
        // The 100000-byte limit easily fits the 160×80 PNG, so this fetch succeeds with status
        // 200.
        fetch(1, "/img.png", target, 100000);
        JSONObject ok = next();
        assertEquals(1, ok.getInt("kind"));
        assertEquals(200, ok.getInt("status"));
        assertEquals(target.length(), ok.getLong("bytes"));
        assertEquals(160, ok.getInt("width"));
        assertEquals("image/png", ok.getString("mimeType"));
        // The redirect is not followed; it comes back as kind 2 carrying the Location value.
        fetch(2, "/moved", target, 100000);
        JSONObject moved = next();
        assertEquals(2, moved.getInt("kind"));
        assertEquals("https://cdn.test/a.png", moved.getString("location"));
        fetch(3, "/missing", target, 100000);
        // A 404 fails with code 8 and keeps the HTTP status.
        assertFailure(next(), 8, 404);
        File big = new File(dir, "big.bin");
        // 5000 bytes against a 100-byte limit fails with code 7 and status 0 for both the
        // fixed-length and chunked forms, and the partial file is removed.
        fetch(4, "/big", big, 100);
        assertFailure(next(), 7, 0);
        fetch(5, "/big?chunked", big, 100);
        assertFailure(next(), 7, 0);
        assertFalse(big.exists());
        // A probe with no target, type 0 and no byte limit still reports the status and MIME type.
        send(3, 6, "https://" + base + "/img.png", "", 0, 0);
        JSONObject probe = next();
        assertEquals(200, probe.getInt("status"));
        assertEquals("image/png", probe.getString("mimeType"));
        // A fetched page resolves its relative links against its source, not the local file.
        String source = "https://" + base + "/ad/page.html";
        send(1, 7, source, new File(dir, "page.html").getPath(), 5, 100000);
        waitFor(() -> loader.pendingTasks.get(7L).webView != null);
        android.webkit.WebView page = loader.pendingTasks.get(7L).webView;
        // The page is loaded with its remote source as base URL, so a relative link like a.png
        // resolves against the server.
        assertEquals(source, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        shadowOf(page).getWebViewClient().onPageFinished(page, source);
        assertEquals("text/html", next().getString("mimeType"));
        settle();
    }

    @Test
    public void badSourcesAndMessagesGetTheirCodes() throws Exception {
        // Plain http is refused with code 3 for a fetch and code 4 for a probe. An unknown
        // command, a zero width and a relative path also fail. The 13-byte JSON against a 5-byte
        // limit fails with code 4.
        send(1, 1, "http://" + base + "/img.png", new File(dir, "x.png").getPath(), 1, 100000);
        assertFailure(next(), 3, 0);
        send(3, 2, "http://" + base + "/img.png", "", 0, 0);
        assertFailure(next(), 4, 0);
        send(9, 3, "", "", 0, 0);
        assertFailure(next(), 4, 0);
        File json = write("b.json", "{\"w\":0,\"h\":50}".getBytes(StandardCharsets.UTF_8));
        send(2, 4, json.getPath(), "", 4, 1000);
        assertFailure(next(), 4, 0);
        send(2, 5, write("c.json", "{\"w\":1,\"h\":1}".getBytes(StandardCharsets.UTF_8)).getPath(), "", 4, 5);
        assertFailure(next(), 4, 0);
        send(2, 6, "relative/a.png", "", 1, 1000);
        assertFailure(next(), 3, 0);
        // A truncated message produces no result at all, which settle confirms.
        loader.onMessage("{\"command\":2".getBytes(StandardCharsets.UTF_8));
        settle();
    }

    @Test
    public void cancelStopsPendingTaskAndDeletesPartialFile() throws Exception {
        File partial = new File(dir, "partial.bin");
        // A one-million-byte limit ensures the size rule is not what stops this transfer; only the
        // cancel does.
        fetch(1, "/slow", partial, 1000000);
        waitFor(() -> partial.length() > 0);
        loader.onMessage("{\"command\":4,\"id\":1}".getBytes(StandardCharsets.UTF_8));
        // The cancel drops the pending entry at once; the worker's end shows as an idle pool.
        waitFor(() -> !partial.exists() && ((ThreadPoolExecutor) loader.executor).getActiveCount() == 0);
        // A cancelled task delivers nothing to the sink.
        assertTrue(sink.isEmpty());
    }

    @Test
    public void evictDropsCachedImage() throws Exception {
        String url = "https://" + base + "/img.png";
        // The second load is served from the cache, so the server sees one hit. After the evict
        // message the next load fetches again, and eviction itself sends no result.
        assertNotNull(loadImage(url));
        assertNotNull(loadImage(url));
        assertEquals(1, imageHits.get());
        loader.onMessage(("{\"command\":5,\"id\":1,\"source\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
        assertNotNull(loadImage(url));
        assertEquals(2, imageHits.get());
        assertTrue(sink.isEmpty());
    }

    @Test
    public void notificationIconLoadsFromLoopbackServer() throws Exception {
        DownloadNotifier notifier = new DownloadNotifier(context);
        // The icon comes from the same 160×80 image, which arrives as a 40-pixel-high icon.
        notifier.createTask(1, "game.apk", "https://" + base + "/img.png");
        waitFor(() -> notifier.pendingTasks.get(1).icon != null);
        assertEquals(40, notifier.pendingTasks.get(1).icon.getHeight());
    }

    /**
     * The one-element array captures the bitmap from the callback; the method waits on the task's
     * finished flag before returning it.
     */
    private android.graphics.Bitmap loadImage(String url) throws Exception {
        android.graphics.Bitmap[] out = new android.graphics.Bitmap[1];
        ImageTask task = ImageCacheCleaner.load(context, ImageSource.fromUrl(url), new ImageConfig(new ImageOptions()),
                (t, bitmap, error) -> out[0] = bitmap);
        waitFor(task.finished::get);
        return out[0];
    }

    private void fetch(long id, String path, File target, long maxBytes) {
        send(1, id, "https://" + base + path, target.getPath(), 1, maxBytes);
    }

    /**
     * Builds the command by string concatenation, with JSONObject.quote escaping the two paths.
     * Every command carries a fixed 15-second timeout.
     */
    private void send(int command, long id, String source, String target, int type, long maxBytes) {
        loader.onMessage(("{\"command\":" + command + ",\"id\":" + id + ",\"source\":" + JSONObject.quote(source)
                + ",\"targetPath\":" + JSONObject.quote(target) + ",\"timeoutMs\":15000,\"maxBytes\":" + maxBytes
                + ",\"assetType\":" + type + "}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Waits up to ten seconds for one result and fails with "no result" if none comes.
     */
    private JSONObject next() throws Exception {
        byte[] data = sink.poll(10, TimeUnit.SECONDS);
        assertNotNull("no result", data);
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    /** Waits until no task is pending, then checks nothing more was delivered. */
    private void settle() throws Exception {
        waitFor(loader.pendingTasks::isEmpty);
        assertTrue(sink.isEmpty());
    }

    /**
     * A failure is kind 3 with its own code and the HTTP status, or 0 when no response was
     * involved.
     */
    private static void assertFailure(JSONObject r, int code, int status) throws Exception {
        assertEquals(3, r.getInt("kind"));
        assertEquals(code, r.getInt("code"));
        assertEquals(status, r.getInt("status"));
    }

    /**
     * Up to 1500 tries of about 10 ms, idling the main looper each time so work posted there can
     * run.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            assertTrue("timed out", tries < 1500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private File write(String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Encodes a blank RGB image of the given size as PNG bytes through ImageIO.
     */
    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
