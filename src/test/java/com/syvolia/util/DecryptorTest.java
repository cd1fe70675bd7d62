/*
 * Checks every decryptor class against one ciphertext built here. encrypt() hashes the key with a
 * digest and uses that hash as the cipher key with a fixed IV, then Base64-encodes the result; the
 * algorithm names come from Base64 literals read through name().
 */
package com.syvolia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.function.BinaryOperator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class DecryptorTest {

    private static String name(String literal) {
        return new String(Base64.decode(literal.getBytes(), Base64.DEFAULT));
    }

    /** Encrypts the text with the cipher the decryptors name, built from their own literals. */
    private static String encrypt(String key, String text) throws Exception {
        // The key's digest is the cipher key, so each decryptor must derive its key the same way
        // for the round trip to pass.
        byte[] hash = MessageDigest.getInstance(name("TUQ1")).digest(key.getBytes());
        Cipher cipher = Cipher.getInstance(name("QUVTL0NCQy9QS0NTNVBhZGRpbmc="));
        // The IV is 16 fixed bytes and the ciphertext does not carry it, so each decryptor must
        // use these same bytes to recover the text.
        byte[] iv = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hash, name("QUVT")), new IvParameterSpec(iv));
        return Base64.encodeToString(cipher.doFinal(text.getBytes()), Base64.DEFAULT);
    }

    @Test
    public void everyDecryptorReadsItsTextAndRefusesAWrongKeyOrText() throws Exception {
        List<BinaryOperator<String>> decryptors = Arrays.asList(Decryptor::decrypt, HashKeyDecryptor::decrypt,
                KeyDecryptor::decrypt, PasswordDecryptor::decrypt, StringDecryptor::decrypt, TextDecryptor::decrypt);
        String encrypted = encrypt("the key", "a hidden text");

        // Each one must return the text for the right key, and null both for another key and for a
        // Base64 text that encrypt() never made.
        for (BinaryOperator<String> decryptor : decryptors) {
            assertEquals("a hidden text", decryptor.apply("the key", encrypted));
            assertNull(decryptor.apply("another key", encrypted));
            assertNull(decryptor.apply("the key", "bm90IGEgY2lwaGVy"));
        }
    }
}
