package com.beltatia.platform_unity.ageassurance;

import org.jetbrains.annotations.NotNull;

/*
IAgeAssuranceCallback.java
Callbacks from the age assurance Unity bridge to the Unity game.
*/


public interface IAgeAssuranceCallback {
    /**
     * errorCode is -1 when the failure comes from the bridge itself rather than from the manager.
     */
    void OnRequestAgeSignalsFailure(int errorCode, @NotNull String description);
    void OnRequestAgeSignalsSuccess(int ageLower, int ageUpper, int status);
}
