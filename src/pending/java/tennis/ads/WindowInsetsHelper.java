/*
 * Forwards a window and an insets bridge to the superclass constructor and adds nothing else.
 */
package tennis.ads;

import android.view.Window;

public class WindowInsetsHelper
extends androidx.core.view.e {
    public WindowInsetsHelper(Window window, WindowInsetsBridge insetsBridge) {
        super(window, insetsBridge);
    }
}
