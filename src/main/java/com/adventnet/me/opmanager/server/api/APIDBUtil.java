package com.adventnet.me.opmanager.server.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sa.server.METrackerUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Pattern;

/**
 * Database helpers of the API: read-only report queries and feature usage counts.
 */
public class APIDBUtil {

    private static final APIDBUtil INSTANCE = new APIDBUtil();
    private static final Pattern WRITE = Pattern.compile("(?i)(;|--|/\\*|\\b(insert|update|delete|drop|alter|create|truncate|grant|revoke|exec|copy)\\b)");

    public static APIDBUtil getInstance() {
        return INSTANCE;
    }

    /**
     * True for a single query that only reads: no statement separator, comment or writing
     * command.
     */
    public boolean isValidQuery(String query) {
        return query != null && !WRITE.matcher(query).find();
    }

    /**
     * The rows of a read-only query; the statement closes with the result set's connection.
     */
    public ResultSet getResultSet(String query) throws Exception {
        if (!isValidQuery(query)) {
            throw new IllegalArgumentException("Only reading queries are run");
        }
        Connection connection = RelationalAPI.getInstance().getConnection();
        Statement statement = connection.createStatement();
        statement.closeOnCompletion();
        return statement.executeQuery(query);
    }

    /**
     * Counts one use of the feature for the usage tracker.
     */
    public void updateMETrackFeatureDetails(String feature) {
        METrackerUtil.getInstance().addMETrackerEntryInELAActionsTable(feature);
    }
}
