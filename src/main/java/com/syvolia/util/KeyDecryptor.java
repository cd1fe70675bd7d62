/*
 * Decrypts Base64 data with a key made by digesting keyText, giving back the plaintext string or
 * null when any step fails.
 */
package com.syvolia.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyDecryptor {

	public static String decrypt(String keyText, String encryptedData) {
		try {

			byte[] keyTextBytes = keyText.getBytes();
			MessageDigest digester = MessageDigest.getInstance(new String(
					Base64.decode("TUQ1".getBytes(),
							Base64.DEFAULT)));
			byte[] secretKeyHash = digester.digest(keyTextBytes);

			SecretKeySpec secret = new SecretKeySpec(secretKeyHash, new String(
					Base64.decode("QUVT".getBytes(),
							Base64.DEFAULT)));

			// The vector is the bytes 0 to 15, the same on every call, so decryption only succeeds
			// for data encrypted under that exact vector and the same digested key.
			byte[] ivParameterSpec = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
					12, 13, 14, 15 };

			IvParameterSpec initVector = new IvParameterSpec(ivParameterSpec);

			Cipher c = Cipher.getInstance(new String(Base64.decode(
					"QUVTL0NCQy9QS0NTNVBhZGRpbmc=".getBytes(),
					Base64.DEFAULT)));

			c.init(Cipher.DECRYPT_MODE, secret, initVector);

			byte[] encrypted = Base64.decode(encryptedData, Base64.DEFAULT);
			byte[] results = c.doFinal(encrypted, 0, encrypted.length);

			return new String(results);

		} catch (Exception ex) {
			// Any failure, including a null keyText, prints the trace and returns null, so callers
			// must check for null.
			ex.printStackTrace();
			return null;

		}
	}
}
