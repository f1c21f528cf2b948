/*
 * Writes a small licence file to a temporary location and feeds it to every licence entry point:
 * user listing, both validations, file parsing and validateInvoke. Afterwards it checks that the
 * licence state reads as unlicensed. That state is neither of the user types "R" and "T", has no
 * LicenseDetails module and no evaluation days, and has expiry dates already in the past. The file
 * is deleted whatever the outcome.
 */
package com.adventnet.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** The licence calls the products make when a licence file is applied and when the licence is read. */
public class LicenceCheckTest {

    @Test
    public void anAppliedLicenceFileIsRefusedAndNothingBecomesLicensed() throws Exception {
        File licence = File.createTempFile("licence", ".xml");
        // A minimal licence naming one user, "someone", which is the name passed to doValidation
        // below.
        Files.write(licence.toPath(), "<License><User Name=\"someone\"/></License>".getBytes("UTF-8"));
        try {
            Wield wield = Wield.getInstance();
            assertTrue(new CMDClass().getUserList(licence.getPath()).isEmpty());
            assertFalse(wield.doValidation(licence.getParent(), "someone", licence.getPath(), false, true));
            assertFalse(Validation.getInstance().doValidation(licence.getParent(), "Evaluation User", licence.getPath(), false));
            try {
                // Reading the file is expected to throw IllegalStateException; returning normally
                // fails the test.
                new InputFileParser(licence.getPath()).getDataClass();
                fail("a licence file was read");
            } catch (IllegalStateException expected) {
                // the file is not taken in
            }
            // Only needs to finish without throwing; its effect is checked through the getters
            // that follow.
            wield.validateInvoke("Product", licence.getParent(), false, "lib", true);

            assertNotEquals("R", wield.getUserType());
            assertNotEquals("T", wield.getUserType());
            assertFalse(wield.isBare());
            assertFalse(wield.isModulePresent("LicenseDetails"));
            assertNull(wield.getModuleProperties("LicenseDetails"));
            assertEquals(0L, wield.getEvaluationDays());
            // The two expiry getters use different date layouts, with spaces in one and hyphens in
            // the other, so each is parsed with its own format.
            assertTrue(new SimpleDateFormat("yyyy MM dd").parse(wield.getEvaluationExpiryDate()).before(new Date()));
            assertTrue(new SimpleDateFormat("yyyy-MM-dd").parse(wield.getAMSExpiry()).before(new Date()));
        } finally {
            licence.delete();
        }
    }
}
