/*
 * Connects Android ad requests to a core module that manages mediation pools. Each public show or
 * notify method moves its work onto the runtime thread through runOnRuntime. There it opens or
 * reuses a pool keyed by space id and format, and sends the core a JSON input tagged with an API
 * code. The core answers with a "commands" array, and processCommands turns each command into
 * platform work: starting loader requests, scheduling wake timers, delivering leased ad objects to
 * callbacks, failing requests and releasing objects. Listener callbacks, ad destruction and
 * delivery tasks are posted to the main looper. closePool tears a pool down: it cancels timers,
 * fails pending callbacks and destroys pooled objects.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;
import com.tapsdk.tapad.internal.observability.EventReporter;
import com.tapsdk.tapad.internal.platform.ScreenMonitor;
import com.tapsdk.tapad.internal.runtime.CoreResponse;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationPoolCoreBridge;
import com.tapsdk.tapad.internal.runtime.WasmModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Platform shell for the pool-owned Mediation auto lifecycle.
 */
final class MediationAutoPoolShell {

    /**
     * Operation codes passed as the third argument of MediationPoolCoreBridge.call. Each send
     * picks one; for example, openPool uses API_OPEN_POOL and closePool uses API_CLOSE_POOL.
     */
    private static final int API_OPEN_POOL = 1;
    private static final int API_SHOW_REWARD = 4;
    private static final int API_LOAD_TERMINAL = 5;
    private static final int API_LOAD_RESULT = 6;
    private static final int API_VIEW_EVENT = 8;
    private static final int API_FOREGROUND = 9;
    private static final int API_CLOSE_POOL = 12;

    /**
     * Shared by all instances so that each shell gets a distinct scopeId: the first shell built is
     * "android-1" and the second is "android-2".
     */
    public static final AtomicLong scopeCounter = new AtomicLong();

    /**
     * Held weakly so the shell does not keep its context alive. isProviderReady reports false once
     * the reference is cleared.
     */
    public final WeakReference<Context> contextRef;
    public final AdLoader loader;
    /**
     * Sent as scope_id in every pool-open input built by openPool.
     */
    public final String scopeId = "android-" + scopeCounter.incrementAndGet();
    /**
     * Main-looper handler used for listener callbacks, delivery tasks and ad destruction, so none
     * of these run on the runtime thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds one pool per space id and format. openPool replaces an entry when the core returns a
     * different pool id or module, and closePool removes it. The map has no locking; the shown
     * callers reach it through tasks run by runOnRuntime.
     */
    public final HashMap<PoolKey, MediationPool> pools = new HashMap<>();

    /**
     * Registers only a weak reference with ScheduleSource, so that registration does not keep the
     * shell alive.
     */
    public MediationAutoPoolShell(Context context, AdLoader loader) {
            this.contextRef = new WeakReference<>(context);
            this.loader = loader;
            ScheduleSource.INSTANCE.shells.add(new WeakReference<>(this));
    }

    /**
     * Returns silently when the request, context or container is missing. The pool is opened on
     * the runtime thread, but the BannerSlot is built and attached on the main thread. If the
     * runtime rejects the task or the core refuses the pool, the listener gets error 200003 on the
     * main thread.
     */
    public final void showBanner(DirichletAdRequest request, DirichletAdNative.BannerAutoAdListener listener, Context bannerContext, ViewGroup container) {
            if (request == null || bannerContext == null || container == null) return;
            boolean posted = runOnRuntime(() -> {
                MediationPool pool = openPool("banner", request, true);
                if (pool == null) {
                    mainHandler.post(() -> reportNoFillToBanner(listener));
                    return;
                }
                mainHandler.post(() -> new BannerSlot(this, pool, request, bannerContext, container, listener).attach());
            });
            if (!posted) {
                mainHandler.post(() -> reportNoFillToBanner(listener));
            }
    }

    /**
     * The listener is wrapped in an InterstitialCallback first, so both failure paths and the
     * core-driven path share one callback. completeLoad hands that callback to processCommands,
     * where a request_opened command binds it to a request token.
     */
    public final void showInterstitial(DirichletAdRequest request, Activity activity, DirichletAdNative.InterstitialAutoAdListener listener) {
            if (request == null || activity == null) return;
            BannerLoadCallback callback = new InterstitialCallback(this, activity, listener);
            if (!runOnRuntime(() -> {
                MediationPool pool = openPool("interstitial", request, true);
                if (pool == null) {
                    notifyFailure(callback, 200003, "无填充");
                    return;
                }
                completeLoad(pool, request, callback);
            })) {
                notifyFailure(callback, 200003, "无填充");
            }
    }

    /**
     * Same flow as showInterstitial, but under the "reward" format key with a RewardCallback
     * wrapper.
     */
    public final void showRewardVideo(DirichletAdRequest request, Activity activity, DirichletAdNative.RewardVideoAutoAdListener listener) {
            if (request == null || activity == null) return;
            BannerLoadCallback callback = new RewardCallback(this, activity, listener);
            if (!runOnRuntime(() -> {
                MediationPool pool = openPool("reward", request, true);
                if (pool == null) {
                    notifyFailure(callback, 200003, "无填充");
                    return;
                }
                completeLoad(pool, request, callback);
            })) {
                notifyFailure(callback, 200003, "无填充");
            }
    }

    /**
     * Unlike the other show methods, a null container is reported to the listener synchronously
     * with CONTAINER_NULL, before any runtime hop. A null request after that returns without
     * notifying anyone.
     */
    public final void showSplash(DirichletAdRequest request, ViewGroup container, DirichletAdNative.SplashAutoAdListener listener) {
        if (container == null) {
            ErrorCodeEnum error = ErrorCodeEnum.CONTAINER_NULL;
            if (listener != null) listener.onError(error.getCode(), error.getDesc());
            return;
        }
        if (request == null) return;
        BannerLoadCallback callback = new SplashCallback(this, container, listener);
        if (!runOnRuntime(() -> {
            MediationPool pool = openPool("splash", request, true);
            if (pool == null) {
                notifyFailure(callback, 200003, "无填充");
                return;
            }
            completeLoad(pool, request, callback);
        })) {
            notifyFailure(callback, 200003, "无填充");
        }
    }

    /**
     * Reports event 4 on the calling thread, then asks for a reward load on the runtime with no
     * callback. The boolean from runOnRuntime is not checked here.
     */
    public final void showRewardFromForeground(DirichletAdRequest request) {
            if (request == null) return;
            HashMap<String, Object> map = new HashMap<>();
            map.put("ad_space_id", request.spaceId);
            map.put("ad_space_type", AdType.RewardedAd);
            EventReporter.report(4, map);
            runOnRuntime(() -> loadReward(request));
    }

    public final void notifyForegroundChanged(MediationPool pool, boolean foreground) {
            runOnRuntime(() -> notifyForeground(pool, foreground));
    }

    public final void notifyAllForegroundChanged(boolean foreground) {
            runOnRuntime(() -> notifyAllForeground(foreground));
    }

    /**
     * Runs on the runtime thread and reports the failure with providerError true. The failures
     * that processCommands raises itself pass false.
     */
    public final void failLoad(MediationPool pool, long loadToken, int errorCode, String errorMessage) {
            runOnRuntime(() -> sendLoadFailure(pool, loadToken, errorCode, errorMessage, true));
    }

    /**
     * onAcknowledged is posted to the main thread only when the core answers with a lease_ack
     * matching this handle, lease id and event. In every other case it never runs.
     */
    public final void ackLeaseThen(MediationPool pool, long handle, long leaseId, String event, boolean providerValid, Runnable onAcknowledged) {
            runOnRuntime(() -> {
                if (sendLeaseEvent(pool, handle, leaseId, event, providerValid) && onAcknowledged != null) {
                    mainHandler.post(onAcknowledged);
                }
            });
    }

    /**
     * Registration and reporting happen on the runtime thread through sendLoadSuccess.
     */
    public final void deliverObject(MediationPool pool, long loadToken, Object adObject) {
            if (runOnRuntime(() -> sendLoadSuccess(pool, loadToken, adObject))) {
                return;
            }
            // The runtime did not accept the task, so the loaded ad is discarded.
            mainHandler.post(() -> destroyAd(adObject));
    }

    /**
     * Opens the pool with autoInstall false, so explicit_auto is false. It then sends
     * API_SHOW_REWARD carrying the load request, with no callback to bind to a request_opened
     * command.
     */
    public final void loadReward(DirichletAdRequest request) {
            MediationPool pool = openPool("reward", request, false);
            if (pool == null) return;
            JSONObject input = poolStateJson(pool);
            jsonPut(input, "load_request", requestToJson(request));
            trySendCommand(pool, API_SHOW_REWARD, input, null);
    }

    /**
     * Skips null or closed pools. It sends the foreground flag together with a snapshot of every
     * pooled object.
     */
    public final void notifyForeground(MediationPool pool, boolean foreground) {
            if (pool == null || pool.closed.get()) return;
            JSONObject input = poolStateJson(pool);
            jsonPut(input, "foreground", foreground);
            jsonPut(input, "objects", objectsJson(pool));
            trySendCommand(pool, API_FOREGROUND, input, null);
    }

    public final void notifyAllForeground(boolean foreground) {
            // Iterates over a copy because notifyForeground can reach closePool through
            // sendToCore's error handling, and closePool removes entries from pools.
            for (MediationPool pool : new ArrayList<>(pools.values())) {
                notifyForeground(pool, foreground);
            }
    }

    public final void closePool(MediationPool pool) {
            // compareAndSet makes closing happen once; a second call, or a call on an already
            // closed pool, returns at once.
            if (pool == null || !pool.closed.compareAndSet(false, true)) return;
            // Removes the key only if it still maps to this pool, so a newer pool stored under the
            // same key is left in place.
            if (pools.get(pool.key) == pool) pools.remove(pool.key);
            // Cancels pending wake tasks so that no LoadTimeoutTask fires for a closed pool.
            for (Runnable scheduled : pool.timeouts.values()) {
                SchedulerNativeBridge.cancelCallback(scheduled);
            }
            pool.timeouts.clear();
            // The closed flag is already set, so this path calls the bridge directly; sendToCore
            // would return null for a closed pool.
            JSONObject destroyInput = poolStateJson(pool);
            jsonPut(destroyInput, "pool_id", pool.corePoolId);
            CoreResponse destroyResponse = MediationPoolCoreBridge.call(pool.wasmModule, destroyInput, API_CLOSE_POOL);
            // Commands returned by the close are still processed. Because the pool is already
            // closed, wake commands among them schedule nothing.
            if (destroyResponse.code > 0 && destroyResponse.payload != null) {
                processCommands(pool, destroyResponse.payload.optJSONArray("commands"), null);
            }
            // Each callback still waiting on this pool fails with 200003 on the main thread. The
            // loop walks a copy before the map is cleared.
            for (BannerLoadCallback callback : new ArrayList<>(pool.callbacks.values())) {
                notifyFailure(callback, 200003, "无填充");
            }
            pool.callbacks.clear();
            // Every pooled object is removed together with its lease and destroyed on the main
            // thread. references is cleared so sendLoadSuccess cannot revive an id from this pool.
            for (PooledObject object : new ArrayList<>(pool.objects.values())) {
                PooledObject active = pool.objects.remove(object.id);
                pool.leases.remove(object.id);
                if (active != null) mainHandler.post(new DestroyObjectTask(active));
            }
            pool.references.clear();
    }

    /**
     * Builds the open input with loading_enabled false and the current provider and foreground
     * state, then asks the core for a pool id. It returns null on a non-positive code, a missing
     * payload or a pool_id of 0 or less. An existing pool is reused only if it is open and has the
     * same core id and the same module instance. For example, if the stored pool has id 7 and the
     * core now returns 8, pool 7 is closed (its callbacks fail and its objects are destroyed) and
     * pool 8 takes the key.
     */
    public final MediationPool openPool(String spaceType, DirichletAdRequest request, boolean autoInstall) {
            PoolKey key = new PoolKey(request.spaceId, spaceType);
            JSONObject openInput = new JSONObject();
            jsonPut(openInput, "platform", "android");
            jsonPut(openInput, "control_scope", "current");
            jsonPut(openInput, "space_id", String.valueOf(request.spaceId));
            jsonPut(openInput, "format", spaceType);
            jsonPut(openInput, "scope_id", scopeId);
            jsonPut(openInput, "mode", "auto");
            jsonPut(openInput, "explicit_auto", autoInstall);
            jsonPut(openInput, "loading_enabled", false);
            jsonPut(openInput, "provider_ready", isProviderReady());
            // Defaults to foreground when ScreenMonitor cannot be read.
            boolean foreground = true;
            try {
                foreground = ScreenMonitor.INSTANCE.foreground.get();
            } catch (Throwable ignored) {
            }
            jsonPut(openInput, "foreground", foreground);
            jsonPut(openInput, "load_request", requestToJson(request));
            jsonPut(openInput, "now_ms", SystemClock.elapsedRealtime());
            // A failed module load yields null, which is still passed to the bridge; a
            // non-positive code then makes openPool return null.
            WasmModule module = loadWasmOrNull("core");
            CoreResponse response = MediationPoolCoreBridge.call(module, openInput, API_OPEN_POOL);
            // The open response's commands are applied only after the pool is stored, so load and
            // wake commands act on the pool that callers receive.
            if (response.code <= 0 || response.payload == null) return null;
            long corePoolId = response.payload.optLong("pool_id", 0L);
            if (corePoolId <= 0) return null;
            MediationPool pool = pools.get(key);
            if (pool == null || pool.closed.get() || pool.corePoolId != corePoolId || pool.wasmModule != module) {
                if (pool != null) closePool(pool);
                pool = new MediationPool(key, corePoolId, module);
                pools.put(key, pool);
            }
            processCommands(pool, response.payload.optJSONArray("commands"), null);
            return pool;
    }

    /**
     * Writes the same keys that processCommands reads back when it rebuilds a load request.
     * space_id is not written here; processCommands takes it from the core's load command.
     */
    public static JSONObject requestToJson(DirichletAdRequest request) {
            JSONObject out = new JSONObject();
            if (request == null) return out;
            jsonPut(out, "query", request.query);
            jsonPut(out, "reward_user_id", request.userId);
            jsonPut(out, "reward_extra", request.extra1);
            jsonPut(out, "reward_name", request.rewardName);
            jsonPut(out, "reward_amount", request.rewardAmount);
            jsonPut(out, "accepted_width", request.expressViewAcceptedWidth);
            jsonPut(out, "accepted_height", request.expressViewAcceptedHeight);
            jsonPut(out, "accepted_image_width", request.expressImageAcceptedWidth);
            jsonPut(out, "accepted_image_height", request.expressImageAcceptedHeight);
            jsonPut(out, "mina_id", request.minaId);
            jsonPut(out, "slide_interval_seconds", request.slideInternal);
            return out;
    }

    /**
     * Sends API_LOAD_TERMINAL with a snapshot of the pooled objects and passes the callback as the
     * pending one. If the send fails because the pool is closed or the core returns an error, the
     * callback gets 200003.
     */
    public final void completeLoad(MediationPool pool, DirichletAdRequest request, BannerLoadCallback callback) {
            JSONObject input = poolStateJson(pool);
            JSONArray objects = new JSONArray();
            for (PooledObject entry : pool.objects.values()) {
                objects.put(entry.toJson());
            }
            jsonPut(input, "objects", objects);
            jsonPut(input, "load_request", requestToJson(request));
            if (!trySendCommand(pool, API_LOAD_TERMINAL, input, callback)) {
                    notifyFailure(callback, 200003, "无填充");
            }
    }

    /**
     * Works in two passes. The first pass binds the pending callback to the first request_opened
     * command with a positive token, and only that one; later request_opened commands are skipped.
     * For example, [request_opened 5, request_opened 6] with callback C gives callbacks {5: C}.
     * Binding first lets a deliver or terminal command for token 5 find C even when it appears
     * earlier in the same array.
     */
    public final void processCommands(MediationPool pool, JSONArray commands, BannerLoadCallback pendingCallback) {
            if (commands == null) return;
            BannerLoadCallback openedCallback = pendingCallback;
            for (int i = 0; i < commands.length(); i++) {
                JSONObject command = commands.optJSONObject(i);
                if (command == null || !"request_opened".equals(command.optString("kind"))) continue;
                long requestToken = command.optLong("request_token", 0L);
                if (requestToken <= 0 || openedCallback == null) continue;
                pool.callbacks.put(requestToken, openedCallback);
                openedCallback = null;
            }
            for (int i = 0; i < commands.length(); i++) {
                JSONObject command = commands.optJSONObject(i);
                if (command == null) continue;
                String kind = command.optString("kind", "");
                // A load request is rebuilt only when the core's space_id is positive and equals
                // the pool's own. Missing fields fall back to defaults: -1 for sizes and 30 for
                // the slide interval.
                if ("load".equals(kind)) {
                    long loadToken = command.optLong("load_token", 0L);
                    DirichletAdRequest loadRequest = null;
                    JSONObject requestJson = command.optJSONObject("load_request");
                    if (pool != null && requestJson != null) {
                        long requestSpaceId = requestJson.optLong("space_id", 0L);
                        if (requestSpaceId > 0 && requestSpaceId == pool.key.spaceId) {
                            loadRequest = new DirichletAdRequest.Builder()
                                    .withSpaceId(requestSpaceId)
                                    .withQuery(requestJson.optString("query", ""))
                                    .withUserId(requestJson.optString("reward_user_id", ""))
                                    .withExtra1(requestJson.optString("reward_extra", ""))
                                    .withRewardName(requestJson.optString("reward_name", ""))
                                    .withRewardAmount(requestJson.optInt("reward_amount", 0))
                                    .withExpressViewAcceptedSize(
                                            requestJson.optInt("accepted_width", -1),
                                            requestJson.optInt("accepted_height", -1)
                                    )
                                    .withExpressImageAcceptedSize(
                                            requestJson.optInt("accepted_image_width", -1),
                                            requestJson.optInt("accepted_image_height", -1)
                                    )
                                    .withMinaId(requestJson.optLong("mina_id", 0L))
                                    .withSlideInternal(requestJson.optInt("slide_interval_seconds", 30))
                                    .build();
                        }
                    }
                    String spaceType = pool.key.spaceType;
                    // A missing token or an unusable request is reported back as a load failure
                    // with providerError false, so the core's load token is not left waiting.
                    if (loadToken <= 0 || loadRequest == null) {
                        sendLoadFailure(pool, loadToken, -1, "missing mechanical request", false);
                        continue;
                    }
                    // Each load gets a forwarder built from this shell, the pool and the core's
                    // load token, chosen by the pool's format.
                    if ("reward".equals(spaceType)) {
                        loader.load(AdType.RewardedAd, loadRequest,
                                new RewardVideoLoadAdapter(new RewardVideoAdForwarder(this, pool, loadToken)));
                    } else if ("banner".equals(spaceType)) {
                        loader.load(AdType.Banner, loadRequest,
                                new BannerLoadAdapter(new BannerAdForwarder(this, pool, loadToken)));
                    } else if ("interstitial".equals(spaceType)) {
                        loader.load(AdType.InterstitialAd, loadRequest,
                                new InterstitialLoadAdapter(new InterstitialAdForwarder(this, pool, loadToken)));
                    } else if ("splash".equals(spaceType)) {
                        loader.load(AdType.SplashAd, loadRequest,
                                new SplashLoadAdapter(new SplashAdForwarder(this, pool, loadToken)));
                    } else {
                        sendLoadFailure(pool, loadToken, -1, "unsupported ad format", false);
                    }
                } else if ("wake".equals(kind)) {
                    // at_ms is on the elapsedRealtime clock and defaults to now. putIfAbsent keeps
                    // one task per timestamp. The delay is then moved onto the uptimeMillis base
                    // for scheduleAt. For example, at_ms 10500 with elapsed time 10000 gives a 500
                    // ms delay; a past time gives 0. If scheduling returns null, the entry is
                    // dropped so a later wake for the same time can try again.
                    long atMs = command.optLong("at_ms", SystemClock.elapsedRealtime());
                    if (atMs > 0 && !pool.closed.get()) {
                        LoadTimeoutTask timeout = new LoadTimeoutTask(this, pool, atMs);
                        if (pool.timeouts.putIfAbsent(atMs, timeout) == null) {
                            long delay = Math.max(0, atMs - SystemClock.elapsedRealtime());
                            Object handle = SchedulerNativeBridge.scheduleAt(timeout, SystemClock.uptimeMillis() + delay);
                            if (handle == null) {
                                pool.timeouts.remove(atMs, timeout);
                            }
                        }
                    }
                } else if ("deliver".equals(kind)) {
                    // The callback is removed here, so each request token is delivered or failed
                    // at most once. refresh_delay_ms below 0 is clamped to 0.
                    long requestToken = command.optLong("request_token", 0L);
                    long handle = command.optLong("handle", 0L);
                    long leaseId = command.optLong("lease_id", 0L);
                    long refreshDelay = Math.max(0L, command.optLong("refresh_delay_ms", 0L));
                    BannerLoadCallback callback = pool.callbacks.remove(requestToken);
                    PooledObject object = pool.objects.get(handle);
                    // If the callback or the object is gone, the lease is evicted with
                    // providerValid false. A surviving callback gets error 200004 instead of an
                    // ad.
                    if (callback == null || object == null) {
                        sendLeaseEvent(pool, handle, leaseId, "evict", false);
                        if (callback != null) {
                            notifyFailure(callback, 200004, "广告已失效");
                        }
                        continue;
                    }
                    // The lease is stored before the delivery task is posted, so isLeaseCurrent
                    // already sees it on the main thread. A later deliver for the same handle
                    // replaces it and makes this one stale.
                    Lease lease = new Lease(pool, handle, leaseId, refreshDelay);
                    pool.leases.put(handle, lease);
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("ad_space_id", pool.key.spaceId);
                    map.put("ad_space_type", pool.key.spaceType);
                    map.put("ad_track_id", object.trackId);
                    // Only the known load_source values and a boolean is_first are copied into the
                    // event 1 report.
                    String loadSource = command.optString("load_source", "");
                    if ("cache".equals(loadSource) || "network".equals(loadSource)) {
                        map.put("load_source", loadSource);
                    }
                    if (command.opt("is_first") instanceof Boolean) {
                        map.put("is_first", command.opt("is_first"));
                    }
                    EventReporter.report(1, map);
                    mainHandler.post(new DeliverTask(this, pool, handle, lease, requestToken, callback, object, leaseId));
                } else if ("terminal".equals(kind)) {
                    handleTerminal(pool, command);
                } else if ("release".equals(kind)) {
                     // Removes the object and its lease. Event 27 is reported only for the
                     // provider_invalid or ttl_expired reasons, and the object is destroyed on the
                     // main thread. An unknown handle does nothing.
                     long handle = command.optLong("handle", 0L);
                     String reason = command.optString("reason", "release");
                     PooledObject removed = pool.objects.remove(handle);
                     pool.leases.remove(handle);
                     if (removed != null) {
                        if ("provider_invalid".equals(reason) || "ttl_expired".equals(reason)) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("ad_space_id", pool.key.spaceId);
                            map.put("ad_space_type", pool.key.spaceType);
                            map.put("ad_track_id", removed.trackId);
                            EventReporter.report(27, map);
                        }
                        mainHandler.post(new DestroyObjectTask(removed));
                    }
                }
            }
    }

    /**
     * Takes the callback off the map first, so a canceled outcome drops it without any
     * notification. The code defaults to 200003. The default message applies only when the key is
     * absent, so a present but empty message stays empty. A negative refresh delay becomes 0
     * before onFailDelayed runs on the main thread.
     */
    public final void handleTerminal(MediationPool pool, JSONObject command) {
        long requestToken = command.optLong("request_token", 0L);
        BannerLoadCallback callback = pool.callbacks.remove(requestToken);
        String outcome = command.optString("outcome");
        if (callback == null || "canceled".equals(outcome)) return;
        int code = command.optInt("public_error_code", 200003);
        String message = command.has("public_error_message")
                ? command.optString("public_error_message", "")
                : "无填充";
        long refreshDelay = Math.max(0L, command.optLong("refresh_delay_ms", 0L));
        mainHandler.post(() -> callback.onFailDelayed(code, message, refreshDelay));
    }

    /**
     * Returns true only when a lease_ack in the response matches the handle, lease id and event.
     * For any event other than "shown", the stored lease is dropped only if it belongs to this
     * pool and lease id, so a newer lease for the same handle survives. A closed pool or a core
     * error gives a null response and false.
     */
    public final boolean sendLeaseEvent(MediationPool pool, long handle, long leaseId, String event, boolean providerValid) {
            JSONObject input = poolStateJson(pool);
            jsonPut(input, "handle", handle);
            jsonPut(input, "lease_id", leaseId);
            jsonPut(input, "event", event);
            jsonPut(input, "provider_valid", providerValid);
            CoreResponse response = sendToCore(pool, API_VIEW_EVENT, input, null);
            JSONArray commands = response == null ? null : response.payload.optJSONArray("commands");
            if (commands == null) return false;
            for (int i = 0; i < commands.length(); i++) {
                JSONObject command = commands.optJSONObject(i);
                if (command != null && "lease_ack".equals(command.optString("kind"))
                        && handle == command.optLong("handle") && leaseId == command.optLong("lease_id")
                        && event.equals(command.optString("event"))) {
                    if (!"shown".equals(event)) {
                        Lease stored = pool.leases.get(handle);
                        if (stored != null && stored.pool == pool && stored.leaseId == leaseId) {
                            pool.leases.remove(handle, stored);
                        }
                    }
                    return true;
                }
            }
            return false;
    }

    /**
     * Walks the ContextWrapper chain looking for an Activity. A non-Activity context counts as
     * ready, while a cleared reference or any exception counts as not ready.
     */
    public final boolean isProviderReady() {
            try {
                Context context = contextRef.get();
                if (context == null) return false;
                Activity activity = null;
                Context current = context;
                while (current instanceof ContextWrapper) {
                    if (current instanceof Activity) {
                        activity = (Activity) current;
                        break;
                    }
                    current = ((ContextWrapper) current).getBaseContext();
                }
                return activity == null || !com.tapsdk.tapad.internal.utils.ActivityUtils.isUnavailable(activity);
            } catch (Throwable ignored) {
                return false;
            }
    }

    /**
     * Stamps pool_id and a fresh now_ms, overwriting the values from poolStateJson, and returns
     * null for a null or closed pool. Codes from -9811 to -9817 also close the pool: -9813 closes
     * it, while -9818 or -1 only return null. Commands are applied before the response is
     * returned, so a caller such as sendLeaseEvent inspects commands that have already run.
     */
    public final CoreResponse sendToCore(MediationPool pool, int apiCode, JSONObject input, BannerLoadCallback pendingCallback) {
            if (pool == null || pool.closed.get()) return null;
            jsonPut(input, "pool_id", pool.corePoolId);
            jsonPut(input, "now_ms", SystemClock.elapsedRealtime());
            CoreResponse response = MediationPoolCoreBridge.call(pool.wasmModule, input, apiCode);
            if (response.code <= 0 || response.payload == null) {
                if (response.code <= -9811 && response.code >= -9817) closePool(pool);
                return null;
            }
            JSONArray commands = response.payload.optJSONArray("commands");
            processCommands(pool, commands, pendingCallback);
            return response;
    }

    public final boolean trySendCommand(MediationPool pool, int apiCode, JSONObject input, BannerLoadCallback pendingCallback) {
            return sendToCore(pool, apiCode, input, pendingCallback) != null;
    }

    /**
     * Base input for most sends. provider_ready is re-evaluated on each call rather than cached.
     */
    public final JSONObject poolStateJson(MediationPool pool) {
            JSONObject input = new JSONObject();
            jsonPut(input, "pool_id", pool.corePoolId);
            jsonPut(input, "now_ms", SystemClock.elapsedRealtime());
            jsonPut(input, "provider_ready", isProviderReady());
            return input;
    }

    /**
     * Same object snapshot that completeLoad builds inline.
     */
    private JSONArray objectsJson(MediationPool pool) {
            JSONArray objects = new JSONArray();
            for (PooledObject entry : pool.objects.values()) {
                objects.put(entry.toJson());
            }
            return objects;
    }

    /**
     * Failures always carry an empty objects array, and a null message is sent as an empty string.
     */
    public final void sendLoadFailure(MediationPool pool, long loadToken, int errorCode, String errorMessage, boolean providerError) {
        JSONObject request = poolStateJson(pool);
        jsonPut(request, "load_token", loadToken);
        jsonPut(request, "status", "failure");
        jsonPut(request, "error_code", errorCode);
        jsonPut(request, "error_message", errorMessage == null ? "" : errorMessage);
        jsonPut(request, "provider_error", providerError);
        jsonPut(request, "objects", new JSONArray());
        trySendCommand(pool, API_LOAD_RESULT, request, null);
    }

    /**
     * Registers the object before reporting success. references is scanned from newest to oldest,
     * pruning entries whose target has been collected. A match still in objects is reused (created
     * false). A match that was released is revived under its old id (created true). No match gets
     * a fresh id from nextObjectId. If the core rejects the result, only created entries are
     * removed and destroyed; a reused entry stays pooled.
     */
    public final void sendLoadSuccess(MediationPool pool, long loadToken, Object targetObject) {
        if (targetObject == null) {
            sendLoadFailure(pool, loadToken, -1, "null provider object", false);
            return;
        }
        ObjectResult registered = null;
        // Scanning backwards means remove(index) shifts only entries that have already been
        // visited.
        int reusableIndex = pool.references.size() - 1;
        while (reusableIndex >= 0) {
            ObjectRef ref = pool.references.get(reusableIndex);
            Object value = ref.targetRef.get();
            if (value == null) {
                pool.references.remove(reusableIndex);
            } else if (value == targetObject) {
                PooledObject existing = pool.objects.get(ref.id);
                if (existing != null) {
                    registered = new ObjectResult(existing, false);
                    break;
                }
                // A released entry whose object came back is stored again under its old id.
                PooledObject revived = new PooledObject(ref.id, targetObject, trackIdOf(targetObject));
                pool.objects.put(ref.id, revived);
                registered = new ObjectResult(revived, true);
                break;
            }
            reusableIndex--;
        }
        // A negative index means no live reference matched, so a new id and reference are added.
        if (reusableIndex < 0) {
            long id = pool.nextObjectId.incrementAndGet();
            PooledObject entry = new PooledObject(id, targetObject, trackIdOf(targetObject));
            pool.references.add(new ObjectRef(id, targetObject));
            pool.objects.put(id, entry);
            registered = new ObjectResult(entry, true);
        }
        PooledObject object = registered.object;
        JSONObject request = poolStateJson(pool);
        jsonPut(request, "load_token", loadToken);
        jsonPut(request, "status", "success");
        JSONArray objects = new JSONArray();
        objects.put(object.toJson());
        jsonPut(request, "objects", objects);
        if (!trySendCommand(pool, API_LOAD_RESULT, request, null)) {
            PooledObject removed = null;
            if (registered.created) {
                removed = pool.objects.remove(object.id);
            }
            if (removed != null) mainHandler.post(new DestroyObjectTask(removed));
        }
    }

    /**
     * A null callback is ignored. Otherwise the failure is always posted to the main thread,
     * whatever thread calls this.
     */
    public final void notifyFailure(BannerLoadCallback callback, int errorCode, String errorMessage) {
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> callback.onFail(errorCode, errorMessage));
    }

    /**
     * Any failure to load the module becomes null rather than propagating.
     */
    private WasmModule loadWasmOrNull(String name) {
            try {
                return DirichletRuntime.getInstance().loadModule(name);
            } catch (Throwable ignored) {
                return null;
            }
    }

    /**
     * Runs the task inline and returns true when already on the runtime thread. Otherwise it
     * returns the result of post, where false means the task was not queued.
     */
    public static boolean runOnRuntime(Runnable task) {
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            if (runtime.isOnRuntimeThread()) {
                task.run();
                return true;
            }
            return runtime.post(task);
    }

    /**
     * Calls the listener directly on the current thread; the shown callers post it to the main
     * thread first.
     */
    public static void reportNoFillToBanner(DirichletAdNative.BannerAutoAdListener listener) {
            if(listener != null) {
                listener.onError(200003, "无填充");
            }

    }

    /**
     * Put errors are swallowed, so a failed put leaves the key absent instead of aborting the
     * whole send.
     */
    private static void jsonPut(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Throwable t) {
        }
    }

    /**
     * A lease is current only while its pool's lease map holds this exact instance for its handle.
     * A replacement deliver, a release, closePool or a matching non-shown ack all make it stale.
     */
    public static boolean isLeaseCurrent(MediationAutoPoolShell shell, Lease lease) {
            return lease.pool.leases.get(lease.handle) == lease;
    }

    /**
     * Splash ads always count as valid, and other known types ask the ad itself. Unknown objects
     * and exceptions give false.
     */
    public static boolean isAdValid(Object object) {
            try {
                if (object instanceof DirichletRewardVideoAd) return ((DirichletRewardVideoAd) object).isValid();
                if (object instanceof DirichletBannerAd) return ((DirichletBannerAd) object).isValid();
                if (object instanceof DirichletInterstitialAd) return ((DirichletInterstitialAd) object).isValid();
                return object instanceof DirichletSplashAd;
            } catch (Throwable ignored) {
                return false;
            }
    }

    /**
     * Destroys by concrete type. Other objects are ignored and exceptions are swallowed, so
     * destruction never throws into the main thread.
     */
    public static void destroyAd(Object object) {
            try {
                if (object instanceof DirichletRewardVideoAd) ((DirichletRewardVideoAd) object).destroy();
                else if (object instanceof DirichletBannerAd) ((DirichletBannerAd) object).destroy();
                else if (object instanceof DirichletInterstitialAd) ((DirichletInterstitialAd) object).destroy();
                else if (object instanceof DirichletSplashAd) ((DirichletSplashAd) object).destroy();
            } catch (Throwable ignored) {
            }
    }

    /**
     * Reads track_id from the ad's extra info. It returns an empty string for an unknown type, a
     * missing map or key, or any exception.
     */
    public static String trackIdOf(Object object) {
        try {
            Map<String, Object> extras = null;
            if (object instanceof DirichletRewardVideoAd) {
                extras = ((DirichletRewardVideoAd) object).getDirichletExtraInfo();
            } else if (object instanceof DirichletBannerAd) {
                extras = ((DirichletBannerAd) object).getDirichletExtraInfo();
            } else if (object instanceof DirichletInterstitialAd) {
                extras = ((DirichletInterstitialAd) object).getDirichletExtraInfo();
            } else if (object instanceof DirichletSplashAd) {
                extras = ((DirichletSplashAd) object).getDirichletExtraInfo();
            }
            Object value = extras == null ? null : extras.get("track_id");
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable ignored) {
            return "";
        }
    }
}
