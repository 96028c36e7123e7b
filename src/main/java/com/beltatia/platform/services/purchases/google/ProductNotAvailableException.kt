package com.beltatia.platform.services.purchases.google

/**
 * A purchase was asked for a product that the store hasn't loaded.
 */
class ProductNotAvailableException : Exception()
