/*
 * Defines four stages (load, cached, show and display), each paired with a fixed lowercase string
 * that getValue returns. getEntries exposes all constants through a list built once from values().
 */
package adsmanager.core.mediation;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CreativeBlockStage {
    LOAD("load"),
    CACHED("cached"),
    SHOW("show"),
    DISPLAY("display");

    @NotNull
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    @NotNull
    private final String value;
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    CreativeBlockStage(String value) {
        this.value = value;
    }

    @NotNull
    public final String getValue() {
        return this.value;
    }
}
