/*
 * Drives the sign-in bridge through a shadow credential manager whose static account and
 * lastRequest fields the tests set and read. Before each test the bridge is initialized with a
 * Robolectric activity and a callback that records every outcome as a string. signIn waits on the
 * main looper for the next outcome. The tests cover failure without an account, the request's
 * client id and fresh nonce, success, sign-out, and reuse of a signed-in session.
 */
package com.beltatia.platform_unity.googlesignin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.credentials.GetCredentialRequest;
import android.os.Looper;

import com.beltatia.platform.googlesignin.DeviceCredentialManager;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCredentialManager.class)
public class GoogleSignInUnityBridgeTest {
    /**
     * Outcomes in order; signIn returns the first entry added after its call.
     */
    private final List<String> received = new ArrayList<>();
    private final IGoogleSignInCallback callback = new IGoogleSignInCallback() {
        @Override
        public void OnSignInSuccess(String googleId, String idToken) {
            received.add("success " + googleId + " " + idToken);
        }

        @Override
        public void OnSignInFailure(String errorMessage) {
            received.add("failure " + errorMessage);
        }

        @Override
        public void OnSignOutSuccess() {
            received.add("signed out");
        }

        @Override
        public void OnSignOutFailure(String errorMessage) {
            received.add("sign-out failure " + errorMessage);
        }
    };

    @Before
    public void initialize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(GoogleSignInUnityBridge.initialize(activity, callback));
    }

    @After
    public void forgetAccount() {
        // The shadow's fields are static and outlive the test, so they are cleared here.
        DeviceCredentialManager.account = null;
        DeviceCredentialManager.lastRequest = null;
    }

    private String signIn() throws InterruptedException {
        int before = received.size();
        assertTrue(GoogleSignInUnityBridge.signIn());
        // Up to 500 rounds of 10 ms; if nothing arrives, received.get(before) throws.
        for (int i = 0; i < 500 && received.size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return received.get(before);
    }

    /**
     * Rebuilds the id option from the first credential option of the last request. It needs a
     * request to have been made, or it throws.
     */
    private static GetGoogleIdOption requested() {
        GetCredentialRequest request = DeviceCredentialManager.lastRequest;
        return GetGoogleIdOption.createFrom(request.getCredentialOptions().get(0).getCredentialRetrievalData());
    }

    @Test
    public void signInFailsWithoutAccountThenSignsInAndOutWithOne() throws Exception {
        assertTrue(GoogleSignInUnityBridge.isAvailable());
        assertTrue(signIn().startsWith("failure No credentials available"));
        assertEquals("test-web-client.apps.example", requested().getServerClientId());
        String firstNonce = requested().getNonce();
        // Each nonce is 43 characters of the URL-safe alphabet once trimmed.
        assertTrue(firstNonce.trim().matches("[A-Za-z0-9_-]{43}"));
        assertFalse(GoogleSignInUnityBridge.isSignedIn());

        // The account is the credential's data bundle, built with the library's own builder.
        DeviceCredentialManager.account = new GoogleIdTokenCredential.Builder().setId("player@example.com")
                .setIdToken("header.payload.signature").build().getData();
        assertEquals("success player@example.com header.payload.signature", signIn());
        // Each request carries a new nonce.
        assertFalse(firstNonce.equals(requested().getNonce()));
        assertTrue(GoogleSignInUnityBridge.isSignedIn());
        assertEquals("player@example.com", GoogleSignInUnityBridge.getGoogleId());
        assertEquals("header.payload.signature", GoogleSignInUnityBridge.getIdToken());

        assertTrue(GoogleSignInUnityBridge.signOut());
        // Checked without idling the looper, so sign-out reports before returning.
        assertEquals("signed out", received.get(received.size() - 1));
        assertFalse(GoogleSignInUnityBridge.isSignedIn());
        assertNull(GoogleSignInUnityBridge.getIdToken());
    }

    @Test
    public void signedInSessionAnswersLaterSignInsWithoutAskingTheDevice() throws Exception {
        // Signs in once for real, then removes the account.
        DeviceCredentialManager.account = new GoogleIdTokenCredential.Builder().setId("p").setIdToken("t").build().getData();
        signIn();
        GetCredentialRequest first = DeviceCredentialManager.lastRequest;
        DeviceCredentialManager.account = null;
        assertEquals("success p t", signIn());
        // The same request object shows the second sign-in never reached the credential manager.
        assertSame(first, DeviceCredentialManager.lastRequest);
    }
}
