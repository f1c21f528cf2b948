/*
 * Stores the down-time alarm's notification settings per mode under a temporary server.home. It
 * then reads them back, both through getDownTimeSettings and through the crash mail config of the
 * alarm class in the onpremise package. The server.home property is restored afterwards, so other
 * tests keep their own home.
 */
package com.calvodex.ads.fw.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** The down-time alarm's notification modes, kept where the alarm raised from outside reads them. */
public class DownTimeAlarmTest {

    @Test
    public void eachModeIsStoredForTheCrashAlarm() throws Exception {
        String home = System.getProperty("server.home");
        // A new temporary home starts with no stored settings, which the first null check depends
        // on.
        System.setProperty("server.home", Files.createTempDirectory("downtime").toString());
        try {
            assertNull(DownTimeAlarm.getDownTimeSettings("product", "MAIL"));
            DownTimeAlarm.updateDownTimeSettings(new JSONObject().put("IS_ENABLED", true), "MAIL");
            assertTrue(DownTimeAlarm.getDownTimeSettings("product", "MAIL").getBoolean("IS_ENABLED"));
            // Enabling MAIL also shows in the crash mail config as IS_MAIL_ENABLED equal to
            // "true".
            assertEquals("true", com.calvodex.ads.fw.onpremise.alarm.DownTimeAlarm.getCrashMailConfig("IS_MAIL_ENABLED"));
            // Updating one mode leaves the other modes unset.
            assertNull(DownTimeAlarm.getDownTimeSettings("product", "SMS"));

            // The mode is given in lower case here, yet it updates the MAIL entry read back below.
            DownTimeAlarm.updateDownTimeSettings(new JSONObject().put("IS_ENABLED", false), "mail");
            assertFalse(DownTimeAlarm.getDownTimeSettings("product", "MAIL").getBoolean("IS_ENABLED"));
        } finally {
            // System.getProperty returned null if no home was set before, so the property is
            // cleared rather than set back.
            if (home == null) {
                System.clearProperty("server.home");
            } else {
                System.setProperty("server.home", home);
            }
        }
    }
}
