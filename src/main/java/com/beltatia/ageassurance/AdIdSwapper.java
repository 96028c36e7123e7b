package com.beltatia.ageassurance;

/**
 * Whether advertising-ID reads are swapped for the fake ID, as the hooks in AdIdSwapperKt ask. Off by default.
 */
public final class AdIdSwapper {
    private volatile boolean identifierSwapEnabled;

    public boolean isIdentifierSwapEnabled() {
        return identifierSwapEnabled;
    }
}
