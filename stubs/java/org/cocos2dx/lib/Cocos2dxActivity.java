package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

// Stand-in for the game engine's activity (org.cocos2dx.lib): an Activity whose GL thread, where
// the engine runs the script, is played by the main looper, so queued work keeps its order.
public class Cocos2dxActivity extends Activity {
    private final Handler glThread = new Handler(Looper.getMainLooper());

    public void runOnGLThread(Runnable runnable) {
        glThread.post(runnable);
    }
}
