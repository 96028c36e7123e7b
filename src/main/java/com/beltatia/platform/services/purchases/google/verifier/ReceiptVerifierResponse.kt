/*
 * Holds the verifier's JSON reply as decoded by Gson, with the serialized names mapping the
 * reply's snake_case keys onto these properties; every parameter has a default, so absent keys
 * keep those values.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.google.gson.annotations.SerializedName

data class ReceiptVerifierResponse(
    val timestamp: String? = null,
    val signature: String? = null,

    @SerializedName("sub_expiration_ts")
    val subscriptionExpireTimestampSec: Long = 0,

    @SerializedName("is_free_trial")
    val isFreeTrial: Boolean = false,

    val account: String = "",

    @SerializedName("is_upgraded")
    val isUpgraded: Boolean = false,

    @SerializedName("cancellation_date_time")
    val cancellationDateTime: Long = 0,

    @SerializedName("purchase_type")
    val receiptType: Int? = -1
)
