/*
 * Checks SHA256withRSA signatures over files against an RSA public key. pemBody strips the PEM
 * armor and whitespace to leave the encoded body. The caller decodes that body to bytes for
 * publicKey, which expects an X.509 SubjectPublicKeyInfo encoding.
 */
package com.lanrivex.ota;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

final class OtaSignature {
    private OtaSignature() {}

    static String pemBody(String pem) {
        return pem.replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replaceAll("\\s", "");
    }

    static PublicKey publicKey(byte[] keyBytes) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(keyBytes));
    }

    static boolean verify(File file, byte[] signature, PublicKey publicKey)
            throws GeneralSecurityException, IOException {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        // Reads the file in 8 KB chunks so large bundles are never held in memory, and closes the
        // stream before verifying.
        try (InputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read = 0;
            while ((read = stream.read(buffer)) != -1) {
                verifier.update(buffer, 0, read);
            }
        }
        // Returns false for a mismatched signature; malformed signature bytes can instead throw.
        return verifier.verify(signature);
    }
}
