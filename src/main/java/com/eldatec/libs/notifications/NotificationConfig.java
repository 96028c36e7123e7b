package com.eldatec.libs.notifications;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.beltatia.platform.services.remoteconfig.RemoteConfigCustomDataType;

import com.google.gson.Gson;

@SuppressWarnings("RedundantIfStatement")
public class NotificationConfig implements RemoteConfigCustomDataType<NotificationConfig> {
    public static final String CONFIG_TAG = "TFGNotifications";

    private Boolean enabled;
    @Nullable
    private String retentionTitle;
    private int[] retentionDays;
    private String[] retentionMessages;
    private Boolean remoteEnabled;
    /**
     * FCM project number.
     */
    @Nullable
    private String gcmProjectNumber;
    /**
     * FCM app name.
     */
    @Nullable
    private String gcmAppName;
    private Integer defaultIcon;
    private String defaultTitle;
    @Nullable
    private Boolean wakeUp;
    private long[] vibrationPattern;
    private Integer lightColorArgb;
    private Integer lightOnMs;
    private Integer lightOffMs;
    @Nullable
    private Boolean soundEnabled;
    @Nullable
    private String channelID;

    @Nullable
    public String getChannelID() {
        return channelID;
    }

    @Nullable
    public Integer getDefaultIcon() {
        return defaultIcon;
    }

    @Nullable
    public String getDefaultTitle() {
        return defaultTitle;
    }

    /**
     * Retrieves the gcm app name (FCM stuff)
     */
    @Nullable
    public String getGcmAppName() {
        return gcmAppName;
    }

    /**
     * Retrieves the gcm number (FCM stuff)
     */
    @Nullable
    public String getGcmProjectNumber() {
        return gcmProjectNumber;
    }

    @Nullable
    public Integer getLightColorArgb() {
        return lightColorArgb;
    }

    @Nullable
    public Integer getLightOffMs() {
        return lightOffMs;
    }

    @Nullable
    public Integer getLightOnMs() {
        return lightOnMs;
    }

    public int[] getRetentionDays() {
        return retentionDays;
    }

    public String[] getRetentionMessages() {
        return retentionMessages;
    }

    public String getRetentionTitle() {
        return retentionTitle;
    }

    @Nullable
    public long[] getVibrationPattern() {
        return vibrationPattern;
    }

    /**
     * An unset wakeUp reads as true. soundEnabled is different: it is returned as null.
     */
    public Boolean getWakeUp() {
        return wakeUp == null ? true : wakeUp;
    }

    /**
     * Null counts as disabled. The same holds for isRemoteEnabled.
     */
    public boolean isEnabled() {
        return Boolean.TRUE.equals(enabled);
    }

    public boolean isRemoteEnabled() {
        return Boolean.TRUE.equals(remoteEnabled);
    }

    @Nullable
    public Boolean isSoundEnabled() {
        return soundEnabled;
    }

    @Override
    public void mergeData(NotificationConfig data) {
        if (data.enabled != null) {
            enabled = data.enabled;
        }
        if (data.retentionTitle != null) {
            this.retentionTitle = data.retentionTitle;
        }
        if (data.retentionDays != null) {
            this.retentionDays = data.retentionDays;
        }
        if (data.retentionMessages != null) {
            this.retentionMessages = data.retentionMessages;
        }
        if (data.remoteEnabled != null) {
            remoteEnabled = data.remoteEnabled;
        }
        if (data.gcmProjectNumber != null) {
            gcmProjectNumber = data.gcmProjectNumber;
        }
        if (data.gcmAppName != null) {
            gcmAppName = data.gcmAppName;
        }
        if (data.wakeUp != null) {
            wakeUp = data.wakeUp;
        }
        if (data.vibrationPattern != null) {
            vibrationPattern = data.vibrationPattern;
        }
        if (data.lightColorArgb != null) {
            this.lightColorArgb = data.lightColorArgb;
        }
        if (data.lightOnMs != null) {
            this.lightOnMs = data.lightOnMs;
        }
        if (data.lightOffMs != null) {
            this.lightOffMs = data.lightOffMs;
        }
        if (data.soundEnabled != null) {
            this.soundEnabled = data.soundEnabled;
        }
        if (data.channelID != null) {
            this.channelID = data.channelID;
        }
    }

    /**
     * Sets the default channel to use by the notifications.
     *
     * @param channelID The channel ID.
     */
    public NotificationConfig setDefaultChannel(String channelID) {
        this.channelID = channelID;
        return this;
    }

    /**
     * Sets the default small icon to use by the notifications.
     *
     * @param smallIcon The small icon.
     */
    public NotificationConfig setDefaultIcon(Integer smallIcon) {
        this.defaultIcon = smallIcon;
        return this;
    }

    public NotificationConfig setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
        return this;
    }

    /**
     * After this call the field can still be changed by mergeData, but it can never return to
     * unset.
     */
    public NotificationConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Sets the name of the app in FCM.
     *
     * @param name The name the app was registered with in FCM.
     */
    public NotificationConfig setGcmAppName(String name) {
        this.gcmAppName = name;
        return this;
    }

    /**
     * Sets the project number to use with FCM.
     *
     * @param gcmProjectNumber The project number to use.
     */
    public NotificationConfig setGcmProjectNumber(String gcmProjectNumber) {
        this.gcmProjectNumber = gcmProjectNumber;
        return this;
    }

    /**
     * Sets the lights appearance in the notifications.
     *
     * @param color The color of the lights in the notifications.
     * @param on    The duration of the 'on' part of the light blinking, in milliseconds.
     * @param off   The duration of the 'off' part of the light blinking, in milliseconds.
     */
    public NotificationConfig setLights(int color, int on, int off) {
        // No range check is made: on and off are stored as given, in milliseconds.
        this.lightColorArgb = color;
        this.lightOnMs = on;
        this.lightOffMs = off;
        return this;
    }

    public NotificationConfig setRemoteEnabled(boolean enabled) {
        this.remoteEnabled = enabled;
        return this;
    }

    /**
     * Defines the days used to schedule retention notifications.
     *
     * @param ints An array of integers, which will be used as 'days'.
     */
    public NotificationConfig setRetentionDays(int[] ints) {
        // The array is stored by reference, so later changes to the caller's array show through.
        retentionDays = ints;
        return this;
    }

    /**
     * Defines the messages to be displayed in retention notifications.
     *
     * @param messages Array of messages to be displayed in notifications.
     */
    public NotificationConfig setRetentionMessages(String[] messages) {
        retentionMessages = messages;
        return this;
    }

    /**
     * Defines the title to be displayed in retention notifications.
     *
     * @param title The title.
     */
    public NotificationConfig setRetentionTitle(String title) {
        retentionTitle = title;
        return this;
    }

    /**
     * Sets if notifications should contain sound.
     *
     * @param enabled True to show sound, false otherwise.
     */
    public NotificationConfig setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
        return this;
    }

    /**
     * Sets the vibration pattern to use when notifying.
     *
     * @param pattern An array of integers defining the phone vibration pattern.
     */
    public NotificationConfig setVibrationPattern(long... pattern) {
        // Calling with no arguments stores an empty array, not null. The pattern then counts as
        // set, and mergeData will copy it.
        vibrationPattern = pattern;
        return this;
    }

    /**
     * Sets if the notification should wake up the phone.
     *
     * @param wakeUp True to wake up the phone, false otherwise.
     */
    public NotificationConfig setWakeUp(boolean wakeUp) {
        this.wakeUp = wakeUp;
        return this;
    }

    /**
     * Indicates whether the config is valid to schedule retention notifications.
     *
     * @return True if retention notifications can be scheduled, false otherwise.
     */
    public boolean shouldScheduleRetentionNotifications() {
        // All five checks must pass. A zero-length array fails just like null. The lengths of
        // retentionDays and retentionMessages are not compared with each other.
        if (!isEnabled()) {
            return false;
        }
        // TextUtils.isEmpty rejects both a null and an empty title.
        if (TextUtils.isEmpty(retentionTitle)) {
            return false;
        }
        if (retentionDays == null || retentionDays.length <= 0) {
            return false;
        }
        if (retentionMessages == null || retentionMessages.length <= 0) {
            return false;
        }
        // Only setDefaultIcon sets this field, since mergeData never copies it.
        if (defaultIcon == null) {
            return false;
        }
        return true;
    }

    /**
     * Indicates whether the config is valid to display remote notifications.
     *
     * @return True if remote notifications may be displayed, false otherwise.
     */
    public boolean shouldShowRemoteNotifications() {
        // Both flags must be explicitly true. An unset flag reads as false.
        return isEnabled() && isRemoteEnabled();
    }

    @Override
    public String toString() {
        // A new Gson instance is built on every call.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
