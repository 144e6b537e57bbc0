package com.tapsdk.tapad.group;

import java.util.List;

final class RequestSnapshot {
    final List candidates;

    RequestSnapshot(List candidates, byte[] loadBatch) {
        this.candidates = candidates;
    }
}
