package com.tapsdk.tapad.internal;

import android.content.Context;

/**
 * The application context the runtime layer falls back to when a caller passes none; SdkConfig
 * sets it at init.
 */
public final class SdkContext {
    public static volatile Context appContext;
}
