/*
 * Adds one analytics header for each joined, trackable A/B test. It reads the manager's shared
 * test state on every call, so the headers follow the latest joined set.
 */
package com.beltatia.platform.services.remoteconfig.abtest;

import com.beltatia.platform.services.analytics.AnalyticsHeaderModifier;

import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class ABTestAnalyticsHeaderModifier implements AnalyticsHeaderModifier {
    @NotNull
    private final ABTestManager.SharedState managerSharedState;

    public ABTestAnalyticsHeaderModifier(@NotNull ABTestManager.SharedState managerSharedState) {
        this.managerSharedState = managerSharedState;
    }

    @Override
    public void editHeader(@NotNull Map<String, String> headers) {
        Iterator<ABTest> it = this.managerSharedState.getTestState().getJoinedTests().iterator();
        while (it.hasNext()) {
            ABTest next = it.next();
            if (next.isTrackable()) {
                // The header is keyed by test name; version 3 in group "b" gives the value "3 #
                // b".
                headers.put(next.getName(), next.getVersion() + " # " + next.getGroup());
            }
        }
    }
}
