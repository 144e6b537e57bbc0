package com.taptap.sdk.cloudsave.internal;

// Stand-in for the cloud-save service's status callback.
public interface TapCloudSaveCallback {
    void onResult(int code);
}
