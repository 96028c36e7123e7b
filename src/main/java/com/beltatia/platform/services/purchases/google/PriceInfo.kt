package com.beltatia.platform.services.purchases.google

/**
 * A product's price as the store formats it, in micros and its currency.
 */
data class PriceInfo(val price: String, val microsPrice: Long, val currencyCode: String)
