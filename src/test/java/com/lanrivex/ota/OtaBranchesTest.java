/*
 * The branches and error paths that the plugin's actions rest on, through the Cordova host. The
 * qualifiers pick the example app's other string resources (src/test/app/res/values-fr, -de, -es).
 */
package com.lanrivex.ota;

import static com.lanrivex.ota.OtaHost.bundle;
import static com.lanrivex.ota.OtaHost.ok;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Each test builds its own OtaHost, so the plugin starts fresh with the resources chosen by the
 * test's qualifiers.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaBranchesTest {
    private OtaHost host;

    @After
    public void stop() throws IOException {
        host.server.shutdown();
    }

    /**
     * Matches the "ERROR " prefix that OtaHost.reply puts before an error message.
     */
    private static String error(String message) {
        return "ERROR " + message;
    }

    @Test
    @Config(qualifiers = "fr")
    public void settingsThatDoNotParseKeepOrTurnOffTheirDefaults() throws Exception {
        host = new OtaHost();
        // These are the values that the fr resources leave after parsing.
        assertEquals(ok("{'autoBlockRolledBackBundles':true,'autoDeleteBundles':false,'autoUpdateStrategy':'background',"
            + "'httpTimeout':60000,'readyEvent':null,'readyTimeout':45000,'serverUrl':null}"), host.call("getConfig", "[]"));
        // ENCRYPTION_KEY is 16 bytes here.
        assertEquals(error(OtaPlugin.ERROR_DECRYPTION_FAILED), host.download("b1", bundle("index.html", "b1")));
    }

    @Test
    @Config(qualifiers = "de")
    public void aMalformedPublicKeyIsRefused() throws Exception {
        host = new OtaHost();
        // The de resources hold a PUBLIC_KEY that OtaSignature cannot load, so install fails
        // before the signature check.
        assertEquals(error(OtaPlugin.ERROR_PUBLIC_KEY_INVALID), host.download("b1", bundle("index.html", "b1")));
    }

    @Test
    public void pathHandlerServesOnlyFilesInsideTheActiveBundle() throws Exception {
        host = new OtaHost();
        // The empty app.js, m.mjs and w.wasm files check only the MIME type, which is why each
        // expected string ends in a space.
        host.download("b", bundle("index.html", "b", "docs/index.html", "docs", "app.js", "", "m.mjs", "", "w.wasm", ""));
        host.download("b2", bundle("index.html", "b2"));
        host.call("setNextBundle", "[{'bundleId':'b'}]");
        host.call("reload", "[]");
        assertEquals("text/html b", host.page(""));
        assertEquals("text/html docs", host.page("docs/"));
        assertEquals("application/javascript ", host.page("app.js"));
        assertEquals("application/javascript ", host.page("m.mjs"));
        assertEquals("application/wasm ", host.page("w.wasm"));
        // A path that climbs out of bundle b toward b2 gets no response, even though b2 is
        // downloaded.
        assertNull(host.page("../b2/index.html"));
    }

    @Test
    public void downloadBundleRefusesWhatFailsTheSignatureOrTheDecryption() throws Exception {
        host = new OtaHost();
        // No signature is given, so the call fails before any request.
        assertEquals(error(OtaPlugin.ERROR_SIGNATURE_MISSING),
            host.call("downloadBundle", "[{'bundleId':'b1','url':'" + host.server.url("/b1") + "'}]"));

        byte[] changed = bundle("index.html", "b1");
        String latest = host.publish("b1", changed);
        // publish has already signed and served the original bytes, so the changed copy is served
        // again under the same path to mismatch the published signature.
        changed[40] ^= 1;
        host.serve("/bundles/b1", new MockResponse().setBody(new Buffer().write(changed)));
        assertEquals(error(OtaPlugin.ERROR_SIGNATURE_VERIFICATION_FAILED), host.call("downloadBundle", "[" + latest + "]"));

        // Correctly signed, but encrypted under another key, so only the decryption fails.
        assertEquals(error(OtaPlugin.ERROR_DECRYPTION_FAILED), host.download("b2", OtaHost.encrypt(new byte[10], new byte[32])));
        // 27 raw bytes that were never encrypted still carry a valid signature, so decryption is
        // the step that refuses them.
        assertEquals(error(OtaPlugin.ERROR_DECRYPTION_FAILED), host.download("b3", new byte[27]));
        // Each failed install must leave the cache directory empty of temporary files.
        assertArrayEquals(new String[0], RuntimeEnvironment.getApplication().getCacheDir().list());
    }

    @Test
    public void downloadBundleRefusesBadIdsExistingBundlesFailedRequestsAndBundlesWithoutIndexHtml() throws Exception {
        host = new OtaHost();
        assertEquals(error(OtaPlugin.ERROR_BUNDLE_ID_INVALID), host.download("..", bundle("index.html", "b1")));
        host.download("b1", bundle("index.html", "b1"));
        assertEquals(error(OtaPlugin.ERROR_BUNDLE_EXISTS), host.download("b1", bundle("index.html", "b1")));
        // 'c2ln' is a signature in the right place, and /none is not served, so the 404 becomes
        // ERROR_DOWNLOAD_FAILED.
        assertEquals(error(OtaPlugin.ERROR_DOWNLOAD_FAILED),
            host.call("downloadBundle", "[{'bundleId':'b2','url':'" + host.server.url("/none") + "','signature':'c2ln'}]"));
        assertEquals(error(OtaPlugin.ERROR_BUNDLE_INDEX_HTML_MISSING), host.download("b3", bundle("docs/readme.txt", "")));
        // None of the failed downloads leaves a folder behind.
        assertEquals(ok("{'bundleIds':['b1']}"), host.call("getDownloadedBundles", "[]"));
    }

    @Test
    public void aSecondSyncIsRefusedAndADownloadedBundleIsNotFetchedAgain() throws Exception {
        host = new OtaHost();
        host.download("b1", bundle("index.html", "b1"));
        // The delay keeps the first sync in flight while the second one is attempted.
        host.files.get("/latest").setHeadersDelay(500, TimeUnit.MILLISECONDS);
        host.call("setServerUrl", "[{'url':'" + host.server.url("/latest") + "'}]");
        host.appView.getPluginManager().exec("Ota", "sync", "first", "[]");
        assertEquals(error(OtaPlugin.ERROR_SYNC_IN_PROGRESS), host.call("sync", "[]"));
        assertEquals(ok("{'nextBundleId':'b1'}"), host.reply("first"));
        // One request is the earlier download of b1 and the other is the first sync's /latest; the
        // refused sync makes none, and b1 is not fetched again.
        assertEquals(2, host.server.getRequestCount());
    }

    @Test
    public void actionsRefuseMissingArguments() throws Exception {
        host = new OtaHost();
        assertEquals(error(OtaPlugin.ERROR_BUNDLE_ID_MISSING), host.call("deleteBundle", "[{}]"));
        assertEquals(error(OtaPlugin.ERROR_BUNDLE_ID_MISSING), host.call("downloadBundle", "[{'url':'https://a'}]"));
        assertEquals(error(OtaPlugin.ERROR_URL_MISSING), host.call("downloadBundle", "[{'bundleId':'b1'}]"));
        assertEquals(error(OtaPlugin.ERROR_LISTENER_ID_MISSING), host.call("addListener", "['ota:available']"));
        assertEquals(error(OtaPlugin.ERROR_LISTENER_ID_MISSING), host.call("removeListener", "[{}]"));
        // No server URL is set in these resources, so sync has nowhere to ask.
        assertEquals(error(OtaPlugin.ERROR_SERVER_URL_MISSING), host.call("sync", "[]"));
        assertEquals(error(OtaPlugin.ERROR_SERVER_URL_INVALID), host.call("setServerUrl", "[{'url':'not a url'}]"));
        // An unknown action gets Cordova's INVALID_ACTION status instead of one of the plugin's
        // errors.
        assertEquals("INVALID_ACTION Invalid action", host.call("fly", "[]"));
    }

    @Test
    @Config(qualifiers = "es")
    public void everyActionFailsWhenStartUpFailed() throws Exception {
        host = new OtaHost();
        // With the es resources the plugin fails to start, so even a plain getter reports
        // ERROR_PLUGIN_NOT_INITIALIZED.
        assertEquals(error(OtaPlugin.ERROR_PLUGIN_NOT_INITIALIZED), host.call("getCurrentBundle", "[]"));
    }
}
