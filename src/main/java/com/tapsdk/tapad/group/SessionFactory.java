package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.ads.AdSessionWrapper;

/**
 * Wraps a raw adapter session of the loader's type.
 */
public interface SessionFactory {
    AdSessionWrapper create(Object session);
}
