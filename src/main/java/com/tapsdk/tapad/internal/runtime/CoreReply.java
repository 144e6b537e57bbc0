package com.tapsdk.tapad.internal.runtime;

/** What the core wrote for a coreState call: the byte count or a negative code, and the bytes. */
public final class CoreReply {
    public final int code;
    public final byte[] payload;

    public CoreReply(int code, byte[] payload) {
        this.code = code;
        this.payload = payload;
    }
}
