package com.tapsdk.tapad.internal.runtime;

/** Receives the int result of an asynchronous core call on the main thread. */
public interface IntCallback {
    void onResult(int result);
}
