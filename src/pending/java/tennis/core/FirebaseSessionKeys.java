/*
 * Computes, once at class load, file names for session data and settings that are specific to the
 * current process. The names are built from the process name encoded as Base64.
 */
package tennis.core;

import android.app.Application;
import android.os.Build;
import android.util.Base64;

public abstract class FirebaseSessionKeys {
    public static final String DATA_FILE_NAME;
    public static final String SETTINGS_FILE_NAME;

    static {
        int sdkInt = Build.VERSION.SDK_INT;
        String str;
        // Above API 33 Process.myProcessName is used, and from 28 to 33
        // Application.getProcessName. Below 28, or when that call returns null, rk2.s is tried,
        // and an empty string is the last fallback.
        if (sdkInt > 33) {
            String myProcessName = android.os.Process.myProcessName();
            myProcessName.getClass();
            str = myProcessName;
        } else if (sdkInt < 28 || (str = Application.getProcessName()) == null) {
            str = rk2.s();
            if (str == null) {
                str = "";
            }
        }
        byte[] bytes = str.getBytes(l60.a);
        bytes.getClass();
        // Flag value 10 is URL_SAFE plus NO_WRAP, so the encoded name has no line breaks and no
        // '+' or '/' characters.
        String encoded = Base64.encodeToString(bytes, 10);
        DATA_FILE_NAME = ri.k("firebase_session_", encoded, "_data");
        SETTINGS_FILE_NAME = ri.k("firebase_session_", encoded, "_settings");
    }
}
