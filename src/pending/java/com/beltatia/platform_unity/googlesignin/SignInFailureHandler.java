package com.beltatia.platform_unity.googlesignin;

import org.jetbrains.annotations.NotNull;

import tennis.core.gl1;
import tennis.core.ho4;
import tennis.core.z82;

/** Failure callback for sign-in; invokes Unity OnSignInFailure. */
final class SignInFailureHandler extends z82 implements gl1 {
    static final SignInFailureHandler INSTANCE = new SignInFailureHandler();

    private SignInFailureHandler() { super(1); }

    @Override
    public Object invoke(Object error) { invoke((String) error); return ho4.a; }

    public void invoke(@NotNull String error) {
        // Uses whichever callback is current when the failure arrives. If none is set, the error
        // is dropped.
        IGoogleSignInCallback cb = GoogleSignInUnityBridge.unityCallback;
        if (cb != null) {
            cb.OnSignInFailure(error);
        }
    }
}
