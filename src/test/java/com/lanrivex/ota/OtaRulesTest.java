/*
 * Plain JUnit tests of the pure decision functions in OtaRules, with no Android runtime needed.
 * They cover which action sync takes, how the comma-separated block list grows and trims, and edge
 * values of rollback detection, update timing, progress and bundle id checks.
 */
package com.lanrivex.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OtaRulesTest {
    @Test
    public void syncActionNeverDownloadsABlockedBundleAndRunsOnlyTheNextOne() {
        // The blocked flag wins even when no next bundle is set. With the third argument false the
        // bundle downloads even though it is already next, and with it true the outcome depends on
        // whether the next id matches.
        assertEquals(OtaRules.SyncAction.BLOCKED, OtaRules.syncAction("b", true, false, null));
        assertEquals(OtaRules.SyncAction.DOWNLOAD, OtaRules.syncAction("b", false, false, "b"));
        assertEquals(OtaRules.SyncAction.RUNNING, OtaRules.syncAction("b", false, true, "b"));
        assertEquals(OtaRules.SyncAction.SET_NEXT, OtaRules.syncAction("b", false, true, "a"));
    }

    @Test
    public void blockListKeepsIdsUniqueAndDropsTheOldestAtTheCap() {
        // Adding an id already present leaves the list unchanged.
        assertEquals("a,b", OtaRules.addBlocked("a,b", "a"));
        // A trailing comma yields no empty entry.
        assertArrayEquals(new String[] {"a", "b"}, OtaRules.blockedBundleIds("a,b,"));
        String full = "";
        // Fills the list to the cap with b0 onward; adding "new" drops the oldest, b0, so b1 comes
        // first and "new" last.
        for (int i = 0; i < OtaRules.MAX_BLOCKED_BUNDLES; i++) full = OtaRules.addBlocked(full, "b" + i);
        String[] blocked = OtaRules.blockedBundleIds(OtaRules.addBlocked(full, "new"));
        assertEquals(OtaRules.MAX_BLOCKED_BUNDLES, blocked.length);
        assertEquals("b1", blocked[0]);
        assertEquals("new", blocked[OtaRules.MAX_BLOCKED_BUNDLES - 1]);
    }

    @Test
    public void edgeValues() {
        assertFalse(OtaRules.isRollback(null, "b"));
        assertTrue(OtaRules.isAutoUpdateDue(1000, 0, Ota.AUTO_UPDATE_INTERVAL_MS));
        // With the first argument equal to the interval and the second at 1, the gap is one ms
        // short of the interval, so no update is due.
        assertFalse(OtaRules.isAutoUpdateDue(Ota.AUTO_UPDATE_INTERVAL_MS, 1, Ota.AUTO_UPDATE_INTERVAL_MS));
        // A negative total gives progress 0 instead of a division result.
        assertEquals(0, OtaRules.progress(500, -1), 0);
        for (String bundleId : new String[] {".", "..", "a/b", "a\\b", ""}) {
            // Dot names, path separators and the empty id are all rejected as bundle ids.
            assertFalse(bundleId, OtaRules.isValidBundleId(bundleId));
        }
    }
}
