/*
 * Loads one table's stored settings by its ID, reads paging, sorting and search choices from the
 * client's JSON input, and builds the map a table view is drawn from. The constructor queries the
 * details row and its joined data-method row. getEmberTableDataFormat then loads the class named
 * in that row through its static getInstance, hands this object to its getCount and getData, and
 * passes the results to constructTableFormat. Column config, data actions and table methods are
 * fetched lazily and cached per instance.
 */
package com.calvodex.dsp.framework.objects.embertable;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class EmberTable {

    private static Logger logger = Logger.getLogger(EmberTable.class.getName());
    private static final String GET_INSTANCE_METHOD = "getInstance";
    private Row tableInfoRow = null;
    /**
     * Joined row that holds CLASS_NAME and TABLE_TYPE; it stays null if the query fails, and
     * getEmberTableDataFormat then returns null.
     */
    private Row tableMethodRow = null;
    private JSONObject clientInput = null;
    private Range range = null;
    /**
     * Cache for getTableConfigList; the first successful fetch is reused, whatever selection type
     * later calls pass.
     */
    private ArrayList<HashMap<String, Object>> tableConfigList = null;
    private HashMap<String, Object> dataActionList;
    private HashMap<String, Object> tableMethodList;
    /**
     * Set only in getEmberTableDataFormat, after getCount succeeds; it stays 0 if getCount throws.
     */
    private int countVal = 0;

    public EmberTable(Long tableID) {
    }

    /**
     * Errors while loading the table are logged, not thrown, so the object is still built, and
     * later getters read from an empty row or null.
     */
    public EmberTable(Long tableID, JSONObject clientInput) {
        this.clientInput = clientInput;
        try {
            getTableInfo(tableID);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "error while initialising ember table", e);
        }
    }

    public JSONObject getClientInput() {
        return clientInput;
    }

    /**
     * Reads the current user's credential on every call; nothing is cached.
     */
    public Long getUserId() {
        return AuthUtil.getUserCredential().getUserId();
    }

    public int getCountVal() {
        return countVal;
    }

    private void setCountVal(int countVal) {
        this.countVal = countVal;
    }

    public Row getTableInfoRow() {
        return tableInfoRow;
    }

    public Criteria getSearchCriteria(String tableName) {
        Criteria searchCriteria = null;
        try {
            // Without SEARCH_DATA no filter is built and null is returned.
            if (clientInput.has("SEARCH_DATA")) {
                searchCriteria = FrameworkTableUtil.getSearchCriteria(clientInput.getJSONObject("SEARCH_DATA"), tableName);
                FrameworkTableUtil.getSearchMap(clientInput.getJSONObject("SEARCH_DATA"), getTableConfigList(null));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "error while getting search criteria", e);
        }
        return searchCriteria;
    }

    public JSONObject getSearchText() {
        try {
            if (!clientInput.has("SEARCH_DATA")) {
                return null;
            }
            FrameworkTableUtil.getSearchMap(clientInput.getJSONObject("SEARCH_DATA"), getTableConfigList(null));

            // Parsing the serialized text builds a separate JSONObject, so callers can change the
            // result without touching clientInput.
            return new JSONObject(clientInput.getJSONObject("SEARCH_DATA").toString());

        } catch (Exception e) {
            logger.log(Level.SEVERE, "error while getting search text", e);
        }
        return null;
    }

    public SortColumn getSortColumn(String tableName) {
        SortColumn sortColumn = null;
        try {
            // The stored SORTCOLUMN and SORTORDER are defaults; SORT_DATA from the client replaces
            // both.
            String sortColumnName = (String) tableInfoRow.get("SORTCOLUMN");
            String sortOrder = (String) tableInfoRow.get("SORTORDER");
            boolean isAscending = true;
            if (clientInput.has("SORT_DATA")) {
                JSONObject sortObject = clientInput.getJSONObject("SORT_DATA");
                sortColumnName = sortObject.get("column_value").toString();
                // For example {"column_value":"NAME","isAscSorted":false} gives order DESC, so the
                // sort column is NAME with isAscending false.
                sortOrder = sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC";
            }
            // Any order other than ASC counts as descending; if no order is resolved, the call on
            // null throws, the catch logs it and null is returned.
            isAscending = sortOrder.equals("ASC") ? true : false;
            sortColumn = new SortColumn(tableName, sortColumnName, isAscending);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "error while getting sort criteria", e);
        }
        return sortColumn;
    }

    /**
     * Resolves the sort the same way as getSortColumn but returns it as JSON with keys
     * column_value and isAscending, or null on any error.
     */
    public JSONObject getSortObject() {
        try {
            String sortColumnName = (String) tableInfoRow.get("SORTCOLUMN");
            String sortOrder = (String) tableInfoRow.get("SORTORDER");
            boolean isAscending = true;
            if (clientInput.has("SORT_DATA")) {
                JSONObject sortObject = clientInput.getJSONObject("SORT_DATA");
                sortColumnName = sortObject.get("column_value").toString();
                sortOrder = sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC";
            }
            isAscending = sortOrder.equals("ASC") ? true : false;
            JSONObject sortData = new JSONObject();
            sortData.put("column_value", sortColumnName);
            sortData.put("isAscending", isAscending);
            return sortData;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "error while getting getSortObject ", e);
        }
        return null;
    }

    public Range getRange() {
        // Start defaults to 1 and length to the table's PAGELENGTH; PAGE_CRITERIA wins over
        // navigationObject when both are present, so {"start_value":21,"start_range_value":10}
        // yields Range(21, 10).
        int startValue = 1;
        int rangeValue = (Integer) tableInfoRow.get("PAGELENGTH");
        if (clientInput.has("PAGE_CRITERIA")) {
            try {
                JSONObject pageData = clientInput.getJSONObject("PAGE_CRITERIA");
                startValue = pageData.getInt("start_value");
                rangeValue = pageData.getInt("start_range_value");
            } catch (JSONException e) {
                logger.log(Level.SEVERE, "error while setting range criteria", e);
            }
        } else if (clientInput.has("navigationObject")) {
            try {
                JSONObject pageData = clientInput.getJSONObject("navigationObject");
                startValue = pageData.getInt("start_value");
                rangeValue = pageData.getInt("start_range_value");
            } catch (JSONException e) {
                logger.log(Level.SEVERE, "error while setting range criteria", e);
            }

        }
        // The result is also kept in the range field.
        range = new Range(startValue, rangeValue);
        return range;
    }

    private Row getTableInfo(Long tableID) {
        // Starts from an empty Row so that a query that throws still leaves tableInfoRow non-null.
        tableInfoRow = new Row();
        DataObject dObj = null;
        try {
            Criteria tableIDCriteria = new Criteria(Column.getColumn("DspEmberTableDetails", "EMBER_TABLE_ID"), tableID, 0);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DspEmberTableDetails"));

            // Joins the data-method table on EMBER_TABLE_ID = TABLE_ID so one query fetches both
            // rows.
            Join interfaceJoinTable
                    = new Join("DspEmberTableDetails", "DspEmberTableDataMethods",
                    new String[]{"EMBER_TABLE_ID"}, new String[]{"TABLE_ID"}, 1);

            sq.addJoin(interfaceJoinTable);
            sq.setCriteria(tableIDCriteria);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            dObj = CommonUtil.getPersistence().get(sq);
            tableInfoRow = dObj.getFirstRow("DspEmberTableDetails");
            tableMethodRow = dObj.getFirstRow("DspEmberTableDataMethods");

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Get TABLE Info Error", e);
        }
        return tableInfoRow;
    }

    public HashMap<Object, Object> constructTableFormat(ArrayList<HashMap<String, Object>> configuredServerList, int count, String message) {

        // Primes the column config cache with a null selection type, so later calls reuse that
        // list once it is fetched.
        getTableConfigList(null);
        HashMap<Object, Object> emberTableDetailsHashMap = new HashMap<Object, Object>();
        // IS_NODATA follows the count alone: 0 gives true, any other value false.
        if (count == 0) {
            emberTableDetailsHashMap.put(EmberTableConstants.IS_NODATA, Boolean.TRUE);
        } else {
            emberTableDetailsHashMap.put(EmberTableConstants.IS_NODATA, Boolean.FALSE);
        }
        if (message != null) {
            emberTableDetailsHashMap.put(EmberTableConstants.MESSAGE, message);
        }
        // If any step below throws, the stack trace is printed and the map is returned with only
        // the entries put before the failure.
        try {

            // SELECTCOLUMN from the table row is passed with the column config and the raw rows to
            // build the client data list.
            emberTableDetailsHashMap.put(EmberTableConstants.DATALIST, FrameworkTableUtil.getConfiguredDataList(getTableConfigList(null), configuredServerList, tableInfoRow.get("SELECTCOLUMN").toString()));
            emberTableDetailsHashMap.put("table_id", getTableID());
            emberTableDetailsHashMap.put(EmberTableConstants.HEADINGLIST, getTableConfigList(null));
            // Navigation properties depend on the total count, so paging controls match the full
            // result, not just this page.
            emberTableDetailsHashMap.put(EmberTableConstants.NAVIGATIONOBJECT, EmberTableUtil.fillNavigationActionInfo(getTableID(), getNavigationObject(count)));
            emberTableDetailsHashMap.put(EmberTableConstants.ACTIONLIST, getDataActionsList());
            emberTableDetailsHashMap.put(EmberTableConstants.METHODLIST, getTableMethodList());
            emberTableDetailsHashMap.put(EmberTableConstants.COLUMNCONFIG, FrameworkTableUtil.getConfiguredColumnList(getTableID(), getUserId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emberTableDetailsHashMap;
    }

    private HashMap<String, Object> getNavigationObject(int count) {
        try {
            HashMap<String, Object> navigationProperties = EmberTableUtil.getNavigationProperties(getTableID(), clientInput, count);
            return navigationProperties;
        } catch (Exception e) {
            // navigation info is optional; fall through and return null
        }
        return null;
    }

    private Object getTableMethodList() {
        // Fetched on first use and cached; a null result is fetched again on the next call, as is
        // the action list below.
        if (tableMethodList == null) {
            tableMethodList = EmberTableUtil.getTableMethodList((Long) getTableID());
        }
        return tableMethodList;
    }

    private Object getDataActionsList() {
        if (dataActionList == null) {
            dataActionList = EmberTableUtil.getDataActionsList(getTableID());
        }
        return dataActionList;
    }

    /**
     * Returns the raw EMBER_TABLE_ID value typed as Object; getTableMethodList casts it to Long.
     */
    private Object getTableID() {
        return tableInfoRow.get("EMBER_TABLE_ID");
    }

    protected ArrayList<HashMap<String, Object>> getTableConfigList(String selectionType) {
        // On failure the field stays null and the next call retries, possibly with a different
        // selection type.
        if (tableConfigList == null) {
            try {
                tableConfigList = EmberTableUtil.getTableColumn(getTableID(), getUserId(), selectionType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tableConfigList;
    }

    public HashMap<Object, Object> getEmberTableDataFormat() {
        if (tableMethodRow != null) {
            String className = (String) tableMethodRow.get("CLASS_NAME");
            DefaultEmberTable emberTableImpl = null;
            try {
                // CLASS_NAME must name a class with a public no-argument static getInstance
                // returning a DefaultEmberTable; the receiver passed to invoke is ignored for a
                // static method.
                Class<?> caller = Class.forName(className);
                Class[] argTypes = new Class[]{};
                Method getInstanceMethod = caller.getMethod(GET_INSTANCE_METHOD, argTypes);
                emberTableImpl = (DefaultEmberTable) getInstanceMethod.invoke(caller);
            } catch (ClassNotFoundException | IllegalAccessException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                logger.log(Level.INFO, "No such method Exception make your class " + className + " singleton ", e);
            }
            if (emberTableImpl != null) {
                // Only TABLE_TYPE 1 is handled here; other types, a missing class or a failed
                // getInstance all end in null.
                if (tableMethodRow.get("TABLE_TYPE").equals(1L)) {
                    String message = null;
                    int count = 0;
                    ArrayList<HashMap<String, Object>> configuredDataList = new ArrayList<HashMap<String, Object>>();
                    try {
                        // The count is stored before getData so the implementation, which receives
                        // this object, can read it through getCountVal alongside getRange,
                        // getSortColumn and getSearchCriteria.
                        count = emberTableImpl.getCount(this);
                        setCountVal(count);
                        configuredDataList = emberTableImpl.getData(this);
                    } catch (Exception e) {
                        // A failure in either call is not thrown; its message goes into the result
                        // map, with count 0 if getCount failed and an empty data list.
                        message = e.getMessage();
                    }
                    return constructTableFormat(configuredDataList, count, message);
                }
            }
        }
        return null;
    }

}
