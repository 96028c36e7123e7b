/*
 * Tracks which A/B tests the app has joined and which it has skipped, keyed by test name. It
 * persists this state as JSON in private SharedPreferences through the manager's Gson. A config
 * rejected on the first request goes through handleIntermediateConfig, which marks its new tests
 * as skipped. A config that is applied goes through handleFinalConfig, which moves its tests to
 * joined. load and save read and write the whole state, and the Companion forwards to them.
 */
package com.eldatec.libs.remoteconfig.abtest;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ABTestState
{
    @NotNull
    public static final String PREFS_NAME = "ABTestState";

    @NotNull
    public static final String CONTENT_PREF = "content";

    @NotNull
    public static final Companion Companion = new Companion();

    /**
     * LinkedHashMap keeps insertion order, so tests are reported in the order they were first
     * added.
     */
    @NotNull
    private final Map<String, ABTest> joinedTests = new LinkedHashMap<>();
    @NotNull
    private final Map<String, ABTest> skippedTests = new LinkedHashMap<>();

    @NotNull
    public final Collection<ABTest> getJoinedTests()
    {
        // Returns a live view of the map, so later joins show up through it.
        return joinedTests.values();
    }

    @NotNull
    public final Collection<ABTest> getSkippedTests()
    {
        return skippedTests.values();
    }

    @Nullable
    public final ABTest getTest(@NotNull String name)
    {
        // A joined entry takes precedence over a skipped one with the same name; the result is
        // null when neither map holds the name.
        return joinedTests.get(name) != null ? joinedTests.get(name) :
               skippedTests.get(name) != null ? skippedTests.get(name) : null;
    }

    public final void handleFinalConfig(@NotNull ABTestConfig config)
    {
        Logger.log(this, "Joining: %s", config.getTests());

        for (ABTest test : config.getTests())
        {
            // Joining replaces any earlier entry with that name and clears its skipped record, so
            // after this call each of these names sits only in the joined map.
            joinedTests.put(test.getName(), test);
            skippedTests.remove(test.getName());
        }
    }

    public final void handleIntermediateConfig(@NotNull ABTestConfig config)
    {
        List<ABTest> newTests = new ArrayList<>(config.getTests());
        Logger.log(this, "Checking: %s", newTests);
        // removeAll relies on ABTest.equals, which compares names, so a test already joined under
        // that name is left alone whatever its version.
        newTests.removeAll(getJoinedTests());

        Logger.log(this, "Skipping: %s", newTests);
        for (ABTest test : newTests)
        {
            // Skipped tests are stored with a negative version
            test.setVersion(-Math.abs(test.getVersion()));
            skippedTests.put(test.getName(), test);
        }
    }

    @NotNull
    public static ABTestState load(@NotNull Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences.contains(CONTENT_PREF))
        {
            // A stored value is parsed as a whole; without one, a fresh empty state is returned.
            return ABTestManager.GSON.fromJson(sharedPreferences.getString(CONTENT_PREF, null), ABTestState.class);
        }

        return new ABTestState();
    }

    public static void save(@NotNull Context context, @NotNull ABTestState state)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes asynchronously, so this returns before the data reaches disk.
        sharedPreferences.edit().putString(CONTENT_PREF, ABTestManager.GSON.toJson(state)).apply();
    }

    public static final class Companion
    {
        private Companion() {}

        @NotNull
        public final ABTestState load(@NotNull Context context)
        {
            return ABTestState.load(context);
        }

        public final void save(@NotNull Context context, @NotNull ABTestState state)
        {
            ABTestState.save(context, state);
        }
    }
}
