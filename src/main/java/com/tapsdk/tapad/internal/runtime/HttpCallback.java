package com.tapsdk.tapad.internal.runtime;

/** Where HttpBridge delivers results: the core's receiver. */
public final class HttpCallback {
    public final DirichletRuntime receiver;

    public HttpCallback(DirichletRuntime receiver) {
        this.receiver = receiver;
    }
}
