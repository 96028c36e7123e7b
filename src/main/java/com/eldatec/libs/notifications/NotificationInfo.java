/*
 * Holds everything needed to show one notification, filled through chained with* methods that each
 * change this object and return it. To carry it between components, toJson records the resource
 * names of the icons and writes the fields with Gson, and the Companion reads the JSON back from
 * an Intent's extras under TAG and looks the icon ids up again from those names. Before display,
 * prepareForDisplay fills unset values from the config held by a NotificationState and then saves
 * that state. Equality and hashing depend only on code, and toString shows only code.
 */
package com.eldatec.libs.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.google.gson.Gson;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NotificationInfo implements Serializable {
    @NotNull
    public static final String TAG = "com.eldatec.libs.notifications.extra.notification_info";

    @NotNull
    public static final Companion Companion = new Companion(null);

    @NotNull
    private static final Gson GSON = new Gson();

    @Nullable
    private String appVersion;

    @Nullable
    private String code;

    @Nullable
    private String text;

    @Nullable
    private String ticker;

    @Nullable
    private String title;

    /**
     * Kept within -2 to 2 by withPriority.
     */
    private int priority;

    @Nullable
    private Integer colorArgb;

    @Nullable
    private Integer bigPicture;

    @Nullable
    private String bigPictureText;

    @Nullable
    private String bigPictureTitle;

    @Nullable
    private String bigPictureUrl;

    @Nullable
    private String group;

    /**
     * Android resource id; 0 means no icon, and the names below are what let it be found again
     * after JSON.
     */
    private int largeIcon;

    /**
     * These three name fields, like the matching small-icon and big-picture fields, are set only
     * by prepareForSerialization and read only by repairAfterSerialization.
     */
    @Nullable
    private String largeIcon_defPackage;

    @Nullable
    private String largeIcon_defType;

    @Nullable
    private String largeIcon_name;

    /**
     * Light settings are set by withLights and the setters, and prepareForDisplay overrides each
     * one the config supplies.
     */
    private int lightColorArgb;

    private int lightOffMs;

    private int lightOnMs;

    /**
     * A value of 0 makes hasRequiredElements false, and prepareForDisplay swaps the config's
     * default icon in only while it is 0.
     */
    private int smallIcon;

    @Nullable
    private String smallIcon_defPackage;

    @Nullable
    private String smallIcon_defType;

    @Nullable
    private String smallIcon_name;

    /**
     * Starts as an empty array, not null. The config default in prepareForDisplay applies while
     * this is null or empty.
     */
    @Nullable
    private long[] vibrationPattern = new long[0];

    @Nullable
    private String bigPicture_defPackage;

    @Nullable
    private String bigPicture_defType;

    @Nullable
    private String bigPicture_name;

    /**
     * Null means unset, which lets prepareForDisplay take the config value; isSoundEnabled reads
     * null as false.
     */
    @Nullable
    private Boolean soundEnabled;

    @Nullable
    private String targetActivity;
    /**
     * Starts true, but prepareForDisplay replaces it whenever the config has a wake-up value, even
     * one set by withWakeUp.
     */
    private boolean wakeUp = true;
    /**
     * Cleared by withTargetActivity; withTargetMain can set it again afterwards.
     */
    private boolean isTargetMain = true;
    private boolean isRemote;
    private boolean isAutoCancel = true;

    @Nullable
    private String campaignId;

    @Nullable
    private Long schedule;

    /**
     * Gson skips transient fields, so these delays are not written by toJson and come back empty
     * from fromJson; each withDelayIn* call replaces the whole list.
     */
    @NotNull
    private final transient List<Long> delayInMillis = new ArrayList<>();

    @Nullable
    private String channelID;

    /**
     * Kept within -1 to 1 by withVisibility.
     */
    private int visibility;

    @Nullable
    private CustomNotification customNotification;

    /**
     * Insertion-ordered map that withExtra adds to and withExtras replaces outright.
     */
    @NotNull
    private Map<String, Object> extras = new LinkedHashMap<>();

    /**
     * Transient, so it is dropped by JSON; when non-empty at prepareForDisplay, one entry chosen
     * at random becomes the text.
     */
    @Nullable
    private transient String[] randomTexts = new String[0];

    /**
     * Starts as Kotlin's empty map, which cannot be added to, so new entries come in through
     * withAnalyticsData with a whole map.
     */
    @NotNull
    private Map<String, String> analyticsData = MapsKt.emptyMap();

    /**
     * Same result as Companion.fromIntent: null when the intent is null or it carries no JSON
     * under TAG.
     */
    @Nullable
    public static final NotificationInfo fromIntent(@Nullable Intent intent, @NotNull Context context) {
        return NotificationInfo.Companion.fromIntent(intent, context);
    }

    public static void getVisibility$annotations() {
    }

    // Stores resource names so that icon ids can be resolved again after deserialization.
    private final void prepareForSerialization(Context context) {
        Resources res = context.getResources();

        // Each icon is tried on its own, so an id that names no resource, such as 0, leaves only
        // that icon's names unset while the others are still recorded.
        try {
            this.smallIcon_name = res.getResourceEntryName(this.smallIcon);
            this.smallIcon_defType = res.getResourceTypeName(this.smallIcon);
            this.smallIcon_defPackage = res.getResourcePackageName(this.smallIcon);
        } catch (Exception e) {
        }

        try {
            this.largeIcon_name = res.getResourceEntryName(this.largeIcon);
            this.largeIcon_defType = res.getResourceTypeName(this.largeIcon);
            this.largeIcon_defPackage = res.getResourcePackageName(this.largeIcon);
        } catch (Exception e) {
        }

        try {
            // bigPicture is nullable, so its names are looked up only when an id was set.
            Integer bigPictureValue = this.bigPicture;
            if (bigPictureValue != null) {
                int bigPictureId = ((Number)bigPictureValue).intValue();
                this.bigPicture_name = res.getResourceEntryName(bigPictureId);
                this.bigPicture_defType = res.getResourceTypeName(bigPictureId);
                this.bigPicture_defPackage = res.getResourcePackageName(bigPictureId);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Reverses prepareForSerialization: each id is looked up from its stored name, type and
     * package; getIdentifier gives 0 when nothing matches, and an exception leaves the id read
     * from JSON in place.
     */
    private final void repairAfterSerialization(Context context) {
        Resources res = context.getResources();

        try {
            this.smallIcon = res.getIdentifier(this.smallIcon_name, this.smallIcon_defType, this.smallIcon_defPackage);
        } catch (Exception e) {
        }

        try {
            this.largeIcon = res.getIdentifier(this.largeIcon_name, this.largeIcon_defType, this.largeIcon_defPackage);
        } catch (Exception e) {
        }

        try {
            this.bigPicture = res.getIdentifier(this.bigPicture_name, this.bigPicture_defType, this.bigPicture_defPackage);
        } catch (Exception e) {
        }

    }

    /**
     * Two objects are equal exactly when they are both this class and their code values match,
     * with two null codes counting as equal; hashCode uses the same field, so sets and maps treat
     * equal codes as one entry.
     */
    public final boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else {
            if (other != null) {
                if (Intrinsics.areEqual(NotificationInfo.class, other.getClass())) {
                    NotificationInfo otherInfo = (NotificationInfo)other;
                    return Intrinsics.areEqual(this.code, otherInfo.code);
                }
            }

            return false;
        }
    }

    @NotNull
    public final Map<String, String> getAnalyticsData() {
        return this.analyticsData;
    }

    @Nullable
    public final String getAppVersion() {
        return this.appVersion;
    }

    @Nullable
    public final Integer getBigPicture() {
        return this.bigPicture;
    }

    @Nullable
    public final String getBigPictureText() {
        return this.bigPictureText;
    }

    @Nullable
    public final String getBigPictureTitle() {
        return this.bigPictureTitle;
    }

    @Nullable
    public final String getBigPictureUrl() {
        return this.bigPictureUrl;
    }

    @Nullable
    public final String getCampaignId() {
        return this.campaignId;
    }

    @Nullable
    public final String getChannelID() {
        return this.channelID;
    }

    @Nullable
    public final String getCode() {
        return this.code;
    }

    @Nullable
    public final Integer getColorArgb() {
        return this.colorArgb;
    }

    @Nullable
    public final CustomNotification getCustomNotification() {
        return this.customNotification;
    }

    @NotNull
    public final List<Long> getDelayInMillis() {
        return this.delayInMillis;
    }

    /**
     * Only a stored Boolean is returned; a missing key or a value of any other type, such as the
     * String "true", gives def.
     */
    public final boolean getExtra(@NotNull String key, boolean def) {
        key.getClass();
        Object obj = this.extras.get(key);
        return obj instanceof Boolean ? (Boolean)obj : def;
    }

    @NotNull
    public final Map<String, Object> getExtras() {
        return this.extras;
    }

    @Nullable
    public final String getGroup() {
        return this.group;
    }

    public final int getLargeIcon() {
        return this.largeIcon;
    }

    public final int getLightColorArgb() {
        return this.lightColorArgb;
    }

    public final int getLightOffMs() {
        return this.lightOffMs;
    }

    public final int getLightOnMs() {
        return this.lightOnMs;
    }

    public final int getPriority() {
        return this.priority;
    }

    @Nullable
    public final String[] getRandomTexts() {
        return this.randomTexts;
    }

    @Nullable
    public final Long getSchedule() {
        return this.schedule;
    }

    public final int getSmallIcon() {
        return this.smallIcon;
    }

    @Nullable
    public final String getTargetActivity() {
        return this.targetActivity;
    }

    @Nullable
    public final String getText() {
        return this.text;
    }

    @Nullable
    public final String getTicker() {
        return this.ticker;
    }

    @Nullable
    public final String getTitle() {
        return this.title;
    }

    @Nullable
    public final long[] getVibrationPattern() {
        return this.vibrationPattern;
    }

    public final int getVisibility() {
        return this.visibility;
    }

    public final boolean hasAnalyticsData() {
        return !this.analyticsData.isEmpty();
    }

    public final boolean hasExtra(@NotNull String key) {
        key.getClass();
        return this.extras.containsKey(key);
    }

    /**
     * A non-zero small icon is needed first; without a custom notification both title and text
     * must be non-empty, and with one the decision is left to it, so a title alone with no text
     * and no custom notification gives false.
     */
    public final boolean hasRequiredElements() {
        return this.smallIcon == 0 ? false : (this.customNotification == null ? !TextUtils.isEmpty(this.title) && !TextUtils.isEmpty(this.text) : (this.customNotification != null ? this.customNotification.hasRequiredElements() : false));
    }

    public final int hashCode() {
        String code = this.code;
        return code != null ? code.hashCode() : 0;
    }

    public final boolean isAutoCancel() {
        return this.isAutoCancel;
    }

    public final boolean isRemote() {
        return this.isRemote;
    }

    public final boolean isSoundEnabled() {
        return Boolean.TRUE.equals(this.soundEnabled);
    }

    public final boolean isTargetMain() {
        return this.isTargetMain;
    }

    /**
     * True once any withDelayIn* call has added at least one delay.
     */
    public final boolean isTimestamped() {
        return !this.delayInMillis.isEmpty();
    }

    /**
     * Fills gaps from the state's config in place and persists the state. Icon, title, vibration,
     * sound and channel are taken only while unset; wake-up and each light value replace what is
     * here whenever the config has them; a non-empty randomTexts always replaces text.
     */
    public final void prepareForDisplay$notifications_release(@NotNull Context context, @NotNull NotificationState state) {
        context.getClass();
        state.getClass();
        NotificationConfig config = state.getConfig();
        // With no config nothing is changed, but the state is still saved.
        if (config == null) {
            NotificationStatePersistence.INSTANCE.save(context, state);
        } else {
            Number defaultIcon;
            if (this.smallIcon == 0 && config.getDefaultIcon() != null) {
                defaultIcon = config.getDefaultIcon();
                defaultIcon.getClass();
                this.withSmallIcon(defaultIcon.intValue());
            }

            if (this.title == null && config.getDefaultTitle() != null) {
                this.withTitle(config.getDefaultTitle());
            }

            String[] randomTexts = this.randomTexts;
            if (randomTexts != null && randomTexts.length != 0) {
                // Math.random is in [0, 1), so the product stays below the length and the cast
                // truncates to a valid index: with 3 texts and 0.7, 3 × 0.7 = 2.1 gives index 2.
                int index = (int)((double)randomTexts.length * Math.random());
                this.withText(randomTexts[index]);
            }

            long[] vibrationPattern;
            if ((this.vibrationPattern == null || this.vibrationPattern.length == 0) && config.getVibrationPattern() != null) {
                vibrationPattern = config.getVibrationPattern();
                vibrationPattern.getClass();
                // A copy is stored, so later changes to this object's pattern do not reach the
                // config's array.
                this.withVibration(Arrays.copyOf(vibrationPattern, vibrationPattern.length));
            }

            if (config.getWakeUp() != null) {
                Boolean wakeUp = config.getWakeUp();
                wakeUp.getClass();
                this.withWakeUp(wakeUp);
            }

            if (this.soundEnabled == null && config.isSoundEnabled() != null) {
                Boolean soundEnabled = config.isSoundEnabled();
                soundEnabled.getClass();
                this.withDefaultSound(soundEnabled);
            }

            if (config.getLightColorArgb() != null) {
                // Each light value is applied by its own call that passes the current values for
                // the other two, so a config giving only a color keeps lightOnMs and lightOffMs as
                // they were.
                this.withLights(config.getLightColorArgb(), this.lightOnMs, this.lightOffMs);
            }

            if (config.getLightOnMs() != null) {
                this.withLights(this.lightColorArgb, config.getLightOnMs(), this.lightOffMs);
            }

            if (config.getLightOffMs() != null) {
                this.withLights(this.lightColorArgb, this.lightOnMs, config.getLightOffMs());
            }

            if (this.channelID == null && config.getChannelID() != null) {
                this.withChannel(config.getChannelID());
            }

            // Saved after the changes so the persisted state holds the filled-in values.
            NotificationStatePersistence.INSTANCE.save(context, state);
        }
    }

    public final void setLightColorArgb(int lightColorArgb) {
        this.lightColorArgb = lightColorArgb;
    }

    public final void setLightOffMs(int lightOffMs) {
        this.lightOffMs = lightOffMs;
    }

    public final void setLightOnMs(int lightOnMs) {
        this.lightOnMs = lightOnMs;
    }

    public final void setSchedule(@Nullable Long schedule) {
        this.schedule = schedule;
    }

    public final boolean shouldWakeUp() {
        return this.wakeUp;
    }

    /**
     * Changes this object before writing, since the icon names must be recorded for fromJson to
     * resolve the ids again; transient fields are not in the result.
     */
    @NotNull
    public final String toJson(@NotNull Context context) {
        context.getClass();
        this.prepareForSerialization(context);
        String json = NotificationInfo.GSON.toJson(this);
        json.getClass();
        return json;
    }

    @NotNull
    public final String toString() {
        return String.format(Locale.US, "NotificationInfo[id=%s]", Arrays.copyOf(new Object[]{this.code}, 1));
    }

    @NotNull
    public final NotificationInfo withAnalyticsData(@Nullable Map<String, String> analyticsData) {
        // Null becomes the empty map, so analyticsData is never null and hasAnalyticsData just
        // checks size.
        this.analyticsData = analyticsData != null ? analyticsData : MapsKt.emptyMap();
        return this;
    }

    @NotNull
    public final NotificationInfo withAppVersion(@Nullable String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    @NotNull
    public final NotificationInfo withAutoCancel(boolean isAutoCancel) {
        this.isAutoCancel = isAutoCancel;
        return this;
    }

    @NotNull
    public final NotificationInfo withBigPicture(@Nullable Integer bigPicture) {
        this.bigPicture = bigPicture;
        return this;
    }

    @NotNull
    public final NotificationInfo withBigPictureText(@Nullable String bigPictureText) {
        this.bigPictureText = bigPictureText;
        return this;
    }

    @NotNull
    public final NotificationInfo withBigPictureTitle(@Nullable String bigPictureTitle) {
        this.bigPictureTitle = bigPictureTitle;
        return this;
    }

    @NotNull
    public final NotificationInfo withBigPictureUrl(@Nullable String bigPictureUrl) {
        this.bigPictureUrl = bigPictureUrl;
        return this;
    }

    @NotNull
    public final NotificationInfo withCampaignId(@Nullable String campaignId) {
        this.campaignId = campaignId;
        return this;
    }

    @NotNull
    public final NotificationInfo withChannel(@Nullable String channelID) {
        this.channelID = channelID;
        return this;
    }

    @NotNull
    public final NotificationInfo withCode(@Nullable String code) {
        this.code = code;
        return this;
    }

    @NotNull
    public final NotificationInfo withColorArgb(@Nullable Integer colorArgb) {
        this.colorArgb = colorArgb;
        return this;
    }

    @NotNull
    public final NotificationInfo withCustomNotification(@NotNull CustomNotification customNotification) {
        customNotification.getClass();
        this.customNotification = customNotification;
        return this;
    }

    @NotNull
    public final NotificationInfo withDefaultSound(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
        return this;
    }

    /**
     * Replaces any earlier delays with one entry per argument in milliseconds: withDelayInDays(1,
     * 3) gives [86400000, 259200000]; with no arguments the list ends empty and isTimestamped
     * turns false.
     */
    @NotNull
    public final NotificationInfo withDelayInDays(@NotNull int... days) {
        days.getClass();
        this.delayInMillis.clear();
        int count = days.length;

        for(int i = 0; i < count; ++i) {
            int day = days[i];
            this.delayInMillis.add(TimeUnit.DAYS.toMillis((long) day));
        }

        return this;
    }

    /**
     * Same replace-all rule as withDelayInDays, converting hours: withDelayInHours(2) gives
     * [7200000].
     */
    @NotNull
    public final NotificationInfo withDelayInHours(@NotNull long... hours) {
        hours.getClass();
        this.delayInMillis.clear();
        int count = hours.length;

        for(int i = 0; i < count; ++i) {
            long hour = hours[i];
            this.delayInMillis.add(TimeUnit.HOURS.toMillis(hour));
        }

        return this;
    }

    /**
     * Values are stored as given, with no conversion and no range check.
     */
    @NotNull
    public final NotificationInfo withDelayInMillis(@NotNull long... millis) {
        millis.getClass();
        this.delayInMillis.clear();
        int count = millis.length;

        for(int i = 0; i < count; ++i) {
            long by = millis[i];
            this.delayInMillis.add(by);
        }

        return this;
    }

    @NotNull
    public final NotificationInfo withDelayInSeconds(@NotNull long... seconds) {
        seconds.getClass();
        this.delayInMillis.clear();
        int count = seconds.length;

        for(int i = 0; i < count; ++i) {
            long second = seconds[i];
            this.delayInMillis.add(TimeUnit.SECONDS.toMillis(second));
        }

        return this;
    }

    /**
     * Adds or replaces one key and keeps the other extras.
     */
    @NotNull
    public final NotificationInfo withExtra(@NotNull String key, @NotNull Object value) {
        key.getClass();
        value.getClass();
        this.extras.put(key, value);
        return this;
    }

    @NotNull
    public final NotificationInfo withExtras(@Nullable Map<String, Object> extras) {
        // Stores the given map itself rather than a copy, so later changes by the caller show
        // through; null becomes a new empty map.
        this.extras = (Map)(extras != null ? extras : new LinkedHashMap());
        return this;
    }

    @NotNull
    public final NotificationInfo withGroup(@Nullable String group) {
        this.group = group;
        return this;
    }

    @NotNull
    public final NotificationInfo withLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
        return this;
    }

    @NotNull
    public final NotificationInfo withLights(@Nullable Integer colorArgb, @Nullable Integer onMs, @Nullable Integer offMs) {
        // A null argument keeps the current value, which is how prepareForDisplay changes one
        // light setting at a time.
        this.lightColorArgb = colorArgb != null ? (int)colorArgb : this.lightColorArgb;
        this.lightOnMs = onMs != null ? (int)onMs : this.lightOnMs;
        this.lightOffMs = offMs != null ? (int)offMs : this.lightOffMs;
        return this;
    }

    @NotNull
    public final NotificationInfo withPriority(int priority) {
        // Clamped to the range -2 to 2: 5 becomes 2, -7 becomes -2, 1 stays 1.
        this.priority = Math.min(2, Math.max(-2, priority));
        return this;
    }

    @NotNull
    public final NotificationInfo withRandomTexts(@Nullable String[] randomTexts) {
        this.randomTexts = randomTexts;
        return this;
    }

    @NotNull
    public final NotificationInfo withRemote(boolean isRemote) {
        this.isRemote = isRemote;
        return this;
    }

    @NotNull
    public final NotificationInfo withSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    @NotNull
    public final NotificationInfo withTargetActivity(@NotNull Class<? extends Activity> activityClass) {
        activityClass.getClass();
        // Stores the fully qualified class name and turns off isTargetMain, so calling
        // withTargetMain(true) afterwards switches back.
        this.targetActivity = activityClass.getName();
        this.isTargetMain = false;
        return this;
    }

    @NotNull
    public final NotificationInfo withTargetMain(boolean isTargetMain) {
        this.isTargetMain = isTargetMain;
        return this;
    }

    @NotNull
    public final NotificationInfo withText(@Nullable String text) {
        this.text = text;
        return this;
    }

    @NotNull
    public final NotificationInfo withTicker(@Nullable String ticker) {
        this.ticker = ticker;
        return this;
    }

    @NotNull
    public final NotificationInfo withTitle(@Nullable String title) {
        this.title = title;
        return this;
    }

    @NotNull
    public final NotificationInfo withVibration(@NotNull long... vibrationPattern) {
        vibrationPattern.getClass();
        // Stores the caller's array itself; an empty array counts as unset and lets
        // prepareForDisplay take the config pattern.
        this.vibrationPattern = vibrationPattern;
        return this;
    }

    @NotNull
    public final NotificationInfo withVisibility(int visibility) {
        // Clamped to -1 to 1: 3 becomes 1, -4 becomes -1.
        this.visibility = Math.min(1, Math.max(-1, visibility));
        return this;
    }

    @NotNull
    public final NotificationInfo withWakeUp(boolean wakeUp) {
        this.wakeUp = wakeUp;
        return this;
    }

    /**
     * Accepts any Number and converts it, so a double 2.9 reads as 2; this matters after a JSON
     * round trip, where Gson turns numbers in an Object map into Double.
     */
    public final int getExtra(@NotNull String key, int def) {
        key.getClass();
        Object obj = this.extras.get(key);
        return obj instanceof Number ? ((Number)obj).intValue() : def;
    }

    public final long getExtra(@NotNull String key, long def) {
        key.getClass();
        Object obj = this.extras.get(key);
        return obj instanceof Number ? ((Number)obj).longValue() : def;
    }

    /**
     * Any stored Number is converted with floatValue, so a stored 1 reads as 1.0f; any other type
     * gives def.
     */
    public final float getExtra(@NotNull String key, float def) {
        key.getClass();
        Object obj = this.extras.get(key);
        return obj instanceof Number ? ((Number)obj).floatValue() : def;
    }

    public final double getExtra(@NotNull String key, double def) {
        key.getClass();
        Object obj = this.extras.get(key);
        return obj instanceof Number ? ((Number)obj).doubleValue() : def;
    }

    @NotNull
    public final String getExtra(@NotNull String key, @NotNull String def) {
        key.getClass();
        def.getClass();
        Object obj = this.extras.get(key);
        return obj instanceof String ? (String)obj : def;
    }

    @NotNull
    public final Object getExtra(@NotNull String key, @NotNull Object def) {
        key.getClass();
        def.getClass();
        Object obj = this.extras.get(key);
        return obj == null ? def : obj;
    }

    /**
     * Reading side of the JSON form: fromIntent hands the intent's extras to fromBundle, which
     * hands the TAG string to fromJson.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        @Nullable
        public final NotificationInfo fromBundle(@Nullable Bundle bundle, @NotNull Context context) {
            context.getClass();
            NotificationInfo info = null;

            if (bundle != null) {
                // A bundle without a String under TAG gives null here, which fromJson turns into a
                // null result.
                String jsonInfo = bundle.getString(TAG);
                info = this.fromJson(jsonInfo, context);
            }

            return info;
        }

        @Nullable
        public final NotificationInfo fromIntent(@Nullable Intent intent, @NotNull Context context) {
            context.getClass();
            Bundle extras = null;
            NotificationInfo info = null;

            if (intent != null) {
                // An intent with no extras passes null on, so the result is null.
                extras = intent.getExtras();
                info = this.fromBundle(extras, context);
            }

            return info;
        }

        @Nullable
        public final NotificationInfo fromJson(@Nullable String json, @NotNull Context context) {
            context.getClass();
            NotificationInfo info;
            // Null or "" yields null without calling Gson; malformed JSON is not caught here and
            // propagates from Gson.
            if (TextUtils.isEmpty(json)) {
                info = null;
            } else {
                info = GSON.fromJson(json, NotificationInfo.class);
            }

            if (info != null) {
                // Ids are rebuilt from the stored names only after a successful parse, which needs
                // the context's resources.
                info.repairAfterSerialization(context);
            }

            return info;
        }

        private Companion() {
        }
    }
}
