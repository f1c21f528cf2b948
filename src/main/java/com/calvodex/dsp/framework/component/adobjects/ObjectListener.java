/*
 * Collects directory objects from one or more sources for a report, turns each object's attribute
 * properties into table rows keyed by a GUID column, and hands them to the shared DBQueue under a
 * report generation id. executeTask creates the generation record, starts the inner Action thread,
 * and polls until completedAction marks the run finished. Action calls the subclass's doAction for
 * each source, and results come back through addRow(Properties), which applies the object limit
 * and counts results. Afterwards, certain report ids trigger a pass that flags stored objects
 * missing from this run as deleted. getRows and getModifyRows read stored results back by
 * generation id. Fields such as generationId, sourceID, guidList and the counters are shared
 * between the caller thread and the Action thread.
 */
package com.calvodex.dsp.framework.component.adobjects;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.component.source.DspSourceType;
import com.calvodex.dsp.framework.objects.source.DspSource;
import com.calvodex.dsp.framework.objects.source.WorkgroupSource;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.fap.common.server.DBQueue;
import com.calvodex.fap.common.server.model.NativeListener;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.json.JSONObject;

public abstract class ObjectListener implements NativeListener, ObjectUpdateTask {
    protected static Logger reportLogger = Logger.getLogger("ReportLogger");
    boolean data_available = true;
    protected Integer reportId = null;
    protected Long generationId = null;
    /**
     * Defaults to 1 until init(HttpServletRequest, Row) replaces it with the login id held in the
     * session.
     */
    protected Long loginId = new Long(1);
    protected PrintWriter out = null;
    /**
     * True while no task is running. executeTask clears it and completedAction sets it again;
     * stop() and executeTask both poll it.
     */
    protected boolean isCompleted = true;
    /**
     * Cleared by stop(), by completedAction, by addRow when the object limit is reached, and by
     * addRow when noOfObjects is null. isCompleted() returns its negation.
     */
    protected boolean continueAction = true;
    protected long sleepMillis = 700;
    private ArrayList updateList = null;
    protected DBQueue queue = null;
    protected String baseTableName = null;
    protected String resultTableName = null;
    protected Long sourceID = null;
    protected String onClickText = null;
    protected ArrayList guidList = null;
    protected String desc = "";
    protected boolean updateDetails = true;
    /**
     * "unlimited" (any case) disables the object limit, a numeric string caps totalCount, and null
     * makes addRow(Properties) stop the run on its first call.
     */
    protected String noOfObjects = null;
    /**
     * When null, every configured attribute is mapped in addRow. Otherwise only attributes whose
     * LDAP name appears in this list are mapped.
     */
    protected ArrayList toBeExecutedAttributeList = null;
    protected String title = "fap.ObjectListener.Active_Directory_Reports";
    protected Long categoryId = new Long(1003);
    /**
     * Column that links the base table, the attribute tables and the result rows, and the key
     * column that getRows joins on.
     */
    protected String tableKey = "OBJECT_GUID";
    /**
     * Property names tried in order by getGuid to find an object's key value. Both default to the
     * same name.
     */
    protected String attrKey = "objectGUID";
    protected String attrKey2 = "objectGUID";
    protected int[] mgmtIds = new int[]{1004, 1144, 1143, 1006};
    protected Long mgmtGenerationId = null;
    protected String mgmtResultTableName = null;
    /**
     * Stays at -1 until an Action run starts, which sets it to 0.
     */
    protected int updatedCount = -1;
    protected int totalCount = 0;
    protected String errorMessage = null;
    private static char[] spec = new char[]{'\\', '\'', '&'};
    protected String[] cks = null;

    /**
     * Called by Action for domain sources with the source id, the Action's login id, the attribute
     * list and the listener. executeTask passes this instance as the listener, so results can
     * reach addRow(Properties).
     */
    protected abstract void doAction(Long l, Long l2, ArrayList arrayList, NativeListener nativeListener) throws Exception;

    /**
     * Called by Action with either the server JSON object given to executeTask or a workgroup
     * source's credential.
     */
    protected abstract void doAction(JSONObject jSONObject, NativeListener nativeListener) throws Exception;

    protected abstract void checkAttributeList(ArrayList arrayList);

    /**
     * Starts without an object limit and binds to the process-wide DBQueue instance used for every
     * generation.
     */
    public ObjectListener() {
        this.updateList = new ArrayList();
        this.guidList = new ArrayList();
        this.noOfObjects = "unlimited";
        this.queue = DBQueue.getInstance();
    }

    /**
     * Replaces desc with the localized domain-report text, discarding any description built
     * earlier.
     */
    public void getDescription() {
        this.desc = ResourceBundleMgr.getInstance().getBundle().getString("fap.ObjectListener.Report_generated_for_the_Domains");
    }

    public Long getCategoryId() {
        return this.categoryId;
    }

    /**
     * Copies the report's table names, id, on-click template and display name from its definition
     * row. The name overwrites the default title key.
     */
    @Override
    public void init(Row row) {
        this.baseTableName = (String) row.get("BASE_TABLE_NAME");
        this.resultTableName = (String) row.get("RESULT_TABLE_NAME");
        this.reportId = (Integer) row.get("REPORT_ID");
        this.onClickText = (String) row.get("ONCLICK_TEXT");
        this.title = (String) row.get("REPORT_NAME");
    }

    @Override
    public void shutDownQueue() {
    }

    /**
     * The row must be read before setGenerationId runs, because its fallback lookup uses reportId.
     */
    public void init(HttpServletRequest request, Row row) {
        reportLogger.log(Level.INFO, "REPORT QUEUE INITIALIZATION... ");
        // HttpServletRequest.getSession() creates a session when none exists, so the session
        // lookup in setGenerationId has one to read.
        request.getSession();
        this.baseTableName = (String) row.get("BASE_TABLE_NAME");
        this.resultTableName = (String) row.get("RESULT_TABLE_NAME");
        this.reportId = (Integer) row.get("REPORT_ID");
        this.onClickText = (String) row.get("ONCLICK_TEXT");
        this.title = (String) row.get("REPORT_NAME");
        setGenerationId(request);
    }

    /**
     * Action passes these values to queue.registerForUpdation. generationId is read when
     * Action.run starts, so executeTask assigns it before starting the thread.
     */
    public Hashtable getQueueProps() {
        Hashtable queueProps = new Hashtable();
        queueProps.put("baseTableName", this.baseTableName);
        queueProps.put("resultTableName", this.resultTableName);
        queueProps.put("generationId", this.generationId);
        queueProps.put("resultHandling", "add");
        return queueProps;
    }

    /**
     * An explicit generationId parameter wins. A value that cannot be parsed as a long, such as
     * "abc", leaves generationId null. With no parameter, the most recent generation for this
     * report and login is looked up.
     */
    public void setGenerationId(HttpServletRequest request) {
        HttpSession session = request.getSession();
        this.loginId = (Long) session.getAttribute("FAP_SESSION_LOGIN_ID");
        String genidS = request.getParameter("generationId");
        reportLogger.log(Level.INFO, "Generation Id Str : " + genidS);
        if (genidS != null) {
            try {
                this.generationId = new Long(genidS);
            } catch (Exception e) {
                e.printStackTrace();
                this.generationId = null;
                reportLogger.log(Level.INFO, "Generation Id set to null : " + genidS);
            }
        } else {
            this.generationId = ObjectUpdateHandler.getRecentlyGeneratedReports(this.reportId, this.loginId);
            reportLogger.log(Level.INFO, "Recently Generated Id : " + this.generationId);
        }
    }

    public void setGenerationId(Long id) {
        this.generationId = id;
    }

    public void setWriter(PrintWriter writer) {
        this.out = writer;
    }

    @Override
    public Long getGenerationId() {
        return this.generationId;
    }

    /**
     * Subclasses can override this to format a column value for display. The base version returns
     * toString(). fillResult and getModifyRows only call it with non-null values.
     */
    public String getUICustomizedValues(Integer attributeId, Object columnValue) {
        String returnValue = null;
        returnValue = columnValue.toString();
        return returnValue;
    }

    /**
     * Builds the rows for one object. Each attribute table of the report gets one row for
     * single-valued attributes, plus one row per value position for relational attributes, and
     * every row is stamped with the key column.
     */
    public void addRow(Properties properties, String guid, Hashtable tableRowMap, Hashtable relationalTableRowMap, Hashtable uiValues) {
        ArrayList values = null;
        ArrayList tableNames = ObjectAttributeHandler.getInstance().getTableNames(this.reportId);
        // Moves the base table to the front so it is processed first. For example, [A, BASE, C]
        // becomes [BASE, A, C]. An index of 0 or -1 leaves the list unchanged.
        int index = tableNames.indexOf(this.baseTableName);
        if (index > 0) {
            tableNames.remove(index);
            tableNames.add(0, this.baseTableName);
        }
        for (int i = 0; i < tableNames.size(); i++) {
            String tableName = (String) tableNames.get(i);
            ArrayList attributeList = ObjectAttributeHandler.getInstance().getAttributes(tableName, this.reportId);
            ArrayList rowList = new ArrayList();
            Row row = null;
            Integer relType = null;
            ArrayList rowListMultiValues = new ArrayList();
            for (int j = 0; j < attributeList.size(); j++) {
                Properties attributeProperties = (Properties) attributeList.get(j);
                String ldapAttrName = (String) attributeProperties.get("ATTRIB_LDAP_NAME");
                String columnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
                Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                relType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                if (this.toBeExecutedAttributeList == null || this.toBeExecutedAttributeList.contains(ldapAttrName)) {
                    values = (ArrayList) properties.get(ldapAttrName);
                    // The value list used below comes from getDBCustomizedValues, which receives
                    // the current sourceID. Action therefore sets sourceID before results arrive.
                    values = ObjectUpdateUtil.getDBCustomizedValues(this.sourceID, columnName, ldapAttrName, properties);
                    // RELATIONAL_TYPE must be present on every attribute, because equals is called
                    // on it directly.
                    if (relType.equals(new Integer(1))) {
                        if (values == null || values.isEmpty()) {
                            if (row == null) {
                                row = new Row(tableName);
                            }
                            // A relational attribute with no values does not create extra rows. It
                            // writes "-" into the table's single row instead.
                            row.set(columnName, "-");
                        } else {
                            // one row per value of a multi-valued attribute
                            for (int v = 0; v < values.size(); v++) {
                                String value = (String) values.get(v);
                                Row multiRow;
                                // Rows are shared by value position across attributes. If X has
                                // values [a, b] and Y has [c], the result is row0 {X=a, Y=c} and
                                // row1 {X=b}, and both rows carry the key.
                                if (rowListMultiValues.size() > v) {
                                    multiRow = (Row) rowListMultiValues.get(v);
                                } else {
                                    multiRow = new Row(tableName);
                                    rowListMultiValues.add(v, multiRow);
                                }
                                multiRow.set(columnName, value);
                                multiRow.set(this.tableKey, guid);
                            }
                        }
                    } else if (values == null || values.isEmpty()) {
                        if (row == null) {
                            row = new Row(tableName);
                        }
                        // Missing or empty single-valued attributes are stored as "-" so the
                        // column is still written.
                        row.set(columnName, "-");
                    } else {
                        if (row == null) {
                            row = new Row(tableName);
                        }
                        // Only the first value of a single-valued attribute is stored.
                        row.set(columnName, values.get(0));
                    }
                }
            }
            if (row != null) {
                row.set(this.tableKey, guid);
                rowList.add(row);
            }
            if (rowListMultiValues.size() > 0) {
                rowList.addAll(rowListMultiValues);
            }
            // relType holds the type of the table's last processed attribute, and that decides the
            // map. With type 0 the list goes into tableRowMap even when empty. Otherwise the list
            // goes into relationalTableRowMap only if it has rows.
            if (relType != null && relType.equals(new Integer(0))) {
                tableRowMap.put(tableName, rowList);
            } else if (rowList.size() > 0) {
                relationalTableRowMap.put(tableName, rowList);
            }
        }
    }

    /**
     * Returns the first value under attrKey, or under attrKey2 when attrKey is absent. Returns
     * null and logs the properties when neither is present.
     */
    protected String getGuid(Properties properties) {
        ArrayList ret = (ArrayList) properties.get(this.attrKey);
        if (ret == null) {
            ret = (ArrayList) properties.get(this.attrKey2);
        }
        if (ret == null) {
            reportLogger.log(Level.INFO, properties.toString());
            return null;
        }
        return (String) ret.get(0);
    }

    /**
     * Callback for each object returned by doAction. Limit checks run before the object is
     * counted.
     */
    @Override
    public void addRow(Properties p) {
        reportLogger.log(Level.INFO, "RESULT FROM NATIVE Prop Count" + p.size());
        if (this.noOfObjects == null) {
            this.continueAction = false;
            return;
        }
        // With noOfObjects "50", the 51st call waits for the queue to drain, clears continueAction
        // and drops that object. A non-numeric value throws inside the try before the comparison,
        // so no limit is applied.
        if (!this.noOfObjects.equalsIgnoreCase("unlimited")) {
            int count = 100;
            try {
                count = Integer.parseInt(this.noOfObjects);
                if (this.totalCount >= count) {
                    updateQueue();
                    this.continueAction = false;
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            String guid = getGuid(p);
            reportLogger.log(Level.FINE, "The Guid value is   : " + guid);
            // Objects without a key are skipped and are not counted toward the limit.
            if (guid == null) {
                reportLogger.log(Level.FINE, "SID is NULL for the Properties : " + p);
                return;
            }
            // The count is incremented before the rows are built, so an object whose row building
            // throws still counts toward the limit.
            this.totalCount++;
            Hashtable tableRowMap = new Hashtable();
            Hashtable relationalTableRowMap = new Hashtable();
            addRow(p, guid, tableRowMap, relationalTableRowMap, new Hashtable());
            this.queue.add(this.generationId, guid, tableRowMap, relationalTableRowMap);
            // guidList holds each key once. checkserverisdeleted uses it to tell which stored
            // objects were seen in this run.
            if (!this.guidList.contains(guid)) {
                this.guidList.add(guid);
            }
        } catch (Exception e2) {
            reportLogger.fine(p.toString());
            e2.printStackTrace();
        }
    }

    /**
     * Appends the display names of the domains to the instance field desc and returns it, rather
     * than returning the local string. A null array returns "" and leaves desc untouched.
     */
    protected String getDescription(String[] domains, Hashtable dnDomainNames) {
        String description = "";
        if (domains == null) {
            return description;
        }
        for (int i = 0; i < domains.length; i++) {
            // The separator is added for every entry after the first, even when the entry itself
            // is empty and skipped. For example, ["a", "", "b"] appends "A, , B".
            if (i != 0) {
                this.desc += ", ";
            }
            String ret = domains[i];
            if (!ret.equalsIgnoreCase("")) {
                this.desc += dnDomainNames.get(ret);
            }
        }
        return this.desc;
    }

    /**
     * Collects the distinct LDAP attribute names of every table of the report. Action passes them
     * to doAction as the attributes to fetch.
     */
    public ArrayList getAttributeList() {
        ArrayList attributeList = new ArrayList();
        ArrayList tableNames = ObjectAttributeHandler.getInstance().getTableNames(this.reportId);
        for (int i = 0; i < tableNames.size(); i++) {
            ArrayList attributes = ObjectAttributeHandler.getInstance().getAttributes((String) tableNames.get(i), this.reportId);
            for (int j = 0; j < attributes.size(); j++) {
                Properties p = (Properties) attributes.get(j);
                if (!attributeList.contains(p.get("ATTRIB_LDAP_NAME"))) {
                    attributeList.add(p.get("ATTRIB_LDAP_NAME"));
                }
            }
        }
        // objectSID is appended without a duplicate check. objectGUID is added only if no table
        // already lists it.
        attributeList.add("objectSID");
        if (!attributeList.contains("objectGUID")) {
            attributeList.add("objectGUID");
        }
        return attributeList;
    }

    /**
     * Blocks the calling thread until the queue reports this generation as written, polling every
     * 100 ms with no time limit. Does nothing when updateDetails is false.
     */
    protected void updateQueue() {
        if (this.updateDetails) {
            while (this.queue != null && !this.queue.isCompleted(this.generationId)) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Waits for queued rows first, so the generation record is updated with status 1 and
     * deregistered from the queue only after its rows are stored.
     */
    protected void completedAction() {
        if (this.updateDetails) {
            reportLogger.log(Level.INFO, "Receiving Completed Action");
            updateQueue();
            reportLogger.log(Level.INFO, "Updating Completed Action");
            ObjectUpdateHandler.updateReportGenerationDetails(this.generationId, new Integer(1), this.desc, this.loginId);
            this.queue.deRegister(this.generationId);
        }
        // Setting isCompleted ends the wait loops in executeTask and stop().
        this.isCompleted = true;
        this.continueAction = false;
    }

    /**
     * Requests the run to end, then waits for the Action thread to finish. Returns at once when no
     * task is running, since isCompleted starts true.
     */
    public void stop(HttpServletRequest request) {
        reportLogger.log(Level.INFO, "Receiving Stop Action");
        this.continueAction = false;
        while (!this.isCompleted) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isCompleted() {
        return !this.continueAction;
    }

    public boolean isListenerCompleted() {
        return this.isCompleted;
    }

    /**
     * Reads results of the current generation from resultTableName.
     */
    public ArrayList getRows(ArrayList attributeList, Properties orderColumnProps, boolean ascending, int start, int count, Hashtable multipleValuesSids, Criteria extraCrit) {
        return getRows(this.generationId, this.resultTableName, attributeList, orderColumnProps, ascending, start, count, multipleValuesSids, extraCrit);
    }

    /**
     * Selects the non-relational attribute columns and on-click columns of one generation, joining
     * tableName to each attribute table on tableKey. Returns one Hashtable per row, keyed by
     * attribute id plus tableKey. Returns null if the query fails before the result list is
     * created.
     */
    public ArrayList getRows(Long genId, String tableName, ArrayList attributeList, Properties orderColumnProps, boolean ascending, int start, int count, Hashtable multipleValuesSids, Criteria extraCrit) {
        Connection conn = null;
        ArrayList returnList = null;
        try {
            ArrayList columnList = new ArrayList();
            Table table = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            ArrayList tableNames = new ArrayList();
            boolean hasRelationTypeAttr = false;
            for (int i = 0; i < attributeList.size(); i++) {
                Properties prop = (Properties) attributeList.get(i);
                Integer relType = (Integer) prop.get("RELATIONAL_TYPE");
                // Relational attributes add no column. They only make each returned key get an
                // entry in multipleValuesSids.
                if (relType.equals(new Integer(1))) {
                    hasRelationTypeAttr = true;
                } else {
                    String tName = prop.getProperty("TABLE_NAME");
                    columnList.add(Column.getColumn(tName, prop.getProperty("ATTRIB_COLUMN_NAME")));
                    if (!tableNames.contains(tName)) {
                        tableNames.add(tName);
                    }
                }
            }
            ArrayList onClickAttributeList = getOnClickTextAttributes();
            for (int i = 0; onClickAttributeList != null && i < onClickAttributeList.size(); i++) {
                Properties prop2 = (Properties) onClickAttributeList.get(i);
                String tName2 = prop2.getProperty("TABLE_NAME");
                columnList.add(Column.getColumn(tName2, prop2.getProperty("ATTRIB_COLUMN_NAME")));
                if (!tableNames.contains(tName2)) {
                    tableNames.add(tName2);
                }
            }
            for (int i = 0; i < tableNames.size(); i++) {
                Join join = new Join(table, Table.getTable((String) tableNames.get(i)), new String[]{this.tableKey}, new String[]{this.tableKey}, 1);
                query.addJoin(join);
            }
            query.addSelectColumns(columnList);
            // The key column is added after all other columns, so its 1-based position is
            // columnList.size() + 1. With 3 columns, the key is read from position 4.
            query.addSelectColumn(Column.getColumn(tableName, this.tableKey));
            Criteria crit = new Criteria(Column.getColumn(tableName, "REPORT_GENERATION_ID"), genId, 0);
            if (extraCrit != null) {
                crit = crit.and(extraCrit);
            }
            query.setCriteria(crit);
            // A start of -1 returns every matching row. Otherwise Range(start, count) pages the
            // result.
            if (start != -1) {
                query.setRange(new Range(start, count));
            }
            // Sorting is applied only when the order properties name a table.
            if (!(orderColumnProps == null || orderColumnProps.getProperty("TABLE_NAME") == null)) {
                query.addSortColumn(new SortColumn(Column.getColumn(orderColumnProps.getProperty("TABLE_NAME"), orderColumnProps.getProperty("ATTRIB_COLUMN_NAME")), ascending));
            }
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            DataSet ds = relapi.executeQuery(query, conn);
            returnList = new ArrayList();
            while (ds.next()) {
                Hashtable result = new Hashtable();
                fillResult(ds, result, attributeList);
                fillResult(ds, result, onClickAttributeList);
                String guid = (String) ds.getValue(columnList.size() + 1);
                if (guid != null) {
                    result.put(this.tableKey, guid);
                }
                if (hasRelationTypeAttr) {
                    // An empty Hashtable is put as a placeholder per row key, for callers to fill
                    // with relational values.
                    multipleValuesSids.put(guid, new Hashtable());
                }
                returnList.add(result);
            }
            ds.close();
        } catch (Exception e) {
            // Errors are printed and not rethrown, so the caller gets null or the rows read before
            // the failure. The connection is still closed in finally.
            e.printStackTrace();
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
        return returnList;
    }

    /**
     * Copies each non-null, non-relational column value into result under its attribute id,
     * formatted by getUICustomizedValues. A failure on one attribute is printed and the rest are
     * still read.
     */
    private void fillResult(DataSet ds, Hashtable result, ArrayList attributeList) {
        for (int i = 0; attributeList != null && i < attributeList.size(); i++) {
            try {
                Properties prop = (Properties) attributeList.get(i);
                Integer relType = (Integer) prop.get("RELATIONAL_TYPE");
                if (!relType.equals(new Integer(1))) {
                    String columnName = prop.getProperty("ATTRIB_COLUMN_NAME");
                    Integer attributeId = (Integer) prop.get("ATTRIB_ID");
                    if (ds.getValue(columnName) != null) {
                        Object ret = ds.getValue(columnName);
                        result.put(attributeId, getUICustomizedValues(attributeId, ret));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // onClickText holds entries of the form {attributeId,tableName,columnName}
    private ArrayList getOnClickTextAttributes() {
        // Each entry needs at least three comma-separated parts, and extra parts are ignored.
        // "{12,T,COL}" yields ATTRIB_ID 12, TABLE_NAME T and ATTRIB_COLUMN_NAME COL. Entries are
        // marked RELATIONAL_TYPE 0 so fillResult reads them as plain columns.
        if (this.onClickText == null || this.onClickText.equalsIgnoreCase("")) {
            return null;
        }
        ArrayList onClickAttributeList = new ArrayList();
        int from = 0;
        int st = -1;
        while ((st = this.onClickText.indexOf("{", from)) != -1) {
            // The next search for "{" starts at the closing brace just found, so entries are
            // parsed left to right.
            from = this.onClickText.indexOf("}", st);
            String idString = this.onClickText.substring(st + 1, from);
            StringTokenizer idToken = new StringTokenizer(idString, ",");
            Properties p = new Properties();
            p.put("ATTRIB_ID", new Integer(idToken.nextToken()));
            p.put("TABLE_NAME", idToken.nextToken());
            p.put("ATTRIB_COLUMN_NAME", idToken.nextToken());
            p.put("RELATIONAL_TYPE", new Integer(0));
            onClickAttributeList.add(p);
        }
        return onClickAttributeList;
    }

    /**
     * Worker thread that runs the fetch for one task and calls completedAction on the enclosing
     * listener when it ends.
     */
    public class Action extends Thread {
        private ArrayList attributeList = null;
        private ArrayList containerList = null;
        private Long loginId = null;
        private NativeListener listener = null;
        private JSONObject serverObject = null;

        public Action(Long id, ArrayList list, ArrayList atributeList, NativeListener listener, JSONObject server) {
            this.loginId = id;
            this.containerList = list;
            this.serverObject = server;
            this.attributeList = atributeList;
            this.listener = listener;
        }

        /**
         * Resets per-run state, then fetches either from the single server object or from each
         * listed source in order. Each fetch registers the generation with the queue first and
         * waits for the queue to drain afterwards.
         */
        @Override
        public void run() {
            ObjectListener.this.errorMessage = null;
            ObjectListener.this.guidList = new ArrayList();
            ObjectListener.this.updatedCount = 0;
            Hashtable queueProps = ObjectListener.this.getQueueProps();
            if (this.serverObject != null) {
                try {
                    // In server mode, the first container entry is taken as the source id used by
                    // getDBCustomizedValues and the deletion check.
                    ObjectListener.this.sourceID = (Long) this.containerList.get(0);
                    ObjectListener.this.queue.registerForUpdation(ObjectListener.this.baseTableName, ObjectListener.this.generationId, queueProps);
                    ObjectListener.reportLogger.log(Level.INFO, "Getting " + this.listener + " objects for the server " + this.serverObject.optString("USER_DOMAIN_NAME"));
                    ObjectListener.this.doAction(this.serverObject, this.listener);
                    ObjectListener.this.updateQueue();
                } catch (Exception e) {
                    e.printStackTrace();
                    ObjectListener.this.errorMessage = e.getMessage();
                }
            } else {
                for (int i = 0; i < this.containerList.size(); i++) {
                    try {
                        ObjectListener.this.sourceID = (Long) this.containerList.get(i);
                        DspSource source = DspSourceManager.getInstance().getSource(ObjectListener.this.sourceID);
                        if (ObjectListener.this.sourceID != null) {
                            // Domain sources are fetched by id and workgroup sources through their
                            // credential JSON. Sources of any other type are skipped.
                            if (source.getSourceTypeId().equals(DspSourceType.DOMAIN.toValue())) {
                                ObjectListener.this.queue.registerForUpdation(ObjectListener.this.baseTableName, ObjectListener.this.generationId, queueProps);
                                ObjectListener.reportLogger.log(Level.INFO, "Getting " + this.listener + "objects from the domain " + ObjectListener.this.sourceID);
                                ObjectListener.this.doAction(ObjectListener.this.sourceID, this.loginId, this.attributeList, this.listener);
                                ObjectListener.this.updateQueue();
                            } else if (source.getSourceTypeId().equals(DspSourceType.WORKGROUP.toValue()) || source.getSourceTypeId().equals(DspSourceType.WORKGROUP_WORKSTATION.toValue())) {
                                ObjectListener.this.queue.registerForUpdation(ObjectListener.this.baseTableName, ObjectListener.this.generationId, queueProps);
                                ObjectListener.reportLogger.log(Level.INFO, "Getting " + this.listener + " objects for the server " + this.serverObject);
                                ObjectListener.this.doAction(source.getCredential(), this.listener);
                                ObjectListener.this.updateQueue();
                            }
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        ObjectListener.this.errorMessage = e2.getMessage();
                        // The first failing source stops the loop. Its message is kept so that
                        // getResultCount returns -1.
                        break;
                    }
                }
            }
            ObjectListener.reportLogger.log(Level.INFO, "Completed the Reports Count : " + ObjectListener.this.totalCount);
            // totalCount is not reset between sources, so the object limit covers the whole run.
            // Here it is cleared before completedAction releases the waiting caller.
            ObjectListener.this.updatedCount = 0;
            ObjectListener.this.totalCount = 0;
            ObjectListener.this.completedAction();
        }
    }

    /**
     * Runs a report synchronously. It creates a generation record, starts Action, and polls every
     * 200 ms until completedAction sets isCompleted. Exceptions are printed, not thrown.
     */
    @Override
    public void executeTask(ArrayList containerList, ArrayList inputParams) {
        try {
            reportLogger.log(Level.INFO, "Execute Task Started ");
            this.isCompleted = false;
            this.continueAction = true;
            Action action = null;
            if (inputParams == null || inputParams.size() <= 0) {
                // Without input parameters, containerList must be non-empty because its first
                // entry is written into the description. The Action receives login id 1, while the
                // generation record uses this.loginId.
                action = new Action(new Long(1), containerList, getAttributeList(), this, null);
                this.desc = "Report generated for the domain(s) " + containerList.get(0);
                this.generationId = ObjectUpdateHandler.addReportGenerationDetails(this.reportId, this.desc, this.loginId);
                reportLogger.log(Level.FINE, "  list is " + containerList);
            } else {
                // With input parameters, the first element must be the server JSON object, and the
                // description is left as it was.
                action = new Action(new Long(1), containerList, getAttributeList(), this, (JSONObject) inputParams.get(0));
                this.generationId = ObjectUpdateHandler.addReportGenerationDetails(this.reportId, this.desc, this.loginId);
            }
            action.start();
            while (true) {
                if (this.isCompleted) {
                    break;
                }
                try {
                    Thread.sleep(200);
                    // Report id 503 waits an extra second per polling round.
                    if (this.reportId.intValue() == 503) {
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Marks the generation with status 1 again after the run, independently of
            // completedAction.
            ObjectUpdateHandler.updateReportGenerationDetails(this.generationId, new Integer(1), this.desc, this.loginId);
            if (this.reportId.intValue() == 15 || this.reportId.intValue() == 109 || this.reportId.intValue() == 210 || this.reportId.intValue() == 701) {
                reportLogger.log(Level.INFO, "Deletion check is initiated");
                checkserverisdeleted(inputParams);
            }
            reportLogger.log(Level.INFO, "Execute Task Completed ");
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    // Flags stored objects of the current source that were not returned in this run as deleted
    private void checkserverisdeleted(ArrayList inputParams) {
        // Runs only when this run collected keys and a source is known, so a run that returned
        // nothing flags nothing.
        try {
            if (this.guidList != null && !this.guidList.isEmpty() && this.baseTableName != null && this.sourceID != null) {
                SelectQuery sq = new SelectQueryImpl(Table.getTable(this.baseTableName));
                // Limits the check to objects of the last processed source that are not already
                // flagged.
                Criteria crit = new Criteria(Column.getColumn(this.baseTableName, "SOURCE_ID"), this.sourceID, 0).and(new Criteria(Column.getColumn(this.baseTableName, "IS_DELETED"), false, 0));
                // Narrows by canonical name using the server's DOMAIN_NAME, the domain source's
                // DOMAIN_DNS_NAME, or the workgroup name.
                if (inputParams != null && inputParams.size() > 0) {
                    crit = crit.and(new Criteria(Column.getColumn(this.baseTableName, "CANONICAL_NAME"), ((JSONObject) inputParams.get(0)).optString("DOMAIN_NAME").toString(), 20));
                } else {
                    DspSource source = DspSourceManager.getInstance().getSource(this.sourceID);
                    if (!source.getClass().getSimpleName().equalsIgnoreCase("WorkgroupSource")) {
                        crit = crit.and(new Criteria(Column.getColumn(this.baseTableName, "CANONICAL_NAME"), source.getCredential().get("DOMAIN_DNS_NAME").toString(), 20));
                    } else {
                        crit = crit.and(new Criteria(Column.getColumn(this.baseTableName, "CANONICAL_NAME"), ((WorkgroupSource) source).getWorkgroupName(), 20));
                    }
                }
                TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(this.baseTableName);
                String keyName = ((String) tableDef.getPrimaryKey().getColumnList().get(0)).toString();
                sq.setCriteria(crit);
                sq.addSelectColumn(Column.getColumn(this.baseTableName, keyName));
                sq.addSelectColumn(Column.getColumn(this.baseTableName, "OBJECT_GUID"));
                boolean eof = false;
                ArrayList<String> totalDBObjectList = new ArrayList<>();
                int fromRowNo = 1;
                int pagingLimit = 5000;
                while (!eof) {
                    // Reads stored keys in pages of 5000 starting at row 1. With 12000 rows, the
                    // pages start at 1, 5001 and 10001, and the 2000-row page ends the loop. An
                    // exact multiple of 5000 costs one extra, empty page.
                    sq.setRange(new Range(fromRowNo, pagingLimit));
                    ArrayList<String> listDB = new ArrayList<>();
                    DataObject dobjDB = DBUtils.getPersistence().get(sq);
                    Iterator itrDB = dobjDB.getRows(this.baseTableName);
                    eof = dobjDB.size(this.baseTableName) == pagingLimit ? false : true;
                    while (itrDB.hasNext()) {
                        listDB.add(((Row) itrDB.next()).get("OBJECT_GUID").toString());
                    }
                    if (listDB.size() > 0) {
                        // Keeps the stored keys of this page that were not reported in this run.
                        totalDBObjectList.addAll((ArrayList) CollectionUtils.removeAll(listDB, this.guidList));
                    }
                    fromRowNo += pagingLimit;
                }
                if (totalDBObjectList.size() > 0) {
                    UpdateQuery updateQuery = new UpdateQueryImpl(this.baseTableName);
                    // The update criterion is built from the array of unseen keys.
                    updateQuery.setCriteria(new Criteria(Column.getColumn(this.baseTableName, "OBJECT_GUID"), totalDBObjectList.toArray(), 8));
                    updateQuery.setUpdateColumn("IS_DELETED", true);
                    DataAccess.update(updateQuery);
                    // A second update on the same criteria appends "-DELETED" to NAME through a
                    // CONCAT function column, so "PC01" becomes "PC01-DELETED".
                    Column adccolumns = Column.createFunction("CONCAT", new Object[]{Column.getColumn(this.baseTableName, "NAME"), "-DELETED"});
                    adccolumns.setType(1);
                    updateQuery.setUpdateColumn("NAME", adccolumns);
                    DataAccess.update(updateQuery);
                }
            }
        } catch (Exception ex) {
            // Failures are only logged at SEVERE, so executeTask still completes normally.
            reportLogger.log(Level.SEVERE, "Exception while checking the object is deleted or not - " + ex.getMessage());
        }
    }

    /**
     * Returns -1 when the last run recorded an error. Otherwise returns the stored row count of
     * the current generation in resultTableName.
     */
    @Override
    public Integer getResultCount() {
        if (this.errorMessage != null) {
            return -1;
        }
        return ObjectUpdateHandler.getSIDReportCount(this.generationId, this.resultTableName);
    }

    /**
     * Works like getRows but joins on OBJECT_GUID, has no on-click columns, takes the sort column
     * directly, and also returns the MESSAGE column of tableName for each row.
     */
    public ArrayList getModifyRows(Long genId, String tableName, ArrayList attributeList, Column orderByColumn, boolean ascending, int start, int count, Hashtable multipleValueSid, Criteria extraCrit) {
        Connection conn = null;
        ArrayList returnList = null;
        try {
            ArrayList columnList = new ArrayList();
            Table table = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            ArrayList tableNames = new ArrayList();
            boolean hasRelationTypeAttr = false;
            for (int i = 0; i < attributeList.size(); i++) {
                Properties prop = (Properties) attributeList.get(i);
                Integer relType = (Integer) prop.get("RELATIONAL_TYPE");
                if (relType.equals(new Integer(1))) {
                    hasRelationTypeAttr = true;
                } else {
                    String tName = prop.getProperty("TABLE_NAME");
                    columnList.add(Column.getColumn(tName, prop.getProperty("ATTRIB_COLUMN_NAME")));
                    if (!tableNames.contains(tName)) {
                        tableNames.add(tName);
                    }
                }
            }
            for (int i = 0; i < tableNames.size(); i++) {
                Join join = new Join(table, Table.getTable((String) tableNames.get(i)), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
                query.addJoin(join);
            }
            query.addSelectColumns(columnList);
            // The key and MESSAGE columns follow the attribute columns. With 2 attribute columns,
            // the key is read from position 3 and the message from position 4.
            query.addSelectColumn(Column.getColumn(this.baseTableName, "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(tableName, "MESSAGE"));
            Criteria crit = new Criteria(Column.getColumn(tableName, "REPORT_GENERATION_ID"), genId, 0);
            if (extraCrit != null) {
                crit = crit.and(extraCrit);
            }
            query.setCriteria(crit);
            if (start != -1) {
                query.setRange(new Range(start, count));
            }
            if (orderByColumn != null) {
                query.addSortColumn(new SortColumn(orderByColumn, ascending));
            }
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            reportLogger.log(Level.INFO, "QUERY : " + query);
            DataSet ds = relapi.executeQuery(query, conn);
            returnList = new ArrayList();
            while (ds.next()) {
                Hashtable result = new Hashtable();
                for (int i = 0; i < attributeList.size(); i++) {
                    Properties prop2 = (Properties) attributeList.get(i);
                    Integer relType2 = (Integer) prop2.get("RELATIONAL_TYPE");
                    if (relType2.equals(new Integer(1))) {
                        hasRelationTypeAttr = true;
                    } else {
                        String columnName = prop2.getProperty("ATTRIB_COLUMN_NAME");
                        Integer attributeId = (Integer) prop2.get("ATTRIB_ID");
                        if (ds.getValue(columnName) != null) {
                            Object ret3 = ds.getValue(columnName);
                            result.put(attributeId, getUICustomizedValues(attributeId, ret3));
                        }
                    }
                }
                String guid = (String) ds.getValue(columnList.size() + 1);
                String message = (String) ds.getValue(columnList.size() + 2);
                if (guid != null) {
                    result.put("OBJECT_GUID", guid);
                }
                if (message != null) {
                    result.put("MESSAGE", message);
                }
                if (hasRelationTypeAttr) {
                    // As in getRows, a placeholder Hashtable is added for each row key when a
                    // relational attribute was requested.
                    multipleValueSid.put(guid, new Hashtable());
                }
                returnList.add(result);
            }
            // The full query and result list are logged at INFO on every call.
            reportLogger.log(Level.INFO, "LIST : " + returnList);
            ds.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
        return returnList;
    }
}
