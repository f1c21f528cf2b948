/*
 * Turns a query name into SQL text by filling in the placeholders of its template, and runs SQL
 * against a DataSource. The templates are loaded lazily, once, on the first getSQLString call. The
 * query environment is also built once, on first use. Each execute method takes its own connection
 * from the adapter and closes its statement and connection before it returns or throws. getAsList
 * and getAsCSV build on executeQuery, so every row is read into memory first.
 */
package com.calvodex.apminsight.framework.db;

import com.calvodex.apminsight.common.logging.APMInsightLogger;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

/**
 * Named SQL statements and their execution. The statements are read from the class path resource
 * conf/apminsight/queries.properties. A placeholder {n} takes the n-th argument and {name} the
 * value of that key; values are written as they are, so the callers hand in SQL fragments (id
 * lists, table names) or numbers. A null value is written as NULL and a key the map lacks as
 * DEFAULT.
 */
public class SQLQueryAPI {

    private static final String QUERIES_RESOURCE = "conf/apminsight/queries.properties";
    /**
     * Matches {0} as well as {name}. The group is the text between the braces.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_]+)\\}");

    /**
     * Both fields are volatile so that the double-checked lazy setup publishes fully built objects
     * to other threads.
     */
    private static volatile Properties queries;
    private static volatile QueryEnvironment queryEnvironment;

    /**
     * Double-checked locking: the check inside the lock keeps two threads from both building the
     * environment on first use.
     */
    public static QueryEnvironment getQueryEnvironment() {
        if (queryEnvironment == null) {
            synchronized (SQLQueryAPI.class) {
                if (queryEnvironment == null) {
                    queryEnvironment = QueryEnvironment.fromServerDatabase();
                }
            }
        }
        return queryEnvironment;
    }

    /**
     * Fills positional placeholders. For example, the template "delete from t where id in ({0})
     * and time < {1}" with the arguments "3,4" and 500 gives "delete from t where id in (3,4) and
     * time < 500". One argument may fill several placeholders.
     */
    public static String getSQLString(String queryName, Object... args) {
        String template = getTemplate(queryName);
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuffer sql = new StringBuffer();
        while (matcher.find()) {
            // Every placeholder in a template used with this method must be numeric. For a {name}
            // placeholder, parseInt throws a NumberFormatException.
            int index = Integer.parseInt(matcher.group(1));
            // A null varargs array or too few arguments fails before any SQL is returned.
            if (args == null || index >= args.length) {
                throw new IllegalArgumentException("Query " + queryName + " needs argument " + index);
            }
            // quoteReplacement is needed because appendReplacement would otherwise read $ and \ in
            // the value as group references and escapes.
            matcher.appendReplacement(sql, Matcher.quoteReplacement(render(args[index])));
        }
        matcher.appendTail(sql);
        return sql.toString();
    }

    /**
     * Fills named placeholders from the map. The values map must not be null.
     */
    public static String getSQLString(String queryName, Map values) {
        Matcher matcher = PLACEHOLDER.matcher(getTemplate(queryName));
        StringBuffer sql = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            // A key the map holds with a null value gives NULL. A key the map lacks gives DEFAULT,
            // so an insert can leave that column to its default.
            String value = values.containsKey(key) ? render(values.get(key)) : "DEFAULT";
            matcher.appendReplacement(sql, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sql);
        return sql.toString();
    }

    private static String render(Object value) {
        return value == null ? "NULL" : value.toString();
    }

    private static String getTemplate(String queryName) {
        // The properties are filled in a local object and assigned only after loading. Other
        // threads therefore never see a half-read set of templates.
        if (queries == null) {
            synchronized (SQLQueryAPI.class) {
                if (queries == null) {
                    Properties loaded = new Properties();
                    InputStream in = SQLQueryAPI.class.getClassLoader().getResourceAsStream(QUERIES_RESOURCE);
                    if (in == null) {
                        // A missing resource fails the call, and queries stays null, so the next
                        // call tries again.
                        throw new IllegalStateException(QUERIES_RESOURCE + " is not on the class path");
                    }
                    try {
                        loaded.load(in);
                    } catch (IOException e) {
                        throw new IllegalStateException("Unable to read " + QUERIES_RESOURCE, e);
                    } finally {
                        try {
                            in.close();
                        } catch (IOException e) {
                            APMInsightLogger.getLogger().log(Level.FINE, "Unable to close " + QUERIES_RESOURCE, e);
                        }
                    }
                    queries = loaded;
                }
            }
        }
        // An unknown name is an error and not an empty query.
        String template = queries.getProperty(queryName);
        if (template == null) {
            throw new IllegalArgumentException("No query named " + queryName);
        }
        return template;
    }

    /**
     * Runs one statement on a fresh connection. The result is the update count of that statement.
     */
    public static int executeUpdate(String sql, DataSource adapter) throws SQLException {
        Connection con = adapter.getConnection();
        try {
            Statement stmt = con.createStatement();
            try {
                return stmt.executeUpdate(sql);
            } finally {
                stmt.close();
            }
        } finally {
            con.close();
        }
    }

    /**
     * Runs each statement on its own, outside a transaction, in order. The first failure stops
     * the run and is thrown; the statements before it stay done.
     */
    public static void executeUpdateSQLsInNONTxn(List<String> sqls, DataSource adapter) throws SQLException {
        // The connection keeps the driver's default commit mode, so each statement takes effect on
        // its own.
        Connection con = adapter.getConnection();
        try {
            Statement stmt = con.createStatement();
            try {
                for (String sql : sqls) {
                    stmt.executeUpdate(sql);
                }
            } finally {
                stmt.close();
            }
        } finally {
            con.close();
        }
    }

    /** The values of the column (1-based) of every row. */
    public static List getAsList(String sql, int column, DataSource adapter) throws SQLException {
        List<Object> values = new ArrayList<Object>();
        for (Object[] row : executeQuery(sql, adapter)) {
            values.add(row[column - 1]);
        }
        return values;
    }

    /**
     * The distinct values of the column (1-based), in row order, joined by the separator; with
     * quote each value is wrapped in single quotes. No rows give "".
     */
    public static String getAsCSV(String sql, int column, char separator, boolean quote, DataSource adapter) throws SQLException {
        // The LinkedHashSet drops repeated values and keeps their first-seen order. For example,
        // rows 5, 7, 5 with quote give "'5','7'". Null values are skipped.
        Set<String> values = new LinkedHashSet<String>();
        for (Object value : getAsList(sql, column, adapter)) {
            if (value != null) {
                values.add(quote ? "'" + value + "'" : value.toString());
            }
        }
        StringBuilder csv = new StringBuilder();
        for (String value : values) {
            if (csv.length() > 0) {
                csv.append(separator);
            }
            csv.append(value);
        }
        return csv.toString();
    }

    /** Runs a statement whose values are bound as parameters. */
    public static int executeUpdate(String sql, DataSource adapter, Object... params) throws SQLException {
        Connection con = adapter.getConnection();
        try {
            PreparedStatement ps = prepare(con, sql, params);
            try {
                return ps.executeUpdate();
            } finally {
                ps.close();
            }
        } finally {
            con.close();
        }
    }

    /** Runs a query whose values are bound as parameters; each row comes as an array of its columns. */
    public static List<Object[]> executeQuery(String sql, DataSource adapter, Object... params) throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        Connection con = adapter.getConnection();
        try {
            PreparedStatement ps = prepare(con, sql, params);
            try {
                ResultSet rs = ps.executeQuery();
                try {
                    // The column count is read once, so every row array has the same length.
                    int columns = rs.getMetaData().getColumnCount();
                    while (rs.next()) {
                        Object[] row = new Object[columns];
                        for (int i = 0; i < columns; i++) {
                            row[i] = rs.getObject(i + 1);
                        }
                        rows.add(row);
                    }
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } finally {
            con.close();
        }
        return rows;
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        // A null params array binds nothing, for SQL without ? marks.
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
        return ps;
    }
}
