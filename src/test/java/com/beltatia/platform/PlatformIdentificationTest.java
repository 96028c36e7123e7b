/*
 * Tests the identifiers the platform reports. These are the build number, the advertising id and
 * its limited-tracking flag, legacy first-install values from the default shared preferences, and
 * a legacy install id looked up by api key in a database. They also include the device id derived
 * from the Android ID, the ordered rules that refuse Android IDs, a version-5 UUID and the
 * original-ad-id helpers. deviceIdFor writes ANDROID_ID to secure settings before it asks for the
 * device id, so each call sees only the value it has just set.
 */
package com.beltatia.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.beltatia.ageassurance.AdIdSwapperKt;
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever;
import com.beltatia.platform.services.analytics.topaz.LocalyticsProvider;
import com.beltatia.platform.services.identification.AndroidIdProvider;
import com.beltatia.platform.services.identification.DeviceIdGenerator;
import com.beltatia.platform.services.identification.UUIDType5;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class PlatformIdentificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes the given value as ANDROID_ID, then returns the platform device id computed from it.
     */
    private String deviceIdFor(String androidId) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        return PlatformIdentification.getPlatformDeviceId(app);
    }

    @Test
    public void identifiersForTheGame() throws Exception {
        assertEquals("1", PlatformIdentification.getBuildNumber(app));
        // Each advertising call runs on its own worker thread and get() waits for it. The expected
        // answers are an empty id and false.
        assertEquals("", Executors.newSingleThreadExecutor().submit(() -> PlatformIdentification.getAdId(app)).get());
        assertFalse(Executors.newSingleThreadExecutor()
                .submit(() -> PlatformIdentification.getLimitedAdTrackingEnabled(app)).get());

        // Before any preference is written, the legacy id is expected to be empty and its
        // timestamp 0.
        assertEquals("", PlatformIdentification.getLegacyFirstInstallId(app));
        assertEquals(0, PlatformIdentification.getLegacyFirstInstallTimestamp(app));
        TimeZone zone = TimeZone.getDefault();
        // UTC is set so the activation date "1970-01-02" means one day after the epoch, which is
        // 24 × 3600 = 86400 seconds.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("fiu", "first-install").putString("activation_date", "1970-01-02").commit();
        assertEquals("first-install", PlatformIdentification.getLegacyFirstInstallId(app));
        assertEquals("first-install", AnalyticsInfoRetriever.getLegacyFirstInstallId(app));
        assertEquals("1970-01-02", AnalyticsInfoRetriever.getLegacyActivationDate(app));
        assertEquals(86400, PlatformIdentification.getLegacyFirstInstallTimestamp(app));
        TimeZone.setDefault(zone);

        ContentValues row = new ContentValues();
        row.put("api_key", "key-a");
        row.put("uuid", "install-a");
        // A row is inserted into the "api_keys" table through the provider's writable database.
        // Looking up "key-a" finds its uuid, while "key-b" has no row and gives "".
        LocalyticsProvider.getInstance(app, "key-a").getWritableDatabase().insert("api_keys", null, row);
        assertEquals("install-a", PlatformIdentification.getLegacyInstallId(app, "key-a"));
        assertEquals("", PlatformIdentification.getLegacyInstallId(app, "key-b"));

        String deviceId = deviceIdFor("abcdef12");
        // Eight leading zeros are expected to make no difference: both IDs map to the same device
        // id.
        assertEquals(deviceId, deviceIdFor("00000000abcdef12"));
        // Version 5 is the name-based, SHA-1 UUID form.
        assertEquals(5, java.util.UUID.fromString(deviceId).version());
        // A refused ID yields an empty device id. The generator's last status records the denylist
        // rule together with the lower-cased ID.
        assertEquals("", deviceIdFor("9774d56d682e549c"));
        assertEquals("InvalidDenylist:9774d56d682e549c", DeviceIdGenerator.INSTANCE.getLastStatus().toString());
    }

    @Test
    public void androidIdsAreRefusedByTheFirstFailingRule() {
        // Each row holds an input and the status expected for it. The cases show a 7-character ID
        // is too short and a 17-character one too long. They show a denylist match reported in
        // lower case, "fedcba98", which counts down one step at a time, refused, and "0123456a",
        // whose last step breaks the run, accepted.
        String[][] cases = {
                {null, "NullFromApi"}, {"", "InvalidEmpty"}, {"abc1234", "InvalidTooShort"},
                {"abcdef0123456789a", "InvalidTooLong"}, {"MSM7627A", "InvalidDenylist:msm7627a"},
                {"zzzzzzzz", "InvalidAllSame"}, {"abcdefg1", "InvalidNonHex"},
                {"9a01234567b", "InvalidMonotoneHex"}, {"fedcba98", "InvalidMonotoneHex"}, {"0123456a", "Valid"},
        };
        for (String[] c : cases) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, c[0]);
            // The input is the assertion's message, so a failure names the ID that was
            // misclassified.
            assertEquals(c[0], c[1], AndroidIdProvider.INSTANCE.readAndClassify(app).getStatus().toString());
        }
    }

    @Test
    public void uuidV5FollowsRfc4122() {
        // The RFC's well-known example: uuid5(NAMESPACE_DNS, "python.org").
        assertEquals("886313e1-3b8a-5372-9b90-0c9aee199e5d",
                UUIDType5.INSTANCE.fromName(UUIDType5.INSTANCE.getNAMESPACE_DNS(), "python.org").toString());
    }

    @Test
    public void originalAdValuesBypassTheSwapHooks() {
        // A null id in the Info object is expected to come back as "", and a set id unchanged.
        assertEquals("", AdIdSwapperKt.getOriginalId(new AdvertisingIdClient.Info(null, true)));
        assertEquals("id", AdIdSwapperKt.getOriginalId(new AdvertisingIdClient.Info("id", false)));
        // Nothing in this test sets the bypass flag, so it reads false and interceptGetId returns
        // null.
        assertFalse(AdIdSwapperKt.isBypassFlagSet());
        assertNull(AdIdSwapperKt.interceptGetId());
    }
}
