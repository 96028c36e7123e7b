/*
 * Holds one A/B test's name, version, group and state, with flags derived from them for joining,
 * finishing and analytics tracking. Equality and hashing use the name alone.
 */
package com.eldatec.libs.remoteconfig.abtest;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ABTest
{
	@NotNull
	private String name = "";
	private int version;
	@NotNull
	private String group = "undef";
	@NotNull
	private String state = "default";

	@NotNull
	public final String getName()
	{
		return name;
	}

	public final void setName(@NotNull String name)
	{
		this.name = name;
	}

	public final int getVersion()
	{
		return version;
	}

	public final void setVersion(int version)
	{
		this.version = version;
	}

	@NotNull
	public final String getGroup()
	{
		return group;
	}

	public final void setGroup(@NotNull String group)
	{
		// An empty group falls back to the default "undef", so the group is never empty. setState
		// below does the same with "default".
		this.group = group.length() == 0 ? "undef" : group;
	}

	@NotNull
	public final String getState()
	{
		return state;
	}

	public final void setState(@NotNull String state)
	{
		this.state = state.length() == 0 ? "default" : state;
	}

	public final boolean isJoined()
	{
		// Skipped tests carry a negative version, which makes this false. Version 3 skipped
		// becomes -3, but a skipped version 0 stays 0 and still reads as joined.
		return version >= 0;
	}

	public final boolean isFinished()
	{
		return "finished".equals(state);
	}

	public final boolean isTrackable()
	{
		// State "noanalytics" or "finished" keeps the test out of analytics.
		return !"noanalytics".equals(state) && !isFinished();
	}

	@Override
	public boolean equals(@Nullable Object o)
	{
		if (this == o) return true;
		if (o == null || ABTest.class != o.getClass()) return false;

		ABTest abTest = (ABTest) o;

		// Two tests with the same name but different versions are equal, which is what lets
		// removeAll in ABTestState drop tests by name.
		return Objects.equals(name, abTest.name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	@NotNull
	@Override
	public String toString()
	{
		return name + '{' + version + '/' + group + '/' + state + '}';
	}
}
