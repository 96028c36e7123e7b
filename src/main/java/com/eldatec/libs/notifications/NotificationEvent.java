/*
 * Builds notification analytics events. Static factories each forward to a shared Companion
 * instance, which pairs a fixed event name with a typed catalog event built from a
 * NotificationInfo and then fills a mutable, insertion-ordered string map of parameters. For
 * display, open and dismiss events, the map first receives the info's own analytics data and then
 * the Id, Message, When and Remote entries, so those four keys win on a clash. Permission events
 * carry only a name and a status, with no parameters.
 */
package com.eldatec.libs.notifications;

import com.eldatec.libs.notifications.events.AnalyticsEvent;
import com.eldatec.libs.notifications.events.NotificationAccepted;
import com.eldatec.libs.notifications.events.NotificationDismissed;
import com.eldatec.libs.notifications.events.NotificationPermissionStatus;
import com.eldatec.libs.notifications.events.NotificationReceived;
import com.eldatec.libs.notifications.events.NotificationSource;
import com.eldatec.libs.notifications.events.PermissionStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class NotificationEvent {
    @NotNull
    public static final Companion Companion = new Companion(null);

    @NotNull
    private final AnalyticsEvent analyticsEvent;

    @NotNull
    private final String name;

    @NotNull
    private final Map<String, String> params;

    public static final class Companion {
        private Companion() {
        }

        /**
         * Ignores its argument: the static Companion field passes null here just to reach the
         * private constructor.
         */
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        @NotNull
        public final NotificationEvent forDisplayEvent(@NotNull NotificationInfo notificationInfo) {
            // Analytics data goes in before the event params, so Id, Message, When and Remote
            // overwrite same-named keys from the info, while LinkedHashMap keeps each such key at
            // its first insertion position.
            NotificationEvent notificationEvent = new NotificationEvent("catalog.libs.notifications.NotificationReceived", getCatalogedDisplayEvent(notificationInfo));
            addAnalyticsDataToEvent(notificationEvent, notificationInfo);
            addEventParams(notificationEvent, notificationInfo);
            return notificationEvent;
        }

        @NotNull
        public final NotificationEvent forOpenEvent(@NotNull NotificationInfo notificationInfo) {
            NotificationEvent notificationEvent = new NotificationEvent("catalog.libs.notifications.NotificationAccepted", getCatalogedOpenEvent(notificationInfo));
            addAnalyticsDataToEvent(notificationEvent, notificationInfo);
            addEventParams(notificationEvent, notificationInfo);
            return notificationEvent;
        }

        @NotNull
        public final NotificationEvent forPermissionStatusEvent(boolean isGranted) {
            // Unlike the other factories, the name depends on the input: true gives
            // NotificationPermissionYes and false gives NotificationPermissionNo. No params are
            // added, so getParams returns an empty map.
            String str = isGranted ? "NotificationPermissionYes" : "NotificationPermissionNo";
            return new NotificationEvent(str, getCatalogedPermissionStatusEvent(isGranted));
        }

        @NotNull
        public final NotificationEvent forDismissEvent(@NotNull NotificationInfo notificationInfo) {
            NotificationEvent notificationEvent = new NotificationEvent("catalog.libs.notifications.NotificationDismissed", getCatalogedDismissEvent(notificationInfo));
            addAnalyticsDataToEvent(notificationEvent, notificationInfo);
            addEventParams(notificationEvent, notificationInfo);
            return notificationEvent;
        }

        private final NotificationPermissionStatus getCatalogedPermissionStatusEvent(boolean isGranted) {
            PermissionStatus.Status status = isGranted ? PermissionStatus.Status.GRANTED : PermissionStatus.Status.NOT_GRANTED;
            // The status event is built with an empty list as its second argument.
            return new NotificationPermissionStatus(status, CollectionsKt.emptyList());
        }

        private final NotificationReceived getCatalogedDisplayEvent(NotificationInfo notificationInfo) {
            // Each null field of the info becomes an empty string, so the catalog event never
            // receives null text. The open and dismiss builders below repeat the same mapping.
            String code = notificationInfo.getCode();
            if (code == null) {
                code = "";
            }
            String title = notificationInfo.getTitle();
            if (title == null) {
                title = "";
            }
            String text = notificationInfo.getText();
            if (text == null) {
                text = "";
            }
            NotificationSource notificationSource = getNotificationSource(notificationInfo.isRemote());
            // Timestamp taken when the catalog event is built. getWhen reads the clock again
            // separately, so the two values can differ slightly.
            Date date = new Date();
            String campaignId = notificationInfo.getCampaignId();
            if (campaignId == null) {
                campaignId = "";
            }
            return new NotificationReceived(code, title, text, notificationSource, date, campaignId);
        }

        private final NotificationAccepted getCatalogedOpenEvent(NotificationInfo notificationInfo) {
            String code = notificationInfo.getCode();
            if (code == null) {
                code = "";
            }
            String title = notificationInfo.getTitle();
            if (title == null) {
                title = "";
            }
            String text = notificationInfo.getText();
            if (text == null) {
                text = "";
            }
            NotificationSource notificationSource = getNotificationSource(notificationInfo.isRemote());
            Date date = new Date();
            String campaignId = notificationInfo.getCampaignId();
            if (campaignId == null) {
                campaignId = "";
            }
            return new NotificationAccepted(code, title, text, notificationSource, date, campaignId);
        }

        private final NotificationDismissed getCatalogedDismissEvent(NotificationInfo notificationInfo) {
            String code = notificationInfo.getCode();
            if (code == null) {
                code = "";
            }
            String title = notificationInfo.getTitle();
            if (title == null) {
                title = "";
            }
            String text = notificationInfo.getText();
            if (text == null) {
                text = "";
            }
            NotificationSource notificationSource = getNotificationSource(notificationInfo.isRemote());
            Date date = new Date();
            String campaignId = notificationInfo.getCampaignId();
            if (campaignId == null) {
                campaignId = "";
            }
            return new NotificationDismissed(code, title, text, notificationSource, date, campaignId);
        }

        private final NotificationSource getNotificationSource(boolean isRemote) {
            // A true flag maps to a push source and false to a local one. The same flag is also
            // written into the params as Remote.
            return isRemote ? NotificationSource.PUSH_NOTIFICATION : NotificationSource.LOCAL_NOTIFICATION;
        }

        private final void addAnalyticsDataToEvent(NotificationEvent notificationEvent, NotificationInfo notificationInfo) {
            // Copies every entry of the info's analytics data, but only when the info reports
            // having some. Any key already present in the map would be replaced.
            if (notificationInfo.hasAnalyticsData()) {
                notificationEvent.getParams().putAll(notificationInfo.getAnalyticsData());
            }
        }

        private final void addEventParams(NotificationEvent notificationEvent, NotificationInfo notificationInfo) {
            // Unlike the catalog builders, this does not swap null for an empty string, so a null
            // code is stored as a null value under Id.
            notificationEvent.getParams().put("Id", notificationInfo.getCode());
            Map<String, String> params = notificationEvent.getParams();
            String str = "Message";
            // StringBuilder appends a null String as the text null. A title Sale with text 50% off
            // gives Sale - 50% off, while a null text gives Sale - null.
            StringBuilder title = new StringBuilder().append(notificationInfo.getTitle()).append(" - ");
            String text = notificationInfo.getText();
            params.put(str, title.append(text).toString());
            notificationEvent.getParams().put("When", getWhen());
            // String.valueOf turns the flag into the text true or false.
            notificationEvent.getParams().put("Remote", String.valueOf(notificationInfo.isRemote()));
        }

        // Current time in GMT, formatted for the event parameters
        private final String getWhen() {
            // A fresh formatter is made on each call because SimpleDateFormat keeps mutable state.
            // Locale.US keeps the output in ASCII digits whatever the device locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Pinning GMT makes the string independent of the device time zone. For example, a
            // local 14:05:09 in a zone two hours ahead of GMT is written as 12:05:09.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String format = dateFormat.format(new Date());
            return format;
        }
    }

    /**
     * These static entry points forward to the Companion, so callers can write
     * NotificationEvent.forDisplayEvent without going through the Companion field.
     */
    @NotNull
    public static NotificationEvent forDisplayEvent(@NotNull NotificationInfo notificationInfo) {
        return Companion.forDisplayEvent(notificationInfo);
    }

    @NotNull
    public static NotificationEvent forOpenEvent(@NotNull NotificationInfo notificationInfo) {
        return Companion.forOpenEvent(notificationInfo);
    }

    @NotNull
    public static NotificationEvent forDismissEvent(@NotNull NotificationInfo notificationInfo) {
        return Companion.forDismissEvent(notificationInfo);
    }

    @NotNull
    public static NotificationEvent forPermissionStatusEvent(boolean isGranted) {
        return Companion.forPermissionStatusEvent(isGranted);
    }

    public NotificationEvent(@NotNull String eventName, @NotNull AnalyticsEvent analyticsEvent) {
        this.analyticsEvent = analyticsEvent;
        this.name = eventName;
        // Each event starts with its own empty LinkedHashMap, which keeps parameters in insertion
        // order for iteration and toString.
        this.params = new LinkedHashMap<>();
    }

    @NotNull
    public final AnalyticsEvent getAnalyticsEvent() {
        return this.analyticsEvent;
    }

    @NotNull
    public final String getName() {
        return this.name;
    }

    @NotNull
    public final Map<String, String> getParams() {
        // Returns the live map, not a copy, so writes through it change this event. The Companion
        // factories rely on this to fill the parameters after construction.
        return this.params;
    }

    @Override
    @NotNull
    public String toString() {
        // Shows only the name and params; the analytics event is left out.
        return "NotificationEvent[name='" + this.name + ", params=" + this.params + "]";
    }
}
