/*
 * Receives an adapter load outcome: the loaded session, or a failure code with a message.
 */
package com.tapsdk.tapad.group.adapter;

public interface AdapterLoadCallback {
    void onLoaded(Object session);

    void onFailed(int code, String message);
}
