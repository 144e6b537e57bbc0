package org.cocos2dx.lib;

// Stand-in for the game engine's script bridge (org.cocos2dx.lib): instead of evaluating a script
// in the engine, prints each one on its own line to System.out.
public final class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String value) {
        System.out.println(value);
    }
}
