package com.beltatia.platform.services.analytics.topaz;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.eldatec.libs.core.DeviceInfoRetriever;
import com.eldatec.libs.core.Logger;
import com.beltatia.platform.PlatformIdentification;
import com.beltatia.platform.services.analytics.Environment;
import com.beltatia.platform.services.analytics.OnSessionCloseListener;
import com.beltatia.platform.services.analytics.json.GsonProvider;
import com.beltatia.platform.services.analytics.sender.ChasmSender;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The Topaz analytics client of the process. It opens and closes sessions, keeps every session, event and screen record
 * in the install's local database (the LocalyticsProvider of the app id) and uploads the records in batches through
 * ChasmSender: once eventCountThreshold records wait, uploadInterval after a record when that is set, when a session
 * closes, and when asked. An upload that fails leaves its records for the next one, so what was recorded while offline
 * is sent later. It also keeps the install facts that LegacyTopazInfoRetriever and the older AnalyticsInfoRetriever read.
 */
public final class TopazClient {
   /** By default, an upload starts by itself once this many records wait. */
   public static final int UPLOAD_THRESHOLD = 20;
   /** The records that start an upload; UPLOAD_THRESHOLD unless the older analytics stack sets another. */
   public static volatile int eventCountThreshold = UPLOAD_THRESHOLD;
   /** Milliseconds that a record waits at most before an upload starts; 0 leaves it to the other triggers. */
   public static volatile long uploadInterval;
   /** Records sent in one request at most. */
   private static final int BATCH_SIZE = 100;
   private static final int TIMEOUT_MS = 30000;
   private static final ScheduledExecutorService uploader = Executors.newSingleThreadScheduledExecutor(runnable -> new Thread(runnable, "TopazUploader"));
   private static final Map<String, String> identifiers = new ConcurrentHashMap<>();
   private static Context context;
   private static String appId;
   private static boolean debug;
   private static boolean reinstall;
   private static SupportedPlatforms platform;
   private static OnSessionCloseListener sessionCloseListener;
   private static TopazIdentification identification;
   private static AnalyticsTelemetry telemetry;
   private static Supplier<Map<String, String>> sessionHeaderCreator;
   /** The older analytics stack's header creator; each upload's header carries what both creators give. */
   public static volatile Supplier<Map<String, String>> headerProvider;
   /** Calls made before the client is set up; init runs them in order. */
   private static final List<Runnable> deferred = new ArrayList<>();
   private static String testUrl;
   /** The open session's id; null while no session is open. */
   private static String sessionId;
   private static long sessionStart;
   private static boolean uploadQueued;
   private static boolean uploadTimed;

   private TopazClient() {
   }

   public static synchronized boolean isInitialized() {
      return context != null;
   }

   /**
    * Sets the client up for the app id and opens the first session. On the install's first run it stores the first
    * install's id and date. Sessions follow the whole app's foreground and background, so singleActivity changes nothing.
    */
   public static synchronized void init(
      Context context,
      boolean singleActivity,
      SupportedPlatforms platform,
      boolean debug,
      String appId,
      boolean isReinstall,
      OnSessionCloseListener sessionCloseListener,
      TopazIdentification identification
   ) {
      TopazClient.context = context.getApplicationContext();
      TopazClient.platform = platform;
      TopazClient.debug = debug;
      TopazClient.appId = appId;
      TopazClient.reinstall = isReinstall;
      TopazClient.sessionCloseListener = sessionCloseListener;
      TopazClient.identification = identification;
      TopazClient.sessionId = null;
      telemetry = new AnalyticsTelemetry(TopazClient.context);
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TopazClient.context);
      if (!preferences.contains("fiu")) {
         String firstInstallId = identification.getFirstInstallId();
         String firstInstallDate = identification.getFirstInstallDate();
         preferences.edit()
            .putString("fiu", firstInstallId == null || firstInstallId.isEmpty() ? UUID.randomUUID().toString() : firstInstallId)
            .putString("activation_date", firstInstallDate.isEmpty() ? today() : firstInstallDate)
            .putBoolean("reinstall", isReinstall)
            .putString("first_install_version_name", DeviceInfoRetriever.getAppVersionName(TopazClient.context))
            .putString("first_install_version_code", String.valueOf(DeviceInfoRetriever.getAppVersionCode(TopazClient.context)))
            .apply();
      }
      updateInstance();
      open();
      deferred.forEach(Runnable::run);
      deferred.clear();
   }

   /** Runs the call now if the client is set up, else once init has set it up. */
   public static synchronized void enqueue(Runnable call) {
      if (context == null) {
         deferred.add(call);
      } else {
         call.run();
      }
   }

   /**
    * The URL setting: uploads go to this URL (its %s takes the app id), the TEST environment, instead of the analytics
    * hosts.
    */
   public static synchronized void setTestUrl(String url) {
      testUrl = url;
   }

   /** Asks for the header that each upload carries; it is built again for every upload. */
   public static synchronized void setSessionHeaderCreator(Supplier<Map<String, String>> creator) {
      sessionHeaderCreator = creator;
   }

   /** Opens a session, unless one is open: counts it and notes the day of this access. */
   public static synchronized void open() {
      if (sessionId != null) {
         return;
      }
      sessionId = UUID.randomUUID().toString();
      sessionStart = System.currentTimeMillis();
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      long count = preferences.getLong("session_count", 0L) + 1;
      preferences.edit().putLong("session_count", count).putString("last_access", today()).apply();
      JsonObject record = record("session_open");
      record.addProperty("session_number", count);
      store(record);
   }

   /** Closes the open session, uploads what waits and tells the listener the session's length in seconds. */
   public static synchronized void close() {
      if (sessionId == null) {
         return;
      }
      double length = (System.currentTimeMillis() - sessionStart) / 1000.0;
      JsonObject record = record("session_close");
      record.addProperty("length", length);
      store(record);
      sessionId = null;
      triggerAllEventsUpload();
      sessionCloseListener.OnUploadCloseEventWithSessionLength(length);
   }

   public static void tagEvent(String name) {
      tagEvent(name, Collections.emptyMap());
   }

   public static void tagEvent(String name, Map<String, String> attributes) {
      tagEvent(name, attributes, Collections.emptyList());
   }

   public static void tagEvent(String name, Map<String, String> attributes, List<String> params) {
      tagEvent(name, attributes, params, 0L);
   }

   public static synchronized void tagEvent(String name, Map<String, String> attributes, List<String> params, long delay) {
      JsonObject record = record("event");
      record.addProperty("name", name);
      record.add("attributes", GsonProvider.INSTANCE.getGsonInstance().toJsonTree(attributes));
      if (!params.isEmpty()) {
         record.add("params", GsonProvider.INSTANCE.getGsonInstance().toJsonTree(params));
      }
      if (delay != 0L) {
         record.addProperty("delay", delay);
      }
      store(record);
   }

   public static synchronized void tagScreen(String name) {
      JsonObject record = record("screen");
      record.addProperty("name", name);
      store(record);
   }

   /** Sets an identifier of the player that every upload's header carries. */
   public static void setValueForIdentifier(String id, String key) {
      identifiers.put(id, key);
   }

   /** Uploads every record that waits, in the background. */
   public static synchronized void triggerAllEventsUpload() {
      if (context != null && !uploadQueued) {
         uploadQueued = true;
         uploader.execute(TopazClient::uploadAll);
      }
   }

   /** Looks the advertising id up again, in the background, for LegacyTopazInfoRetriever. */
   public static synchronized void updateInstance() {
      Context appContext = context;
      if (appContext == null) {
         return;
      }
      uploader.execute(() -> {
         String advertisingId = PlatformIdentification.getAdId(appContext);
         if (!advertisingId.isEmpty()) {
            LegacyTopazInfoRetriever.advertisingId = advertisingId;
         }
      });
   }

   public static HttpURLConnection getHttpURLConnection(String url) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      return connection;
   }

   private static String today() {
      return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
   }

   private static JsonObject record(String type) {
      JsonObject record = new JsonObject();
      record.addProperty("type", type);
      record.addProperty("session", sessionId);
      record.addProperty("time", System.currentTimeMillis());
      return record;
   }

   private static SQLiteDatabase database() {
      return LocalyticsProvider.getInstance(context, appId).getWritableDatabase();
   }

   /** Keeps the record until an upload takes it; starts an upload once enough records wait. */
   private static void store(JsonObject record) {
      if (context == null) {
         throw new IllegalStateException("TopazClient is not initialized");
      }
      ContentValues values = new ContentValues();
      values.put("blob", record.toString());
      SQLiteDatabase database = database();
      database.insert("events", null, values);
      if (DatabaseUtils.queryNumEntries(database, "events") >= eventCountThreshold) {
         triggerAllEventsUpload();
      } else if (uploadInterval > 0 && !uploadTimed) {
         uploadTimed = true;
         uploader.schedule(TopazClient::triggerAllEventsUpload, uploadInterval, TimeUnit.MILLISECONDS);
      }
   }

   private static void uploadAll() {
      synchronized (TopazClient.class) {
         uploadQueued = false;
         uploadTimed = false;
      }
      telemetry.sendDBSizeMetric(new File(database().getPath()).length());
      ChasmSender sender = new ChasmSender(appId, testUrl != null ? Environment.TEST : debug ? Environment.STAGING : Environment.PRODUCTION);
      if (testUrl != null) {
         sender.setTestUrl(testUrl);
      }
      while (uploadBatch(sender)) {
         // Each full batch that went through is followed by the next one.
      }
   }

   /** Sends the oldest records; true when a full batch went through and more may wait. */
   private static boolean uploadBatch(ChasmSender sender) {
      SQLiteDatabase database = database();
      JsonArray events = new JsonArray();
      String lastId = null;
      try (Cursor rows = database.query("events", new String[]{"_id", "blob"}, null, null, null, null, "_id", String.valueOf(BATCH_SIZE))) {
         while (rows.moveToNext()) {
            lastId = rows.getString(0);
            events.add(JsonParser.parseString(rows.getString(1)));
         }
      }
      if (lastId == null) {
         return false;
      }
      JsonObject body = new JsonObject();
      body.add("header", header());
      body.add("events", events);
      AnalyticsRequestInfo info = sender.send(identification.getCurrentInstallId(), body.toString());
      telemetry.sendLatencyMetric(info);
      telemetry.sendPayloadSizeMetric(info);
      if (!info.getSuccess()) {
         Logger.warn(TopazClient.class, "Upload failed with code %d; %d records kept for the next upload", info.getResponseCode(), events.size());
         return false;
      }
      database.delete("events", "_id <= ?", new String[]{lastId});
      return events.size() == BATCH_SIZE;
   }

   private static JsonObject header() {
      Map<String, String> values = new HashMap<>();
      for (Supplier<Map<String, String>> creator : new Supplier[]{sessionHeaderCreator, headerProvider}) {
         if (creator != null) {
            values.putAll(creator.get());
         }
      }
      JsonObject header = GsonProvider.INSTANCE.getGsonInstance().toJsonTree(values).getAsJsonObject();
      header.addProperty("app_id", appId);
      header.addProperty("platform", platform.name());
      header.addProperty("install_id", identification.getCurrentInstallId());
      header.addProperty("first_install_id", identification.getFirstInstallId());
      header.addProperty("first_install_date", identification.getFirstInstallDate());
      header.addProperty("reinstall", reinstall);
      header.add("identifiers", GsonProvider.INSTANCE.getGsonInstance().toJsonTree(identifiers));
      return header;
   }
}
