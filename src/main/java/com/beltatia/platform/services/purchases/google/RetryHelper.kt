/*
 * Retries named operations with exponential backoff on a scheduled executor, keeping each
 * operation's attempt count in a shared map. A retry call registers the operation and derives a
 * delay of 2^count seconds. The scheduled task then either raises the count and runs onRetry or,
 * once the delay reaches the cap, runs the give-up callback. resetWaitTime restarts the sequence.
 */
package com.beltatia.platform.services.purchases.google

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.pow

class RetryHelper(
    private val scheduledExecutor: ScheduledExecutorService)
{
    companion object
    {
        const val REQUEST_PRODUCTS_OPERATION = "requestProductsData"
        const val QUERY_PURCHASES_OPERATION = "queryPastPurchases"
        const val CONSUME_PURCHASE_OPERATION = "consumePurchase"
        const val ACKNOWLEDGE_PURCHASE_OPERATION = "acknowledgePurchase"

        private const val DEFAULT_RETRY_COUNT = 0
        private const val MAX_RETRY_WAIT_TIME_IN_SECONDS = 64
    }

    var operationRetryDict : MutableMap<String, Int> = mutableMapOf()

    fun retry(operation: String, onRetry: () -> Unit)
    {
        retry(operation, onRetry){}
    }

    fun retryInfinitely(operation: String, onRetry: () -> Unit)
    {
        // Passing onRetry as the give-up handler keeps retrying every 64 seconds, since the count
        // stops rising at 6.
        retry(operation, onRetry, onRetry)
    }

    fun retry(operation: String, onRetry: () -> Unit, onReachedMaxRetries: () -> Unit)
    {
        addOperationToDict(operation)

        val retryIntervalFromCount = getRetryIntervalFromCount(operation)

        // Exponential backoff: wait 2^count seconds, give up once the wait reaches the maximum
        scheduledExecutor.schedule({
            // Counts 0 to 5 retry after 1 to 32 seconds; at count 6 the delay is 64, so the
            // give-up callback fires after waiting 64 seconds.
            if (retryIntervalFromCount < MAX_RETRY_WAIT_TIME_IN_SECONDS) {
                operationRetryDict[operation] = operationRetryDict[operation]!!.plus(1)
                onRetry()
            } else {
                onReachedMaxRetries()
            }
        },
        retryIntervalFromCount.toLong(),
        TimeUnit.SECONDS)
    }


    fun addOperationToDict(operation: String)
    {
        if(operationRetryDict.containsKey(operation))
        {
            return
        }

        operationRetryDict[operation] = DEFAULT_RETRY_COUNT
    }

    fun resetWaitTime(operation: String)
    {
        operationRetryDict[operation] = DEFAULT_RETRY_COUNT
    }

    fun getCurrentRetryCount(operation: String) : Int
    {
        return operationRetryDict[operation] ?: DEFAULT_RETRY_COUNT
    }

    fun getRetryIntervalFromCount(operation: String) : Int
    {
        return 2.0.pow(getCurrentRetryCount(operation)).toInt()
    }
}
