/*
 * Holds the timing record for one HTTP call. MetricsEventListener writes stage start timestamps
 * from System.nanoTime and per-stage durations from HttpBridge.elapsedMillis as OkHttp events
 * arrive, and finish closes the record once. Start fields stay 0 until their stage begins and
 * duration fields stay -1 until measured, and finish depends on exactly these values to decide
 * which stage is still open.
 */
package com.tapsdk.tapad.internal.runtime;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 记录一次请求在 Java runtime 层的耗时切面。
 * 这里保存的是多阶段时间戳与汇总结果。
 */
public final class CallMetrics {
    /**
     * These timestamps treat 0 as "never happened", which is why finish tests each one with > 0.
     * Every field is volatile, so a value written on one thread is visible to another thread that
     * reads it.
     */
    public volatile long createdAtNanos;
    public volatile long callStartNanos;
    public volatile long dnsStartNanos;
    public volatile long connectStartNanos;
    public volatile long secureConnectStartNanos;
    public volatile long requestHeadersStartNanos;
    public volatile long requestHeadersEndNanos;
    public volatile long requestBodyStartNanos;
    public volatile long requestBodyEndNanos;
    public volatile long responseHeadersStartNanos;
    public volatile long responseBodyStartNanos;
    public volatile boolean connectionAcquired;
    /**
     * Durations default to -1, meaning not measured. finish only fills fields that are still
     * negative, so it never overwrites values the listener already set.
     */
    public volatile long callStartDuration = -1L;
    public volatile long dnsDuration = -1L;
    public volatile long connectDuration = -1L;
    public volatile long secureConnectDuration = -1L;
    public volatile long requestHeadersDuration = -1L;
    public volatile long requestBodyDuration = -1L;
    public volatile long serverWaitDuration = -1L;
    public volatile long responseHeadersDuration = -1L;
    public volatile long responseBodyDuration = -1L;
    public volatile long elapsedNanos = -1L;
    public volatile long connectionSetupDuration = -1L;
    public volatile long fullDuration = -1L;
    public volatile long totalDuration = -1L;
    /**
     * Guards finish so that its body runs at most once.
     */
    public final AtomicBoolean finished = new AtomicBoolean(false);

    public CallMetrics(int requestId, String operation) {
    }

    public final void finish(String error) {
        // Only the first caller flips the flag. Later or concurrent callers return at once, so no
        // duration is filled twice.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        long endedAt = System.nanoTime();
        // Keeps the total that callEnd or callFailed already set; otherwise it measures from call
        // start to now.
        if (totalDuration < 0) {
            totalDuration = HttpBridge.elapsedMillis(callStartNanos, endedAt);
        }
        // 某些路径没有完整事件，这里按最后到达的阶段补齐一次耗时。
        if (responseHeadersStartNanos > 0 && responseHeadersDuration < 0) {
            // Only one branch of this chain runs: the first stage, checked from latest to
            // earliest, that has a start but no duration.
            responseHeadersDuration = HttpBridge.elapsedMillis(responseHeadersStartNanos, endedAt);
            // Server wait runs from the end of the request body, or from the end of the headers
            // when no body was sent (requestBodyEndNanos is still 0), up to the moment response
            // headers began.
            long waitStart = requestBodyEndNanos > 0 ? requestBodyEndNanos : requestHeadersEndNanos;
            serverWaitDuration = HttpBridge.elapsedMillis(waitStart, responseHeadersStartNanos);
        } else if (requestBodyStartNanos > 0 && requestBodyDuration < 0) {
            requestBodyDuration = HttpBridge.elapsedMillis(requestBodyStartNanos, endedAt);
        } else if (requestHeadersStartNanos > 0 && requestHeadersDuration < 0) {
            // Example: the request headers started, but the call died before any body or response.
            // The response and body start fields are 0, so this branch charges the headers stage
            // from its start to endedAt.
            requestHeadersDuration = HttpBridge.elapsedMillis(requestHeadersStartNanos, endedAt);
        } else if (secureConnectStartNanos > 0 && secureConnectDuration < 0) {
            secureConnectDuration = HttpBridge.elapsedMillis(secureConnectStartNanos, endedAt);
        } else if (connectStartNanos > 0 && connectDuration < 0) {
            connectDuration = HttpBridge.elapsedMillis(connectStartNanos, endedAt);
        } else if (dnsStartNanos > 0 && dnsDuration < 0) {
            dnsDuration = HttpBridge.elapsedMillis(dnsStartNanos, endedAt);
        }
    }
}
