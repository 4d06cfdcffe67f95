/*
 * The example: an app with the plugin installed (src/test/app) starts in the Cordova host, points
 * the plugin at its local update server, syncs a new bundle from it and reloads. It prints the page
 * that the WebView gets before (the app's own) and after (the bundle's), then tells the plugin that
 * the page is ready, and prints each reply. Run it with: mvn -q test -Dtest=OtaExample
 */
package com.lanrivex.ota;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtaExample {
    @Test
    public void run() throws Exception {
        OtaHost host = new OtaHost();
        System.out.println("page: " + host.page(""));
        host.publish("2026.12.1", OtaHost.bundle("index.html", "<h1>Hello from bundle 2026.12.1</h1>"));
        print(host, "setServerUrl", "[{'url':'" + host.server.url("/latest") + "'}]");
        print(host, "sync", "[]");
        print(host, "reload", "[]");
        System.out.println("page: " + host.page(""));
        print(host, "ready", "[]");
        host.server.shutdown();
    }

    private static void print(OtaHost host, String action, String args) throws InterruptedException {
        System.out.println(action + ": " + host.call(action, args));
    }
}
