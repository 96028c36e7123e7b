package com.beltatia.platform.googlesignin

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.CancellationSignal
import android.util.Base64
import android.util.Log
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Google Sign-In Service
 * 
 * This implementation uses Credential Manager for Google Sign-In.
 */
class GoogleSignInService(
    private val context: Context,
    private val serverClientId: String
) {
    private val TAG = "GoogleSignInService"
    
    // Google Credential Manager
    private val credentialManager: CredentialManager? = createCredentialManager()
    
    // Coroutines
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    
    // Session tracking
    private var signedIn = false
    /**
     * Written together with signedIn; isSignedIn needs both set, and a non-null value
     * short-circuits every later signIn until signOut.
     */
    private var currentUser: GoogleIdTokenCredential? = null
    
    init {
        Log.d(TAG, "Google Sign-In Service initialized")
    }
    
    /**
     * Creates the CredentialManager for Google Sign-In.
     * 
     * @return CredentialManager instance, or null if initialization fails
     */
    private fun createCredentialManager(): CredentialManager? {
        // If the constructor throws, the manager stays null for this instance's lifetime, and
        // every signIn that gets past the cache reports an initialization failure.
        return try {
            Log.d(TAG, "Creating CredentialManager...")
            val manager = CredentialManager.create(context)
            Log.d(TAG, "✅ CredentialManager created successfully")
            manager
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to create CredentialManager", e)
            Log.e(TAG, "Exception type: ${e.javaClass.simpleName}")
            Log.e(TAG, "Exception message: ${e.message}")
            null
        }
    }
    
    /**
     * Generates a cryptographically secure nonce for Google Sign-In.
     * Nonces are used to prevent replay attacks.
     * 
     * @return A base64url-encoded random string
     */
    private fun generateNonce(): String {
        // A new nonce is made for each sign-in attempt: 32 random bytes (256 bits), encoded with
        // '-' and '_' in place of '+' and '/' and with no '=' padding.
        val secureRandom = SecureRandom()
        val bytes = ByteArray(32)
        secureRandom.nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING)
    }
    
    /**
     * Retrieves credentials using Google Play Services or fallback provider.
     * 
     * @param credentialManager The Credential Manager of this service
     * @param activity The activity context
     * @param request The credential request
     * @return GetCredentialResponse containing the user's credentials
     * @throws GetCredentialException if credential retrieval fails
     */
    private suspend fun getCredential(
        credentialManager: CredentialManager,
        activity: Activity,
        request: GetCredentialRequest
    ): GetCredentialResponse {
        // Suspends until the callback, which holds the continuation, resumes it with a response or
        // an error.
        return suspendCancellableCoroutine { continuation ->
            val cancellationSignal = CancellationSignal()
            // Registered before the provider is called, so cancelling the coroutine also cancels
            // the request already handed to the provider.
            continuation.invokeOnCancellation { cancellationSignal.cancel() }
            
            val callback = object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) = continuation.resume(result)
                override fun onError(e: GetCredentialException) = continuation.resumeWithException(e)
            }
            val executor = Executor { it.run() }
            
            // Credential Manager picks the provider (the platform's on Android 14 and up, Google
            // Play services' below) and reports a configuration error through the callback when
            // it finds none.
            credentialManager.getCredentialAsync(
                activity,
                request,
                cancellationSignal,
                executor,
                callback
            )
        }
    }
    
    /**
     * Signs in the user with Google using Credential Manager.
     * 
     * If a user is already signed in, returns the cached session.
     * Otherwise, shows the Google Sign-In UI.
     * 
     * @param activity The activity context
     * @param onSuccess Callback with (googleId, idToken) on success
     * @param onFailure Callback with error message on failure
     */
    fun signIn(
        activity: Activity,
        onSuccess: (String, String) -> Unit,
        onFailure: (String) -> Unit
    ) {
        // If there is a cached session, return it
        val cached = currentUser
        // A cached user skips the coroutine and the UI. onSuccess runs on the calling thread and
        // gets the same idToken each time until signOut clears the cache.
        if (cached != null) {
            Log.d(TAG, "Returning cached Google Sign-In session")
            onSuccess(cached.id, cached.idToken)
            return
        }
        
        // The coroutine runs on Dispatchers.Main, so onSuccess and onFailure run on the main
        // thread. Only the credential request moves to IO.
        coroutineScope.launch {
            // Kotlin uses the first matching catch. Keep the specific exception types above
            // GetCredentialException and Exception. A coroutine CancellationException also falls
            // into the last catch.
            var resolved: (() -> Unit)? = null
            try {
                Log.d(TAG, "Starting Google Sign-In with Credential Manager")
                Log.d(TAG, "Using server client ID: $serverClientId")
                
                // An empty ID throws IllegalArgumentException, which the last catch reports as
                // "Unexpected error: serverClientId should not be empty".
                require(serverClientId.isNotEmpty()) { "serverClientId should not be empty" }
                val googleIdOption = GetGoogleIdOption.Builder()
                    .setServerClientId(serverClientId)
                    .setNonce(generateNonce())
                    .build()
                
                // Check if CredentialManager is available
                val cm = credentialManager
                // Checked before any provider is called, so a failed manager never shows UI.
                if (cm == null) {
                    Log.e(TAG, "❌ CredentialManager is null, cannot proceed with sign-in")
                    onFailure("CredentialManager initialization failed")
                    return@launch
                }
                
                val request = GetCredentialRequest(listOf(googleIdOption))
                
                val result = withContext(Dispatchers.IO) {
                    getCredential(cm, activity, request)
                }
                
                handleSignIn(result, { id, token -> resolved = { onSuccess(id, token) } }, onFailure)
                
            } catch (e: GetCredentialCancellationException) {
                // User cancelled the sign-in or incorrect OAuth client ID is passed
                Log.d(TAG, "Sign in with Google was cancelled — by the user, or a possible OAuth client configuration issue.", e)
                // The caller gets this text both when the user dismissed the UI and when the
                // client ID is misconfigured; only the log mentions the second case.
                onFailure("Sign in with Google was cancelled by the user.")
            } catch (e: NoCredentialException) {
                // No credentials available
                Log.d(TAG, "No credentials available. This can also be caused by a faulty internet connection.")
                Log.d(TAG, "Exception details: ${e.message}")
                // A null message ends this text in "null".
                onFailure("No credentials available: ${e.message}")
            } catch (e: GetCredentialException) {
                // Handle other credential errors
                Log.e(TAG, "Failed to get credentials", e)
                Log.e(TAG, "Exception type: ${e.javaClass.simpleName}")
                onFailure("Failed to get credentials: ${e.message}")
            } catch (e: GoogleIdTokenParsingException) {
                // Failed to parse the Google ID token
                Log.e(TAG, "Failed to parse Google ID token", e)
                onFailure("Failed to parse Google ID token: ${e.message}")
            } catch (e: Exception) {
                // Handle unexpected errors
                Log.e(TAG, "Unexpected error during sign-in", e)
                onFailure("Unexpected error: ${e.message}")
            }
            resolved?.invoke()
        }
    }
    
    /**
     * Handles the sign-in response and extracts user credentials.
     * 
     * @param result The credential response from Google
     * @param onSuccess Callback with (googleId, idToken) on success
     * @param onFailure Callback with error message on failure
     */
    private fun handleSignIn(
        result: GetCredentialResponse,
        onSuccess: (String, String) -> Unit,
        onFailure: (String) -> Unit
    ) {
        // Handle the successfully returned credential
        val credential = result.credential
        
        when (credential) {
            // Google ID Token credential
            is CustomCredential -> {
                // Only this exact type string becomes a session; any other credential leaves the
                // cached state untouched.
                if (credential.type == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL") {
                    // Parse the Google ID token credential into the user object
                    val user = GoogleIdTokenCredential.createFrom(credential.data)
                    
                    // Cache the session
                    currentUser = user
                    // State is set before onSuccess runs, so code in the callback already sees
                    // isSignedIn() as true.
                    signedIn = true
                    
                    Log.d(TAG, "Google Sign-In successful")
                    
                    onSuccess(user.id, user.idToken)
                } else {
                    // Unknown custom credential type
                    Log.e(TAG, "Unexpected type of credential: ${credential.type}")
                    onFailure("Unexpected credential type received")
                }
            }
            
            // Unknown credential type
            else -> {
                Log.e(TAG, "Unexpected credential type: ${credential.javaClass.simpleName}")
                onFailure("Unexpected credential type received")
            }
        }
    }
    
    /**
     * Signs out the current user and clears the session.
     * 
     * Note: Credential Manager doesn't require explicit sign-out;
     * the credentials are managed by the system.
     * 
     * @param onSignedOut Callback when sign-out is complete
     * @param onFailure Callback with error message on failure
     */
    fun signOut(
        onSignedOut: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        // Only local state is cleared. The next signIn goes through Credential Manager again with
        // a new nonce.
        try {
            Log.d(TAG, "Signing out user")
            Log.d(TAG, "Note: Credential Manager doesn't require explicit sign-out, the credentials are managed by the system")
            
            // Clear cached session
            currentUser = null
            signedIn = false
            
            Log.d(TAG, "Sign-out successful")
            onSignedOut()
        } catch (e: Exception) {
            Log.e(TAG, "Error during sign-out", e)
            onFailure("Sign-out failed: ${e.message}")
        }
    }
    
    /**
     * Checks if the user is currently signed in.
     * 
     * @return true if user is signed in, false otherwise
     */
    fun isSignedIn(): Boolean {
        // Check local session state
        return signedIn && currentUser != null
    }
    
    /**
     * Reports whether Google Sign-In is available.
     * 
     * @return always true
     */
    fun isAvailable(): Boolean {
        return true
    }
    
    /**
     * Gets the Google ID of the signed-in user.
     * 
     * @return Google ID or null if not signed in
     */
    fun getGoogleId(): String? {
        // Null before the first successful sign-in and after signOut.
        return currentUser?.id
    }
    
    /**
     * Gets the ID token of the signed-in user.
     * The ID token can be used to authenticate with backend services.
     * 
     * @return ID token or null if not signed in
     */
    fun getIdToken(): String? {
        // The token cached at sign-in; it is not refreshed here.
        return currentUser?.idToken
    }
}
