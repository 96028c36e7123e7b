/*
 * Remote config data type for the A/B test list stored under the key equal to TAG, which the
 * update callback and the update listener read.
 */
package com.beltatia.platform.services.remoteconfig.abtest;

import com.beltatia.platform.services.remoteconfig.RemoteConfigCustomDataType;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ABTestConfig implements RemoteConfigCustomDataType<ABTestConfig> {
    @NotNull
    public static final Companion Companion = new Companion();
    @NotNull
    public static final String TAG = "TFGABTests";
    @NotNull
    private List<ABTest> tests = Collections.emptyList();

    public static final class Companion {
        private Companion() {
        }
    }

    @NotNull
    public final List<ABTest> getTests() {
        return this.tests;
    }

    public final boolean hasTests() {
        return !this.tests.isEmpty();
    }

    @Override
    public void mergeData(@NotNull ABTestConfig other) {
        // Replaces the list outright with the other config's list object; no entries are combined.
        this.tests = other.tests;
    }
}
