/*
 * Serves files on disk to other apps as read-only content URIs, using a FileUriManager obtained
 * per Context to map between File and Uri. The platform calls attachInfo first, which checks the
 * manifest declaration and stores the authority and manager. After that, query, getType and
 * openFile each validate the URI, resolve it to a File through the manager and answer from that
 * file. Every write operation throws, and getUriForFile is the static way to build URIs.
 */
package com.tapsdk.tapad.internal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.Objects;

public final class TapADFileProvider extends ContentProvider {
    /**
     * Columns returned when a caller passes a null projection.
     */
    public static final String[] defaultProjection =
            new String[]{"_display_name", "_size"};

    /**
     * Set in attachInfo and read through requireFileManager; volatile so a thread other than the
     * attaching one sees the assigned manager.
     */
    public volatile FileUriManager fileManager;
    public String authority;

    public static Uri getUriForFile(Context context, String authority, File file) {
        Objects.requireNonNull(context, "context");
        if (TextUtils.isEmpty(authority)) {
            throw new IllegalArgumentException("authority is empty");
        }
        Objects.requireNonNull(file, "file");
        // The manager builds the URI, so this method only checks that its arguments are present.
        return FileUriManager.get(context).getUriForFile(file, authority);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // Each check throws, so a provider without an authority, one that is exported, or one
        // without grantUriPermissions never gets a manager.
        if (info == null || TextUtils.isEmpty(info.authority)) {
            throw new IllegalArgumentException("TapADFileProvider requires one authority");
        }
        if (info.exported) {
            throw new SecurityException("TapADFileProvider must not be exported");
        }
        if (!info.grantUriPermissions) {
            throw new SecurityException("TapADFileProvider must grant URI permissions");
        }
        authority = info.authority;
        fileManager = FileUriManager.get(context);
    }

    @Override
    public Cursor query(Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {
        FileUriManager manager = requireFileManager();
        File file = manager.getFileForUri(validateUri(uri));
        String[] columns = projection;
        if (columns == null) {
            columns = defaultProjection;
        }

        // Only the supported columns are kept; unknown ones are skipped.
        String[] columnNames = new String[columns.length];
        Object[] columnValues = new Object[columns.length];
        // Counts matched columns only; a repeated name yields a repeated column. For example,
        // {"_size", "title", "_display_name"} gives index 2 and the columns _size and
        // _display_name.
        int index = 0;
        for (String column : columns) {
            if ("_display_name".equals(column)) {
                columnNames[index] = "_display_name";
                columnValues[index++] = file.getName();
            } else if ("_size".equals(column)) {
                columnNames[index] = "_size";
                columnValues[index++] = file.length();
            }
        }

        // The buffers were sized for every requested column, so they are trimmed to the matched
        // count before building the cursor.
        String[] finalColumns = new String[index];
        Object[] finalValues = new Object[index];
        System.arraycopy(columnNames, 0, finalColumns, 0, index);
        System.arraycopy(columnValues, 0, finalValues, 0, index);

        // A single URI maps to one file, so the cursor holds exactly one row, which may have zero
        // columns.
        MatrixCursor cursor = new MatrixCursor(finalColumns, 1);
        cursor.addRow(finalValues);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        FileUriManager manager = requireFileManager();
        String fileName = manager.getFileForUri(validateUri(uri)).getName();
        int separator = fileName.lastIndexOf('.');
        // Requires a dot that is not the last character: "ad.PNG" gives "png", while "ad." or "ad"
        // skip the lookup and fall back to octet-stream.
        if (separator >= 0 && separator < fileName.length() - 1) {
            String extension = fileName.substring(separator + 1).toLowerCase(Locale.ROOT);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                return mimeType;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("TapADFileProvider is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("TapADFileProvider is read-only");
    }

    @Override
    public int update(Uri uri,
                      ContentValues values,
                      String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("TapADFileProvider is read-only");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" passes; "rw", "w" or null are refused before any file lookup.
        if (!"r".equals(mode)) {
            throw new SecurityException("TapADFileProvider is read-only");
        }
        FileUriManager manager = requireFileManager();
        File file = manager.getFileForUri(validateUri(uri));
        // Directories, missing files and unreadable files all surface as FileNotFoundException
        // rather than an open failure.
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("File is not readable: " + file);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private FileUriManager requireFileManager() {
        FileUriManager manager = fileManager;
        if (manager == null) {
            throw new IllegalStateException("Provider is not attached");
        }
        return manager;
    }

    public final Uri validateUri(Uri uri) {
        // The URI must use the content scheme and exactly the authority stored at attach time; it
        // is returned unchanged so calls can nest inside getFileForUri.
        if (uri == null || !"content".equals(uri.getScheme()) || !authority.equals(uri.getAuthority())) {
            throw new SecurityException("URI does not belong to TapADFileProvider");
        }
        return uri;
    }
}
