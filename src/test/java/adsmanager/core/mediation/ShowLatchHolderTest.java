/*
 * Checks ShowLatchHolder: a release only counts from the unit that took the latch, and a latch
 * held longer than the backstop of 1 000 ms on the injected clock reads as not showing.
 */
package adsmanager.core.mediation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowLatchHolderTest {
    private long now;

    @Test
    public void onlyTheShowingUnitReleasesTheLatchAndTheBackstopReleasesAStuckOne() {
        // The clock lambda reads the now field, so the test moves time by assigning it; 1 000 ms
        // is the backstop.
        ShowLatchHolder latch = new ShowLatchHolder(() -> now, 1_000L);
        assertFalse(latch.isShowing());
        latch.take("unit-a");
        // Released by a different unit, so the latch stays held.
        latch.release("unit-b");
        assertTrue(latch.isShowing());
        latch.release("unit-a");
        assertFalse(latch.isShowing());

        latch.take("unit-a");
        // Taken at time 0; at exactly 1 000 ms the backstop has not run out.
        now = 1_000L;
        assertTrue(latch.isShowing());
        // One millisecond past the backstop the latch reads as released, covering a hide callback
        // that never arrives.
        now = 1_001L;
        assertFalse("the lost hide callback is backstopped", latch.isShowing());
        // Moving the clock back does not bring the expired latch back.
        now = 0L;
        assertFalse(latch.isShowing());
    }
}
