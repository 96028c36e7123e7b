/*
 * Exercises the device facts DeviceInfo reports: Android ID, app version, which of a list of
 * packages are installed, language and region codes, SDK level, the Play services and root checks,
 * and the UTC offset text. setUp fetches the shadow telephony manager that the region test drives.
 * tearDown puts back the default locale and time zone, since these tests change those JVM-wide
 * defaults.
 */
package com.beltatia.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.beltatia.deviceinfo.DeviceInfoRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private Application app;
    private ShadowTelephonyManager telephony;
    /**
     * Both defaults are captured when the test instance is built, before any test changes them,
     * and tearDown restores them from here.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        telephony = shadowOf(app.getSystemService(TelephonyManager.class));
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void deviceFactsForTheGame() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "A1b2C3d4E5f60718");
        assertEquals("A1b2C3d4E5f60718", DeviceInfo.getAndroidId(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774D56D682E549C");
        // This ID is expected to come back as an empty string rather than as itself.
        assertEquals("", DeviceInfo.getAndroidId(app));

        assertEquals("1", DeviceInfo.getAppVersionCode(app));
        assertEquals("1.0", DeviceInfo.getAppVersionName(app));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        // Only names that are installed come back, so the uninstalled first entry is dropped and
        // the result has one element.
        assertArrayEquals(new String[]{"com.example.other"},
                DeviceInfo.getInstalledApps(app, new String[]{"com.example.none", "com.example.other"}));

        // Locale lower-cases the language and upper-cases the country, so "PT" and "br" become
        // "pt" and "BR" before DeviceInfo reads them.
        Locale.setDefault(new Locale("PT", "br"));
        assertEquals("pt", DeviceInfo.getLanguageCode());
        assertEquals("BR", DeviceInfo.getRegionCode(app));
        // With an empty default locale the language is expected to fall back to "en".
        Locale.setDefault(new Locale("", ""));
        assertEquals("en", DeviceInfo.getLanguageCode());

        assertEquals(Build.VERSION.SDK_INT, DeviceInfo.getSystemSdkInt());
        assertEquals(Build.MODEL, PlatformPlayer.getDeviceName());
        assertFalse(DeviceInfo.isGooglePlayServicesAvailable(app));
        assertFalse(DeviceInfo.isRooted());
    }

    @Test
    public void regionComesFromTheSimThenTheNetworkThenTheLocale() {
        Locale.setDefault(Locale.FRANCE);
        // SIM, network and locale all give different countries, so the answer shows which one
        // wins: the SIM's "de", upper-cased to "DE".
        telephony.setSimCountryIso("de");
        telephony.setNetworkCountryIso("it");
        assertEquals("DE", DeviceInfo.getRegionCode(app));

        // With an empty SIM country the network's "it" is expected instead.
        telephony.setSimCountryIso("");
        assertEquals("IT", DeviceInfo.getRegionCode(app));
        // With a CDMA phone type the network country is expected to be passed over, which leaves
        // the locale's "FR".
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals("FR", DeviceInfo.getRegionCode(app));

        // "419" is a numeric UN M.49 area code, not a two-letter country. Both DeviceInfo and
        // DeviceInfoRetriever are expected to answer "US" for it.
        Locale.setDefault(new Locale("en", "419"));
        assertEquals("US", DeviceInfo.getRegionCode(app));
        assertEquals("US", new DeviceInfoRetriever().getRegionCode());
    }

    @Test
    public void utcOffsetsPrintAsSignHoursAndMinutes() {
        // The offset prints as a sign, two-digit hours and two-digit minutes: GMT+05:45 gives
        // "+0545". The negative zone keeps its minutes, so GMT-03:30 gives "-0330".
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:45"));
        assertEquals("+0545", DeviceInfo.getRegionTimezone());
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
        assertEquals("-0330", DeviceInfo.getRegionTimezone());
        assertEquals("-0330", new DeviceInfoRetriever().getRegionTimezone());
    }
}
