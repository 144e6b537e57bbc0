/*
 * Bundles an in-flight call, the client to release afterwards and its metrics. ResponseCallback
 * removes exactly this object from callMap to claim the right to deliver.
 */
package com.tapsdk.tapad.internal.runtime;

/**
 * 记录一个仍在途的调用。
 * client 在回调结束时交还给 {@link HttpBridge}，call 对应实际的 OkHttp 执行对象。
 */
public final class PendingCall {
    public final okhttp3.Call call;
    public final okhttp3.OkHttpClient client;
    public final CallMetrics metrics;

    public PendingCall(okhttp3.Call call, okhttp3.OkHttpClient client, CallMetrics metrics) {
        this.call = call;
        this.client = client;
        this.metrics = metrics;
    }
}
