package com.calvodex.rmp.licensing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Without a registered or trial licence no mailbox, tenant or machine is licensed.
 */
public class LicenseUtilTest {

    @Test
    public void withoutLicenceNothingIsLicensed() {
        assertEquals(0, LicenseUtil.getSubscriptionType());
        for (Environment environment : Environment.values()) {
            assertEquals(environment.name(), 0, LicenseUtil.licenseSubscriptionCount(environment));
        }
    }
}
