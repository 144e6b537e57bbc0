package com.tapsdk.tapad.internal.runtime;

/**
 * Receives the encoded answers of platform tasks (asset loads) for the core.
 */
public interface ResultSink {

    void deliver(byte[] data);
}
