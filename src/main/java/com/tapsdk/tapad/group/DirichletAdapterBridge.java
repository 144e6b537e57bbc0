/*
 * Turns adapter classes, named by string, into RouteLoader objects the SDK can call per route, and
 * holds helpers for route loading. loadAdapter instantiates a class once per name and caches the
 * wrapped result. wrapLoader picks the load call and session wrapper that match the ad type.
 * createPipeline joins them by handing the stage a SessionLoadCallback that holds the caller's
 * callback and the session factory. The remaining helpers build adapter load requests from a
 * RouteConfig plus a DirichletAdRequest, parse a server route group, assemble tracking and error
 * maps, and release sessions.
 */
package com.tapsdk.tapad.group;

import android.content.Context;

import com.tapsdk.tapad.group.adapter.AdapterBannerLoader;
import com.tapsdk.tapad.group.adapter.AdapterBannerSession;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoader;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoader;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoader;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges adapter SPI loaders to the SDK's route loading.
 */
public abstract class DirichletAdapterBridge {
    // Unbounded cached pool: tasks are handed straight to a worker; threads are named "dirichlet_adapter".
    public static final ThreadPoolExecutor adapterExecutor =
            new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                    new SynchronousQueue<>(),
                    task -> new Thread(task, "dirichlet_adapter"),
                    new ThreadPoolExecutor.AbortPolicy());

    // Wrapped adapter loaders, keyed by adapter class name.
    public static final HashMap<String, RouteLoader> adapterInstances = new HashMap<>();

    /**
     * The cache is keyed by class name alone, so a second call with the same name returns the
     * first wrapped loader whatever adType it passes. On a miss the class is loaded, built through
     * its no-arg constructor and wrapped. Any reflective exception, or wrapLoader's
     * IllegalStateException, propagates before the put, so a failed attempt caches nothing and the
     * next call tries again.
     */
    public static RouteLoader loadAdapter(AdType adType, String className)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            InvocationTargetException, NoSuchMethodException {
        // Locking the map serializes lookup and creation, so two threads asking for the same new
        // class share one instance; HashMap itself offers no thread safety.
        synchronized (adapterInstances) {
            RouteLoader routeLoader = adapterInstances.get(className);
            if (routeLoader != null) {
                return routeLoader;
            }
            Class<?> adapterClass = Class.forName(className);
            // getDeclaredConstructor() needs a declared no-argument constructor, otherwise
            // NoSuchMethodException is thrown. Because setAccessible is not called, a constructor
            // that isn't accessible from here fails with IllegalAccessException.
            routeLoader = wrapLoader(adType, adapterClass.getDeclaredConstructor().newInstance());
            adapterInstances.put(className, routeLoader);
            return routeLoader;
        }
    }

    /**
     * Both conditions must hold: adType names the kind, and the object implements that kind's
     * loader interface. A mismatch in either, such as a banner loader asked for SplashAd, throws
     * IllegalStateException. Banner and both feed types pass the base request straight to load.
     * Interstitial, splash and reward go through helpers that add type-specific fields.
     */
    public static RouteLoader wrapLoader(AdType adType, Object adLoader) {
        // Pairs the loader call for the ad type with the matching session wrapper.
        final LoaderStage stage;
        final SessionFactory sessionFactory;
        if (adType == AdType.Banner && adLoader instanceof AdapterBannerLoader) {
            AdapterBannerLoader loader = (AdapterBannerLoader) adLoader;
            stage = (context, route, request, callback) -> loader.load(context, createLoadRequest(route, request), callback);
            // Each session factory casts to the session interface of the same ad type, so the
            // adapter must produce that session type or the cast throws ClassCastException.
            sessionFactory = (session) -> {
                return com.tapsdk.tapad.group.ads.AdSessionWrapper.wrap((AdapterBannerSession) session);
            };
        } else if (adType == AdType.ExpressFeedAd && adLoader instanceof AdapterExpressFeedLoader) {
            AdapterExpressFeedLoader loader = (AdapterExpressFeedLoader) adLoader;
            stage = (context, route, request, callback) -> loader.load(context, createLoadRequest(route, request), callback);
            sessionFactory = (session) -> {
                return com.tapsdk.tapad.group.ads.AdSessionWrapper.wrap((AdapterExpressFeedSession) session);
            };
        } else if (adType == AdType.NativeFeedAd && adLoader instanceof AdapterNativeFeedLoader) {
            AdapterNativeFeedLoader loader = (AdapterNativeFeedLoader) adLoader;
            stage = (context, route, request, callback) -> loader.load(context, createLoadRequest(route, request), callback);
            sessionFactory = (session) -> {
                return com.tapsdk.tapad.group.ads.AdSessionWrapper.wrap((AdapterNativeFeedSession) session);
            };
        } else if (adType == AdType.InterstitialAd && adLoader instanceof AdapterInterstitialLoader) {
            AdapterInterstitialLoader loader = (AdapterInterstitialLoader) adLoader;
            stage = (context, route, request, callback) -> loadInterstitial(loader, context, route, request, callback);
            sessionFactory = (session) -> {
                return com.tapsdk.tapad.group.ads.AdSessionWrapper.wrap((AdapterInterstitialSession) session);
            };
        } else if (adType == AdType.SplashAd && adLoader instanceof AdapterSplashLoader) {
            AdapterSplashLoader loader = (AdapterSplashLoader) adLoader;
            stage = (context, route, request, callback) -> loadSplash(loader, context, route, request, callback);
            sessionFactory = (session) -> {
                return com.tapsdk.tapad.group.ads.AdSessionWrapper.wrap((AdapterSplashSession) session);
            };
        } else if (adType == AdType.RewardedAd && adLoader instanceof AdapterRewardLoader) {
            AdapterRewardLoader loader = (AdapterRewardLoader) adLoader;
            stage = (context, route, request, callback) -> loadReward(loader, context, route, request, callback);
            sessionFactory = (session) -> {
                return com.tapsdk.tapad.group.ads.AdSessionWrapper.wrap((AdapterRewardSession) session);
            };
        } else {
            throw new IllegalStateException(
                    "loader does not implement the " + adType + " adapter SPI");
        }
        return createPipeline(stage, sessionFactory);
    }

    public static RouteLoader createPipeline(LoaderStage stage, SessionFactory sessionFactory) {
        // Each call of the returned loader creates a fresh SessionLoadCallback around the caller's
        // callback and then starts the stage with it.
        return (context, route, request, callback) ->
                stage.load(context, route, request, new SessionLoadCallback(callback, sessionFactory));
    }

    /**
     * Builds the base adapter load request from the route and the public request.
     */
    public static AdapterLoadRequest createLoadRequest(RouteConfig route, DirichletAdRequest request) {
        // The route supplies the code bit id, load count, preload flag and metadata. The request
        // supplies the express view width and height (-1 if never set), minaId and query.
        return new AdapterLoadRequest(route.codeBitId, request.expressViewAcceptedWidth,
                request.expressViewAcceptedHeight, route.loadCount, route.preload, request.minaId, request.query,
                route.metadata);
    }

    /**
     * Returns a raw HashMap in which each value appears under two keys. For example, request id
     * "r1", a request with spaceId 7 and an unset view size, and Banner give request_id and
     * ad_request_id "r1", ad_space_id and space_id 7 (a boxed Long), width and height -1, and
     * ad_space_type and ad_type "Banner". A null or empty request id, a null request or a null
     * adType omits only its own group of keys.
     */
    public static HashMap buildTrackingParams(
            String requestId, DirichletAdRequest request, AdType adType) {
        HashMap params = new HashMap();
        if (requestId != null && !requestId.isEmpty()) {
            params.put("request_id", requestId);
            params.put("ad_request_id", requestId);
        }
        if (request != null) {
            params.put("ad_space_id", request.spaceId);
            params.put("space_id", request.spaceId);
            params.put("width", request.expressViewAcceptedWidth);
            params.put("height", request.expressViewAcceptedHeight);
        }
        if (adType != null) {
            // The name stays empty for any AdType constant without a case below, and both type
            // keys then hold that empty name.
            String adTypeName = "";
            switch (adType) {
                case Banner: {
                    adTypeName = "Banner";
                    break;
                }
                case ExpressFeedAd: {
                    adTypeName = "ExpressFeedAd";
                    break;
                }
                case NativeFeedAd: {
                    adTypeName = "NativeFeedAd";
                    break;
                }
                case InterstitialAd: {
                    adTypeName = "InterstitialAd";
                    break;
                }
                case SplashAd: {
                    adTypeName = "SplashAd";
                    break;
                }
                case RewardedAd: {
                    adTypeName = "RewardedAd";
                    break;
                }
            }
            params.put("ad_space_type", adTypeName);
            params.put("ad_type", adTypeName);
        }
        return params;
    }

    public static void loadInterstitial(
            AdapterInterstitialLoader adapterInterstitialLoader,
            Context context,
            RouteConfig compiledRouteConfig,
            DirichletAdRequest request,
            AdapterLoadCallback callback) {
        // Adds screenType and doubleWindow from the route, and a flag that is true only when the
        // route's renderType is NativeFeedAd.
        adapterInterstitialLoader.load(
                context,
                new AdapterInterstitialLoadRequest(
                        DirichletAdapterBridge.createLoadRequest(compiledRouteConfig, request),
                        compiledRouteConfig.screenType,
                        compiledRouteConfig.renderType == AdType.NativeFeedAd,
                        compiledRouteConfig.doubleWindow),
                callback);
    }

    public static void loadSplash(
            AdapterSplashLoader adapterSplashLoader,
            Context context,
            RouteConfig compiledRouteConfig,
            DirichletAdRequest request,
            AdapterLoadCallback callback) {
        // The image size comes from the request; imageMode, the native-render flag, splashMode,
        // splashTimeout and doubleWindow come from the route.
        adapterSplashLoader.load(
                context,
                new AdapterSplashLoadRequest(
                        DirichletAdapterBridge.createLoadRequest(compiledRouteConfig, request),
                        request.expressImageAcceptedWidth,
                        request.expressImageAcceptedHeight,
                        compiledRouteConfig.imageMode,
                        compiledRouteConfig.renderType == AdType.NativeFeedAd,
                        compiledRouteConfig.splashMode,
                        compiledRouteConfig.splashTimeout,
                        compiledRouteConfig.doubleWindow),
                callback);
    }

    public static void loadReward(
            AdapterRewardLoader adapterRewardLoader,
            Context context,
            RouteConfig compiledRouteConfig,
            DirichletAdRequest request,
            AdapterLoadCallback callback) {
        // Reward amount, name, userId and extra1 come straight from the request without checks, so
        // unset values arrive as 0 or null.
        adapterRewardLoader.load(
                context,
                new AdapterRewardLoadRequest(
                        DirichletAdapterBridge.createLoadRequest(compiledRouteConfig, request),
                        request.expressImageAcceptedWidth,
                        request.expressImageAcceptedHeight,
                        compiledRouteConfig.imageMode,
                        compiledRouteConfig.renderType == AdType.NativeFeedAd,
                        request.rewardAmount,
                        request.rewardName,
                        request.userId,
                        request.extra1),
                callback);
    }

    public static void putError(HashMap hashMap, int errorCode, String errorMessage) {
        // error_code plus a non-null error_msg (empty when unknown); error_msg_hash only when a message exists.
        hashMap.put("error_code", errorCode);
        if (errorMessage == null) {
            errorMessage = "";
        }
        hashMap.put("error_msg", errorMessage);
        if (!errorMessage.isEmpty()) {
            // String.hashCode depends only on the text, so identical messages always give the same
            // error_msg_hash. For example, code 3 with a null message stores error_code 3 and an
            // empty error_msg, with no hash key.
            hashMap.put("error_msg_hash", errorMessage.hashCode());
        }
    }

    /**
     * Parses a route group for the given space; returns null on a space mismatch, an empty
     * result or any parse error.
     */
    public static RouteGroup parseRouteGroup(JSONObject routeCandidate, long spaceId) {
        // Every key read with a get* call is required. A missing key, a wrong type or a
        // non-numeric space_id throws, and the catch below turns that into null.
        try {
            String requestId = routeCandidate.getString("request_id");
            JSONObject loadConfig = routeCandidate.getJSONObject("load");
            // space_id arrives as a string and is parsed to a long. For example, "123" checked
            // against spaceId 124 returns null before any route is read.
            if (Long.parseLong(loadConfig.getString("space_id")) != spaceId) {
                return null;
            }
            // These four load settings are read once and copied into each RouteConfig, so all
            // routes in a group share them.
            int count = loadConfig.getInt("count");
            boolean isPreload = loadConfig.getBoolean("is_preload");
            boolean isDoubleWindow = loadConfig.getBoolean("double_window");
            int screenType = loadConfig.getInt("screen_type");
            JSONArray routes = routeCandidate.getJSONArray("routes");
            ArrayList<RouteConfig> routeList = new ArrayList<>(routes.length());
            int i = 0;
            while (i < routes.length()) {
                JSONObject routeJson = routes.getJSONObject(i);
                // Metadata is taken from the top-level candidate, not from the route, and is
                // serialized to a string once per route. When it is absent, every route gets null.
                routeList.add(
                        RouteConfig.fromJson(
                                routeJson.getInt("route_key"),
                                routeJson.getJSONObject("code_bit"),
                                count,
                                isPreload,
                                isDoubleWindow,
                                screenType,
                                routeCandidate.has("metadata")
                                        ? routeCandidate
                                                .getJSONObject("metadata")
                                                .toString()
                                        : null));
                i++;
            }
            // An empty request_id or a zero-length routes array yields null. Otherwise the list is
            // wrapped read-only, so holders of the group cannot change it.
            return requestId.isEmpty() || routeList.isEmpty()
                    ? null
                    : new RouteGroup(requestId, Collections.unmodifiableList(routeList));
        } catch (Throwable th) {
            // Catching Throwable also covers RouteConfig.fromJson failures, so one malformed route
            // discards the whole group.
            return null;
        }
    }

    /**
     * Releases each non-null session in the list, ignoring failures.
     */
    public static void releaseAll(List<? extends com.tapsdk.tapad.group.ads.ReleasableSession> sessions) {
        if (sessions != null) {
            for (com.tapsdk.tapad.group.ads.ReleasableSession session : sessions) {
                if (session == null) {
                    continue;
                }
                // Each release has its own try, so a throwing session doesn't stop the later ones;
                // the list itself is left unchanged.
                try {
                    session.release();
                } catch (Throwable th) {
                    // best effort
                }
            }
        }
    }
}
