package com.taptap.sdk.cloudsave;

// Stand-in for a cloud-save archive: its uuid, the id of its current data file, and its name.
public final class ArchiveData {
    final String uuid;
    final String fileId;
    final String name;

    ArchiveData(String uuid, String fileId, String name) {
        this.uuid = uuid;
        this.fileId = fileId;
        this.name = name;
    }
}
