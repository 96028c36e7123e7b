package tennis.ads

import android.content.Context
import android.widget.ScrollView

/** A scroll view that is never measured taller than what [maxHeight] gives at that moment. */
class MaxHeightLayout(context: Context, private val maxHeight: () -> Int) : ScrollView(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight(), MeasureSpec.AT_MOST))
    }
}
