package com.taptap.sdk.core;

// Stand-in for the sign-in SDK's start options: the client credentials and display settings.
public final class TapTapSdkOptions {
    final String clientId;
    final String clientToken;
    final int region;
    int screenOrientation;
    boolean enableLog;

    public TapTapSdkOptions(String clientId, String clientToken, int region) {
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.region = region;
    }

    public void setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }
}
