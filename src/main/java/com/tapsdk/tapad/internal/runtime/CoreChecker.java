package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

/** Answers whether an external core bundle should be preloaded. */
public interface CoreChecker {
    boolean check(Context context);
}
