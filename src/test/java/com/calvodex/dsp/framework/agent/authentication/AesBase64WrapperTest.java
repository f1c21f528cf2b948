/*
 * Checks that AesBase64Wrapper round-trips a text under the same pass key, that two encryptions of
 * one text differ, that a wrong key either fails or yields a different text, and that input too
 * short to hold an IV is rejected with IllegalArgumentException.
 */
package com.calvodex.dsp.framework.agent.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Texts the server and its agents exchange under the shared pass key. */
public class AesBase64WrapperTest {

    @Test
    public void onlyTheSamePassKeyReadsTheText() throws Exception {
        AesBase64Wrapper wrapper = AesBase64Wrapper.getInstance();
        String first = wrapper.encryptAndEncode("installation-key-42", "passkey");
        String second = wrapper.encryptAndEncode("installation-key-42", "passkey");
        // The two results differ although text and key are the same, so each encryption must vary
        // its output, while both still decrypt below.
        assertNotEquals(first, second);
        assertEquals("installation-key-42", wrapper.decodeAndDecrypt(first, "passkey"));
        assertEquals("installation-key-42", wrapper.decodeAndDecrypt(second, "passkey"));
        // Either outcome passes here: an exception, or a decryption that differs from the original
        // text.
        try {
            assertNotEquals("installation-key-42", wrapper.decodeAndDecrypt(first, "other"));
        } catch (Exception expected) {
            // a wrong key usually fails the padding check
        }
        try {
            wrapper.decodeAndDecrypt("c2hvcnQ=", "passkey");
            fail("a text shorter than the IV is not an encrypted text");
        } catch (IllegalArgumentException expected) {
        }
    }
}
