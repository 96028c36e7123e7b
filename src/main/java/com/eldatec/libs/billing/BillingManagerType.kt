package com.eldatec.libs.billing

/**
 * The builder allows a store to be chosen only while the type is NONE, and the factory creates no
 * implementation for NONE.
 */
enum class BillingManagerType {
    /** The underlying store is Google Play Store. */
    GOOGLE,

    /** The underlying store is Amazon Store. */
    AMAZON,

    /** The underlying store is MiPlatform.  */
    XIAOMI,

    /** The underlying store is Samsung Apps. */
    SAMSUNG,

    /** No underlying store. */
    NONE
}
