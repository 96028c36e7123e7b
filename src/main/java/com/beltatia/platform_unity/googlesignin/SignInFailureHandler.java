/*
 * Forwards a sign-in error message to the Unity callback stored by
 * GoogleSignInUnityBridge.initialize; signIn hands this shared INSTANCE to the service, and
 * nothing is reported while no callback is set.
 */
package com.beltatia.platform_unity.googlesignin;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Failure callback for sign-in; invokes Unity OnSignInFailure. */
final class SignInFailureHandler extends Lambda<Unit> implements Function1<Object, Unit> {
    static final SignInFailureHandler INSTANCE = new SignInFailureHandler();

    private SignInFailureHandler() { super(1); }

    /**
     * Generic Function1 entry point; casts the argument to String before forwarding.
     */
    @Override
    public Unit invoke(Object error) { invoke((String) error); return Unit.INSTANCE; }

    public void invoke(@NotNull String error) {
        IGoogleSignInCallback cb = GoogleSignInUnityBridge.unityCallback;
        if (cb != null) {
            cb.OnSignInFailure(error);
        }
    }
}
