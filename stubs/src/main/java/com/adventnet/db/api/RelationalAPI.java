/* Stand-in for the platform's relational API: pooled JDBC connections to the configured PostgreSQL database, statements and queries. */
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.archive.TableArchiverUtil;
import com.adventnet.db.persistence.LongSequenceGenerator;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.mickey.db.SQLExceptionHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

/**
 * The connection settings come from ${server.home}/conf/database_params.conf (url, username,
 * password). At the first use conf/schema.sql and then conf/data.sql are read from the class
 * path and run; the one holds only CREATE ... IF NOT EXISTS statements, the other only inserts
 * that skip existing rows, so running them again changes nothing. Between the two, when the
 * persistence configuration names a key generator class (SequenceGenerator, a
 * LongSequenceGenerator), one is initialised for each generated key column ("Table.COLUMN"), as
 * the platform does at its start. The adapter is the class that the persistence configuration
 * named after the DBName value names (by default PostgresDBAdapter); once started, the SQL errors
 * of the pooled connections and their statements go to the SQLExceptionHandler class that the
 * configuration SQLExceptionHandler names, if any.
 */
public final class RelationalAPI {

    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());

    private static final String SCHEMA_RESOURCE = "conf/schema.sql";
    private static final String DATA_RESOURCE = "conf/data.sql";
    private static final int MAX_CONNECTIONS = 30;
    private static final long WAIT_SECONDS = 60;
    private static final Pattern CREATE_TABLE = Pattern.compile("CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?([A-Za-z0-9_]+)", Pattern.CASE_INSENSITIVE);

    private static volatile RelationalAPI instance;
    /** The instance being started, which only the starting thread (holding the class lock) sees. */
    private static RelationalAPI starting;

    private final Properties dbProps;
    private final LinkedBlockingDeque<Connection> idle = new LinkedBlockingDeque<Connection>();
    private final Semaphore permits = new Semaphore(MAX_CONNECTIONS);
    private final DBAdapter dbAdapter;
    private SQLExceptionHandler sqlExceptionHandler;
    private boolean coldStart;
    /** The tables of the schema, as it names them. */
    private final List<String> tableNames = new ArrayList<String>();
    private final TableArchiverUtil archiveAdapter = new TableArchiverUtil();
    /** The connection of the transaction the thread has begun, if any. */
    private final ThreadLocal<Connection> transaction = new ThreadLocal<Connection>();

    private RelationalAPI() {
        dbProps = PersistenceInitializer.getDefaultDBProps();
        String adapterClass = PersistenceInitializer.getConfigurationValue(String.valueOf(PersistenceInitializer.getConfigurationValue("DBName")));
        dbAdapter = adapterClass == null || adapterClass.isEmpty() ? new PostgresDBAdapter() : (DBAdapter) newInstance(adapterClass);
        dbAdapter.initialize(dbProps);
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The persistence plug-in " + className + " could not be made", e);
        }
    }

    public static RelationalAPI getInstance() {
        if (instance == null) {
            synchronized (RelationalAPI.class) {
                if (instance == null) {
                    if (starting != null) {
                        return starting;
                    }
                    RelationalAPI api = new RelationalAPI();
                    api.apply(SCHEMA_RESOURCE);
                    starting = api;
                    try {
                        api.initSequenceGenerators();
                        api.apply(DATA_RESOURCE);
                    } finally {
                        starting = null;
                    }
                    String handler = PersistenceInitializer.getConfigurationValue("SQLExceptionHandler");
                    if (handler != null && !handler.isEmpty()) {
                        api.sqlExceptionHandler = (SQLExceptionHandler) newInstance(handler);
                    }
                    instance = api;
                }
            }
        }
        return instance;
    }

    /**
     * A pooled connection; closing it hands it back to the pool. Inside a transaction begun by
     * this thread it is the transaction's connection, and closing it leaves the transaction open.
     */
    public Connection getConnection() throws SQLException {
        Connection current = transaction.get();
        if (current != null) {
            return pooled(current, false);
        }
        return acquire();
    }

    /** A pooled connection; when none can be had, the SQL exception handler may give another. */
    private Connection acquire() throws SQLException {
        try {
            return acquirePooled();
        } catch (SQLException e) {
            if (sqlExceptionHandler == null) {
                throw e;
            }
            return sqlExceptionHandler.onConnectException(e);
        }
    }

    private Connection acquirePooled() throws SQLException {
        try {
            if (!permits.tryAcquire(WAIT_SECONDS, TimeUnit.SECONDS)) {
                throw new SQLException("No ManagedConnections available within " + WAIT_SECONDS + " seconds");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("Interrupted while waiting for a database connection", e);
        }
        try {
            Connection physical = idle.pollFirst();
            while (physical != null && !physical.isValid(5)) {
                closeQuietly(physical);
                physical = idle.pollFirst();
            }
            if (physical == null) {
                physical = openConnection();
            }
            return pooled(physical, true);
        } catch (SQLException | RuntimeException e) {
            permits.release();
            throw e;
        }
    }

    private Connection openConnection() throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", dbProps.getProperty("username", ""));
        props.setProperty("password", dbProps.getProperty("password", ""));
        props.setProperty("stringtype", "unspecified");
        return DriverManager.getConnection(dbProps.getProperty("url"), props);
    }

    /** Starts a transaction on a connection bound to the calling thread. */
    public void beginTransaction() throws SQLException {
        if (transaction.get() != null) {
            throw new SQLException("A transaction is already active in this thread");
        }
        Connection con = acquire();
        con.setAutoCommit(false);
        transaction.set(con);
    }

    /** Ends the thread's transaction, committing or rolling back its work. */
    public void endTransaction(boolean commit) throws SQLException {
        Connection con = transaction.get();
        if (con == null) {
            throw new SQLException("No transaction is active in this thread");
        }
        transaction.remove();
        try {
            if (commit) {
                con.commit();
            } else {
                con.rollback();
            }
        } finally {
            con.close();
        }
    }

    public boolean isInTransaction() {
        return transaction.get() != null;
    }

    private Connection pooled(final Connection physical, final boolean releasing) {
        InvocationHandler handler = new InvocationHandler() {
            private boolean closed;

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String name = method.getName();
                if ("close".equals(name)) {
                    if (!closed) {
                        closed = true;
                        if (releasing) {
                            release(physical);
                        }
                    }
                    return null;
                }
                if ("isClosed".equals(name)) {
                    return closed || physical.isClosed();
                }
                // After close, every call but close and isClosed throws here, isValid included,
                // whereas a JDBC Connection's isValid gives false on a closed connection.
                if (closed) {
                    throw new SQLException("Connection is closed");
                }
                return handled(physical, method, args);
            }
        };
        return (Connection) Proxy.newProxyInstance(RelationalAPI.class.getClassLoader(), new Class<?>[] {Connection.class}, handler);
    }

    /**
     * Calls the method; an SQL error goes to the SQL exception handler before it is thrown, and
     * statements that the call makes hand theirs on too.
     */
    private Object handled(Object target, Method method, Object[] args) throws Throwable {
        try {
            Object result = method.invoke(target, args);
            if (result instanceof Statement && sqlExceptionHandler != null && method.getReturnType().isInterface()) {
                final Object statement = result;
                result = Proxy.newProxyInstance(RelationalAPI.class.getClassLoader(), new Class<?>[] {method.getReturnType()}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method call, Object[] callArgs) throws Throwable {
                        return handled(statement, call, callArgs);
                    }
                });
            }
            return result;
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof SQLException && sqlExceptionHandler != null) {
                sqlExceptionHandler.handleSQLException((SQLException) e.getCause());
            }
            throw e.getCause();
        }
    }

    private void release(Connection physical) {
        try {
            if (!physical.isClosed()) {
                if (!physical.getAutoCommit()) {
                    physical.rollback();
                    physical.setAutoCommit(true);
                }
                idle.offerFirst(physical);
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Dropping a database connection that could not be reset", e);
            closeQuietly(physical);
        } finally {
            permits.release();
        }
    }

    private static void closeQuietly(Connection con) {
        try {
            con.close();
        } catch (SQLException e) {
            LOGGER.log(Level.FINE, "Closing a broken connection failed", e);
        }
    }

    /** Closes the connection if there is one, logging instead of throwing. */
    public static void close(Connection con) {
        if (con != null) {
            closeQuietly(con);
        }
    }

    /** Runs the statements of conf/schema.sql or conf/data.sql. */
    private void apply(String resource) {
        InputStream in = RelationalAPI.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            LOGGER.warning("No " + resource + " on the class path");
            return;
        }
        boolean schema = SCHEMA_RESOURCE.equals(resource);
        try {
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    int comment = line.indexOf("--");
                    text.append(comment >= 0 ? line.substring(0, comment) : line).append('\n');
                }
            } finally {
                reader.close();
            }
            Connection con = getConnection();
            try {
                Statement stmt = con.createStatement();
                try {
                    if (schema) {
                        ResultSet rs = stmt.executeQuery("SELECT count(*) FROM information_schema.tables WHERE table_schema = current_schema()");
                        rs.next();
                        coldStart = rs.getLong(1) == 0;
                        rs.close();
                    }
                    for (String sql : text.toString().split(";")) {
                        if (!sql.trim().isEmpty()) {
                            Matcher matcher = CREATE_TABLE.matcher(sql);
                            if (matcher.find()) {
                                MetaDataUtil.registerTableName(matcher.group(1));
                                tableNames.add(matcher.group(1));
                            }
                            stmt.execute(sql);
                        }
                    }
                } finally {
                    stmt.close();
                }
            } finally {
                con.close();
            }
            LOGGER.info((schema ? "Schema " : "Data ") + resource + " applied");
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("Applying " + resource + " failed: " + e.getMessage(), e);
        }
    }

    private void initSequenceGenerators() {
        String className = PersistenceInitializer.getConfigurationValue("SequenceGenerator");
        if (className == null || className.isEmpty()) {
            return;
        }
        try {
            List<String> names = new ArrayList<String>();
            Connection con = getConnection();
            try {
                for (String table : tableNames) {
                    ResultSet rs = con.getMetaData().getColumns(null, null, table.toLowerCase(), null);
                    while (rs.next()) {
                        String def = rs.getString("COLUMN_DEF");
                        if (def != null && def.startsWith("nextval(")) {
                            names.add(table + "." + rs.getString("COLUMN_NAME").toUpperCase());
                        }
                    }
                    rs.close();
                }
            } finally {
                con.close();
            }
            for (String name : names) {
                ((LongSequenceGenerator) Class.forName(className).newInstance()).init(name);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Key generators of " + className + " could not be initialised", e);
        }
    }

    /** True when the database held no tables before the schema was applied at this start. */
    public boolean isColdStart() {
        return coldStart;
    }

    /** Closes the idle pooled connections; the next getInstance() starts afresh. */
    public static synchronized void shutdown() {
        RelationalAPI api = instance;
        instance = null;
        if (api != null) {
            Connection con;
            while ((con = api.idle.pollFirst()) != null) {
                closeQuietly(con);
            }
        }
    }

    /** The pool as a DataSource. */
    public DataSource getDataSource() {
        return new DataSource() {
            @Override
            public Connection getConnection() throws SQLException {
                return RelationalAPI.this.getConnection();
            }

            @Override
            public Connection getConnection(String username, String password) throws SQLException {
                // The user name and password are ignored in this stub, which returns the same
                // connection as getConnection(), unlike the DataSource contract, where the
                // connection is made as the given user.
                return RelationalAPI.this.getConnection();
            }

            @Override
            public PrintWriter getLogWriter() {
                return null;
            }

            @Override
            public void setLogWriter(PrintWriter out) {
                // logging goes through java.util.logging
            }

            // The timeout given is ignored in this stub, and getLoginTimeout() always gives a
            // fixed 60, unlike the DataSource contract, where the value set is the time to wait
            // while connecting.
            @Override
            public void setLoginTimeout(int seconds) {
                // the pool waits WAIT_SECONDS for a connection
            }

            @Override
            public int getLoginTimeout() {
                return (int) WAIT_SECONDS;
            }

            @Override
            public java.util.logging.Logger getParentLogger() {
                return LOGGER;
            }

            // Here unwrap always throws and isWrapperFor always gives false, even for DataSource
            // itself, unlike the JDBC Wrapper contract, under which an object that implements the
            // asked interface returns itself and answers true.
            @Override
            public <T> T unwrap(Class<T> iface) throws SQLException {
                throw new SQLException("Not a wrapper");
            }

            @Override
            public boolean isWrapperFor(Class<?> iface) {
                return false;
            }
        };
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }

    public TableArchiverUtil getArchiveAdapter() {
        return archiveAdapter;
    }

    public String getSelectSQL(Query query) throws QueryConstructionException {
        return dbAdapter.getSQLGenerator().getSQLForSelect(query);
    }

    public String getUpdateSQL(UpdateQuery query) throws QueryConstructionException {
        return dbAdapter.getSQLGenerator().getSQLForUpdate(query);
    }

    public String getUpdateSQL(String tableName, Map values, Criteria criteria) throws QueryConstructionException {
        return dbAdapter.getSQLGenerator().getSQLForUpdate(tableName, values, criteria);
    }

    /** Runs the query on the connection; the values are bound as parameters. Closing the DataSet closes its statement. */
    public DataSet executeQuery(Query query, Connection con) throws QueryConstructionException, SQLException {
        List<Object> params = new ArrayList<Object>();
        String sql = dbAdapter.getSQLGenerator().buildQuery(query, params);
        PreparedStatement ps = prepare(con, sql, params);
        try {
            return new DataSet(ps.executeQuery(), ps);
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
    }

    public DataSet executeQuery(String sql, Connection con) throws SQLException {
        Statement stmt = con.createStatement();
        try {
            return new DataSet(stmt.executeQuery(sql), stmt);
        } catch (SQLException e) {
            stmt.close();
            throw e;
        }
    }

    /** Prepares the SQL with its '?' parameters bound in order. */
    public PreparedStatement prepare(Connection con, String sql, List<Object> params) throws SQLException {
        LOGGER.log(Level.FINE, "SQL: {0} {1}", new Object[] {sql, params});
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    public int executeUpdate(String sql, List<Object> params) throws SQLException {
        Connection con = getConnection();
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

    public void execute(String sql) throws SQLException {
        Connection con = getConnection();
        try {
            Statement stmt = con.createStatement();
            try {
                stmt.execute(sql);
            } finally {
                stmt.close();
            }
        } finally {
            con.close();
        }
    }

    public int[] executeBatch(Statement stmt) throws SQLException {
        return stmt.executeBatch();
    }

    public void truncateTable(String tableName) throws SQLException {
        execute("TRUNCATE TABLE " + com.adventnet.db.adapter.SQLGenerator.ident(tableName));
    }
}
