package tennis.ads

import android.app.Activity
import android.view.View
import java.lang.ref.WeakReference

/** A debug panel and the activity that hosts it now, held weakly. */
class HostedPanel(@JvmField val view: View, @JvmField var activityRef: WeakReference<Activity>)
