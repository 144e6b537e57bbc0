package com.tapsdk.tapad.internal;

import android.content.Context;

/**
 * The application context the SDK was first initialised with.
 */
public final class AppContextHolder {
    public static volatile Context appContext;
}
