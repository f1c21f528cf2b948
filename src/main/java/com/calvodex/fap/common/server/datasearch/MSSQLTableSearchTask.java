/*
 * Scans one SQL Server table for policy violations. It marks the table's interim row as running,
 * opens a jTDS connection built from the task's input map, reads every row into text buffers and
 * passes pieces of bounded size to a policy broker. The finally block then marks the row finished,
 * flushes the broker, lets a table analyzer count violations and reports the count, module timings
 * and completion to the execution handler. Five stopwatches are created suspended and shared with
 * the broker and the analyzer, so that resume/suspend pairs add up time per module.
 */
package com.calvodex.fap.common.server.datasearch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.dsp.riskanalysis.RaParams;
import com.calvodex.dsp.riskanalysis.analyzer.MSSQLTableAnalyzer;
import com.calvodex.dsp.riskanalysis.schedule.RAExecutionHandler;
import com.calvodex.fap.common.server.dlp.MSSQLPolicyBroker;
import com.calvodex.fap.common.server.dlp.Policy;
import com.calvodex.fap.common.server.dlp.PolicyBroker;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Implements SearchTask for a single table: isFileServer returns false and getFileName returns the
 * table name.
 */
public class MSSQLTableSearchTask implements SearchTask {

    private static Logger logger = Logger.getLogger(MSSQLTableSearchTask.class.getName());

    private String tablename, hostname, instancename, dbname, portnumber;

    private Long mssqlId;

    private String authtype;

    private Long execschid;

    private String domain;

    private ArrayList<Policy> policies;

    private RAExecutionHandler taskExectionHandler = null;

    private PolicyBroker policyBrokerObject = null;

    /**
     * Caller-supplied statistics map; it is not read here, only handed to every MSSQLTableAnalyzer
     * this task creates.
     */
    private HashMap<Long, HashMap<String, Long>> policyViolationStats = null;

    private String username;

    private String password;

    private HashMap<String, Object> inputData;

    /**
     * Upper bound on the characters in each piece passed to checkContent; the constructor loads it
     * again.
     */
    private int maxCharCount = RaParams.getMaxCharToProcessRules();

    // stop watches for various modules
    private StopWatch networkIOAndParsingWatch = new StopWatch();
    /**
     * parsingWatch is given to the broker as its network IO watch, while networkIOAndParsingWatch
     * goes to the analyzer and also times connection setup and row reading in run.
     */
    private StopWatch parsingWatch = new StopWatch();
    private StopWatch patternMatchWatch = new StopWatch();
    private StopWatch dataStoreExecWatch = new StopWatch();
    private StopWatch entityAnalysisWatch = new StopWatch();

    /**
     * Copies connection and identity values out of the map by key, but keeps the map itself
     * because the broker, the handler and updateExecutionStatus read it again. Each StopWatch is
     * started and then suspended at once, since commons-lang3 only allows resume on a suspended
     * watch; later resume/suspend pairs then add up only the timed spans.
     */
    MSSQLTableSearchTask(HashMap<String, Object> inputData, RAExecutionHandler executionHandler, HashMap<Long, HashMap<String, Long>> policyViolationStats) {
        this.mssqlId = (Long) inputData.get("mssqlId");
        this.inputData = inputData;
        this.tablename = (String) inputData.get("tableName");
        this.hostname = (String) inputData.get("serverName");
        this.instancename = (String) inputData.get("instanceName");
        this.dbname = (String) inputData.get("dbName");
        this.username = (String) inputData.get("userName");
        this.password = (String) inputData.get("password");
        this.authtype = (String) inputData.get("authType");
        this.execschid = (Long) inputData.get("execschId");
        this.portnumber = (String) inputData.get("portNumber");
        this.domain = (String) inputData.get("domainName");

        this.policies = executionHandler.getPolicies();
        this.taskExectionHandler = executionHandler;

        this.policyViolationStats = policyViolationStats;

        this.maxCharCount = RaParams.getMaxCharToProcessRules();

        // initialize the stop watches
        networkIOAndParsingWatch.start();
        networkIOAndParsingWatch.suspend();
        parsingWatch.start();
        parsingWatch.suspend();
        patternMatchWatch.start();
        patternMatchWatch.suspend();
        dataStoreExecWatch.start();
        dataStoreExecWatch.suspend();
        entityAnalysisWatch.start();
        entityAnalysisWatch.suspend();
    }

    @Override
    public String getFileName() {
        return this.tablename;
    }

    @Override
    public ArrayList<Policy> getPolicies() {
        return this.policies;
    }

    @Override
    public Long getId() {
        return this.mssqlId;
    }

    @Override
    public boolean isFileServer() {
        return false;
    }

    @Override
    public RAExecutionHandler getTaskExecutionHandler() {
        return this.taskExectionHandler;
    }

    @Override
    public void run() {
        logger.log(Level.INFO, "RA Mssql DataSource - Scan Started for table : "
                + this.tablename + " of " + this.hostname + "_" + this.instancename + "_" + this.dbname);

        Connection conn = null;
        Statement stmt = null;
        PreparedStatement countStmt = null;
        ResultSet rs = null;
        ResultSet countRs = null;

        // partition numbers the pieces sent to the broker, starting at 1; completeLength sums
        // their characters and is reported as the entity size.
        int partition = 0;
        Long completeLength = 0L;

        MSSQLTableAnalyzer tableAnalyzer = null;

        try {
            // Status 1 is written before any connection work; if this update throws, the catch
            // below skips the scan, but the finally block still writes status 2.
            updateExecutionStatus(this.inputData, 1);
            // creating a new MSSQLPolicyBroker to check the table content against the active policies
            this.policyBrokerObject = MSSQLPolicyBroker.getInstance(this.inputData, this.policies, 5);
            this.policyBrokerObject.setPatternMatchWatch(this.patternMatchWatch);
            this.policyBrokerObject.setNetworkIOWatch(this.parsingWatch);
            this.policyBrokerObject.setInstanceId(mssqlId);
            this.networkIOAndParsingWatch.resume();
            // The time spent in entityExecutionStarted is charged to the network IO and parsing
            // watch.
            this.taskExectionHandler.entityExecutionStarted(RAConstants.DataSource.MS_SQL_SERVER, this.policyBrokerObject, this.inputData);
            this.networkIOAndParsingWatch.suspend();

            // creating table analyzer
            tableAnalyzer = new MSSQLTableAnalyzer(this.policyBrokerObject, this.policyViolationStats);
            tableAnalyzer.setNetworkIOWatch(this.networkIOAndParsingWatch);
            tableAnalyzer.setDataStoreExecWatch(this.dataStoreExecWatch);
            tableAnalyzer.setEntityAnalysisWatch(this.entityAnalysisWatch);

            // This watch keeps running through connecting and reading rows.
            this.networkIOAndParsingWatch.resume();

            String dbURL = "jdbc:jtds:sqlserver://" + hostname;
            if (!portnumber.trim().equals("")) {
                String portparturl = ":" + portnumber;
                dbURL = dbURL + portparturl;
            }
            dbURL = dbURL + "/" + dbname;
            if (!instancename.trim().equals("")) {
                String instanceparturl = ";instance=" + instancename;
                dbURL = dbURL + instanceparturl;
            }
            String sqlServerAuthType = new String("SQL Server Authentication");

            Class.forName("net.sourceforge.jtds.jdbc.Driver");

            // Any auth type other than this exact string takes the NTLMv2 path, which adds the
            // domain; username and password are passed in both cases.
            if (authtype.equals(sqlServerAuthType)) {
                conn = DriverManager.getConnection(dbURL, this.username, this.password);
            } else {
                String domainpart = ";domain=" + domain;
                String integratedpart = ";useNTLMv2=true";
                dbURL = dbURL + integratedpart + domainpart;
                conn = DriverManager.getConnection(dbURL, this.username, this.password);
            }

            // Returning here still runs the finally block, which then skips closing and analysis
            // because rs is null.
            if (conn == null) {
                return;
            }
            // The column count comes from INFORMATION_SCHEMA by table name through a bound
            // parameter and sets the bound of the getString loop; a count of zero, as for an
            // unknown name, skips reading entirely.
            String count = "SELECT count(COLUMN_NAME) as cou FROM INFORMATION_SCHEMA.COLUMNS "
                    + "WHERE TABLE_NAME=?";
            countStmt = conn.prepareStatement(count);
            countStmt.setString(1, tablename);
            countRs = countStmt.executeQuery();
            stmt = conn.createStatement();
            int noOfColumns = 0;
            if (countRs.next()) {
                // there will be only one row so no need for looping
                noOfColumns = countRs.getInt(1);
            }
            if (noOfColumns != 0) {
                // Doubling ']' keeps the name inside the bracket quotes, so a]b becomes [a]]b].
                String sql = "select * from [" + tablename.replace("]", "]]") + "]";
                rs = stmt.executeQuery(sql);
                StringBuilder str = null;
                // Each pass fills a fresh buffer with whole rows until it reaches maxCharCount or
                // the rows run out; non-null column values are each followed by a space.
                while (true) {
                    str = new StringBuilder(maxCharCount + 100);
                    while (str.length() < maxCharCount && rs.next()) {
                        for (int j = 1; j <= noOfColumns; j++) {
                            if (((rs.getString(j)) != null)) {
                                str.append(rs.getString(j) + " ");
                            }
                        }
                    }
                    // A buffer shorter than the limit means the rows are exhausted; that buffer is
                    // handled after the loop.
                    if (str.length() < maxCharCount) {
                        break;
                    }
                    // Cuts the full buffer into maxCharCount pieces sent with flag 1. With a limit
                    // of 1000 and a 2500-character buffer, two 1000-character pieces go out, and
                    // the 500-character rest is sent below with flag 2, so nothing carries into
                    // the next pass. A buffer of exactly 1000 sends one piece and leaves nothing.
                    do {
                        String data = str.substring(0, maxCharCount);
                        partition++;
                        completeLength = completeLength + data.length();
                        policyBrokerObject.checkContent(data, 1, partition);

                        // retain the remaining part
                        data = str.substring(maxCharCount);
                        str = new StringBuilder(data);
                    } while (str.length() > maxCharCount);

                    if (str.length() > 0) {
                        partition++;
                        completeLength = completeLength + str.length();
                        policyBrokerObject.checkContent(str.toString(), 2, partition);
                    }
                }
                // A non-empty final buffer is sent with flag 3. The size is recorded with the
                // broker and handler, and the watch suspended, only in the other branch, where
                // that buffer came out empty.
                if (str.length() < maxCharCount && str.length() > 0) {
                    partition++;
                    completeLength = completeLength + str.length();
                    policyBrokerObject.checkContent(str.toString(), 3, partition);
                } else {
                    this.networkIOAndParsingWatch.suspend();
                    this.policyBrokerObject.setSize(completeLength);
                    this.taskExectionHandler.updateEntitySize(RAConstants.DataSource.MS_SQL_SERVER, completeLength);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Status 2 is written whether the scan succeeded, failed or returned early.
                updateExecutionStatus(this.inputData, 2);
                //closing the streams
                if (rs != null) {
                    rs.close();
                    countRs.close();
                    countStmt.close();
                    stmt.close();
                    conn.close();
                    if (this.policyBrokerObject != null) {
                        // processLastSet flushes whatever the broker still holds before the
                        // analyzer reads it.
                        this.policyBrokerObject.processLastSet();
                        // The analyzer is built here only if the earlier one never was, and this
                        // one gets no network IO watch.
                        if (tableAnalyzer == null) {
                            // creating table analyzer
                            tableAnalyzer = new MSSQLTableAnalyzer(this.policyBrokerObject, this.policyViolationStats);
                            tableAnalyzer.setDataStoreExecWatch(this.dataStoreExecWatch);
                            tableAnalyzer.setEntityAnalysisWatch(this.entityAnalysisWatch);
                        }

                        // The returned violation count is forwarded to the handler only when it is
                        // positive.
                        int noOfViolations = tableAnalyzer.processTableEntity();
                        if (noOfViolations > 0 && this.taskExectionHandler != null) {

                            this.taskExectionHandler.updateViolationCount(RAConstants.DataSource.MS_SQL_SERVER, noOfViolations);
                        }
                        // update the module timings
                        this.taskExectionHandler.updateModuleTimingForAnEntity(this.networkIOAndParsingWatch.getTime(), this.parsingWatch.getTime(), this.patternMatchWatch.getTime(), this.dataStoreExecWatch.getTime(), this.entityAnalysisWatch.getTime());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // This call sits outside the inner try, so the handler is told of completion even when
            // closing or analysis throws; the broker reference is then dropped.
            this.taskExectionHandler.entityExecutionFinished(RAConstants.DataSource.MS_SQL_SERVER, this.policyBrokerObject.getFullEntityName(), false, false, completeLength);
            this.policyBrokerObject = null;
        }
    }

    /**
     * Builds eleven conditions from the same map keys the constructor reads, including user name
     * and password, joins them with and, and sets EXECUTION_STATUS on the matching
     * RAInterimMSSQLTableList rows; run passes 1 at the start and 2 at the end. Any persistence
     * failure propagates to the caller.
     */
    public void updateExecutionStatus(HashMap<String, Object> entityObject, Integer status) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("RAInterimMSSQLTableList", "TABLE_NAME"), (String) entityObject.get("tableName"), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("RAInterimMSSQLTableList", "SERVER_NAME"), (String) entityObject.get("serverName"), 0));
        criteria = criteria.and(new Criteria(Column.getColumn("RAInterimMSSQLTableList", "INSTANCE_NAME"), (String) entityObject.get("instanceName"), 0));
        criteria = criteria.and(new Criteria(Column.getColumn("RAInterimMSSQLTableList", "AUTH_TYPE"), (String) entityObject.get("authType"), 0));
        criteria = criteria.and(new Criteria(Column.getColumn("RAInterimMSSQLTableList", "DATABASE_NAME"), (String) entityObject.get("dbName"), 0));
        criteria = criteria.and(new Criteria(Column.getColumn("RAInterimMSSQLTableList", "USER_NAME"), (String) entityObject.get("userName"), 0));
        criteria = criteria.and(new Criteria(Column.getColumn("RAInterimMSSQLTableList", "USER_PASSWORD"), (String) entityObject.get("password"), 0));
        criteria = criteria.and(new Criteria(Column.getColumn("RAInterimMSSQLTableList", "EXECUTION_SCHEDULE_ID"), (Long) entityObject.get("execschId"), 0));
        criteria = criteria.and(new Criteria(Column.getColumn("RAInterimMSSQLTableList", "PORT_NUMBER"), (String) entityObject.get("portNumber"), 0));
        criteria = criteria.and(new Criteria(Column.getColumn("RAInterimMSSQLTableList", "DOMAIN_NAME"), (String) entityObject.get("domainName"), 0));
        criteria = criteria.and(new Criteria(Column.getColumn("RAInterimMSSQLTableList", "MSSQL_ID"), (Long) entityObject.get("mssqlId"), 0));

        UpdateQuery updateQuery = new UpdateQueryImpl("RAInterimMSSQLTableList");
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("EXECUTION_STATUS", status);
        CommonUtil.getPersistence().update(updateQuery);
    }

}
