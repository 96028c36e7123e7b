/*
 * Lazily creates one process-wide instance bound to the preference keys "paidv1_id" and
 * "paidv1_creation_time" and to a fixed logging tag.
 */
package tennis.core;

import android.content.Context;

public final class PaidV1Lifecycle extends us7 {
    public static PaidV1Lifecycle INSTANCE;

    public PaidV1Lifecycle(Context appContext, String uniqueIdPreferenceKey, String originTimestampPreferenceKey, String loggingTag) {
        super(appContext, uniqueIdPreferenceKey, originTimestampPreferenceKey, loggingTag);
    }

    public static final PaidV1Lifecycle getInstance(Context appContext) {
        PaidV1Lifecycle paidV1Lifecycle;
        // Locking the class means only one instance is created, even with concurrent callers. The
        // context from the first call is kept, and contexts passed later are ignored.
        synchronized (PaidV1Lifecycle.class) {
            if (PaidV1Lifecycle.INSTANCE == null) {
                PaidV1Lifecycle.INSTANCE = new PaidV1Lifecycle(appContext, "paidv1_id", "paidv1_creation_time", "PaidV1LifecycleImpl");
            }
            paidV1Lifecycle = PaidV1Lifecycle.INSTANCE;
        }
        return paidV1Lifecycle;
    }
}
