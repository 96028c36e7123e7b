/*
 * Ad listener that passes its set to the superclass and calls D2 with mp3.l on each click.
 */
package tennis.core;

import java.util.Set;

public final class ClickTrackingAdListener extends a0 implements bc5 {
    public ClickTrackingAdListener(Set set) {
        super(set);
    }

    @Override
    public final void onAdClicked() {
        D2(mp3.l);
    }
}
