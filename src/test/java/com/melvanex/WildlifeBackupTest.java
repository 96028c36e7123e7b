/*
 * Robolectric tests of WildlifeBackupManager, a singleton that keeps string values in the
 * PREFERENCES_NAME preferences and mirrors them into Block Store under keys prefixed with PREFIX.
 * On first use it merges Block Store into the preferences, then sets a loaded_block_store flag in
 * the volatile preferences. Each change is reported to BackupManager only when it alters a stored
 * value. The last test checks that WildlifeBackupAgent backs up just that preferences file. Block
 * Store is replaced by the in-memory shadow, whose map is emptied before every test, and the
 * singleton is reset so each test builds a fresh manager.
 */
package com.melvanex;

import static adsmanager.core.JoinedAds.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.backup.BackupHelperDispatcher;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InMemoryBlockstore.class, instrumentedPackages = "com.google.android.gms.auth.blockstore")
public class WildlifeBackupTest {
    /**
     * Block Store keys are the preference keys with this prefix, as the assertions on stored show.
     */
    private static final String PREFIX = "com.garvozo.games.sports.free.tennis.clash.";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(WildlifeBackupManager.PREFERENCES_NAME, 0);
        InMemoryBlockstore.stored.clear();
        forgetInstance();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).create().get();
    }

    /**
     * Resets the private static singleton through reflection, so the next getInstance builds a new
     * manager and runs its first-use logic.
     */
    private static void forgetInstance() throws ReflectiveOperationException {
        Field instance = WildlifeBackupManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * The count is read through a new BackupManager, yet it includes the calls made through the
     * manager's own instance.
     */
    private int dataChangedCount() {
        return shadowOf(new BackupManager(app)).getDataChangedCount();
    }

    @Test
    public void firstUseMergesTheBlockStoreOnceAndMirrorsEveryChange() throws Exception {
        prefs.edit().putString("coins", "1").putString("name", "ace").commit();
        InMemoryBlockstore.stored.put(PREFIX + "coins", "9".getBytes());
        // Preferences hold coins=1 and name=ace, while Block Store holds coins=9 and skin=red.
        // After the merge, Block Store wins for coins, skin is added and name is kept.
        InMemoryBlockstore.stored.put(PREFIX + "skin", "red".getBytes());

        WildlifeBackupManager backup = WildlifeBackupManager.getInstance();
        await(() -> app.getSharedPreferences(WildlifeBackupManager.VOLATILE_PREFERENCES_NAME, 0)
                .contains("loaded_block_store"));
        AtomicReference<String[]> values = new AtomicReference<>();
        // getAll answers through the callback with the values in key order, and a key found
        // nowhere gives null.
        backup.getAll(new String[]{"coins", "skin", "name", "none"}, values::set);
        await(() -> values.get() != null);
        assertArrayEquals(new String[]{"9", "red", "ace", null}, values.get());

        // A later instance does not merge again.
        InMemoryBlockstore.stored.put(PREFIX + "coins", "50".getBytes());
        // Block Store now holds coins=50, yet the new instance still reads 9, because the
        // loaded_block_store flag persists and the merge is skipped.
        forgetInstance();
        backup = WildlifeBackupManager.getInstance();
        AtomicReference<String> coins = new AtomicReference<>();
        backup.get("coins", coins::set);
        await(() -> coins.get() != null);
        assertEquals("9", coins.get());

        // A set writes both the preference and the prefixed Block Store key. The Block Store write
        // is awaited, since it completes later.
        backup.set("level", "3");
        await(() -> InMemoryBlockstore.stored.containsKey(PREFIX + "level"));
        assertEquals("3", prefs.getString("level", null));
        assertEquals("3", new String(InMemoryBlockstore.stored.get(PREFIX + "level")));

        backup.delete(new String[]{"coins"});
        await(() -> !InMemoryBlockstore.stored.containsKey(PREFIX + "coins"));
        assertFalse(prefs.contains("coins"));

        backup.clear();
        await(InMemoryBlockstore.stored::isEmpty);
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void onlyRealChangesAreReportedToTheBackupManager() {
        WildlifeBackupManager backup = WildlifeBackupManager.getInstance();
        // The first set counts once. Repeating the same value, a setAll with that same value, and
        // deleting a missing key change nothing, so the count stays at 1.
        backup.set("a", "1");
        assertEquals(1, dataChangedCount());
        backup.set("a", "1");
        backup.setAll(new String[]{"a"}, new String[]{"1"});
        backup.delete(new String[]{"missing"});
        assertEquals(1, dataChangedCount());

        // Only b is new here, so the whole call counts once, which brings the total to 2.
        backup.setAll(new String[]{"a", "b"}, new String[]{"1", "2"});
        assertEquals(2, dataChangedCount());
        assertEquals("2", prefs.getString("b", null));

        // Keys and values of other lengths are refused whole.
        backup.setAll(new String[]{"c", "d"}, new String[]{"3"});
        // Not even c is written, and the count stays at 2.
        assertNull(prefs.getString("c", null));
        assertEquals(2, dataChangedCount());
    }

    @Test
    public void theAgentBacksUpTheBackupPreferences() throws Exception {
        WildlifeBackupAgent agent = BackupAgentController.of(new WildlifeBackupAgent()).create().get();
        // Reads the dispatcher's private helper map and the helper's private file list, to show
        // that only PREFERENCES_NAME is backed up and the volatile preferences are left out.
        Field helpers = BackupHelperDispatcher.class.getDeclaredField("mHelpers");
        helpers.setAccessible(true);
        Object helper = ((Map<?, ?>) helpers.get(agent.getDispatcher())).get("WildlifeBackupAgent");
        Field files = SharedPreferencesBackupHelper.class.getDeclaredField("mPrefGroups");
        files.setAccessible(true);
        assertArrayEquals(new String[]{WildlifeBackupManager.PREFERENCES_NAME}, (String[]) files.get(helper));
    }
}
