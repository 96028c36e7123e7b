/*
 * Wraps the outcome of an ad operation as either a value or an AdError, so callers can chain
 * handling without exceptions. onSuccess and onFailure run a side effect only on the matching
 * branch and return the same instance for further chaining. map and flatMap transform only
 * successes and pass a Failure through unchanged.
 */
package adsmanager.core.utils

import adsmanager.core.api.AdError

sealed class AdResult<out T> {
    data class Success<out T>(val value: T) : AdResult<T>()
    data class Failure(val error: AdError) : AdResult<Nothing>()

    val isSuccess get() = this is Success
    val isFailure get() = this is Failure

    inline fun onSuccess(crossinline block: (T) -> Unit): AdResult<T> {
        if (this is Success) block(value)
        return this
    }

    inline fun onFailure(crossinline block: (AdError) -> Unit): AdResult<T> {
        if (this is Failure) block(error)
        return this
    }

    inline fun <R> map(crossinline block: (T) -> R): AdResult<R> = when (this) {
        is Success -> Success(block(value))
        is Failure -> this
    }

    inline fun <R> flatMap(crossinline block: (T) -> AdResult<R>): AdResult<R> = when (this) {
        is Success -> block(value)
        is Failure -> this
    }

    fun exceptionOrNull(): AdError? = when (this) {
        is Failure -> error
        is Success -> null
    }

    fun getOrNull(): T? = when (this) {
        is Success -> value
        is Failure -> null
    }

    companion object {
        fun <T> success(value: T): AdResult<T> = Success(value)
        /**
         * The declared return type AdResult<T> keeps the caller's expected type, even though
         * Failure itself is an AdResult<Nothing>.
         */
        fun <T> failure(error: AdError): AdResult<T> = Failure(error)
    }
}
