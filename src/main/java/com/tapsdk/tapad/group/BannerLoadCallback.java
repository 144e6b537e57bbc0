/*
 * Reports one banner load result: a bound provider with its lease, or a failure.
 */
package com.tapsdk.tapad.group;

/**
 * 横幅加载结果回调。
 */
public interface BannerLoadCallback {
    void onBind(Object provider, Lease lease);

    void onFail(int code, String detail);

    default void onFailDelayed(int code, String detail, long refreshInterval) {
        onFail(code, detail);
    }
}
