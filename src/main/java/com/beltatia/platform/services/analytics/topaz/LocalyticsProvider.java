package com.beltatia.platform.services.analytics.topaz;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The legacy Localytics database of an api key, whose table api_keys holds the install's uuid for each api key. Its
 * table events keeps the records that the Topaz client has not uploaded yet, one JSON blob each.
 */
public final class LocalyticsProvider extends SQLiteOpenHelper {
    private static final Map<String, LocalyticsProvider> instances = new HashMap<>();

    private LocalyticsProvider(Context context, String apiKey) {
        super(context.getApplicationContext(), "com.localytics.android." + apiKey + ".sqlite", null, 2);
    }

    public static synchronized LocalyticsProvider getInstance(Context context, String apiKey) {
        LocalyticsProvider provider = instances.get(apiKey);
        if (provider == null) {
            provider = new LocalyticsProvider(context, apiKey);
            instances.put(apiKey, provider);
        }
        return provider;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE api_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, api_key TEXT UNIQUE NOT NULL, uuid TEXT NOT NULL)");
        onUpgrade(db, 1, 2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, blob TEXT NOT NULL)");
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        return getReadableDatabase().query(table, columns, selection, selectionArgs, null, null, orderBy);
    }
}
