/*
 * Exposes one shared analytics manager to Unity through static methods. Init builds the manager
 * and registers mergeExtraData and mergeHeader through withModifier, so the current extra-data and
 * header maps are read each time the manager applies its modifiers. Later calls forward events,
 * screens and upload requests to that manager. Init must run first, because the forwarding methods
 * dereference instance and the session helpers read the stored context.
 */
package com.beltatia.platform_unity.services.analytics;

import android.app.Activity;
import android.content.Context;

import com.eldatec.libs.core.Logger;
import com.beltatia.platform.services.analytics.AnalyticsManager;
import com.beltatia.platform.services.analytics.IAnalyticsManager;
import com.beltatia.platform.services.analytics.OnSessionCloseListener;
import com.beltatia.platform.services.analytics.topaz.Constants;
import com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;

public class AnalyticsWrapper {

    /**
     * Set only on the first Init that builds the manager. GetSessionCount and IsFirstRun pass it
     * along, so before Init they receive null.
     */
    private static Context context;
    public static IAnalyticsManager instance;
    /**
     * Read by applyHeader whenever mergeHeader runs. It may be replaced with null, which
     * applyHeader skips.
     */
    private static Map<String, String> header = new HashMap<>();
    private static Map<String, String> extraData = new HashMap<>();


    public static void AddHeaderModifier(final String key, final String value)
    {
        instance.addHeaderModifier(key, value);
    }

    // Converts an ISO-8601 UTC timestamp to a yyyy-MM-dd date, or null if it can't be parsed.
    private static String FormatDateString(final String input){
        // Parsing is pinned to UTC and the US locale. The input must end in a literal Z with no
        // fractional seconds or offset; any other shape throws ParseException and yields null.
        DateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        readFormat.setTimeZone(new SimpleTimeZone(SimpleTimeZone.UTC_TIME, "UTC"));
        Date date = null;

        try {
            date = readFormat.parse(input);
            DateFormat writeFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Writing in UTC as well keeps the calendar day that was parsed. A local zone could
            // move an instant near midnight onto the previous or next day.
            writeFormat.setTimeZone(new SimpleTimeZone(SimpleTimeZone.UTC_TIME, "UTC"));
            return writeFormat.format(date);
        }
        catch (final ParseException exception) {
            Logger.warn(AnalyticsWrapper.class,"Failed to parse install date '" + input + "'; first-install date unavailable", exception);
            return null;
        }
    }

    public static int GetSessionCount()
    {
        return (int)LegacyTopazInfoRetriever.getSessionCount(context);
    }

    public static void Init(final Activity activity,
                            final boolean debug,
                            final String topazAppId,
                            final String accountId,
                            final String firstInstallId,
                            final String currentInstallId,
                            final String firstInstallDate,
                            final String firstInstallVersion,
                            final String firstInstallSource,
                            final boolean isReinstall,
                            final IAnalyticsUnityAndroidCallbackBridge sessionLengthCallback,
                            final String adjustAppId) {

        /// This wrapper should just wrap the current instance.
        if (instance != null)
        {
            // A repeated Init ignores all of its arguments, including a new callback and install
            // info, and only asks the existing manager to update itself.
            Logger.warn(AnalyticsWrapper.class, "Analytics Manager already initialized, updating existing instance instead of initializing a new one.");
            instance.updateInstance();
        }
        else
        {
            OnSessionCloseListener analyticsLsn = new OnSessionCloseListener() {
                @Override
                public void OnUploadCloseEventWithSessionLength(double length) {
                        // Runs when the manager reports a session close, passing the session
                        // length on to the Unity-side bridge, when the game gave one.
                        if (sessionLengthCallback != null) {
                            sessionLengthCallback.OnSessionClosed(length);
                        }
                }
            };

            context = activity.getApplicationContext();
            // The install date is reduced to yyyy-MM-dd before it reaches the builder, and it
            // arrives as null if it could not be parsed.
            instance = AnalyticsManager.init(activity).withTopaz(true).withTopazAppId(topazAppId)
                    .withAccountId(accountId).withFirstInstallInfo(firstInstallId, FormatDateString(firstInstallDate), firstInstallVersion, firstInstallSource)
                    .withCurrentInstallInfo(currentInstallId).withReinstallFlag(isReinstall).withDebug(debug).withModifier(AnalyticsWrapper::mergeExtraData)
                    .withModifier(AnalyticsWrapper::mergeHeader).withSessionCloseListener(analyticsLsn).finishInit();

            if (debug) {
                Logger.setEnabled(true);
                Constants.IS_LOGGABLE = false;
            }
        }
    }

    // Initializes with placeholder install info.
    public static void Init(final Activity activity, final boolean debug) {
        // Delegates to the full Init with no Topaz app id, no session callback and no adjust app
        // id.
        Init(activity, debug, null, "", "00000000-0000-0000-0000-000000000000",
                "00000000-0000-0000-0000-000000000000", "1970-01-01T00:00:00Z"
                , "1.0.0", "1", false, null, null);
    }

    public static boolean IsFirstRun()
    {
        return LegacyTopazInfoRetriever.legacyIsFirstRun(context);
    }

    public static void LogEvent(String event, String[] keys, String [] values, int paramCount, boolean oneTime)
    {
        // Construct the map and log the event
        TreeMap<String, String> params = new TreeMap<String, String>();
        // Keys and values are paired by index. paramCount must not exceed either array's length,
        // or the loop throws ArrayIndexOutOfBoundsException. A repeated key keeps the later value,
        // and a null key makes TreeMap throw. For example, keys {"b","a"} come out ordered as {a,
        // b}.
        for (int index = 0; index < paramCount; index++)
        {
            params.put(keys[index], values[index]);
        }
        LogEvent(event, params, oneTime);
    }

    public static void SetExtraData(Map<String, String> extra) {
        // Stores the caller's map itself, so later changes to it show up in subsequent events.
        // Passing null turns the merge off.
        extraData = extra;
    }

    public static void SetHeader(Map<String, String> hdr)
    {
        header = hdr;
    }

    public static void TrackScreen(String screenName)
    {
        instance.trackScreen(screenName);
    }


    public static void TriggerAllEventsUpload()
    {
        instance.triggerAllEventsUpload();
    }

    // Event modifier: adds the extra data to every event.
    public static void mergeExtraData(String table, Map map) {
        // The manager calls this with the map being built for an event. The table argument is not
        // consulted.
        applyExtraData(table, map);
    }

    // Header modifier: adds the header entries to every upload.
    public static void mergeHeader(Map map) {
        applyHeader(map);
    }

    private static void applyExtraData(String table, Map map)
    {
        if(null != extraData)
        {
            if(extraData.size() > 0)
            {
                // putAll overwrites matching keys, so extra-data values replace any the event
                // already carried.
                map.putAll(extraData);
            }
        }
    }

    private static void applyHeader(Map map)
    {
        if(null != header)
        {
            if(header.size() > 0)
            {
                // Header entries likewise replace existing entries with the same key.
                map.putAll(header);
            }
        }
    }


    public static void LogEvent(String event, Map<String, String> params, boolean oneTime) {
        // When oneTime is true the event goes through sendEventOnce, and the manager decides
        // whether it was already sent.
        if (oneTime) {
            instance.sendEventOnce(event, params);
        } else {
            instance.sendEvent(event, params);
        }
    }
}
