package com.adventnet.sym.adsm.common.server.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Query helpers of the older library.
 */
public class QueryUtil {

    private static final Logger LOGGER = Logger.getLogger(QueryUtil.class.getName());

    /** Runs the query on the statement, logging what it is for and how long it took. */
    public static ResultSet executeQuery(String description, Statement stmt, String query) throws SQLException {
        long start = System.currentTimeMillis();
        ResultSet rs = stmt.executeQuery(query);
        LOGGER.log(Level.FINE, "{0}: {1} ms", new Object[]{description, System.currentTimeMillis() - start});
        return rs;
    }

    /**
     * Makes a search value literal in a criteria pattern (CONTAINS, LIKE, ...), where '*' matches
     * anything and a backslash quotes the next character.
     */
    public static String mickeyCriteriaEscape(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("*", "\\*");
    }
}
