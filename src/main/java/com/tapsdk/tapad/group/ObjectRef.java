/*
 * Pairs an id with a weak reference, so holding it does not keep the target alive.
 */
package com.tapsdk.tapad.group;

import java.lang.ref.WeakReference;

public final class ObjectRef {
    public final long id;
    public final WeakReference<Object> targetRef;

    public ObjectRef(long id, Object target) {
        this.id = id;
        this.targetRef = new WeakReference<>(target);
    }
}
