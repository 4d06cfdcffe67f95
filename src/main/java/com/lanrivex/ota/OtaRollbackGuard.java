/*
 * Decides at startup which OTA bundle to load, and rolls back to the last bundle confirmed ready
 * when a newer bundle cannot prove itself. The Store holds the state shared across calls: the
 * last-good id, the unconfirmed id and its launch counter. A launch that returns startTimer
 * expects a later call to ready or timedOut. Rollback targets come only from the last-good id, and
 * only while the BundleChecker still reports that bundle present.
 */
package com.lanrivex.ota;

public class OtaRollbackGuard {
    /**
     * An unconfirmed bundle may start this many times; the launch after that rolls back.
     */
    public static final int MAX_UNCONFIRMED_LAUNCHES = 3;

    public interface BundleChecker {
        boolean hasBundle(String bundleId);
    }

    private final Store store;
    private final BundleChecker bundleChecker;

    public OtaRollbackGuard(Store store, BundleChecker bundleChecker) {
        this.store = store;
        this.bundleChecker = bundleChecker;
    }

    // A bundle that was never confirmed ready gets a limited number of launches before rolling back.
    public LaunchDecision launch(String bundleId, boolean startupLoadVerified) {
        // The last-good bundle, or a null id, loads as-is with no timer because it needs no
        // confirmation.
        if (bundleId == null || bundleId.equals(store.getLastGoodBundleId())) {
            return new LaunchDecision(bundleId, null, false);
        }
        // A failed startup load rolls back at once and leaves the unconfirmed counter untouched.
        if (!startupLoadVerified) {
            return new LaunchDecision(rollbackTarget(), null, false);
        }
        // Switching to a different unconfirmed bundle restarts its count at zero, so attempts
        // never carry over between bundles.
        if (!bundleId.equals(store.getUnconfirmedBundleId())) {
            store.setUnconfirmedBundleId(bundleId);
            store.setUnconfirmedLaunchCount(0);
        }
        // Example: launches one to three raise the count to 3 and start the timer; the fourth sees
        // 3 >= 3, clears the state and reports the bundle as rolled back.
        if (store.getUnconfirmedLaunchCount() >= MAX_UNCONFIRMED_LAUNCHES) {
            clearUnconfirmed();
            return new LaunchDecision(rollbackTarget(), bundleId, false);
        }
        // Counting before confirmation means a crash during startup still uses up one attempt.
        store.setUnconfirmedLaunchCount(store.getUnconfirmedLaunchCount() + 1);
        return new LaunchDecision(bundleId, null, true);
    }

    /**
     * Changes no state, so the unconfirmed count still applies on the next launch.
     */
    public String timedOut() {
        return rollbackTarget();
    }

    /**
     * Records the id as last good even when it is null; the counter clears only for the matching
     * unconfirmed bundle.
     */
    public void ready(String bundleId) {
        store.setLastGoodBundleId(bundleId);
        if (bundleId != null && bundleId.equals(store.getUnconfirmedBundleId())) {
            clearUnconfirmed();
        }
    }

    /**
     * Forgets all history, so no earlier bundle can be chosen as a rollback target afterward.
     */
    public void versionChanged() {
        store.setLastGoodBundleId(null);
        clearUnconfirmed();
    }

    /**
     * Null means no rollback target exists, either because none was recorded or because the bundle
     * is gone.
     */
    private String rollbackTarget() {
        String lastGood = store.getLastGoodBundleId();
        return lastGood != null && bundleChecker.hasBundle(lastGood) ? lastGood : null;
    }

    private void clearUnconfirmed() {
        store.setUnconfirmedBundleId(null);
        store.setUnconfirmedLaunchCount(0);
    }

    public interface Store {
        String getLastGoodBundleId();
        void setLastGoodBundleId(String value);
        String getUnconfirmedBundleId();
        void setUnconfirmedBundleId(String value);
        int getUnconfirmedLaunchCount();
        void setUnconfirmedLaunchCount(int value);
    }

    /**
     * Holds the bundle to load, the bundle rolled back from (if any), and whether to start the
     * readiness timer.
     */
    public static final class LaunchDecision {
        public final String bundleId;
        public final String rolledBackBundleId;
        public final boolean startTimer;

        public LaunchDecision(String bundleId, String rolledBackBundleId, boolean startTimer) {
            this.bundleId = bundleId;
            this.rolledBackBundleId = rolledBackBundleId;
            this.startTimer = startTimer;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof LaunchDecision)) return false;
            LaunchDecision other = (LaunchDecision) object;
            return equal(bundleId, other.bundleId)
                && equal(rolledBackBundleId, other.rolledBackBundleId)
                && startTimer == other.startTimer;
        }

        @Override
        public int hashCode() {
            // Matches equals, because equal fields always produce the same string.
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return "LaunchDecision(bundleId=" + bundleId
                + ", rolledBackBundleId=" + rolledBackBundleId
                + ", startTimer=" + startTimer + ")";
        }
    }

    private static boolean equal(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }
}
