/*
 * Unit tests of the rollback guard on real preferences stored in Robolectric's application, with
 * the downloaded set deciding which bundles still exist. Each launch returns a LaunchDecision of
 * the bundle to load, the id rolled back if any, and whether a ready timer is needed. Tests
 * compare these decisions by equality and read the stored counters afterwards.
 */
package com.lanrivex.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtaRollbackGuardTest {
    /**
     * "gone" is left out on purpose, to stand for a last good bundle whose folder has been
     * removed.
     */
    private final Set<String> downloaded = new HashSet<>(Arrays.asList("good", "new", "other"));
    private final OtaPreferences store = new OtaPreferences(RuntimeEnvironment.getApplication());
    private final OtaRollbackGuard guard = new OtaRollbackGuard(store, downloaded::contains);

    private static OtaRollbackGuard.LaunchDecision decision(String bundleId, String rolledBack, boolean timer) {
        return new OtaRollbackGuard.LaunchDecision(bundleId, rolledBack, timer);
    }

    @Test
    public void theFourthUnconfirmedLaunchRollsBackAndAnotherBundleCountsAnew() {
        guard.ready("good");
        // "new" is launched up to the cap without ready, so the next launch of the same id would
        // roll back.
        for (int i = 0; i < OtaRollbackGuard.MAX_UNCONFIRMED_LAUNCHES; i++) guard.launch("new", true);
        // A different bundle resets the count, so this first launch of "other" loads normally with
        // a timer.
        assertEquals(decision("other", null, true), guard.launch("other", true));
        for (int i = 0; i < OtaRollbackGuard.MAX_UNCONFIRMED_LAUNCHES - 1; i++) guard.launch("other", true);
        // One launch past the cap rolls back to the last confirmed bundle "good", reports "other"
        // and needs no timer.
        assertEquals(decision("good", "other", false), guard.launch("other", true));
    }

    @Test
    public void aFailedStartUpLoadRollsBackAtOnceWithoutCounting() {
        guard.ready("good");
        guard.launch("new", true);
        // A failed load returns to "good" at once, and the stored count stays at 1 from the
        // earlier launch.
        assertEquals(decision("good", null, false), guard.launch("new", false));
        assertEquals(1, store.getUnconfirmedLaunchCount());
    }

    @Test
    public void readyClearsOnlyItsOwnBundle() {
        guard.launch("new", true);
        // Confirming a different bundle leaves the unconfirmed id in place.
        guard.ready("other");
        assertEquals("new", store.getUnconfirmedBundleId());
        guard.ready("new");
        assertNull(store.getUnconfirmedBundleId());
    }

    @Test
    public void noRollbackTargetAfterAVersionChangeOrWhenTheLastGoodBundleIsGone() {
        guard.ready("good");
        guard.versionChanged();
        // After a version change there is no confirmed bundle to return to, so timedOut gives
        // null.
        assertNull(guard.timedOut());
        guard.ready("gone");
        // A last good id that is not downloaded also gives no rollback target.
        assertNull(guard.timedOut());
    }
}
