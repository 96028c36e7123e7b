package com.beltatia.platform.services.purchases.google.verifier

import tennis.core.qu3

/**
 * Every field has a default, so missing values become zero, false or empty; receiptType defaults
 * to -1.
 */
data class ReceiptVerifierResponse(
    val timestamp: String? = null,
    val signature: String? = null,

    @qu3("sub_expiration_ts")
    val subscriptionExpireTimestampSec: Long = 0,

    @qu3("is_free_trial")
    val isFreeTrial: Boolean = false,

    val account: String = "",

    @qu3("is_upgraded")
    val isUpgraded: Boolean = false,

    @qu3("cancellation_date_time")
    val cancellationDateTime: Long = 0,

    @qu3("purchase_type")
    val receiptType: Int? = -1
)
