package com.tapsdk.tapad.internal.runtime.mediation;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One command of a scheduler batch. A batch is a run of little-endian records, each a 28-byte
 * header (u16 type, u16 handle length, u32 payload length, i64 token, i64 show key, i32 show
 * count) followed by the UTF-8 candidate handle and the payload.
 */
public final class SchedulerCommand {
    public final int type;
    public final long token;
    /** Null when the record carries no handle. */
    public final String candidateHandle;
    public final long showKey;
    public final int showCount;
    private final byte[] payload;

    private SchedulerCommand(int type, long token, String candidateHandle, long showKey, int showCount,
                             byte[] payload) {
        this.type = type;
        this.token = token;
        this.candidateHandle = candidateHandle;
        this.showKey = showKey;
        this.showCount = showCount;
        this.payload = payload;
    }

    public byte[] payload() {
        return payload.clone();
    }

    /**
     * Throws IllegalArgumentException for a truncated record or a length past the end.
     */
    public static List<SchedulerCommand> decodeAll(byte[] batch) {
        ByteBuffer in = ByteBuffer.wrap(batch).order(ByteOrder.LITTLE_ENDIAN);
        ArrayList<SchedulerCommand> out = new ArrayList<>();
        try {
            while (in.hasRemaining()) {
                int type = in.getShort() & 0xffff;
                int handleLength = in.getShort() & 0xffff;
                long payloadLength = in.getInt() & 0xffffffffL;
                long token = in.getLong();
                long showKey = in.getLong();
                int showCount = in.getInt();
                if (handleLength + payloadLength > in.remaining()) {
                    throw new IllegalArgumentException("scheduler record overruns the batch");
                }
                int start = in.position();
                String handle = handleLength == 0 ? null
                        : new String(batch, start, handleLength, StandardCharsets.UTF_8);
                int payloadStart = start + handleLength;
                byte[] payload = Arrays.copyOfRange(batch, payloadStart, payloadStart + (int) payloadLength);
                in.position(payloadStart + (int) payloadLength);
                out.add(new SchedulerCommand(type, token, handle, showKey, showCount, payload));
            }
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("truncated scheduler record", e);
        }
        return out;
    }
}
