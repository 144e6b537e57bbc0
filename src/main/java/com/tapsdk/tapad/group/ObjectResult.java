package com.tapsdk.tapad.group;

public final class ObjectResult {
    public final PooledObject object;
    /** True when this registration added the entry. */
    public final boolean created;

    public ObjectResult(PooledObject object, boolean created) {
        this.object = object;
        this.created = created;
    }
}
