package com.tapsdk.tapad.internal.runtime;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Turns the paths in asset messages (absolute paths or file: URLs) into files.
 */
public final class AssetFiles {

    public static File resolve(String path) throws IOException {
        String value = path == null ? "" : path;
        if (value.startsWith("file:")) {
            value = Uri.parse(value).getPath();
        }
        if (value == null || value.isEmpty() || value.indexOf('\0') >= 0 || !new File(value).isAbsolute()) {
            throw new IOException("invalid asset path");
        }
        return new File(value).getCanonicalFile();
    }
}
