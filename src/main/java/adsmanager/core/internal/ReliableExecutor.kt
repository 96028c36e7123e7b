package adsmanager.core.internal

import adsmanager.core.api.LogLevel
import adsmanager.core.utils.WildLogger
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlin.math.pow

/**
 * Runs a suspending operation with a timeout per attempt and retries it with exponential backoff
 * while [shouldRetry] says the error is worth another try.
 */
class ReliableExecutor {
    /** Why [execute] gave up. */
    sealed class ExecutionError(message: String, cause: Throwable) : Exception(message, cause) {
        /** Every attempt failed with a retryable error; [lastError] is the last one. */
        class AllAttemptsFailed(val operationName: String, val attempts: Int, val lastError: Throwable) :
            ExecutionError("$operationName failed after $attempts attempts: ${lastError.message}", lastError)
    }

    companion object {
        private const val MAX_DELAY_MS = 10_000L
        private const val BACKOFF_MULTIPLIER = 2.0

        /**
         * Up to [maxAttempts] runs of [block], each bounded by [timeoutMs]. An error that
         * [shouldRetry] refuses (given the error and the attempt number) is thrown as it is; when
         * the attempts run out, [ExecutionError.AllAttemptsFailed] is thrown. Waits
         * [initialDelayMs], then twice as long each time (at most 10 s), between attempts.
         */
        suspend fun <T> execute(
            operationName: String,
            maxAttempts: Int = 3,
            timeoutMs: Long = 30_000L,
            initialDelayMs: Long = 1_000L,
            block: suspend () -> T,
            shouldRetry: (Throwable, Int) -> Boolean = { _, _ -> true },
        ): T {
            var attempt = 1
            while (true) {
                val error = try {
                    return withTimeout(timeoutMs) { block() }
                } catch (e: TimeoutCancellationException) {
                    e
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    e
                }
                if (!shouldRetry(error, attempt)) throw error
                if (attempt >= maxAttempts) throw ExecutionError.AllAttemptsFailed(operationName, attempt, error)
                val waitMs = (initialDelayMs * BACKOFF_MULTIPLIER.pow(attempt - 1)).toLong().coerceAtMost(MAX_DELAY_MS)
                WildLogger.log("[$operationName] attempt $attempt failed, retrying in $waitMs ms reason=${error.message}", LogLevel.WARNING)
                delay(waitMs)
                attempt++
            }
        }
    }
}
