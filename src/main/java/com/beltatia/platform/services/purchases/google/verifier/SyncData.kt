package com.beltatia.platform.services.purchases.google.verifier

/**
 * Request state shared between a validation task and its verifier: once cancelled, the task's
 * answer is dropped.
 */
class SyncData {
    @Volatile
    var isCancelled: Boolean = false
}
