/*
 * Before each test, two SSO domain rows are inserted, one enabled and one not. The test expects
 * only the enabled domain under autoLoginDomains in the two-factor settings. Both rows are deleted
 * afterwards by their shared domain suffix.
 */
package com.calvodex.opmanager.server.adauthentication;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.itom.framework.usermgmnt.tfa.TFAUtil;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs against the PostgreSQL database of ${server.home}/conf/database_params.conf. */
public class WinDomainDiscoveryUtilTest {

    @Before
    public void setUp() throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        // Both domains end in ".opm-test.local", which the LIKE in tearDown matches.
        RelationalAPI.getInstance().execute("INSERT INTO ADSSSOConfig (DOMAIN_DNS_NAME, IS_ENABLED) VALUES ('corp.opm-test.local', TRUE), ('lab.opm-test.local', FALSE)");
    }

    @After
    public void tearDown() throws Exception {
        RelationalAPI.getInstance().execute("DELETE FROM ADSSSOConfig WHERE DOMAIN_DNS_NAME LIKE '%.opm-test.local'");
    }

    @Test
    public void twoFactorSettingsListTheDomainsWithAutomaticLogin() {
        assertEquals(Arrays.asList("corp.opm-test.local"), TFAUtil.getTFAConfig().get("autoLoginDomains"));
    }
}
