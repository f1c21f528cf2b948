/*
 * Adds two logins before each test and maps only the viewer login to business view 7. The @After
 * step removes that mapping and both users. devicesSeenBy fills temporary device, view and group
 * tables, then runs a RAID-device query with the text from getQueryFilterIfBVUser for the given
 * user spliced in. The viewer should see only the RAID devices in view 7's groups, and the
 * unmapped user every RAID device.
 */
package com.adventnet.me.opmanager.server.util;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OpManagerDBUtilTest {

    private long viewUser;

    @Before
    public void addUsers() throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            // The login id is kept so that the mapping can be inserted now and deleted in
            // removeUsers.
            viewUser = insertLogin(st, "bv-test-viewer");
            insertLogin(st, "bv-test-admin");
            st.executeUpdate("INSERT INTO USERTOBUSINESSVIEWMAPPINGS (LOGIN_ID, BV_ID) VALUES (" + viewUser + ", 7)");
        }
    }

    private static long insertLogin(Statement st, String name) throws Exception {
        // RETURNING hands back the generated USER_ID as a one-row result set.
        try (ResultSet user = st.executeQuery("INSERT INTO AaaUser (FIRST_NAME) VALUES ('" + name + "') RETURNING USER_ID")) {
            user.next();
            // A second statement is used because executing another query on st would close the
            // open result set named user.
            try (ResultSet login = st.getConnection().createStatement().executeQuery(
                    "INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (" + user.getLong(1) + ", '" + name + "', '-') RETURNING LOGIN_ID")) {
                login.next();
                return login.getLong(1);
            }
        }
    }

    @After
    public void removeUsers() throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            st.executeUpdate("DELETE FROM USERTOBUSINESSVIEWMAPPINGS WHERE LOGIN_ID = " + viewUser);
            st.executeUpdate("DELETE FROM AaaUser WHERE FIRST_NAME IN ('bv-test-viewer', 'bv-test-admin')");
        }
    }

    /** The filter goes between the joins and the WHERE, as the endpoint lists place it. */
    private static List<String> devicesSeenBy(String user) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            // Temporary tables exist only for this connection, so the filtered query below runs on
            // the same connection.
            st.execute("CREATE TEMP TABLE GroupTable (NAME VARCHAR(100), MEMBERNAME VARCHAR(100))");
            st.execute("CREATE TEMP TABLE BusinessViewDetails (ID BIGINT, GROUPNAME VARCHAR(100))");
            st.execute("CREATE TEMP TABLE Device (NAME VARCHAR(100), CATEGORY VARCHAR(20))");
            st.execute("INSERT INTO Device VALUES ('dev1', 'RAID'), ('dev2', 'RAID'), ('dev3', 'Server')");
            st.execute("INSERT INTO BusinessViewDetails VALUES (7, 'storage-view'), (8, 'other-view')");
            // View 7 is storage-view, which holds dev1 and dev3. dev3 is a Server, so the category
            // test drops it, and the viewer gets only dev1. dev2 belongs only to view 8.
            st.execute("INSERT INTO GroupTable VALUES ('storage-view', 'dev1'), ('storage-view', 'dev3'), ('other-view', 'dev2'), ('other-view', 'dev1')");
            List<String> names = new ArrayList<String>();
            // The filter text lands between "from Device d" and " where", so whatever it returns
            // must be valid SQL in that position.
            try (ResultSet rs = st.executeQuery("select d.NAME from Device d" + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("d.NAME", user)
                    + " where d.CATEGORY in ('RAID') order by d.NAME")) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            } finally {
                // Dropped in finally, so a later call on the same connection can create the tables
                // again.
                st.execute("DROP TABLE GroupTable, BusinessViewDetails, Device");
            }
            return names;
        }
    }

    @Test
    public void businessViewUserSeesOnlyTheDevicesOfHisViews() throws Exception {
        assertEquals(Arrays.asList("dev1"), devicesSeenBy("bv-test-viewer"));
        assertEquals(Arrays.asList("dev1", "dev2"), devicesSeenBy("bv-test-admin"));
    }
}
