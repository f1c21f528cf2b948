/*
 * Serves the HTTP endpoints that manage SQL Server instance records kept in the RAMSSQL table:
 * saving a new or edited instance, listing instances for a paged grid or a schedule popup, and
 * deleting one. Each request handler parses the DATA_OBJECT request parameter as JSON, hands it to
 * a worker method, and writes the returned map back as a JSON response. Saving first checks the
 * required fields, rejects a matching stored record and opens a test JDBC connection. It then
 * counts the live server's databases and tables and stores those counts with the row. Loading the
 * full grid first recounts every stored instance over JDBC, so fresh counts depend on each server
 * being reachable at that moment.
 */
package com.calvodex.fap.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.riskanalysis.RaParams;
import com.calvodex.dsp.riskanalysis.schedule.automatic.AutomaticScheduleHandler;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.dlp.DLPScheduleUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Keeps no per-request state; apart from the lazily created singleton, the work is done by static
 * methods that talk to the persistence layer and to SQL Server over JDBC.
 */
public class MSSQLHandler {
    private static Logger logger = Logger.getLogger(MSSQLHandler.class.getName());
    /**
     * Must be volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed object.
     */
    private static volatile MSSQLHandler instance = null;

    /**
     * Double-checked locking: the outer check skips the lock once the object exists, and the inner
     * check stops two threads that both saw null from each creating one.
     */
    public static MSSQLHandler getInstance() {
        if (instance == null) {
            synchronized (MSSQLHandler.class) {
                if (instance == null) {
                    instance = new MSSQLHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Turns any exception from validation or saving into an ExecutionStatus of FAILURE, with the
     * exception message as statusMessage; for validation failures that message is a
     * resource-bundle key such as fap.risk_assessment.Mssql.empty_host_name. The JSON parse sits
     * outside the try, so a missing or malformed DATA_OBJECT escapes the method instead of
     * producing a FAILURE response.
     */
    public void addMSSQLInstance(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap apiMap = new HashMap();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap<Object, Object> resultMap = new HashMap<Object, Object>();
        try {
            boolean isUpdate = false;
            // The flag is optional; when it is absent or false the request is treated as a new
            // instance.
            if (jsonData.has("isUpdateMSSQL") && jsonData.getBoolean("isUpdateMSSQL")) {
                isUpdate = true;
            }
            // Checks run before anything is written, so a blank field, a duplicate or a failed
            // test connection leaves the table unchanged.
            checkForErrors(jsonData, isUpdate); // validate the given instance details and test the connection
            String resultStatus = addMSSQLToDB(jsonData, isUpdate); // save the instance details
            resultMap.put("ExecutionStatus", "SUCCESS");
            resultMap.put("statusMessage", resultStatus);
        } catch (Exception e) {
            logger.log(Level.INFO, "in addMSSQLInstance: " + e.getMessage());
            resultMap.put("ExecutionStatus", "FAILURE");
            resultMap.put("statusMessage", e.getMessage());
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
    }

    /**
     * On update, the stored row with the given MSSQL_ID is loaded and its columns overwritten; on
     * insert, a new row is built in an empty data object. Returns a resource-bundle key rather
     * than display text, and the handler passes it to the client as statusMessage.
     */
    public static String addMSSQLToDB(JSONObject mssqlData, boolean isUpdate) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Long mssqlId = null;
        DataObject dataObj = null;
        DataObject ruleMappingDO = null;
        Row mainRow = null;

        if (isUpdate) {
            // MSSQL_ID must arrive as a JSON string here; a numeric JSON value fails the cast, and
            // the caller reports that as FAILURE.
            mssqlId = Long.parseLong((String) mssqlData.get("MSSQL_ID"));
            dataObj = CommonUtil.getPersistence().get("RAMSSQL", new Criteria(Column.getColumn("RAMSSQL", "MSSQL_ID"), mssqlId, 0));
            mainRow = dataObj.getFirstRow("RAMSSQL");
        } else {
            dataObj = CommonUtil.getPersistence().constructDataObject();
            mainRow = new Row("RAMSSQL");
        }

        // Every field is read with getString, so each of these seven keys must be present in the
        // JSON or the save stops before any write.
        mainRow.set("SERVER_NAME", mssqlData.getString("SERVER_MSSQL_NAME"));
        mainRow.set("INSTANCE_NAME", mssqlData.getString("INSTANCE_NAME"));
        mainRow.set("PORT_NUMBER", mssqlData.getString("PORT_NUMBER"));
        mainRow.set("USER_NAME", mssqlData.getString("USER_NAME"));
        mainRow.set("USER_PASSWORD", mssqlData.getString("USER_PASSWORD"));
        mainRow.set("AUTH_TYPE", mssqlData.getString("AUTH_TYPE"));
        mainRow.set("DOMAIN_NAME", mssqlData.getString("DOMAIN_NAME"));

        // Opens live connections to the server; element 0 is the number of databases listed and
        // element 1 is the sum of their table counts. Both are stored as strings, which is how
        // getConfiguredMssqlList reads them back.
        int[] counts = countupdate(mssqlData);
        mainRow.set("NUMBER_OF_DBS", new Integer(counts[0]).toString());
        mainRow.set("NUMBER_OF_TABLES", new Integer(counts[1]).toString());

        if (isUpdate) {
            dataObj.updateRow(mainRow);
            CommonUtil.getPersistence().update(dataObj);

        } else {
            dataObj.addRow(mainRow);
            CommonUtil.getPersistence().add(dataObj);
            // The id is read from the row only after add, once persistence has filled in the
            // generated key; schedule creation needs it.
            mssqlId = (Long) mainRow.get("MSSQL_ID");

            logger.log(Level.INFO, "schedule created for mssql id:" + mssqlId);
            // A schedule is created only for new instances and only when schedule configuration is
            // disabled; an update never creates one.
            if (!RaParams.isScheduleConfigEnabled())
                AutomaticScheduleHandler.createSchedule(new Integer(5), mssqlId);
        }
        return "fap.risk_assessment.Mssql.saved";
    }

    /**
     * HTTP entry point for the grid; all filtering, sorting, paging and the empty-request case
     * come from the DATA_OBJECT JSON.
     */
    public void getMssqlTable(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap returnListMap = getMssqlTable(jsonData);
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }

    /**
     * An empty JSON object means no id filter, no search, the configured default sort and default
     * paging, which gives the full grid.
     */
    public HashMap getMssqlTable() throws Exception {
        return getMssqlTable(new JSONObject());
    }
    /**
     * Picks one of two stored table-layout ids depending on whether schedule configuration is
     * enabled. Passes isSchPopup as false, so loading the grid without an MSSQL_ID refreshes the
     * stored counts.
     */
    public HashMap getMssqlTable(JSONObject jsonData) throws Exception {
        Long tableID = new Long(0);
        if(RaParams.isScheduleConfigEnabled())
            tableID = (Long) DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:RA_25");
        else
            tableID = (Long) DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:RA_23");


        return getMssqlTable(tableID,jsonData,false);
    }

    /**
     * Builds the grid response in stages: the table layout and columns, an optional MSSQL_ID
     * filter, an optional search filter, and a sort taken from the layout unless SORT_DATA
     * overrides it. It then leaves by one of three paths: IS_EMPTY_REQUEST returns a single blank
     * row, an MSSQL_ID returns just the matching record, and otherwise a paged table comes back
     * with its column config, actions and navigation state.
     */
    private HashMap getMssqlTable(Long tableID, JSONObject jsonData,boolean isSchPopup) throws Exception {
        Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
        ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
        Long mssqlID = null;
        if (jsonData.has("MSSQL_ID")) {
            mssqlID = jsonData.getLong("MSSQL_ID");
        }
        Criteria searchCriteria = null;
        JSONObject searchData = null;
        if (jsonData.has("SEARCH_DATA")) {
            searchData = jsonData.getJSONObject("SEARCH_DATA");
            searchCriteria = FrameworkTableUtil.getSearchCriteria(searchData, "RAMSSQL");
            FrameworkTableUtil.getSearchMap(jsonData.getJSONObject("SEARCH_DATA"), tableConfigList);
        }
        // The layout's default sort column and order are used unless the request sends SORT_DATA.
        String sortColumn = tableRow.get("SORTCOLUMN").toString();
        String sortOrder = tableRow.get("SORTORDER").toString();

        if (jsonData.has("SORT_DATA")) {
            JSONObject sortObject = jsonData.getJSONObject("SORT_DATA");
            sortColumn = sortObject.getString("column_value");
            sortOrder = sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC";
        }

        // Any order other than ASC, compared without regard to case, sorts descending.
        SortColumn sortColumnObject = new SortColumn(Column.getColumn("RAMSSQL", sortColumn), (sortOrder.equalsIgnoreCase("ASC")) ? Boolean.TRUE : Boolean.FALSE);
        HashMap<Object, Object> returnListMap = new HashMap<Object, Object>(); // return map

        // Tested after the sort is built but before the instance query, so a blank form neither
        // reads instance rows nor refreshes counts.
        if (jsonData.has("IS_EMPTY_REQUEST") && jsonData.getBoolean("IS_EMPTY_REQUEST")) {
            ArrayList<HashMap<String, Object>> arrayList = getEmptyMssqlTableDetails();
            returnListMap.put("MSSQL_DETAILS", arrayList);
            return returnListMap;
        }

        ArrayList<HashMap<String, Object>> mssqlList = getConfiguredMssqlList(mssqlID,searchCriteria,sortColumnObject,isSchPopup);

        // A single-record request gets only MSSQL_DETAILS, with no table config, actions or
        // paging.
        if (mssqlID != null) {
                returnListMap.put("MSSQL_DETAILS", mssqlList);
                return returnListMap;
        }

            JSONObject navigationObject = null; //get navigation details
            if (jsonData.has("navigationObject")) {
                navigationObject = jsonData.getJSONObject("navigationObject");
            }

            HashMap actionMethodList = FrameworkTableUtil.getActionsMethodList(tableID);
            // The total number of matching rows before paging; the navigation info is computed
            // from it.
            int count = mssqlList.size();

            // getting navigation details
            Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, count);
            // A client-supplied page position replaces the one computed from the navigation
            // object.
            if (jsonData.has("PAGE_CRITERIA")) {
                JSONObject pageData = jsonData.getJSONObject("PAGE_CRITERIA");
                navigationProp.put("start_range_value", pageData.getLong("rangeValue"));
                navigationProp.put("start_value", pageData.getLong("startValue"));
            }

            // The active sort is echoed into the navigation state so the client can show it.
            if (jsonData.has("SORT_DATA")) {
                JSONObject sortObject = jsonData.getJSONObject("SORT_DATA");
                navigationProp.put("sort_column", sortObject.getString("column_value"));
                navigationProp.put("sort_order", sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC");
            }

            FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);
            int startValue = (Integer) navigationProp.get("start_value");
            // End index, one past the last row on the page in 1-based terms, capped at count + 1.
            // For example, with count 23, start 21 and range 10, 31 exceeds 23, so the end is 24
            // and subList(20, 23) keeps rows 21 to 23; with start 1 and range 10 the end is 11 and
            // subList(0, 10) keeps the first ten rows.
            int endPageRange = (((Integer) navigationProp.get("start_range_value")).intValue() + startValue) > count ? ((count) + 1) : (((Integer) navigationProp.get("start_range_value")).intValue() + startValue);
            // A start value of zero or less leaves the list unpaged.
            if (startValue > 0) {
                mssqlList = new ArrayList<HashMap<String, Object>>(mssqlList.subList(startValue - 1, endPageRange - 1));
            }
            navigationProp.put("TABLE_NAME", "MssqlList");
            // Shapes the page's rows through the column configuration and the layout's
            // SELECTCOLUMN before they are sent.
            returnListMap.put("TABLE_DATA", FrameworkTableUtil.getConfiguredDataList(tableConfigList, mssqlList, tableRow.get("SELECTCOLUMN").toString()));
            returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
            returnListMap.put("TABLE_ACTIONS", FrameworkTableUtil.getDataActionsList(tableID));
            returnListMap.put("NavigationObject", navigationProp);
            returnListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
        return returnListMap;
    }


    /**
     * Returns one row with blank strings and zero schedule ids, so the client can render an empty
     * form. It carries the same keys as a real row except AUTH_TYPE.
     */
    public static ArrayList<HashMap<String, Object>> getEmptyMssqlTableDetails() {
        ArrayList<HashMap<String, Object>> ret = new ArrayList<HashMap<String, Object>>();
        try {
            HashMap<String, Object> p = new HashMap<String, Object>();
            p.put("MSSQL_ID", "");
            p.put("SERVER_NAME", "");
            p.put("INSTANCE_NAME", "");
            p.put("PORT_NUMBER", "");
            p.put("USER_NAME", "");
            p.put("USER_PASSWORD", "");
            p.put("NUMBER_OF_DBS", "");
            p.put("NUMBER_OF_TABLES", "");
            p.put("DOMAIN_NAME", "");
            p.put("EXECUTION_HISTORY", Long.valueOf(0));
            p.put("EXECUTION_SCHEDULE_ID", Long.valueOf(0));
            p.put("LAST_SCHEDULE_STATUS", "");

            ret.add(p);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Loads RAMSSQL rows as maps for the grid, the popup or a single record. Without an id, it
     * first refreshes the stored counts unless called for the popup, then filters by the search
     * criteria alone; with an id, the id filter is combined with the search filter. Any exception
     * is printed and the rows gathered so far are returned, so callers get a short or empty list
     * rather than an error.
     */
    public static ArrayList<HashMap<String, Object>> getConfiguredMssqlList(Long mssqlID,Criteria searchCriteria,SortColumn sortColumn,boolean isSchPopup) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Table baseTable = Table.getTable("RAMSSQL");
        Criteria crit = null;
        ArrayList<HashMap<String, Object>> ret = new ArrayList<HashMap<String, Object>>();

        try {
            SelectQueryImpl selectQueryImpl = new SelectQueryImpl(baseTable);
            if (mssqlID != null) {
                crit = new Criteria(Column.getColumn("RAMSSQL", "MSSQL_ID"), mssqlID, 0);
            }

            if (crit == null) {
                //refresh the counts only when loading the grid, not for the schedule popup
                if(!isSchPopup)
                    refreshCounts();

                // With no id, the search criteria become the whole filter; they may be null when
                // the request has no SEARCH_DATA.
                crit = searchCriteria;
            } else {
                crit = crit.and(searchCriteria);
            }

            selectQueryImpl.setCriteria(crit);

            selectQueryImpl.addSortColumn(sortColumn);

            // Selects every column so each row carries the credentials, the counts and
            // SCHEDULE_ID.
            selectQueryImpl.addSelectColumn(Column.getColumn(null, "*"));

            DataObject dataObj = CommonUtil.getPersistence().get(selectQueryImpl);

            Iterator<Row> it = dataObj.getRows("RAMSSQL");
            while (it.hasNext()) {
                Row r = it.next();
                String servername = (String) r.get("SERVER_NAME");
                String instancename = (String) r.get("INSTANCE_NAME");
                String portnumber = (String) r.get("PORT_NUMBER");
                String username = (String) r.get("USER_NAME");
                String password = (String) r.get("USER_PASSWORD");
                String authtype = (String) r.get("AUTH_TYPE");
                String databasecount = (String) r.get("NUMBER_OF_DBS");
                String tablecount = (String) r.get("NUMBER_OF_TABLES");
                String domain = (String) r.get("DOMAIN_NAME");
                long mssqlId = (Long) r.get("MSSQL_ID");
                Long scheduleId = (Long) r.get("SCHEDULE_ID");
                HashMap<String, Object> p = new HashMap<String, Object>();
                p.put("MSSQL_ID", mssqlId);
                p.put("SERVER_NAME", servername);
                p.put("INSTANCE_NAME", instancename);
                p.put("PORT_NUMBER", portnumber);
                p.put("USER_NAME", username);
                // The stored password is never sent to the client; an empty string takes its
                // place.
                p.put("USER_PASSWORD", "");
                p.put("AUTH_TYPE", authtype);
                p.put("NUMBER_OF_DBS", databasecount);
                p.put("NUMBER_OF_TABLES", tablecount);
                p.put("DOMAIN_NAME", domain);
                // With a schedule, EXECUTION_HISTORY holds the schedule id. EXECUTION_SCHEDULE_ID
                // is set only when the status map contains it, so the key can be absent from such
                // a row.
                if (scheduleId != null) {
                    p.put("EXECUTION_HISTORY", scheduleId);
                    HashMap<String, Object> scheduleStatus = DLPScheduleUtil.getScheduleStatus(scheduleId);
                    if (scheduleStatus.containsKey("EXECUTION_SCHEDULE_ID")) {
                        p.put("EXECUTION_SCHEDULE_ID", scheduleStatus.get("EXECUTION_SCHEDULE_ID"));
                    }

                    p.put("LAST_SCHEDULE_STATUS", scheduleStatus.get("LAST_SCHEDULE_STATUS"));
                } else {
                    p.put("EXECUTION_HISTORY", Long.valueOf(0));
                    p.put("EXECUTION_SCHEDULE_ID", Long.valueOf(0));
                    p.put("LAST_SCHEDULE_STATUS", rb.getString("fap.risk_analysis.configuration.schedule.not_created"));
                }

                ret.add(p);
                // With an id filter, the first matching row is enough, so the loop stops there.
                if (mssqlID != null) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * MSSQL_ID must be a JSON integer that fits the Integer cast; a string or a value too large
     * for int fails the cast and is reported as FAILURE.
     */
    public void deleteMssql(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap<Object, Object> resultMap = new HashMap<Object, Object>();
        try {
            Long mssqlId = new Long(((Integer) jsonData.get("MSSQL_ID")).intValue());
            String resultStatus = deleteMssql(mssqlId);
            resultMap.put("ExecutionStatus", "SUCCESS");
            resultMap.put("statusMessage", resultStatus);
        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("ExecutionStatus", "FAILURE");
            resultMap.put("statusMessage", e.getMessage());
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
    }

    /**
     * Loads the row with the given id and deletes it when found. When nothing matches, it still
     * returns the deleted key. Any persistence error is replaced by a fixed message, so the client
     * never sees the underlying cause.
     */
    private static String deleteMssql(Long mssqlId) throws Exception {
        int i = 0;
        try {

            DataObject dataObj = CommonUtil.getPersistence().get("RAMSSQL", new Criteria(Column.getColumn("RAMSSQL", "MSSQL_ID"), mssqlId, 0));

            if(!dataObj.isEmpty()) {
                Row row = dataObj.getRow("RAMSSQL");
                dataObj.deleteRow(row);
                CommonUtil.getPersistence().update(dataObj);
            } else {
                i = 1;
            }

            return "fap.risk_assessment.Mssql.deleted";
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Coudn't able to delete. Some internal errors occurred");
        }
    }
    /**
     * HTTP entry point for the instance list shown in the schedule popup.
     */
    public void getInstanceTableForPopup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap returnListMap = getInstanceTableForPopup(jsonData);
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }

    /**
     * An empty JSON object gives the unfiltered, default-sorted popup list.
     */
    public HashMap getInstanceTableForPopup() throws Exception {
        return getInstanceTableForPopup(new JSONObject());
    }

    /**
     * Uses its own stored table layout and passes isSchPopup as true, so opening the popup never
     * triggers the JDBC recount that the grid performs.
     */
    public HashMap getInstanceTableForPopup(JSONObject jsonData) throws Exception {
        Long tableID = (Long) DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:RA_24");

        return getMssqlTable(tableID,jsonData,true);

    }

    /**
     * Requires a non-blank server name, user name and password; instance, port and domain may be
     * blank. A record counts as a duplicate when server, instance, port, user name and password
     * all match a stored row, with the domain compared as well for non-SQL authentication. Only
     * after that does it open a test connection. Every failure is thrown with a resource-bundle
     * key as its message, so when the method returns, the result is always true.
     */
    private static boolean checkForErrors(JSONObject jsonData, boolean isUpdate) throws Exception {
        // Each value is cast to String, so a missing key or a non-string JSON value stops
        // validation with an exception.
        String servername = (String) jsonData.get("SERVER_MSSQL_NAME");
        String instancename = (String) jsonData.get("INSTANCE_NAME");
        String portnumber = (String) jsonData.get("PORT_NUMBER");
        String username = (String) jsonData.get("USER_NAME");
        String password = (String) jsonData.get("USER_PASSWORD");
        String authtype = (String) jsonData.get("AUTH_TYPE");
        String domain = (String) jsonData.get("DOMAIN_NAME");

        // Only this exact, case-sensitive text selects SQL Server authentication; any other
        // AUTH_TYPE is handled as domain (NTLMv2) login here and in the JDBC methods.
        String sqlAuthType = new String("SQL Server Authentication");

        if (servername.trim().equals(""))
            throw new Exception("fap.risk_assessment.Mssql.empty_host_name");


        if (username.trim().equals(""))
            throw new Exception("fap.risk_assessment.Mssql.empty_user_name");


        if (password.trim().equals(""))
            throw new Exception("fap.risk_assessment.Mssql.empty_password");

        Criteria cri = new Criteria(Column.getColumn("RAMSSQL", "SERVER_NAME"), servername, 0);
        cri = cri.and(new Criteria(Column.getColumn("RAMSSQL", "INSTANCE_NAME"), instancename, 0));
        cri = cri.and(new Criteria(Column.getColumn("RAMSSQL", "PORT_NUMBER"), portnumber, 0));

        Criteria criauth = new Criteria(Column.getColumn("RAMSSQL", "USER_NAME"), username, 0);
        criauth = criauth.and(new Criteria(Column.getColumn("RAMSSQL", "USER_PASSWORD"), password, 0));
        if (!authtype.equals(sqlAuthType)) {
            criauth = criauth.and(new Criteria(Column.getColumn("RAMSSQL", "DOMAIN_NAME"), domain, 0));
        }

        Criteria c = cri.and(criauth);
        DataObject dataDO = CommonUtil.getPersistence().get("RAMSSQL", c);
        if (!dataDO.isEmpty()) {
            throw new Exception("fap.risk_assessment.Mssql.duplicate_instance");
        }
        // The return value is not needed, because a failed connection arrives as an
        // unable_to_connect exception that ends validation.
        boolean checkconnect = testconnect(jsonData);

        return true;
    }

    private static boolean testconnect(JSONObject jsonData) throws Exception {
        boolean connected = false;
        Connection conn = null;
        String dbURL = "jdbc:jtds:sqlserver://";
        String servername = (String) jsonData.get("SERVER_MSSQL_NAME");
        String username = (String) jsonData.get("USER_NAME");
        String password = (String) jsonData.get("USER_PASSWORD");

        String serverparturl = servername;
        dbURL = dbURL + serverparturl;

        String portnumber = (String) jsonData.get("PORT_NUMBER");

        if (!portnumber.trim().equals("")) {
            String portparturl = ":" + portnumber;
            dbURL = dbURL + portparturl;
        }
        String instancename = (String) jsonData.get("INSTANCE_NAME");
        if (!instancename.trim().equals("")) {
            String instanceparturl = ";instance=" + instancename;
            dbURL = dbURL + instanceparturl;
        }
        String authtype = (String) jsonData.get("AUTH_TYPE");

        String sqlAuthType = new String("SQL Server Authentication");

        // Loads the jTDS driver so that DriverManager can resolve jdbc:jtds URLs. This sits before
        // the try, so a missing driver class propagates as it is rather than as unable_to_connect.
        Class.forName("net.sourceforge.jtds.jdbc.Driver");
        try {

            if (authtype.equals(sqlAuthType)) {
                conn = DriverManager.getConnection(dbURL, username, password);
                if (conn != null) {
                    connected = true;
                }
            } else {
                String domain = (String) jsonData.get("DOMAIN_NAME");
                String domainpart = ";domain=" + domain;
                String integratedpart = ";useNTLMv2=true";
                dbURL = dbURL + integratedpart + domainpart;

                conn = DriverManager.getConnection(dbURL, username, password);
                if (conn != null) {
                    connected = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("fap.risk_analysis.config.Mssql.unable_to_connect");
        } finally {
            // Exceptions from closing are printed and swallowed, so they cannot replace the result
            // or the connect error.
            try {
                conn.close();
            } catch (Exception er) {
                er.printStackTrace();
            }
        }
        return connected;
    }

    /**
     * Connects at the server level, lists the names in master.sys.databases, then opens a separate
     * connection for each database and adds its INFORMATION_SCHEMA.TABLES count to a running
     * total. A database whose connection or query fails is logged and skipped, but it is still
     * counted, because the counter is incremented first. Returns {databases, tables}, or null when
     * the server-level connection or the listing fails.
     */
    private static int[] countupdate(JSONObject jsonData) throws Exception {
        Connection conn = null;
        Connection con = null;
        ResultSet res = null;
        Statement stmt = null;
        Statement stmt1 = null;
        ResultSet rs = null;
        int arr[] = new int[2];
        int tablecount = 0;
        int databasecount = 0;
        String instanceparturl = "";
        String dbURL = "jdbc:jtds:sqlserver://";
        String servername = (String) jsonData.get("SERVER_MSSQL_NAME");
        String username = (String) jsonData.get("USER_NAME");
        String password = (String) jsonData.get("USER_PASSWORD");

        String serverparturl = servername;
        dbURL = dbURL + serverparturl;

        String portnumber = (String) jsonData.get("PORT_NUMBER");

        if (!portnumber.trim().equals("")) {
            String portparturl = ":" + portnumber;
            dbURL = dbURL + portparturl;
        }

        String dbURLP = dbURL;
        String instancename = (String) jsonData.get("INSTANCE_NAME");
        if (!instancename.trim().equals("")) {
            instanceparturl = ";instance=" + instancename;
            dbURLP = dbURLP + instanceparturl;

        }

        String authtype = (String) jsonData.get("AUTH_TYPE");

        String sqlAuthType = new String("SQL Server Authentication");
        Class.forName("net.sourceforge.jtds.jdbc.Driver");
        try {
            if (authtype.equals(sqlAuthType)) {

                conn = DriverManager.getConnection(dbURLP, username, password);
                if (conn != null) {
                    String cop = "SELECT name FROM master.sys.databases";
                    stmt1 = conn.createStatement();
                    res = stmt1.executeQuery(cop);

                    while (res.next()) {
                        try {
                            // Incremented before connecting, so the database count includes
                            // databases whose tables could not be counted.
                            databasecount++;
                            String db = res.getString(1);
                            String dbURL1 = dbURL + "/" + db + instanceparturl;
                            con = DriverManager.getConnection(dbURL1, username, password);
                            if (con != null) {
                                String SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES";
                                stmt = con.createStatement();
                                rs = stmt.executeQuery(SQL);
                                if (rs.next()) {
                                    // COUNT(*) yields a single row; its value is that database's
                                    // table total.
                                    tablecount = tablecount + rs.getInt(1);
                                }
                            }
                        } catch (Exception e) {
                            logger.log(Level.INFO, "RA Mssql DataSource - Exception occurred(may be regarding permissions)" + e.getMessage());
                        }
                    }

                    arr[0] = databasecount;
                    arr[1] = tablecount;
                    return arr;
                }
            } else {
                String domain = (String) jsonData.get("DOMAIN_NAME");
                String domainpart = ";domain=" + domain;
                String integratedpart = ";useNTLMv2=true";
                // Domain login needs the NTLMv2 flag and the domain both on the server-level URL
                // and on each per-database URL below.
                dbURLP = dbURLP + integratedpart + domainpart;

                conn = DriverManager.getConnection(dbURLP, username, password);
                if (conn != null) {
                    String cop = "SELECT name FROM master.sys.databases";
                    stmt1 = conn.createStatement();
                    res = stmt1.executeQuery(cop);

                    while (res.next()) {
                        try {
                            databasecount++;
                            String db = res.getString(1);
                            // Same layout as the SQL-authentication branch, with the NTLMv2 and
                            // domain suffix added after the instance part.
                            String dbURL1 = dbURL + "/" + db + instanceparturl + integratedpart + domainpart;
                            con = DriverManager.getConnection(dbURL1, username, password);
                            if (con != null) {
                                String SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES";
                                stmt = con.createStatement();
                                rs = stmt.executeQuery(SQL);
                                if (rs.next()) {
                                    tablecount = tablecount + rs.getInt(1);
                                }
                            }
                        } catch (Exception e) {
                            logger.log(Level.INFO, "RA Mssql DataSource - Exception occurred(may be regarding permissions)" + e.getMessage());
                        }
                    }
                    arr[0] = databasecount;
                    arr[1] = tablecount;
                    return arr;
                }
            }

        } catch (Exception e) {
            arr = null;

            return arr;

        } finally {
            // Closing happens in this order, and a close failure is printed and swallowed rather
            // than thrown.
            try {
                if (rs != null) rs.close();
                if (con != null) con.close();
                if (stmt != null) stmt.close();
                if (stmt1 != null) stmt1.close();
                if (res != null) res.close();
                if (conn != null) conn.close();
            } catch (Exception er) {
                er.printStackTrace();
            }
        }
        // Reached only when getConnection returned null without throwing, which gives counts of
        // zero.
        return arr;

    }
    /**
     * Recounts every stored instance and writes the new database and table counts back to its row.
     * An instance whose recount returns null keeps its previous counts. An exception anywhere
     * stops the remaining rows and is printed, never thrown, so the grid still loads with whatever
     * counts are stored.
     */
    private static void refreshCounts() throws Exception {
        try{
            Table baseTable = Table.getTable("RAMSSQL");
            SelectQueryImpl selectQueryImpl = new SelectQueryImpl(baseTable);

            selectQueryImpl.addSelectColumn(Column.getColumn(null, "*"));

            DataObject dataObj = CommonUtil.getPersistence().get(selectQueryImpl);
            Iterator<Row> it = dataObj.getRows("RAMSSQL");
            while (it.hasNext()) {
                Row r = it.next();
                String servername = (String) r.get("SERVER_NAME");
                String instancename = (String) r.get("INSTANCE_NAME");
                String portnumber = (String) r.get("PORT_NUMBER");
                String username = (String) r.get("USER_NAME");
                String password = (String) r.get("USER_PASSWORD");
                String authtype = (String) r.get("AUTH_TYPE");
                String domain = (String) r.get("DOMAIN_NAME");
                long mssqlId = (Long) r.get("MSSQL_ID");

                // Uses the same keys as the add request, including SERVER_MSSQL_NAME for the
                // server column, so countupdate reads stored rows and new input alike.
                JSONObject obj = new JSONObject();
                obj.put("SERVER_MSSQL_NAME", servername);
                obj.put("INSTANCE_NAME", instancename);
                obj.put("PORT_NUMBER", portnumber);
                obj.put("USER_NAME", username);
                obj.put("USER_PASSWORD", password);
                obj.put("AUTH_TYPE", authtype);
                obj.put("DOMAIN_NAME", domain);

                int[] rett = countupdate(obj);

                if (rett != null) {

                    // Updates only the two count columns of the row with this id, leaving
                    // credentials and schedule untouched.
                    UpdateQuery s = new UpdateQueryImpl("RAMSSQL");
                    Criteria c = new Criteria(new Column("RAMSSQL", "MSSQL_ID"), Long.valueOf(mssqlId), 0);
                    s.setCriteria(c);
                    s.setUpdateColumn("NUMBER_OF_DBS", new Integer(rett[0]).toString());
                    s.setUpdateColumn("NUMBER_OF_TABLES", new Integer(rett[1]).toString());
                    CommonUtil.getPersistence().update(s);

                }

            }


        } catch(Exception e)  {
            e.printStackTrace();
        }

    }

}
