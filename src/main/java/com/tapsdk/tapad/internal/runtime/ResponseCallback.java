/*
 * Adapts OkHttp's async callback to HttpBridge: each outcome becomes one dispatchResponse call
 * carrying an error code, status, Location header, body and metrics. Before dispatching, a
 * callback with a positive id must remove its own PendingCall from owner.callMap, so whichever
 * path removes the entry first delivers and the other stays silent. Both methods hand the client
 * back through releaseClient in finally, whatever happened.
 */
package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;

import okhttp3.Request;

/**
 * OkHttp 异步回调适配器。
 * 把响应或异常结果交给 {@link HttpBridge#dispatchResponse}。
 */
public final class ResponseCallback implements okhttp3.Callback {
    public final HttpBridge owner;
    public final Request request;
    public final int requestId;
    public final PendingCall pendingCall;
    public final CallMetrics metrics;
    public final boolean skipBody;

    public ResponseCallback(HttpBridge owner, Request request, int requestId, PendingCall pendingCall,
                            CallMetrics metrics, boolean skipBody) {
        this.owner = owner;
        this.request = request;
        this.requestId = requestId;
        this.pendingCall = pendingCall;
        this.metrics = metrics;
        this.skipBody = skipBody;
    }

    @Override
    public final void onFailure(okhttp3.Call call, IOException e) {
        // In the check below, remove(key, value) succeeds only while the id still maps to this
        // exact PendingCall. If the entry was already removed or replaced, this callback drops its
        // result. Ids of 0 or less skip the check and always dispatch.
        try {
            // 请求 ID 有效时，只有成功移除在途记录的一方才派发结果。
            if (requestId > 0
                    && (pendingCall == null
                    || !owner.callMap.remove(Integer.valueOf(requestId), pendingCall))) {
                return;
            }

            // Error results carry status 0, an empty Location and an empty body.
            int error = HttpBridge.classifyError(e, call.isCanceled());
            owner.dispatchResponse(
                    requestId,
                    error,
                    0,
                    "",
                    new byte[0],
                    metrics,
                    e.getMessage()
            );
        } finally {
            // Runs on every path, including the early return. A null pendingCall passes null.
            owner.releaseClient(pendingCall != null ? pendingCall.client : null);
        }
    }

    @Override
    public final void onResponse(okhttp3.Call call, okhttp3.Response response) {
        try {
            int status = response.code();
            // 请求 ID 无效时不读取 body。
            if (requestId <= 0) {
                // Returning here skips dispatch, but finally still closes the response and
                // releases the client.
                return;
            }
            // The body is read before the map entry is claimed, so its read time lands in
            // metrics.elapsedNanos even if the result is dropped afterwards.
            long bodyStart = System.nanoTime();
            // skipBody 时跳过读取正文。
            byte[] body = skipBody || response.body() == null
                    ? new byte[0]
                    : response.body().bytes();
            metrics.elapsedNanos =
                    HttpBridge.elapsedMillis(bodyStart, System.nanoTime());
            // This is the same claim check as in onFailure, made only after the body has been
            // read.
            if (requestId > 0
                    && (pendingCall == null
                    || !owner.callMap.remove(Integer.valueOf(requestId), pendingCall))) {
                return;
            }
            // 只回传 Location 这一个响应头。
            owner.dispatchResponse(
                    requestId,
                    0,
                    status,
                    response.header("Location", ""),
                    body,
                    metrics,
                    null
            );
        } catch (IOException e) {
            // Reaching here means reading the body failed. It goes through the same claim check
            // and is reported as a classified error with status 0.
            if (requestId > 0
                    && (pendingCall == null
                    || !owner.callMap.remove(Integer.valueOf(requestId), pendingCall))) {
                return;
            }
            owner.dispatchResponse(
                    requestId,
                    HttpBridge.classifyError(e, call.isCanceled()),
                    0,
                    "",
                    new byte[0],
                    metrics,
                    e.getMessage()
            );
        } finally {
            // Closing on every path frees the connection, even when the body was skipped or never
            // read.
            response.close();
            owner.releaseClient(pendingCall != null ? pendingCall.client : null);
        }
    }
}
