/*
 * Turns OkHttp call events into timings on one CallMetrics. Each start event stamps
 * System.nanoTime into a start field, and the matching end event converts the gap with
 * HttpBridge.elapsedMillis. If a stage's start event never fired, its end event measures against a
 * start of 0. The end timestamps of the request headers and body are kept for the server-wait
 * measurement, and CallMetrics.finish later fills stages whose end event never arrived.
 */
package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Request;

/**
 * OkHttp 生命周期监听器。
 * 每一个关键阶段都会把相对起点的耗时写入 {@link CallMetrics}。
 */
public final class MetricsEventListener extends okhttp3.EventListener {
    public final CallMetrics metrics;

    public MetricsEventListener(CallMetrics metrics) {
        this.metrics = metrics;
    }

    @Override
    public final void callStart(okhttp3.Call call) {
        long now = System.nanoTime();
        metrics.callStartNanos = now;
        // Measures the gap between createdAtNanos and the moment OkHttp starts the call.
        metrics.callStartDuration = HttpBridge.elapsedMillis(metrics.createdAtNanos, now);
    }

    @Override
    public final void callFailed(okhttp3.Call call, IOException ioe) {
        // A failed call still gets a total here, so finish keeps this value instead of computing
        // its own.
        metrics.totalDuration = HttpBridge.elapsedMillis(metrics.callStartNanos, System.nanoTime());
    }

    @Override
    public final void callEnd(okhttp3.Call call) {
        metrics.totalDuration = HttpBridge.elapsedMillis(metrics.callStartNanos, System.nanoTime());
    }

    @Override
    public final void dnsStart(okhttp3.Call call, String domainName) {
        metrics.dnsStartNanos = System.nanoTime();
    }

    @Override
    public final void dnsEnd(okhttp3.Call call, String domainName, List<InetAddress> inetAddressList) {
        metrics.dnsDuration = HttpBridge.elapsedMillis(metrics.dnsStartNanos, System.nanoTime());
    }

    @Override
    public final void connectStart(okhttp3.Call call, InetSocketAddress address, Proxy proxy) {
        metrics.connectStartNanos = System.nanoTime();
    }

    @Override
    public final void connectFailed(
            okhttp3.Call call,
            InetSocketAddress inetSocketAddress,
            Proxy proxy,
            okhttp3.Protocol protocol,
            IOException ioe) {
        // Failed attempts are timed too. A later connectStart overwrites the start, so the value
        // reflects the latest attempt.
        metrics.connectDuration = HttpBridge.elapsedMillis(metrics.connectStartNanos, System.nanoTime());
    }

    @Override
    public final void connectEnd(
            okhttp3.Call call,
            InetSocketAddress inetSocketAddress,
            Proxy proxy,
            okhttp3.Protocol protocol) {
        metrics.connectDuration = HttpBridge.elapsedMillis(metrics.connectStartNanos, System.nanoTime());
    }

    @Override
    public final void secureConnectStart(okhttp3.Call call) {
        metrics.secureConnectStartNanos = System.nanoTime();
    }

    @Override
    public final void secureConnectEnd(okhttp3.Call call, okhttp3.Handshake handshake) {
        metrics.secureConnectDuration = HttpBridge.elapsedMillis(metrics.secureConnectStartNanos, System.nanoTime());
    }

    @Override
    public final void connectionAcquired(okhttp3.Call call, okhttp3.Connection connection) {
        // Only a flag is kept. A reused pooled connection reaches this event without DNS or
        // connect events, which leaves those durations at -1.
        metrics.connectionAcquired = true;
    }

    @Override
    public final void requestHeadersStart(okhttp3.Call call) {
        metrics.requestHeadersStartNanos = System.nanoTime();
    }

    @Override
    public final void requestHeadersEnd(okhttp3.Call call, Request request) {
        long now = System.nanoTime();
        // Stored as the server-wait base for when the request has no body.
        metrics.requestHeadersEndNanos = now;
        metrics.requestHeadersDuration = HttpBridge.elapsedMillis(metrics.requestHeadersStartNanos, now);
    }

    @Override
    public final void requestBodyStart(okhttp3.Call call) {
        metrics.requestBodyStartNanos = System.nanoTime();
    }

    @Override
    public final void requestBodyEnd(okhttp3.Call call, long byteCount) {
        long now = System.nanoTime();
        // This is the preferred server-wait base, because waiting starts after the last request
        // byte is written.
        metrics.requestBodyEndNanos = now;
        metrics.requestBodyDuration = HttpBridge.elapsedMillis(metrics.requestBodyStartNanos, now);
    }

    @Override
    public final void responseHeadersStart(okhttp3.Call call) {
        metrics.responseHeadersStartNanos = System.nanoTime();
    }

    @Override
    public final void responseHeadersEnd(okhttp3.Call call, okhttp3.Response response) {
        long now = System.nanoTime();
        // Example: the body ended at T and the response headers end at T+300 nanoTime units, so
        // serverWaitDuration spans those 300. Here the wait ends at headers end, whereas finish
        // ends it at responseHeadersStartNanos.
        long waitBase = metrics.requestBodyEndNanos > 0
                ? metrics.requestBodyEndNanos
                : metrics.requestHeadersEndNanos;
        metrics.serverWaitDuration = HttpBridge.elapsedMillis(waitBase, now);
        metrics.responseHeadersDuration = HttpBridge.elapsedMillis(metrics.responseHeadersStartNanos, now);
    }

    @Override
    public final void responseBodyStart(okhttp3.Call call) {
        metrics.responseBodyStartNanos = System.nanoTime();
    }

    @Override
    public final void responseBodyEnd(okhttp3.Call call, long byteCount) {
        // finish has no fallback for this stage, so it stays -1 if responseBodyEnd never fires.
        metrics.responseBodyDuration =
                HttpBridge.elapsedMillis(metrics.responseBodyStartNanos, System.nanoTime());
    }
}
