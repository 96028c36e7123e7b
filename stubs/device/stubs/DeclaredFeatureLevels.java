/* Stand-in for the device's package manager feature check, a Robolectric shadow that the tests and the start compile. */
package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.FeatureInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/** Answers hasSystemFeature(name, version) from the declared features, as a device does. */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DeclaredFeatureLevels extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected boolean hasSystemFeature(String name, int version) {
        for (FeatureInfo feature : getSystemAvailableFeatures()) {
            if (name.equals(feature.name) && feature.version >= version) {
                return true;
            }
        }
        return false;
    }
}
