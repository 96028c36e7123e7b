/*
 * Tests three internal pieces against Robolectric's application context. ConsentManager keeps
 * consent across re-initialization and reports only real changes. ReliableExecutor retries a
 * failing suspend block only while the retry predicate allows, and wraps the final failure.
 * PersistentViewInterruptTracker stores open ad views so that a later tracker on the same
 * SharedPreferences can drain and classify them.
 */
package adsmanager.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import adsmanager.core.internal.utils.ConsentManager;

import android.app.Application;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentRetryAndInterruptTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void consentDefaultsToGrantedAndReportsOnlyRealChanges() {
        // With nothing stored yet, consent starts granted.
        ConsentManager.initialize(app);
        assertTrue(ConsentManager.getUserConsent());
        // setUserConsent returns true only when the value changes. Setting false a second time
        // returns false.
        assertTrue(ConsentManager.setUserConsent(false));
        assertFalse(ConsentManager.setUserConsent(false));
        // Re-initializing reads the stored value back, so the false set above survives.
        ConsentManager.initialize(app);
        assertFalse(ConsentManager.getUserConsent());
    }

    /** Runs ReliableExecutor.execute (3 attempts, 1 s timeout, 1 ms first backoff) on a block that fails [failures] times. */
    private static Object execute(AtomicInteger calls, int failures, Exception error, boolean retry) throws InterruptedException {
        // runBlocking drives the suspend function from Java by passing the continuation
        // explicitly. Each call of the block bumps calls, so the test can count attempts.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                ReliableExecutor.Companion.execute("Config", 3, 1_000L, 1L, c -> {
                    if (calls.incrementAndGet() <= failures) {
                        // The checked error is wrapped in a RuntimeException, so callers see it as
                        // the cause.
                        throw new RuntimeException(error);
                    }
                    return "config";
                }, (e, attempt) -> retry, continuation));
    }

    @Test
    public void theExecutorRetriesRetryableErrorsAndGivesUpWithTheLastOne() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Two failures and then a success on the third of the three allowed attempts returns the
        // block's value.
        assertEquals("config", execute(calls, 2, new IOException("down"), true));
        assertEquals(3, calls.get());

        calls.set(0);
        try {
            // Five failures use up all 3 attempts, and the executor throws AllAttemptsFailed.
            execute(calls, 5, new IOException("down"), true);
            throw new AssertionError("no error");
        } catch (Exception e) {
            assertEquals(3, calls.get());
            // getLastError is the wrapping RuntimeException, so the IOException sits one level
            // down.
            assertTrue(((ReliableExecutor.ExecutionError.AllAttemptsFailed) e).getLastError().getCause() instanceof IOException);
        }

        calls.set(0);
        try {
            // The predicate returns false, so the first failure ends the run after a single call.
            execute(calls, 5, new IOException("not found"), false);
            throw new AssertionError("no error");
        } catch (RuntimeException e) {
            // Not retried: the error comes back as it was thrown.
            assertEquals(1, calls.get());
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test
    public void aViewCutShortByTheProcessIsFoundOnTheNextRun() {
        // Each tracker reads and writes the same SharedPreferences-backed store, which stands in
        // for a process restart.
        PersistentViewInterruptTracker run = new PersistentViewInterruptTracker(new SharedPreferencesInterruptedViewStore(app), SystemClock.INSTANCE);
        // onViewStart returns false because nothing was left open before this view.
        assertFalse(run.onViewStart(Map.of("placement", "level_end"), "runtime-1"));
        // The view is never ended, so it stays recorded as open when the process goes.
        run.onBackground();

        // The process dies; the next run drains what was left open.
        PersistentViewInterruptTracker next = new PersistentViewInterruptTracker(new SharedPreferencesInterruptedViewStore(app), SystemClock.INSTANCE);
        InterruptedView view = next.drainPending();
        assertEquals("runtime-1", view.getRuntimeId());
        assertEquals("level_end", view.getViewParams().get("placement"));
        // This view was open when the app went to the background, and here it is classified as a
        // player action.
        ViewInterruptVerdict verdict = ViewInterruptClassifier.classify(view);
        assertSame(ViewInterruptCause.PLAYER_ACTION, verdict.getCause());
        // Draining removes the record, so a second drain finds nothing.
        assertNull(next.drainPending());

        // A view that ends normally leaves nothing; one still open at the next start is stale.
        next.onViewStart(Map.of(), "runtime-2");
        next.onViewEnded();
        assertNull(next.drainPending());
        next.onViewStart(Map.of(), "runtime-2");
        // Starting while runtime-2 is still open returns true, which reports the earlier view as
        // stale. The record drained next classifies as technical, since no background came first.
        assertTrue(next.onViewStart(Map.of(), "runtime-2"));
        assertSame(ViewInterruptCause.TECHNICAL, ViewInterruptClassifier.classify(next.drainPending()).getCause());
    }
}
