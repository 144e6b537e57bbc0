/*
 * Tests DownloadManager end to end against a loopback HttpServer that serves a 200,000-byte
 * patterned body. The server logs each request's path and Range header in ranges, and the tests
 * count those entries to see retries and resumes. Events records listener callbacks as strings in
 * a queue, and await idles the main looper while polling for a prefix, so callbacks posted there
 * are seen. setUp clears the DownloadManager and DownloadNotifier singletons, so each test gets a
 * fresh manager and notifier.
 */
package com.tapsdk.tapad.internal.runtime.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * Each byte is its offset mod 251, so the whole-file comparisons check the order of the bytes
     * as well as the length.
     */
    private final byte[] body = new byte[200_000];
    /**
     * Synchronized because server handler threads append to it while the test thread reads it.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    private final CountDownLatch gate = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private ExecutorService serverThreads;
    private DownloadManager manager;

    /** Records callbacks as text; on the main thread unless {@code direct}. */
    static class Events implements ProgressListener {
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
        final boolean direct;

        Events(boolean direct) {
            this.direct = direct;
        }

        public boolean isMainThread() {
            return !direct;
        }

        public void onProgress(float progress, int taskId, int id) {
            queue.add("progress " + progress);
        }

        public void onPause(int taskId, int id) {
            queue.add("pause " + taskId);
        }

        public void onComplete(String path, int taskId, int id) {
            queue.add("complete " + path + " " + taskId + " " + id);
        }

        public void onFailure(int taskId, int id, int reason, String message) {
            queue.add("failure " + reason + " " + message);
        }

        public void onCancel(int taskId, int id) {
            queue.add("cancel " + taskId);
        }

        String await(String prefix) throws InterruptedException {
            List<String> skipped = new ArrayList<>();
            // Up to 1000 polls, 10 ms apart; events without the prefix are kept only so the
            // failure message can list them.
            for (int i = 0; i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                String event = queue.poll(10, TimeUnit.MILLISECONDS);
                if (event != null && event.startsWith(prefix)) {
                    return event;
                } else if (event != null) {
                    skipped.add(event);
                }
            }
            fail("no " + prefix + " after " + skipped);
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i % 251);
        }
        app = RuntimeEnvironment.getApplication();
        DownloadManager.instance = null;
        DownloadNotifier.instance = null;
        manager = DownloadManager.getInstance(app);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serverThreads = Executors.newCachedThreadPool();
        server.setExecutor(serverThreads);
        // "/bad" answers 404; "/gate*" stops after half the body until the gate opens; Range is served.
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(exchange.getRequestURI().getPath() + " " + range);
            if (exchange.getRequestURI().getPath().equals("/bad")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Skips the six characters of "bytes=" and the trailing dash, so "bytes=100000-" gives
            // 100000.
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
            if (from > 0) {
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            // A Range from 100000 is answered with 206 and 100000 bytes; a request without Range
            // gets 200 and all 200000.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // Only a full request to a /gate path stalls after 100000 bytes; a resumed request
                // for the same path is sent straight through.
                if (from == 0 && exchange.getRequestURI().getPath().startsWith("/gate")) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    gate.await(10, TimeUnit.SECONDS);
                    // After the gate opens, writing continues from the middle, so the response is
                    // still one continuous body.
                    from = body.length / 2;
                }
                out.write(body, from, body.length - from);
            } catch (Exception ignored) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // The gate is opened first so stalled handlers can return before the server stops.
        gate.countDown();
        server.stop(0);
        serverThreads.shutdownNow();
    }

    private DownloadRequest request(String path, boolean resumable, String... more) {
        List<String> urls = new ArrayList<>(Arrays.asList(more));
        // Extra urls go before the path's url, so they are tried first, which the retry test
        // relies on.
        urls.add("http://127.0.0.1:" + server.getAddress().getPort() + path);
        return new DownloadRequest(urls, null, null, body.length, resumable);
    }

    private File target(String name) throws Exception {
        // Canonical, so it compares equal to the path reported in the complete event.
        return new File(StorageUtils.defaultDirectory(app), name).getCanonicalFile();
    }

    private void click(int taskId, int viewId) throws Exception {
        // Builds the task's notification views, clicks the button and then idles the looper so the
        // click is handled before returning.
        View views = manager.notifier.pendingTasks.get(taskId).binding.views.apply(app, null);
        views.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadLandsWithProgressCompletionAndInstallUri() throws Exception {
        Events events = new Events(true);
        int id = manager.startDownload(request("/game.apk", true), 7, new DownloadHeaders("Game", null), events);
        assertTrue(id > 0);
        // Progress reaches 1.0 before completion; the complete event carries the path, the task id
        // and the 7 passed to startDownload.
        assertEquals("progress 1.0", events.await("progress 1.0"));
        File file = target("game.apk");
        assertEquals("complete " + file.getPath() + " " + id + " 7", events.await("complete"));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification done = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.tapad_download_complete), done.extras.getString(Notification.EXTRA_TEXT));
        // The finished notification's content intent opens the file as an APK through a content
        // uri from the app's file provider.
        Intent install = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("org.cocos2dx.javascript.com.tds.ad.fileprovider", uri.getAuthority());
        // Read through the descriptor: closing a ParcelFileDescriptor needs java.io opened to Robolectric.
        ParcelFileDescriptor pfd = app.getContentResolver().openFileDescriptor(uri, "r");
        try (InputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            assertArrayEquals(body, in.readAllBytes());
        }
        // A completed task is dropped from the manager.
        assertNull(manager.getTask(id));
    }

    @Test
    public void pauseResumeAndCancelAlsoFromNotificationButtons() throws Exception {
        Events events = new Events(false);
        int id = manager.startDownload(request("/gate.apk", true), 1, new DownloadHeaders("Game", null), events);
        events.await("progress");
        manager.pause(id);
        assertEquals("pause " + id, events.await("pause"));
        // While paused, getTask still holds the task, with state 3.
        assertEquals(3, manager.getTask(id).task.state);
        Notification paused = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertTrue(paused.extras.getString(Notification.EXTRA_TEXT).startsWith(app.getString(R.string.tapad_download_paused)));
        // The paused notification's "continue" button resumes with a Range request.
        click(id, R.id.tapad_notification_action);
        events.await("complete");
        assertArrayEquals(body, Files.readAllBytes(target("gate.apk").toPath()));
        // Entry 0 is the first request; the request made after the button click carries a Range
        // header.
        assertTrue(ranges.get(1).startsWith("/gate.apk bytes="));

        int second = manager.startDownload(request("/gate2.apk", false), 2, new DownloadHeaders("Other", null), events);
        events.await("progress");
        click(second, R.id.tapad_notification_cancel);
        assertEquals("cancel " + second, events.await("cancel"));
        // Cancelling a non-resumable download deletes its partial file and removes it from both
        // the notifier and the manager.
        assertFalse(target("gate2.apk").exists());
        assertNull(manager.notifier.pendingTasks.get(second));
        assertNull(manager.getTask(second));
    }

    @Test
    public void escapingNameNoNetworkAndTooLittleSpaceFail() throws Exception {
        Events events = new Events(false);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x.apk";
        // Two names that would leave the download directory, one given outright and one
        // percent-encoded in the url; both are refused with -1.
        for (String name : new String[]{"../x.apk", "%2E%2E%2Fx.apk"}) {
            boolean named = !name.startsWith("%");
            DownloadRequest escaping = new DownloadRequest(Collections.singletonList(named ? url : url.replace("x.apk", name)),
                    named ? name : null, null, 0, true);
            assertEquals(-1, manager.startDownload(escaping, 1, null, events));
        }
        DownloadRequest huge = new DownloadRequest(Collections.singletonList(url), null, null, Long.MAX_VALUE, true);
        // Long.MAX_VALUE as the expected size still yields a task id, and the task then fails with
        // -504.
        assertTrue(manager.startDownload(huge, 1, new DownloadHeaders("Game", null), events) > 0);
        assertEquals("failure -504 Insufficient storage for download", events.await("failure"));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(manager.startDownload(request("/x.apk", true), 1, null, events) > 0);
        assertEquals("failure 1001 Network unavailable", events.await("failure"));
        // ranges stays empty, so none of these cases sent a request, and none posted a
        // notification.
        assertTrue(ranges.isEmpty());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void retriesMoveToTheNextAddressThenGiveUp() throws Exception {
        Events events = new Events(false);
        String bad = "http://127.0.0.1:" + server.getAddress().getPort() + "/bad";
        // bad comes first, and its 404 moves the task on to the mirror address, giving two logged
        // requests.
        manager.startDownload(request("/mirror.apk", true, bad), 1, null, events);
        events.await("complete");
        assertEquals(2, ranges.size());
        DownloadRequest dead = new DownloadRequest(Collections.singletonList(bad), "dead.apk", null, 0, true);
        manager.startDownload(dead, 1, null, events);
        assertEquals("failure 1002 Download failed: HTTP 404", events.await("failure"));
        // Two earlier requests, plus the first attempt on dead.apk, plus MAX_RETRIES retries, each
        // logged by the server.
        assertEquals(2 + 1 + DownloadTask.MAX_RETRIES, ranges.size());
    }

    @Test
    public void stateRules() throws Exception {
        // A resume asked for while the pause is still being reported runs once that report ends.
        Events events = new Events(true) {
            @Override
            public void onPause(int taskId, int id) {
                super.onPause(taskId, id);
                // The resume is called while the pause is being reported, and busy shows the value
                // of resumeRequested right after that call.
                manager.resume(taskId);
                queue.add("busy " + manager.getTask(taskId).task.resumeRequested);
            }
        };
        int id = manager.startDownload(request("/gate.apk", true), 1, new DownloadHeaders("Game", null), events);
        events.await("progress");
        manager.pause(id);
        assertEquals("busy true", events.await("busy"));
        events.await("complete");
        assertArrayEquals(body, Files.readAllBytes(target("gate.apk").toPath()));

        // The same file started again while transferring keeps its id; only the new listener hears.
        Events first = new Events(true);
        Events second = new Events(true);
        int a = manager.startDownload(request("/gate3.apk", true), 1, null, first);
        first.await("progress");
        first.queue.clear();
        // Starting the same file again returns the running id, and later events go to second.
        assertEquals(a, manager.startDownload(request("/gate3.apk", true), 2, null, second));
        manager.pause(a);
        second.await("pause");
        // Cancelling an idle task is reported once, by the manager; a resumable one keeps its bytes,
        // and a later request for the file continues from them under a new id.
        manager.cancel(a);
        manager.cancel(a);
        assertEquals("cancel " + a, second.await("cancel"));
        assertNull(second.queue.poll(100, TimeUnit.MILLISECONDS));
        // first.queue was cleared earlier, so staying empty shows the earlier listener heard
        // neither the pause nor the cancel.
        assertTrue(first.queue.isEmpty());
        // The new start gets a higher id and resumes from the kept bytes; the last logged Range,
        // which starts above zero, confirms this.
        assertTrue(manager.startDownload(request("/gate3.apk", true), 3, null, second) > a);
        second.await("complete");
        assertArrayEquals(body, Files.readAllBytes(target("gate3.apk").toPath()));
        assertTrue(ranges.get(ranges.size() - 1).matches("/gate3.apk bytes=[1-9][0-9]*-"));
    }
}
