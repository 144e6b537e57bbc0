/*
 * Performs HTTP calls for the runtime with OkHttp and delivers results to an HttpCallback on the
 * main thread. A call with a positive callback token runs on the swappable main client and is
 * tracked in callMap, so a new request with the same token cancels the earlier one. Calls with a
 * non-positive token run on the long-poll client, are not tracked and get no delivered response.
 * When a call is superseded, the main client is rebuilt with a fresh connection pool and the old
 * pool is evicted; callMap changes and client swaps share one lock.
 */
package com.tapsdk.tapad.internal.runtime;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class HttpBridge {
    public static volatile HttpBridge instance;

    /**
     * Maps each positive callback token to its in-flight call, the client it ran on and its
     * metrics; it holds at most one entry per token.
     */
    public final ConcurrentHashMap<Integer, PendingCall> callMap = new ConcurrentHashMap<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Object lock = new Object();
    /**
     * Read once per dispatch; while it is null, no responses are delivered.
     */
    public HttpCallback callback;
    /**
     * Volatile because renewClient replaces it under lock, while releaseClient and shutdown read
     * it without the lock.
     */
    public volatile OkHttpClient client;
    /**
     * Built from client, so it keeps client's timeouts and event listener factory. It has its own
     * pool, adds a 35 second timeout interceptor and enables the retries and redirects that the
     * main client turns off.
     */
    public final OkHttpClient longPollClient;

    public HttpBridge() {
        this.client = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
                .eventListenerFactory(new EventListenerFactory())
                .connectTimeout(12L, TimeUnit.SECONDS)
                .readTimeout(25L, TimeUnit.SECONDS)
                .writeTimeout(25L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        this.longPollClient = this.client.newBuilder()
                .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
                .addInterceptor(new TimeoutInterceptor(35, TimeUnit.SECONDS))
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }

    public void sendRequest(int callbackToken, String url, String headersJsonStr,
                            byte[] bodyBytes, int method, boolean isLongConnection) {
        CallMetrics metrics = new CallMetrics(callbackToken, url);
        Request.Builder builder;
        try {
            // An unparsable URL is reported with status value 6 and the exception message before
            // any call is made.
            builder = new Request.Builder().url(url);
        } catch (IllegalArgumentException e) {
            dispatchResponse(callbackToken, 6, 0, "", new byte[0],
                             metrics, e.getMessage());
            return;
        }
        builder.tag(metrics);

        // Method 0 is GET and 1 is POST. Any other value ends the request here and is reported
        // only when a token and a callback exist.
        if (method == 0) {
            builder.get();
        } else if (method == 1) {
            String contentType = null;
            // The first header key that matches Content-Type, ignoring case, gives the body media
            // type. If that key is absent or empty, or the header JSON fails to parse,
            // application/octet-stream is used.
            if (headersJsonStr != null && !headersJsonStr.isEmpty()) {
                try {
                    JSONObject hdrs = new JSONObject(headersJsonStr);
                    Iterator<String> keys = hdrs.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key.equalsIgnoreCase("Content-Type")) {
                            contentType = hdrs.optString(key, null);
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            MediaType mediaType = MediaType.parse((contentType != null && !contentType.isEmpty())
                    ? contentType : "application/octet-stream");
            // A null body is sent as zero bytes.
            RequestBody body = RequestBody.create(mediaType, bodyBytes != null ? bodyBytes : new byte[0]);
            builder.post(body);
        } else {
            if (callbackToken > 0 && callback != null) {
                dispatchResponse(callbackToken, 6, 0, "", new byte[0],
                                 metrics, "Unsupported HTTP method: " + method);
            }
            return;
        }

        // Headers are added after the method is set, so for POST the Content-Type header is also
        // added here. A parse error stops adding the remaining headers but keeps those already
        // added, and the request is still sent.
        if (headersJsonStr != null && !headersJsonStr.isEmpty()) {
            try {
                JSONObject hdrs = new JSONObject(headersJsonStr);
                Iterator<String> keys = hdrs.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    builder.addHeader(key, hdrs.getString(key));
                }
            } catch (Exception ignored) {
            }
        }

        Request request = builder.build();
        // Start point for the fullDuration value computed in dispatchResponse.
        metrics.createdAtNanos = System.nanoTime();
        Call call;
        PendingCall previousCall = null;
        PendingCall newCall = null;
        OkHttpClient staleClient = null;
        if (callbackToken > 0) {
            // Removing the old entry, renewing the client and registering the new call happen
            // under one lock, so two requests with the same token cannot interleave. renewClient
            // rebuilds the client only when the superseded call ran on the current client.
            synchronized (lock) {
                previousCall = callMap.remove(callbackToken);
                if (previousCall != null) {
                    staleClient = renewClient(previousCall.client);
                }
                OkHttpClient mainClient = client;
                call = mainClient.newCall(request);
                newCall = new PendingCall(call, mainClient, metrics);
                callMap.put(callbackToken, newCall);
            }
        } else {
            call = longPollClient.newCall(request);
        }
        // Cancelling and evicting run outside the lock. The superseded call's metrics are finished
        // with their reason before it is cancelled.
        if (previousCall != null) {
            previousCall.metrics.finish("superseded_callback_token");
            previousCall.call.cancel();
            releaseClient(previousCall.client);
        }
        // After renewal the old client no longer equals client, so releaseClient evicts its pool.
        if (staleClient != null) {
            releaseClient(staleClient);
        }

        // newCall is null for long-poll requests; ResponseCallback receives it together with the
        // request and metrics.
        call.enqueue(new ResponseCallback(this, request, callbackToken, newCall, metrics,
                                    isLongConnection));
    }

    /**
     * Copies and clears callMap under the lock, then finishes, cancels and releases each pending
     * call, and finally cancels both dispatchers and evicts both pools. The client field is not
     * replaced, so the same clients are reused for later requests.
     */
    public void shutdown() {
        ArrayList<PendingCall> calls;
        synchronized (lock) {
            calls = new ArrayList<>(callMap.values());
            callMap.clear();
        }
        for (PendingCall pending : calls) {
            if (pending != null) {
                pending.metrics.finish("client_shutdown");
                pending.call.cancel();
                releaseClient(pending.client);
            }
        }
        client.dispatcher().cancelAll();
        longPollClient.dispatcher().cancelAll();
        client.connectionPool().evictAll();
        longPollClient.connectionPool().evictAll();
    }

    /**
     * Evicts connections only from clients that have been replaced; the current client's pool is
     * left alone because new calls still use it.
     */
    public void releaseClient(OkHttpClient callClient) {
        if (callClient != null && callClient != client) {
            callClient.connectionPool().evictAll();
        }
    }

    /**
     * Acts only when callClient is the current client. It returns that client for the caller to
     * release, and returns null otherwise.
     */
    public OkHttpClient renewClient(OkHttpClient callClient) {
        if (callClient == null || callClient != client) {
            return null;
        }
        OkHttpClient stale = client;
        // The new client copies every setting of the old one but gets a fresh pool, so later calls
        // do not reuse the old pool's connections.
        client = stale.newBuilder()
                .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
                .build();
        return stale;
    }

    /**
     * Walks the cause chain and returns the first match: 2 for a socket timeout or an
     * InterruptedIOException whose message contains "timeout", 3 for an unknown host and 4 for any
     * SSLException. A cancelled call returns 5 whatever the cause, and 1 means nothing matched.
     * For example, an IOException caused by an UnknownHostException yields 3.
     */
    public static int classifyError(IOException e, boolean isCanceled) {
        if (isCanceled) {
            return 5;
        }
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SocketTimeoutException) {
                return 2;
            }
            if (t instanceof InterruptedIOException) {
                String msg = t.getMessage();
                if (msg != null && msg.toLowerCase(Locale.US).contains("timeout")) {
                    return 2;
                }
            }
            if (t instanceof UnknownHostException) {
                return 3;
            }
            if (t instanceof SSLException) {
                return 4;
            }
        }
        return 1;
    }

    public void dispatchResponse(int callbackToken, int statusCode, int errorCode,
                                 String headersJson, byte[] body,
                                 CallMetrics metrics, String error) {
        HttpCallback cb = callback;
        // For non-positive tokens or with no callback set, nothing is delivered, and the metrics
        // are not finished here.
        if (callbackToken <= 0 || cb == null) {
            return;
        }
        byte[] dispatchBody = body != null ? body : new byte[0];
        // Delivery and the duration calculations run on the main looper, so receivers always get
        // responses on the main thread.
        mainHandler.post(() -> {
            // Connection setup runs from the call's start until its request headers begin.
            metrics.connectionSetupDuration = elapsedMillis(metrics.callStartNanos, metrics.requestHeadersStartNanos);
            cb.receiver.dispatchHttpResponse(callbackToken, statusCode, errorCode,
                                      headersJson != null ? headersJson : "",
                                      dispatchBody);
            // Measured after the receiver returns, so it includes the time the receiver spent
            // handling the response.
            metrics.fullDuration = elapsedMillis(metrics.createdAtNanos, System.nanoTime());
            metrics.finish(error);
        });
    }

    /**
     * Returns -1 when either timestamp is unset (zero or negative) or when end is before start.
     * For example, start 1,000,000 ns and end 3,500,000 ns gives 2 ms, because toMillis truncates.
     */
    public static long elapsedMillis(long start, long end) {
        if (start <= 0L || end <= 0L || end < start) {
            return -1L;
        }
        return TimeUnit.NANOSECONDS.toMillis(end - start);
    }
}
