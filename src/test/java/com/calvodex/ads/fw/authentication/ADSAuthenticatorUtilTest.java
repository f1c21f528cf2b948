/*
 * Tracks failed logins in the database and checks what they lead to. Setup creates the settings
 * and failure tables if they are missing. Before each test, the failure rows of the login
 * 'blocktest' are removed. One test checks that blocking follows the configured failure count and
 * that a success releases the block. The other checks that the captcha follows its own count and
 * its enabled flag. Both tests share the login 'blocktest' and the ADSLoginFailures table.
 */
package com.calvodex.ads.fw.authentication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.captcha.CaptchaHandler;
import com.calvodex.ads.fw.captcha.CaptchaUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against the PostgreSQL database of ${server.home}/conf/database_params.conf. */
public class ADSAuthenticatorUtilTest {

    @BeforeClass
    public static void createTables() throws Exception {
        // The property is set only when it is absent, so a value given on the command line still
        // wins.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        // IF NOT EXISTS lets a rerun reuse tables left by an earlier run.
        RelationalAPI.getInstance().execute("CREATE TABLE IF NOT EXISTS ADSAuthConfigParams (PARAM_NAME VARCHAR(100) PRIMARY KEY, PARAM_VALUE TEXT)");
        RelationalAPI.getInstance().execute("CREATE TABLE IF NOT EXISTS ADSLoginFailures (FAILURE_ID BIGSERIAL PRIMARY KEY, LOGIN_NAME VARCHAR(255),"
                + " DOMAIN_NAME VARCHAR(255), ATTEMPT_TIME BIGINT, CLIENT_HOST VARCHAR(255), STATUS VARCHAR(255))");
    }

    @Before
    public void clear() throws Exception {
        // Only this login's rows are deleted, so each test starts at zero failures and rows of
        // other logins stay.
        RelationalAPI.getInstance().execute("DELETE FROM ADSLoginFailures WHERE LOGIN_NAME = 'blocktest'");
    }

    @Test
    public void userIsBlockedAfterTheAllowedFailuresAndFreedBySuccess() {
        // The answer carrying sSTATUS counts as a saved setting. The threshold is set to 3
        // failures.
        assertTrue(AuthConfigHandler.updateBlockUserSettings(new JSONObject().put("IS_ENABLED", true).put("FAILED_ATTEMPTS", 3).put("BLOCK_DURATION", 30)).has("sSTATUS"));
        for (int i = 0; i < 2; i++) {
            ADSAuthenticatorUtil.updateLoginStatus("blocktest", "CORP", null, "failure");
        }
        // Two failures is below the threshold of 3, so the user is not yet blocked.
        assertFalse(ADSAuthenticatorUtil.isUserBlocked("blocktest", "corp"));
        // The third failure is recorded as "BlockTest", and the next line expects "blocktest" to
        // be blocked, so the login name is matched without regard to case.
        ADSAuthenticatorUtil.updateLoginStatus("BlockTest", "CORP", null, "failure");
        assertTrue(ADSAuthenticatorUtil.isUserBlocked("blocktest", "CORP"));
        // A success releases the block even though the three failure rows remain.
        ADSAuthenticatorUtil.updateLoginStatus("blocktest", "CORP", null, "success");
        assertFalse(ADSAuthenticatorUtil.isUserBlocked("blocktest", "CORP"));
    }

    @Test
    public void captchaIsAskedOnlyAfterTheConfiguredFailures() {
        // With FAILED_ATTEMPTS 1, a single recorded failure should call for the captcha.
        CaptchaHandler.updateLogonCaptchaSettings(new JSONObject().put("IS_ENABLED", true).put("FAILED_ATTEMPTS", 1).put("RESET_DURATION", 30));
        assertFalse(CaptchaUtil.isCaptchaRequired("blocktest", "CORP"));
        ADSAuthenticatorUtil.updateLoginStatus("blocktest", "CORP", null, "failure");
        assertTrue(CaptchaUtil.isCaptchaRequired("blocktest", "CORP"));
        // Turning the captcha off ends the requirement even though the failure row is still there.
        CaptchaHandler.updateLogonCaptchaSettings(new JSONObject().put("IS_ENABLED", false).put("FAILED_ATTEMPTS", 1).put("RESET_DURATION", 30));
        assertFalse(CaptchaUtil.isCaptchaRequired("blocktest", "CORP"));
    }
}
