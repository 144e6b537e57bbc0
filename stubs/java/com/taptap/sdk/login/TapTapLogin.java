package com.taptap.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.util.UUID;

// Stand-in for the sign-in service: one local player, whose open id is made on the first sign-in
// and kept on the device, signs in and stays signed in until logout. For tries,
// -Dtaptap.login=cancel or -Dtaptap.login=fail makes sign-in end that way instead.
public final class TapTapLogin {
    public static TapTapAccount getCurrentTapAccount() {
        SharedPreferences store = store();
        return store != null && store.getBoolean("signedIn", false)
            ? new TapTapAccount(store.getString("openId", ""))
            : null;
    }

    public static void loginWithScopes(
        Activity activity,
        String[] scopes,
        TapTapCallback<TapTapAccount> callback
    ) {
        String outcome = System.getProperty("taptap.login", "");
        new Handler(Looper.getMainLooper()).post(() -> {
            if ("cancel".equals(outcome)) {
                callback.onCancel();
            } else if ("fail".equals(outcome)) {
                callback.onFail(new TapTapException("Sign-in failed"));
            } else {
                SharedPreferences store = store();
                String openId = store.getString("openId", UUID.randomUUID().toString());
                store.edit().putString("openId", openId).putBoolean("signedIn", true).apply();
                callback.onSuccess(new TapTapAccount(openId));
            }
        });
    }

    public static void logout() {
        SharedPreferences store = store();
        if (store != null) store.edit().putBoolean("signedIn", false).apply();
    }

    private static SharedPreferences store() {
        return TapTapSdk.context() == null
            ? null
            : TapTapSdk.context().getSharedPreferences("taptap_login", Context.MODE_PRIVATE);
    }
}
