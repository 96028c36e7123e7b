/*
 * Passes the Google ID and ID token from a successful sign-in to the Unity callback stored by
 * GoogleSignInUnityBridge.initialize; the callback is read at call time, so one set by a later
 * initialize receives the result.
 */
package com.beltatia.platform_unity.googlesignin;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/** Success callback for sign-in; invokes Unity OnSignInSuccess. */
final class SignInSuccessHandler extends Lambda<Unit> implements Function2<Object, Object, Unit> {
    static final SignInSuccessHandler INSTANCE = new SignInSuccessHandler();

    private SignInSuccessHandler() { super(2); }

    /**
     * Generic Function2 entry point; casts both arguments to String before forwarding.
     */
    @Override
    public Unit invoke(Object googleId, Object idToken) { invoke((String) googleId, (String) idToken); return Unit.INSTANCE; }

    public void invoke(@NotNull String googleId, @NotNull String idToken) {
        IGoogleSignInCallback cb = GoogleSignInUnityBridge.unityCallback;
        if (cb != null) {
            cb.OnSignInSuccess(googleId, idToken);
        }
    }
}
