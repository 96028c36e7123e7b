/*
 * Room database holding the single events table. It builds the SQLite open helper with a version-1
 * delegate that creates, drops, opens and validates the schema, and it forwards each lifecycle
 * event to any registered callbacks. It also creates one shared EventDaoImpl on first request. The
 * identity hash written into room_master_table when the schema is created is the same string
 * passed as the first hash to RoomOpenHelper. Validation compares the live events table column by
 * column with the expected layout. No migrations, auto-migrations or type converters are declared.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HealthCheckDatabase_Impl extends HealthCheckDatabase {
    /**
     * volatile so that the unsynchronized null check in eventDao() sees a fully built instance
     * published by another thread.
     */
    public volatile EventDaoImpl eventDao;

    public final InvalidationTracker createInvalidationTracker() {
        // Only the events table is tracked for invalidation; the two empty maps mean there are no
        // shadow tables and no view-to-table links.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "events");
    }

    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // The argument 1 is the schema version handed to the delegate.
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(1) {
            public final void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Matches Event's fields plus the extra_data column; AUTOINCREMENT keeps the ids
                // of deleted rows from being reused.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `extra_data` TEXT, `timestamp` INTEGER NOT NULL)");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 stores the identity hash that Room reads back on later opens to detect a
                // file whose schema does not match this code.
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f3cf5fd21dd565cbceba343fb3b71122')");
            }

            // Room calls this when it must discard the schema; callbacks are notified only after
            // the table is dropped.
            public final void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `events`");
                // mCallbacks may be null when no callbacks are registered, which is why it is
                // checked here and again in onCreate and onOpen.
                if (HealthCheckDatabase_Impl.this.mCallbacks != null) {
                    Iterator it = HealthCheckDatabase_Impl.this.mCallbacks.iterator();
                    while (it.hasNext()) {
                        ((RoomDatabase.Callback) it.next()).onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            public final void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                if (HealthCheckDatabase_Impl.this.mCallbacks != null) {
                    Iterator it = HealthCheckDatabase_Impl.this.mCallbacks.iterator();
                    while (it.hasNext()) {
                        ((RoomDatabase.Callback) it.next()).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            public final void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // The connection is stored and the invalidation tracker set up before the
                // callbacks run, so callbacks see a ready database.
                HealthCheckDatabase_Impl.this.mDatabase = supportSQLiteDatabase;
                HealthCheckDatabase_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                if (HealthCheckDatabase_Impl.this.mCallbacks != null) {
                    Iterator it = HealthCheckDatabase_Impl.this.mCallbacks.iterator();
                    while (it.hasNext()) {
                        ((RoomDatabase.Callback) it.next()).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            public final void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Standard Room pre-migration step that removes full-text-search sync triggers.
                DBUtil.dropFtsSyncTriggers(supportSQLiteDatabase);
            }

            public final void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }

            public final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
                HashMap hashMap = new HashMap(4);
                // The Column arguments are name, type, notNull, primaryKeyPosition, default value
                // and createdFrom. id is the only primary-key column (position 1), and extra_data
                // is the only nullable column.
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, (String) null, 1));
                hashMap.put("type", new TableInfo.Column("type", "INTEGER", true, 0, (String) null, 1));
                hashMap.put("extra_data", new TableInfo.Column("extra_data", "TEXT", false, 0, (String) null, 1));
                hashMap.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, (String) null, 1));
                TableInfo tableInfo = new TableInfo("events", hashMap, new HashSet(0), new HashSet(0));
                TableInfo read = TableInfo.read(supportSQLiteDatabase, "events");
                // A mismatch produces a failed result carrying an Expected/Found message rather
                // than throwing here; RoomOpenHelper acts on that result.
                if (tableInfo.equals(read)) {
                    return new RoomOpenHelper.ValidationResult(true, (String) null);
                }
                StringBuilder sb = new StringBuilder("events(com.drabenex.xmediator.healthcheck.infrastructure.database.Event).\n Expected:\n");
                sb.append(tableInfo);
                sb.append("\n Found:\n");
                sb.append(read);
                return new RoomOpenHelper.ValidationResult(false, sb.toString());
            }
        }, "f3cf5fd21dd565cbceba343fb3b71122", "99bd0a140a9a4fbc97ea036246f6eb89");
        // The helper takes its name from the configuration and uses the RoomOpenHelper as its
        // callback, so the delegate above runs when SQLite opens, creates or upgrades the file.
        return databaseConfiguration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context).name(databaseConfiguration.name).callback(roomOpenHelper).build());
    }

    public final void clearAllTables() {
        // Throws when called on the main thread, because the delete, checkpoint and VACUUM below
        // block on disk.
        assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            writableDatabase.execSQL("DELETE FROM `events`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            // The full checkpoint and the VACUUM run in the finally block, so they happen even if
            // the delete fails. VACUUM is skipped while an outer transaction is still open, since
            // SQLite cannot vacuum inside a transaction.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        // EventDao needs no type converters, hence the empty list.
        hashMap.put(EventDao.class, Collections.emptyList());
        return hashMap;
    }

    public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    public final List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> map) {
        return new ArrayList();
    }

    @Override
    public final EventDao eventDao() {
        EventDaoImpl eventDaoImpl;
        // Double-checked locking: once the DAO exists, the fast path skips the lock, and the
        // second check inside the lock stops two threads from each building one.
        if (this.eventDao != null) {
            return this.eventDao;
        }
        synchronized (this) {
            if (this.eventDao == null) {
                this.eventDao = new EventDaoImpl(this);
            }
            eventDaoImpl = this.eventDao;
        }
        return eventDaoImpl;
    }
}
