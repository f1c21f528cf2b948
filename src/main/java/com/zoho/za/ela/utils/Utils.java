/*
 * Reads data for the log part from the persistence layer: a user's export password and the table
 * of log formats. getExportPasswordForUser builds on getExportPasswordDO, and each step returns
 * null when the read fails or finds nothing. getAllFormatNameVsId returns whatever rows it could
 * read, so a failed read gives an empty map.
 */
package com.zoho.za.ela.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lookups of the log part: the export password of a user and the log formats.
 */
public class Utils {

    private static final Logger LOGGER = Logger.getLogger(Utils.class.getName());

    private static final String PERSONAL_TABLE = "EventlogUsersPersonal";

    /**
     * The user's login with its personal settings row (EventlogUsersPersonal), or null when the
     * lookup fails.
     */
    public static DataObject getExportPasswordDO(Long userID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            query.addSelectColumn(Column.getColumn(PERSONAL_TABLE, "*"));
            // The inner join means a user without a personal settings row gives no rows at all.
            query.addJoin(new Join("AaaLogin", PERSONAL_TABLE, new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL));
            return PersistenceDBUtil.getPersistence().get(query);
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Export password of user " + userID + " not read", e);
            return null;
        }
    }

    /**
     * The password the user's exports are protected with, or null when none is set.
     */
    public static String getExportPasswordForUser(Long userID) {
        DataObject dataObject = getExportPasswordDO(userID);
        try {
            // The table is missing from the result when the join found no row for the user.
            if (dataObject == null || !dataObject.containsTable(PERSONAL_TABLE)) {
                return null;
            }
            String password = (String) dataObject.getFirstValue(PERSONAL_TABLE, "EXPORT_PASSWORD");
            // A blank value, or the literal text "null" in any case, counts as no password.
            return password == null || password.trim().isEmpty() || "null".equalsIgnoreCase(password) ? null : password;
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Export password of user " + userID + " not read", e);
            return null;
        }
    }

    /**
     * Log format name to FORMATID, from FormatDetails.
     */
    public static Map<String, Object> getAllFormatNameVsId() {
        Map<String, Object> formats = new HashMap<>();
        try {
            // A null criteria reads every row of FormatDetails.
            DataObject dataObject = PersistenceDBUtil.getPersistence().get("FormatDetails", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Iterator<?> rows = dataObject.getRows("FormatDetails");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    // When two rows share a name, the later row wins. String.valueOf turns a null
                    // name into the key "null".
                    formats.put(String.valueOf(row.get("FORMATNAME")), row.get("FORMATID"));
                }
            }
        } catch (DataAccessException e) {
            // On failure the rows read so far are returned, which is usually an empty map.
            LOGGER.log(Level.WARNING, "Log formats not read", e);
        }
        return formats;
    }
}
