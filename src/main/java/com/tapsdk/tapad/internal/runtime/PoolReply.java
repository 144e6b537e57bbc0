package com.tapsdk.tapad.internal.runtime;

/** What the core wrote for a mediationPool call: the byte count or a negative code, and the bytes. */
public final class PoolReply {
    public final int code;
    public final byte[] payload;

    public PoolReply(int code, byte[] payload) {
        this.code = code;
        this.payload = payload;
    }
}
