package com.tapsdk.tapad.internal.runtime.image;

import android.graphics.Bitmap;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One image load. It ends once: by delivering its result or by {@link #cancel()}.
 */
public final class ImageTask {
    public final AtomicBoolean finished = new AtomicBoolean(false);
    final ImageSource source;
    final ImageCallback callback;
    private HttpURLConnection connection;

    ImageTask(ImageSource source, ImageCallback callback) {
        this.source = source;
        this.callback = callback;
    }

    /** Ends the task without a result and drops its connection. */
    public void cancel() {
        finished.set(true);
        HttpURLConnection open;
        synchronized (this) {
            open = connection;
            connection = null;
        }
        if (open != null) {
            open.disconnect();
        }
    }

    /** Records the connection being read; false when the task was cancelled first. */
    synchronized boolean attach(HttpURLConnection value) {
        connection = finished.get() ? null : value;
        return connection != null;
    }

    synchronized void detach() {
        connection = null;
    }

    /** Runs on the main thread: hands over the result unless the task already ended. */
    void deliver(Bitmap bitmap, Exception error) {
        if (finished.compareAndSet(false, true)) {
            callback.onResult(this, bitmap, error);
        }
    }
}
