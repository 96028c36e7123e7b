package com.beltatia.ageassurance;

/**
 * Whether advertising-ID reads are swapped for the fake ID, as the hooks in AdIdSwapperKt ask. Off by default; the age
 * assurance manager turns it on for a child or an unknown age.
 */
public final class AdIdSwapper {
    private volatile boolean identifierSwapEnabled;

    public boolean isIdentifierSwapEnabled() {
        return identifierSwapEnabled;
    }

    public void setIdentifierSwapEnabled(boolean enabled) {
        identifierSwapEnabled = enabled;
    }
}
