package com.taptap.sdk.kit.internal.exception;

// Stand-in for the sign-in SDK's failure.
public class TapTapException extends Exception {
    public TapTapException(String message) {
        super(message);
    }
}
