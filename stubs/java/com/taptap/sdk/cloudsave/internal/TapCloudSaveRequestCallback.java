/*
 * Hears one cloud-save request's outcome: archive, list, bytes or error.
 */
package com.taptap.sdk.cloudsave.internal;

import com.taptap.sdk.cloudsave.ArchiveData;

import java.util.List;

// Stand-in for the cloud-save service's per-request callback.
public interface TapCloudSaveRequestCallback {
    void onArchiveCreated(ArchiveData archive);

    void onArchiveUpdated(ArchiveData archive);

    void onArchiveDeleted(ArchiveData archive);

    void onArchiveListResult(List<ArchiveData> archives);

    void onArchiveDataResult(byte[] data);

    void onArchiveCoverResult(byte[] archiveCover);

    void onRequestError(int code, String message);
}
