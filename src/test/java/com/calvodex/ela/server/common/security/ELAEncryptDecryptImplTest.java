/*
 * Checks the product's password-key encryption against a throwaway server.dir whose
 * conf/manage_key.conf points at ./conf/ela_key.key. A generated password key is encrypted by one
 * ELAEncryptDecryptImpl instance and decrypted by a fresh one, and decryption with a different key
 * string must throw. The server.dir property is set in createHome before each test and restored in
 * removeHome afterwards.
 */
package com.calvodex.ela.server.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.calvodex.ela.server.security.cryptography.PasswordGenerator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The product's password key as the key handler stores it: made once, encrypted with the key
 * of the key file (conf/manage_key.conf names it), readable again after a restart and by no other
 * key.
 */
public class ELAEncryptDecryptImplTest {

    private File home;
    private String previousServerDir;

    @Before
    public void createHome() throws Exception {
        home = Files.createTempDirectory("ela-key").toFile();
        File conf = new File(home, "conf");
        conf.mkdirs();
        Files.write(new File(conf, "manage_key.conf").toPath(), ("." + File.separator + "conf" + File.separator + "ela_key.key\n").getBytes(StandardCharsets.UTF_8));
        // Saved so removeHome can put back whatever server.dir other tests in the same JVM expect.
        previousServerDir = System.getProperty("server.dir");
        System.setProperty("server.dir", home.getAbsolutePath());
    }

    @After
    public void removeHome() {
        if (previousServerDir == null) {
            System.clearProperty("server.dir");
        } else {
            System.setProperty("server.dir", previousServerDir);
        }
        // Files go first because File.delete removes a directory only when it is empty; this also
        // clears anything the handler writes under conf.
        for (File f : new File(home, "conf").listFiles()) {
            f.delete();
        }
        new File(home, "conf").delete();
        home.delete();
    }

    @Test
    public void storedPasswordKeySurvivesARestartAndNeedsTheKey() throws Exception {
        String passwordKey = PasswordGenerator.generatePasswordKey();
        String stored = new ELAEncryptDecryptImpl().encryptPassword(passwordKey);
        assertNotEquals(passwordKey, stored);
        // A new instance decrypts, so the round trip cannot depend on state kept inside the
        // instance that encrypted.
        assertEquals(passwordKey, new ELAEncryptDecryptImpl().decryptPassword(stored));

        try {
            // Any Exception counts as a pass; fail throws an AssertionError, which is an Error, so
            // it escapes this catch and still fails the test.
            new ELAEncryptDecryptImpl().decryptPassword(stored, "another key");
            fail("decrypted with another key");
        } catch (Exception expected) {
            // the authentication tag does not match
        }
    }
}
