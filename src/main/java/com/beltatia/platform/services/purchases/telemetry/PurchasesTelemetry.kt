/*
 * Times purchase-related operations and reports each duration as a tagged histogram observation:
 * loading products, the purchase flow, querying purchases and receipts verifier requests. A
 * prepare call stores a TelemetryMetric stamped with the current time in the shared metrics map.
 * Increase calls count retries on an entry that already exists. A send call then replaces the
 * entry's tags and observes the milliseconds elapsed since that stamp. Purchase-flow and
 * receipts-verifier changes write the whole map to SharedPreferences as JSON, so those entries
 * survive a restart, while load-product and query-purchases changes trigger no save themselves.
 */
package com.beltatia.platform.services.purchases.telemetry

import android.content.SharedPreferences
import com.beltatia.platform.core.telemetry.Telemetry
import com.beltatia.platform.core.telemetry.TelemetryMetric
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.ConcurrentHashMap

class PurchasesTelemetry(
    private val sharedPreferences: SharedPreferences,
    private val gson: Gson
) {

    /**
     * Keyed by the caller's identifier for purchase-flow and receipts-verifier entries, or by the
     * LOAD_SKUS and QUERY_PURCHASES constants; loadMetricsCache replaces the whole map.
     */
    private var metrics: MutableMap<String, TelemetryMetric> = mutableMapOf()

    init {
        // Loading in init means persisted entries are already present before any prepare, increase
        // or send call.
        loadMetricsCache()
    }

    private fun registerHistograms() {
        // Upper bounds in milliseconds from 10 ms to 10 s, shared by the three request-style
        // histograms.
        val millisecondBoundaries = listOf(10.0, 25.0, 50.0, 100.0, 200.0, 300.0, 400.0, 500.0, 600.0, 700.0, 800.0, 900.0, 1000.0, 1100.0, 1200.0, 1300.0, 1400.0, 1500.0, 2000.0, 2500.0, 3000.0, 5000.0, 7500.0, 10000.0)
        // The purchase flow includes the user's time in the store UI, so its bounds run from 1 s
        // up to 1,000,000 ms.
        val millisecondBoundariesPaymentFlow = listOf(1000.0, 2000.0, 3000.0, 5000.0, 10000.0, 15000.0, 25000.0, 50000.0, 75000.0, 100000.0, 200000.0, 300000.0, 400000.0, 500000.0, 1000000.0)
        Telemetry.INSTANCE.createHistogram(SKU_LOAD_DURATION_METRIC, "Latency for fetching products from the Apple/Google stores", "ms", null, millisecondBoundaries)
        Telemetry.INSTANCE.createHistogram(RV_REQUEST_DURATION_METRIC, "Latency for calls to Receipts Verifier", "ms", null, millisecondBoundaries)
        Telemetry.INSTANCE.createHistogram(PURCHASE_FLOW_DURATION_METRIC, "Duration from activating the Buy button to a purchase result", "ms", null, millisecondBoundariesPaymentFlow)
        Telemetry.INSTANCE.createHistogram(QUERY_PURCHASES_DURATION_METRIC, "Duration for querying purchases from the Google store", "ms", null, millisecondBoundaries)
    }

    private fun loadMetricsCache() {
        try {
            val typeToken = object : TypeToken<Map<String, TelemetryMetric>>() {}.type
            // The stored JSON is read back into TelemetryMetric objects, with their timestamps and
            // retry counts as they were last saved.
            metrics = gson.fromJson(sharedPreferences.getString(METRICS_DATA_KEY, ""), typeToken)
        } catch (e: Exception) {
            // Any parse failure starts from an empty map and overwrites the stored value, so the
            // same unreadable data is not parsed again on the next start.
            metrics = mutableMapOf()
            saveMetricsCache()
        }
    }

    private fun getPurchaseFlowErrorMessage(purchaseErrorType: PurchaseErrorType): String {
        // Only four error types get their own tag text; every other PurchaseErrorType is reported
        // as "PaymentFailed".
        return when (purchaseErrorType) {
            PurchaseErrorType.USER_CANCELED -> "UserCancelled"
            PurchaseErrorType.PURCHASE_PENDING -> "PurchasePending"
            PurchaseErrorType.RECEIPT_FAILED_TO_VALIDATE -> "ReceiptValidationFailed"
            PurchaseErrorType.RECEIPT_INVALID -> "InvalidReceipt"
            else -> "PaymentFailed"
        }
    }

    private fun reduceNumberCardinality(number: Int): String {
        // Buckets counts to keep the number of distinct tag values small, e.g. 3 gives "3", 7
        // gives "5-9", 42 gives "20-49" and 150 gives "100+".
        return when (number) {
            in 0..4 -> number.toString()
            in 5..9 -> "5-9"
            in 10..19 -> "10-19"
            in 20..49 -> "20-49"
            in 50..99 -> "50-99"
            else -> "100+"
        }
    }

    private fun saveMetricsCache() {
        val sharedPreferencesEditor = sharedPreferences.edit()
        // toMap() serializes a copy of the map, and apply() commits the write to disk in the
        // background.
        sharedPreferencesEditor.putString(METRICS_DATA_KEY, gson.toJson(metrics.toMap()))
        sharedPreferencesEditor.apply()
    }

    private fun sendLoadProductMetric(tags: Map<String, String>) {
        // Without a prior prepare call, a fresh metric stamped now is used, so the reported
        // duration is close to 0 ms.
        val metric = metrics[LOAD_SKUS_METRIC_IDENTIFIER] ?: TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis()
        )
        // Tags are cleared first so that tags from an earlier send of the same entry do not carry
        // into this observation.
        metric.tags.clear()
        metric.tags.putAll(tags)
        // The retry count is bucketed like the other counts, e.g. 6 retries become "5-9".
        metric.tags["retry_attempts"] = reduceNumberCardinality(metric.retries)
        sendMetric(name = SKU_LOAD_DURATION_METRIC, telemetryMetric = metric)
    }
    /**
     * The entry stays in the map after sending, so sending again without a new prepare measures
     * from the same start time.
     */
    private fun sendMetric(name: String, telemetryMetric: TelemetryMetric) {
        // For example, prepared at 1,000,000 and sent at 1,000,350 gives 350 ms, which falls
        // between the 300 and 400 bounds.
        val duration = System.currentTimeMillis() - telemetryMetric.initialTimestamp
        Telemetry.INSTANCE.observeHistogram(name, duration.toDouble(), telemetryMetric.tags)
    }

    private fun sendPurchaseFlowMetric(identifier: String, tags: Map<String, String>) {
        val metric = metrics[identifier] ?: TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis()
        )
        metric.tags.clear()
        metric.tags.putAll(tags)
        metric.tags["retry_attempts"] = reduceNumberCardinality(metric.retries)
        sendMetric(name = PURCHASE_FLOW_DURATION_METRIC, telemetryMetric = metric)
    }

    /**
     * Unlike the other send paths, query purchases adds no retry_attempts tag.
     */
    private fun sendQueryPurchasesMetric(tags: Map<String, String>) {
        val metric = metrics[QUERY_PURCHASES_METRIC_IDENTIFIER] ?: TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis()
        )
        metric.tags.clear()
        metric.tags.putAll(tags)
        sendMetric(name = QUERY_PURCHASES_DURATION_METRIC, telemetryMetric = metric)
    }

    private fun sendRVMetric(identifier: String, tags: Map<String, String>) {
        val metric = metrics[identifier] ?: TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis()
        )
        metric.tags.clear()
        metric.tags.putAll(tags)
        metric.tags["retry_attempts"] = reduceNumberCardinality(metric.retries)
        sendMetric(name = RV_REQUEST_DURATION_METRIC, telemetryMetric = metric)
    }

    fun increaseLoadProductMetricRetries() {
        // This is a no-op when nothing was prepared, and it does not save, so the count lives only
        // in memory.
        val metric = metrics[LOAD_SKUS_METRIC_IDENTIFIER] ?: return
        metric.retries = metric.retries + 1
    }

    fun increasePurchaseFlowMetricRetries(identifier: String) {
        val metric = metrics[identifier] ?: return
        // The incremented count is saved so that it survives a restart within the same flow.
        metric.retries++
        saveMetricsCache()
    }

    fun increaseRVMetricRetries(identifier: String) {
        val metric = metrics[identifier] ?: return
        metric.retries = metric.retries + 1
        saveMetricsCache()
    }

    /**
     * Replaces any earlier entry, which resets its retries to 0 and its start time to now.
     */
    fun prepareLoadProductMetric() {
        val metric = TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis()
        )
        metrics[LOAD_SKUS_METRIC_IDENTIFIER] = metric
    }

    /**
     * The new entry is persisted right away, so a flow that outlives the process can still be
     * timed from this start.
     */
    fun preparePurchaseFlowMetric(identifier: String) {
        val metric = TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis()
        )
        metrics[identifier] = metric
        saveMetricsCache()
    }

    fun prepareQueryPurchasesMetric() {
        val metric = TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis()
        )
        metrics[QUERY_PURCHASES_METRIC_IDENTIFIER] = metric
    }

    fun prepareRVMetric(identifier: String) {
        // Unlike the other prepare calls, this keeps the retry count of an existing entry under
        // the same identifier and resets only the start time, so retries accumulate across
        // repeated verification attempts.
        val metric = metrics[identifier]
        val metricRetries = metric?.retries ?: 0
        metrics[identifier] = TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis(),
            retries = metricRetries
        )
        saveMetricsCache()
    }

    fun sendLoadProductErrorMetric(errorReason: String, invalidSkusCount: Int) {
        // The invalid SKU count is bucketed before being sent as a tag.
        val tags = mapOf(
            "success" to "false",
            "invalid_skus_count" to reduceNumberCardinality(invalidSkusCount),
            "error_reason" to errorReason,
        )
        sendLoadProductMetric(tags)
    }

    fun sendLoadProductSuccessMetric(invalidSkusCount: Int) {
        val tags = mapOf(
            "success" to "true",
            "invalid_skus_count" to reduceNumberCardinality(invalidSkusCount),
        )
        sendLoadProductMetric(tags)
    }

    fun sendPurchaseFlowErrorMetric(identifier: String, purchaseErrorType: String) {
        // Enum valueOf throws IllegalArgumentException when the string is not the exact name of a
        // PurchaseErrorType constant.
        val tags = mapOf(
            "success" to "false",
            "error_reason" to getPurchaseFlowErrorMessage(PurchaseErrorType.valueOf(purchaseErrorType))
        )
        sendPurchaseFlowMetric(identifier = identifier, tags = tags)
    }

    fun sendPurchaseFlowSuccessMetric(identifier: String) {
        val tags = mapOf(
            "success" to "true"
        )
        sendPurchaseFlowMetric(identifier = identifier, tags = tags)
    }

    fun sendQueryPurchasesErrorMetric(errorReason: String) {
        val tags = mapOf(
            "success" to "false",
            "error_reason" to errorReason
        )
        sendQueryPurchasesMetric(tags)
    }

    fun sendQueryPurchasesSuccessMetric(purchasesCount: Int) {
        // The purchases count is bucketed, e.g. 12 purchases are tagged "10-19".
        val tags = mapOf(
            "success" to "true",
            "purchases_count" to reduceNumberCardinality(purchasesCount)
        )
        sendQueryPurchasesMetric(tags)
    }

    fun sendRVErrorMetric(identifier: String, errorReason: String) {
        val tags = mapOf(
            "success" to "false",
            "error_reason" to errorReason
        )
        sendRVMetric(identifier = identifier, tags = tags)
    }

    fun sendRVSuccessMetric(identifier: String) {
        val tags = mapOf("success" to "true")
        sendRVMetric(identifier = identifier, tags = tags)
    }

    fun setupTelemetry() {
        // Histograms are created only when Telemetry invokes this callback, not by this call
        // directly.
        Telemetry.registerSetupCallback { registerHistograms() }
    }

    companion object {
        /**
         * These names are used both when creating and when observing the histograms, so they must
         * stay identical in both places.
         */
        const val PURCHASE_FLOW_DURATION_METRIC = "wildlife.platform.sdk.purchases.flow_duration"
        const val QUERY_PURCHASES_DURATION_METRIC = "wildlife.platform.sdk.purchases.query.purchases.duration"
        const val SKU_LOAD_DURATION_METRIC = "wildlife.platform.sdk.purchases.sku.load_duration"
        const val RV_REQUEST_DURATION_METRIC = "wildlife.platform.sdk.purchases.receipts_verifier.request_duration"
        const val LOAD_SKUS_METRIC_IDENTIFIER = "LOAD_SKUS"
        const val QUERY_PURCHASES_METRIC_IDENTIFIER = "QUERY_PURCHASES"
        const val METRICS_DATA_KEY = "PURCHASES_TELEMETRY_DATA_KEY" // shared preferences key
    }
}
