/*
 * The OTA core behind OtaPlugin. Each downloaded bundle is a folder named by its id; null stands
 * for the app's built-in web content. At start-up and on reload OtaRollbackGuard decides which
 * bundle loads, and OtaPathHandler serves its index.html folder. New bundles come from the update
 * server, and are checked against PUBLIC_KEY, decrypted with ENCRYPTION_KEY and unpacked. Errors are
 * Exceptions whose message is one of OtaPlugin's ERROR_ strings; results are JSONObjects.
 */
package com.lanrivex.ota;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the running bundle id, the ready timer and the sync flag. Persisted choices (next,
 * previous, rolled back, blocked, server URL) live in OtaPreferences, so each method reads them
 * fresh rather than caching them.
 */
public class Ota {
    /**
     * The background auto-update checks the server at most this often.
     */
    static final long AUTO_UPDATE_INTERVAL_MS = 15 * 60 * 1000;

    /**
     * Each asynchronous action ends in one of these two calls; in get, an exception thrown by a
     * ResponseReader arrives here as error.
     */
    public interface Callback<T> {
        void success(T result);
        void error(Exception e);
    }

    /**
     * Runs inside get's try-with-resources, so it must consume the body before returning; anything
     * it throws becomes callback.error.
     */
    private interface ResponseReader<T> {
        T read(Response response) throws Exception;
    }

    private final OtaConfig config;
    private final OtaPlugin plugin;
    private final OtaPathHandler pathHandler;
    private final Context context;
    private final File bundlesDir;
    private final OtaPreferences preferences;
    private final OtaHttpClient httpClient;
    private final OtaRollbackGuard rollbackGuard;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so that removeCallbacks in ready and loadNextBundle can cancel
     * the post made earlier.
     */
    private final Runnable readyTimer = this::readyTimedOut;
    /**
     * Set by sync's compareAndSet and cleared by its done wrapper on both success and error, so
     * isSyncing also reports background auto-updates.
     */
    private final AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Written by activate and read by ready, setNext and getCurrentBundle; volatile because those
     * reads can happen on other threads.
     */
    private volatile String currentBundleId;
    private long lastAutoUpdateMs = 0;

    public Ota(OtaConfig config, OtaPlugin plugin, OtaPathHandler pathHandler)
            throws PackageManager.NameNotFoundException {
        this.config = config;
        this.plugin = plugin;
        this.pathHandler = pathHandler;
        context = plugin.getContext();
        bundlesDir = new File(context.getFilesDir(), "ota-bundles");
        preferences = new OtaPreferences(context);
        httpClient = new OtaHttpClient(config);
        rollbackGuard = new OtaRollbackGuard(preferences, this::isDownloaded);

        // Until it is loaded, the bundle asked for counts as the one running.
        currentBundleId = preferences.getNextBundleId();
        // Bundles were made for the earlier app version, so a new one starts from its built-in
        // content. -1 is the first run, which changes nothing.
        int versionCode = packageInfo().versionCode;
        int lastVersionCode = preferences.getLastVersionCode();
        // Example: a stored 3 and an installed 4 reset the next bundle to null, while a stored -1
        // or 4 leaves it alone.
        if (lastVersionCode != -1 && lastVersionCode != versionCode) {
            rollbackGuard.versionChanged();
            setNext(null);
        }
        // Stored on every start, so the reset above happens only once per version change.
        preferences.setLastVersionCode(versionCode);

        // Runs after the version check, so a reset next bundle (null) is what loads, and before
        // autoUpdate, so a sync result can only affect a later load.
        loadNextBundle();
        autoUpdate();
    }

    public void handleOnResume() {
        autoUpdate();
    }

    public JSONObject getVersionCode() throws PackageManager.NameNotFoundException {
        return json("versionCode", packageInfo().versionCode);
    }

    public JSONObject getVersionName() throws PackageManager.NameNotFoundException {
        return json("versionName", packageInfo().versionName);
    }

    /**
     * The settings as loaded, without PUBLIC_KEY and ENCRYPTION_KEY.
     */
    public JSONObject getConfig() {
        // readyEvent and serverUrl may be null and come out as JSON null through json().
        return json(
            "autoBlockRolledBackBundles", config.getAutoBlockRolledBackBundles(),
            "autoDeleteBundles", config.getAutoDeleteBundles(),
            "autoUpdateStrategy", config.getAutoUpdateStrategy(),
            "httpTimeout", config.getHttpTimeout(),
            "readyEvent", config.getReadyEvent(),
            "readyTimeout", config.getReadyTimeout(),
            "serverUrl", config.getServerUrl());
    }

    /**
     * Confirms the running bundle. A recorded rollback is reported once and then cleared.
     */
    public JSONObject ready() {
        // Without this, a confirmed bundle could still be rolled back when READY_TIMEOUT expires.
        mainHandler.removeCallbacks(readyTimer);
        // Read once, so the guard, the cleanup and the reply all use the same id even if activate
        // runs meanwhile.
        String bundleId = currentBundleId;
        rollbackGuard.ready(bundleId);
        if (config.getAutoDeleteBundles()) {
            // The running and next ids are passed to OtaRules, which decides which downloaded
            // folders count as unused.
            for (String unused : OtaRules.unusedBundles(downloadedBundleIds(), bundleId, preferences.getNextBundleId())) {
                OtaBundleFiles.deleteRecursively(bundleDir(unused));
            }
        }
        boolean rollback = preferences.getRolledBackBundleId() != null;
        if (rollback) preferences.setRolledBackBundleId(null);
        return json(
            "currentBundleId", bundleId,
            "previousBundleId", preferences.getPreviousBundleId(),
            "rollback", rollback);
    }

    /**
     * loadNextBundle repoints the path handler before the WebView reloads, so the new page is
     * served from the chosen bundle.
     */
    public void reload() {
        loadNextBundle();
        plugin.reloadWebView();
    }

    public void reset() {
        // If a bundle is running, setNext records it as previous.
        setNext(null);
        reload();
    }

    public JSONObject getNextBundle() {
        return json("bundleId", preferences.getNextBundleId());
    }

    public JSONObject getCurrentBundle() {
        return json("bundleId", currentBundleId);
    }

    /**
     * Null chooses the built-in content.
     */
    public void setNextBundle(String bundleId) throws Exception {
        // Null is accepted without any check; a non-null id must pass isDownloaded, which also
        // rejects invalid ids.
        if (bundleId != null && !isDownloaded(bundleId)) throw new Exception(OtaPlugin.ERROR_BUNDLE_NOT_FOUND);
        setNext(bundleId);
    }

    public JSONObject getDownloadedBundles() {
        // The order is whatever File.listFiles returns, which is not sorted.
        return json("bundleIds", new JSONArray(Arrays.asList(downloadedBundleIds())));
    }

    public void deleteBundle(String bundleId) throws Exception {
        // isDownloaded validates the id first, so an id like ".." never reaches bundleDir.
        if (!isDownloaded(bundleId)) throw new Exception(OtaPlugin.ERROR_BUNDLE_NOT_FOUND);
        OtaBundleFiles.deleteRecursively(bundleDir(bundleId));
    }

    public JSONObject getBlockedBundles() {
        String[] blocked = OtaRules.blockedBundleIds(preferences.getBlockedBundleIds());
        return json("bundleIds", new JSONArray(Arrays.asList(blocked)));
    }

    public void clearBlockedBundles() {
        // Null clears the stored list, unblocking every bundle.
        preferences.setBlockedBundleIds(null);
    }

    public JSONObject isSyncing() {
        return json("syncing", syncing.get());
    }

    /**
     * The URL saved by setServerUrl wins over SERVER_URL.
     */
    public String getServerUrl() {
        String serverUrl = preferences.getServerUrl();
        return serverUrl != null ? serverUrl : config.getServerUrl();
    }

    public void setServerUrl(String serverUrl) {
        preferences.setServerUrl(serverUrl);
    }

    /**
     * Everything that needs no request is checked first. The download is verified with
     * SHA256withRSA, decrypted and unpacked into the bundle's folder; the temporary file always goes.
     */
    public void downloadBundle(String bundleId, String signature, String url, Callback<Void> callback) {
        // The first failing check wins. For example, an existing id with no PUBLIC_KEY reports
        // ERROR_BUNDLE_EXISTS, and none of these cases makes a request.
        String error = !OtaRules.isValidBundleId(bundleId) ? OtaPlugin.ERROR_BUNDLE_ID_INVALID
            : isDownloaded(bundleId) ? OtaPlugin.ERROR_BUNDLE_EXISTS
            : config.getPublicKey() == null ? OtaPlugin.ERROR_PUBLIC_KEY_MISSING
            : config.getEncryptionKey() == null ? OtaPlugin.ERROR_ENCRYPTION_KEY_MISSING
            : signature == null ? OtaPlugin.ERROR_SIGNATURE_MISSING
            : null;
        if (error != null) {
            callback.error(new Exception(error));
            return;
        }

        get(url, response -> {
            // Created in the cache directory and removed in finally, whether the download or the
            // install fails.
            File file = File.createTempFile("bundle", ".tmp", context.getCacheDir());
            try {
                // A progress event is sent for each update of the downloaded byte count, from the
                // thread that delivers the response.
                OtaHttpClient.writeResponseBodyToFile(response.body(), file, (downloadedBytes, totalBytes) ->
                    plugin.notifyListeners(OtaPlugin.EVENT_PROGRESS, json(
                        "bundleId", bundleId,
                        "progress", OtaRules.progress(downloadedBytes, totalBytes),
                        "downloadedBytes", downloadedBytes,
                        "totalBytes", totalBytes)));
                // Errors thrown here pass through get's catch to callback.error with their ERROR_
                // message.
                install(bundleId, signature, file);
            } finally {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            return null;
        }, callback);
    }

    /**
     * The server answers with {bundleId, url, signature}.
     */
    public void fetchLatestBundle(Callback<JSONObject> callback) {
        get(getServerUrl(), response -> {
            // A body that is not JSON throws a JSONException, which get reports as the error.
            // Missing or null keys come back as JSON null through string().
            JSONObject latest = new JSONObject(response.body().string());
            return json(
                "bundleId", string(latest, "bundleId"),
                "url", string(latest, "url"),
                "signature", string(latest, "signature"));
        }, callback);
    }

    /**
     * Makes the server's latest bundle the next one, downloading it first when needed, and answers
     * {nextBundleId}, which is null when nothing changed.
     */
    public void sync(Callback<JSONObject> callback) {
        // A caller that loses the race gets the error at once and leaves the flag set for the sync
        // in flight.
        if (!syncing.compareAndSet(false, true)) {
            callback.error(new Exception(OtaPlugin.ERROR_SYNC_IN_PROGRESS));
            return;
        }
        // Clears the flag before the caller hears, on whichever path the sync ends, so the caller
        // can start another sync from its callback.
        Callback<JSONObject> done = new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                syncing.set(false);
                callback.success(result);
            }

            @Override
            public void error(Exception e) {
                syncing.set(false);
                callback.error(e);
            }
        };

        fetchLatestBundle(new Callback<JSONObject>() {
            @Override
            public void success(JSONObject latest) {
                String bundleId = string(latest, "bundleId");
                String url = string(latest, "url");
                // An update that is not valid is not an error: the sync succeeds with nextBundleId
                // null.
                if (!OtaRules.isValidUpdate(bundleId, url)) {
                    done.success(json("nextBundleId", null));
                    return;
                }
                boolean blocked = OtaRules.isBlocked(preferences.getBlockedBundleIds(), bundleId);
                // OtaRules chooses the action from the id, its blocked state, whether it is on
                // disk and the current next bundle.
                switch (OtaRules.syncAction(bundleId, blocked, isDownloaded(bundleId), preferences.getNextBundleId())) {
                    case SET_NEXT:
                        makeNext(bundleId, done);
                        return;
                    case DOWNLOAD:
                        // The download runs downloadBundle's own checks. A download failure such
                        // as a bad signature ends the sync with that error, and the bundle is not
                        // made next.
                        downloadBundle(bundleId, string(latest, "signature"), url, new Callback<Void>() {
                            @Override
                            public void success(Void result) {
                                makeNext(bundleId, done);
                            }

                            @Override
                            public void error(Exception e) {
                                done.error(e);
                            }
                        });
                        return;
                    // For any other action, nothing changes and the answer is null.
                    default:
                        done.success(json("nextBundleId", null));
                }
            }

            @Override
            public void error(Exception e) {
                done.error(e);
            }
        });
    }

    /**
     * Persists the bundle as next before the available event and the reply, so listeners that read
     * getNextBundle see it.
     */
    private void makeNext(String bundleId, Callback<JSONObject> callback) {
        setNext(bundleId);
        plugin.notifyListeners(OtaPlugin.EVENT_AVAILABLE, json("bundleId", bundleId));
        callback.success(json("nextBundleId", bundleId));
    }

    /**
     * With the "background" strategy, a sync runs when a server URL is set and the interval has
     * passed. Its result is only logged.
     */
    private void autoUpdate() {
        // Only the exact string "background" enables this, and a server URL must come from either
        // the preferences or the config.
        if (!"background".equals(config.getAutoUpdateStrategy()) || getServerUrl() == null) return;
        long now = System.currentTimeMillis();
        if (!OtaRules.isAutoUpdateDue(now, lastAutoUpdateMs, AUTO_UPDATE_INTERVAL_MS)) return;
        // Stamped before the sync starts, so a failed or refused sync (for example
        // ERROR_SYNC_IN_PROGRESS) still waits the full interval; both outcomes are only logged.
        lastAutoUpdateMs = now;

        sync(new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                Log.i(OtaPlugin.TAG, "Auto-update: " + result);
            }

            @Override
            public void error(Exception e) {
                Log.e(OtaPlugin.TAG, "Auto-update failed: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Loads the next bundle as OtaRollbackGuard decides. A bundle that is not confirmed ready within
     * READY_TIMEOUT is rolled back by readyTimedOut.
     */
    private void loadNextBundle() {
        // Cancels any earlier timer, so at most one is pending after a reload.
        mainHandler.removeCallbacks(readyTimer);
        String bundleId = preferences.getNextBundleId();
        // The built-in content always counts as verified; a bundle counts only if its folder has
        // an index.html directory.
        boolean verified = bundleId == null || OtaBundleFiles.findIndexHtmlDirectory(bundleDir(bundleId)) != null;
        OtaRollbackGuard.LaunchDecision decision = rollbackGuard.launch(bundleId, verified);
        if (decision.rolledBackBundleId != null) recordRollback(decision.rolledBackBundleId);
        // When the guard picks another bundle, it is persisted as next so later loads and
        // getNextBundle agree.
        if (!Objects.equals(decision.bundleId, bundleId)) setNext(decision.bundleId);
        activate(decision.bundleId);
        // The timer starts after activate, so readyTimedOut compares against the bundle that
        // actually loaded.
        if (decision.startTimer) mainHandler.postDelayed(readyTimer, config.getReadyTimeout());
    }

    private void readyTimedOut() {
        String target = rollbackGuard.timedOut();
        // If the guard's target is not a rollback from the running bundle, the timeout changes
        // nothing.
        if (!OtaRules.isRollback(currentBundleId, target)) return;
        // The rollback is recorded before setNext and activate, while currentBundleId still names
        // the failed bundle. Example: running b2 with target b1 gives rolled back b2, previous b2,
        // next b1, then b1 is served.
        recordRollback(currentBundleId);
        setNext(target);
        activate(target);
        plugin.reloadWebView();
    }

    private void activate(String bundleId) {
        currentBundleId = bundleId;
        // Null tells the path handler to serve the built-in content; otherwise it gets the folder
        // returned by findIndexHtmlDirectory.
        pathHandler.setActiveBundleDir(bundleId == null ? null : OtaBundleFiles.findIndexHtmlDirectory(bundleDir(bundleId)));
    }

    /**
     * When another bundle than the running one becomes next, the running one becomes previous.
     */
    private void setNext(String bundleId) {
        // Example: running b1 with next set to b2 makes b1 previous; setting next back to b1
        // leaves previous as it was.
        if (!Objects.equals(bundleId, currentBundleId)) preferences.setPreviousBundleId(currentBundleId);
        preferences.setNextBundleId(bundleId);
    }

    private void recordRollback(String bundleId) {
        // Only the latest rolled-back id is kept; ready reports it and then clears it.
        preferences.setRolledBackBundleId(bundleId);
        if (config.getAutoBlockRolledBackBundles()) {
            preferences.setBlockedBundleIds(OtaRules.addBlocked(preferences.getBlockedBundleIds(), bundleId));
        }
    }

    private void install(String bundleId, String signature, File file) throws Exception {
        PublicKey publicKey;
        try {
            // A PEM body that is not Base64 throws IllegalArgumentException, which is reported
            // like a bad key.
            publicKey = OtaSignature.publicKey(Base64.decode(OtaSignature.pemBody(config.getPublicKey()), Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Exception(OtaPlugin.ERROR_PUBLIC_KEY_INVALID, e);
        }
        boolean verified;
        try {
            // The signature covers the encrypted file exactly as downloaded. A signature that is
            // not Base64 counts as a failed verification, not a separate error.
            verified = OtaSignature.verify(file, Base64.decode(signature, Base64.DEFAULT), publicKey);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            verified = false;
        }
        if (!verified) throw new Exception(OtaPlugin.ERROR_SIGNATURE_VERIFICATION_FAILED);

        byte[] zip;
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            // The whole file is read into memory, and the decrypted result is the zip archive.
            zip = OtaDecryptor.decrypt(source.readByteArray(), Base64.decode(config.getEncryptionKey(), Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Exception(OtaPlugin.ERROR_DECRYPTION_FAILED, e);
        }

        File bundleDir = bundleDir(bundleId);
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) {
                File target = new File(bundleDir, entry.getName());
                if (entry.isDirectory()) {
                    //noinspection ResultOfMethodCallIgnored
                    target.mkdirs();
                    continue;
                }
                //noinspection ResultOfMethodCallIgnored
                target.getParentFile().mkdirs();
                try (BufferedSink sink = Okio.buffer(Okio.sink(target))) {
                    // The inner source is left open on purpose: closing it would close the
                    // ZipInputStream and stop reading at the first entry.
                    sink.writeAll(Okio.source(entries));
                }
            }
        } catch (IOException e) {
            // The partial folder is removed so that isDownloaded does not report a half-written
            // bundle.
            OtaBundleFiles.deleteRecursively(bundleDir);
            throw new Exception(OtaPlugin.ERROR_BUNDLE_SAVE_FAILED, e);
        }
        // Checked after unzipping, because index.html may sit in a subfolder that
        // findIndexHtmlDirectory searches.
        if (OtaBundleFiles.findIndexHtmlDirectory(bundleDir) == null) {
            OtaBundleFiles.deleteRecursively(bundleDir);
            throw new Exception(OtaPlugin.ERROR_BUNDLE_INDEX_HTML_MISSING);
        }
    }

    /**
     * A GET whose 2xx response the reader turns into the result; any other status fails with
     * ERROR_DOWNLOAD_FAILED. Network failures reach the callback as they are.
     */
    private <T> void get(String url, ResponseReader<T> reader, Callback<T> callback) {
        Callback<Response> onResponse = new Callback<Response>() {
            @Override
            public void success(Response response) {
                T result;
                try (Response closed = response) {
                    // Thrown inside the try so the response still closes and the failure goes to
                    // callback.error; a 404 ends up here.
                    if (!closed.isSuccessful()) throw new Exception(OtaPlugin.ERROR_DOWNLOAD_FAILED);
                    result = reader.read(closed);
                } catch (Exception e) {
                    callback.error(e);
                    return;
                }
                // Called outside the try, so an exception thrown by callback.success is not also
                // reported as an error.
                callback.success(result);
            }

            @Override
            public void error(Exception e) {
                callback.error(e);
            }
        };
        try {
            httpClient.enqueue(url, onResponse);
        } catch (IllegalArgumentException e) {
            // OkHttp refuses a malformed URL before any request.
            callback.error(e);
        }
    }

    private PackageInfo packageInfo() throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    private File bundleDir(String bundleId) {
        return new File(bundlesDir, bundleId);
    }

    private boolean isDownloaded(String bundleId) {
        // The validity check comes first, so bundleDir is never built from an invalid id.
        return OtaRules.isValidBundleId(bundleId) && bundleDir(bundleId).isDirectory();
    }

    private String[] downloadedBundleIds() {
        File[] dirs = bundlesDir.listFiles(File::isDirectory);
        // listFiles returns null when ota-bundles does not exist yet, as before the first
        // download.
        if (dirs == null) return new String[0];
        String[] bundleIds = new String[dirs.length];
        for (int i = 0; i < dirs.length; i++) bundleIds[i] = dirs[i].getName();
        return bundleIds;
    }

    private static String string(JSONObject object, String key) {
        // isNull is true for a missing key or JSON null; otherwise optString turns non-strings to
        // text, so 5 becomes "5".
        return object.isNull(key) ? null : object.optString(key);
    }

    /**
     * Builds an object from key, value pairs; a null value is kept as JSONObject.NULL.
     */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            // Keys sit at even positions and must be Strings; an odd count would read past the end
            // of the array.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                Object value = keysAndValues[i + 1];
                object.put((String) keysAndValues[i], value == null ? JSONObject.NULL : value);
            }
        } catch (JSONException e) {
            // Rethrown unchecked so that callers need not declare JSONException.
            throw new IllegalArgumentException(e);
        }
        return object;
    }
}
