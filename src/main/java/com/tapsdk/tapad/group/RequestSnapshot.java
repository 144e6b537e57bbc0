/*
 * Carries the candidate list a submitted request starts with; SubmitRequestTask adds each one to
 * the new executor.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.ads.MediationCandidate;

import java.util.List;

final class RequestSnapshot {
    final List<MediationCandidate> candidates;

    RequestSnapshot(List<MediationCandidate> candidates, byte[] loadBatch) {
        this.candidates = candidates;
    }
}
