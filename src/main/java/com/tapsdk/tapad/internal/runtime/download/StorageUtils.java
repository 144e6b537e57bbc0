/*
 * Provides static helpers that choose the download directory, name a file after its URL, and check
 * free space on the target partition.
 */
package com.tapsdk.tapad.internal.runtime.download;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * 下载目录、文件名与剩余空间的工具方法。
 */
public final class StorageUtils {
    /**
     * 应用专属的下载目录（外部存储不可用时退回内部存储），不存在时创建。
     */
    public static File defaultDirectory(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            // This falls back to internal storage when getExternalFilesDir returns null, because
            // external storage is unavailable.
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        // The result of mkdirs is not checked, so an existing directory passes through unchanged.
        dir.mkdirs();
        return dir;
    }

    /**
     * 取地址路径的最后一段（已解码）作为文件名；取不到时按地址生成一个名字。
     */
    public static String fileNameFromUrl(String url) {
        String name = url == null ? null : Uri.parse(url).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            // Hashing the URL keeps the name stable for the same address, and a null url uses the
            // hash 0.
            return "download_" + Integer.toHexString(url == null ? 0 : url.hashCode());
        }
        return name;
    }

    /**
     * 目录所在分区能否再放下 requiredSpace - existingBytes 字节；所需空间未知（<= 0）时视为足够。
     * 目录尚不存在时看最近的已存在上级目录。
     */
    public static boolean hasEnoughSpace(File dir, long requiredSpace, long existingBytes) {
        // For example, 100 MB required with 30 MB already on disk needs 70 MB free, and a negative
        // existingBytes counts as 0.
        long needed = requiredSpace - Math.max(0L, existingBytes);
        if (requiredSpace <= 0 || needed <= 0) {
            return true;
        }
        File probe = dir;
        // The walk climbs to the nearest existing ancestor, since only an existing path reports
        // usable space; if none exists, the answer is not enough.
        while (probe != null && !probe.exists()) {
            probe = probe.getParentFile();
        }
        return probe != null && probe.getUsableSpace() >= needed;
    }
}
