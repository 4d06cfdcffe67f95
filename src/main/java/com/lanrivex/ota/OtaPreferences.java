/*
 * Stores plugin state in a private SharedPreferences file: bundle ids, the saved server URL, the
 * last app version code and the unconfirmed launch count. A null string means the key is absent.
 * Values used for rollback tracking are written synchronously, and the rest are applied in the
 * background.
 */
package com.lanrivex.ota;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Serves as the storage backend for OtaRollbackGuard through its Store interface.
 */
public class OtaPreferences implements OtaRollbackGuard.Store {

    private static final String BLOCKED_BUNDLE_IDS = "blockedBundleIds";
    private static final String LAST_GOOD_BUNDLE_ID = "lastGoodBundleId";
    private static final String LAST_VERSION_CODE = "lastVersionCode";
    private static final String NEXT_BUNDLE_ID = "nextBundleId";
    private static final String PREVIOUS_BUNDLE_ID = "previousBundleId";
    private static final String ROLLED_BACK_BUNDLE_ID = "rolledBackBundleId";
    private static final String SERVER_URL = "serverUrl";
    private static final String UNCONFIRMED_BUNDLE_ID = "unconfirmedBundleId";
    private static final String UNCONFIRMED_LAUNCH_COUNT = "unconfirmedLaunchCount";

    private final SharedPreferences preferences;

    public OtaPreferences(Context context) {
        preferences = context.getSharedPreferences(OtaPlugin.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // Blocked bundle ids.
    public String getBlockedBundleIds() {
        return preferences.getString(BLOCKED_BUNDLE_IDS, null);
    }

    public void setBlockedBundleIds(String blockedBundleIds) {
        save(BLOCKED_BUNDLE_IDS, blockedBundleIds, false);
    }

    // Last recorded native app version code.
    public int getLastVersionCode() {
        // -1 means no version code has been recorded yet, so the first run can be told apart from
        // later ones.
        return preferences.getInt(LAST_VERSION_CODE, -1);
    }

    public void setLastVersionCode(int versionCode) {
        // apply updates memory at once and writes to disk later.
        preferences.edit().putInt(LAST_VERSION_CODE, versionCode).apply();
    }

    // Bundle selected as the next bundle.
    public String getNextBundleId() {
        return preferences.getString(NEXT_BUNDLE_ID, null);
    }

    public void setNextBundleId(String nextBundleId) {
        save(NEXT_BUNDLE_ID, nextBundleId, false);
    }

    // Bundle used before the active bundle.
    public String getPreviousBundleId() {
        return preferences.getString(PREVIOUS_BUNDLE_ID, null);
    }

    public void setPreviousBundleId(String previousBundleId) {
        save(PREVIOUS_BUNDLE_ID, previousBundleId, false);
    }

    // Server URL saved by `setServerUrl`.
    public String getServerUrl() {
        return preferences.getString(SERVER_URL, null);
    }

    public void setServerUrl(String serverUrl) {
        save(SERVER_URL, serverUrl, false);
    }

    // Rollback values; these writes are committed immediately.

    // Last bundle known to be good.
    @Override
    public String getLastGoodBundleId() {
        return preferences.getString(LAST_GOOD_BUNDLE_ID, null);
    }

    @Override
    public void setLastGoodBundleId(String lastGoodBundleId) {
        save(LAST_GOOD_BUNDLE_ID, lastGoodBundleId, true);
    }

    // New bundle currently awaiting confirmation.
    @Override
    public String getUnconfirmedBundleId() {
        return preferences.getString(UNCONFIRMED_BUNDLE_ID, null);
    }

    @Override
    public void setUnconfirmedBundleId(String unconfirmedBundleId) {
        save(UNCONFIRMED_BUNDLE_ID, unconfirmedBundleId, true);
    }

    // Number of recorded launches for the unconfirmed bundle.
    @Override
    public int getUnconfirmedLaunchCount() {
        // 0 means no launches have been counted, including when the key was never written.
        return preferences.getInt(UNCONFIRMED_LAUNCH_COUNT, 0);
    }

    @Override
    public void setUnconfirmedLaunchCount(int unconfirmedLaunchCount) {
        // commit writes to disk before returning, so the count survives if the process dies
        // straight after.
        preferences.edit().putInt(UNCONFIRMED_LAUNCH_COUNT, unconfirmedLaunchCount).commit();
    }

    // Bundle that was rolled back.
    public String getRolledBackBundleId() {
        return preferences.getString(ROLLED_BACK_BUNDLE_ID, null);
    }

    public void setRolledBackBundleId(String rolledBackBundleId) {
        // Written immediately like the other rollback values, although it is not part of Store.
        save(ROLLED_BACK_BUNDLE_ID, rolledBackBundleId, true);
    }

    /**
     * A null value removes the key, so the getters fall back to their null default instead of
     * storing a value. Immediate writes block until they reach disk, while the others return at
     * once.
     */
    private void save(String key, String value, boolean immediately) {
        SharedPreferences.Editor editor = (value == null)
            ? preferences.edit().remove(key)
            : preferences.edit().putString(key, value);

        // Immediate writes are committed synchronously; others are applied asynchronously.
        if (immediately) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

}
