/* Stand-in for the device's credential service, a Robolectric shadow that the tests and the start compile. */
package com.beltatia.platform.googlesignin;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * The device's credential service (the platform's CredentialManager, which Credential Manager uses from
 * Android 14 on). It answers with the Google account that a test gives, and finds none by default.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class DeviceCredentialManager {
    /** The data of the device account's Google ID token credential; null when the device has no account. */
    public static Bundle account;
    /** The last request that reached the service. */
    public static GetCredentialRequest lastRequest;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        lastRequest = request;
        Bundle data = account;
        executor.execute(() -> {
            if (data == null) {
                callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no account on this device"));
            } else {
                callback.onResult(new GetCredentialResponse(new Credential(
                        "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", data)));
            }
        });
    }
}
