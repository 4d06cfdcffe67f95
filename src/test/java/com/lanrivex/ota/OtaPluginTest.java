/*
 * One test for each thing the plugin does, each through the Cordova host as JavaScript calls it.
 */
package com.lanrivex.ota;

import static com.lanrivex.ota.OtaHost.bundle;
import static com.lanrivex.ota.OtaHost.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under Robolectric so that the Cordova host gets a working WebView, main Looper and
 * SharedPreferences. JUnit makes a new instance for each test, so every test starts with its own
 * host and server.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaPluginTest {
    static final String DONE = "OK OK";

    /**
     * Not final because the start-up test replaces the host to simulate a restart of the app on
     * the same stored state.
     */
    private OtaHost host = new OtaHost();

    @After
    public void stop() throws IOException {
        // Only the host held at the end is shut down here, so a test that swaps hosts must shut
        // the old server down itself first.
        host.server.shutdown();
    }

    /**
     * Makes a downloaded bundle the confirmed current one in three steps: setNextBundle alone does
     * not switch, reload switches, and ready confirms it so that no rollback timer is left
     * pending. Returns the ready reply.
     */
    private String useNext(String bundleId) throws InterruptedException {
        host.call("setNextBundle", "[{'bundleId':'" + bundleId + "'}]");
        host.call("reload", "[]");
        return host.call("ready", "[]");
    }

    private int reloads() {
        // Counts WebView.reload calls recorded by Robolectric's shadow; each plugin reload,
        // including a rollback, shows up here as one more call.
        return shadowOf((WebView) host.appView.getView()).getReloadInvocations();
    }

    @Test
    public void answersTheAppVersionAndTheSettings() throws Exception {
        assertEquals(ok("{'versionCode':3}"), host.call("getVersionCode", "[]"));
        assertEquals(ok("{'versionName':'1.2.0'}"), host.call("getVersionName", "[]"));
        // These are the defaults with nothing set; readyTimeout 45000 is the delay the rollback
        // test idles for.
        assertEquals(ok("{'autoBlockRolledBackBundles':true,'autoDeleteBundles':true,'autoUpdateStrategy':'background',"
            + "'httpTimeout':60000,'readyEvent':null,'readyTimeout':45000,'serverUrl':null}"), host.call("getConfig", "[]"));
    }

    @Test
    public void downloadBundleSavesItAndReportsProgress() throws Exception {
        // listen returns the listener id; host.reply later gives the last reply sent to that id.
        String progress = host.listen(OtaPlugin.EVENT_PROGRESS);
        assertEquals(DONE, host.download("b1", bundle("index.html", "b1")));
        // Only the start is compared, because the progress object has further fields after
        // progress 1 that this test does not fix.
        assertTrue(host.reply(progress).startsWith(ok("{'bundleId':'b1','progress':1,")));
        assertEquals(ok("{'bundleIds':['b1']}"), host.call("getDownloadedBundles", "[]"));
        assertEquals(ok("{'bundleIds':['b1']}"), host.call("getBundles", "[]"));
    }

    @Test
    public void fetchLatestBundleAnswersTheServersLatest() throws Exception {
        // publish returns what the server's latest endpoint answers, and fetchLatestBundle must
        // pass it on unchanged after the OK status.
        String latest = host.publish("b1", bundle("index.html", "b1"));
        assertEquals(DONE, host.call("setServerUrl", "[{'url':'" + host.server.url("/latest") + "'}]"));
        assertEquals("OK " + latest, host.call("fetchLatestBundle", "[]"));
    }

    @Test
    public void syncDownloadsTheLatestBundleAndMakesItNext() throws Exception {
        host.publish("b1", bundle("index.html", "b1"));
        host.call("setServerUrl", "[{'url':'" + host.server.url("/latest") + "'}]");
        String available = host.listen(OtaPlugin.EVENT_AVAILABLE);
        // sync answers the id it made next and also fires the available event for the same id.
        assertEquals(ok("{'nextBundleId':'b1'}"), host.call("sync", "[]"));
        assertEquals(ok("{'bundleId':'b1'}"), host.reply(available));
        assertEquals(ok("{'bundleId':'b1'}"), host.call("getNextBundle", "[]"));
        assertEquals(ok("{'syncing':false}"), host.call("isSyncing", "[]"));
        // Already next: nothing changes.
        assertEquals(ok("{'nextBundleId':null}"), host.call("sync", "[]"));
    }

    @Test
    public void reloadServesTheNextBundleAndReadyConfirmsIt() throws Exception {
        host.download("b1", bundle("index.html", "b1"));
        assertEquals(DONE, host.call("setNextBundle", "[{'bundleId':'b1'}]"));
        // Setting the next bundle leaves the current one unchanged until reload.
        assertEquals(ok("{'bundleId':null}"), host.call("getCurrentBundle", "[]"));
        assertEquals(DONE, host.call("reload", "[]"));
        assertEquals(1, reloads());
        assertEquals(ok("{'bundleId':'b1'}"), host.call("getCurrentBundle", "[]"));
        // page("") serves the current bundle's index.html with its MIME type, here the b1 content.
        assertEquals("text/html b1", host.page(""));
        // previousBundleId is null because the built-in content ran before b1.
        assertEquals(ok("{'currentBundleId':'b1','previousBundleId':null,'rollback':false}"), host.call("ready", "[]"));
    }

    @Test
    public void resetReturnsToTheBuiltInContent() throws Exception {
        host.download("b1", bundle("index.html", "b1"));
        useNext("b1");
        // reset clears both current and next, and the page falls back to the built-in content
        // bundled with the app.
        assertEquals(DONE, host.call("reset", "[]"));
        assertEquals(ok("{'bundleId':null}"), host.call("getCurrentBundle", "[]"));
        assertEquals(ok("{'bundleId':null}"), host.call("getNextBundle", "[]"));
        assertEquals("text/html <h1>Built-in page</h1>\n", host.page(""));
    }

    @Test
    public void deleteBundleRemovesItsFolder() throws Exception {
        host.download("b1", bundle("index.html", "b1"));
        assertEquals(DONE, host.call("deleteBundle", "[{'bundleId':'b1'}]"));
        assertEquals(ok("{'bundleIds':[]}"), host.call("getDownloadedBundles", "[]"));
        // Once the folder is gone, both deleting again and choosing the id as next fail with the
        // not-found error.
        assertEquals("ERROR " + OtaPlugin.ERROR_BUNDLE_NOT_FOUND, host.call("deleteBundle", "[{'bundleId':'b1'}]"));
        assertEquals("ERROR " + OtaPlugin.ERROR_BUNDLE_NOT_FOUND, host.call("setNextBundle", "[{'bundleId':'b1'}]"));
    }

    @Test
    public void aBundleNotReadyInTimeIsRolledBackAndBlocked() throws Exception {
        host.download("b1", bundle("index.html", "b1"));
        useNext("b1");
        host.download("b2", bundle("index.html", "b2"));
        // b1 is confirmed; b2 is made current by this reload but ready is never called for it.
        host.call("setNextBundle", "[{'bundleId':'b2'}]");
        host.call("reload", "[]");
        // Advancing the main Looper by the 45000 ms ready timeout fires the timer as if ready
        // never came.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(45000));
        // Three reloads: one in useNext, one for b2, and one for the rollback to b1.
        assertEquals(3, reloads());
        assertEquals("text/html b1", host.page(""));
        assertEquals(ok("{'bundleIds':['b2']}"), host.call("getBlockedBundles", "[]"));
        // The first ready after the rollback reports it, naming b2 as the bundle that was dropped.
        assertEquals(ok("{'currentBundleId':'b1','previousBundleId':'b2','rollback':true}"), host.call("ready", "[]"));
        // Told once; the rolled-back bundle is deleted as unused.
        assertEquals(ok("{'currentBundleId':'b1','previousBundleId':'b2','rollback':false}"), host.call("ready", "[]"));
        // Only b1 is left, which shows the rolled-back b2 was removed from disk.
        assertEquals(ok("{'bundleIds':['b1']}"), host.call("getDownloadedBundles", "[]"));
        assertEquals(DONE, host.call("clearBlockedBundles", "[]"));
        assertEquals(ok("{'bundleIds':[]}"), host.call("getBlockedBundles", "[]"));
    }

    @Test
    public void startUpLoadsTheNextBundleUntilTheAppVersionChanges() throws Exception {
        host.download("b1", bundle("index.html", "b1"));
        useNext("b1");
        host.server.shutdown();
        // A fresh host over the same stored preferences and files acts like a new start of the
        // app.
        host = new OtaHost();
        assertEquals(ok("{'bundleId':'b1'}"), host.call("getCurrentBundle", "[]"));

        // Storing 2 as the last version code differs from the version code 3 reported above, so
        // the next start sees a version change and falls back to the built-in content.
        RuntimeEnvironment.getApplication().getSharedPreferences(OtaPlugin.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit().putInt("lastVersionCode", 2).commit();
        host.server.shutdown();
        host = new OtaHost();
        assertEquals(ok("{'bundleId':null}"), host.call("getCurrentBundle", "[]"));
        assertEquals(ok("{'bundleId':null}"), host.call("getNextBundle", "[]"));
    }

    @Test
    public void resumeRunsTheBackgroundUpdate() throws Exception {
        host.publish("b1", bundle("index.html", "b1"));
        host.call("setServerUrl", "[{'url':'" + host.server.url("/latest") + "'}]");
        String available = host.listen(OtaPlugin.EVENT_AVAILABLE);
        // Resuming with the background strategy runs an update, which fetches b1 and fires the
        // available event.
        host.appView.handleResume(true);
        assertEquals(ok("{'bundleId':'b1'}"), host.reply(available));
    }

    @Test
    public void removedListenersAreClosed() throws Exception {
        String first = host.listen(OtaPlugin.EVENT_AVAILABLE);
        String second = host.listen(OtaPlugin.EVENT_PROGRESS);
        assertEquals(DONE, host.call("removeListener", "[{'listenerId':'" + first + "'}]"));
        // A removed listener's callback is closed with a NO_RESULT reply.
        assertEquals("NO_RESULT No result", host.reply(first));
        assertEquals(DONE, host.call("removeAllListeners", "[]"));
        assertEquals("NO_RESULT No result", host.reply(second));
    }
}
