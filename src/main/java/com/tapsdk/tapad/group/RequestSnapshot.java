package com.tapsdk.tapad.group;

import java.util.List;

final class RequestSnapshot {
    final List candidates;
    final byte[] loadBatch;

    RequestSnapshot(List candidates, byte[] loadBatch) {
        this.candidates = candidates;
        this.loadBatch = loadBatch;
    }
}
