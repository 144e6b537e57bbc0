package com.tapsdk.tapad.internal.runtime.download;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 下载任务的执行体：按地址列表轮换重试，可续传时用 Range 从已有字节处继续。
 * <p>
 * 状态：1 排队，2 传输中，3 已暂停，4 完成，5 失败，6 已取消。暂停与取消可从任意线程发起，
 * 由管理器置标志并打断当前连接；最终结果由仍在运行的 worker 或（任务空闲时）管理器报告，只报告一次。
 */
public final class DownloadTask implements Runnable {
    // 首次之外最多再试的次数
    public static final int MAX_RETRIES = 3;
    public static final int TIMEOUT_MS = 15_000;
    public static final long REPORT_INTERVAL_MS = 200L;
    public static final long RETRY_DELAY_MS = 500L;
    public static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build();

    // 守护 state 的转换以及 running、busy、resumeRequested
    public final Object lock = new Object();
    public final DownloadRequest request;
    public volatile int state = 1;
    public final AtomicBoolean cancelled = new AtomicBoolean();
    public final AtomicBoolean paused = new AtomicBoolean();
    // worker 正在 run() 中
    public boolean running;
    // worker 已停在暂停状态但仍在报告暂停；此时的恢复请求留待报告结束后执行
    public boolean busy;
    public boolean resumeRequested;
    public volatile Worker worker;
    public volatile Thread workerThread;
    public final AtomicInteger retries = new AtomicInteger();
    // 未知时小于等于 0
    public volatile long totalBytes;
    public final AtomicLong downloadedBytes = new AtomicLong();
    public volatile TaskCallback callback;

    public DownloadTask(DownloadRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        synchronized (lock) {
            // A task cancelled while queued was already reported by the manager.
            if (cancelled.get() || state != 1) {
                return;
            }
            running = true;
            state = 2;
            workerThread = Thread.currentThread();
        }
        TaskCallback cb = callback;
        File file = file();
        boolean done = false;
        String message = null;
        try {
            if (file == null) {
                message = "Invalid target file";
            } else {
                cb.onStart(this);
                while (!stopRequested()) {
                    Worker attempt = new Worker();
                    worker = attempt;
                    attempt.bindThread(Thread.currentThread());
                    // Each retry moves to the next address, wrapping around the list.
                    String url = request.urls.get(retries.get() % request.urls.size());
                    try {
                        done = fetch(attempt, url, file);
                        break;
                    } catch (Exception e) {
                        if (stopRequested()) {
                            break;
                        }
                        if (retries.incrementAndGet() > MAX_RETRIES) {
                            message = "Download failed: " + e.getMessage();
                            break;
                        }
                        try {
                            Thread.sleep(RETRY_DELAY_MS * retries.get());
                        } catch (InterruptedException ignored) {
                            // pause or cancel: the loop condition ends the task
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            message = "Download failed: " + e;
        } finally {
            finish(cb, file, done, message);
        }
    }

    /**
     * Fetches url into file. Returns true once the whole body is on disk, false when the attempt
     * was stopped by pause or cancel; throws on transfer errors.
     */
    private boolean fetch(Worker attempt, String url, File file) throws IOException {
        // A resumable task continues from the bytes on disk unless the partial file is stale.
        boolean keep = request.resumable && file.isFile()
                && System.currentTimeMillis() - file.lastModified() < DownloadManager.CACHE_MILLIS;
        long offset = keep ? file.length() : 0L;
        Request.Builder builder = new Request.Builder().url(url);
        if (offset > 0) {
            builder.header("Range", "bytes=" + offset + "-");
        }
        Call call = CLIENT.newCall(builder.build());
        if (!attempt.open(call)) {
            return false;
        }
        try (Response response = call.execute()) {
            int code = response.code();
            ResponseBody body = response.body();
            long length = body.contentLength();
            if (code == 200) {
                // The server ignored the range: start over.
                offset = 0L;
            } else if (code != 206 || offset == 0) {
                if (code == 416) {
                    // The range lies past the file on the server: the next attempt starts over.
                    file.delete();
                }
                throw new IOException("HTTP " + code);
            }
            long total = length < 0 ? -1L : offset + length;
            totalBytes = total;
            downloadedBytes.set(offset);
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long start = System.nanoTime() / 1_000_000L;
            long lastReport = -REPORT_INTERVAL_MS;
            long received = 0;
            try (InputStream in = body.byteStream();
                 OutputStream out = new FileOutputStream(file, offset > 0)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    received += n;
                    long bytes = downloadedBytes.addAndGet(n);
                    if (attempt.cancelled.get() || stopRequested()) {
                        return false;
                    }
                    long now = System.nanoTime() / 1_000_000L;
                    // Throttled, but the last chunk is always reported.
                    if (now - lastReport >= REPORT_INTERVAL_MS || bytes == total) {
                        lastReport = now;
                        callback.onProgress(this, bytes, total, received * 1000L / Math.max(1L, now - start));
                    }
                }
            }
            // A cancelled call may read as a clean end of stream.
            if (attempt.cancelled.get() || stopRequested()) {
                return false;
            }
            if (total > 0 && downloadedBytes.get() < total) {
                throw new IOException("Connection closed after " + downloadedBytes.get() + " of " + total + " bytes");
            }
            return true;
        }
    }

    private void finish(TaskCallback cb, File file, boolean done, String message) {
        int outcome;
        synchronized (lock) {
            running = false;
            worker = null;
            workerThread = null;
            if (cancelled.get()) {
                outcome = 6;
            } else if (done) {
                outcome = 4;
            } else if (message == null && paused.get()) {
                outcome = 3;
                busy = true;
            } else {
                outcome = 5;
            }
            state = outcome;
        }
        // Drops an interrupt meant for this task before the pool thread runs the next one.
        Thread.interrupted();
        if (outcome == 6) {
            if (!request.resumable) {
                deleteFile();
            }
            cb.onCancel(this);
        } else if (outcome == 4) {
            cb.onComplete(this, file);
        } else if (outcome == 5) {
            cb.onFailure(this, 1002, message);
        } else {
            cb.onPause(this);
            boolean again;
            synchronized (lock) {
                busy = false;
                again = resumeRequested;
            }
            // A resume that arrived while the pause was being reported runs now.
            if (again) {
                cb.manager.resume(cb.taskId);
            }
        }
    }

    public boolean stopRequested() {
        return cancelled.get() || paused.get();
    }

    /**
     * The target file, resolved the same way the manager registered it.
     */
    public File file() {
        TaskCallback cb = callback;
        return cb == null ? null : cb.manager.resolveFile(request);
    }

    public void deleteFile() {
        File file = file();
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Forgets all progress, so the next run starts from zero.
     */
    public void reset() {
        deleteFile();
        downloadedBytes.set(0L);
        totalBytes = 0L;
    }

    /**
     * One fetch attempt. Pause and cancel set {@code cancelled}, interrupt {@code thread}, then call
     * {@link #bindThread}, which cancels the attempt's call so a blocked read returns at once.
     */
    public static final class Worker {
        public final AtomicBoolean cancelled = new AtomicBoolean();
        public volatile Thread thread;
        private Call call;

        /**
         * Binds the attempt to the calling thread; once the attempt is cancelled it unbinds the
         * thread (so no later interrupt reaches it) and cancels the call instead.
         */
        public synchronized void bindThread(Thread caller) {
            if (cancelled.get()) {
                thread = null;
                if (call != null) {
                    call.cancel();
                }
            } else {
                thread = caller;
            }
        }

        synchronized boolean open(Call call) {
            if (cancelled.get()) {
                return false;
            }
            this.call = call;
            return true;
        }
    }
}
