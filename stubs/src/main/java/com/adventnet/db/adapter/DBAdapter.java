/* Stand-in for the platform's database adapter: the SQL generator, the connection settings and table checks of one database type. */
package com.adventnet.db.adapter;

import com.adventnet.persistence.PersistenceInitializer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DBAdapter {

    private static final Pattern URL = Pattern.compile("jdbc:[a-z]+://([^:/;]+)(?::(\\d+))?(?:/([^;?]*))?(.*)");

    protected Properties dbProps = new Properties();
    private SQLGenerator sqlGenerator;

    /**
     * Takes the connection settings, then waits for the database server and checks its version:
     * the initializer's check, then this adapter's on a connection. IllegalStateException when the
     * server does not answer or either check refuses it.
     */
    public void initialize(Properties dbProps) {
        this.dbProps = dbProps;
        getDBInitializer().initialize(dbProps);
        String url = dbProps.getProperty("url", "");
        String port = splitConnectionURL(url).get("port");
        try {
            startAndCheckDBServer(url, dbProps.getProperty("username"), dbProps.getProperty("password"), port == null ? -1 : Integer.parseInt(port));
            Connection con = DriverManager.getConnection(url, dbProps.getProperty("username"), dbProps.getProperty("password"));
            try {
                if (!validateVersion(con)) {
                    throw new IllegalStateException("The version of the database server at " + url + " is not supported");
                }
            } finally {
                con.close();
            }
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("The database server at " + url + " could not be used: " + e.getMessage(), e);
        }
    }

    /**
     * A new plug-in of the class that the property names in the persistence configuration named
     * after this database type (getDBType()), else of the default class.
     */
    protected <T> T plugIn(String property, Class<T> type, Class<? extends T> defaultClass) {
        Properties props = PersistenceInitializer.getConfigurationProps(getDBType());
        String className = props == null ? null : props.getProperty(property);
        try {
            return type.cast(className == null || className.isEmpty() ? defaultClass.newInstance() : Class.forName(className).newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The " + property + " " + className + " could not be made", e);
        }
    }

    public Properties getDBProps() {
        return dbProps;
    }

    public abstract String getDBType();

    public abstract DBInitializer getDBInitializer();

    public abstract BackupHandler getBackupHandler();

    public abstract boolean validateVersion(Connection con);

    public abstract boolean changePassword(String userName, String oldPassword, String newPassword, Connection c) throws SQLException;

    protected abstract SQLGenerator createSQLGenerator();

    public SQLGenerator getSQLGenerator() {
        if (sqlGenerator == null) {
            sqlGenerator = createSQLGenerator();
        }
        return sqlGenerator;
    }

    public void setSQLGenerator(SQLGenerator sqlGenerator) {
        this.sqlGenerator = sqlGenerator;
    }

    /** True when the product starts its own database server (configuration StartDBServer). */
    public boolean isBundledDB() {
        return Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("StartDBServer"));
    }

    /** Starts the bundled server, or waits for the external one, and checks that it answers. */
    protected void startAndCheckDBServer(String connectionURL, String userName, String password, int port) throws IOException {
        Map<String, String> parts = splitConnectionURL(connectionURL);
        getDBInitializer().startDBServer(port, parts.get("host"), userName, password);
    }

    public boolean isTablePresentInDB(Connection con, String schemaName, String tableName) throws SQLException {
        ResultSet rs = con.getMetaData().getTables(null, schemaName, tableName.toLowerCase(Locale.ROOT), new String[] {"TABLE"});
        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }

    /** Drops the table if it exists; with cascade, views and keys that depend on it go too. */
    public void dropTable(Statement stmt, String tableName, boolean cascade, String schemaName) throws SQLException {
        String name = (schemaName == null ? "" : SQLGenerator.ident(schemaName) + ".") + SQLGenerator.ident(tableName);
        stmt.execute("DROP TABLE IF EXISTS " + name + (cascade ? " CASCADE" : ""));
    }

    /** Splits a JDBC URL into host, port, database and the remaining properties text. */
    public Map<String, String> splitConnectionURL(String connectionURL) {
        Map<String, String> parts = new HashMap<String, String>();
        Matcher matcher = URL.matcher(connectionURL.trim());
        if (matcher.matches()) {
            parts.put("host", matcher.group(1));
            parts.put("port", matcher.group(2));
            String database = matcher.group(3);
            Matcher dbName = Pattern.compile("(?i)databaseName=([^;&]+)").matcher(matcher.group(4));
            parts.put("database", database != null && !database.isEmpty() ? database : dbName.find() ? dbName.group(1) : null);
            parts.put("properties", matcher.group(4));
        }
        return parts;
    }
}
