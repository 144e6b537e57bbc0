/*
 * Identifies a pool by space id and space type; both take part in equality.
 */
package com.tapsdk.tapad.group;

public final class PoolKey {
    public final long spaceId;
    public final String spaceType;

    public PoolKey(long spaceId, String spaceType) {
        this.spaceId = spaceId;
        this.spaceType = spaceType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PoolKey && ((PoolKey) o).spaceId == spaceId && ((PoolKey) o).spaceType.equals(spaceType);
    }

    @Override
    public int hashCode() {
        // For example, space id 5 gives 5 * 31 = 155 plus the type's hash, and a null type throws
        // NullPointerException.
        return Long.hashCode(spaceId) * 31 + spaceType.hashCode();
    }
}
