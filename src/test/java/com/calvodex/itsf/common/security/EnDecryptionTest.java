/*
 * Runs the agent handshake end to end. An RSA key pair is generated here, and a session key from
 * getUniqueKey is encrypted with the Base64 public key and recovered by RSA with the private key.
 * A JSON payload is then encrypted and decrypted with that session key. A second test checks what
 * a wrong key and malformed text give back.
 */
package com.calvodex.itsf.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Test;

/**
 * The agent handshake: a session key sent under the agent's public key, data under the session
 * key.
 */
public class EnDecryptionTest {

    @Test
    public void sessionKeyTravelsUnderThePublicKeyAndDataUnderTheSessionKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair agentKeys = generator.generateKeyPair();
        // The public key is passed as Base64 of its standard X.509 encoding.
        String publicKey = Base64.getEncoder().encodeToString(agentKeys.getPublic().getEncoded());
        String sessionKey = EnDecryptionHandler.getUniqueKey();

        String sentKey = EnDecryptionHandler.encrypt(sessionKey, publicKey, EnDecryptionHandler.TYPE_RSA);
        assertEquals(sessionKey, RSA.getInstance().decrypt(sentKey, agentKeys.getPrivate()));

        String sent = EnDecryptionHandler.encrypt("{\"UUID\":\"c0ffee\"}", sessionKey);
        assertNotEquals("{\"UUID\":\"c0ffee\"}", sent);
        // decrypt needs only the text and the key, yet each encryption differs, so the IV travels
        // inside the encrypted text.
        assertNotEquals("every encryption has its own IV", sent, EnDecryptionHandler.encrypt("{\"UUID\":\"c0ffee\"}", sessionKey));
        assertEquals("{\"UUID\":\"c0ffee\"}", EnDecryptionHandler.decrypt(sent, sessionKey));
    }

    @Test
    public void aWrongKeyOrDamagedTextDoesNotGiveThePlainText() throws Exception {
        String sent = EnDecryptionHandler.encrypt("secret", "key-1");
        // A wrong key may give null or different text; only getting the plain text back would
        // fail.
        assertNotEquals("secret", EnDecryptionHandler.decrypt(sent, "key-2"));
        // Text that is not Base64 yields null instead of an exception, as does decoded data of
        // only 8 bytes below.
        assertNull(EnDecryptionHandler.decrypt("not base64 !", "key-1"));
        assertNull("shorter than an IV", EnDecryptionHandler.decrypt(Base64.getEncoder().encodeToString(new byte[8]), "key-1"));
    }
}
