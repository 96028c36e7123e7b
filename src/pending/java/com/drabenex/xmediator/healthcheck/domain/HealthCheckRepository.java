/*
 * Single-method contract that runs one health-check entry as a suspending call, taking a raw
 * Continuation and returning an untyped result.
 */
package com.drabenex.xmediator.healthcheck.domain;

import com.drabenex.xmediator.healthcheck.infrastructure.database.HealthCheckEntry;

import kotlin.coroutines.Continuation;

public interface HealthCheckRepository {
    Object execute(HealthCheckEntry entry, Continuation continuation);
}
