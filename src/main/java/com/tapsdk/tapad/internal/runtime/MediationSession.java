package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.group.InitTask;

import org.json.JSONObject;

/**
 * One tracked init on the core: the task it ends, and whether the core already accepted origin
 * initialisation (prepare-load comes next).
 */
public final class MediationSession {
    public final InitTask task;
    public final DirichletRuntime runtime;
    public final JSONObject params;
    public volatile boolean originAccepted;

    public MediationSession(InitTask task, DirichletRuntime runtime, JSONObject params) {
        this.task = task;
        this.runtime = runtime;
        this.params = params;
    }
}
