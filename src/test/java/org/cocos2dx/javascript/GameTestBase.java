package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Starts the game as the app does and reads what its script receives. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected AppActivity activity;

    @After
    public void clearTries() throws Exception {
        System.clearProperty("taptap.login");
        System.clearProperty("taptap.compliance");
        // An ad SDK init a test started ends here, not in the next test.
        await(() -> !(Boolean) get("adSdkInitializing"));
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    protected static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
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

    protected static Object get(String field) throws Exception {
        Field f = androidSdk.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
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
