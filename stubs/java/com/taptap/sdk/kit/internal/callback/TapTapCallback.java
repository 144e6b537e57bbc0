package com.taptap.sdk.kit.internal.callback;

import com.taptap.sdk.kit.internal.exception.TapTapException;

// Stand-in for the sign-in SDK's result callback.
public interface TapTapCallback<T> {
    void onSuccess(T data);

    void onCancel();

    void onFail(TapTapException error);
}
