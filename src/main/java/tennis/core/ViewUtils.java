/*
 * Returns a view's unique drawing id; the getClass call throws NullPointerException at once if the
 * view is null.
 */
package tennis.core;

import android.view.View;

import org.jetbrains.annotations.NotNull;

public abstract class ViewUtils {
    public static final long getDrawingId(@NotNull View view) {
        view.getClass();
        return view.getUniqueDrawingId();
    }
}
