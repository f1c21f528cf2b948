/*
 * Checks that a licence the licensing engine does not accept can never take effect. Each test gets
 * a fresh temporary server.home, set in setUp and restored in tearDown. The licence XML is parsed
 * from the manager's licence file location, then validated and applied, and the licence code is
 * read back. "F" is the code these tests expect while no paid licence is in force.
 */
package com.calvodex.ads.fw.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Applying a licence: a licence the licensing engine does not accept never takes effect. */
public class LicenseManagerTest {

    /**
     * A licence naming one component, Product, with type Registered and a Users property of 100.
     */
    private static final String LICENSE = "<License><User Name=\"someone\"/>"
            + "<Component Name=\"Product\" ProductType=\"Standard\" LicenseType=\"Registered\" ProductCategory=\"Professional\">"
            + "<LicenseDetails ExpiryDate=\"never\"><Property Name=\"Users\" Value=\"100\"/></LicenseDetails></Component></License>";

    private String serverHome;
    private File home;

    @Before
    public void setUp() throws Exception {
        // The earlier server.home, or null, restored after each test.
        serverHome = System.getProperty("server.home");
        home = Files.createTempDirectory("home").toFile();
        System.setProperty("server.home", home.getAbsolutePath());
    }

    @After
    public void tearDown() {
        if (serverHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", serverHome);
        }
    }

    @Test
    public void aLicenceTheEngineRefusesIsNotAppliedAndTheProductStaysFree() throws Exception {
        LicenseManager manager = new LicenseManager("Product", LICENSE);
        // The parser reading the manager's file location finds the component, so that location
        // holds the given XML.
        assertTrue(new LicenseXMLParser(manager.getLicenseFileLocation()).isComponentPresent("Product"));
        assertEquals("Registered", new LicenseXMLParser(manager.getLicenseFileLocation()).getLicenseType("Product"));

        assertFalse(manager.isValidateLicense());
        try {
            // Any Exception counts as the refusal. If applyLicense returns, fail throws an
            // AssertionError, which is an Error and so escapes this catch.
            manager.applyLicense();
            fail("an invalid licence was applied");
        } catch (Exception expected) {
            // refused
        }
        // Nothing is written into the home's lib folder after the refusal.
        assertFalse(new File(home, "lib" + File.separator + "AdventNetLicense.xml").exists());
        assertEquals("F", LicenseManager.getLicenseCode());
    }

    @Test
    public void aLicenceForAnotherComponentIsRefused() throws Exception {
        // The XML names only Product, so a manager for another component does not validate it.
        assertFalse(new LicenseManager("OtherProduct", LICENSE).isValidateLicense());
    }

    @Test
    public void aLicenceFileLyingInLibIsStillNotTakenAsPaid() throws Exception {
        File lib = new File(home, "lib");
        lib.mkdirs();
        // A licence file copied straight into lib, without passing through the manager, still
        // leaves the code at "F".
        Files.write(new File(lib, "AdventNetLicense.xml").toPath(), LICENSE.getBytes("UTF-8"));
        assertEquals("F", LicenseManager.getLicenseCode());
    }
}
