package com.tapsdk.tapad.internal.runtime;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The answer to one asset task. Kind 1 is a result, 2 a redirect (location set), 3 a failure whose
 * code says why: 3 fetch error or a non-https fetch, 4 invalid asset, unknown command or a non-https
 * probe, 5 cancelled, 6 no space left, 7 over maxBytes, 8 HTTP status or unusable redirect.
 */
public final class TaskResult {
    public final int kind;
    public final long id;
    public final int code;
    public final int status;
    public final int width;
    public final int height;
    public final long bytes;
    public final long durationMs;
    public final String location;
    public final String mimeType;

    public TaskResult(int kind, long id, int status, int width, int height, long bytes, long durationMs,
                      String location, String mimeType) {
        this(kind, id, 0, status, width, height, bytes, durationMs, location, mimeType);
    }

    private TaskResult(int kind, long id, int code, int status, int width, int height, long bytes,
                       long durationMs, String location, String mimeType) {
        this.kind = kind;
        this.id = id;
        this.code = code;
        this.status = status;
        this.width = width;
        this.height = height;
        this.bytes = bytes;
        this.durationMs = durationMs;
        this.location = location;
        this.mimeType = mimeType;
    }

    public static TaskResult failure(long id, int code, int status) {
        return new TaskResult(3, id, code, status, 0, 0, 0L, 0L, "", "");
    }

    /** UTF-8 JSON with every field, in the message format of {@link TaskRequest}. */
    public byte[] encode() {
        return ("{\"kind\":" + kind + ",\"id\":" + id + ",\"code\":" + code + ",\"status\":" + status
                + ",\"width\":" + width + ",\"height\":" + height + ",\"bytes\":" + bytes
                + ",\"durationMs\":" + durationMs + ",\"location\":" + JSONObject.quote(location)
                + ",\"mimeType\":" + JSONObject.quote(mimeType) + "}").getBytes(StandardCharsets.UTF_8);
    }
}
