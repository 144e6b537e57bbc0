package com.tapsdk.tapad.internal.runtime;

/** What the core wrote for a mediationProtocol call, with the offset of the data in payload. */
public final class ProtocolReply {
    public final int code;
    public final int offset;
    public final byte[] payload;

    public ProtocolReply(int code, byte[] payload) {
        this(code, 0, payload);
    }

    public ProtocolReply(int code, int offset, byte[] payload) {
        this.code = code;
        this.offset = offset;
        this.payload = payload;
    }
}
