/*
 * Collects the parts a NotificationManager needs through chained with* setters and checks them in
 * build, which logs a warning and returns null instead of throwing when a required part is
 * missing. The analytics manager, remote config and default config are always required; when the
 * default config enables remote notifications, a GCM project number, the user ID given by
 * withUserId and a GCM app name must also be non-empty. Each successful build creates a new
 * NotificationApi using the debug flag.
 */
package com.eldatec.libs.notifications;

import android.content.Context;
import android.text.TextUtils;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.notifications.network.NotificationApi;
import com.eldatec.libs.remoteconfig.RemoteConfig;

import java.util.List;

import com.eldatec.libs.core.Logger;

public class NotificationManagerBuilder {
    private final Context context;
    private List<String> optOuts;
    private AnalyticsManager analyticsManager;
    private RemoteConfig remoteConfig;
    private boolean debug;
    private String userId;

    private Class<? extends PushNotificationCustomizer> pushNotificationCustomizer;
    private Class<? extends AppVersionIdentifier> appVersionIdentifier;
    private NotificationConfig defaultConfig;

    public NotificationManagerBuilder(Context context) {
        // Unlike the checks in build, a missing context fails at once with an exception.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        } else {
            this.context = context;
        }
    }

    /**
     * Checks run in a fixed order and only the first missing part is logged, so with no analytics
     * manager and no remote config the warning names the analytics manager alone.
     */
    public NotificationManager build() {
        if (analyticsManager == null) {
            Logger.warn(this, "Analytics manager cannot be null");
            return null;
        } else if (remoteConfig == null) {
            Logger.warn(this, "Remote config cannot be null");
            return null;
        } else if (defaultConfig == null) {
            Logger.warn(this, "Default config cannot be null");
            return null;
        } else if (defaultConfig.isRemoteEnabled()) {
            // TextUtils.isEmpty is true for both null and "", so either blocks the build.
            if (TextUtils.isEmpty(defaultConfig.getGcmProjectNumber())) {
                Logger.warn(this, "The GCM project number in the default config must be specified");
                return null;
            } else if (TextUtils.isEmpty(userId)) {
                Logger.warn(this, "The TFG user ID in the default config must be specified");
                return null;
            } else if (TextUtils.isEmpty(defaultConfig.getGcmAppName())) {
                Logger.warn(this, "The TFG app name in the default config must be specified");
                return null;
            } else {
                return new NotificationManager(context, userId, optOuts, analyticsManager, remoteConfig, defaultConfig, debug, pushNotificationCustomizer, appVersionIdentifier, new NotificationApi(debug));
            }
        } else {
            // With remote notifications disabled, the project number, app name and user ID are not
            // checked and may be null.
            return new NotificationManager(context, userId, optOuts, analyticsManager, remoteConfig, defaultConfig, debug, pushNotificationCustomizer, appVersionIdentifier, new NotificationApi(debug));
        }
    }

    public NotificationManagerBuilder withAnalyticsManager(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
        return this;
    }

    public NotificationManagerBuilder withAppVersionIdentifier(Class<? extends AppVersionIdentifier> identifier) {
        this.appVersionIdentifier = identifier;
        return this;
    }

    public NotificationManagerBuilder withDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public NotificationManagerBuilder withDefaultConfig(NotificationConfig defaultConfig) {
        this.defaultConfig = defaultConfig;
        return this;
    }

    /**
     * Stored as given and passed to the manager unchanged; null is accepted.
     */
    public NotificationManagerBuilder withOptOuts(List<String> optOuts) {
        this.optOuts = optOuts;
        return this;
    }

    public NotificationManagerBuilder withPushNotificationCustomizer(Class<? extends PushNotificationCustomizer> customizer) {
        this.pushNotificationCustomizer = customizer;
        return this;
    }

    public NotificationManagerBuilder withRemoteConfig(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
        return this;
    }

    public NotificationManagerBuilder withUserId(String userId) {
        this.userId = userId;
        return this;
    }
}
