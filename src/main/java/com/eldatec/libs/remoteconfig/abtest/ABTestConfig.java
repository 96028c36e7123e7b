/*
 * Holds the list of A/B tests parsed from the config entry named by TAG. Merging replaces the list
 * as a whole instead of combining entries.
 */
package com.eldatec.libs.remoteconfig.abtest;

import com.beltatia.platform.services.remoteconfig.RemoteConfigCustomDataType;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ABTestConfig implements RemoteConfigCustomDataType<ABTestConfig>
{
    @NotNull
    public static final String TAG = "TFGABTests";

    @NotNull
    public static final Companion Companion = new Companion();

    @NotNull
    private List<ABTest> tests;

    public ABTestConfig()
    {
        // Starts with an empty list, so hasTests is false until tests are set or merged in.
        tests = Collections.emptyList();
    }

    @NotNull
    public final List<ABTest> getTests()
    {
        return tests;
    }

    public final boolean hasTests()
    {
        return !tests.isEmpty();
    }

    @Override
    public void mergeData(@NotNull ABTestConfig other)
    {
        // The other object's list is shared, not copied.
        tests = other.tests;
    }

    public static final class Companion
    {
        private Companion() {}
    }
}
