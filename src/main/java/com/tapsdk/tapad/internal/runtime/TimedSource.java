package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;

/**
 * Keeps the call's timeout running while the body is read, and ends it at the end of the body
 * (for HTTP/1.x with a known length, once that many bytes arrived), on a failure, or on close.
 */
public final class TimedSource extends okio.ForwardingSource {
    public final boolean isHttp1;
    public final okhttp3.ResponseBody body;
    public final CallTimeout scope;
    public long bytesRead;
    public boolean finished;

    public TimedSource(okio.Source delegate, boolean isHttp1, okhttp3.ResponseBody body,
                       CallTimeout scope) {
        super(delegate);
        this.isHttp1 = isHttp1;
        this.body = body;
        this.scope = scope;
    }

    @Override
    public long read(okio.Buffer sink, long byteCount) throws IOException {
        long n;
        try {
            n = super.read(sink, byteCount);
        } catch (IOException e) {
            if (finished) {
                throw e;
            }
            finished = true;
            throw scope.wrapException(e);
        }
        if (n > 0) {
            bytesRead += n;
        }
        long length = isHttp1 ? body.contentLength() : -1L;
        if (!finished && (n == -1L || (length >= 0 && bytesRead >= length))) {
            finished = true;
            scope.complete();
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        if (!finished) {
            finished = true;
            scope.exit();
        }
        super.close();
    }
}
