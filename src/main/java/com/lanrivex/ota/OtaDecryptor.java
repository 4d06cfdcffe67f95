/*
 * Decrypts an update with AES-256-GCM, where the input is the 12-byte nonce followed by the
 * ciphertext and its 16-byte authentication tag.
 */
package com.lanrivex.ota;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class OtaDecryptor {

	private static final int NONCE_LENGTH = 12;
	private static final int TAG_LENGTH = 16;

	private OtaDecryptor() {}

	static byte[] decrypt(byte[] data, byte[] key) throws GeneralSecurityException {
		// A 32-byte key selects AES-256. Other key lengths are rejected up front.
		if (key.length != 32) {
			throw new GeneralSecurityException("The encryption key must be 32 bytes.");
		}

		// Input needs at least 28 bytes, the nonce plus the tag. Exactly 28 bytes decrypts to an
		// empty plaintext.
		if (data.length < NONCE_LENGTH + TAG_LENGTH) {
			throw new GeneralSecurityException("The update is too short to be encrypted.");
		}

		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		GCMParameterSpec spec = new GCMParameterSpec(TAG_LENGTH * 8, data, 0, NONCE_LENGTH);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), spec);

		// The ciphertext and authentication tag follow the nonce.
		// GCM verifies the tag before returning the plaintext.
		return cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
	}
}
