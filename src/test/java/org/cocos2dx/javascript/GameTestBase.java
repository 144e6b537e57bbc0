package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Starts the game as the app does and reads what its script receives. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected AppActivity activity;

    @After
    public void clearTries() {
        System.clearProperty("taptap.login");
        System.clearProperty("taptap.compliance");
    }

    /** Launches AppActivity with androidSdk's static state as a new app process has it. */
    protected AppActivity launch() throws Exception {
        set("initialized", false);
        set("loginPending", false);
        set("adSdkInitializing", false);
        set("userId", "");
        GameHost.capture();
        GameHost.scripts.clear();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        return activity;
    }

    protected static void set(String field, Object value) throws Exception {
        Field f = androidSdk.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void signIn() {
        androidSdk.ysAccept();
        androidSdk.login();
        idle();
    }

    /** The payload of the last script sent for method, or null. */
    protected static String last(String method) {
        String found = null;
        synchronized (GameHost.scripts) {
            for (String script : GameHost.scripts) {
                if (script.startsWith(method + " ")) found = script.substring(method.length() + 1);
            }
        }
        return found;
    }

    protected static JSONObject json(String method) throws Exception {
        return new JSONObject(last(method));
    }
}
