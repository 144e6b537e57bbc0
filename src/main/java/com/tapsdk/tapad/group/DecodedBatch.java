package com.tapsdk.tapad.group;

import java.util.List;

final class DecodedBatch {
    final List<BatchItem> items;
    /** The last terminal command's flag, or null when the batch had none. */
    final Boolean terminal;

    DecodedBatch(List<BatchItem> items, Boolean terminal) {
        this.items = items;
        this.terminal = terminal;
    }
}
