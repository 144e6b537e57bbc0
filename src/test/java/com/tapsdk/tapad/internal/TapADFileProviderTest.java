/*
 * Checks that the ad SDK's file provider serves downloaded files and refuses everything else. The
 * first test writes a file into the download directory and asks for its content URI, whose path
 * comes back percent-encoded. It then reads that file back through the content resolver by query,
 * type lookup and a read-only descriptor. The second test attaches a provider instance directly
 * with a hand-built ProviderInfo. It then checks each kind of refused URI, mode, write call and
 * manifest setup.
 */
package com.tapsdk.tapad.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.tapsdk.tapad.internal.runtime.download.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TapADFileProviderTest {
    /**
     * Must match both the authority given to getUriForFile and the one put into each ProviderInfo;
     * requests under any other authority are refused.
     */
    private static final String AUTHORITY = "org.cocos2dx.javascript.com.tds.ad.fileprovider";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void servesADownloadedFileReadOnlyThroughItsUri() throws Exception {
        // The space in the name checks encoding: "game v1.apk" must come back as game%20v1.apk,
        // under the external_files/Download prefix that the download directory maps to.
        File file = new File(StorageUtils.defaultDirectory(app), "game v1.apk");
        byte[] bytes = {1, 2, 3, 4, 5};
        Files.write(file.toPath(), bytes);
        Uri uri = TapADFileProvider.getUriForFile(app, AUTHORITY, file);
        assertEquals("content://" + AUTHORITY + "/external_files/Download/game%20v1.apk", uri.toString());
        ContentResolver resolver = app.getContentResolver();
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("game v1.apk", cursor.getString(cursor.getColumnIndex("_display_name")));
            assertEquals(5L, cursor.getLong(cursor.getColumnIndex("_size")));
        }
        // "title" is not a column the provider knows, so the returned cursor keeps only the
        // requested column it can answer, _size.
        try (Cursor cursor = resolver.query(uri, new String[]{"_size", "title"}, null, null, null)) {
            assertArrayEquals(new String[]{"_size"}, cursor.getColumnNames());
        }
        // The type follows the extension: .apk gives the package-archive type, while the
        // extensionless cache file in the next test gives application/octet-stream.
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        // Read through the descriptor: closing a ParcelFileDescriptor needs java.io opened to Robolectric.
        ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r");
        try (InputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void refusesOtherAuthoritiesEscapesWritesAndExportedSetup() throws Exception {
        File file = new File(app.getCacheDir(), "a");
        Files.write(file.toPath(), new byte[]{1});
        TapADFileProvider provider = new TapADFileProvider();
        // Not exported with URI grants allowed; the two attachInfo calls at the end show that the
        // other combinations are refused.
        provider.attachInfo(app, info(false, true));
        Uri uri = TapADFileProvider.getUriForFile(app, AUTHORITY, file);
        assertEquals("application/octet-stream", provider.getType(uri));
        // A foreign authority and a non-content scheme are both security errors, as is a path
        // whose encoded "../" segments climb out of the cache root.
        assertThrows(SecurityException.class, () -> provider.getType(Uri.parse("content://other.authority/cache/a.apk")));
        assertThrows(SecurityException.class, () -> provider.openFile(Uri.parse("file://" + AUTHORITY + "/cache/a.apk"), "r"));
        assertThrows(SecurityException.class, () -> provider.query(Uri.parse("content://" + AUTHORITY + "/cache/..%2F..%2Fa"), null, null, null, null));
        // An unknown root name is an argument error rather than a security error; so is a file
        // outside every configured root.
        assertThrows(IllegalArgumentException.class, () -> provider.getType(Uri.parse("content://" + AUTHORITY + "/root/a.apk")));
        assertThrows(IllegalArgumentException.class, () -> TapADFileProvider.getUriForFile(app, AUTHORITY, new File("/tmp/a.apk")));
        // Only read mode is served; "rw" is refused even for a valid URI.
        assertThrows(SecurityException.class, () -> provider.openFile(uri, "rw"));
        assertThrows(UnsupportedOperationException.class, () -> provider.insert(uri, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.update(uri, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.delete(uri, null, null));
        // An exported provider fails at attach time, and so does one without grantUriPermissions.
        assertThrows(SecurityException.class, () -> new TapADFileProvider().attachInfo(app, info(true, true)));
        assertThrows(SecurityException.class, () -> new TapADFileProvider().attachInfo(app, info(false, false)));
    }

    /**
     * Builds the minimal ProviderInfo that attachInfo inspects: authority plus the exported and
     * grant flags.
     */
    private static ProviderInfo info(boolean exported, boolean grants) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = exported;
        info.grantUriPermissions = grants;
        return info;
    }
}
