/*
 * The host's part for the example and the tests. It builds the real Cordova host as CordovaActivity
 * does, without its splash screen, with the plugin as feature "Ota". Its sendPluginResult stands
 * for the JavaScript side and keeps each reply. An update server (MockWebServer) serves bundles
 * that are made, encrypted and signed here as the server side makes them.
 */
package com.lanrivex.ota;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;
import org.robolectric.Robolectric;

final class OtaHost {
    /** The example app's ENCRYPTION_KEY (res/values/strings.xml). */
    static final byte[] ENCRYPTION_KEY = Base64.getDecoder().decode("aTEd4mXyx/TKcdDzI2l3HKCO68YjvK/drkWCOzrO7x0=");

    final MockWebServer server = new MockWebServer();
    final Map<String, MockResponse> files = new ConcurrentHashMap<>();
    final CordovaWebViewImpl appView;
    private final Map<String, BlockingQueue<PluginResult>> replies = new ConcurrentHashMap<>();
    private int calls;

    OtaHost() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CordovaPreferences preferences = new CordovaPreferences();
        appView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                queue(callbackId).add(result);
            }
        };
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        appView.init(cordova, Collections.singletonList(new PluginEntry("Ota", "com.lanrivex.ota.OtaPlugin", true)), preferences);
        cordova.onCordovaInit(appView.getPluginManager());

        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return files.getOrDefault(request.getPath(), new MockResponse().setResponseCode(404));
            }
        });
    }

    /**
     * Calls an action as JavaScript does, with single quotes for double ones in args, and waits for
     * the reply.
     */
    String call(String action, String args) throws InterruptedException {
        String callbackId = "Ota" + ++calls;
        appView.getPluginManager().exec("Ota", action, callbackId, args.replace('\'', '"'));
        return reply(callbackId);
    }

    /**
     * The next reply on a callback: its status and message, such as "OK {...}" or
     * "ERROR bundle not found.", or null when none comes.
     */
    String reply(String callbackId) throws InterruptedException {
        PluginResult result = queue(callbackId).poll(10, TimeUnit.SECONDS);
        if (result == null) return null;
        String message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
        return PluginResult.Status.values()[result.getStatus()] + " " + message;
    }

    /** Adds a listener for an event and answers the callback its events reach. */
    String listen(String eventName) throws InterruptedException {
        String listenerId = "Ota" + (calls + 1);
        call("addListener", "['" + eventName + "','" + listenerId + "']");
        return listenerId;
    }

    /** What the WebView gets for https://localhost/path: its type and text, or null. */
    String page(String path) throws IOException {
        WebView webView = (WebView) appView.getView();
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("https://localhost/" + path));
        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
        if (response == null) return null;
        try (InputStream data = response.getData()) {
            return response.getMimeType() + " " + new String(data.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Serves a bundle as the server's latest one and answers what the server says of it:
     * {bundleId, url, signature}.
     */
    String publish(String bundleId, byte[] bundle) throws Exception {
        String url = serve("/bundles/" + bundleId, new MockResponse().setBody(new Buffer().write(bundle)));
        String latest = new JSONObject().put("bundleId", bundleId).put("url", url).put("signature", sign(bundle)).toString();
        serve("/latest", new MockResponse().setBody(latest));
        return latest;
    }

    /** Publishes a bundle and has the plugin download it. */
    String download(String bundleId, byte[] bundle) throws Exception {
        return call("downloadBundle", "[" + publish(bundleId, bundle) + "]");
    }

    /** A successful reply with this JSON, single quotes standing for double ones. */
    static String ok(String json) {
        return "OK " + json.replace('\'', '"');
    }

    String serve(String path, MockResponse response) {
        files.put(path, response);
        return server.url(path).toString();
    }

    /** A zip of the files (name, content pairs), AES-256-GCM encrypted as the server ships it. */
    static byte[] bundle(String... namesAndContents) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return encrypt(zip.toByteArray(), ENCRYPTION_KEY);
    }

    static byte[] encrypt(byte[] plaintext, byte[] key) throws Exception {
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        sealed.write(nonce);
        sealed.write(cipher.doFinal(plaintext));
        return sealed.toByteArray();
    }

    /** SHA256withRSA with the private key that matches the example app's PUBLIC_KEY. */
    static String sign(byte[] data) throws Exception {
        String pem;
        try (InputStream stream = OtaHost.class.getResourceAsStream("/example-private-key.pem")) {
            pem = new String(stream.readAllBytes(), StandardCharsets.US_ASCII);
        }
        byte[] key = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
        signer.update(data);
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private BlockingQueue<PluginResult> queue(String callbackId) {
        return replies.computeIfAbsent(callbackId, id -> new LinkedBlockingQueue<>());
    }
}
