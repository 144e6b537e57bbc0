package com.taptap.sdk.cloudsave;

import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// Stand-in for the cloud-save service: the signed-in player's archives are kept as files under the
// app's files dir, tap-cloud-save/<openId>/<uuid>/ holding meta.json and one data file named by
// its fileId (a new fileId for each upload). Results reach the callback on the main thread;
// every failure is onRequestError(-1, message); storage that cannot be made is also reported to
// the status callback as 300002.
public final class TapTapCloudSave {
    private static TapCloudSaveCallback statusCallback;

    private interface Request {
        Runnable run() throws Exception;
    }

    public static void registerCloudSaveCallback(TapCloudSaveCallback callback) {
        statusCallback = callback;
    }

    public static void getArchiveList(TapCloudSaveRequestCallback callback) {
        serve(callback, () -> {
            List<ArchiveData> archives = new ArrayList<>();
            File[] dirs = playerDir().listFiles();
            if (dirs != null) {
                for (File dir : dirs) archives.add(read(dir));
            }
            return () -> callback.onArchiveListResult(archives);
        });
    }

    /**
     * Neither this method nor updateArchive reads archiveCoverPath, so no cover is kept, unlike
     * the real cloud-save service, which stores that file as the archive's cover.
     */
    public static void createArchive(
        ArchiveMetadata metadata,
        String archiveFilePath,
        String archiveCoverPath,
        TapCloudSaveRequestCallback callback
    ) {
        serve(callback, () -> {
            File dir = new File(playerDir(), UUID.randomUUID().toString());
            ArchiveData archive = write(dir, metadata, archiveFilePath);
            return () -> callback.onArchiveCreated(archive);
        });
    }

    public static void updateArchive(
        String archiveUuid,
        ArchiveMetadata metadata,
        String archiveFilePath,
        String archiveCoverPath,
        TapCloudSaveRequestCallback callback
    ) {
        serve(callback, () -> {
            File dir = child(playerDir(), archiveUuid);
            String oldFileId = read(dir).fileId;
            ArchiveData archive = write(dir, metadata, archiveFilePath);
            new File(dir, oldFileId).delete();
            return () -> callback.onArchiveUpdated(archive);
        });
    }

    public static void getArchiveData(
        String archiveUuid,
        String archiveFileId,
        TapCloudSaveRequestCallback callback
    ) {
        serve(callback, () -> {
            byte[] data = Files.readAllBytes(child(child(playerDir(), archiveUuid), archiveFileId).toPath());
            return () -> callback.onArchiveDataResult(data);
        });
    }

    private static void serve(TapCloudSaveRequestCallback callback, Request request) {
        Runnable result;
        try {
            result = request.run();
        } catch (Exception error) {
            result = () -> callback.onRequestError(-1, error.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(result);
    }

    private static File playerDir() throws IOException {
        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        if (account == null) throw new IOException("not_signed_in");
        File dir = new File(TapTapSdk.context().getFilesDir(), "tap-cloud-save/" + account.getOpenId());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            // 300002: the service could not start for this player.
            if (statusCallback != null) statusCallback.onResult(300002);
            throw new IOException("cloud_save_storage_unavailable");
        }
        return dir;
    }

    /** An existing entry of dir; names that could leave dir count as missing. */
    private static File child(File dir, String name) throws IOException {
        File file = new File(dir, name);
        if (name.contains("/") || name.startsWith(".") || !file.exists()) {
            throw new IOException("archive_not_found");
        }
        return file;
    }

    private static ArchiveData write(File dir, ArchiveMetadata metadata, String archiveFilePath)
        throws Exception {
        String fileId = UUID.randomUUID().toString();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cloud_save_storage_unavailable");
        Files.copy(new File(archiveFilePath).toPath(), new File(dir, fileId).toPath());
        JSONObject meta = new JSONObject()
            .put("name", metadata.name)
            .put("summary", metadata.summary)
            .put("extra", metadata.extra)
            .put("playtime", metadata.playtime)
            .put("fileId", fileId);
        Files.write(new File(dir, "meta.json").toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
        return new ArchiveData(dir.getName(), fileId, metadata.name);
    }

    private static ArchiveData read(File dir) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(dir, "meta.json").toPath());
        JSONObject meta = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        return new ArchiveData(dir.getName(), meta.getString("fileId"), meta.getString("name"));
    }
}
