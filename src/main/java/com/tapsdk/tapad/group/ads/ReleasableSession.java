/*
 * Something whose resources can be released; MediationCandidate implements it by destroying
 * itself.
 */
package com.tapsdk.tapad.group.ads;

public interface ReleasableSession {
    void release();
}
