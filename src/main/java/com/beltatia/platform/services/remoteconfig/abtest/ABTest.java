/*
 * Holds one A/B test entry: its name, version, group, state and a segxp flag, with derived checks
 * for whether it is joined, finished or trackable. Equality and hashing use only the name, so
 * sets, maps and removeAll treat two entries with the same name as one test whatever their
 * version, group or state.
 */
package com.beltatia.platform.services.remoteconfig.abtest;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ABTest {
    private boolean isSegxpExperiment;
    /**
     * ABTestState negates this for skipped tests, and isJoined reads a negative value as not
     * joined.
     */
    private int version;
    @NotNull
    private String name = "";
    @NotNull
    private String group = "undef";
    @NotNull
    private String state = "default";

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !ABTest.class.equals(obj.getClass())) {
            return false;
        }
        return Objects.equals(this.name, ((ABTest) obj).name);
    }

    @NotNull
    public final String getGroup() {
        return this.group;
    }

    @NotNull
    public final String getName() {
        return this.name;
    }

    @NotNull
    public final String getState() {
        return this.state;
    }

    public final int getVersion() {
        return this.version;
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    public final boolean isFinished() {
        return "finished".equals(this.state);
    }

    /**
     * A version of 0 still counts as joined, because negating it when skipping leaves it at 0.
     */
    public final boolean isJoined() {
        return this.version >= 0;
    }

    public final boolean isSegxpExperiment() {
        return this.isSegxpExperiment;
    }

    /**
     * False for the states "noanalytics" and "finished"; any other state, including "default", is
     * trackable.
     */
    public final boolean isTrackable() {
        return !"noanalytics".equals(this.state) && !isFinished();
    }

    /**
     * An empty value is stored as "undef".
     */
    public final void setGroup(@NotNull String value) {
        if (value.length() == 0) {
            value = "undef";
        }
        this.group = value;
    }

    public final void setName(@NotNull String name) {
        this.name = name;
    }

    public final void setSegxpExperiment(boolean segxpExperiment) {
        this.isSegxpExperiment = segxpExperiment;
    }

    public final void setState(@NotNull String value) {
        if (value.length() == 0) {
            value = "default";
        }
        this.state = value;
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    @Override
    @NotNull
    public String toString() {
        // For name "x", version 2, group "a" and state "default" this gives "x{2/a/default}".
        return this.name + '{' + this.version + '/' + this.group + '/' + this.state + '}';
    }
}
