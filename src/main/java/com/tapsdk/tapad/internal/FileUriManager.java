package com.tapsdk.tapad.internal;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps files under the app's own directories to content URIs of the form
 * {@code content://<authority>/<root name>/<path inside the root>} and back.
 */
public final class FileUriManager {
    // The manager for the last application context asked for; guarded by the class lock.
    private static FileUriManager instance;

    private final Context context;
    private final Map<String, File> roots = new LinkedHashMap<>();

    private FileUriManager(Context context) {
        this.context = context;
        addRoot("files", context.getFilesDir());
        addRoot("cache", context.getCacheDir());
        addRoot("external_files", context.getExternalFilesDir(null));
        addRoot("external_cache", context.getExternalCacheDir());
    }

    public static synchronized FileUriManager get(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new FileUriManager(app);
        }
        return instance;
    }

    private void addRoot(String name, File dir) {
        if (dir == null) {
            return;
        }
        try {
            roots.put(name, dir.getCanonicalFile());
        } catch (IOException ignored) {
            // a root that cannot be resolved serves nothing
        }
    }

    /**
     * @throws IllegalArgumentException when the file lies under none of the roots
     */
    public Uri getUriForFile(File file, String authority) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve " + file, e);
        }
        // The deepest root containing the file wins.
        Map.Entry<String, File> best = null;
        for (Map.Entry<String, File> root : roots.entrySet()) {
            String rootPath = root.getValue().getPath();
            if ((path.equals(rootPath) || path.startsWith(rootPath + File.separator))
                    && (best == null || rootPath.length() > best.getValue().getPath().length())) {
                best = root;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("No root contains " + path);
        }
        String relative = path.substring(Math.min(path.length(), best.getValue().getPath().length() + 1));
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/" + Uri.encode(best.getKey()) + "/" + Uri.encode(relative, "/"))
                .build();
    }

    /**
     * @throws IllegalArgumentException for an unknown root
     * @throws SecurityException        when the path leads out of its root
     */
    public File getFileForUri(Uri uri) {
        String path = uri.getEncodedPath();
        path = path == null ? "" : path.startsWith("/") ? path.substring(1) : path;
        int split = path.indexOf('/');
        String name = Uri.decode(split < 0 ? path : path.substring(0, split));
        File root = roots.get(name);
        if (root == null) {
            throw new IllegalArgumentException("Unknown root in " + uri);
        }
        File file;
        try {
            file = new File(root, Uri.decode(split < 0 ? "" : path.substring(split + 1))).getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve " + uri, e);
        }
        if (!file.equals(root) && !file.getPath().startsWith(root.getPath() + File.separator)) {
            throw new SecurityException("Path leaves its root: " + uri);
        }
        return file;
    }
}
