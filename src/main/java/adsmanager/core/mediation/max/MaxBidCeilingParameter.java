/*
 * Sends the bid ceiling to MAX extra parameter "mCv4b" as a string. After a value has been sent, a
 * null sends null once to clear it, and further nulls are skipped until the next value or reset.
 */
package adsmanager.core.mediation.max;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MaxBidCeilingParameter {
    private volatile boolean pushed;

    public final void push(@Nullable Double ceiling, @NotNull Function2<? super String, ? super String, Unit> setExtraParameter) {
        if (ceiling == null && !this.pushed) return;
        this.pushed = ceiling != null;
        setExtraParameter.invoke("mCv4b", ceiling != null ? String.valueOf(ceiling.doubleValue()) : null);
    }

    public final void reset() {
        this.pushed = false;
    }
}
