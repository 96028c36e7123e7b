/*
 * Schedules retries of named operations on a ScheduledExecutorService with exponential backoff.
 * Each operation id has a retry count in a shared map; the wait is 2 to the power of that count in
 * seconds, the count rises by one each time a retry actually runs, and once the wait reaches 64
 * seconds the giveUp action runs instead without raising the count further. Callers reset an id to
 * count 0 after a success.
 */
package com.beltatia.platform.services.purchases.google;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import tennis.core.Function0;
import tennis.core.Unit;

public final class RetryHelper {

    @NotNull
    private final ScheduledExecutorService scheduledExecutor;

    /**
     * Stores the current retry count for different operations paired by their corresponding
     * operation Id. The id can be used to reset the retry wait time
     * by setting the value to 0 (@see resetWaitTime).
     */
    @NotNull
    private Map<String, Integer> operationRetryDict;

    public RetryHelper(@NotNull ScheduledExecutorService scheduledExecutor)
    {
        Objects.requireNonNull(scheduledExecutor);
        this.scheduledExecutor = scheduledExecutor;
        this.operationRetryDict = new LinkedHashMap();
    }

    /**
     * Inserts only when absent, so an id's count carries over between retry calls until
     * resetWaitTime.
     */
    private void addOperationToDict(String operationId) {
        if (!operationRetryDict.containsKey(operationId)) {
            operationRetryDict.put(operationId, DEFAULT_RETRY_COUNT);
        }
    }

    public int getCurrentRetryCount(@NotNull String operationId) {
        Objects.requireNonNull(operationId);
        Integer count = operationRetryDict.get(operationId);
        // An unknown id reads as count 0, giving a 1 second wait.
        return count != null ? count : DEFAULT_RETRY_COUNT;
    }

    public int getRetryIntervalFromCount(@NotNull String operationId) {
        Objects.requireNonNull(operationId);
        // Example: count 3 gives 2^3 = 8 seconds; count 6 gives 64, the point where retry stops
        // calling action.
        return (int) Math.pow((double) 2, (double) getCurrentRetryCount(operationId));
    }

    public void resetWaitTime(@NotNull String operationId) {
        Objects.requireNonNull(operationId);
        operationRetryDict.put(operationId, DEFAULT_RETRY_COUNT);
    }

    public void retry(@NotNull final String operationId, @NotNull Function0<Unit> action, @NotNull Function0<Unit> giveUp) {
        Objects.requireNonNull(operationId);
        Objects.requireNonNull(action);
        Objects.requireNonNull(giveUp);
        addOperationToDict(operationId);
        // The wait is fixed when scheduling, so a reset made while the task is pending changes
        // neither this delay nor the choice between action and giveUp.
        int retryInterval = getRetryIntervalFromCount(operationId);
        // Once the wait reaches the maximum, the count stops growing and giveUp runs instead of action
        scheduledExecutor.schedule(() -> {
            if (retryInterval < MAX_RETRY_WAIT_TIME_IN_SECONDS) {
                // The count is present because addOperationToDict ran before scheduling and no
                // method removes entries.
                Integer count = operationRetryDict.get(operationId);
                operationRetryDict.put(operationId, count + 1);
                action.invoke();
            } else {
                giveUp.invoke();
            }
        }, retryInterval, TimeUnit.SECONDS);
    }

    public void retryInfinitely(@NotNull final String operationId, @NotNull Function0<Unit> action) {
        Objects.requireNonNull(operationId);
        Objects.requireNonNull(action);
        // Passing action as giveUp too means that past the 64 second threshold each further call
        // still schedules the action 64 seconds out rather than stopping.
        retry(operationId, action, action);
    }

    public static final String QUERY_PURCHASES_OPERATION = "queryPastPurchases";
    public static final String CONSUME_PURCHASE_OPERATION = "consumePurchase";
    public static final String REQUEST_PRODUCTS_OPERATION = "requestProductsData";
    public static final String ACKNOWLEDGE_PURCHASE_OPERATION = "acknowledgePurchase";
    private static final int DEFAULT_RETRY_COUNT = 0;
    private static final int MAX_RETRY_WAIT_TIME_IN_SECONDS = 64;

    public static final class Companion {
        private Companion() {}
    }

    public static final Companion Companion = new Companion();
}
