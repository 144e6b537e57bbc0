package com.tapsdk.tapad.internal.runtime;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One pending asset task: its flags and whatever it is blocked on, so that {@link #cancel()} can
 * reach it. The blocking fields are published and cleared under this object's lock.
 */
public final class RequestState {
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final AtomicBoolean reported = new AtomicBoolean(false);
    public Thread worker;
    public okhttp3.Call call;
    public MediaMetadataRetriever retriever;
    public CountDownLatch latch;
    public WebView webView;

    /** Marks the task cancelled and stops what it is doing: the HTTP call, media probe, HTML wait. */
    public void cancel() {
        okhttp3.Call pendingCall;
        MediaMetadataRetriever pendingRetriever;
        CountDownLatch pendingLatch;
        WebView pendingWebView;
        synchronized (this) {
            cancelled.set(true);
            pendingCall = call;
            pendingRetriever = retriever;
            pendingLatch = latch;
            pendingWebView = webView;
            if (worker != null) {
                worker.interrupt();
            }
        }
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        if (pendingRetriever != null) {
            try {
                pendingRetriever.release();
            } catch (Exception ignored) {
            }
        }
        if (pendingLatch != null) {
            pendingLatch.countDown();
        }
        if (pendingWebView != null) {
            new Handler(Looper.getMainLooper()).post(() -> AssetLoader.releaseWebView(this, pendingWebView));
        }
    }

    public synchronized void clearWorker(Thread thread) {
        if (worker == thread) {
            worker = null;
            // A cancel's interrupt must not outlive the task on a pooled thread.
            Thread.interrupted();
        }
    }

    public synchronized void clearCall(okhttp3.Call value) {
        if (call == value) {
            call = null;
        }
    }

    public synchronized void clearRetriever(MediaMetadataRetriever value) {
        if (retriever == value) {
            retriever = null;
        }
    }

    public synchronized void clearLatch(CountDownLatch value) {
        if (latch == value) {
            latch = null;
        }
    }
}
