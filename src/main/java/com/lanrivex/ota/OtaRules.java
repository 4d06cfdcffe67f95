/*
 * Holds stateless helpers for OTA updates: bundle id validation, choosing a sync step, cleanup
 * candidates, auto-update timing and download progress. The block list is kept as one
 * comma-separated string, which addBlocked rewrites and isBlocked reads through blockedBundleIds.
 */
package com.lanrivex.ota;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class OtaRules {
    /**
     * Caps the block list; when it is full, the oldest entry is dropped.
     */
    static final int MAX_BLOCKED_BUNDLES = 100;

    enum SyncAction { BLOCKED, RUNNING, SET_NEXT, DOWNLOAD }

    private OtaRules() {}

    // Bundle ids are used as directory names, so path separators and dot entries are rejected.
    static boolean isValidBundleId(String bundleId) {
        return bundleId != null && !bundleId.isEmpty()
            && !bundleId.equals(".") && !bundleId.equals("..")
            && bundleId.indexOf('/') == -1 && bundleId.indexOf('\\') == -1;
    }
    /**
     * The URL is checked only for being present and non-empty, not for its format.
     */
    static boolean isValidUpdate(String bundleId, String downloadUrl) {
        return isValidBundleId(bundleId) && downloadUrl != null && !downloadUrl.isEmpty();
    }

    /**
     * Order matters: a blocked bundle is never downloaded, and a downloaded one is RUNNING only
     * when it is already the next bundle. targetBundleId must not be null.
     */
    static SyncAction syncAction(String targetBundleId, boolean blocked, boolean downloaded,
            String currentNext) {
        if (blocked) return SyncAction.BLOCKED;
        if (!downloaded) return SyncAction.DOWNLOAD;
        if (targetBundleId.equals(currentNext)) return SyncAction.RUNNING;
        return SyncAction.SET_NEXT;
    }

    static List<String> unusedBundles(
            String[] bundleIds, String currentBundleId, String nextBundleId) {
        List<String> unused = new ArrayList<>();
        for (String bundleId : bundleIds) {
            // Elements must be non-null; a null current or next id excludes nothing.
            if (!bundleId.equals(currentBundleId) && !bundleId.equals(nextBundleId)) {
                unused.add(bundleId);
            }
        }
        return unused;
    }

    static String[] blockedBundleIds(String blockedIds) {
        // String.split drops trailing empty entries, so "a,b," yields two ids.
        return blockedIds == null || blockedIds.isEmpty() ? new String[0] : blockedIds.split(",");
    }

    static boolean isBlocked(String blockedIds, String bundleId) {
        return Arrays.asList(blockedBundleIds(blockedIds)).contains(bundleId);
    }

    static String addBlocked(String blockedIds, String bundleId) {
        List<String> blocked = new ArrayList<>(Arrays.asList(blockedBundleIds(blockedIds)));
        // A duplicate returns the input unchanged, keeping ids unique.
        if (blocked.contains(bundleId)) return blockedIds;
        // Example: with 100 ids, adding a new one removes the first entry and appends the new one,
        // leaving 100.
        if (blocked.size() >= MAX_BLOCKED_BUNDLES) blocked.remove(0);
        blocked.add(bundleId);
        return String.join(",", blocked);
    }

    static boolean isRollback(String currentBundleId, String targetBundleId) {
        // A null current bundle is never a rollback.
        return currentBundleId != null && !currentBundleId.equals(targetBundleId);
    }

    static boolean isAutoUpdateDue(long nowMs, long lastCheckMs, long intervalMs) {
        // A lastCheckMs of zero means no check has happened yet, so an update is due immediately.
        return lastCheckMs == 0 || nowMs - lastCheckMs >= intervalMs;
    }

    static double progress(long received, long total) {
        // A zero or negative total yields 0, which also prevents division by zero.
        return total > 0 ? (double) received / total : 0;
    }
}
