/*
 * Recovers a plaintext String from a Base64 ciphertext and a password, or returns null if
 * decoding, key setup or decryption throws.
 */
package com.syvolia.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordDecryptor {

	public static String decrypt(String password, String base64EncryptedString) {
        try {
            // The digest of the password's default-charset bytes becomes the raw key, so encrypter
            // and decrypter must agree on both the password and its charset.
            byte[] pwdHash = MessageDigest.getInstance(new String(
                    Base64.decode("TUQ1".getBytes(),
                            Base64.DEFAULT))).digest(password.getBytes());
            SecretKeySpec key = new SecretKeySpec(pwdHash, new String(
                    Base64.decode("QUVT".getBytes(),
                            Base64.DEFAULT)));
            byte[] ivParameterSpec = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
                    12, 13, 14, 15 };

            IvParameterSpec iv = new IvParameterSpec(ivParameterSpec);

            Cipher cipher = Cipher.getInstance(new String(Base64.decode("QUVTL0NCQy9QS0NTNVBhZGRpbmc=".getBytes(), Base64.DEFAULT)));
                
            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            byte[] encrypted = Base64.decode(base64EncryptedString,
                    Base64.DEFAULT);
            // Offset 0 and the full length pass the whole decoded buffer to a single doFinal call.
            byte[] results = cipher.doFinal(encrypted, 0, encrypted.length);

            // Result bytes are decoded with the platform default charset.
            return new String(results);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
