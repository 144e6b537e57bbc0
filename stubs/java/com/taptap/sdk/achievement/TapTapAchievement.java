package com.taptap.sdk.achievement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.core.TapTapSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// Stand-in for the achievements service: each achievement's steps are kept in the app's
// preferences (an unlocked one-step achievement has 1 step); each call reports the achievement's
// new state (code 0) on the main thread.
public final class TapTapAchievement {
    private static TapAchievementCallback callback;

    public static void registerCallback(TapAchievementCallback achievementCallback) {
        callback = achievementCallback;
    }

    public static void unlock(String achievementId) {
        record(achievementId, TapTapAchievementResult.Type.NORMAL, 0);
    }

    public static void increment(String achievementId, int steps) {
        record(achievementId, TapTapAchievementResult.Type.INCREMENTAL, steps);
    }

    /** Shows every achievement with its steps in a dialog. */
    public static void showAchievements() {
        List<String> items = new ArrayList<>();
        for (Map.Entry<String, ?> entry : new TreeMap<>(store().getAll()).entrySet()) {
            items.add(entry.getKey() + ": " + entry.getValue());
        }
        new AlertDialog.Builder(TapTapSdk.context())
            .setTitle("Achievements")
            .setItems(items.toArray(new String[0]), null)
            .show();
    }

    /**
     * No path here calls onAchievementFailure: any id is accepted and stored, so the failures that
     * the real achievements service reports through that callback never happen with this stub.
     */
    private static void record(String achievementId, TapTapAchievementResult.Type type, int steps) {
        SharedPreferences store = store();
        long current = type == TapTapAchievementResult.Type.NORMAL
            ? 1L
            : store.getLong(achievementId, 0L) + steps;
        store.edit().putLong(achievementId, current).apply();
        TapAchievementCallback target = callback;
        if (target == null) return;
        TapTapAchievementResult result = new TapTapAchievementResult(achievementId, type, current);
        new Handler(Looper.getMainLooper()).post(() -> target.onAchievementSuccess(0, result));
    }

    private static SharedPreferences store() {
        return TapTapSdk.context().getSharedPreferences("taptap_achievements", Context.MODE_PRIVATE);
    }
}
