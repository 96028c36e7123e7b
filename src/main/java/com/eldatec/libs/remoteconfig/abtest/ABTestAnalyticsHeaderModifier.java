/*
 * Adds one analytics header for each trackable joined A/B test. The tests are read from the
 * manager's shared state on every call.
 */
package com.eldatec.libs.remoteconfig.abtest;

import com.eldatec.libs.analytics.AnalyticsHeaderModifier;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class ABTestAnalyticsHeaderModifier implements AnalyticsHeaderModifier
{
    @NotNull
    private final ABTestManager.SharedState managerSharedState;

    public ABTestAnalyticsHeaderModifier(@NotNull ABTestManager.SharedState managerSharedState)
    {
        this.managerSharedState = Objects.requireNonNull(managerSharedState);
    }

    @Override
    public void editHeader(@NotNull Map<String, String> headers)
    {
        ABTestState testState = managerSharedState.getTestState();
        Collection<ABTest> allABTests = testState.getJoinedTests();

        for (ABTest abTest : allABTests)
        {
            if (abTest.isTrackable())
            {
                // The key is the test name and the value is version, " # ", group; version 2 in
                // group B gives "2 # B". An existing header with the same name is overwritten.
                headers.put(abTest.getName(), abTest.getVersion() + " # " + abTest.getGroup());
            }
        }
    }
}
