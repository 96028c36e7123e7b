// Stand-in for Google Play Age Signals (com.google.android.play:age-signals, on no registry here): the manager that the code
// calls. See AgeSignalsManagerFactory for how it answers.
package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;

public interface AgeSignalsManager {
    Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request);
}
