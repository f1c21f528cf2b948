/*
 * Checks that IDMSCIMHandler.getProvisionedConfigIdsForUser returns, once each, the application
 * configurations a user has rows for in APFAppProvisionedUsers, and none of another user's.
 * provision() writes four rows, one of them a duplicate. unprovision() removes them afterwards by
 * user ID.
 */
package com.calvodex.idmf.fw.iamapps.server.scim;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The applications a user is already provisioned to, which bulk provisioning leaves out; against
 * the PostgreSQL database of the server home.
 */
public class IDMSCIMHandlerTest {

    /**
     * The cleanup deletes by exactly these two IDs, so rows of other users are left alone.
     */
    private static final long USER = 990001L;
    private static final long OTHER_USER = 990002L;

    @BeforeClass
    public static void provision() throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        RelationalAPI.getInstance().execute("CREATE TABLE IF NOT EXISTS APFAppProvisionedUsers (APP_CONFIG_ID BIGINT, USER_ID BIGINT, USER_EXTERNAL_APP_ID TEXT, TARGET_USERNAME VARCHAR(255), STATUS VARCHAR(255))");
        // Each pair is APP_CONFIG_ID and USER_ID: 71 appears twice for USER, and 73 belongs only
        // to OTHER_USER.
        long[][] rows = {{71, USER}, {72, USER}, {71, USER}, {73, OTHER_USER}};
        for (long[] row : rows) {
            RelationalAPI.getInstance().execute("INSERT INTO APFAppProvisionedUsers (APP_CONFIG_ID, USER_ID, STATUS) VALUES (" + row[0] + ", " + row[1] + ", 'created')");
        }
    }

    @AfterClass
    public static void unprovision() throws Exception {
        RelationalAPI.getInstance().execute("DELETE FROM APFAppProvisionedUsers WHERE USER_ID IN (" + USER + ", " + OTHER_USER + ")");
    }

    @Test
    public void eachProvisionedAppOfTheUserOnce() {
        List<Long> configIds = IDMSCIMHandler.getProvisionedConfigIdsForUser(USER);
        // Three rows of USER give two results: the duplicate 71 is reported once, and OTHER_USER's
        // 73 is absent.
        assertEquals(2, configIds.size());
        // Compared as sets, because the order of the IDs is not part of the check.
        assertEquals(new HashSet<Long>(Arrays.asList(71L, 72L)), new HashSet<Long>(configIds));
        // A user without rows gets an empty list rather than null.
        assertEquals(0, IDMSCIMHandler.getProvisionedConfigIdsForUser(990003L).size());
    }
}
