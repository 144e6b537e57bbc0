/*
 * Fetches http(s) images on two daemon threads, decodes them subsampled toward a wanted size, and
 * caches the bitmaps in one shared LRU keyed by URL and size. load either answers from the cache
 * through a main-thread post or queues a fetch and decode on the pool. In both cases the result
 * reaches the task through deliver on the main thread, which drops it if the task was cancelled.
 * The task holds the open connection between attach and detach, so cancel can disconnect it in the
 * middle of a read. evict removes every size cached for one URL.
 */
package com.tapsdk.tapad.internal.runtime.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images over http(s), decodes them at the wanted size and keeps them in a memory cache
 * keyed by URL and size; {@link #evict(String)} drops a URL's cached bitmaps.
 */
public final class ImageCacheCleaner {
    /**
     * sizeOf counts pixel bytes, so the capacity is 8 MB of bitmap data; a single 1000x1000
     * ARGB_8888 bitmap takes about 4 MB.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "DirichletImage");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Starts a load; the callback runs on the main thread unless the task is cancelled first. */
    public static ImageTask load(Context context, ImageSource source, ImageConfig config, ImageCallback callback) {
        ImageTask task = new ImageTask(source, callback);
        String key = key(source.url, config.options);
        Bitmap cached = CACHE.get(key);
        if (cached != null) {
            // A cache hit is also posted, so the callback never runs inside load itself.
            MAIN.post(() -> task.deliver(cached, null));
            return task;
        }
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            Exception error = null;
            try {
                bitmap = decode(fetch(task), config.options);
                // A failed fetch or decode throws before this line, so only decoded bitmaps ever
                // enter the cache.
                CACHE.put(key, bitmap);
            } catch (Exception failure) {
                error = failure;
            }
            // The results are copied into effectively final locals so that the posted lambda can
            // capture them.
            Bitmap result = bitmap;
            Exception problem = error;
            MAIN.post(() -> task.deliver(result, problem));
        });
        return task;
    }

    public static void evict(String url) {
        // The newline separator keeps one URL from matching a longer URL that merely starts with
        // it, so evicting a.png leaves the keys of a.png2 alone.
        String prefix = url + "\n";
        // snapshot() returns a copy, so removing entries during the loop does not disturb the
        // iteration.
        for (String key : CACHE.snapshot().keySet()) {
            if (key.startsWith(prefix)) {
                CACHE.remove(key);
            }
        }
    }

    private static String key(String url, ImageOptions options) {
        // For example, URL u wanted at 200x100 gives the key u, a newline, then 200x100; 0x0 asks
        // for the full size.
        return url + "\n" + options.width + "x" + options.height;
    }

    private static byte[] fetch(ImageTask task) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(task.source.url).openConnection();
        // attach fails when cancel ran first; the resulting exception becomes the error handed to
        // deliver, which drops it because the task is already finished.
        if (!task.attach(connection)) {
            throw new IOException("cancelled");
        }
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int status = connection.getResponseCode();
            // Only 2xx bodies are read, and any other status becomes an error.
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                for (int read; (read = input.read(buffer)) >= 0; ) {
                    body.write(buffer, 0, read);
                }
                return body.toByteArray();
            }
        } finally {
            // The task forgets the connection whatever the outcome, and then the connection is
            // closed.
            task.detach();
            connection.disconnect();
        }
    }

    /** Decodes with the largest power-of-two subsampling that keeps both sides at or above the wanted size. */
    private static Bitmap decode(byte[] data, ImageOptions options) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass reads only the dimensions and allocates no pixels.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not an image");
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        // For example, a 1600x1200 image wanted at 300x200 doubles to 4 (400x300) and stops before
        // 8, because a width of 200 would fall below 300. A zero wanted width or height skips
        // subsampling.
        while (options.width > 0 && options.height > 0
                && bounds.outWidth / (decode.inSampleSize * 2) >= options.width
                && bounds.outHeight / (decode.inSampleSize * 2) >= options.height) {
            decode.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decode);
        if (bitmap == null) {
            throw new IOException("undecodable image");
        }
        return bitmap;
    }
}
