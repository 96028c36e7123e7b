package com.beltatia.platform_unity.googlesignin;

import org.jetbrains.annotations.NotNull;

/**
 * Callback interface for Google Sign-In operations.
 * 
 * Used to report sign-in and sign-out results from Java back to Unity.
 */
public interface IGoogleSignInCallback {
    /** Called when sign-in is successful */
    void OnSignInSuccess(@NotNull String googleId, @NotNull String idToken);
    
    /** Called when sign-in fails */
    void OnSignInFailure(@NotNull String errorMessage);
    
    /** Called when sign-out is successful */
    void OnSignOutSuccess();
    
    /** Called when sign-out fails */
    void OnSignOutFailure(@NotNull String errorMessage);
}
