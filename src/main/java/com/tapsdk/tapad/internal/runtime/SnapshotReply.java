package com.tapsdk.tapad.internal.runtime;

/** What the core wrote for a display snapshot, with the offset of the data in payload. */
public final class SnapshotReply {
    public final int code;
    public final int offset;
    public final byte[] payload;

    public SnapshotReply(int code, byte[] payload) {
        this(code, 0, payload);
    }

    public SnapshotReply(int code, int offset, byte[] payload) {
        this.code = code;
        this.offset = offset;
        this.payload = payload;
    }
}
