/*
 * Links the A/B test state to the remote config update cycle. retrieveAdditionalParams adds one
 * abt[name]=version parameter for each skipped test that is not also joined. shouldAcceptConfig
 * rejects the first config that lists tests. It records those tests as skipped, saves the state
 * and enables retry mode in the shared manager state.
 */
package com.eldatec.libs.remoteconfig.abtest;

import android.content.Context;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.remoteconfig.UpdateCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public final class ABTestUpdateCallback extends UpdateCallback
{
    @NotNull
    private final Context context;
    @NotNull
    private final ABTestManager.SharedState managerSharedState;

    public ABTestUpdateCallback(@NotNull Context context, @NotNull ABTestManager.SharedState state)
    {
        this.context = Objects.requireNonNull(context);
        this.managerSharedState = Objects.requireNonNull(state);
    }

    @NotNull
    @Override
    public Map<String, String> retrieveAdditionalParams()
    {
        ABTestState testState = managerSharedState.getTestState();
        Collection<ABTest> joinedABTests = testState.getJoinedTests();
        Collection<ABTest> skippedABTests = new ArrayList<>(testState.getSkippedTests());
        // Works on a copy, so removing the joined names leaves the stored skipped map unchanged;
        // matching is by name.
        skippedABTests.removeAll(joinedABTests);

        Map<String, String> params = new LinkedHashMap<>();
        for (ABTest ab : skippedABTests)
        {
            // Skipped versions are negative, so a test named colors skipped at version 3 gives
            // abt[colors]=-3.
            params.put("abt[" + ab.getName() + "]", String.valueOf(ab.getVersion()));
        }

        Logger.log(this, "Remote config params set: %s", params);

        return params;
    }

    @Override
    public boolean shouldAcceptConfig(@NotNull JSONObject jsonObject) throws JSONException
    {
        // On the first request a config listing A/B tests is rejected: its tests are
        // handled as intermediate ones and retry mode is enabled.

        boolean firstRequest = !managerSharedState.getAreUpdatesAllowed() && !managerSharedState.isRetryModeEnabled();
        // Once updates are allowed or retry mode is on, this check is skipped and every config is
        // accepted.
        if(firstRequest)
        {
            if (jsonObject.has(ABTestConfig.TAG))
            {
                String abTestListJson = jsonObject.getString(ABTestConfig.TAG);

                ABTestConfig abTestConfig = ABTestManager.GSON.fromJson(abTestListJson, ABTestConfig.class);

                // A config with no test entry, or with an empty list, is accepted even on the
                // first request.
                if (abTestConfig.hasTests())
                {
                    managerSharedState.getTestState().handleIntermediateConfig(abTestConfig);
                    // Saved before returning, so the skipped tests are stored even if no further
                    // request follows.
                    ABTestState.save(context, managerSharedState.getTestState());

                    managerSharedState.setRetryModeEnabled(true);

                    return false;
                }
            }
        }

        return true;
    }
}
