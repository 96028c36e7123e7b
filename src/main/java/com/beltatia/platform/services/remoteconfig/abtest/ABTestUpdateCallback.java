/*
 * Connects A/B tests to remote config fetches. It adds the current test versions as request
 * params, and it can reject a config that carries tests while updates are not allowed. The tests
 * of a rejected config that are not yet joined are stored as skipped and retry mode is turned on
 * in the shared state. While retry mode is on, the next config is accepted.
 */
package com.beltatia.platform.services.remoteconfig.abtest;

import android.content.Context;

import com.eldatec.libs.core.Logger;
import com.beltatia.platform.services.remoteconfig.UpdateCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public final class ABTestUpdateCallback extends UpdateCallback {
    @NotNull
    private final Context context;
    @NotNull
    private final ABTestManager.SharedState managerSharedState;

    public ABTestUpdateCallback(@NotNull Context context, @NotNull ABTestManager.SharedState managerSharedState) {
        this.context = context;
        this.managerSharedState = managerSharedState;
    }

    @Override
    @NotNull
    public Map<String, String> retrieveAdditionalParams() {
        ABTestState testState = this.managerSharedState.getTestState();
        Collection<ABTest> joinedTests = testState.getJoinedTests();
        // Skipped tests go in first and joined ones after, so a joined version overwrites a
        // skipped one with the same name; a skipped test "x" with version -4 is sent as "abt[x]" =
        // "-4".
        List<ABTest> tests = new ArrayList<>(testState.getSkippedTests());
        tests.addAll(joinedTests);
        Map<String, String> map = new LinkedHashMap<>();
        for (ABTest test : tests) {
            map.put("abt[" + test.getName() + "]", String.valueOf(test.getVersion()));
        }
        Logger.log(this, "Remote config params set: %s", map);
        return map;
    }

    @Override
    public boolean shouldAcceptConfig(@NotNull JSONObject response) throws JSONException {
        // The config is accepted at once when updates are allowed, when retry mode is already on,
        // or when the response lacks the A/B test key.
        if (this.managerSharedState.getAreUpdatesAllowed() || this.managerSharedState.isRetryModeEnabled() || !response.has("TFGABTests")) {
            return true;
        }
        ABTestConfig abTestConfig = ABTestManager.GSON.fromJson(response.getString("TFGABTests"), ABTestConfig.class);
        if (!abTestConfig.hasTests()) {
            return true;
        }
        this.managerSharedState.getTestState().handleIntermediateConfig(abTestConfig);
        ABTestState.Companion.save(this.context, this.managerSharedState.getTestState());
        this.managerSharedState.setRetryModeEnabled(true);
        return false;
    }
}
