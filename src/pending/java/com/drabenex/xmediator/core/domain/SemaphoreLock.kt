/*
 * Serializes suspend blocks with a one-permit coroutine Semaphore, so at most one passed function
 * runs at a time across callers, logging acquire and release with the function's hash code.
 */
package com.drabenex.xmediator.core.domain

import kotlinx.coroutines.sync.Semaphore

/**
 * implemented with Semaphore
 */
internal class SemaphoreLock : Lock {
    private val semaphore = Semaphore(1)
    override suspend fun execute(name: String, function: suspend () -> Unit) {
        DomainLogger.debug("$name(semaphore)") { "acquire ${function.hashCode()} with ${semaphore.availablePermits} of 1 permits" }
        // Suspends the coroutine instead of blocking the thread until the permit is free; the
        // release in finally returns it on failure too, or every later call would wait forever.
        semaphore.acquire()
        // Any Throwable from function is logged and rethrown, so the caller sees the
        // failure.
        try {
            function()
        } catch (e: Throwable) {
            DomainLogger.error("$name(semaphore)") { "error executing ${function.hashCode()}: ${e.message}" }
            throw e
        } finally {
            DomainLogger.debug("$name(semaphore)") { "release ${function.hashCode()} with ${semaphore.availablePermits} of 1 permits" }
            semaphore.release()
        }
    }
}
