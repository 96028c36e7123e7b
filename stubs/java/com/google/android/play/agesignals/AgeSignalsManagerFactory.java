// Stand-in for Google Play Age Signals (com.google.android.play:age-signals, on no registry here): the factory that the code
// calls. The Play Store app answers from the age signals of the device's Play account; on a device without the Play Store
// (com.android.vending) the check fails with the API's code -2 (no Play Store app found). The host or a test installs the
// Play Store and gives the account's signals.
package com.google.android.play.agesignals;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Tasks;

public final class AgeSignalsManagerFactory {
    /** The age signals that the device's Play account holds; all null where Play has none for the user. */
    public static volatile AgeSignalsResult accountSignals = new AgeSignalsResult(null, null, null);

    private AgeSignalsManagerFactory() {}

    public static AgeSignalsManager create(Context context) {
        Context app = context.getApplicationContext();
        return request -> {
            try {
                app.getPackageManager().getPackageInfo("com.android.vending", 0);
            } catch (PackageManager.NameNotFoundException e) {
                return Tasks.forException(new AgeSignalsException(-2));
            }
            return Tasks.forResult(accountSignals);
        };
    }
}
