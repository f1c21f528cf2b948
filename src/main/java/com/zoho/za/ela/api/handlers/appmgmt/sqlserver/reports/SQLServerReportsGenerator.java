/*
 * Runs every enabled SQL Server audit report for one monitored instance and hands each result set
 * to SQLServerQueryHandler for indexing. generateReports drives the whole run. It loads the
 * instance's connection details, reads the server's time zone, builds the enabled-database list
 * and quoted filter, and loads per-report last run times. It then walks the SQLServerQueries rows
 * in ID order. For each enabled row it fills the shared ansTable and columns fields, then either
 * runs the per-database DELETEOPS path or lets displayResults pick a single, filtered, per-table
 * or per-database run. After a run, the newest time or log pointer returned is written back so the
 * next run resumes from it.
 */
package com.zoho.za.ela.api.handlers.appmgmt.sqlserver.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.application.others.ApplicationMgmtUtils;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.operations.SQLServerInstanceOperations;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.query.SQLServerQueryHandler;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.utils.SQLServerProperties;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.utils.SQLServerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SQLServerReportsGenerator {

    /**
     * Enabled database names for this instance, filled by populateDatabasesAndTables and read by
     * the per-database and per-table runs.
     */
    private List<String> databases = new ArrayList<>();

    /**
     * Table names keyed by database name; getTableNamesAndExecuteQueryUtil reads the list for each
     * entry in databases and clears it after use.
     */
    private Hashtable<String, List<String>> tables = new Hashtable<>();

    private Hashtable<String, List<String>> transactids = new Hashtable<>();

    /**
     * Settings of the report currently running, such as SQL text, report name, severity and host
     * and instance identifiers. It is cleared and refilled for each report row and passed whole to
     * the query handler.
     */
    private Hashtable<String, String> ansTable = new Hashtable<>();

    /**
     * Index field names for the current report, from getColumnsForReport.
     */
    private String[] columns = new String[0];

    /**
     * Server offset such as +0530 from getTimeZone, passed to the handler together with
     * timeZoneColumns.
     */
    private String timeZone = null;

    private List<String> timeZoneColumns = new ArrayList<String>();

    private String url = null;

    private String username = null;

    private String password = null;

    private String hostname = null;

    private int auth = -1;

    private String instance = null;

    /**
     * Last report time per report ID, loaded once per run; each run substitutes its entry for
     * [$LAST_REPORT_TIME].
     */
    private HashMap<Long, String> lastReportTime = new HashMap<Long, String>();

    private long serverID = 0;

    private long hostid = 0;

    private long appid = 0;

    /**
     * ID of the report being run, used as the key into lastReportTime and as the report whose
     * stored details are updated after a run.
     */
    private Long queryID = new Long(-1);

    private SQLServerQueryHandler reportHandler = null;

    /**
     * Stays null until generateReports creates it, so populateDatabasesAndTables must run only
     * after that.
     */
    private StringBuilder databaseFilter = null;

    private static final String QUOTE = "'";

    private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();

    private static final Logger LOGGER = Logger.getLogger(SQLServerReportsGenerator.class.getName());

    public SQLServerReportsGenerator(long id) {
        this.serverID = id;
    }

    /**
     * Result column names the handler treats as date-times to adjust with timeZone.
     * generateReports calls this once per generator, because a second call would add each name
     * again.
     */
    public void addTimeZoneColumns() {
        timeZoneColumns.add("BEGINTIME");
        timeZoneColumns.add("UPDATETIME");
        timeZoneColumns.add("LASTEXECUTEDTIME");
        timeZoneColumns.add("CREATEDATE");
        timeZoneColumns.add("CREATEDDATE");
        timeZoneColumns.add("CREATEDTIME");
        timeZoneColumns.add("UPDATEDATE");
        timeZoneColumns.add("MODIFIEDDATE");
        timeZoneColumns.add("LASTDBCCTIME");
        timeZoneColumns.add("LASTLOGINTIME");
        timeZoneColumns.add("STARTTIME");
        timeZoneColumns.add("BACKUPSTARTDATE");
    }

    /**
     * Asks the server for its current UTC offset, for example +05:30, and strips the colon to give
     * +0530; returns null if the query or the cast fails.
     */
    public String getTimeZone(int auth, String url, String username,
                              String password) {
        String query = "SELECT DATENAME(TZ,SYSDATETIMEOFFSET())";
        SQLServerQueryHandler handler = new SQLServerQueryHandler(auth, username, password, url);
        String timeZone = null;
        try {
            // Takes the first column of the first row of the single-value result.
            timeZone = (String) ((List<?>) handler.executeQueryWithMultipleResults(null, query).get(0)).get(0);
            timeZone = timeZone.replace(":", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeZone;
    }

    /**
     * Loads the instance's enabled databases from SQLServerDatabases into databases and appends a
     * SQL list of their names to databaseFilter.
     */
    public void populateDatabasesAndTables() {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerDatabases"));
            Criteria crit = new Criteria(Column.getColumn("SQLServerDatabases", "SERVER_ID"), serverID, QueryConstants.EQUAL);
            Criteria crit1 = new Criteria(Column.getColumn("SQLServerDatabases", "IS_ENABLED"), true, QueryConstants.EQUAL);
            Criteria baseCrit = crit.and(crit1);
            sq.addSelectColumn(Column.getColumn("SQLServerDatabases", "*"));
            sq.setCriteria(baseCrit);
            DataObject dob = PERSISTENCELITE.get(sq);
            Iterator<?> it = dob.getRows("SQLServerDatabases");
            // Builds a quoted, comma separated list of enabled database names in parentheses
            if (it.hasNext()) {
                databaseFilter.append("(");
            }
            while (it.hasNext()) {
                Row r = (Row) it.next();
                String dbname = (String) r.get("DATABASE_NAME");
                this.databases.add(dbname);
                databaseFilter.append(QUOTE);
                // Doubling each single quote keeps the name inside its literal, so db'x becomes
                // 'db''x'.
                databaseFilter.append(dbname.replace(QUOTE, "''"));
                databaseFilter.append(QUOTE);

                // With two databases a and b the list becomes ('a','b'); with none, databaseFilter
                // stays empty.
                if (it.hasNext()) {
                    databaseFilter.append(",");
                } else {
                    databaseFilter.append(")");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the DELETEOPS query once per database, resuming each one from its own stored log
     * pointer, and indexes the results together with transaction ids.
     */
    public void populateTransactIDs(String inpQuery) {
        LOGGER.info("Populate TransactId called for server -> " + this.serverID);
        Map<String, String> databaseList = SQLServerUtils.getDatabasesWithId(this.serverID);
        Map<String, String> lastDatabaseReportTime = SQLServerUtils.getLastTimeForDatabase(this.serverID);
        String reportTime = this.lastReportTime.get(this.queryID);
        // The time placeholder is filled once, before the loop, from the report's stored time.
        // Later databases receive the time returned by the previous one only through the handler
        // argument.
        inpQuery = inpQuery.replace("[$LAST_REPORT_TIME]", reportTime);

        assert databaseList != null;
        for (Map.Entry<String, String> database : databaseList.entrySet()) {
            try {
                // A database with no stored pointer gets null, so the query sees NULL instead of a
                // pointer literal.
                String initialLSN = lastDatabaseReportTime.getOrDefault(database.getKey(), null);
                LOGGER.info("Populate TransactId started for database -> " + database);

                // A stored pointer 0000002A becomes '0x0000002A' in the SQL text.
                String query = inpQuery.replace("[$LAST_REPORT_POINTER]", initialLSN != null ? "'0x" + initialLSN + "'" : "NULL");
                JSONObject result = reportHandler.runQueryAndIndexTransactIdResults(this.ansTable, this.columns, this.timeZoneColumns, this.timeZone, query, database.getValue(), initialLSN, reportTime);
                String lastLSNFromResult = result.optString("LAST_REPORT_POINTER", null);
                // Overwritten after each database that gets this far, so the value saved after the
                // loop is whatever the last such database returned; if that was nothing, no time
                // is saved.
                reportTime = result.optString("LAST_REPORT_TIME", null);

                // The pointer is stored per database and report so the next run starts after it.
                if (lastLSNFromResult != null) {
                    SQLServerUtils.updateDatabaseReportsDetails("LAST_REPORT_POINTER", lastLSNFromResult, Long.parseLong(database.getKey()), this.queryID);
                }
            } catch (Exception e) {
                // A failing database is logged at FINE and the loop moves on to the next one.
                LOGGER.log(Level.FINE, e.getMessage());
            }
        }

        if (reportTime != null) {
            SQLServerUtils.updateReportsDetails("LAST_REPORT_TIME", reportTime, serverID, queryID);
        }
    }

    /**
     * Runs the report's SQL once with no database argument and saves the newest time returned.
     */
    public void executeQuery() {
        try {
            String initialLastReportTime = this.lastReportTime.get(this.queryID);
            String query = ansTable.get("SQLSTRING");
            query = query.replace("[$LAST_REPORT_TIME]", initialLastReportTime);
            String lastReportTimeFromResult = reportHandler.runQueryAndIndexResults(this.ansTable, this.columns, this.timeZoneColumns, this.timeZone, query, null, initialLastReportTime).optString("LAST_REPORT_TIME", null);

            if (lastReportTimeFromResult != null) {
                SQLServerUtils.updateReportsDetails("LAST_REPORT_TIME", lastReportTimeFromResult, this.serverID, this.queryID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs against the given database. The start time is read from lastReportTime on every call,
     * and that map is not updated in memory, so every database gets the same stored start time.
     */
    public void executeSimpleQuery(String database, String query) {
        try {
            String initialLastReportTime = this.lastReportTime.get(this.queryID);
            query = query.replace("[$LAST_REPORT_TIME]", initialLastReportTime);
            String lastReportTimeFromResult = reportHandler.runQueryAndIndexResults(this.ansTable, this.columns, this.timeZoneColumns, this.timeZone, query, database, initialLastReportTime).optString("LAST_REPORT_TIME", null);

            if (lastReportTimeFromResult != null) {
                SQLServerUtils.updateReportsDetails("LAST_REPORT_TIME", lastReportTimeFromResult, this.serverID, this.queryID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the report once per enabled database, in the order populateDatabasesAndTables read
     * them.
     */
    public void executeSimpleQueryUtil() {
        for (int i = 0; i < databases.size(); i++) {
            executeSimpleQuery(databases.get(i), ansTable.get("SQLSTRING"));
        }
    }

    /**
     * Runs the report for one table of one database by replacing $TABLE with the table name; if
     * ansTable holds no SQL, the handler gets an empty query.
     */
    public void getTableNamesAndExecuteQuery(String dbName, String tableName) {
        String query = "";
        String initialLastReportTime = this.lastReportTime.get(this.queryID);
        try {
            if (this.ansTable != null && this.ansTable.get("SQLSTRING") != null) {
                query = ansTable.get("SQLSTRING");
                query = query.replace("$TABLE", tableName);
                query = query.replace("[$LAST_REPORT_TIME]", initialLastReportTime);
            }
            String lastReportTimeFromResult = reportHandler.runQueryAndIndexResults(this.ansTable, this.columns, this.timeZoneColumns, this.timeZone, query, dbName, initialLastReportTime).optString("LAST_REPORT_TIME", null);

            if (lastReportTimeFromResult != null) {
                SQLServerUtils.updateReportsDetails("LAST_REPORT_TIME", lastReportTimeFromResult, this.serverID, this.queryID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the per-table report for every table listed under each enabled database, then clears
     * that database's list.
     */
    public void getTableNamesAndExecuteQueryUtil() {
        for (int i = 0; i < this.databases.size(); i++) {
            String dbName = this.databases.get(i);
            List<String> tablesForThisDB = this.tables.get(dbName);
            for (int j = 0; j < tablesForThisDB.size(); j++) {
                getTableNamesAndExecuteQuery(dbName, tablesForThisDB.get(j));
            }
            tablesForThisDB.clear();
        }
    }

    /**
     * Replaces [$DATABASEFILTER] with the list built in populateDatabasesAndTables, for example
     * ('a','b'), so one query covers all enabled databases; without SQL text nothing runs.
     */
    public void executeDBFilterQueries() {
        String query = null;
        String initialLastReportTime = this.lastReportTime.get(this.queryID);
        try {
            if (this.ansTable != null && this.ansTable.get("SQLSTRING") != null) {
                query = ansTable.get("SQLSTRING");
                query = query.replace("[$DATABASEFILTER]", databaseFilter);
                query = query.replace("[$LAST_REPORT_TIME]", initialLastReportTime);
                String lastReportTimeFromResult = reportHandler.runQueryAndIndexResults(this.ansTable, this.columns, this.timeZoneColumns, this.timeZone, query, null, initialLastReportTime).optString("LAST_REPORT_TIME", null);
                if (lastReportTimeFromResult != null)
                    SQLServerUtils.updateReportsDetails("LAST_REPORT_TIME", lastReportTimeFromResult, this.serverID, this.queryID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses how the current report runs from ansTable. A DATABASE_FILTER entry wins; otherwise a
     * missing DATABASE entry means one run, a TABLE entry means per-table runs, and anything else
     * means one run per database. Because the checks are ordered, a report with both
     * DATABASE_FILTER and DATABASE set takes the filter path.
     */
    public void displayResults() {
        if (this.ansTable != null && this.ansTable.get("DATABASE_FILTER") != null) {
            executeDBFilterQueries();
            return;
        }

        if (this.ansTable != null && this.ansTable.get("DATABASE") == null) {
            executeQuery();
            return;
        }
        if (this.ansTable != null && this.ansTable.get("TABLE") != null) {
            getTableNamesAndExecuteQueryUtil();
            return;
        }

        executeSimpleQueryUtil();
    }

    /**
     * Fills the connection and identity fields from the instance record. It then refreshes the
     * database list, registers event ids, sets the status, seeds last report times and enables
     * auditing, in that order. getInt and getLong throw on a missing key, and any exception skips
     * the remaining steps and leaves later fields at their defaults.
     */
    public void getDetailsForThisServerID(long serverid) {
        JSONObject json = new JSONObject();
        try {
            JSONObject req = new JSONObject();
            req.put("INSTANCE_ID", Long.toString(serverid));
            json = SQLServerUtils.getDetailsOfAnInstance(req);
            this.hostname = json.optString("HOSTNAME", null);
            this.auth = json.getInt("AUTHENTICATION");
            this.username = json.optString("USERNAME", null);
            this.password = json.optString("PASSWORD", null);
            this.url = json.optString("URL", null);
            this.instance = json.optString("INSTANCE_NAME", null);
            this.hostid = json.getLong("HOSTID");
            this.appid = json.getLong("APPID");
            // The details object is reused as the request for getAllDatabases, now holding
            // INSTANCE_ID as a number.
            json.put("INSTANCE_ID", serverid);
            SQLServerInstanceOperations.getAllDatabases(json);
            SQLServerInstanceOperations.addEventIDToTable(serverid);
            SQLServerProperties prop = SQLServerUtils.getDetailsAsProperties(serverid);
            SQLServerInstanceOperations.changeStatus(serverid, prop, true);
            SQLServerUtils.insertLastReportTimeForCurrentInstance(serverid);
            SQLServerInstanceOperations.enableAudit(serverid, prop);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hashtable rejects null values, so null fields from the query row are left out; other values
     * are stored as their toString form, for example severity 3 as "3".
     */
    public void addToHashTable(String key, Object value) {
        if (value != null) {
            ansTable.put(key, value.toString());
        }
    }

    /**
     * Returns the FIELD_INDEX_NAME of each index field joined to the report's columns, with the
     * query sorted by SORT_ORDER ascending; returns null if the lookup fails.
     */
    public String[] getColumnsForReport(Long reportID) {
        String[] columns = null;
        try {
            SelectQuery cols = new SelectQueryImpl(Table.getTable("SQLServerQueriesColumns"));
            cols.addJoin(new Join("SQLServerQueriesColumns", "NoSqlIndexFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
            cols.addSelectColumn(Column.getColumn("SQLServerQueriesColumns", "*"));
            cols.addSelectColumn(Column.getColumn("NoSqlIndexFields", "*"));
            SortColumn soc = new SortColumn("SQLServerQueriesColumns", "SORT_ORDER", true);
            cols.addSortColumn(soc);
            cols.setCriteria(new Criteria(Column.getColumn("SQLServerQueriesColumns", "REPORT_ID"), reportID, QueryConstants.EQUAL));
            DataObject coldob = PERSISTENCELITE.get(cols);
            // The array is sized by the joined NoSqlIndexFields rows, so each row fills one slot.
            columns = new String[coldob.size("NoSqlIndexFields")];
            Iterator<?> colit = coldob.getRows("NoSqlIndexFields");
            int j = 0;
            while (colit.hasNext()) {
                Row r = (Row) colit.next();
                columns[j] = (String) r.get("FIELD_INDEX_NAME");
                j++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return columns;
    }

    public void generateReports() {
        LOGGER.info("SQL Server Export Started for Server -> " + this.serverID);
        try {
            getDetailsForThisServerID(this.serverID);
            // Uses the credentials loaded by the previous call; if that call failed, they are null
            // and auth is -1.
            timeZone = getTimeZone(auth, url, username, password);
            addTimeZoneColumns();
            // databaseFilter must exist before populateDatabasesAndTables appends to it.
            databaseFilter = new StringBuilder();
            populateDatabasesAndTables();
            // Replaces the map with stored last times keyed by report ID, which the run methods
            // read through queryID.
            lastReportTime = SQLServerUtils.getLastReportTimeForInstance(this.serverID);
            // One handler built with the instance's credentials serves every report in this run.
            reportHandler = new SQLServerQueryHandler(auth, username, password, url);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerQueries"));
            SortColumn sc = new SortColumn("SQLServerQueries", "ID", true);
            sq.addSelectColumn(Column.getColumn("SQLServerQueries", "*"));
            sq.addSortColumn(sc);
            DataObject dob = PERSISTENCELITE.get(sq);
            Iterator<?> it = dob.getRows("SQLServerQueries");
            while (it.hasNext()) {
                // Cleared before the enabled check, so a skipped row carries no settings over from
                // the previous report.
                ansTable.clear();
                Row r = (Row) it.next();
                Boolean isEnabled = (Boolean) r.get("IS_ENABLED");
                if (!isEnabled) {
                    continue;
                }
                Long id = (Long) r.get("ID");
                // queryID is set before any run so that lookups and updates use this report's ID.
                queryID = id;
                String sqlString = (String) r.get("SQLSTRING");
                String reportName = (String) r.get("REPORTNAME");
                LOGGER.info("Executing the Query for Row " + reportName);
                addToHashTable("SQLSTRING", sqlString);
                addToHashTable("REPORTNAME", reportName);
                addToHashTable("MSGFIELD", (String) r.get("MSGFIELD"));
                addToHashTable("SEVERITY", (Integer) r.get("SEVERITY"));
                addToHashTable("DATABASE", (String) r.get("DATABASE"));
                addToHashTable("TRANSACTID", (String) r.get("TRANSACTID"));
                addToHashTable("DATABASE_FILTER", (Boolean) r.get("DATABASE_FILTER"));
                // These fixed entries tag every indexed record with its source type and instance
                // identity.
                this.ansTable.put("HOSTTYPE", "mssqlauditlogs");
                this.ansTable.put("INSTANCEID", Long.toString(this.serverID));
                this.ansTable.put("HOSTNAME", this.hostname);
                this.ansTable.put("FORMATID", ApplicationMgmtUtils.getMssqlFormatId());
                this.ansTable.put("INSTANCENAME", this.instance);
                this.ansTable.put("HOSTID", Long.toString(this.hostid));
                this.ansTable.put("APPID", Long.toString(this.appid));
                columns = getColumnsForReport(id);
                // DELETEOPS runs per database with log pointers and skips both the execute-once
                // check and the IS_EXECUTED update.
                if (reportName.equals("DELETEOPS")) {
                    try {
                        populateTransactIDs(sqlString);

                    } catch (Exception e) {
                        LOGGER.fine(e.getMessage());
                    }
                } else {
                    boolean shouldGenerateReport;
                    Boolean executeOnce = (Boolean) r.get("EXECUTE_ONCE");
                    shouldGenerateReport = true;
                    // Only reports flagged EXECUTE_ONCE consult the stored executed flag; all
                    // other reports run on every pass.
                    if (executeOnce != null && executeOnce == Boolean.TRUE) {
                        if (!SQLServerUtils.isReportExecuted(serverID, queryID)) {
                            shouldGenerateReport = true;
                        } else {
                            shouldGenerateReport = false;
                        }
                    }
                    if (shouldGenerateReport) {
                        displayResults();
                        // Marked executed after every run attempt, since displayResults and the
                        // methods it calls catch their own exceptions.
                        SQLServerUtils.updateReportsDetails("IS_EXECUTED", true, serverID, queryID);
                    }
                    ansTable.clear();
                    columns = null;
                }
            }
            // Clears the lists built for this run.
            this.databases.clear();
            this.tables.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
