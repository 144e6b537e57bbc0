/*
 * Holds one Handler on the main looper, shared by its users and created when the class loads.
 */
package com.tapsdk.tapad.group;

import android.os.Handler;
import android.os.Looper;

final class MainHandlerHolder {
    static final Handler handler = new Handler(Looper.getMainLooper());
}
