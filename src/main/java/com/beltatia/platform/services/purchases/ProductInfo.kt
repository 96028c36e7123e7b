/*
 * Holds a store product's price and display data and serializes it as semicolon-separated text.
 */
package com.beltatia.platform.services.purchases

data class ProductInfo(
    val sku: String,
    val price: String,
    val microsPrice: Long,
    val name: String,
    val currencyCode: String
) {
    /**
     * A microsPrice of 1990000 yields 1.99, computed as Float.
     */
    fun toBuilderString(): String {
        // name;sku;price;currencyCode;price in whole units
        return "$name;$sku;$price;$currencyCode;${microsPrice / 1_000_000f}"
    }
}
