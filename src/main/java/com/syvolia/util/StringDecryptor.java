/*
 * Decrypts a Base64 string under a key derived by digesting passPhrase, returning the text or
 * null.
 */
package com.syvolia.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringDecryptor {

	public static String decrypt(String passPhrase, String encryptedString) {
        try {
            byte[] keyHash = MessageDigest.getInstance(new String(
                    Base64.decode("TUQ1".getBytes(),
                            Base64.DEFAULT))).digest(passPhrase.getBytes());
            SecretKeySpec keySpec = new SecretKeySpec(keyHash, new String(
                    Base64.decode("QUVT".getBytes(),
                            Base64.DEFAULT)));
            // Constant vector 0..15 reused on every call; it must match the vector used at
            // encryption for the text to come back intact.
            byte[] initVector = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
                    14, 15 };

            IvParameterSpec iv = new IvParameterSpec(initVector);

            Cipher c = Cipher.getInstance(new String(Base64.decode("QUVTL0NCQy9QS0NTNVBhZGRpbmc=".getBytes(), Base64.DEFAULT)));
                
            c.init(Cipher.DECRYPT_MODE, keySpec, iv);

            byte[] encrypted = Base64.decode(encryptedString,
                    Base64.DEFAULT);
            byte[] results = c.doFinal(encrypted, 0, encrypted.length);

            return new String(results);

        } catch (Exception e) {
            // Every exception, such as a null passPhrase or malformed Base64, only prints a trace;
            // execution then reaches the null return.
            e.printStackTrace();
        }

        return null;
    }
}
