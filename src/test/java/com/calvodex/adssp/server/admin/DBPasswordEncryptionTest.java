/*
 * Checks round trips through CryptoUtil and EnDecryptAES256Impl. Each test encrypts a known value,
 * checks that the stored or sent form hides or reshapes the plain text, and decrypts it through
 * one or more readers. The wrong-key cases pass only when IllegalArgumentException is thrown, so a
 * decryptor that returned other text instead would fail them. The tests share no state and need no
 * database.
 */
package com.calvodex.adssp.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import org.junit.Test;

/**
 * The encryption calls the program makes: the DB password written with algorithm 2 and read by
 * the tools, its re-encryption under a new crypt tag, and the MSSP licence sent under a fixed key.
 */
public class DBPasswordEncryptionTest {

    /**
     * The value contains punctuation, so the round trips also cover non-alphanumeric characters.
     */
    private static final String PASSWORD = "pg-Secret/42";

    @Test
    public void dbPasswordEncryptedWithAlgorithm2ReadsBackEverywhere() {
        // The same stored text must open through the algorithm-2 decrypt, through a fresh
        // EnDecryptAES256Impl given no tag, and, encrypted afresh, through the pair of calls with
        // no algorithm argument.
        String stored = CryptoUtil.encrypt(PASSWORD, 2);
        assertFalse(stored.contains(PASSWORD));
        assertEquals(PASSWORD, CryptoUtil.decrypt(stored, 2));
        assertEquals(PASSWORD, new EnDecryptAES256Impl().decrypt(stored));
        assertEquals(PASSWORD, CryptoUtil.decrypt(CryptoUtil.encrypt(PASSWORD)));
    }

    @Test
    public void reEncryptedPasswordOpensOnlyWithTheNewTag() {
        EnDecryptAES256Impl aes = new EnDecryptAES256Impl();
        // The value is first encrypted under oldTag directly with the AES helper, then
        // re-encrypted by CryptoUtil with algorithm 2 from oldTag to newTag.
        String reEncrypted = CryptoUtil.getReEncryptedValue(aes.encrypt(PASSWORD, "oldTag"), 2, "oldTag", "newTag");
        assertEquals(PASSWORD, aes.decrypt(reEncrypted, "newTag"));
        // Reaching the AssertionError means the old tag still opened the value; the catch takes
        // only IllegalArgumentException, so any other exception also fails the test.
        try {
            aes.decrypt(reEncrypted, "oldTag");
            throw new AssertionError("decrypted with the old tag");
        } catch (IllegalArgumentException expected) {
            // wrong key
        }
    }

    @Test
    public void licenceNeedsTheKeyItWasEncryptedWith() {
        // Non-ASCII letters and markup check that the full text survives the key-based round trip.
        String licence = "<License><Customer>Ünïcode GmbH</Customer><Expiry>2030-01-01</Expiry></License>";
        String sent = CryptoUtil.encrypt(licence, "FILE_ENCRYPT_DECRYPT");
        // Only lowercase hex digits are allowed, so the value needs no URL escaping; an empty
        // result also fails, because the pattern needs at least one digit.
        assertTrue("must travel unescaped as a request parameter", sent.matches("[0-9a-f]+"));
        assertEquals(licence, CryptoUtil.decrypt(sent, "FILE_ENCRYPT_DECRYPT"));
        try {
            CryptoUtil.decrypt(sent, "OTHER_KEY");
            throw new AssertionError("decrypted with another key");
        } catch (IllegalArgumentException expected) {
            // wrong key
        }
    }
}
