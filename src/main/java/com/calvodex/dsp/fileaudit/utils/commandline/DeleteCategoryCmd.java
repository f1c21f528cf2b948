/*
 * Deletes audit rows that fall in a given date range from a category's tables, as an admin command
 * with a "usage" and a "data" subcommand. A "data" run resets the per-run fields and checks the
 * token count in processCategory. setParams then parses the options into those fields,
 * confirmToProceed asks the operator, and deleteCategory walks the category's tables. For each
 * table, deleteData runs a range DELETE and then updateMinMax rewrites that table's metadata row.
 * The instance fields are shared state set by parsing and read by every later step, and
 * skipDeleteProcess, once set by any failed check or a "no" answer, stops the run before anything
 * is deleted.
 */
package com.calvodex.dsp.fileaudit.utils.commandline;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.dsp.framework.utils.commandline.Command;
import com.calvodex.dsp.framework.utils.commandline.LeafCommand;
import com.calvodex.dsp.framework.utils.commandline.RoleType;
import com.calvodex.dsp.framework.utils.commandline.StemCommand;
import com.calvodex.dsp.framework.utils.query.QueryUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeleteCategoryCmd extends StemCommand {

    private static final Logger LOGGER = Logger.getLogger(DeleteCategoryCmd.class.getName());
    /**
     * The "<table_name>" placeholder is replaced with a real table name in updateMinMax. The four
     * aliases are the column labels read back from the result set.
     */
    private static final String MIN_MAX_SELECT_QUERY_PREFIX = "SELECT MIN(TIME_GENERATED) AS START_TIME, MAX(TIME_GENERATED) AS END_TIME, MIN(UNIQUE_ID) AS START_INDEX, MAX(UNIQUE_ID) AS END_INDEX FROM <table_name>";
    private static final String USAGE = "usage";
    private static final String DATA = "data";

    /**
     * Static, so it is shared by every instance. It is refreshed from the server name on each
     * "data" run before deleteCategory reads it.
     */
    private static String dbType = null;
    private String categoryName = null;
    private String conditionStr = null;
    private Long from = null;
    /**
     * FINE by default. The "debug" token raises it to INFO, so query and parsing logs become
     * visible at normal logging levels.
     */
    private Level logLevel = Level.FINE;
    /**
     * Any parse or validation failure, or a "no" at the prompt, sets this to TRUE. Parsing and
     * deletion both stop once it is set.
     */
    private Boolean skipDeleteProcess = Boolean.FALSE;
    private Long to = null;

    public DeleteCategoryCmd(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
        try {
            // Instance field initializers run after super() returns and before this body, so usage
            // and data are already built here. Only ADMIN is passed as an allowed role for either
            // subcommand.
            addChildCmd(usage, new RoleType[]{RoleType.ADMIN});
            addChildCmd(data, new RoleType[]{RoleType.ADMIN});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while initializing Delete category command -", ex);
        }
    }

    /**
     * Prints the parsed options and waits for an answer. Only a reply starting with "n" sets the
     * skip flag, and a reply starting with "y" leaves it as it is.
     */
    private void confirmToProceed() throws IOException {
        ioHandle().print("\n****************************************************************************************");
        ioHandle().print("\n  Your Optoins : ");
        ioHandle().print("\n\t  Category Table Profix    : " + categoryName);
        // from and to hold epoch seconds, so they are multiplied by 1000 to give the milliseconds
        // passed to formatDate.
        ioHandle().print("\n\t  Delete From - " + TimeUtil.formatDate(from * 1000L) + " <-----> To - " + TimeUtil.formatDate(to * 1000L));
        if (conditionStr == null) {
            ioHandle().print("\n\t  Additional Condition    : No valid condition provided");
        } else {
            ioHandle().print("\n\t  Additional Condition    : " + conditionStr);
        }
        ioHandle().print("\n\n----->  Proceeding may cause unrecoverable data loss <-----");
        String response = ioHandle().readLine("\n  Do you want to proceed deleting data (Y/N)? ");
        // The reply is trimmed and lowercased first, so " Yes" and "Y" both count as yes.
        if (response.trim().toLowerCase().startsWith("n")) {
            skipDeleteProcess = Boolean.TRUE;
            ioHandle().print("\n\t  Deleting Process cancelled.");
        } else if (response.trim().toLowerCase().startsWith("y")) {
            ioHandle().print("\n\t  Deleting Process Started. Wait until it complete.");
        } else {
            ioHandle().print("\n\t  Invalid Input : " + response.trim().toLowerCase());
            // Any other reply asks again by recursion. Each nested call prints its own closing
            // line of stars, so two bad answers end with three such lines.
            confirmToProceed();
        }
        ioHandle().print("\n****************************************************************************************\n\n");
    }

    /**
     * Deletes nothing unless the server name is one of the three recognised values. In that case
     * it prints a message and returns, leaving all tables untouched.
     */
    private void deleteCategory() throws IOException {
        if (!dbType.equals("postgres") && !dbType.equals("mssql") && !dbType.equals("mysql")) {
            ioHandle().print(" Unable to detect Database server\n\n");
        } else {
            // The list holds the lookup tables found in metadata, followed by the category table
            // itself, which getTableList always appends last.
            List<String> metaTableList = getTableList();
            for (String tableName : metaTableList) {
                deleteData(tableName);
            }
            ioHandle().print("\n\t  Deleting Process completed.\n\n");
            if (dbType.equals("mssql")) {
                ioHandle().print(" Shrink your database to gain effective disk space\n\n");
            }
        }
    }

    /**
     * Builds the range DELETE for one table. For example, with from=1000, to=2000 and a condition
     * of "( ACTION_ID=5 )", it gives "DELETE FROM T WHERE 1000 <= TIME_GENERATED AND
     * TIME_GENERATED <= 2000 AND ( ACTION_ID=5 )". Both bounds are inclusive.
     */
    private void deleteData(String tableName) {
        StringBuilder deleteQuery = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE ");
        deleteQuery.append(from).append(" <= TIME_GENERATED AND TIME_GENERATED <= ").append(to);
        if (conditionStr != null) {
            deleteQuery.append(" AND ").append(conditionStr);
        }
        logQueryExecution(tableName, deleteQuery.toString());
        boolean queryStatus = QueryUtil.executeSingleQuery(tableName, deleteQuery.toString());
        // The metadata is recomputed only after a successful delete, because the remaining rows'
        // bounds change once the range is removed.
        if (queryStatus) {
            updateMinMax(tableName);
        }
    }

    /**
     * Drops the table, then removes its AUDMETATABLE row by LOOKUP_TABLENAME. The metadata delete
     * runs only if the DROP reported success, so a failed drop leaves its row in place.
     */
    private void dropTable(String tableName) {
        StringBuilder dropQuery = new StringBuilder("DROP TABLE ").append(tableName);
        logQueryExecution(tableName, dropQuery.toString());
        boolean queryStatus = QueryUtil.executeSingleQuery(tableName, dropQuery.toString());
        if (queryStatus) {
            StringBuilder deleteQuery = new StringBuilder("DELETE FROM AUDMETATABLE WHERE LOOKUP_TABLENAME = '").append(tableName).append("'");
            logQueryExecution("DspMetaTable", deleteQuery.toString());
            QueryUtil.executeSingleQuery("DspMetaTable", deleteQuery.toString());
        }
    }

    /**
     * Returns the lookup tables registered under the category in DspMetaTable whose recorded time
     * range is selected by the criteria below, plus the category table itself.
     */
    public List<String> getTableList() {
        ArrayList<String> metaTableList = new ArrayList<String>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspMetaTable"));
            // The from and to bounds are compared against each row's END_TIME and START_TIME; the
            // integer arguments choose the comparison. That pair is OR-ed with an END_TIME test
            // against 0, and the result is AND-ed with TABLE_NAME matching the category name.
            Criteria crit = new Criteria(Column.getColumn("DspMetaTable", "END_TIME"), from, 5);
            Criteria crit1 = new Criteria(Column.getColumn("DspMetaTable", "START_TIME"), to, 7);
            crit1 = crit1.and(crit);
            Criteria crit2 = new Criteria(Column.getColumn("DspMetaTable", "END_TIME"), 0L, 0);
            crit2 = crit2.or(crit1);
            Criteria crit3 = new Criteria(Column.getColumn("DspMetaTable", "TABLE_NAME"), this.categoryName, 0, false);
            crit3 = crit3.and(crit2);
            selectQuery.setCriteria(crit3);
            selectQuery.addSelectColumn(Column.getColumn("DspMetaTable", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows("DspMetaTable");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                String metaTableName = (String) row.get("LOOKUP_TABLENAME");
                metaTableList.add(metaTableName);
            }
            // The category table is added after the loop, so it is processed after all of its
            // lookup tables.
            metaTableList.add(categoryName);
            LOGGER.log(Level.INFO, " delete category data :: processing list = {0}", metaTableList);
            return metaTableList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the query throws, the stack trace is printed and whatever was collected so far is
        // returned, which may not include the category table.
        return metaTableList;
    }

    /**
     * Logs at logLevel, so these lines appear at INFO only when "debug" was given.
     */
    private void logQueryExecution(String name, String sql) {
        LOGGER.log(logLevel, "Executing query [{0}] for [{1}]", new Object[]{sql, name});
    }

    /**
     * Turns "day:month:year" into epoch seconds in the default time zone. A type of 0 gives that
     * day's midnight, and a type of 1 gives the day's last second. Any string that does not split
     * into exactly three parts sets the skip flag and returns null.
     */
    private Long parseData(String dateStr, int type) {
        String[] dateSplit = dateStr.split(":");
        if (dateSplit.length == 3) {
            Integer date = Integer.parseInt(dateSplit[0]);
            Integer month = Integer.parseInt(dateSplit[1]);
            Integer year = Integer.parseInt(dateSplit[2]);
            Calendar calendar = new GregorianCalendar();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, date);
            // Setting HOUR to 0 together with AM_PM to 0 gives midnight on the 24-hour clock.
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.AM_PM, 0);
            Long returnTime = calendar.getTimeInMillis() / 1000;
            // The end of day is the next midnight minus one second. On a day without a clock
            // change that is from + 86399, so a single-day range covers the whole day.
            if (type == 1) {
                // if 'to'
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                returnTime = calendar.getTimeInMillis() / 1000;
                // remove 1 sec
                returnTime--;
            }
            return returnTime;
        }
        skipDeleteProcess = Boolean.TRUE;
        return null;
    }

    private void printInvalid() throws IOException {
        skipDeleteProcess = Boolean.TRUE;
        LOGGER.log(Level.INFO, " Invalid parameters! :: delete category data ");
        ioHandle().print("\n  Invalid parameters!\n");
        printUsage();
    }

    private void printUsage() throws IOException {
        ioHandle().print("\n  Usage :\n\tdatastore database delete fileaudit data debug -table [<category table>] -from [<from>] -to [<to>] -condition [<condition>]");
        ioHandle().print("\n\t  Arguments :");
        ioHandle().print("\n\t\t  data                     ---- delete data in live tables");
        ioHandle().print("\n\t\t  debug                    ---- optional    ----    For enabling debugging logs.");
        ioHandle().print("\n\t\t  -table <category table>  ---- Table prefix of the category");
        ioHandle().print("\n\t\t  -from <from>             ---- <date>:<month>:<year>");
        ioHandle().print("\n\t\t  -to <to>                 ---- <date>:<month>:<year>");
        ioHandle().print("\n\t\t  -condition <condition>   ---- optional    ----    Sql condition. Include Round brackets ' ( ' and ' ) ' if condition includes space. Multiple ' ( ' and ' ) ' in condition may cause unexpected behaviour.");
        ioHandle().print("\n\t  Exmaple :");
        ioHandle().print("\n\t\t  datastore database delete fileaudit data -table FapAuditReport -from 23:02:2018 -to 20:03:2018");
        ioHandle().print("\n\t\t  datastore database delete fileaudit data debug -table FapAuditReport -from 23:02:2018 -to 20:03:2018");
        ioHandle().print("\n\t\t  datastore database delete fileaudit data -table FapAuditReport -from 23:02:2018 -to 20:03:2018 -condition ACTION_ID=5");
        ioHandle().print("\n\t\t  datastore database delete fileaudit data -table FapAuditReport -from 23:02:2018 -to 20:03:2018 -condition ( ACTION_ID = 5 AND  ACTION_ID = 4 )\n\n");
    }

    /**
     * Needs at least six tokens, because setParams starts reading options at index 5. In
     * "datastore database delete fileaudit data -table X", tokens 0 to 4 are the command path, so
     * at least one option token must follow.
     */
    private void processCategory(String[] cmdStr) {
        int cmdLen = cmdStr.length;
        try {
            if (6 > cmdLen) {
                printInvalid();
                return;
            }
            setParams(cmdStr);
            if (skipDeleteProcess) {
                LOGGER.log(Level.INFO, " delete category data :: Process cancelled due to invalid input");
                ioHandle().print("\n\t  Deleting Process cancelled due to invalid input\n\n");
            } else {
                confirmToProceed();
            }
            // This is checked again after the prompt, because confirmToProceed can set the flag
            // when the operator answers no.
            if (!skipDeleteProcess) {
                deleteCategory();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void recoverMSSQLSpace(String tableName) {
        StringBuilder reIndex = new StringBuilder("DBCC DBREINDEX(").append(tableName).append(",' ',90)");
        logQueryExecution("DBCC DBREINDEX", reIndex.toString());
        QueryUtil.executeSingleQuery("DBCC DBREINDEX", reIndex.toString());
    }

    private void recoverPGSQLSpace(String tableName) {
        String zeroDamagedPageOn = "SET zero_damaged_pages = on;";
        StringBuilder reIndex = new StringBuilder("REINDEX TABLE ").append(tableName).append(";");
        StringBuilder vaccum = new StringBuilder("VACUUM FULL ").append(tableName).append(";");
        String zeroDamagedPageOff = "SET zero_damaged_pages = off;";

        logQueryExecution("zero_damaged_pages on", zeroDamagedPageOn);
        QueryUtil.executeSingleQuery("zero_damaged_pages on", zeroDamagedPageOn);
        logQueryExecution("REINDEX damaged_table", reIndex.toString());
        QueryUtil.executeSingleQuery("REINDEX damaged_table", reIndex.toString());
        logQueryExecution("VACUUM damaged_table", vaccum.toString());
        QueryUtil.executeSingleQuery("VACUUM damaged_table", vaccum.toString());
        logQueryExecution("zero_damaged_pages off", zeroDamagedPageOff);
        QueryUtil.executeSingleQuery("zero_damaged_pages off", zeroDamagedPageOff);
    }

    private void recoverSpace(String tableName) {
        if (dbType.equals("postgres")) {
            recoverPGSQLSpace(tableName);
        } else if (dbType.equals("mssql")) {
            recoverMSSQLSpace(tableName);
        }
    }

    /**
     * Reads the options from index 5 onward into the fields. Each flag consumes the token that
     * follows it. The loop stops as soon as the skip flag is set, and the date checks run after
     * the loop.
     */
    private void setParams(String[] cmdStr) throws IOException {
        for (int i = 5; i < cmdStr.length; i++) {
            if (skipDeleteProcess) {
                break;
            }
            LOGGER.log(logLevel, " delete category data :: parsing command = {0}", cmdStr[i]);
            switch (cmdStr[i]) {
                case "-table":
                    // The index is moved onto the value here, and the for loop's own increment
                    // then moves past it.
                    i++;
                    categoryName = cmdStr[i];
                    break;
                case "-from":
                    i++;
                    from = parseData(cmdStr[i], 0);
                    break;
                case "-to":
                    i++;
                    to = parseData(cmdStr[i], 1);
                    break;
                case "-condition":
                    i++;
                    // A condition starting with "(" spans several tokens, which are joined with
                    // spaces until a token ending in ")" is reached. For example, the tokens "(",
                    // "A", "=", "5", ")" give "( A = 5 )", and the loop's increment then moves
                    // past ")".
                    if (cmdStr[i].startsWith("(")) {
                        StringBuilder conditionStrBldr = new StringBuilder();
                        boolean conditionEnds = false;
                        while ((!conditionEnds) && (i < cmdStr.length)) {
                            conditionStrBldr.append(cmdStr[i]).append(" ");
                            i++;
                            if (cmdStr[i].endsWith(")")) {
                                conditionStrBldr.append(cmdStr[i]);
                                conditionEnds = true;
                            } else {
                                continue;
                            }
                        }
                        conditionStr = validateCondition(conditionStrBldr.toString());
                        break;
                    } else {
                        conditionStr = validateCondition(cmdStr[i]);
                        break;
                    }
                case "debug":
                    logLevel = Level.INFO;
                    break;
                default:
                    // An unknown token sets the skip flag through printInvalid, and that stops the
                    // loop on its next pass.
                    printInvalid();
                    break;
            }
        }
        // Fails if either date is missing or unparsable, or if from comes after to. An equal from
        // and to is allowed. The extra message is printed only when both dates are present but in
        // the wrong order.
        if (from == null || to == null || from > to) {
            LOGGER.log(Level.INFO, " delete category data :: Invalid from or to");
            ioHandle().print("\n  Invalid 'from' date or 'to' date\n");
            if (from != null && to != null && from > to) {
                LOGGER.log(Level.INFO, " delete category data :: 'from' date must be smaller than 'to' date");
                ioHandle().print("\n 'from' date must be smaller than 'to' date\n");
            }
            skipDeleteProcess = Boolean.TRUE;
        }
        if (!skipDeleteProcess) {
            LOGGER.log(Level.INFO, " delete category data :: categoryName = {0}", categoryName);
            LOGGER.log(Level.INFO, " delete category data :: from = {0}", from);
            LOGGER.log(Level.INFO, " delete category data :: to = {0}", to);
            LOGGER.log(Level.INFO, " delete category data :: condition = {0}", conditionStr);
        }
    }

    /**
     * Writes the new time and ID bounds into the DspMetaTable row whose LOOKUP_TABLENAME equals
     * the given table.
     */
    private void updateMetaTable(String tableName, Long startTime, Long endTime, Long startIndex, Long endIndex) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl("DspMetaTable");
        Criteria crit = new Criteria(Column.getColumn("DspMetaTable", "LOOKUP_TABLENAME"), tableName, 0);
        updateQuery.setCriteria(crit);
        updateQuery.setUpdateColumn("START_TIME", startTime);
        updateQuery.setUpdateColumn("END_TIME", endTime);
        updateQuery.setUpdateColumn("START_INDEX", startIndex);
        updateQuery.setUpdateColumn("END_INDEX", endIndex);
        LOGGER.log(logLevel, " delete category data :: updateQuery = {0}", updateQuery);
        CommonUtil.getPersistence().update(updateQuery);
    }

    /**
     * Re-reads the lowest and highest TIME_GENERATED and UNIQUE_ID left in the table and stores
     * them in metadata. It uses its own connection, which the finally block closes whether or not
     * the query succeeds.
     */
    private void updateMinMax(String tableName) {
        String selectQuery = MIN_MAX_SELECT_QUERY_PREFIX.replace("<table_name>", tableName);
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            statement = connection.createStatement();
            logQueryExecution("Get Start End Values", selectQuery);
            resultSet = QueryUtil.executeQuery("Get Start End Values", statement, selectQuery);
            if (resultSet.next()) {
                // On an emptied table, MIN and MAX return SQL NULL, and JDBC getLong turns NULL
                // into 0. In that case all four stored bounds become 0.
                Long startTime = resultSet.getLong("START_TIME");
                Long endTime = resultSet.getLong("END_TIME");
                Long startIndex = resultSet.getLong("START_INDEX");
                Long endIndex = resultSet.getLong("END_INDEX");
                updateMetaTable(tableName, startTime, endTime, startIndex, endIndex);
            } else {
                // This branch runs only if the aggregate query returns no row at all; the table is
                // then dropped along with its metadata row.
                dropTable(tableName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            QueryUtil.close(resultSet, statement, connection);
        }
    }

    /**
     * Returns null and sets the skip flag if the text contains any of the listed keywords, each
     * followed by a space. Otherwise it returns the text in parentheses, for example "ACTION_ID=5"
     * becomes "( ACTION_ID=5 )", so that the AND in deleteData takes the whole condition as one
     * term.
     */
    private String validateCondition(String conditionStr) {
        String condition = null;
        // If condition contains any other operation it very dangerous
        if ((conditionStr.contains("SELECT ")) || (conditionStr.contains("UPDATE ")) || (conditionStr.contains("INSERT "))) {
            // Data Manipulation Language
            LOGGER.log(logLevel, " delete category data :: condition contains \"Data Manipulation Language\"");
            condition = null;
            skipDeleteProcess = Boolean.TRUE;
        } else if ((conditionStr.contains("CREATE ")) || (conditionStr.contains("ALTER ")) || (conditionStr.contains("DROP "))) {
            // Data Definition Language
            LOGGER.log(logLevel, " delete category data :: condition contains \"Data Definition Language\"");
            condition = null;
            skipDeleteProcess = Boolean.TRUE;
        } else if ((conditionStr.contains("GRANT ")) || (conditionStr.contains("REVOKE "))) {
            // Data Control Language
            LOGGER.log(logLevel, " delete category data :: condition contains \"Data Control Language\"");
            condition = null;
            skipDeleteProcess = Boolean.TRUE;
        } else if ((conditionStr.contains("COMMIT ")) || (conditionStr.contains("ROLLBACK "))) {
            // Transactional Control Language
            LOGGER.log(logLevel, " delete category data :: condition contains \"Transactional Control Language\"");
            condition = null;
            skipDeleteProcess = Boolean.TRUE;
        } else {
            condition = "( " + conditionStr + " )";
        }
        return condition;
    }

    /**
     * This child's ID is the parent ID with the character '1' appended. It only prints the help
     * text.
     */
    public final Command usage = new LeafCommand(getCmdId() + '1', USAGE, "Usage of \"delete category\" command") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            printUsage();
        }

    };

    /**
     * This child's ID is the parent ID with '2' appended. It runs the whole parse, confirm and
     * delete sequence for one invocation.
     */
    public final Command data = new LeafCommand(getCmdId() + '2', DATA, "Delete Category Based Data -> Take backup or snapshot of db to avoid data loss") {
        @Override
        public void process(String[] cmdStr, int processIndex) throws Exception {
            dbType = CommonUtil.getDBServerName();
            // These fields are cleared on every run so that values from an earlier invocation of
            // the same object do not carry into this one.
            categoryName = null;
            conditionStr = null;
            from = null;
            skipDeleteProcess = Boolean.FALSE;
            to = null;
            processCategory(cmdStr);
        }
    };
}
