package com.beltatia.platform_unity.googlesignin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.beltatia.platform.googlesignin.GoogleSignInService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Unity-compatible bridge for Google Sign-In functionality
 * 
 * This class provides a simplified interface for Unity to interact with 
 * Google Sign-In authentication through the GoogleSignInService.
 * 
 * Results are reported back to Unity through the IGoogleSignInCallback
 * supplied on initialization.
 */
public final class GoogleSignInUnityBridge {
    private static final String TAG = "GoogleSignInUnityBridge";
    
    @Nullable
    private static GoogleSignInService googleSignInService;
    
    @Nullable
    private static Activity activity;
    
    private static boolean isInitialized = false;
    
    /** Callback object that Unity will provide when initializing */
    @Nullable
    static IGoogleSignInCallback unityCallback;

    /**
     * Only instance of the class. All state lives in static fields, and initialize uses it to call
     * getServerClientId.
     */
    @NotNull
    public static final GoogleSignInUnityBridge INSTANCE = new GoogleSignInUnityBridge();
    
    // Private constructor to prevent instantiation
    private GoogleSignInUnityBridge() {}
    
    /**
     * Get server client ID from Unity
     * @param context Application context
     * @return Server client ID from Unity, or null if it is missing or cannot be read
     */
    @Nullable
    private String getServerClientId(@NotNull Context context) {
        // Any failure reading the manifest, including an unknown package name, is logged and
        // turned into null. Nothing is thrown to initialize.
        try {
            String packageName = context.getPackageName();
            Log.d(TAG, "Getting OAuth client ID for package: " + packageName);
            
            // Read it from the Unity AndroidManifest
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            
            String unityClientId = metaData != null 
                ? metaData.getString("com.beltatia.platform.googlesignin.unity.WEB_CLIENT_ID")
                : null;
            
            // An empty value is treated the same as a missing key or missing meta-data.
            if (unityClientId != null && !unityClientId.isEmpty()) {
                Log.d(TAG, "Using WEB_CLIENT_ID from Unity manifest: " + unityClientId);
                return unityClientId;
            } else {
                Log.e(TAG, "No valid OAuth client ID found in Unity manifest");
                Log.e(TAG, "Sign in with Google will not work until com.beltatia.platform.googlesignin.unity.WEB_CLIENT_ID is set in the Unity manifest.");
                return null;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error reading OAuth client ID from Unity configuration", e);
            Log.e(TAG, "Exception type: " + e.getClass().getSimpleName());
            Log.e(TAG, "Exception message: " + e.getMessage());
            return null;
        }
    }


    
    /**
     * Initialize Google Sign-In for use with Unity.
     * 
     * NOTE: WEB_CLIENT_ID must be provided in the Unity AndroidManifest.xml:
     * <meta-data
     *     android:name="com.beltatia.platform.googlesignin.unity.WEB_CLIENT_ID"
     *     android:value="your-web-client-id" />
     * 
     * @param activity The Unity activity
     * @param callback Callback interface for Unity communication
     * @return true if initialization started successfully
     */
    public static boolean initialize(@NotNull Activity activity, @NotNull IGoogleSignInCallback callback) {
        // A false return means there was no client ID or the service could not be built. signIn
        // and signOut then keep returning false.
        try {
            // Get OAuth client ID from Unity first
            String serverClientId = INSTANCE.getServerClientId(activity);
            if (serverClientId == null) {
                Log.e(TAG, "Failed to get server client ID");
                return false;
            }
            
            GoogleSignInUnityBridge.unityCallback = callback;
            GoogleSignInUnityBridge.activity = activity;
            
            // Calling initialize again replaces the service, callback and activity with the new
            // ones.
            googleSignInService = new GoogleSignInService(activity, serverClientId);
            
            // This is set only after the service has been assigned. Once true, the service field
            // is always non-null.
            isInitialized = true;
            
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize Unity Google Sign-In Bridge", e);
            return false;
        }
    }
    
    /**
     * Check if Google Sign-In is available
     * @return true if available, false otherwise
     */
    public static boolean isAvailable() {
        // Unlike the other getters, this one also requires isInitialized.
        return isInitialized && googleSignInService != null && googleSignInService.isAvailable();
    }
    
    /**
     * Check if user is currently signed in
     * @return true if signed in, false otherwise
     */
    public static boolean isSignedIn() {
        // Before initialize, these getters return false or null instead of throwing.
        return googleSignInService != null && googleSignInService.isSignedIn();
    }
    
    /**
     * Get the Google ID of the currently signed-in user
     * @return Google ID or null if not signed in
     */
    @Nullable
    public static String getGoogleId() {
        return googleSignInService != null ? googleSignInService.getGoogleId() : null;
    }
    
    /**
     * Get the ID token of the currently signed-in user
     * @return ID token or null if not signed in
     */
    @Nullable
    public static String getIdToken() {
        return googleSignInService != null ? googleSignInService.getIdToken() : null;
    }
    
    /**
     * Start the Google Sign-In process
     * @return true if sign-in process started, false otherwise
     */
    public static boolean signIn() {
        // Only the missing-activity case and the start exception below also report through the
        // callback. The first two checks just log and return false.
        if (!isInitialized) {
            Log.e(TAG, "Unity Google Sign-In Bridge not initialized");
            return false;
        }
        
        if (googleSignInService == null) {
            Log.e(TAG, "Google Sign-In service not available");
            return false;
        }
        
        if (activity == null) {
            Log.e(TAG, "Activity not available for credential request");
            if (unityCallback != null) {
                unityCallback.OnSignInFailure("Activity not available");
            }
            return false;
        }
        
        try {
            // The handlers are shared singletons that read unityCallback when the result arrives.
            // A later initialize therefore redirects the result of a pending sign-in.
            googleSignInService.signIn(activity, SignInSuccessHandler.INSTANCE, SignInFailureHandler.INSTANCE);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to start Google Sign-In", e);
            if (unityCallback != null) {
                unityCallback.OnSignInFailure("Failed to start Google Sign-In: " + e.getMessage());
            }
            return false;
        }
    }
    
    /**
     * Sign out the currently signed-in user
     * @return true if sign-out process started, false otherwise
     */
    public static boolean signOut() {
        if (!isInitialized) {
            Log.e(TAG, "Unity Google Sign-In Bridge not initialized");
            return false;
        }
        // Sign-out needs a callback up front because its handlers are built around it.
        if (unityCallback == null) {
            Log.e(TAG, "Unity callback not available");
            return false;
        }
        if (googleSignInService == null) {
            Log.e(TAG, "Google Sign-In service not available");
            return false;
        }
        // Unlike sign-in, the callback is captured now, so results go to this callback even if
        // initialize runs again. Exceptions from the service are not caught here and reach the
        // caller.
        googleSignInService.signOut(new SignOutSuccess(unityCallback), new SignOutFailure(unityCallback));
        return true;
    }

    /** Success callback for sign-out; invokes Unity OnSignOutSuccess. */
    private static final class SignOutSuccess extends Lambda<Unit> implements Function0<Unit> {
        final IGoogleSignInCallback callback;
        SignOutSuccess(IGoogleSignInCallback callback) { super(0); this.callback = callback; }
        @Override public Unit invoke() { invokeOnSuccess(); return Unit.INSTANCE; }
        public void invokeOnSuccess() { callback.OnSignOutSuccess(); }
    }

    /** Failure callback for sign-out; invokes Unity OnSignOutFailure with error message. */
    private static final class SignOutFailure extends Lambda<Unit> implements Function1<Object, Unit> {
        final IGoogleSignInCallback callback;
        SignOutFailure(IGoogleSignInCallback callback) { super(1); this.callback = callback; }
        /**
         * The argument is cast to String. Any other type throws ClassCastException before Unity is
         * called.
         */
        @Override public Unit invoke(Object errorMessage) { invoke((String) errorMessage); return Unit.INSTANCE; }
        public void invoke(@NotNull String errorMessage) { callback.OnSignOutFailure(errorMessage); }
    }
}
