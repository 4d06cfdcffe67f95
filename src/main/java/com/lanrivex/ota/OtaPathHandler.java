/*
 * Serves WebView requests from whichever bundle directory is currently active. The directory can
 * be swapped at any time with setActiveBundleDir, and each request resolves its path inside that
 * directory and returns the file with a guessed MIME type.
 */
package com.lanrivex.ota;

import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class OtaPathHandler implements WebViewAssetLoader.PathHandler {

    /**
     * An atomic reference lets the active directory be changed from one thread while requests are
     * handled on others. Null means no bundle is active.
     */
    private final AtomicReference<File> activeBundleDir = new AtomicReference<>(null);

    public void setActiveBundleDir(File dir) {
        activeBundleDir.set(dir);
    }

    public File getActiveBundleDir() {
        return activeBundleDir.get();
    }

    @Override
    public WebResourceResponse handle(String path) {
        // The directory is read once per request, so a swap in the middle of a request cannot mix
        // two bundles.
        File bundleDir = activeBundleDir.get();
        // Returning null leaves the request to the asset loader's other handlers, which is the
        // same as not found here.
        if (bundleDir == null) return null;

        File file = OtaBundleFiles.resolve(bundleDir, path);
        if (file == null) {
            // Fallback to not found.
            return null;
        }

        try {
            // The WebView consumes the stream. A null encoding leaves the charset unspecified.
            return new WebResourceResponse(guessMimeType(file.getName()), null, new FileInputStream(file));
        } catch (IOException e) {
            Log.e(OtaPlugin.TAG, "Failed to open bundle file: " + file.getAbsolutePath(), e);
            return null;
        }
    }

    /**
     * The JavaScript and wasm types are checked before the platform lookup so those files always
     * get these exact types. HTML is used only when the lookup finds nothing, and octet-stream is
     * the last resort.
     */
    private String guessMimeType(String fileName) {
        // JavaScript module files (type="module") must be served with a JavaScript MIME type.
        if (fileName.endsWith(".js") || fileName.endsWith(".mjs")) return "application/javascript";
        if (fileName.endsWith(".wasm")) return "application/wasm";

        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        if (extension != null) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type != null) return type;
        }
        if (fileName.endsWith(".html") || fileName.endsWith(".htm")) return "text/html";
        return "application/octet-stream";
    }
}
