package com.tapsdk.tapad.internal.runtime;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ends an HTML probe: a page that finishes loading succeeds, a main-frame error fails. Either way
 * the waiting worker is released and the WebView torn down.
 */
public final class ProbeWebViewClient extends WebViewClient {
    private final AssetLoader loader;
    private final CountDownLatch done;
    private final AtomicBoolean succeeded;
    private final RequestState state;
    private final WebView webView;
    private boolean failed;

    public ProbeWebViewClient(AssetLoader loader, CountDownLatch done, AtomicBoolean succeeded,
                              RequestState state, WebView webView) {
        this.loader = loader;
        this.done = done;
        this.succeeded = succeeded;
        this.state = state;
        this.webView = webView;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request == null || request.isForMainFrame()) {
            failed = true;
            finish();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (!failed && !state.cancelled.get()) {
            succeeded.set(true);
        }
        finish();
    }

    private void finish() {
        done.countDown();
        // Destroyed after the callback returns, never from inside it.
        loader.mainHandler.post(() -> AssetLoader.releaseWebView(state, webView));
    }
}
