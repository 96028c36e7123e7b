/*
 * Immutable value pairing a product id with a source string, both set once in the constructor and
 * read back unchanged through getters with no checks or defaults.
 */
package com.beltatia.platform.services.purchases;

import org.jetbrains.annotations.NotNull;

public final class RequestInfo {
    @NotNull
    private final String productId;

    @NotNull
    private final String source;

    public RequestInfo(@NotNull String productId, @NotNull String source) {
        this.productId = productId;
        this.source = source;
    }

    @NotNull
    public final String getProductId() {
        return this.productId;
    }

    @NotNull
    public final String getSource() {
        return this.source;
    }
}
