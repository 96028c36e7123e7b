/*
 * Turns an analytics event name and its string parameters into one Crashlytics breadcrumb line.
 * render drops sensitive keys through isRedacted, writes the PRIORITY_KEYS fields first in list
 * order, then every other field sorted by key, joins them as key=value pairs, and cuts the line to
 * MAX_LINE_CHARS. The class holds no mutable state, so the single shared INSTANCE serves every
 * caller.
 */
package adsmanager.core.analytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.CollectionsKt;
import kotlin.Pair;
import kotlin.text.StringsKt;

/** Formats SDK analytics events into short Crashlytics breadcrumbs. */
public final class FirebaseBreadcrumbs {

    @NotNull
    public static final FirebaseBreadcrumbs INSTANCE = new FirebaseBreadcrumbs();

    private FirebaseBreadcrumbs() {}

    @NotNull
    private static final String PREFIX = "[wild-ads]";

    /**
     * Upper bound on the length of the whole returned line, counting the prefix and the event
     * name.
     */
    public static final int MAX_LINE_CHARS = 512;

    /**
     * Event names made available to callers; render does not consult this list and formats any
     * event name it is given.
     */
    @NotNull
    public static final List<String> DEFAULT_EVENTS = CollectionsKt.listOf(
            "ads:view-attempt",
            "ads:view-start",
            "ads:view-click",
            "ads:view-close",
            "ads:initialization-start",
            "ads:initialization-success",
            "ads:initialization-fail",
            "ads:mediation-initialization-start",
            "ads:mediation-initialization-success",
            "ads:mediation-initialization-fail"
    );

    /**
     * These keys are printed first, in this order, ahead of the alphabetically sorted remainder.
     */
    @NotNull
    private static final List<String> PRIORITY_KEYS = CollectionsKt.listOf(
            "placement", "placement_ad_type", "type", "provider", "creative_id", "mediation", "selected_strategy",
            "opportunity_id", "error_code", "failure_reason", "initialization_duration"
    );

    @NotNull
    public final List<String> getDEFAULT_EVENTS() {
        return DEFAULT_EVENTS;
    }

    @NotNull
    public final String render(@NotNull final String event, @NotNull final Map<String, String> params) {
        final Map<String, String> sanitized = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Redacted keys are removed before ordering, so such a key never appears even if it is
            // also listed in PRIORITY_KEYS.
            if (!FirebaseBreadcrumbs.INSTANCE.isRedacted(entry.getKey())) {
                sanitized.put(entry.getKey(), entry.getValue());
            }
        }

        final List<Pair<String, String>> orderedFields = new ArrayList<>();
        for (String key : PRIORITY_KEYS) {
            // A priority key mapped to null is skipped here, and because it is in PRIORITY_KEYS it
            // is also left out below, so it is not printed at all.
            final String value = sanitized.get(key);
            if (value != null) {
                orderedFields.add(new Pair<>(key, value));
            }
        }

        final Map<String, String> remaining = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : sanitized.entrySet()) {
            String key = entry.getKey();
            if (!PRIORITY_KEYS.contains(key)) {
                remaining.put(entry.getKey(), entry.getValue());
            }
        }
        // TreeMap sorts the leftover keys in natural String order, so the output does not depend
        // on the input map's iteration order.
        final Map<String, String> sortedRemaining = new TreeMap<>(remaining);
        final List<Pair<String, String>> remainingList = new ArrayList<>(sortedRemaining.size());
        for (Map.Entry<String, String> entry : sortedRemaining.entrySet()) {
            remainingList.add(new Pair<>(entry.getKey(), entry.getValue()));
        }

        // The separator is a single space with no prefix or postfix, and a limit of -1 means there
        // is no item cap, so the '...' marker is not applied.
        final String renderedParams = CollectionsKt.joinToString(
                CollectionsKt.plus(orderedFields, remainingList),
                " ",
                "",
                "",
                -1,
                "...",
                FirebaseBreadcrumbs::formatPair
        );

        // Example: event ads:view-start with {zeta=1, placement=main, ecpm=3, alpha=2} gives
        // '[wild-ads] ads:view-start placement=main alpha=2 zeta=1'. When no params survive, the
        // line has no trailing space.
        final String line = renderedParams.length() == 0
                ? PREFIX + " " + event
                : PREFIX + " " + event + " " + renderedParams;

        // take cuts at 512 chars without regard to field boundaries, so a long line can end
        // partway through a value.
        return StringsKt.take(line, MAX_LINE_CHARS);
    }

    private static CharSequence formatPair(final Pair<String, String> pair) {
        return pair.getFirst() + "=" + pair.getSecond();
    }

    /**
     * The substring checks are case-sensitive because ignoreCase is false. 'ad_revenue' is dropped
     * but 'AdRevenue' is kept, and player_id must match exactly.
     */
    private boolean isRedacted(final String key) {
        return StringsKt.contains(key, "revenue", false) 
                || StringsKt.contains(key, "bid_floor", false) 
                || StringsKt.contains(key, "bid_ceiling", false)
                || StringsKt.contains(key, "ecpm", false) 
                || key.equals("player_id");
    }
}
