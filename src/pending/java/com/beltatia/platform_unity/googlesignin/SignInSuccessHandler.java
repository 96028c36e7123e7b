package com.beltatia.platform_unity.googlesignin;

import org.jetbrains.annotations.NotNull;

import tennis.core.ho4;
import tennis.core.ul1;
import tennis.core.z82;

/** Success callback for sign-in; invokes Unity OnSignInSuccess. */
final class SignInSuccessHandler extends z82 implements ul1 {
    static final SignInSuccessHandler INSTANCE = new SignInSuccessHandler();

    private SignInSuccessHandler() { super(2); }

    /**
     * Both arguments are cast to String. A non-String value throws ClassCastException.
     */
    @Override
    public Object invoke(Object googleId, Object idToken) { invoke((String) googleId, (String) idToken); return ho4.a; }

    public void invoke(@NotNull String googleId, @NotNull String idToken) {
        // The callback is read when the result arrives. If none is set, the result is dropped.
        IGoogleSignInCallback cb = GoogleSignInUnityBridge.unityCallback;
        if (cb != null) {
            cb.OnSignInSuccess(googleId, idToken);
        }
    }
}
