/*
 * Marker session type for native feed ads; it adds nothing to AdapterSession.
 */
package com.tapsdk.tapad.group.adapter;

public interface AdapterNativeFeedSession extends AdapterSession {
}
