/*
 * Loads one route inside a scheduler request. deliverValue records a token and starts the adapter
 * load on the adapter executor. The adapter's results are posted to the main thread, where loaded
 * and failed compare the result's token with the current one. A matching result from an active
 * executor clears the token and is reported to native as a load fact, and a loaded candidate joins
 * the executor's candidates. Each accepted result then drains ready requests. deliverSignal and
 * release clear the token, so any later result is stale.
 */
package com.tapsdk.tapad.group;

import android.content.Context;

import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.ads.MediationCandidate;

import java.nio.charset.StandardCharsets;

/**
 * Loads one route through the adapter bridge when the scheduler asks (type 2), and reports the
 * result back as an adapter load fact. A cancel signal (type 3) or the end of the request makes a
 * late result stale: it is destroyed instead.
 */
final class LoadRoute implements SchedulerRoute {
    /**
     * These go to loadAdapterFact: the owner is always a route, and the fact kind tells loaded
     * from failed.
     */
    static final int OWNER_ROUTE = 1;
    static final int FACT_LOADED = 1;
    static final int FACT_FAILED = 2;

    final RequestExecutor executor;
    final Context context;
    final AdType type;
    final RouteConfig route;
    final DirichletAdRequest request;
    /** Token of the load in flight, 0 when none; main thread only. */
    long token;

    LoadRoute(RequestExecutor executor, Context context, AdType type, RouteConfig route, DirichletAdRequest request) {
        this.executor = executor;
        this.context = context;
        this.type = type;
        this.route = route;
        this.request = request;
    }

    /**
     * The callback captures this token, so each result is matched to its own load; a later
     * deliverValue overwrites the field and makes earlier loads stale.
     */
    void deliverValue(long token, long argument) {
        this.token = token;
        AdapterLoadCallback callback = new AdapterLoadCallback() {
            @Override
            public void onLoaded(Object candidate) {
                SchedulerNativeBridge.postToMain(() -> loaded(token, (MediationCandidate) candidate));
            }

            @Override
            public void onFailed(int code, String message) {
                SchedulerNativeBridge.postToMain(() -> failed(token, code, message));
            }
        };
        // Reflection and the adapter's own load run on the adapter threads.
        DirichletAdapterBridge.adapterExecutor.execute(() -> {
            try {
                DirichletAdapterBridge.loadAdapter(type, route.adapterClass).load(context, route, request, callback);
            } catch (Throwable t) {
                // A failure to resolve or start the adapter takes the same failed path as an
                // adapter error, with code -1.
                callback.onFailed(-1, RequestExecutor.describeFailure("adapter_unavailable", t));
            }
        });
    }

    void deliverSignal(long token) {
        // Only a signal for the load in flight clears it; a signal carrying an older token leaves
        // a newer load alone.
        if (this.token == token) this.token = 0;
    }

    @Override
    public void release() {
        token = 0;
    }

    private void loaded(long loadToken, MediationCandidate candidate) {
        if (loadToken != token || !executor.active) {
            // Nothing else holds a stale candidate, so it is destroyed here.
            candidate.destroy();
            return;
        }
        token = 0;
        executor.candidates.add(candidate);
        // A load reports value 1 and the candidate's handle as metadata; a failure reports the
        // adapter's code and message instead.
        report(loadToken, FACT_LOADED, 1, candidate.handle);
        // report may already have failed the executor with fact_rejected, so activity is checked
        // again before the current candidate count is confirmed.
        if (executor.active) {
            SchedulerNativeBridge.confirmCandidates(executor.handle, executor.kind, executor.candidates.entries.size());
        }
        SchedulerNativeBridge.drainReadyRequests();
    }

    private void failed(long loadToken, int code, String message) {
        if (loadToken != token || !executor.active) return;
        token = 0;
        // A null message becomes empty, so the getBytes call in report cannot throw.
        report(loadToken, FACT_FAILED, code, message == null ? "" : message);
        SchedulerNativeBridge.drainReadyRequests();
    }

    private void report(long loadToken, int kind, long value, String metadata) {
        byte[] ack = null;
        try {
            ack = SchedulerNativeBridge.loadAdapterFact(executor.handle, loadToken, OWNER_ROUTE, kind, value,
                    metadata.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
        }
        // A thrown error and a null reply both count as rejection and fail the whole request.
        if (ack == null) executor.fail("fact_rejected");
    }
}
