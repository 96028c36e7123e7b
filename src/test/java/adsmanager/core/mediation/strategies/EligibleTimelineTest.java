/*
 * Drives a timeline of named pause sources and checks how many seconds of a span count as
 * eligible, covering overlapping, open, pruned and reset pauses.
 */
package adsmanager.core.mediation.strategies;

import static org.junit.Assert.assertEquals;

import java.util.Set;

import org.junit.Test;

public class EligibleTimelineTest {
    @Test
    public void bannerTimeCountsOnlyWhileNoPauseSourceIsActive() {
        EligibleTimeline timeline = new EligibleTimeline();
        timeline.setPaused("background", true, 10);
        timeline.setPaused("full-screen", true, 20);
        timeline.setPaused("background", false, 30);
        // Pauses are tracked per source, so clearing background at 30 leaves full-screen holding
        // and the pause runs unbroken from 10 to 40.
        assertEquals(Set.of("full-screen"), timeline.getPausedBy());
        timeline.setPaused("full-screen", false, 40);
        // 0..100 with one merged pause 10..40 leaves 70 eligible seconds.
        assertEquals(70.0, timeline.eligibleBetween(0, 100), 1e-9);
        timeline.setPaused("hidden", true, 90);
        // An open pause runs to the end of the asked span.
        assertEquals(10.0 + 50.0, timeline.eligibleBetween(0, 100), 1e-9);
        // A span whose end comes before its start yields zero.
        assertEquals(0.0, timeline.eligibleBetween(100, 50), 1e-9);

        timeline.pruneBefore(50);
        // After pruning before 50 the closed pause is gone, and the open pause from 90 lies
        // outside 0..90, so the whole span counts.
        assertEquals(90.0, timeline.eligibleBetween(0, 90), 1e-9);
        timeline.reset();
        // reset also drops the open hidden pause.
        assertEquals(100.0, timeline.eligibleBetween(0, 100), 1e-9);
    }
}
