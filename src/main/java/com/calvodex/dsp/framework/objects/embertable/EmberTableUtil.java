/*
 * Builds the settings an Ember data table needs from stored configuration, and exports table data
 * as CSV. Column settings, action flags, action-to-method mappings and paging state each come from
 * their own query against the Dsp* configuration tables. Each result is returned as a string-keyed
 * map, and the column keys are the lowercased database column names. getNavigationProperties
 * starts from the table's stored page length and sort, then lets values sent by the client
 * override them. The CSV export reads the lowercase keys that getTableColumn produces, and it
 * wraps the file in a password-protected zip when the current user has an export password. Each
 * querying method catches its own exceptions, logs or prints them, and returns what it has built
 * so far.
 */
package com.calvodex.dsp.framework.objects.embertable;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.technician.TechnicianHandler;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.ZipUtility;
import com.opencsv.CSVWriter;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Holds only static helpers and has no state beyond the shared logger. The column and action
 * lookups are protected, so they serve subclasses or classes in this package.
 */
public class EmberTableUtil {


    private static Logger logger = Logger.getLogger(EmberTableUtil.class.getName());

   
    /**
     * Uses user ID 1 and no selection type. Visibility and order therefore come from the defaults,
     * or from custom rows stored for user 1 or for all users.
     */
    private  static ArrayList<HashMap<String, Object>> getTableColumn(Object tableID) throws Exception{
        return getTableColumn(tableID,1L);
    }
    /**
     * Uses the same default user ID 1, but passes the selection type through so that a selection
     * column can be forced to radio buttons or checkboxes.
     */
    private  static ArrayList<HashMap<String, Object>> getTableColumn(Object tableID,String selectionType) throws Exception{
        return getTableColumn(tableID,1L,selectionType);
    }
    /**
     * A null user ID is replaced by 1 before the lookup. The selection type stays null, so each
     * selection column keeps its configured kind.
     */
    private static ArrayList<HashMap<String, Object>> getTableColumn(Object tableID,Object userID) throws Exception {
        if(userID!=null)
            return getTableColumn(tableID,userID,null);
        return getTableColumn(tableID,1L,null);
    }
    /**
     * Returns one map per column of the table, with keys such as column_display_name, is_visible
     * and column_index, plus flags that tell the client how to draw the column. Defaults come from
     * DspTableColumnConfiguration. A DspCustomTableConfigurations row for the user, or for all
     * users, overrides only is_visible and column_index, and only where it holds a non-null value.
     * The result is an empty list when the table has no columns, and null if the query itself
     * fails.
     */
    protected static ArrayList<HashMap<String, Object>> getTableColumn(Object tableID,Object userID,String selectionType) throws Exception {
        ArrayList<HashMap<String, Object>> configuredColumnList = null;
        DataObject tableColumnObject = null;
        ArrayList<HashMap<String, Object>> tableConfigList = null;
        try {

            configuredColumnList = new ArrayList<HashMap<String, Object>>();
            Table baseTable = Table.getTable("DspTableColumnConfiguration");
            Table joinTable = Table.getTable("DspCustomTableConfigurations");
            SelectQuery tableColumnQuery = new SelectQueryImpl(baseTable);
            // The left join keeps every default column even when no custom row points at it.
            // Custom rows link through COLUMN_CONF_ID to the default row's FAP_COLUMN_CONF_ID.
            Join columnConfigJoin = new Join(baseTable, joinTable, new String[]{"FAP_COLUMN_CONF_ID"}, new String[]{"COLUMN_CONF_ID"}, Join.LEFT_JOIN);
            tableColumnQuery.addJoin(columnConfigJoin);
            Criteria tableIDCriteria = new Criteria(Column.getColumn("DspTableColumnConfiguration", "TABLE_ID"), tableID, QueryConstants.EQUAL);
            // The custom index is the first sort key and the default index breaks ties, so the
            // query asks for a user's reordering ahead of the stock order.
            SortColumn customtableConfigSort = new SortColumn("DspCustomTableConfigurations", "COLUMN_INDEX", true);
            SortColumn tableConfigSort = new SortColumn("DspTableColumnConfiguration", "COLUMN_INDEX", true);
            tableColumnQuery.addSortColumn(customtableConfigSort);
            tableColumnQuery.addSortColumn(tableConfigSort);
            tableColumnQuery.setCriteria(tableIDCriteria);
            ArrayList<Column> columnList =new ArrayList<Column>();
            // Both tables are selected in full so the DataObject holds rows of each, and the
            // custom row can be looked up per column below.
            columnList.add(Column.getColumn("DspCustomTableConfigurations","*"));
            columnList.add(Column.getColumn("DspTableColumnConfiguration","*"));
            tableColumnQuery.addSelectColumns(columnList);
            tableColumnObject = CommonUtil.getPersistence().get(tableColumnQuery);
            tableConfigList = new ArrayList<HashMap<String, Object>>();
            if (!tableColumnObject.isEmpty()) {
                Iterator<Row> defaultTableColumnConfig = tableColumnObject.getRows("DspTableColumnConfiguration");
                // custom settings of this user, or ones shared by all users
                 Criteria userIDCriteria=new Criteria(Column.getColumn("DspCustomTableConfigurations", "USER_ID"), userID, QueryConstants.EQUAL);
                userIDCriteria=userIDCriteria.or(new Criteria(Column.getColumn("DspCustomTableConfigurations", "USER_ID"), null, QueryConstants.EQUAL));
                while (defaultTableColumnConfig.hasNext()) {
                    Row defaultColumnConfigRow = defaultTableColumnConfig.next();
                    Row customColumnConfigRow = null;
                    // Narrows the user criteria to the custom row tied to this default column. A
                    // null result leaves every default in place.
                    customColumnConfigRow = tableColumnObject.getRow("DspCustomTableConfigurations",userIDCriteria.and(new Criteria(Column.getColumn("DspCustomTableConfigurations", "COLUMN_CONF_ID"), defaultColumnConfigRow.get("FAP_COLUMN_CONF_ID"), QueryConstants.EQUAL)));
                    final HashMap<String, Object> prop = new HashMap<String, Object>();
                    prop.put("COLUMN_DISPLAY_NAME".toLowerCase(), defaultColumnConfigRow.get("COLUMN_DISPLAY_NAME").toString());
                    prop.put("COLUMN_VALUE".toLowerCase(), (String) defaultColumnConfigRow.get("COLUMN_VALUE"));
                    prop.put("IS_SORT_ENABLED".toLowerCase(), (Boolean) defaultColumnConfigRow.get("IS_SORT_ENABLED"));
                    prop.put("IS_SEARCH_ENABLED".toLowerCase(), (Boolean) defaultColumnConfigRow.get("IS_SEARCH_ENABLED"));
                    prop.put("RETURN_TYPE".toLowerCase(), (String) defaultColumnConfigRow.get("RETURN_TYPE"));
                    // The cast binds before the comparison, so this is a null check on the raw
                    // value. A null value becomes an empty string, so the client always gets a
                    // string here.
                    prop.put("RETURN_TYPE_COLUMN_VALUE".toLowerCase(), (String) defaultColumnConfigRow.get("RETURN_TYPE_COLUMN_VALUE")==null?"":defaultColumnConfigRow.get("RETURN_TYPE_COLUMN_VALUE"));
                    prop.put("IS_VISIBLE".toLowerCase(), (Boolean) defaultColumnConfigRow.get("IS_VISIBLE"));
                    // A custom row that leaves IS_VISIBLE empty keeps the default. Example:
                    // default visible true plus a custom row for this user with false gives
                    // is_visible false.
                    if(customColumnConfigRow != null && customColumnConfigRow.get("IS_VISIBLE")!=null) {
                        prop.put("IS_VISIBLE".toLowerCase(), (Boolean)customColumnConfigRow.get("IS_VISIBLE"));
                    }
                    prop.put("COLUMN_INDEX".toLowerCase(),(Long) defaultColumnConfigRow.get("COLUMN_INDEX"));
                    if(customColumnConfigRow != null && customColumnConfigRow.get("COLUMN_INDEX")!=null) {
                        prop.put("COLUMN_INDEX".toLowerCase(), (Long)customColumnConfigRow.get("COLUMN_INDEX"));
                    }
                    prop.put("DEFAULT_TEXT".toLowerCase(), (String) defaultColumnConfigRow.get("DEFAULT_TEXT"));
                    // Selection columns are recognised by their display name alone. They get a
                    // flag named after their kind instead of column_heading.
                    if (defaultColumnConfigRow.get("COLUMN_DISPLAY_NAME").equals("RADIOBUTTON") || defaultColumnConfigRow.get("COLUMN_DISPLAY_NAME").equals("CHECKBOX")) {
                        String selectionKey ;
                        // With no selection type the configured kind is kept: a CHECKBOX column
                        // gets the key checkbox, and a RADIOBUTTON column gets radiobutton.
                        if(selectionType==null)
                            selectionKey = defaultColumnConfigRow.get("COLUMN_DISPLAY_NAME").equals("CHECKBOX")?"checkbox":"radiobutton";
                        else if (selectionType.contains("RADIO") || selectionType.contains("radio")){
                            // The match is case-sensitive on exactly two spellings, so
                            // "singleRadio" matches neither. A match also rewrites the display
                            // name, so the stored column is sent as the requested kind.
                            selectionKey = "radiobutton";
                            prop.put("COLUMN_DISPLAY_NAME".toLowerCase(),"RADIOBUTTON");
                        }else if (selectionType.contains("CHECK") || selectionType.contains("check")) {
                            selectionKey = "checkbox";
                            prop.put("COLUMN_DISPLAY_NAME".toLowerCase(),"CHECKBOX");
                        }
                        else
                            throw new Exception("Invalid Selection Type");
                        // An unmatched selection type throws before this put. The outer catch logs
                        // it, and the method returns only the columns added before this one.
                        prop.put(selectionKey, true);
                    } else {
                        // A column is treated as the actions column when either its display name
                        // or its value is ACTIONS. It gets actions_needed and no column_heading.
                        if (defaultColumnConfigRow.get("COLUMN_DISPLAY_NAME").equals("ACTIONS") || defaultColumnConfigRow.get("COLUMN_VALUE").equals("ACTIONS")) {
                            prop.put("actions_needed", Boolean.TRUE);
                        } else {
                             // The CASB dropdown return type needs both the row actions and a
                             // heading. Every other ordinary column gets just the heading flag.
                             if(defaultColumnConfigRow.get("RETURN_TYPE").equals("CASB_ABS_Dropdown")){
                                 prop.put("actions_needed",Boolean.TRUE);
                                 prop.put("column_heading", Boolean.TRUE);
                             } else{
                                 prop.put("column_heading", Boolean.TRUE);
                             }
                        }
                    }
                    tableConfigList.add(prop);
                }
            }
        } catch (Exception ex) {
            // Exceptions are only logged, so callers must cope with both a partial list and null.
            logger.log(Level.SEVERE, "Get ConfiguredList Exception", ex);
        }

        return tableConfigList;
    }

    /**
     * Collects the flags for per-row actions. Only actions of type data mapped to this table are
     * read, and each known TABLE_ACTION_NAME sets one key to true. Unknown names are ignored, and
     * both EDITDATA and EDITSELECTEDCOLUMN set editData. No key is ever set to false, so a missing
     * key means the action is off. On failure the map holds the flags set so far.
     */
    protected static HashMap<String, Object> getDataActionsList(Object tableID) {
        HashMap<String, Object> tableDataActionList = null;
        try {
            tableDataActionList = new HashMap<String, Object>();
            // The table ID picks the mappings, and ACTION_TYPE data leaves out the navigation
            // actions that fillNavigationActionInfo reads.
            Criteria navigationActionCriteria = new Criteria(Column.getColumn("DspTableMethodActionMapping", "TABLE_ID"), tableID, QueryConstants.EQUAL);
            Criteria navigationcri = new Criteria(Column.getColumn("DspTableActions", "ACTION_TYPE"), "data", QueryConstants.EQUAL);
            navigationActionCriteria=navigationActionCriteria.and(navigationcri);
            Table baseTable = Table.getTable("DspTableMethodActionMapping");
            Table joinTable = Table.getTable("DspTableActions");
            SelectQuery sq = new SelectQueryImpl(baseTable);
            // Links each mapping to its action definition by TABLE_ACTION_ID. The condition on
            // DspTableActions.ACTION_TYPE also drops mappings whose action row is absent, since a
            // null type never equals data.
            Join navigationactiontableJoin = new Join(baseTable, joinTable, new String[]{"TABLE_ACTION_ID"}, new String[]{"TABLE_ACTION_ID"}, Join.LEFT_JOIN);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.addJoin(navigationactiontableJoin);
            sq.setCriteria(navigationActionCriteria);
            sq.addSortColumn(new SortColumn("DspTableActions", "TABLE_ACTION_ID", true));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (!dataObj.isEmpty()) {
                // Iterates the action rows rather than the mapping rows, because the flag names
                // depend on TABLE_ACTION_NAME.
                Iterator<Row> actionIterator = dataObj.getRows("DspTableActions");
                while (actionIterator.hasNext()) {
                    Row navigationActionsRow = actionIterator.next();
                    // Example: a table mapped to TOGGLE and DOWNLOAD yields enable=true and
                    // download=true.
                    if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("TOGGLE")) {
                        tableDataActionList.put("enable", Boolean.TRUE);
                    }else if(navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("CASB_ABS_DROPDOWN")){
                        tableDataActionList.put("casbStatus", Boolean.TRUE);
                    }
                    else if(navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("ADDSHARES")){
                        tableDataActionList.put("addShares", Boolean.TRUE);
                    }
                    else if(navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("REMOVESHARES")){
                        tableDataActionList.put("removeShares", Boolean.TRUE);
                    }
                    else if(navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("AGENTLOG")){
                        tableDataActionList.put("agentLog", Boolean.TRUE);
                    }
                    else if(navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("TOGGLEAGENTSTATUS")){
                        tableDataActionList.put("toggleAgentStatus", Boolean.TRUE);
                    }else if(navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("TOGGLEAGENTINSTALLSTATUS")){
                        tableDataActionList.put("toggleInstallUninstall", Boolean.TRUE);
                    }
                    else if(navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("MODIFYREPORT")){
                        tableDataActionList.put("modifyReport", Boolean.TRUE);
                    }
                    else if(navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("EDITDATA")){
                        tableDataActionList.put("editData", Boolean.TRUE);
                    }
                    else if(navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("SETDEFAULT")){
                        tableDataActionList.put("setDefault", Boolean.TRUE);
                    }
                    else if(navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("REFRESHDATA")){
                        tableDataActionList.put("refreshData", Boolean.TRUE);
                    }
                    else if(navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("REFRESHO365DATA")){
                        tableDataActionList.put("refreshO365Data", Boolean.TRUE);
                    }
                    else if(navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("RESCANSERVER")){
                        tableDataActionList.put("rescanServer", Boolean.TRUE);
                    }
                    else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("CHANGEPASSWORD")) {
                        // From here on the value is an autoboxed true, which is the same
                        // Boolean.TRUE the earlier branches store.
                        tableDataActionList.put("changePassword", true);
                    }
                    else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("SELECTEDCHANGEROLE")) {
                        tableDataActionList.put("changeRole", true);
                    }
                    else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("EDITSELECTEDCOLUMN")) {
                        tableDataActionList.put("editData", true);
                    }
                    else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("DELETEDATA")) {
                        tableDataActionList.put("deleteRowMethod", true);
                    }
                    else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("REGENERATE")) {
                        tableDataActionList.put("regenerate", true);
                    }
                    else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("DOWNLOAD")) {
                        tableDataActionList.put("download", true);
                    }
                    else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("LOADUNLOADDATA")) {
                        tableDataActionList.put("loadUnloadTable", true);
                    }
                    else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("SYNCTOAGENT")) {
                        tableDataActionList.put("syncProfile", true);
                    }
                    else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("BROADSYNCAGENT")) {
                        tableDataActionList.put("syncAgent", true);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Get Navigation Action Error", e);
        }
        return tableDataActionList;
    }

     /**
      * Maps each action's METHOD_NAME to the method the client should call for this table.
      * DEFAULT_METHOD_VALUE is the default, and the table mapping's TABLE_ACTION_METHOD_NAME
      * replaces it when present and not empty. Example: METHOD_NAME deleteMethod with default
      * deleteRow and a mapping value of deleteUser gives deleteMethod=deleteUser.
      */
     protected static HashMap<String, Object> getTableMethodList(Long tableID) {
        HashMap<String, Object> tableActionsMethodList = new HashMap<>();
        try {

            // Unlike the flag lookups, this criteria has no ACTION_TYPE condition, so data and
            // navigation actions both contribute method names.
            Criteria navigationActionCriteria = new Criteria(Column.getColumn("DspTableMethodActionMapping", "TABLE_ID"), tableID, QueryConstants.EQUAL);
            Table baseTable = Table.getTable("DspTableMethodActionMapping");
            Table joinTable = Table.getTable("DspTableActions");
            SelectQuery sq = new SelectQueryImpl(baseTable);
            Join navigationactiontableJoin = new Join(baseTable, joinTable, new String[]{"TABLE_ACTION_ID"}, new String[]{"TABLE_ACTION_ID"}, Join.LEFT_JOIN);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.addJoin(navigationactiontableJoin);
            sq.setCriteria(navigationActionCriteria);
            sq.addSortColumn(new SortColumn("DspTableActions", "TABLE_ACTION_ID", true));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (!dataObj.isEmpty()) {
                Iterator<Row> actionIterator = dataObj.getRows("DspTableActions");
                while (actionIterator.hasNext()) {
                    Row navigationActionsRow = actionIterator.next();
                    // Putting the default in first means a missing or empty override still leaves
                    // the client a value under this key.
                    tableActionsMethodList.put((String) navigationActionsRow.get("METHOD_NAME"), navigationActionsRow.get("DEFAULT_METHOD_VALUE"));
                    // a method name mapped for this table overrides the default
                    Criteria action_crit = new Criteria(Column.getColumn("DspTableMethodActionMapping", "TABLE_ACTION_ID"),navigationActionsRow.get("TABLE_ACTION_ID"),QueryConstants.EQUAL);
                    // The query is already limited to this table, so the mapping row found by
                    // action ID is this table's own mapping.
                    Row actionmethodmappingrow = dataObj.getRow( "DspTableMethodActionMapping",action_crit);
                    if(actionmethodmappingrow.get("TABLE_ACTION_METHOD_NAME")!=null&& !actionmethodmappingrow.get("TABLE_ACTION_METHOD_NAME").equals("")){
                            tableActionsMethodList.put((String) navigationActionsRow.get("METHOD_NAME"), actionmethodmappingrow.get("TABLE_ACTION_METHOD_NAME"));
                    }
                }
            }
        } catch (Exception e) {
            // On failure the map keeps whatever entries were added before the error.
            logger.log(Level.SEVERE, "Get Table Action Method error", e);
        }
        return tableActionsMethodList;
    }

    /**
     * Adds toolbar flags for actions of type navigation to the caller's map and returns that same
     * map. Entries already in it survive unless a flag uses the same key. Each recognised
     * TABLE_ACTION_NAME sets its key to true, and unknown names are skipped.
     */
    protected static HashMap<String, Object> fillNavigationActionInfo(Object tableID, HashMap<String, Object> navigationProp) {
        try {
            Criteria navigationActionCriteria = new Criteria(Column.getColumn("DspTableMethodActionMapping", "TABLE_ID"), tableID, QueryConstants.EQUAL);
            // Only navigation actions are read here. Several names, such as CHANGEPASSWORD,
            // DELETEDATA and DOWNLOAD, also appear in getDataActionsList and set the same keys.
            Criteria navigationcri = new Criteria(Column.getColumn("DspTableActions", "ACTION_TYPE"), "navigation", QueryConstants.EQUAL);
            navigationActionCriteria=navigationActionCriteria.and(navigationcri);
            Table baseTable = Table.getTable("DspTableMethodActionMapping");
            Table joinTable = Table.getTable("DspTableActions");
            SelectQuery sq = new SelectQueryImpl(baseTable);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Join navigationactiontableJoin = new Join(baseTable, joinTable, new String[]{"TABLE_ACTION_ID"}, new String[]{"TABLE_ACTION_ID"}, Join.LEFT_JOIN);
            sq.addJoin(navigationactiontableJoin);
            sq.setCriteria(navigationActionCriteria);
         
            sq.addSortColumn(new SortColumn("DspTableActions", "TABLE_ACTION_ID", true));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (!dataObj.isEmpty()) {
                Iterator<Row> actionIterator = dataObj.getRows("DspTableActions");
                while (actionIterator.hasNext()) {
                    Row navigationActionsRow = actionIterator.next();
                    // Example: a table mapped to QUICKSEARCH and DELETESELECTED adds
                    // quickSearch=true and delete=true.
                    if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("ENABLESELECTED")) {
                        navigationProp.put("enable", true);
                    } else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("DISABLESELECTED")) {
                        navigationProp.put("disable", true);
                    } else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("QUICKSEARCH")) {
                        navigationProp.put("quickSearch", true);
                    } else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("DELETESELECTED")) {
                        navigationProp.put("delete", true);
                    } else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("SYNCSELECTED")) {
                        navigationProp.put("sync", true);
                    } else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("RUNSELECTED")) {
                        navigationProp.put("run", true);
                    } else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("STOPSELECTED")) {
                        navigationProp.put("stop", true);
                    } else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("UNINSTALLSELECTED")) {
                        navigationProp.put("uninstall", true);
                    } else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("FILTERTABLE")) {
                        navigationProp.put("filterTable", true);
                    } else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("REFRESHTABLE")) {
                        navigationProp.put("refreshTable", true);
                    }else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("CONFIGURECOLUMN")) {
                        navigationProp.put("configureColumn", true);
                    }
                    else if(navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("NAVIGATION")){
                        navigationProp.put("navigation",true);
                    }
                    else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("CHANGEPASSWORD")) {
                        navigationProp.put("changePassword", true);
                    }
                    else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("SELECTEDCHANGEROLE")) {
                        navigationProp.put("changeRole", true);
                    }
                    else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("EDITSELECTEDCOLUMN")) {
                        navigationProp.put("editData", true);
                    }
                    else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("DELETEDATA")) {
                        navigationProp.put("deleteRowMethod", true);
                    }
                    else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("REGENERATE")) {
                        navigationProp.put("regenerate", true);
                    }
                    else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("DOWNLOAD")) {
                        navigationProp.put("download", true);
                    }
                    else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("LOADARCHIVE")) {
                        navigationProp.put("loadArchive", true);
                    }
                    else if (navigationActionsRow.get("TABLE_ACTION_NAME").toString().equals("UNLOADARCHIVE")) {
                        navigationProp.put("unloadArchive", true);
                    }

                }
            }
        } catch (Exception e) {
            // Errors are logged, and the map is returned with the flags added so far.
            logger.log(Level.SEVERE, "Get Navigation Action Error", e);
        }
        return navigationProp;
    }
     /**
      * Builds the paging and sorting state for one table. Stored defaults from
      * DspEmberTableDetails come first, then client overrides in a fixed order: SORT_DATA,
      * PAGE_CRITERIA, navigationObject. The later blocks win on start_value and start_range_value.
      * count is sent as total_pages and also decides whether paging starts at 0 or 1.
      */
     public static HashMap<String, Object>  getNavigationProperties(Object tableID, JSONObject clientInput, int count) {
        HashMap<String, Object> navigationProperties = new HashMap<String,Object>();
        try {
            Criteria crit = new Criteria(Column.getColumn("DspEmberTableDetails","EMBER_TABLE_ID"),tableID, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("DspEmberTableDetails",crit);
            // When the table has no stored details, the map holds only what the client input
            // supplies.
            if (!dObj.isEmpty()) {
                
                Row r = dObj.getFirstRow("DspEmberTableDetails");
                String tableName = r.get("TABLE_NAME").toString();
                // Whitespace is removed from the name, so "User Accounts" is sent as UserAccounts.
                tableName = tableName.replaceAll("\\s+","");
                if(navigationProperties.size()==0) {
                    // The stored page length is the default page size. An empty table starts at 0,
                    // and any other at 1.
                    Integer pagelength=(Integer) r.get("PAGELENGTH");
                    navigationProperties.put("start_range_value",(Integer) r.get("PAGELENGTH"));
                    navigationProperties.put("start_value", count==0?0:1);
                    navigationProperties.put("sort_column",r.get("SORTCOLUMN"));
                    navigationProperties.put("sort_order",r.get("SORTORDER"));
                    // page size options: 1x to 4x the configured page length
                    ArrayList<Properties> rangeList = new ArrayList<Properties>(4);
                    // Example: a stored page length of 25 gives page size choices of 25, 50, 75
                    // and 100.
                    for(int i=1;i<=4;i++){
                        Properties rangevalue=new Properties();
                        rangevalue.put("range_value",pagelength*i);
                        rangeList.add(rangevalue);
                    }
                    navigationProperties.put("range_list",rangeList);
                }
                navigationProperties.put("table_name",tableName);
                navigationProperties.put("table_id",tableID);
                navigationProperties.put("total_pages", count);

            }
            // The client's sort replaces the stored one. isAscSorted true maps to ASC, and false
            // maps to DESC.
            if(clientInput!=null && clientInput.has("SORT_DATA")){ 
                JSONObject sortObject = clientInput.getJSONObject("SORT_DATA");
                String sortColumnName = sortObject.get("column_value").toString();
                String sortOrder = sortObject.getBoolean("isAscSorted")? "ASC" :"DESC";
                navigationProperties.put("sort_column",sortColumnName);
                navigationProperties.put("sort_order",sortOrder);
            }
            if(clientInput!=null && clientInput.has("PAGE_CRITERIA")){
                JSONObject pageData = clientInput.getJSONObject("PAGE_CRITERIA");
                int startValue = pageData.getInt("start_value");
                // An empty result forces the start to 0, whatever page the client was on.
                if(count==0){
                    startValue=0;
                }
                int rangeValue = pageData.getInt("start_range_value");
                // FromTab true resets to the first page: 1, or 0 when count is 0. FromTab false
                // restores the client's start_value even when count is 0, undoing the reset above.
                // Example: count 0, start_value 3 and FromTab false give start_value 3.
                if(clientInput.has("FromTab")) {
                    if(clientInput.getBoolean("FromTab")) {
                        startValue = count==0?0:1;
                        rangeValue = pageData.getInt("start_range_value");
                    }
                    else{
                        startValue = pageData.getInt("start_value");
                        rangeValue = pageData.getInt("start_range_value");
                    }
                }
                navigationProperties.put("start_range_value", rangeValue);
                navigationProperties.put("start_value", startValue);

            }
            // navigationObject is applied last and its values are used as sent, with no count
            // check. If the client sends both this and PAGE_CRITERIA, these values are the ones
            // left in the map.
            if(clientInput!=null && clientInput.has("navigationObject")){
                JSONObject pageData = clientInput.getJSONObject("navigationObject");
                int startValue = pageData.getInt("start_value");
                int rangeValue = pageData.getInt("start_range_value");
                navigationProperties.put("start_range_value", rangeValue);
                navigationProperties.put("start_value", startValue);

            }

        }catch(Exception ex){
            // Failures, such as a missing key in the client JSON, make org.json throw. They are
            // printed, and the partly built map is returned.
            ex.printStackTrace();
        }
        return navigationProperties;
    }
    
    /**
     * Writes returnListMap to the HTTP response as CSV. Headers come from tableHeadingList and
     * rows from tableDataList, keeping only visible columns that are not hyperlinks. When
     * tableNoData is true, a single localized message row is written instead. With a non-empty
     * export password, the CSV is written to a temp folder, zipped with that password, streamed to
     * the response, and the folder is then deleted. filename is a resource key: the CSV takes its
     * bundle text as its name, while the zip uses the key itself.
     */
    public static void convertTableDataIntoCSVFile(HttpServletResponse response, HashMap<Object, Object> returnListMap, String filename) throws Exception {
        try {

            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            String csvFileName = rb.getString(filename) + ".csv";
            // The export password is stored per user, so the same table downloads as plain CSV for
            // one user and as a protected zip for another.
            long userID=AuthUtil.getUserCredential().getUserId();
            String password = TechnicianHandler.getExportFilePassword(userID);
            Boolean isPasswordProtectionEnabled = password!=null && password.length() != 0;
            // The folder name ends in the current time in milliseconds, under
            // server.dir/Tmp/auditTemp/ExportTemp. It is created only when a zip will be built.
            String exportTempFolder=System.getProperty("server.dir")+File.separator+"Tmp"+File.separator+"auditTemp"+File.separator+"ExportTemp"+File.separator+"Export_"+Long.valueOf(System.currentTimeMillis()).toString();
            if(isPasswordProtectionEnabled) {
                File directory = new File(exportTempFolder);
                directory.mkdirs();
            }
            
            // with a password the CSV goes to a temp file to be zipped, otherwise straight to the response
            try (OutputStream outStream = isPasswordProtectionEnabled ? new FileOutputStream(exportTempFolder + File.separator + csvFileName) : response.getOutputStream();
                 BufferedWriter fileWriter = new BufferedWriter(new OutputStreamWriter(outStream));
                 CSVWriter csvWriter = new CSVWriter(fileWriter, ',');) {
                // Headers must be set before anything is written to the stream. In the zip path
                // they are set later, once the archive exists.
                if(!isPasswordProtectionEnabled) {
                    String resultantFileName = csvFileName;
                    response.setContentType("text/csv");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("content-disposition", "attachment; filename=" + URLEncoder.encode(resultantFileName, "UTF-8"));
                }
                // tableNoData must be a non-null Boolean. Otherwise unboxing throws, and the outer
                // catch logs it.
                if ((Boolean) returnListMap.get("tableNoData")) {
                    String noData = rb.getString("fap.common.no_data_available");
                    csvWriter.writeNext(new String[]{noData});
                } else {
                    ArrayList<HashMap<String, Object>> tableConfigList = (ArrayList<HashMap<String, Object>>) returnListMap.get("tableHeadingList");
                    ArrayList<ArrayList<HashMap<String, Object>>> configuredDataList = (ArrayList<ArrayList<HashMap<String, Object>>>) returnListMap.get("tableDataList");
                    List<String> headerRowList = new ArrayList<>();
                    for (HashMap<String, Object> rowValuesHashMap : tableConfigList) {
                        // Header filtering uses return_type from the column config, while row
                        // filtering below uses column_type from each cell. Both must agree, or
                        // headers and values fall out of line. The display name is a bundle key
                        // that is translated here.
                        if ((Boolean) rowValuesHashMap.get("is_visible") && !((String) rowValuesHashMap.get("return_type")).equals("Hyperlink")) {
                            headerRowList.add(rb.getString((String) rowValuesHashMap.get("column_display_name")));
                        }
                    }
                    String[] headerRow = headerRowList.toArray(new String[0]);
                    csvWriter.writeNext(headerRow);
                    // One array sized to the header is reused for every row and filled from index
                    // 0 each time.
                    String[] rowFinalvalues = new String[headerRow.length];
                    for (ArrayList<HashMap<String, Object>> rowValuesArrayList : configuredDataList) {
                        int rowIncrementValue = 0;
                        for (HashMap<String, Object> rowValuesHashMap : rowValuesArrayList) {
                            if ((Boolean) rowValuesHashMap.get("is_visible") && !((String) rowValuesHashMap.get("column_type")).equals("Hyperlink")) {
                                // Strings are written unchanged, Longs as their decimal text, and
                                // anything else, including null, as "-".
                                if (rowValuesHashMap.get("column_value") instanceof String) {
                                    rowFinalvalues[rowIncrementValue++] = (String) rowValuesHashMap.get("column_value");
                                } else if (rowValuesHashMap.get("column_value") instanceof Long) {
                                    rowFinalvalues[rowIncrementValue++] = ((Long) rowValuesHashMap.get("column_value")).toString();
                                } else {
                                    rowFinalvalues[rowIncrementValue++] = "-";
                                }
                            }
                        }
                        csvWriter.writeNext(rowFinalvalues);
                    }
                }
            }
            // This runs only after the try-with-resources block has closed the CSV writer, so the
            // temp file is complete before it is zipped.
            if(isPasswordProtectionEnabled) {
                ArrayList<String> fileList = new ArrayList<>();
                fileList.add(exportTempFolder + File.separator + csvFileName);
                // The lines below read the archive back from exportTempFolder under filename plus
                // .zip.
                ZipUtility.createZipFiles(exportTempFolder, filename, new ArrayList<>(), fileList, password,true,true,false);
                String resultantFileName = filename + ".zip";
                File zipFile = new File(exportTempFolder + File.separator + resultantFileName);
                response.setContentType("text/zip");
                response.setCharacterEncoding("UTF-8");
                response.setHeader("content-disposition", "attachment; filename=" + URLEncoder.encode(zipFile.getName(), "UTF-8"));
                try (ServletOutputStream os = response.getOutputStream();
                     FileInputStream fis = new FileInputStream(zipFile);
                     BufferedInputStream bis = new BufferedInputStream(fis);
                ) {
                    int bytesRead = 0;
                    // Copies one byte per read call. The buffered stream keeps this from reaching
                    // the disk on every byte.
                    while ((bytesRead = bis.read()) != -1) {
                        os.write(bytesRead);
                    }
                }
                // Removes the whole temp folder, CSV and zip together, once the response has been
                // written.
                File directoryCheckForDelete = new File(exportTempFolder);
                if (directoryCheckForDelete.exists()) {
                    FileUtils.forceDelete(new File(directoryCheckForDelete.getCanonicalPath()));
                }
            }
        } catch (Exception e) {
            // Errors are logged at INFO and not rethrown, so a caller cannot tell a failed export
            // from a finished one.
            logger.log(Level.INFO, "Not able to create csv file with ember table value" + e);
        }
    }
}
