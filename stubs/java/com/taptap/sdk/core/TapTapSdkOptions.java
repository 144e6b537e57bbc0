package com.taptap.sdk.core;

// Stand-in for the sign-in SDK's start options; only the client id is kept.
public final class TapTapSdkOptions {
    final String clientId;

    public TapTapSdkOptions(String clientId, String clientToken, int region) {
        this.clientId = clientId;
    }

    public void setScreenOrientation(int screenOrientation) {
    }

    public void setEnableLog(boolean enableLog) {
    }
}
