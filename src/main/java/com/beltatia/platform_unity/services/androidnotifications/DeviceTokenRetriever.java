/*
 * Fetches the Firebase Cloud Messaging registration token and hands it to a callback. A caller
 * gets the shared retriever, sets a TokenRetrievedCallback, then calls updateDeviceToken. That
 * method checks Firebase is initialized, starts an asynchronous token task and routes its
 * completion through handleTokenTask to onTokenTaskComplete. The callback is static, so every
 * instance shares it and the latest setter wins.
 */
package com.beltatia.platform_unity.services.androidnotifications;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Base Unity class managing the receiving of device token from Google notifications service.
  */
public class DeviceTokenRetriever
{
    static final String TAG_NOTIFICATIONS = "Notifications";

    /** The one and only instance of the DeviceTokenRetriever */
    protected static DeviceTokenRetriever mInstance;

    /** The callback function set to get device token from Google notifications service. */
    protected static TokenRetrievedCallback mTokenRetrievedCallback;

    /**
     * Used only by isFirebaseInitialized to look up Firebase apps.
     */
    protected Context context;


    public static void handleTokenTask(Task<String> task) {
        onTokenTaskComplete(task);
    }

    /** Initializes and retrieves the DeviceTokenRetriever.
     *
     * @param context Current Android Context.
     * @return {@link DeviceTokenRetriever}
     */
    public static DeviceTokenRetriever getDeviceTokenRetrieverImpl(Context context)
    {
        // The first caller's context is kept. Later calls return that instance and ignore their
        // argument.
        if (mInstance != null)
        {
            return mInstance;
        }

        mInstance = new DeviceTokenRetriever(context);
        return mInstance;
    }

    /**
     * Because the constructor is public, objects built directly are separate from mInstance, but
     * they still share the static callback.
     */
    public DeviceTokenRetriever(Context context)
    {
        this.context = context;
    }

    /** Listener in charge of receiving the result after task to retrieve token has been completed.
     *
     * @param task Retrieve device token task.
     */
    private static void onTokenTaskComplete(Task<String> task) {
        // On failure only a warning is logged. The callback is not called, so the caller receives
        // nothing.
        if (!task.isSuccessful()) {
            Log.w(TAG_NOTIFICATIONS, "Fetching Firebase Messaging registration token failed", task.getException());

            return;
        }

        String token = task.getResult();
        // If no callback is set when the task finishes, the token is dropped.
        if (mTokenRetrievedCallback != null) {
            mTokenRetrievedCallback.onTokenRetrieved(token);
        }
    }

    /** Checks that Firebase is initialized.
     *
     * @return True if Firebase is initialized, false otherwise.
     */
    public boolean isFirebaseInitialized() {
        // True when at least one FirebaseApp exists for this context.
        return !FirebaseApp.getApps(context).isEmpty();
    }

    /** Sets a new callback to receive the result of device token retrieval.
     *
     * @param callback To be called on un completing token retrieval task.
     */
    public void setTokenRetrievedCallback(TokenRetrievedCallback callback) {
        mTokenRetrievedCallback = callback;
    }

    /** Method to retrieve the device token from Google notifications service.
      * Uses the Firebase app we are linking into our project to get token instance.
     */
    public void updateDeviceToken() {
        if (!isFirebaseInitialized()) {
            Log.w(TAG_NOTIFICATIONS, "Firebase is not initialized.");
            return;
        }

        // Takes the default app, while the check above only shows that some app exists.
        FirebaseApp mFirebaseApp = FirebaseApp.getInstance();

        FirebaseMessaging instance;
        synchronized (FirebaseMessaging.class)
        {
            instance = mFirebaseApp.get(FirebaseMessaging.class);
        }
        // Requests the registration token asynchronously on the messaging executor.
        Task<String> mFirebaseTokenTask = instance.getToken();
        // The listener fires once the task finishes, whether it succeeded or failed, and passes
        // the task to onTokenTaskComplete.
        mFirebaseTokenTask.addOnCompleteListener(DeviceTokenRetriever::handleTokenTask);
    }
}
