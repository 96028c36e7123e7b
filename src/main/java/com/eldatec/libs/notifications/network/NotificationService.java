/*
 * Retrofit service that declares two POST calls to a notification backend as Kotlin suspend
 * functions: one registers a device token for an app, the other sends a push to one user of that
 * app. Both take the Authorization header value from the caller and return the raw response body.
 */
package com.eldatec.libs.notifications.network;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.coroutines.Continuation;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface NotificationService {
    /**
     * The {gcmAppName} path segment is filled from the gcmAppName argument, and the
     * NotificationToken is sent as the request body.
     */
    @POST("apps/{gcmAppName}/notifiers/gcm/device")
    @Nullable
    Object registerToken(@Path("gcmAppName") @NotNull String gcmAppName, @Header("Authorization") @NotNull String authHeader, @Body @NotNull NotificationToken data, @NotNull Continuation<? super Response<ResponseBody>> continuation);

    @POST("apps/{gcmAppName}/users/{userId}/notifications")
    @Nullable
    Object sendPush(@Path("gcmAppName") @NotNull String gcmAppName, @Path("userId") @NotNull String userId, @Header("Authorization") @NotNull String authHeader, @Body @NotNull PushRequest data, @NotNull Continuation<? super Response<ResponseBody>> continuation);
}
