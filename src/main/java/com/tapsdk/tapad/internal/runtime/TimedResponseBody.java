package com.tapsdk.tapad.internal.runtime;

/** The response body read through a TimedSource. */
public final class TimedResponseBody extends okhttp3.ResponseBody {
    public final okhttp3.ResponseBody original;
    public final okio.BufferedSource source;

    public TimedResponseBody(okhttp3.ResponseBody original, okio.BufferedSource source) {
        this.original = original;
        this.source = source;
    }

    @Override
    public okhttp3.MediaType contentType() {
        return original.contentType();
    }

    @Override
    public long contentLength() {
        return original.contentLength();
    }

    @Override
    public okio.BufferedSource source() {
        return source;
    }
}
