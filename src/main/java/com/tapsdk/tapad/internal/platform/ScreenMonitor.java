package com.tapsdk.tapad.internal.platform;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Screen state from the screen broadcasts, and whether ads run in the foreground. Foreground
 * changes go to the registered callbacks (the shells' pools).
 */
public final class ScreenMonitor {
    public static final ScreenMonitor INSTANCE = new ScreenMonitor();
    /** Whether the screen is on, as last broadcast. */
    public static final Supplier<Boolean> screenOn = () -> !INSTANCE.screenOff;

    public volatile boolean screenOff;
    public final AtomicBoolean foreground = new AtomicBoolean(true);
    public final CopyOnWriteArrayList<Consumer<Boolean>> callbacks = new CopyOnWriteArrayList<>();
    private Context registeredWith;

    private ScreenMonitor() {
    }

    /**
     * Registers the screen receiver once per application context, starting from the current
     * interactive state.
     */
    public synchronized void register(Context context) {
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        if (app == registeredWith) return;
        registeredWith = app;
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        if (power != null && !power.isInteractive()) {
            screenOff = true;
            foreground.set(false);
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        ScreenStateReceiver receiver = new ScreenStateReceiver(this);
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
    }

    /**
     * Only a change reaches the callbacks.
     */
    public void setActive(boolean active) {
        if (foreground.getAndSet(active) == active) return;
        for (Consumer<Boolean> callback : callbacks) {
            callback.accept(active);
        }
    }
}
