package com.beltatia.platform.services.purchases

open class PayloadBuilder {
    /**
     * Returns additional payload entries; none by default.
     */
    open fun onPayloadRequested(placementId: String = "default"): Map<String, String>? {
        return null
    }

    companion object {
        /**
         * Shared instance that adds no payload entries, since the base returns null.
         */
        val EMPTY = PayloadBuilder()
    }
}
