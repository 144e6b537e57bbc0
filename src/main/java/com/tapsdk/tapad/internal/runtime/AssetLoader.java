/*
 * Downloads, reads and checks ad assets on four daemon worker threads, and reports each outcome to
 * a ResultSink as an encoded TaskResult. onMessage parses a request and handles cancel and
 * eviction on the spot. Any other command gets a RequestState in pendingTasks and is handed to
 * runTask, which sends it to fetchRemote, fetchLocal or probeRemote by command. A RequestState is
 * shared by its worker and by cancellation: the worker stores its thread, HTTP call, metadata
 * retriever, wait latch or WebView in it under the state's lock, after checking the cancelled flag
 * under that same lock. The reported flag limits each state to one delivered result.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import com.tapsdk.tapad.internal.runtime.image.ImageCacheCleaner;

import okhttp3.Request;

import org.json.JSONObject;

public final class AssetLoader {
    public final Context context;
    public final ResultSink callback;
    public final ExecutorService executor;
    public final okhttp3.OkHttpClient httpClient;
    /**
     * WebView creation and release in probeHtml are posted through this main-looper handler, while
     * the waiting happens on the worker thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by request id. putIfAbsent in onMessage drops a request whose id is already pending,
     * and runTask removes only its own state, so a newer state under the same id survives.
     */
    public final ConcurrentHashMap<Long, RequestState> pendingTasks = new ConcurrentHashMap<>();
    /**
     * When set, onMessage discards each message before parsing it.
     */
    public boolean closed;

    public AssetLoader(Context context, ResultSink callback) {
        // The application context is kept, not the caller's context, and the WebViews built in
        // runWebViewProbe use it.
        this.context = context.getApplicationContext();
        this.callback = callback;
        // The counter names the threads DirichletAsset-1, -2, and so on; as daemon threads they do
        // not keep the JVM alive.
        final AtomicInteger count = new AtomicInteger(1);
        this.executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "DirichletAsset-" + count.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        });
        // Retries and redirects are disabled. A redirect comes back to the sink as result kind 2
        // with its Location instead of being followed. Each request's client is derived from this
        // one with newBuilder, so they share its connection pool.
        this.httpClient = new okhttp3.OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
    }

    /**
     * Synchronized, so parsing, cancellation and registration for one message finish before the
     * next message starts.
     */
    public final synchronized void onMessage(byte[] data) {
        if (closed) {
            return;
        }
        final TaskRequest request;
        // Malformed messages are dropped without a result, since no id is known to report against.
        try {
            request = TaskRequest.parse(data);
        } catch (RuntimeException invalid) {
            return;
        }

        // Command 4 cancels a pending task, command 5 evicts a cached image.
        if (request.command == 4) {
            // The entry is removed before cancel, so a later request with the same id can register
            // at once, and the old task's own remove(id, state) then finds nothing.
            RequestState state = pendingTasks.remove(request.id);
            if (state != null) {
                state.cancel();
            }
            return;
        }
        if (request.command == 5) {
            ImageCacheCleaner.evict(request.source);
            return;
        }

        RequestState state = new RequestState();
        // A duplicate id whose task is still pending is ignored, so only the first task reports.
        if (pendingTasks.putIfAbsent(request.id, state) == null) {
            executor.execute(() -> runTask(request, state));
        }
    }

    /**
     * Runs on a pool thread. A task cancelled before it starts returns without reporting.
     * Otherwise it publishes its thread in the state before any blocking work.
     */
    public final void runTask(TaskRequest request, RequestState state) {
        synchronized (state) {
            if (state.cancelled.get()) {
                return;
            }
            state.worker = Thread.currentThread();
        }

        TaskResult result;
        try {
            switch (request.command) {
                case 1:
                    result = fetchRemote(request, state);
                    break;
                case 2:
                    result = fetchLocal(request, state);
                    break;
                case 3:
                    result = probeRemote(request, state);
                    break;
                default:
                    // An unknown command reports failure code 4 with status 0.
                    result = TaskResult.failure(request.id, 4, 0);
                    break;
            }
            // Cancelled tasks report nothing, and compareAndSet lets only one of the three
            // delivery paths send a result.
            if (!state.cancelled.get() && state.reported.compareAndSet(false, true)) {
                callback.deliver(result.encode());
            }
        } catch (SizeLimitException oversized) {
            if (!state.cancelled.get() && state.reported.compareAndSet(false, true)) {
                callback.deliver(TaskResult.failure(request.id, 7, 0).encode());
            }
        } catch (Throwable failure) {
            // The default failure code is 3. The cause chain is searched for a disk-full message,
            // so an IOException whose cause message contains "No space left" is reported as 6
            // instead.
            int code = 3;
            Throwable cursor = failure;
            while (cursor != null) {
                String message = cursor.getMessage();
                if (message != null && (message.contains("ENOSPC")
                        || message.toLowerCase(Locale.US).contains("no space left"))) {
                    code = 6;
                    break;
                }
                cursor = cursor.getCause();
            }
            if (!state.cancelled.get() && state.reported.compareAndSet(false, true)) {
                callback.deliver(TaskResult.failure(request.id, code, 0).encode());
            }
        } finally {
            state.clearWorker(Thread.currentThread());
            // A cancelled task deletes its target file, so a partly written download is not left
            // behind; finished tasks keep theirs.
            if (state.cancelled.get() && !request.targetPath.isEmpty()) {
                try {
                    AssetFiles.resolve(request.targetPath).delete();
                } catch (IOException ignored) {
                }
            }
            // The two-argument remove only takes out this task's own state.
            pendingTasks.remove(request.id, state);
        }
    }

    /**
     * Only https sources go on; any other scheme fails with code 3 before any network use. The
     * timeout is clamped to 1..300000 ms, e.g. 0 becomes 1. Connect and read timeouts are capped
     * below it, so 45000 gives a 20000 connect and a 45000 read.
     */
    public final TaskResult fetchRemote(TaskRequest request, RequestState state)
            throws SizeLimitException, IOException, InterruptedException {
        if (!"https".equalsIgnoreCase(Uri.parse(request.source).getScheme())) {
            return TaskResult.failure(request.id, 3, 0);
        }
        long timeout = Math.max(1L, Math.min(request.timeoutMs, 300000L));
        okhttp3.OkHttpClient client = httpClient.newBuilder().addInterceptor(new TimeoutInterceptor(timeout, TimeUnit.MILLISECONDS))
                .connectTimeout(Math.min(timeout, 20000L), TimeUnit.MILLISECONDS)
                .readTimeout(Math.min(timeout, 60000L), TimeUnit.MILLISECONDS)
                .build();
        okhttp3.Call call = client.newCall(new Request.Builder().url(request.source).get().build());
        // The call is published only if cancellation has not been seen yet; otherwise it is
        // cancelled here and code 5 is returned.
        synchronized (state) {
            if (state.cancelled.get()) {
                call.cancel();
                return TaskResult.failure(request.id, 5, 0);
            }
            state.call = call;
        }
        try (okhttp3.Response response = call.execute()) {
            int status = response.code();
            // For a redirect status, the Location is returned as kind 2 only if it is non-empty,
            // at most 4096 UTF-8 bytes and free of control characters; otherwise code 8 with the
            // status.
            if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                String location = response.header("Location", "");
                if (location == null || location.isEmpty() || location.getBytes(StandardCharsets.UTF_8).length > 4096
                        || hasControlChars(location)) {
                    location = "";
                }
                return location.isEmpty()
                        ? TaskResult.failure(request.id, 8, status)
                        : new TaskResult(2, request.id, status, 0, 0, 0L, 0L, location, "");
            }
            if (status < 200 || status > 299) {
                return TaskResult.failure(request.id, 8, status);
            }
            okhttp3.ResponseBody body = response.body();
            if (body == null) {
                return TaskResult.failure(request.id, 3, status);
            }
            // contentLength is -1 when the server declares no size, so this early check applies
            // only to declared sizes; copyToFile enforces the limit while streaming.
            if (body.contentLength() > request.maxBytes) {
                throw new SizeLimitException();
            }
            File output = AssetFiles.resolve(request.targetPath);
            long bytes = copyToFile(body.byteStream(), output, request.maxBytes, state);
            // The downloaded file must pass the type-specific probe; a file that fails it is
            // reported as code 4 with the HTTP status.
            ProbeResult probe = probeMetadata(request.assetType, output, request.source, request.timeoutMs, state);
            if (!probe.valid) {
                return TaskResult.failure(request.id, 4, status);
            }
            // The Content-Type header wins over the probed type, which is only the fallback when
            // the header is absent.
            String mime = normalizeMimeType(response.header("Content-Type", probe.mimeType));
            return new TaskResult(1, request.id, status, probe.width, probe.height, bytes, probe.durationMs, "",
                    mime);
        } finally {
            state.clearCall(call);
        }
    }

    /**
     * Streams into output inside its existing parent directory, checking cancellation before each
     * 32 KiB read. With maxBytes 100000, three full reads make 98304 bytes; the fourth makes
     * 131072 and throws before writing. The data is synced to disk before the count is returned.
     */
    public static long copyToFile(InputStream input, File output, long maxBytes, RequestState state)
            throws SizeLimitException, IOException {
        File stagingRoot = output.getParentFile();
        if (stagingRoot == null || !stagingRoot.isDirectory()) {
            throw new IOException("missing staging root");
        }
        long bytes = 0L;
        try (InputStream source = new BufferedInputStream(input);
             FileOutputStream target = new FileOutputStream(output, false)) {
            byte[] buffer = new byte[32 * 1024];
            while (true) {
                if (state.cancelled.get()) {
                    throw new IOException("cancelled");
                }
                int read = source.read(buffer);
                if (read < 0) {
                    break;
                }
                bytes += read;
                if (bytes > maxBytes) {
                    throw new SizeLimitException();
                }
                target.write(buffer, 0, read);
            }
            target.flush();
            target.getFD().sync();
        } catch (IOException | SizeLimitException failure) {
            // Any failure, cancellation included, deletes the partial file before rethrowing.
            output.delete();
            throw failure;
        }
        // An empty body gets through the loop but is rejected here, and runTask reports that as
        // code 3.
        if (bytes <= 0L) {
            throw new IOException("empty asset");
        }
        return bytes;
    }

    /**
     * Only a non-empty regular file no larger than maxBytes is probed. Success carries status 0
     * and byte count 0; any other case, including a failed probe, gives code 4.
     */
    public final TaskResult fetchLocal(TaskRequest request, RequestState state)
            throws IOException, InterruptedException {
        File file = AssetFiles.resolve(request.source);
        if (file.isFile() && file.length() > 0L && file.length() <= request.maxBytes) {
            ProbeResult probe = probeMetadata(request.assetType, file, request.source, request.timeoutMs, state);
            if (probe.valid) {
                return new TaskResult(1, request.id, 0, probe.width, probe.height, 0L, probe.durationMs, "",
                        normalizeMimeType(probe.mimeType));
            }
        }
        return TaskResult.failure(request.id, 4, 0);
    }

    /**
     * Checks a file by asset type. Type 1 decodes bounds only, which reads the dimensions without
     * allocating pixels. A failed decode leaves -1, which is clamped to 0 and makes the result
     * invalid.
     */
    public final ProbeResult probeMetadata(int type, File file, String logicalUrl, long timeout, RequestState state)
            throws IOException, InterruptedException {
        switch (type) {
            case 1: {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                return new ProbeResult(
                        options.outWidth > 0 && options.outHeight > 0,
                        Math.max(0, options.outWidth),
                        Math.max(0, options.outHeight),
                        0L,
                        normalizeMimeType(options.outMimeType));
            }
            case 2: {
                String path = file.getAbsolutePath();
                // The retriever is published so cancellation can reach it, or released at once if
                // cancellation was already seen.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                synchronized (state) {
                    if (state.cancelled.get()) {
                        try {
                            retriever.release();
                        } catch (Exception ignored) {
                        }
                        return new ProbeResult(false, 0, 0, 0L, "");
                    }
                    state.retriever = retriever;
                }
                int width = 0;
                int height = 0;
                long durationMs = 0L;
                try {
                    if (path.startsWith("https://")) {
                        retriever.setDataSource(path, new HashMap<>());
                    } else {
                        retriever.setDataSource(path);
                    }
                    // A missing or non-numeric value leaves its field at 0 instead of failing the
                    // probe.
                    String widthValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    try {
                        width = Math.max(0, Integer.parseInt(widthValue));
                    } catch (Exception ignored) {
                    }
                    String heightValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    try {
                        height = Math.max(0, Integer.parseInt(heightValue));
                    } catch (Exception ignored) {
                    }
                    String durationValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    try {
                        durationMs = Math.max(0L, Long.parseLong(durationValue));
                    } catch (Exception ignored) {
                    }
                } catch (RuntimeException ignored) {
                    // A source the retriever rejects gives an invalid result; the finally block
                    // still releases the retriever.
                    return new ProbeResult(false, 0, 0, 0L, "");
                } finally {
                    state.clearRetriever(retriever);
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
                // Valid only when width, height and duration are all positive, so a file with no
                // video dimensions fails.
                return new ProbeResult(width > 0 && height > 0 && durationMs > 0L, width, height, durationMs, "video/*");
            }
            case 4: {
                try {
                    // Reads up to 4 MiB and decodes it strictly, so malformed UTF-8 throws instead
                    // of being replaced. A positive "w" and "h" are both required.
                    byte[] bytes = readLocalFile(file, 4194304);
                    CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT);
                    CharBuffer decoded = decoder.decode(ByteBuffer.wrap(bytes));
                    JSONObject object = new JSONObject(decoded.toString());
                    int width = object.optInt("w", 0);
                    int height = object.optInt("h", 0);
                    return new ProbeResult(width > 0 && height > 0, width, height, 0L, "application/json");
                } catch (Exception invalid) {
                    return new ProbeResult(false, 0, 0, 0L, "");
                }
            }
            case 5:
                return probeHtml(file, logicalUrl, timeout, state);
            case 6:
                // Type 6 is accepted without looking inside the file.
                return new ProbeResult(true, 0, 0, 0L, "application/zip");
            default:
                return new ProbeResult(false, 0, 0, 0L, "");
        }
    }

    /**
     * Loads up to 32 MiB of strictly decoded UTF-8 HTML into a main-thread WebView, then waits on
     * the worker thread. A decoding error propagates and runTask reports it as code 3.
     */
    public final ProbeResult probeHtml(File file, String logicalUrl, long timeout, RequestState state)
            throws IOException, InterruptedException {
        byte[] bytes = readLocalFile(file, 33554432);
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        CharBuffer decoded = decoder.decode(ByteBuffer.wrap(bytes));
        String html = decoded.toString();
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean succeeded = new AtomicBoolean(false);

        mainHandler.post(() -> runWebViewProbe(state, done, succeeded, logicalUrl, html));
        // The wait is clamped like the HTTP timeout, then capped at 15000 ms: 60000 waits 15000,
        // 5000 waits 5000.
        long effectiveTimeout = Math.min(Math.max(1L, Math.min(timeout, 300000L)), 15000L);
        boolean registered;
        synchronized (state) {
            // If cancellation was seen, there is no wait and the probe counts as not completed.
            registered = !state.cancelled.get();
            if (registered) {
                state.latch = done;
            }
        }
        boolean completed;
        try {
            completed = registered && done.await(effectiveTimeout, TimeUnit.MILLISECONDS);
        } finally {
            state.clearLatch(done);
        }
        // On timeout or cancellation, the WebView is released on the main thread. releaseWebView
        // skips it if the state no longer holds that view.
        if (!completed) {
            WebView webView = state.webView;
            if (webView != null) {
                mainHandler.post(() -> releaseWebView(state, webView));
            }
        }
        // Valid only if the latch was released in time and succeeded was set; a count-down caused
        // by cancellation leaves succeeded false.
        return new ProbeResult(completed && succeeded.get(), 0, 0, 0L, "text/html");
    }

    /**
     * The size is checked before allocation, so the array length fits in an int. read is looped
     * because it may return fewer bytes than asked, and a file that shrinks mid-read throws.
     */
    public static byte[] readLocalFile(File file, int maxBytes) throws IOException {
        if (!file.isFile() || file.length() <= 0L || file.length() > maxBytes) {
            throw new IOException("invalid local asset");
        }
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) {
                    throw new IOException("truncated local asset");
                }
                offset += read;
            }
        }
        return bytes;
    }

    /**
     * Runs on the main thread. Cancellation is checked before building the WebView and again under
     * the lock, so a view created after cancellation is destroyed at once and the waiter released.
     */
    public final void runWebViewProbe(RequestState state, CountDownLatch done, AtomicBoolean succeeded,
                                      String logicalUrl, String html) {
        if (state.cancelled.get()) {
            done.countDown();
            return;
        }
        WebView webView = new WebView(context);
        synchronized (state) {
            if (state.cancelled.get()) {
                webView.destroy();
                done.countDown();
                return;
            }
            state.webView = webView;
        }
        // JavaScript runs, but file access is off. The page is loaded with logicalUrl as its base,
        // so relative references resolve against the asset's URL.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.setWebViewClient(new ProbeWebViewClient(this, done, succeeded, state, webView));
        webView.loadDataWithBaseURL(logicalUrl, html, "text/html", "UTF-8", null);
    }

    /**
     * Works like fetchRemote, except a non-https source fails with code 4. It asks only for the
     * first byte with a Range header and never reads the body, so only the status and Content-Type
     * are used; a 206 counts as success.
     */
    public final TaskResult probeRemote(TaskRequest request, RequestState state) throws IOException {
        if (!"https".equalsIgnoreCase(Uri.parse(request.source).getScheme())) {
            return TaskResult.failure(request.id, 4, 0);
        }
        long timeout = Math.max(1L, Math.min(request.timeoutMs, 300000L));
        okhttp3.OkHttpClient client = httpClient.newBuilder().addInterceptor(new TimeoutInterceptor(timeout, TimeUnit.MILLISECONDS))
                .connectTimeout(Math.min(timeout, 20000L), TimeUnit.MILLISECONDS)
                .readTimeout(Math.min(timeout, 60000L), TimeUnit.MILLISECONDS)
                .build();
        okhttp3.Call call = client.newCall(new Request.Builder()
                .url(request.source)
                .header("Range", "bytes=0-0")
                .get()
                .build());
        synchronized (state) {
            if (state.cancelled.get()) {
                call.cancel();
                return TaskResult.failure(request.id, 5, 0);
            }
            state.call = call;
        }
        int status;
        String mime;
        try (okhttp3.Response response = call.execute()) {
            status = response.code();
            if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                String location = response.header("Location", "");
                if (location == null || location.isEmpty() || location.getBytes(StandardCharsets.UTF_8).length > 4096
                        || hasControlChars(location)) {
                    location = "";
                }
                return location.isEmpty()
                        ? TaskResult.failure(request.id, 8, status)
                        : new TaskResult(2, request.id, status, 0, 0, 0L, 0L, location, "");
            }
            if (status < 200 || status > 299) {
                return TaskResult.failure(request.id, 8, status);
            }
            mime = normalizeMimeType(response.header("Content-Type", ""));
        } finally {
            state.clearCall(call);
        }
        // Cancellation during the call turns a success into code 5, keeping the status.
        if (state.cancelled.get()) {
            return TaskResult.failure(request.id, 5, status);
        }
        return new TaskResult(1, request.id, status, 0, 0, 0L, 0L, "", mime);
    }

    /**
     * Only a caller that still finds this exact view in the state clears and destroys it, so two
     * posted releases of one view destroy it once.
     */
    public static void releaseWebView(RequestState state, WebView webView) {
        synchronized (state) {
            if (state.webView != webView) {
                return;
            }
            state.webView = null;
        }
        webView.stopLoading();
        webView.destroy();
    }

    /**
     * Keeps the part before any parameters, trimmed and lowercased, e.g. " Text/HTML;
     * charset=UTF-8" becomes "text/html". An empty result, control characters or more than 128
     * bytes give "".
     */
    public static String normalizeMimeType(String mimeType) {
        if (mimeType == null) {
            return "";
        }
        String normalized = mimeType.split(";", 2)[0].trim().toLowerCase(Locale.US);
        return normalized.isEmpty() || hasControlChars(normalized)
                || normalized.getBytes(StandardCharsets.UTF_8).length > 128 ? "" : normalized;
    }

    /**
     * True for any C0 control character (0x00-0x1f) or DEL, e.g. "a\r\nb"; this keeps header
     * values such as Location free of line breaks.
     */
    public static boolean hasControlChars(String value) {
        for (int index = 0; index < value.length(); index++) {
            final char current = value.charAt(index);
            if (current <= 0x1f || current == 0x7f) {
                return true;
            }
        }
        return false;
    }
}
