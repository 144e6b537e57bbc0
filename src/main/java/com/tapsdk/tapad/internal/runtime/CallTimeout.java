package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;

/** A timeout over a whole call: when it fires, the call is cancelled. */
public final class CallTimeout extends okio.AsyncTimeout {
    public final okhttp3.Call call;

    public CallTimeout(okhttp3.Call call) {
        this.call = call;
    }

    @Override
    protected void timedOut() {
        call.cancel();
    }

    /** Ends the scope; throws the timeout if it fired meanwhile. */
    public void complete() throws IOException {
        if (exit()) {
            throw newTimeoutException(null);
        }
    }

    /** Ends the scope; a failure after the timeout fired becomes the timeout, with e as cause. */
    public IOException wrapException(IOException e) {
        return exit() ? newTimeoutException(e) : e;
    }
}
