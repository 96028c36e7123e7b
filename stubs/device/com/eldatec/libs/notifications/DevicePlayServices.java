/* Stand-in for Play services and the FCM token on the device, a Robolectric shadow that the tests and the start compile. */
package com.eldatec.libs.notifications;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentDiscoveryService;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Play services on the device, which this host lacks until install is called, and the FCM token that they
 * hold, handed to Firebase Messaging through Firebase's own instance-id component (no token comes from Google here).
 */
@Implements(GooglePlayServicesUtilLight.class)
public class DevicePlayServices {
    public static final String TOKEN = "fcm-device-token-1";
    private static boolean installed;

    /** Call before FirebaseApp.initializeApp, which reads the components from the manifest. */
    public static void install(Application app) throws PackageManager.NameNotFoundException {
        installed = true;
        ServiceInfo discovery = app.getPackageManager().getServiceInfo(
                new ComponentName(app, ComponentDiscoveryService.class), PackageManager.GET_META_DATA);
        discovery.metaData.putString("com.google.firebase.components:" + Token.class.getName(), ComponentRegistrar.class.getName());
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addOrUpdateService(discovery);
    }

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return installed ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    public static class Token implements ComponentRegistrar, FirebaseInstanceIdInternal {
        @Override
        public List<Component<?>> getComponents() {
            return List.of(Component.of(this, FirebaseInstanceIdInternal.class));
        }

        @Override
        public String getId() {
            return "device-installation-1";
        }

        @Override
        public String getToken() {
            return TOKEN;
        }

        @Override
        public Task<String> getTokenTask() {
            return Tasks.forResult(TOKEN);
        }

        @Override
        public void deleteToken(String senderId, String scope) {
        }

        @Override
        public void addNewTokenListener(NewTokenListener listener) {
        }
    }
}
