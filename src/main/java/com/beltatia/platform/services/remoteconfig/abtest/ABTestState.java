/*
 * Records which A/B tests the device has joined and which it has skipped, keyed by test name, and
 * persists that record as JSON in shared preferences. The update callback marks tests from a
 * rejected config as skipped, and the update listener joins every test in the final config; both
 * save afterwards. Lookups prefer the joined record.
 */
package com.beltatia.platform.services.remoteconfig.abtest;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ABTestState {
    @NotNull
    public static final String CONTENT_PREF = "content";
    @NotNull
    public static final Companion Companion = new Companion();
    @NotNull
    public static final String PREFS_NAME = "ABTestState";
    /**
     * LinkedHashMaps keep insertion order, which sets the order of the headers and request params
     * built from these values.
     */
    @NotNull
    private final Map<String, ABTest> joinedTests = new LinkedHashMap();
    @NotNull
    private final Map<String, ABTest> skippedTests = new LinkedHashMap();

    public static final class Companion {
        private Companion() {
        }

        @NotNull
        public final ABTestState load(@NotNull Context context) {
            SharedPreferences prefs = context.getSharedPreferences(ABTestState.PREFS_NAME, 0);
            // With no saved content, as on a first run, an empty state is returned.
            if (!prefs.contains(ABTestState.CONTENT_PREF)) {
                return new ABTestState();
            }
            String string = prefs.getString(ABTestState.CONTENT_PREF, null);
            ABTestState state = ABTestManager.GSON.fromJson(string, ABTestState.class);
            return state;
        }

        public final void save(@NotNull Context context, @NotNull ABTestState state) {
            SharedPreferences prefs = context.getSharedPreferences(ABTestState.PREFS_NAME, 0);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(ABTestState.CONTENT_PREF, ABTestManager.GSON.toJson(state));
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            edit.apply();
        }
    }

    @NotNull
    public static final ABTestState load(@NotNull Context context) {
        return Companion.load(context);
    }

    public static final void save(@NotNull Context context, @NotNull ABTestState state) {
        Companion.save(context, state);
    }

    @NotNull
    public final Collection<ABTest> getJoinedTests() {
        // Returns a live view of the map, so later joins show through it.
        return this.joinedTests.values();
    }

    @NotNull
    public final Collection<ABTest> getSkippedTests() {
        return this.skippedTests.values();
    }

    @Nullable
    public final ABTest getTest(@NotNull String name) {
        if (this.joinedTests.get(name) != null) {
            return this.joinedTests.get(name);
        }
        return this.skippedTests.get(name);
    }

    public final void handleFinalConfig(@NotNull ABTestConfig other) {
        Logger.log(this, "Joining: %s", other.getTests());
        // Each test replaces any earlier joined entry of the same name and is removed from the
        // skipped record.
        for (ABTest aBTest : other.getTests()) {
            this.joinedTests.put(aBTest.getName(), aBTest);
            this.skippedTests.remove(aBTest.getName());
        }
    }

    public final void handleIntermediateConfig(@NotNull ABTestConfig other) {
        List<ABTest> mutableList = new ArrayList<>(other.getTests());
        Logger.log(this, "Checking: %s", mutableList);
        // removeAll relies on ABTest.equals, which compares names only, so a test already joined
        // under that name is never skipped, even if its version changed.
        mutableList.removeAll(getJoinedTests());
        Logger.log(this, "Skipping: %s", mutableList);
        Iterator<ABTest> it = mutableList.iterator();
        while (it.hasNext()) {
            ABTest next = it.next();
            // Skipped tests get a non-positive version: 4 becomes -4 and -4 stays -4. This changes
            // the config's own ABTest objects, because the list copy holds the same objects.
            next.setVersion(-Math.abs(next.getVersion()));
            this.skippedTests.put(next.getName(), next);
        }
    }
}
