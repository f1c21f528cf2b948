/*
 * Maps a cloud user's JSON into per-column values through IDMDataHandler.objectToColumnJSONObject,
 * using mapping rows that map() stores under one sync name and unmap() deletes again. Each mapping
 * row ties a dotted JSON path to a column and a numeric data type. The result holds, for each
 * column, an object whose DIRECTORY_COLUMN_VALUE is the converted value. The same user is mapped
 * twice, with two fields changed in between, to show the values that depend on them. A second test
 * checks how getData walks dotted paths through objects and arrays.
 */
package com.calvodex.idmf.fw.directory.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How a cloud directory's users become column values, by the mapping of a sync
 * (IDMFDirectoryColumnsDetails); against the PostgreSQL database of the server home.
 */
public class IDMDataHandlerTest {

    /**
     * DIRECTORY_SYNC_NAME of every row this class writes; both the mapping lookup and the cleanup
     * select by it.
     */
    private static final String SYNC = "IDMDataHandlerTest";

    @BeforeClass
    public static void map() throws Exception {
        // A server.home given on the command line is kept; otherwise the relative directory home
        // is used to locate the database settings.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        // Creating the table with one column and then adding each other column with IF NOT EXISTS
        // lets the setup run whether the table is absent, complete, or lacks only some columns.
        RelationalAPI.getInstance().execute("CREATE TABLE IF NOT EXISTS IDMFDirectoryColumnsDetails (DIRECTORY_SYNC_NAME VARCHAR(255))");
        for (String column : new String[] {"DIRECTORY_TABLE_NAME VARCHAR(100)", "DIRECTORY_COLUMN_NAME VARCHAR(255)", "COLUMN_NAME VARCHAR(100)", "COLUMN_DATA_TYPE INTEGER"}) {
            RelationalAPI.getInstance().execute("ALTER TABLE IDMFDirectoryColumnsDetails ADD COLUMN IF NOT EXISTS " + column);
        }
        // Each row holds the column name, the JSON path, and the value stored as COLUMN_DATA_TYPE;
        // the assertions below pin the value each row produces.
        String[][] mapping = {
            {"USER_PRINCIPAL_NAME", "userPrincipalName", "6000"},
            {"FIRST_NAME", "name.givenName", "2000"},
            {"PWD_NEVER_EXPIRES", "passwordPolicies", "3001"},
            {"DOMAIN_ID", "userPrincipalName", "1003"},
            {"CREATED_TIME", "createdDateTime", "4000"},
            {"PWD_EXPIRY_TIME", "lastPasswordChangeDateTime", "4002"},
            {"PROXY_ADDRESSES", "proxyAddresses", "2305"},
            {"IS_DELETED", "deletedDateTime", "5002"},
        };
        for (String[] column : mapping) {
            RelationalAPI.getInstance().execute("INSERT INTO IDMFDirectoryColumnsDetails (DIRECTORY_SYNC_NAME, DIRECTORY_TABLE_NAME, DIRECTORY_COLUMN_NAME, COLUMN_NAME, COLUMN_DATA_TYPE) VALUES ('"
                    + SYNC + "', 'O365Users', '" + column[1] + "', '" + column[0] + "', " + column[2] + ")");
        }
    }

    @AfterClass
    public static void unmap() throws Exception {
        // Removes only this sync's rows and leaves the table and any other mappings in place.
        RelationalAPI.getInstance().execute("DELETE FROM IDMFDirectoryColumnsDetails WHERE DIRECTORY_SYNC_NAME = '" + SYNC + "'");
    }

    @Test
    public void userBecomesColumns() throws Exception {
        // The user has no deletedDateTime yet, and its password policy disables expiry.
        JSONObject user = new JSONObject().put("userPrincipalName", "Alice@Corp.Test").put("name", new JSONObject().put("givenName", "Alice"))
                .put("passwordPolicies", "DisablePasswordExpiration").put("createdDateTime", "2024-01-02T03:04:05Z")
                .put("lastPasswordChangeDateTime", "2024-01-02T03:04:05Z").put("proxyAddresses", new JSONArray().put("smtp:a@corp.test").put("smtp:b@corp.test"));
        JSONObject domains = new JSONObject().put("corp.test", new JSONObject().put("DOMAIN_ID", 7L).put("EXPIRE_DAYS", 90));
        JSONObject columns = IDMDataHandler.objectToColumnJSONObject(user, DBUtil.getDataObject("IDMFDirectoryColumnsDetails", "DIRECTORY_SYNC_NAME", SYNC),
                new JSONObject().put("DOMAINS", domains).put("ROW", user));

        assertEquals("alice@corp.test", value(columns, "USER_PRINCIPAL_NAME"));
        assertEquals("Alice", value(columns, "FIRST_NAME"));
        assertEquals(true, value(columns, "PWD_NEVER_EXPIRES"));
        assertEquals(7L, ((Number) value(columns, "DOMAIN_ID")).longValue());
        // 2024-01-02T03:04:05Z in milliseconds since the epoch: 1704067200 seconds at the start of
        // 2024, plus one day (86400) and 3:04:05 (11045), gives 1704164645 seconds.
        assertEquals(1704164645000L, ((Number) value(columns, "CREATED_TIME")).longValue());
        // With expiry disabled, the expiry column holds JSON null rather than being left out.
        assertEquals(JSONObject.NULL, value(columns, "PWD_EXPIRY_TIME"));
        // The array entries are joined with commas, in their original order.
        assertEquals("smtp:a@corp.test,smtp:b@corp.test", value(columns, "PROXY_ADDRESSES"));
        assertEquals(false, value(columns, "IS_DELETED"));
        assertEquals("O365Users", columns.getJSONObject("FIRST_NAME").getString("DIRECTORY_TABLE_NAME"));

        // Once the policy no longer disables expiry, the expiry becomes the last change plus
        // EXPIRE_DAYS, and the presence of deletedDateTime turns IS_DELETED true.
        user.put("passwordPolicies", "None").put("deletedDateTime", "2024-02-01T00:00:00Z");
        columns = IDMDataHandler.objectToColumnJSONObject(user, DBUtil.getDataObject("IDMFDirectoryColumnsDetails", "DIRECTORY_SYNC_NAME", SYNC),
                new JSONObject().put("DOMAINS", domains).put("ROW", user));
        // 90 days of 86400000 ms each adds 7776000000 to 1704164645000, giving 1711940645000.
        assertEquals(1704164645000L + 90L * 86400000L, ((Number) value(columns, "PWD_EXPIRY_TIME")).longValue());
        assertEquals(true, value(columns, "IS_DELETED"));
    }

    @Test
    public void pathsLeadIntoObjectsAndArrays() {
        JSONObject data = new JSONObject().put("a", new JSONObject().put("b", new JSONArray().put("x").put(new JSONObject().put("c", 5))));
        // Numeric tokens index arrays: the walk takes a, then b, then element 1 of ["x", {c:5}],
        // then its c.
        assertEquals(5, IDMDataHandler.getData(data, new StringTokenizer("a.b.1.c", ".")));
        // An index past the end of the array yields null instead of an exception.
        assertEquals(null, IDMDataHandler.getData(data, new StringTokenizer("a.b.7", ".")));
        // A path that stops at an object returns that object itself.
        assertTrue(IDMDataHandler.getData(data, new StringTokenizer("a", ".")) instanceof JSONObject);
    }

    /**
     * Every column entry is an object; the converted value sits under DIRECTORY_COLUMN_VALUE
     * beside details such as DIRECTORY_TABLE_NAME.
     */
    private static Object value(JSONObject columns, String column) {
        return columns.getJSONObject(column).get("DIRECTORY_COLUMN_VALUE");
    }
}
