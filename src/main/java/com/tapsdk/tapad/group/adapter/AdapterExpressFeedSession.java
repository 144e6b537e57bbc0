/*
 * Marker session type for express feed ads; it adds nothing to AdapterSession.
 */
package com.tapsdk.tapad.group.adapter;

public interface AdapterExpressFeedSession extends AdapterSession {
}
