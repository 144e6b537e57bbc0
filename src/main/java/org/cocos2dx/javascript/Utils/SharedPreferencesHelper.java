package org.cocos2dx.javascript.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in one named SharedPreferences file of the app.
 */
public class SharedPreferencesHelper {
    private final SharedPreferences preferences;

    public SharedPreferencesHelper(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getSharedPreference(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * The value is readable at once; it is written to disk in the background.
     */
    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
