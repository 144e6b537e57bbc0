package com.tapsdk.tapad.group;

/**
 * A candidate's state from a type 6 (ready) or 7 (not ready) command; expiresAtMs is on the
 * elapsedRealtime clock, 0 for none.
 */
final class CandidateState {
    final boolean ready;
    final long expiresAtMs;

    CandidateState(boolean ready, long rank, long priceMicros, long loadedAtMs, long expiresAtMs, int flags) {
        this.ready = ready;
        this.expiresAtMs = expiresAtMs;
    }
}
