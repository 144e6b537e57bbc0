package com.taptap.sdk.login;

// Stand-in for a signed-in player's account.
public final class TapTapAccount {
    private final String openId;

    TapTapAccount(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }
}
