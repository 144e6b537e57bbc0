package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.ads.MediationCandidate;

import java.util.List;

/**
 * Hears a scheduler request on the main thread: onStart registers its routes, then exactly one of
 * onComplete (the transferred candidates, best first) or onFailure.
 */
interface SchedulerRequestListener {
    void onStart(RequestExecutor executor);

    void onComplete(List<MediationCandidate> winners);

    void onFailure(String detail);
}
