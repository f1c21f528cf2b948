package com.calvodex.itsf.common.notification.util;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Notification texts translated with the product's bundle, which comes from the product settings
 * adapter.
 */
public class NotificationUtilsTest {

    @BeforeClass
    public static void setHome() {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
    }

    @Test
    public void i18nKeysAreReplacedFromTheProductBundle() throws Exception {
        // no bundle of the product holds the key, so its bare name takes the placeholder's place
        assertEquals("Mail from BrandName to all", NotificationUtils.translateI18N("Mail from ${I18N.BrandName} to all"));
    }
}
