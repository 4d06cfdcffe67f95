/*
 * Cordova entry point that maps JavaScript actions onto Ota and turns its results into callback
 * responses. It also keeps long-lived event listener callbacks and exposes one OtaPathHandler that
 * both the WebView asset loader and Ota use. Settings are read from string resources at start-up.
 * If that start-up fails, every action answers with ERROR_PLUGIN_NOT_INITIALIZED.
 */
package com.lanrivex.ota;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.webkit.WebView;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPluginPathHandler;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class OtaPlugin extends CordovaPlugin {
    /**
     * These messages are the error strings JavaScript receives. Changing the text changes what
     * callers see.
     */
    public static final String ERROR_BUNDLE_EXISTS = "bundle already exists.";
    public static final String ERROR_BUNDLE_NOT_FOUND = "bundle not found.";
    public static final String ERROR_BUNDLE_INDEX_HTML_MISSING = "The bundle does not contain an index.html file.";
    public static final String ERROR_BUNDLE_SAVE_FAILED = "Bundle could not be saved.";
    public static final String ERROR_DECRYPTION_FAILED = "Bundle could not be decrypted.";
    public static final String ERROR_DOWNLOAD_FAILED = "Bundle could not be downloaded.";
    public static final String ERROR_ENCRYPTION_KEY_MISSING = "ENCRYPTION_KEY must be configured to accept updates.";
    public static final String ERROR_BUNDLE_ID_INVALID = "bundleId must be a folder name: not empty, '.' or '..', and without slashes.";
    public static final String ERROR_BUNDLE_ID_MISSING = "bundleId must be provided.";
    public static final String ERROR_LISTENER_ID_MISSING = "listenerId must be provided.";
    public static final String ERROR_PLUGIN_NOT_INITIALIZED = "Ota plugin failed to initialize.";
    public static final String ERROR_PUBLIC_KEY_MISSING = "PUBLIC_KEY must be configured to accept updates.";
    public static final String ERROR_PUBLIC_KEY_INVALID = "Invalid public key.";
    public static final String ERROR_HTTP_TIMEOUT = "Request timed out.";
    public static final String ERROR_SERVER_URL_INVALID = "url must be a valid URL.";
    public static final String ERROR_SERVER_URL_MISSING = "serverUrl must be configured.";
    public static final String ERROR_SIGNATURE_MISSING = "Bundle does not contain a signature.";
    public static final String ERROR_SIGNATURE_VERIFICATION_FAILED = "Signature verification failed.";
    public static final String ERROR_SYNC_IN_PROGRESS = "Sync is already in progress.";
    public static final String ERROR_UNKNOWN_ERROR = "An unknown error has occurred.";
    public static final String ERROR_URL_MISSING = "url must be provided.";
    public static final String SHARED_PREFERENCES_NAME = "CordovaOta";
    public static final String TAG = "Ota";
    public static final String EVENT_AVAILABLE = "ota:available";
    public static final String EVENT_PROGRESS = "ota:progress";
    /**
     * Keyed by listenerId. The concurrent map lets listeners be added or removed while
     * notifyListeners is iterating over it.
     */
    private final Map<String, ListenerRegistration> listeners = new ConcurrentHashMap<>();
    private Ota implementation;
    private OtaPathHandler pathHandler;
    private CordovaPluginPathHandler cordovaPathHandler;

    /**
     * The path handler may already exist if getPathHandler ran first, and reusing it keeps Ota and
     * the WebView on one instance. Any failure is logged and leaves implementation null.
     */
    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();

        try {
            if (pathHandler == null) {
                pathHandler = new OtaPathHandler();
            }
            implementation = new Ota(
                loadConfig(),
                this,
                pathHandler
            );
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize Ota plugin: " + e.getMessage(), e);
        }
    }

    /**
     * Either this method or pluginInitialize can run first, and both create the handler lazily, so
     * only one OtaPathHandler and one wrapper are ever made.
     */
    @Override
    public CordovaPluginPathHandler getPathHandler() {
        if (pathHandler == null) {
            pathHandler = new OtaPathHandler();
        }

        if (cordovaPathHandler == null) {
            cordovaPathHandler = new CordovaPluginPathHandler(pathHandler);
        }

        return cordovaPathHandler;
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        // Skipped when start-up failed.
        if (implementation != null) {
            implementation.handleOnResume();
        }
    }

    /**
     * Returns true for every known action, even on error, because the reply goes through
     * callbackContext. Unknown actions return false so Cordova can report them. Synchronous
     * exceptions become error replies through reject.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (implementation == null) {
            callbackContext.error(ERROR_PLUGIN_NOT_INITIALIZED);
            return true;
        }

        try {
            switch (action) {
                case "getVersionCode": {
                    callbackContext.success(implementation.getVersionCode());
                    return true;
                }
                case "getVersionName": {
                    callbackContext.success(implementation.getVersionName());
                    return true;
                }
                case "getConfig": {
                    callbackContext.success(implementation.getConfig());
                    return true;
                }
                case "ready": {
                    callbackContext.success(implementation.ready());
                    return true;
                }
                case "reload": {
                    implementation.reload();
                    callbackContext.success();
                    return true;
                }
                case "reset": {
                    implementation.reset();
                    callbackContext.success();
                    return true;
                }
                case "getNextBundle": {
                    callbackContext.success(implementation.getNextBundle());
                    return true;
                }
                case "setNextBundle": {
                    // A missing or null bundleId is passed on as null. Ota decides what null
                    // means.
                    implementation.setNextBundle(option(args, "bundleId"));
                    callbackContext.success();
                    return true;
                }
                case "getCurrentBundle": {
                    callbackContext.success(implementation.getCurrentBundle());
                    return true;
                }
                case "getDownloadedBundles": {
                    callbackContext.success(implementation.getDownloadedBundles());
                    return true;
                }
                // Same result as getDownloadedBundles.
                case "getBundles": {
                    callbackContext.success(implementation.getDownloadedBundles());
                    return true;
                }
                case "deleteBundle": {
                    String bundleId = option(args, "bundleId");
                    if (bundleId == null) {
                        callbackContext.error(ERROR_BUNDLE_ID_MISSING);
                        return true;
                    }
                    implementation.deleteBundle(bundleId);
                    callbackContext.success();
                    return true;
                }
                case "getBlockedBundles": {
                    callbackContext.success(implementation.getBlockedBundles());
                    return true;
                }
                case "clearBlockedBundles": {
                    implementation.clearBlockedBundles();
                    callbackContext.success();
                    return true;
                }
                // Only bundleId and url are required here, and signature may be null. The reply is
                // sent later through the async callback.
                case "downloadBundle": {
                    String bundleId = option(args, "bundleId");
                    String signature = option(args, "signature");
                    String url = option(args, "url");
                    if (bundleId == null) {
                        callbackContext.error(ERROR_BUNDLE_ID_MISSING);
                        return true;
                    }
                    if (url == null) {
                        callbackContext.error(ERROR_URL_MISSING);
                        return true;
                    }
                    implementation.downloadBundle(bundleId, signature, url, callback(callbackContext));
                    return true;
                }
                case "sync": {
                    // Fails fast with ERROR_SERVER_URL_MISSING before any network work starts.
                    if (!hasServerUrl(callbackContext)) return true;
                    implementation.sync(callback(callbackContext));
                    return true;
                }
                case "fetchLatestBundle": {
                    if (!hasServerUrl(callbackContext)) return true;
                    implementation.fetchLatestBundle(callback(callbackContext));
                    return true;
                }
                case "isSyncing": {
                    callbackContext.success(implementation.isSyncing());
                    return true;
                }
                case "setServerUrl": {
                    setServerUrl(option(args, "url"), callbackContext); // May be null to clear the saved serverUrl
                    return true;
                }
                case "addListener": {
                    addListener(args, callbackContext);
                    return true;
                }
                case "removeListener": {
                    removeListener(option(args, "listenerId"), callbackContext);
                    return true;
                }
                case "removeAllListeners": {
                    removeAllListeners(callbackContext);
                    return true;
                }
            }
        } catch (Exception e) {
            reject(callbackContext, e);
            return true;
        }

        return false;
    }

    /**
     * Each matching listener gets its own result, kept open so the same callback can receive later
     * events. Listeners for other event names are skipped.
     */
    public void notifyListeners(String eventName, JSONObject data) {
        for (ListenerRegistration listener : listeners.values()) {
            if (listener.eventName.equals(eventName)) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, data);
                result.setKeepCallback(true);
                listener.callback.sendPluginResult(result);
            }
        }
    }

    /**
     * The application context is returned so that long-lived objects do not hold the activity.
     */
    public Context getContext() {
        return this.cordova.getActivity().getApplicationContext();
    }

    /**
     * WebView methods must run on the UI thread. Only a native WebView is reloaded, and any other
     * engine view is left unchanged.
     */
    public void reloadWebView() {
        this.cordova.getActivity().runOnUiThread(() -> {
            if (webView == null) return;

            if (webView.getView() instanceof WebView) {
                ((WebView) webView.getView()).reload();
            }
        });
    }

    /**
     * Options come from a single JSON object in the first argument. optString turns non-string
     * values into text, so {"bundleId": 5} gives "5".
     */
    private static String option(JSONArray args, String key) {
        JSONObject options = args.optJSONObject(0); // All options are in the first argument

        // A missing key or an explicit null gives null.
        if (options == null || options.isNull(key)) return null;

        return options.optString(key, null);
    }

    private boolean hasServerUrl(CallbackContext callbackContext) {
        String serverUrl = implementation.getServerUrl();
        if (serverUrl != null && !serverUrl.isEmpty()) return true;

        callbackContext.error(ERROR_SERVER_URL_MISSING);
        return false;
    }

    private void setServerUrl(String newServerUrl, CallbackContext callbackContext) {
        // Both null and "" clear the saved URL.
        if (newServerUrl != null && newServerUrl.isEmpty()) newServerUrl = null; // Empty string means clear saved serverUrl

        if (newServerUrl != null && HttpUrl.parse(newServerUrl) == null) {
            callbackContext.error(ERROR_SERVER_URL_INVALID);
            return;
        }

        implementation.setServerUrl(newServerUrl);

        callbackContext.success();
    }

    /**
     * Unlike the other actions, the arguments here are positional: the event name first, then the
     * listener id. Registering an existing id replaces the earlier entry in the map.
     */
    private void addListener(JSONArray args, CallbackContext callbackContext) {
        String eventName = args.optString(0, null);
        String listenerId = args.optString(1, null);
        if (eventName == null || listenerId == null) {
            callbackContext.error(ERROR_LISTENER_ID_MISSING);
            return;
        }

        listeners.put(listenerId, new ListenerRegistration(eventName, callbackContext));

        // Hold the Cordova response open so notifyListeners() can emit events later.
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    private void removeListener(String listenerId, CallbackContext callbackContext) {
        if (listenerId == null) {
            callbackContext.error(ERROR_LISTENER_ID_MISSING);
            return;
        }

        ListenerRegistration listener = listeners.remove(listenerId);
        if (listener != null) closeCallback(listener.callback);

        callbackContext.success();
    }

    private void removeAllListeners(CallbackContext callbackContext) {
        // A concurrent map can be changed while it is being iterated. remove returns null if
        // another thread already took the entry, and that entry is skipped.
        for (String listenerId : listeners.keySet()) {
            ListenerRegistration listener = listeners.remove(listenerId);
            if (listener != null) closeCallback(listener.callback);
        }

        callbackContext.success();
    }

    /**
     * A final NO_RESULT without keepCallback lets Cordova release the JavaScript callback without
     * delivering a value.
     */
    private void closeCallback(CallbackContext callbackContext) {
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Only JSONObject results are forwarded. Any other type, including null, gives an empty
     * success.
     */
    private <T> Ota.Callback<T> callback(CallbackContext callbackContext) {
        return new Ota.Callback<T>() {
            @Override
            public void success(T result) {
                if (result instanceof JSONObject) {
                    callbackContext.success((JSONObject) result);
                } else {
                    callbackContext.success();
                }
            }

            @Override
            public void error(Exception e) {
                reject(callbackContext, e);
            }
        };
    }

    /**
     * A socket timeout maps to a fixed message. Otherwise the exception's own message is used, and
     * ERROR_UNKNOWN_ERROR covers exceptions without one.
     */
    private void reject(CallbackContext callbackContext, Exception e) {
        String message;
        if (e instanceof SocketTimeoutException) {
            message = ERROR_HTTP_TIMEOUT;
        } else {
            message = e.getMessage();
            if (message == null) message = ERROR_UNKNOWN_ERROR;
        }

        Log.e(OtaPlugin.TAG, message, e);

        callbackContext.error(message);
    }

    private OtaConfig loadConfig() {
        Context context = getContext();
        Resources resources = context.getResources();
        Map<String, String> variables = new HashMap<>();

        // Config values are read from `string` resources; missing resources mean unset values.
        for (String variableName : OtaConfig.VARIABLES) {
            // Locale.ROOT keeps the lowercasing the same on every device, so "SERVER_URL" always
            // becomes "cordova_ota_server_url".
            String resourceName = "cordova_ota_" + variableName.toLowerCase(Locale.ROOT);
            int resourceId = resources.getIdentifier(resourceName, "string", context.getPackageName());
            // getIdentifier returns 0 when no such resource exists, and the variable is then left
            // out so its default applies.
            if (resourceId == 0) continue;

            variables.put(variableName, resources.getString(resourceId));
        }

        return OtaConfig.fromVariables(variables);
    }

    /**
     * Pairs an event name with the callback kept open for it.
     */
    private static final class ListenerRegistration {
        final String eventName;
        final CallbackContext callback;

        ListenerRegistration(String eventName, CallbackContext callback) {
            this.eventName = eventName;
            this.callback = callback;
        }
    }

}
