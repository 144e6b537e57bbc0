package com.tapsdk.tapad.group;

/**
 * A route of a scheduler request, addressed by route id in batch commands.
 */
interface SchedulerRoute {
    /**
     * The request ended: whatever the route still loads is destroyed when it arrives.
     */
    void release();
}
