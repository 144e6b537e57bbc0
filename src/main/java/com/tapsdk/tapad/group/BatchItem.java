/*
 * One decoded scheduler command from a batch, as collected in DecodedBatch: the command, its route
 * id, its numeric argument and a CandidateState, which comes from type 6 and 7 commands.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.internal.runtime.mediation.SchedulerCommand;

final class BatchItem {
    final SchedulerCommand command;
    final long routeId;
    final long argument;
    final CandidateState candidateState;

    BatchItem(SchedulerCommand command, long routeId, long argument, CandidateState candidateState) {
        this.command = command;
        this.routeId = routeId;
        this.argument = argument;
        this.candidateState = candidateState;
    }
}
