/*
 * Declares loading and saving of a list of double ratios for each ad type; implementations decide
 * where the list is kept.
 */
package adsmanager.core.internal;

import adsmanager.core.api.AdType;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface EcpmUserFloorStore {

    public abstract @NotNull List<Double> load(@NotNull AdType adType);

    public abstract void save(@NotNull AdType adType, @NotNull List<Double> ratios);
}
