package com.tapsdk.tapad.group;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.ads.MediationCandidate;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.ProtocolReply;
import com.tapsdk.tapad.internal.runtime.WasmModule;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * The app's ad native: the show calls go to the auto-pool shell, and {@link #load} serves the
 * core's load commands through the space's routes, a scheduler request and the adapter bridge.
 */
public final class AdLoader implements DirichletAdNative {
    /** mediationProtocol action asking the core for a space's route group. */
    static final int PROTOCOL_ROUTES = 1;
    /** How long a scheduler request may take before its admission fails. */
    static final int REQUEST_DEADLINE_MS = 10000;
    private static final AtomicLong requestIds = new AtomicLong();

    /** Application context for adapter loads; the shell holds the caller's context weakly. */
    public final Context context;
    final MediationAutoPoolShell shell;

    public AdLoader(Context context) {
        Context app = context.getApplicationContext();
        this.context = app == null ? context : app;
        this.shell = new MediationAutoPoolShell(context, this);
    }

    @Override
    public void showRewardVideoAutoAd(DirichletAdRequest request, Activity activity,
                                      RewardVideoAutoAdListener listener) {
        shell.showRewardVideo(request, activity, listener);
    }

    @Override
    public void showInterstitialAutoAd(DirichletAdRequest request, Activity activity,
                                       InterstitialAutoAdListener listener) {
        shell.showInterstitial(request, activity, listener);
    }

    @Override
    public void showBannerAutoAd(DirichletAdRequest request, Context context, ViewGroup container,
                                 BannerAutoAdListener listener) {
        shell.showBanner(request, listener, context, container);
    }

    @Override
    public void showSplashAutoAd(DirichletAdRequest request, ViewGroup container, SplashAutoAdListener listener) {
        shell.showSplash(request, container, listener);
    }

    /**
     * Kind of the scheduler request for each ad type the shell loads; 0 for the others.
     */
    static int requestKind(AdType type) {
        switch (type) {
            case RewardedAd:
                return 1;
            case InterstitialAd:
                return 2;
            case Banner:
                return 3;
            case SplashAd:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Runs on the runtime thread. A space without routes, or a request the scheduler refuses to
     * begin, fails the load at once; otherwise the scheduler's result reaches the adapter on the
     * main thread: the best candidate, the others released.
     */
    public void load(AdType type, DirichletAdRequest request, AdapterLoadCallback adapter) {
        int kind = requestKind(type);
        RouteGroup group = kind == 0 ? null : routeGroup(type, request);
        if (group == null) {
            adapter.onFailed(200003, "无填充");
            return;
        }
        // The native request: kind, deadline and the route ids in load order.
        ByteBuffer nativeRequest = ByteBuffer.allocate(12 + 4 * group.routes.size()).order(ByteOrder.LITTLE_ENDIAN);
        nativeRequest.putInt(kind).putInt(REQUEST_DEADLINE_MS).putInt(group.routes.size());
        for (RouteConfig route : group.routes) {
            nativeRequest.putInt(route.routeKey);
        }
        long owner = SchedulerNativeBridge.beginRequest(nativeRequest.array());
        if (owner == 0) {
            adapter.onFailed(200003, "无填充");
            return;
        }
        SchedulerNativeBridge.submitRequest(owner, requestIds.incrementAndGet(), REQUEST_DEADLINE_MS, kind, null, null,
                new SchedulerRequestListener() {
                    @Override
                    public void onStart(RequestExecutor executor) {
                        for (RouteConfig route : group.routes) {
                            executor.routes.put((long) route.routeKey, new LoadRoute(executor, context, type, route, request));
                        }
                    }

                    @Override
                    public void onComplete(List<MediationCandidate> winners) {
                        DirichletAdapterBridge.releaseAll(winners.subList(1, winners.size()));
                        adapter.onLoaded(winners.get(0));
                    }

                    @Override
                    public void onFailure(String detail) {
                        adapter.onFailed(200003, detail);
                    }
                });
    }

    /**
     * The space's route group from the core, or null when the core has none for it.
     */
    RouteGroup routeGroup(AdType type, DirichletAdRequest request) {
        try {
            WasmModule module = DirichletRuntime.getInstance().loadModule("core");
            JSONObject input = new JSONObject()
                    .put("space_id", String.valueOf(request.spaceId))
                    .put("ad_type", type.name());
            ProtocolReply reply = module.mediationProtocol(PROTOCOL_ROUTES, input.toString().getBytes(StandardCharsets.UTF_8));
            if (reply.code <= 0) return null;
            String json = new String(reply.payload, reply.offset, reply.payload.length - reply.offset, StandardCharsets.UTF_8);
            return DirichletAdapterBridge.parseRouteGroup(new JSONObject(json), request.spaceId);
        } catch (Throwable t) {
            return null;
        }
    }
}
