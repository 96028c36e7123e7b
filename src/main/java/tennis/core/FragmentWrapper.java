/*
 * Constructs a fragment strict-mode violation from a fragment and a string.
 */
package tennis.core;

import androidx.fragment.app.Fragment;

public final class FragmentWrapper extends androidx.fragment.app.strictmode.Violation {

    public FragmentWrapper(Fragment fragment, String tag) {
        super(fragment, tag);
    }

}
