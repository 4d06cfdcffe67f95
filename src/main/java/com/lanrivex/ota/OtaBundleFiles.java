/*
 * Helpers for an unpacked bundle on disk: find the folder that holds index.html, delete a whole
 * tree, and turn a request path into a file that must lie inside the bundle directory.
 */
package com.lanrivex.ota;

import java.io.File;
import java.io.IOException;

final class OtaBundleFiles {

    private OtaBundleFiles() {}

    /**
     * Depth-first search that checks a directory's own index.html before its subfolders. It
     * returns null when the root cannot be listed, for example when it is not a directory.
     */
    static File findIndexHtmlDirectory(File root) {
        File[] children = root.listFiles();
        if (children == null) return null;

        if (new File(root, "index.html").isFile()) {
            return root;
        }

        for (File child : children) {
            if (child.isDirectory()) {
                File found = findIndexHtmlDirectory(child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Children go first because a directory can only be deleted once it is empty. Failed deletes
     * are silently ignored.
     */
    static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    static File resolve(File bundleDir, String path) {
        // An empty path or one ending in a slash serves that folder's index.html, so "" becomes
        // "index.html" and "docs/" becomes "docs/index.html".
        String relativePath = (path.isEmpty() || path.endsWith("/")) ? path + "index.html" : path;

        File candidate = new File(bundleDir, relativePath);
        try {
            String root = bundleDir.getCanonicalPath();
            String canonical = candidate.getCanonicalPath();
            // The check uses canonical paths, so ".." segments and symlinks are resolved first.
            // Appending the separator stops a sibling such as "/b/bundle2" from matching the root
            // "/b/bundle".
            if (!canonical.equals(root) && !canonical.startsWith(root + File.separator)) return null;
        } catch (IOException e) {
            return null;
        }

        return candidate.isFile() ? candidate : null;
    }
}
