/*
 * Builds report queries and JSON:API-style report payloads for named resources, driven by metadata
 * tables that describe each resource's fields, joins, group-by columns and default criteria. A
 * report request goes through processRequest, then getResourceColumnDO. The query is then
 * assembled from base table, joins, columns and sort (getBaseQuery), combined criteria
 * (getReportCriteria) and group-by (constructQueryGroupByColumns). generateResourceData runs it
 * with pagination and rewrites each row's values. Separately, getVisibleFields lists a resource's
 * UI fields merged with the current user's saved visibility and order, and updateReportFields
 * saves changes to those. The dropdown helpers attach option lists to field attributes, and custom
 * criteria, response parsing and column functions are delegated to REPORT_ADAPTER.
 */
package com.calvodex.idmf.fw.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.api.json.IDMResources;
import com.calvodex.idmf.fw.util.IDMCommonUtil;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static; the only shared state is the logger, the two key constants and the
 * adapter fixed once at class load.
 */
public class IDMReportsHandler {

    private static Logger logger = Logger.getLogger(IDMReportsHandler.class.getName());
    /**
     * Client-side copy of a field's visibility, added by getVisibleFields and read back by
     * updateReportFields when saving a user's choice.
     */
    public static final String IS_VISIBLE_CLIENT = "IS_VISIBLE_CLIENT";
    /**
     * Client-side copy of a field's position; getVisibleFields fills it with the possibly
     * user-overridden index and updateReportFields stores it as the new FIELD_INDEX.
     */
    public static final String FIELD_INDEX_CLIENT = "FIELD_INDEX_CLIENT";
    private static final IDMReportGenerationInteface REPORT_ADAPTER;
    static {
        // A local is used so the final field can be assigned exactly once in the finally block,
        // whether or not the factory call succeeds.
        IDMReportGenerationInteface reportAdapter = null;
        try {
            reportAdapter = IDMAPIFactory.getReportGenerationDetailsImpl();
        }catch (Exception e) {
            // The failure is logged and class loading continues, leaving the adapter null.
            logger.log(Level.SEVERE, "Error while initialising  REPORT_ADAPTER :: ", e);
        } finally {
            // Runs on both paths, so REPORT_ADAPTER is the factory result on success and null when
            // the factory threw.
            REPORT_ADAPTER = reportAdapter;
        }
    }

    // these static methods delegate to the report adapter implementation
	public static Criteria getCustomCriteria(Row r, JSONObject criteria) {
		// getReportFilterCriteria calls this for fields flagged HAS_CUSTOM_CRITERIA_HANDLE_METHOD,
		// passing queryValue, queryCriteria, queryColumn and queryTable; the value is captured
		// before lowercasing and escaping. A null return falls back to the generic criteria built
		// there.
		return REPORT_ADAPTER.getCustomCriteria(r, criteria);
	}
	
	public static void getCustomResponseParse(JSONObject rowDetails, String columnName, String mode) {
		// parseReportResponse calls this with mode "report" for fields flagged
		// HAS_CUSTOM_RESPONSE_METHOD; the adapter edits rowDetails in place, so nothing is
		// returned.
		REPORT_ADAPTER.getCustomResponseParse(rowDetails, columnName, mode);
	}
	
	public static Object getCustomSubjectAttributes(String columnName, String columnValue) {
		return REPORT_ADAPTER.getCustomSubjectAttributes(columnName, columnValue);
	}

	/**
	 * getReportFilterCriteria passes ROW_INFO (the field row) and FIELD_NAME here; a null result
	 * makes it build the function column from the row's FUNCTION value instead.
	 */
	public static Column getFunctionForColumn(JSONObject params) {
		return REPORT_ADAPTER.getFunctionForColumn(params);
	}

    /**
     * Returns the resource's customizable UI fields with the current user's overrides applied;
     * RESOURCE_ID is selected here because getVisibleFields passes each field's attributes to
     * getDropDownOption, which reads RESOURCE_ID to build the dropdown name.
     */
    public static JSONArray getResourceFields(String resourceName){

        // get the base query for fields in resourceName(includes join)
        SelectQuery reportFieldsQuery = getResourceFieldsQueryByName(resourceName);

        // add columns to create the response
        reportFieldsQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "RESOURCE_ID"));
        reportFieldsQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "FIELD_ID"));
        reportFieldsQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "FIELD_NAME"));
        reportFieldsQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "FIELD_INDEX"));
        reportFieldsQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "FIELD_DISPLAY_NAME"));
        reportFieldsQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "FIELD_TYPE"));
        reportFieldsQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "IS_SEARCHABLE"));
        reportFieldsQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "IS_FILTERABLE"));
        reportFieldsQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "IS_VISIBLE"));
        reportFieldsQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "IS_MANDATORY"));

        // getVisibleFields adds the UI and customizable filters and the sort, so the caller only
        // supplies the joined base query and select columns.
        return getVisibleFields(reportFieldsQuery);
    }

    /**
     * Unlike getResourceFields, this keeps every UI column whether customizable or not, applies no
     * per-user overrides, no sort and no dropdowns, and does not select RESOURCE_ID; an error
     * yields an empty array.
     */
    public static JSONArray getAllResourceFields(String resourceName){
        JSONArray reportFields = new JSONArray();
        try {
            // get the base query for fields in resourceName(includes join)
            SelectQuery reportFieldsQuery = getResourceFieldsQueryByName(resourceName);

            // add columns to create the response
            reportFieldsQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "FIELD_ID"));
            reportFieldsQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "FIELD_NAME"));
            reportFieldsQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "FIELD_INDEX"));
            reportFieldsQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "FIELD_DISPLAY_NAME"));
            reportFieldsQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "FIELD_TYPE"));
            reportFieldsQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "IS_SEARCHABLE"));
            reportFieldsQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "IS_FILTERABLE"));
            reportFieldsQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "IS_VISIBLE"));
            reportFieldsQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "IS_MANDATORY"));

            // Add the is_ui_column criteria
            Criteria reportFieldsCriteria = reportFieldsQuery.getCriteria();
            // The IS_UI_COLUMN test is ANDed onto the resource-name criteria that the join query
            // already carries, or used alone if it has none.
            Criteria uiColumnCriteria = new Criteria(Column.getColumn("IDMFResourceFields", "IS_UI_COLUMN"), true, 0);
            reportFieldsCriteria = reportFieldsCriteria == null ? uiColumnCriteria : reportFieldsCriteria.and(uiColumnCriteria);
            reportFieldsQuery.setCriteria(reportFieldsCriteria);

            // execute the query to get attributes
            DataObject reportFieldsDO = CommonUtil.getPersistence().get(reportFieldsQuery);

            // containsTable is false when no field matched, so an unknown resource name returns an
            // empty array rather than failing.
            if(reportFieldsDO.containsTable("IDMFResourceFields")){
                String TYPE = IDMResources.ResourceType.REPORT_FIELD.getResType();
                Iterator<Row> reportFieldsItr = reportFieldsDO.getRows("IDMFResourceFields");
                while(reportFieldsItr.hasNext()){
                    Row reportFieldsRow = reportFieldsItr.next();
                    JSONObject reportFiledAttrs = DBUtil.getRowAsJSON(reportFieldsRow);
                    JSONObject reportField = new JSONObject();
                    // Each entry has id set to FIELD_ID, type set to the report-field resource
                    // type, and all selected columns as attributes.
                    reportField.put("id", reportFiledAttrs.get("FIELD_ID"));
                    reportField.put("type", TYPE);
                    reportField.put("attributes", reportFiledAttrs);
                    reportFields.put(reportField);
                }
            }
        }catch (Exception e){
            logger.log(Level.SEVERE, "Error occurred getting all resource fields :: "+e.getMessage(), e);
        }
        return reportFields;
    }

    /**
     * The current user's mapping rows are fetched once and searched in memory per field. Each
     * field's IS_VISIBLE and FIELD_INDEX are overridden from them, copied to the client keys,
     * given dropdown data, and placed at slot FIELD_INDEX-1. The gaps are then dropped.
     */
    private static JSONArray getVisibleFields(SelectQuery reportFieldsQuery){
        JSONArray reportFields = new JSONArray();
        try {
            // execute the query to get attributes
            Persistence persistence = CommonUtil.getPersistence();

            // get customized columns/fields of user
            SelectQuery fieldQuery = new SelectQueryImpl(Table.getTable("IDMFUsersResourceFieldsMapping"));
            // Only the current user's overrides are loaded, so saved settings never leak between
            // users.
            fieldQuery.setCriteria(new Criteria(Column.getColumn("IDMFUsersResourceFieldsMapping", "USER_ID"), IDMCommonUtil.getCurrentUserId(), 0));
            fieldQuery.addSelectColumn(Column.getColumn("IDMFUsersResourceFieldsMapping", "*"));

            // One query for all overrides; the per-field lookup further down uses fieldDO instead
            // of hitting the database for each field.
            DataObject fieldDO = persistence.get(fieldQuery);

            // Add the report field criteria and sort
            Criteria reportFieldsCriteria = reportFieldsQuery.getCriteria();

            // only UI columns that are customizable
            Criteria columnCriteria = new Criteria(Column.getColumn("IDMFResourceFields", "IS_UI_COLUMN"), true, 0);
            // Both flags must be true, so fields that are UI columns but not customizable are left
            // out of this list.
            columnCriteria = columnCriteria.and(new Criteria(Column.getColumn("IDMFResourceFields", "IS_CUSTOMIZABLE"), true, 0));
            reportFieldsCriteria = reportFieldsCriteria == null ? columnCriteria : reportFieldsCriteria.and(columnCriteria);

            reportFieldsQuery.setCriteria(reportFieldsCriteria);
            // The database sort is by the default index, but the final order comes from the slot
            // placement below, which uses the possibly user-overridden index.
            reportFieldsQuery.addSortColumn(new SortColumn(Column.getColumn("IDMFResourceFields", "FIELD_INDEX"), true));
            DataObject reportFieldsDO = persistence.get(reportFieldsQuery);

            JSONArray currReportFields = new JSONArray();
            if(reportFieldsDO.containsTable("IDMFResourceFields")){
                String TYPE = IDMResources.ResourceType.REPORT_FIELD.getResType();
                Iterator<Row> reportFieldsItr = reportFieldsDO.getRows("IDMFResourceFields");
                while(reportFieldsItr.hasNext()){
                    Row reportFieldRow = reportFieldsItr.next();
                    JSONObject reportFieldAttrs = DBUtil.getRowAsJSON(reportFieldRow);

                    // modify the required attributes based on user's customized columns
                    Criteria fieldCriteria = new Criteria(Column.getColumn("IDMFUsersResourceFieldsMapping", "FIELD_ID"), reportFieldRow.get("FIELD_ID"), 0);
                    Row fieldRow = fieldDO.getRow("IDMFUsersResourceFieldsMapping", fieldCriteria);
                    // Without a saved mapping row for this field, its stored defaults from
                    // IDMFResourceFields are kept.
                    if(!fieldDO.isEmpty() && fieldRow != null){
                        reportFieldAttrs.put("IS_VISIBLE", fieldRow.get("IS_VISIBLE"));
                        reportFieldAttrs.put("FIELD_INDEX", fieldRow.get("FIELD_INDEX"));
                    }

                    // The client keys hold the effective values after the override, so a client
                    // that echoes them back to updateReportFields saves exactly what it showed.
                    reportFieldAttrs.put(IS_VISIBLE_CLIENT, reportFieldAttrs.get("IS_VISIBLE"));
                    reportFieldAttrs.put(FIELD_INDEX_CLIENT, reportFieldAttrs.get("FIELD_INDEX"));

                    // Adds DROPDOWN_VALUES when a dropdown named after the resource and field
                    // exists; it relies on RESOURCE_ID and FIELD_NAME being present in the
                    // attributes.
                    getDropDownOption(reportFieldAttrs);

                    // create field json object
                    JSONObject reportField = new JSONObject();
                    reportField.put("id", reportFieldAttrs.get("FIELD_ID"));
                    reportField.put("type", TYPE);
                    reportField.put("attributes", reportFieldAttrs);

                    // JSONArray.put at an index pads earlier slots with null. For example, indexes
                    // 1 and 3 fill slots 0 and 2 and leave slot 1 null. A later field with the
                    // same index replaces the earlier one. An index below 1 makes put throw, and
                    // the catch then returns the still-empty result.
                    currReportFields.put((int)reportFieldAttrs.getLong("FIELD_INDEX")-1, reportField);
                }

            }

            // Add only non-null objects from currReportFields
            for(int itr=0;itr<currReportFields.length();itr++){
                if(!currReportFields.isNull(itr)){
                    reportFields.put(currReportFields.get(itr));
                }
            }

        }catch (Exception e){
            // reportFields is filled only after every row is placed, so a failure inside the row
            // loop returns an empty array.
            logger.log(Level.SEVERE, "Error occurred getting visible resource fields :: "+e.getMessage(), e);
        }

        return reportFields;
    }
    /**
     * Joins IDMFResources to IDMFResourceFields on RESOURCE_ID with join type 2, restricted to the
     * given resource name; callers add the select columns and any further criteria.
     */
    private static SelectQuery getResourceFieldsQueryByName(String resourceName){
        Criteria criteria = new Criteria(Column.getColumn("IDMFResources", "RESOURCE_NAME"), resourceName, 0);
        return com.calvodex.ads.fw.common.db.DBUtil.getJoinQuery("IDMFResources", "IDMFResourceFields", "RESOURCE_ID", "RESOURCE_ID", 2, criteria);
    }

    /**
     * Upserts the current user's field settings from client objects carrying FIELD_ID,
     * FIELD_INDEX_CLIENT and IS_VISIBLE_CLIENT. All rows go out in one persistence update. Success
     * returns an empty object; any failure returns an "errors" array with a localized message.
     */
    public static JSONObject updateReportFields(JSONArray columns) {
        
        Long userId = IDMCommonUtil.getCurrentUserId();
        JSONObject resp = new JSONObject();
        ADSResourceBundle rb = null;
        
        try {
            Criteria userIdcrit = new Criteria(Column.getColumn("IDMFUsersResourceFieldsMapping", "USER_ID"), userId, 0);
        
            // The whole mapping table is loaded with no criteria, so existing rows for this user
            // and field can be found in memory and new and changed rows saved together.
            DataObject dataObj = CommonUtil.getPersistence().get("IDMFUsersResourceFieldsMapping", (Criteria) null);
        
            for(int i=0; i<columns.length(); i++) {
                
                JSONObject column = columns.getJSONObject(i);        
                // getLong throws when FIELD_ID is missing or not numeric, which jumps to the catch
                // before the update below, so nothing from the batch is saved.
                Criteria crit = userIdcrit.and(new Criteria(Column.getColumn("IDMFUsersResourceFieldsMapping", "FIELD_ID"), column.getLong("FIELD_ID"), 0));
                
                Row columnToCustomize =  dataObj.getRow("IDMFUsersResourceFieldsMapping" ,crit);
                // No existing row for this user and field means a new row is created; otherwise
                // the fetched row is changed in place.
                boolean isAdd = columnToCustomize == null;
                columnToCustomize = isAdd ? new Row("IDMFUsersResourceFieldsMapping") : columnToCustomize;
                
                columnToCustomize.set("USER_ID", userId);
                columnToCustomize.set("FIELD_ID", column.get("FIELD_ID"));
                // The stored index and visibility come from the client keys, not FIELD_INDEX or
                // IS_VISIBLE, matching what getVisibleFields sent out.
                columnToCustomize.set("FIELD_INDEX", column.get(IDMReportsHandler.FIELD_INDEX_CLIENT));
                columnToCustomize.set("IS_VISIBLE", column.get(IDMReportsHandler.IS_VISIBLE_CLIENT));

                if(isAdd){
                    dataObj.addRow(columnToCustomize);
                    
                }else {
                    dataObj.updateRow(columnToCustomize);                         
                }                
            }            
            // The single update call writes additions and modifications together, so a failure
            // while reading any column earlier leaves the table unchanged.
            CommonUtil.getPersistence().update(dataObj);
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while update Report Fields : " + e.getMessage(), e);
            JSONArray errorsArray = new JSONArray();
            try {
                rb = I18N.getInstance().getBundle();
                // The error entry carries the localized message; if the bundle lookup fails too,
                // resp is returned without errors and that failure is only logged.
                errorsArray.put(JSONAPIUtil.getBaseErrorObject(rb.getString("idmf.reports.add_remove_columns.status_msg.error_occurred")));
                resp.put("errors", errorsArray);
            } catch (Exception ex) {
                logger.log(Level.SEVERE,ex.getMessage(),ex);
            }
        }
        
        return resp;
    }

    /**
     * Constructs report query based on resource type and report criteria for the given query
     * @param request
     * @return SelectQuery
     */
    public static SelectQuery generateQuery(JSONObject request){
        // null is returned when request processing or query building throws, so callers must check
        // before using the query.
        SelectQuery reportQuery = null;
        try{
            // processRequest swallows its own errors, so a request naming an unknown resource can
            // lack RESOURCE_ID; generateResourceQuery then fails and returns null.
            JSONObject requestParams = processRequest(request);
            reportQuery = generateResourceQuery(requestParams);
        }catch(Exception e){
            logger.log(Level.SEVERE, "Error while generating report at start of process: "+e.getMessage(), e);
        }
        return reportQuery;
    }

    public static SelectQuery generateResourceQuery(JSONObject requestParams){
        // Loads the resource's field rows and hands them to the three-argument overload; any
        // failure, including a missing RESOURCE_ID, is logged and yields null.
        SelectQuery reportQuery = null;
        try {
            long resourceID = requestParams.getLong("RESOURCE_ID");

            /*
             *  1. Get list of columns specific to report type
             */
            DataObject columnsDO = getResourceColumnDO(resourceID);

            reportQuery = generateResourceQuery(columnsDO, requestParams, resourceID);


        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while generating report at start of process: " +e.getMessage(), e);
        }

        return reportQuery;
    }

    /**
     * Starting point for generating the report query. Gets the report and filter information from the request,
     * calls the necessary methods for creating the SelectQuery based on the criteria and calls the method for
     * populating the data into the JSONArray 'data'
     * @param request
     * @return JSONObject
     */
    public static JSONObject generateResource(JSONObject request){
        JSONObject resp = null;
        try {

            // Normalizes paging, filter, search and resource identity before anything touches the
            // database.
            JSONObject requestParams = processRequest(request);

            logger.log(Level.INFO, "Genrate resource startTime :: {0}", System.currentTimeMillis());

            // getLong throws when processRequest could not resolve the resource, and the catch
            // then returns null.
            long resourceID = requestParams.getLong("RESOURCE_ID");

            DataObject columnsDO = getResourceColumnDO(resourceID);

            // columnsDO is loaded once and shared by query building and by response parsing in
            // generateResourceData, which both look fields up by FIELD_NAME in it.
            SelectQuery reportQuery = generateResourceQuery(columnsDO, requestParams, resourceID);

            /*
             *  Create the response JSONObject and populate the data attribute with report data corresponding to the
             *  reportType.
             */
            resp = generateResourceData(reportQuery, columnsDO, requestParams);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while generating report at start of process: " +e.getMessage(), e);

        }
        // null when any step before or during data generation threw; generateResourceData itself
        // never returns null.
        return resp;
    }

    public static JSONObject processRequest(JSONObject request) throws DataAccessException {
        // get the request paramenters
        JSONObject requestParams = new JSONObject();

        //validate request with pre-specified parameters
        try{
            // Paging defaults to page 1 and 25 rows when the request omits them or they are not
            // integers.
            requestParams.put("PAGE_NUMBER", request.optInt("PAGE_NUMBER", 1));
            requestParams.put("PAGE_SIZE", request.optInt("PAGE_SIZE", 25));
            // filter and search must arrive as strings holding JSON arrays; when absent, null is
            // put, which org.json treats as removing the key, so optJSONArray later returns null.
            requestParams.put("filter", request.has("filter") ? new JSONArray(request.getString("filter")) : null);
            requestParams.put("search", request.has("search") ? new JSONArray(request.getString("search")) : null);
            requestParams.put("RESOURCE_NAME", request.optString("RESOURCE_NAME"));
            // RESOURCE_ID is resolved from RESOURCE_NAME; if this throws, the earlier keys stay
            // set and RESOURCE_ID is absent from the returned object.
            Row dataModelRow = (Row)com.calvodex.ads.fw.common.db.DBUtil.getRowFromTable("IDMFResources", "RESOURCE_NAME", request.optString("RESOURCE_NAME"));
           requestParams.put("RESOURCE_ID", (Long)dataModelRow.get("RESOURCE_ID"));
        }catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        }

        return requestParams;
    }
    /**
     * Loads every field row of the resource, sorted ascending by FIELD_INDEX; this DataObject is
     * the in-memory lookup used for columns, criteria and response rewriting.
     */
    public static DataObject getResourceColumnDO(long resourceID) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("IDMFResourceFields"));
        Criteria resourceColumnCrit = new Criteria(Column.getColumn("IDMFResourceFields", "RESOURCE_ID"), resourceID, 0);
        SortColumn sc = new SortColumn(Column.getColumn("IDMFResourceFields", "FIELD_INDEX"), true);

        query.addSelectColumn(Column.getColumn("IDMFResourceFields", "*"));
        query.addSortColumn(sc);
        query.setCriteria(resourceColumnCrit);
        return CommonUtil.getPersistence().get(query);
    }

    /**
     * Constructs the SelectQuery with columns, joins, criteria and group by
     * @param columnsDO DataObject to access report column information
     * @param requestParams JSONObject containing request parameters
     * @return SelectQuery Parsed query based on report type
     */
    public static SelectQuery generateResourceQuery(DataObject columnsDO, JSONObject requestParams, long resourceID){

        // add base query
       SelectQuery reportQuery = getBaseQuery(columnsDO, requestParams, resourceID);

        // set criteria
        JSONObject reportCriteriaObject = getReportCriteria(columnsDO,requestParams);
        // opt returns null when no default, filter or search criteria exist, because putting null
        // removed the key; the query then has no WHERE criteria.
        reportQuery.setCriteria((Criteria)reportCriteriaObject.opt("whereClauseCriteria"));

        // Criteria on group-criteria fields go to the group-by clause rather than the WHERE
        // clause.
        constructQueryGroupByColumns(reportQuery, resourceID, (Criteria)reportCriteriaObject.opt("groupByCriteria"));

        return reportQuery;
    }

    /**
     * Constructs the base table and columns for the query
     * @param columnDO
     * @param requestParams
     * @return
     */
    public static SelectQuery getBaseQuery(DataObject columnDO, JSONObject requestParams,long resourceID) {
        SelectQuery query = null;
        try {

            // The resource's meta-details row names the base table the query starts from.
            Row reportRow = (Row)com.calvodex.ads.fw.common.db.DBUtil.getRowFromTable("IDMFResourceMetaDetails", "RESOURCE_ID", resourceID);
            Table table = Table.getTable((String) reportRow.get("BASE_TABLE_NAME"));
            query = new SelectQueryImpl(table);

            // add the joins
            constructQueryJoins(query, resourceID);

            // add the columns
            constructQueryColumns(columnDO, requestParams, query);

        } catch (Exception e) {
            // null is returned on failure and the error is logged; generateResourceQuery then
            // fails on it.
            logger.log(Level.SEVERE, "Error while constructing base query: " + e.getMessage(), e);
        }
        return query;
    }

    /**
     * Constructs the joins for the querycolumns
     * @param query
     * @param resourceID
     * @throws Exception
     */
    public static void constructQueryJoins(SelectQuery query, long resourceID) throws Exception{
        // Join rows arrive sorted ascending by JOIN_ORDER, so joins are added in the configured
        // order.
        JSONArray joinArray = getJoinDetails(resourceID);
        //add joins
        for (int i =0; i < joinArray.length(); i++) {
            JSONObject joinObject = (JSONObject)joinArray.get(i);
            String baseTableName = joinObject.getString("BASE_TABLE_NAME");
            String baseTableColumn = joinObject.getString("BASE_TABLE_COLUMN");

            String joinTableName = joinObject.getString("JOIN_TABLE_NAME");
            String joinTableColumn = joinObject.getString("JOIN_TABLE_COLUMN");

            int joinType = joinObject.getInt("JOIN_TYPE");

            // join types 3 and 4 are built from the join table side
            if(joinType == 3 || joinType == 4) {
                // The table and column arrays are swapped together, so each join column still
                // pairs with its matching base column.
                query.addJoin(new Join(joinTableName, baseTableName, new String[] { joinTableColumn }, new String[] { baseTableColumn }, joinType));
                continue;
            }
            query.addJoin(new Join(baseTableName, joinTableName, new String[] { baseTableColumn }, new String[] { joinTableColumn }, joinType));
        }
    }

    /**
     * Constructs the necessary columns for the query based on resource type
     * @param columnDO
     * @param requestParams
     * @param query
     * @throws Exception
     */
    public static void constructQueryColumns(DataObject columnDO, JSONObject requestParams, SelectQuery query) throws Exception {
        //get the type of report and get the column and add it
        String resourceName = requestParams.getString("RESOURCE_NAME");
        // The utility supplies the field names to select; getColumnObject with true builds each
        // select column, and null marks a field to leave out.
        ArrayList<String> fieldsList = IDMReportUtils.getResourceFieldsList(resourceName);
        List<SortColumn> sortList = new ArrayList<>();
        for (String fieldName : fieldsList) {
            Column queryColumn = IDMReportUtils.getColumnObject(columnDO, resourceName, fieldName, true);
            if(queryColumn == null) {
                continue;
            }
            query.addSelectColumn(queryColumn);
        }

        if(sortList.size() == 0){
            // With no other sort set, the resource's default sort row supplies the column and
            // direction; getColumnObject is called with false here.
            Row defaultSortRow = IDMReportUtils.getDefaultSortColumn(resourceName);
            if(defaultSortRow != null){

                Column queryColumn = IDMReportUtils.getColumnObject(columnDO, resourceName, (String) defaultSortRow.get("FIELD_NAME"), false);
                // IS_ASCENDING is unboxed, so the default sort row must have it set.
                boolean isAscending = (boolean)defaultSortRow.get("IS_ASCENDING");
                SortColumn sort = new SortColumn(queryColumn, isAscending);
                sortList.add(sort);
            }
        }

        if(requestParams.has("SORT_COLUMN")) {
            // An explicit SORT_COLUMN replaces any default sort. IS_ASCENDING must then be present
            // or getBoolean throws, and the sort field must exist in columnDO so its TABLE_NAME is
            // known.
            sortList.clear();
            String requestSortColumn = requestParams.optString("SORT_COLUMN");
            Row r = columnDO.getRow("IDMFResourceFields", new Criteria(Column.getColumn("IDMFResourceFields", "FIELD_NAME"), requestParams.getString("SORT_COLUMN"), 0));
            boolean isAscending = requestParams.getBoolean("IS_ASCENDING");
            // The sort column is addressed by the requested field name on the field's table, not
            // by its DB_COLUMN_NAME.
            sortList.add(new SortColumn(Column.getColumn((String) r.get("TABLE_NAME"), requestSortColumn), isAscending));
        }
        if(sortList.size()>0)query.addSortColumns(sortList);
    }

    /**
     * Constructs group by clause for query using report group by details
     * @param query
     * @param modeId
     * @param groupByCriteria
     */
    public static void constructQueryGroupByColumns(SelectQuery query, long modeId, Criteria groupByCriteria) {
        List groupList = new ArrayList();
        try {
            // Each IDMFResourceColumnGroupDetails row for the resource becomes one group-by
            // column, optionally aggregated.
            DataObject groupDetails = com.calvodex.ads.fw.common.db.DBUtil.getDataObject("IDMFResourceColumnGroupDetails", "RESOURCE_ID",modeId);
            Row r;
            Iterator<Row> rows = groupDetails.getRows("IDMFResourceColumnGroupDetails");
            while (rows.hasNext()) {
                r = rows.next();
                String tableName = (String) r.get("GROUP_BY_TABLE");
                Column queryColumn;
                // With an alias, a new Column instance is built before aggregation and aliased
                // afterwards; without one, Column.getColumn supplies the column.
                if(r.get("GROUP_BY_COLUMN_ALIAS_NAME")!=null){
                    queryColumn = new Column(tableName,(String)r.get("GROUP_BY_COLUMN"));
                    // A null AGGREGATE_FUNCTION leaves the column unchanged; see
                    // getAggregateColumn.
                    queryColumn = getAggregateColumn(queryColumn, r.get("AGGREGATE_FUNCTION"));

                    queryColumn.setColumnAlias((String)r.get("GROUP_BY_COLUMN_ALIAS_NAME"));
                }else{
                     queryColumn = Column.getColumn(tableName, (String) r.get("GROUP_BY_COLUMN"));

                    queryColumn = getAggregateColumn(queryColumn,r.get("AGGREGATE_FUNCTION"));
                }
                if(r.get("AGGREGATE_FUNCTION") != null) {
                    // After aggregation the column's name is set back to GROUP_BY_COLUMN on the
                    // aggregate column.
                    queryColumn.setColumnName((String)r.get("GROUP_BY_COLUMN"));
                }
                groupList.add(queryColumn);
            }
            // The clause is set only when at least one group row exists, and groupByCriteria
            // travels with it; with no rows, any group criteria from getReportCriteria are not
            // applied.
            if (groupDetails.size("IDMFResourceColumnGroupDetails") > 0) {
                GroupByClause gbc = new GroupByClause(groupList, groupByCriteria);
                query.setGroupByClause(gbc);
            }
    } catch (Exception e) {
        // On failure no group-by clause is set and the query keeps its columns and WHERE criteria.
        logger.log(Level.SEVERE, "Error while getting report group by columns: " +e.getMessage(), e);
    }
}

    /**
     * Constructs an aggregate column
     * @param queryColumn
     * @param aggregateFunc
     * @return
     */
    public static Column getAggregateColumn(Column queryColumn, Object aggregateFunc){
        // A null function returns the column unchanged, as for group and filter rows without an
        // aggregate.
        if(aggregateFunc == null){
            return queryColumn;
        }
        String aggregateFunction = (String)aggregateFunc;
        // Names match case-insensitively. For example, "COUNT" gives count() typed INTEGER,
        // "average" gives FLOAT, and the other three give BIGINT. An unrecognized name returns the
        // column unchanged, and a non-String value throws ClassCastException.
        if (aggregateFunction.equalsIgnoreCase("count")) {
            queryColumn = queryColumn.count();
            queryColumn.setType(Types.INTEGER);
        }else if (aggregateFunction.equalsIgnoreCase("average")) {
            queryColumn = queryColumn.average();
            queryColumn.setType(Types.FLOAT);
        }else if (aggregateFunction.equalsIgnoreCase("minimum")) {
            queryColumn = queryColumn.minimum();
            queryColumn.setType(Types.BIGINT);
        }else if (aggregateFunction.equalsIgnoreCase("maximum")) {
            queryColumn = queryColumn.maximum();
            queryColumn.setType(Types.BIGINT);
        }else if (aggregateFunction.equalsIgnoreCase("summation")) {
            queryColumn = queryColumn.summation();
            queryColumn.setType(Types.BIGINT);
        }
        return queryColumn;
    }

    /**
     * Gives join details corresponding to the resource
     * @param resourceID
     * @return JSONArray
     * @throws Exception
     */
    public static JSONArray getJoinDetails(long resourceID) throws Exception{
        // Each join row is copied to a JSON object with the five keys constructQueryJoins reads;
        // no rows gives an empty array and no joins.
        JSONArray joinArray = new JSONArray();

        SelectQuery query = new SelectQueryImpl(Table.getTable("IDMFResourceColumnJoinDetails"));
        query.addSelectColumn(Column.getColumn("IDMFResourceColumnJoinDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("IDMFResourceColumnJoinDetails", "RESOURCE_ID"), resourceID, 0));
        query.addSortColumn(new SortColumn(Column.getColumn("IDMFResourceColumnJoinDetails", "JOIN_ORDER"), true));

        DataObject joinDO= CommonUtil.getPersistence().get(query);
        Iterator<Row> itr = joinDO.getRows("IDMFResourceColumnJoinDetails");
        while (itr.hasNext()) {
            JSONObject joinDetail = new JSONObject();
            Row r = itr.next();
            joinDetail.put("BASE_TABLE_NAME", r.get("BASE_TABLE_NAME"));
            joinDetail.put("BASE_TABLE_COLUMN", r.get("BASE_TABLE_COLUMN"));
            joinDetail.put("JOIN_TABLE_NAME", r.get("JOIN_TABLE_NAME"));
            joinDetail.put("JOIN_TABLE_COLUMN", r.get("JOIN_TABLE_COLUMN"));
            // JOIN_TYPE is stored as the row's value and read back with getInt in
            // constructQueryJoins.
            joinDetail.put("JOIN_TYPE", r.get("JOIN_TYPE"));
            joinArray.put(joinDetail);
        }
        return joinArray;
    }

    /**
     * Gives default criteria, client filter and and search criteria for a report
     * @param columnsDO
     * @param requestParams
     * @return JSONObject containing whereClauseCriteria and groupByCriteria
     */
    public static JSONObject getReportCriteria(DataObject columnsDO, JSONObject requestParams){
        // Default, filter and search criteria are built separately, each split into WHERE and
        // group parts, then ANDed in that order. For example, default A, filter B and search C
        // give A and B and C. An error returns an empty object, which callers read as no criteria.
        JSONObject reportCriteria = new JSONObject();
        try{
            Criteria queryColumnCriteria = null, groupByCriteria = null;
            JSONArray dbRequestFilterArr = requestParams.optJSONArray("filter");
            JSONArray dbRequestSearchArr = requestParams.optJSONArray("search");
            JSONObject criteriaObject = getReportDefaultCriteria(columnsDO, requestParams.getLong("RESOURCE_ID"));
            // getReportDefaultCriteria returns an empty object on failure or when no defaults
            // exist; both leave the criteria unset here.
            if(criteriaObject != null && criteriaObject.length()>0){
                queryColumnCriteria = (Criteria)criteriaObject.opt("whereClauseCriteria");
                groupByCriteria = (Criteria)criteriaObject.opt("groupByCriteria");
            }
             if(dbRequestFilterArr != null && dbRequestFilterArr.length()>0){
                criteriaObject = getReportFilterCriteria(columnsDO,dbRequestFilterArr);
                // Filter criteria are ANDed onto the defaults, or used alone when there are no
                // defaults; the group part is combined the same way.
                queryColumnCriteria = (queryColumnCriteria == null ? (Criteria)criteriaObject.opt("whereClauseCriteria") : queryColumnCriteria.and((Criteria)criteriaObject.opt("whereClauseCriteria")));
                groupByCriteria = (groupByCriteria == null ? (Criteria)criteriaObject.opt("groupByCriteria") : groupByCriteria.and((Criteria)criteriaObject.opt("groupByCriteria")));
            }
            if(dbRequestSearchArr != null && dbRequestSearchArr.length() > 0){
                criteriaObject = getReportSearchCriteria(columnsDO,dbRequestSearchArr);
                queryColumnCriteria = queryColumnCriteria  == null ? (Criteria)criteriaObject.opt("whereClauseCriteria") :  queryColumnCriteria.and((Criteria)criteriaObject.opt("whereClauseCriteria"));
                groupByCriteria = (groupByCriteria == null ? (Criteria)criteriaObject.opt("groupByCriteria") : groupByCriteria.and((Criteria)criteriaObject.opt("groupByCriteria")));
            }
            // A null criteria is put as a removed key, so callers' opt calls return null for it.
            reportCriteria.put("whereClauseCriteria", queryColumnCriteria);
            reportCriteria.put("groupByCriteria", groupByCriteria);
        }catch(Exception e){
            logger.log(Level.SEVERE, "Error while getting report criteria: "+e.getMessage(), e);
        }
    return reportCriteria;
    }

    /**
     * Method for generating the default criteria of fields in IDMFResourceFields with 'IS_DEFAULT_CRITERIA' as true
     * @param columnsDO
     * @param resourceId
     * @return JSONObject
     */
    public static JSONObject getReportDefaultCriteria(DataObject columnsDO, long resourceId){
        // Turns each field flagged IS_DEFAULT_CRITERIA into a filter entry with a typed value,
        // comparator and separator, then builds criteria through getReportFilterCriteria so
        // defaults follow the same rules as client filters.
        JSONObject defaultCriteriaObject = new JSONObject();
        try{

            JSONArray defaultCriteriaArr = new JSONArray();
            Criteria defaultCriteria = new Criteria(Column.getColumn("IDMFResourceFields", "RESOURCE_ID"), resourceId, 0);
            defaultCriteria = defaultCriteria.and(new Criteria(Column.getColumn("IDMFResourceFields", "IS_DEFAULT_CRITERIA"), true, 0));
            Iterator<Row> itr = columnsDO.getRows("IDMFResourceFields", defaultCriteria);
            while (itr.hasNext()) {

            JSONObject defaultCriteriaRowObject = new JSONObject();
            Row row = itr.next();
            String columnName = (String)row.get("FIELD_NAME");
            // A null FIELD_TYPE counts as type 0, which keeps the base comparator 12 and the raw
            // value.
            long fieldType = row.get("FIELD_TYPE") != null? (long)row.get("FIELD_TYPE") : 0;
            // Each default-criteria field needs an IDMFDefaultCriteria row keyed by its FIELD_ID;
            // its DEFAULT_VALUE is stored as text.
            Row defaultCritRow = (Row)com.calvodex.ads.fw.common.db.DBUtil.getRowFromTable("IDMFDefaultCriteria", "FIELD_ID", (Long)row.get("FIELD_ID"));
            int queryCriteria = 12;
            Object queryValue = defaultCritRow.get("DEFAULT_VALUE");

            if(fieldType == 3){
                queryCriteria = 14;
            }
            // For types 13 and 14 the text is parsed to a long with comparator 0. For example, "5"
            // becomes 5L; non-numeric text throws and voids every default criteria. Type 8 parses
            // to a boolean with comparator 0.
            if(fieldType == 13 || fieldType == 14){
                queryValue = Long.parseLong((String)defaultCritRow.get("DEFAULT_VALUE"));
                queryCriteria = 0;
            }else if(fieldType == 8){
                queryValue = Boolean.parseBoolean((String)defaultCritRow.get("DEFAULT_VALUE"));
                queryCriteria = 0;
            }

            // An explicit DEFAULT_CRITERIA_COMPARATOR overrides the comparator chosen from the
            // field type.
            queryCriteria = (defaultCritRow.get("DEFAULT_CRITERIA_COMPARATOR") != null ? (int)defaultCritRow.get("DEFAULT_CRITERIA_COMPARATOR") : queryCriteria);

            defaultCriteriaRowObject.put("column", columnName);
            defaultCriteriaRowObject.put("value", queryValue);
            defaultCriteriaRowObject.put("fieldType", fieldType);
            defaultCriteriaRowObject.put("query", queryCriteria);
            // The separator defaults to "and"; getReportFilterCriteria ignores it for the first
            // entry.
            defaultCriteriaRowObject.put("seperator", defaultCritRow.get("SEPERATOR") != null ? (String)defaultCritRow.get("SEPERATOR") : "and");

            defaultCriteriaArr.put(defaultCriteriaRowObject);
            }
            defaultCriteriaObject = getReportFilterCriteria(columnsDO, defaultCriteriaArr);
        }catch(Exception e){
            logger.log(Level.SEVERE, "Error while generating report default criteria: " +e.getMessage(),e);
        }
    return defaultCriteriaObject;
    }

    /**
     * Generates search criteria for report by parsing the search parameters of the request
     * @param columnsDO
     * @param dbRequestSearchArr
     * @return
     */
    public static JSONObject getReportSearchCriteria(DataObject columnsDO, JSONArray dbRequestSearchArr){
        // Converts client search entries (COLUMN_NAME, SEARCH_VALUE, optional FIELD_TYPE) into
        // filter entries and builds criteria with getReportFilterCriteria; every entry is joined
        // with "and".
        JSONObject searchCriteriaObj = new JSONObject();
        try{
            JSONObject searchObject;
            JSONArray parsedSearchArr = new JSONArray();
            for (int i = 0; i < dbRequestSearchArr.length(); i++) {
                searchObject = dbRequestSearchArr.getJSONObject(i);
                JSONObject parsedSearchObject = new JSONObject();
                String columnName = searchObject.getString("COLUMN_NAME");
                Row row = columnsDO.getRow("IDMFResourceFields",  new Criteria(Column.getColumn("IDMFResourceFields", "FIELD_NAME"), columnName, 0));
                // A FIELD_TYPE in the search entry overrides the field's stored type; a column
                // name missing from columnsDO with no FIELD_TYPE throws, and an empty object is
                // returned.
                long fieldType = searchObject.has("FIELD_TYPE") ? searchObject.getLong("FIELD_TYPE") : (row.get("FIELD_TYPE") != null? (long)row.get("FIELD_TYPE") : 0);
                int queryCriteria = 12;
                Object queryValue = searchObject.get("SEARCH_VALUE");

                // The comparator rules match the default criteria: 12 by default, 14 for type 3,
                // and 0 for types 13, 14 and 8. Unlike defaults, the search value is passed on
                // without type conversion.
                if(fieldType == 3){
                    queryCriteria = 14;
                }
                if(fieldType == 13 || fieldType == 14 || fieldType == 8){
                    queryCriteria = 0;
                }

                parsedSearchObject.put("column", columnName);
                parsedSearchObject.put("value", queryValue);
                parsedSearchObject.put("fieldType", fieldType);
                parsedSearchObject.put("query", queryCriteria);
                parsedSearchObject.put("seperator", "and");
                parsedSearchArr.put(parsedSearchObject);
            }
            searchCriteriaObj = getReportFilterCriteria(columnsDO, parsedSearchArr);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while generating search criteria : " +e.getMessage(), e);
        }
    return searchCriteriaObj;
    }

    /**
     * Generates the filter criteria based on the filter objects (obtained either as default filter or client filter/search)
     * @param columnsDO
     * @param dbRequestFilterArr
     * @return
     */
    public static JSONObject getReportFilterCriteria(DataObject columnsDO, JSONArray dbRequestFilterArr){
        // Builds one criteria per entry that has a "value" and puts each in the group bucket or
        // the WHERE bucket by the field's IS_GROUP_CRITERIA flag. The first entry seeds its bucket
        // and later ones join by their "seperator". Entries without "value" are skipped.
        JSONObject criteriaObj = new JSONObject();
        try{
            JSONObject filterObject;
            Criteria columnCriteria, filterCriteria = null, groupCriteria = null;
            JSONObject persistVariables;
            // These characters go to StringUtil.escapeString with each lowercased, trimmed string
            // value before it is used in a criteria.
            String[] escapeChars = {"%", "\\*", "\\[", "\\]", "\\+", "\\?", "\\(", "\\)", "\\$", "\\^","\\{", "\\}"};

            for (int i = 0; i < dbRequestFilterArr.length(); i++) {
                columnCriteria = null;
                persistVariables = new JSONObject();
                filterObject = dbRequestFilterArr.getJSONObject(i);
                if(filterObject.has("value")){
                    String columnName = filterObject.getString("column");
                    // The field row must exist in columnsDO; an unknown column name throws, the
                    // whole object comes back empty, and all criteria from this array are lost.
                    Row row = columnsDO.getRow("IDMFResourceFields", new Criteria(Column.getColumn("IDMFResourceFields", "FIELD_NAME"), columnName, 0));
                    String tableName = (String)row.get("TABLE_NAME");
                    boolean isGroupCriteria = (boolean)row.get("IS_GROUP_CRITERIA");
                    // An entry's own fieldType overrides the field's stored type; a null stored
                    // type counts as 0.
                    long fieldType = filterObject.has("fieldType") ? filterObject.getLong("fieldType") : (row.get("FIELD_TYPE") != null? (long)row.get("FIELD_TYPE") : 0);
                    int queryCriteria = filterObject.getInt("query");
                    Object queryValue = filterObject.get("value");
                    Object aggregateColumn;
                    // The database column defaults to the field name when DB_COLUMN_NAME is null.
                    String filterColumnName = row.get("DB_COLUMN_NAME") != null ? (String)row.get("DB_COLUMN_NAME") : columnName;
                    Column filterColumn = Column.getColumn(tableName, filterColumnName);

                    if(row.get("DB_COLUMN_NAME") != null) {
                        // When the database column differs, a new Column is aggregated and aliased
                        // with the field name, so the criteria column is keyed by the name clients
                        // use.
                        filterColumn = new Column(tableName, (String)row.get("DB_COLUMN_NAME"));
                        aggregateColumn = getAggregateColumn(filterColumn, row.get("CRITERIA_AGGREGATE_FUNCTION"));
                        ((Column)aggregateColumn).setColumnAlias(columnName);
                    }else{
                        filterColumn = Column.getColumn(tableName, columnName);
                        aggregateColumn = getAggregateColumn(filterColumn, row.get("CRITERIA_AGGREGATE_FUNCTION"));
                    }

                    if(row.get("CRITERIA_AGGREGATE_FUNCTION") != null) {
                        ((Column)aggregateColumn).setColumnName(filterColumnName);
                    }

                    // A FUNCTION on the field wraps the column: the adapter gets the first chance,
                    // otherwise a function named by FUNCTION is applied to the column. The field
                    // name is used as alias either way.
                    if(row.get("FUNCTION") != null){
                        JSONObject resourceParams = new JSONObject();
                        resourceParams.put("ROW_INFO",row);
                        resourceParams.put("FIELD_NAME",columnName);
                        Column functionColumn = getFunctionForColumn(resourceParams);
                        aggregateColumn = functionColumn != null ? functionColumn : Column.createFunction((String)row.get("FUNCTION"),new Object[]{aggregateColumn});
                        ((Column)aggregateColumn).setColumnAlias(columnName);
                    }

                    // These values are captured before the string value is lowercased and escaped,
                    // so a custom criteria handler sees the raw client value.
                    persistVariables.put("queryValue", queryValue);
                    persistVariables.put("queryCriteria", queryCriteria);
                    persistVariables.put("queryColumn", aggregateColumn);
                    persistVariables.put("queryTable", tableName);

                    // Only string values are normalized. For example, "  Admin " becomes "admin"
                    // and is then escaped; numbers, booleans and arrays pass through unchanged.
                    if (queryValue instanceof String) {
                        String filterValue = StringUtil.escapeString (((String) queryValue).toLowerCase().trim(),escapeChars);
                        queryValue = filterValue;
                    }
                    // The custom handler takes precedence over every generic rule; if it returns
                    // null, the generic criteria below is used.
                    if((boolean)row.get("HAS_CUSTOM_CRITERIA_HANDLE_METHOD")){
                        columnCriteria = getCustomCriteria(row, persistVariables);
                    }
                    else if(queryValue != null && queryValue != JSONObject.NULL) {
                        // Type 3 values are either the field's EMPTY_DATA_CUSTOM_MESSAGE, matched
                        // case-insensitively so the lowercasing above does not break it and
                        // compared with null, or a JSON array read back raw and handed to
                        // getCriteriaForDate.
                        if(fieldType == 3){
                            String customEmptyMessage = "";
                            if(queryValue instanceof String) {
                                customEmptyMessage = row.get("EMPTY_DATA_CUSTOM_MESSAGE") != null ? (String)row.get("EMPTY_DATA_CUSTOM_MESSAGE") : "";  
                                if(((String) queryValue).equalsIgnoreCase(customEmptyMessage)) {
                                    columnCriteria = new Criteria((Column)aggregateColumn, null,queryCriteria);
                                }
                            }
                            if(columnCriteria == null) {
                                // The raw "value" is re-read from filterObject because queryValue
                                // may be a lowercased string; a non-array value throws here and
                                // voids the whole result.
                                JSONArray dateRange = filterObject.getJSONArray("value");
                                columnCriteria = IDMReportUtils.getCriteriaForDate((Column) aggregateColumn, dateRange, queryCriteria);
                            }
                        }
                    }else{
                        columnCriteria = new Criteria((Column)aggregateColumn, null,queryCriteria);
                    }
                    if(columnCriteria == null) {
                        // The generic case compares the possibly escaped value with the entry's
                        // comparator; it also covers type 3 when getCriteriaForDate returned null.
                        columnCriteria = new Criteria((Column) aggregateColumn, queryValue, queryCriteria, false);
                    }
                    if(i>0){
                        // After the first entry, "and" or "or" joins the criteria to its bucket;
                        // any other separator drops the entry. Because each bucket starts null,
                        // the first entry of a bucket is taken as is.
                        String seperator = filterObject.getString("seperator");
                        if(seperator.equalsIgnoreCase("and")){
                            if(isGroupCriteria){
                                groupCriteria = (groupCriteria == null ? columnCriteria : groupCriteria.and(columnCriteria));
                            }else{
                                filterCriteria = filterCriteria == null ? columnCriteria : filterCriteria.and(columnCriteria);
                            }
                        }else if(seperator.equalsIgnoreCase("or")){
                            if(isGroupCriteria){
                                groupCriteria = (groupCriteria == null ? columnCriteria : groupCriteria.or(columnCriteria));
                            }else{
                                filterCriteria = filterCriteria == null ? columnCriteria : filterCriteria.or(columnCriteria);
                            }
                        }
                    }
                    // The first entry seeds its bucket directly, whatever separator it carries.
                    if(i==0){
                        if(isGroupCriteria){
                            groupCriteria = columnCriteria;
                        }else{
                            filterCriteria = columnCriteria;
                        }
                    }
                }
            }
            // Either bucket may be null when no entry fell into it; putting null leaves the key
            // absent.
            criteriaObj.put("whereClauseCriteria", filterCriteria);
            criteriaObj.put("groupByCriteria", groupCriteria);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "error while getting report criteria " + e.getMessage(), e);
        }
      return criteriaObj;
    }
    
    /**
     * Executes the query and retrieves the necessary attributes for the report data attribute
     * @param reportQuery
     * @param columnsDO
     * @param requestParams
     * @return
     */
    public static JSONObject generateResourceData(SelectQuery reportQuery, DataObject columnsDO, JSONObject requestParams){
        // Resolves the resource's type and primary-key column, counts all matches, and applies the
        // page range. It then streams rows over a fresh connection and rewrites each row's values,
        // returning the page as "data" plus pagination "meta". An error returns an empty object.
        JSONArray events=new JSONArray();
        JSONObject resp = new JSONObject();
        try {

            ADSResourceBundle rb = I18N.getInstance().getBundle();

            long resourceID = requestParams.getLong("RESOURCE_ID");
            Row reportRow = (Row) com.calvodex.ads.fw.common.db.DBUtil.getRowFromTable("IDMFResourceMetaDetails", "RESOURCE_ID", resourceID);

            // RESOURCE_TYPE must name an IDMResources.ResourceType constant; otherwise valueOf
            // throws and an empty object is returned.
            String resourceType = IDMResources.ResourceType.valueOf((String) reportRow.get("RESOURCE_TYPE")).getResType();


            // Each row's id is read from this column, so the query must select it.
            String pkColumn = (String) reportRow.get("PK_COLUMN");          //for setting the response id if pk column is given by resources
            List<String> nonDBColumns = IDMReportUtils.getNonDBColumns(columnsDO);

            JSONObject meta = new JSONObject();
            int page_number = requestParams.getInt("PAGE_NUMBER");
            int page_size = requestParams.getInt("PAGE_SIZE");
            // The range comes from the 1-based page number and page size produced by
            // processRequest.
            Range range = com.calvodex.ads.fw.common.db.DBUtil.constructRange(page_number, page_size);

            // The count runs before setRange, so the range below is not yet on the query being
            // counted; meta then describes the full result.
            Integer totalCount = (int)DBUtilHandler.getTotalCount(reportQuery);
            meta = JSONAPIUtil.getPaginationMeta(meta, page_number, page_size, totalCount);

            reportQuery.setRange(range);

            Connection connection=null;
            DataSet dataSet = null;
            try {
                // The connection is taken from the relational API and released in the finally
                // block together with the data set.
                RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(reportQuery, connection);
                JSONObject eventAttrs;

                logger.log(Level.INFO, "endTime for queryGeneration :: {0}", System.currentTimeMillis());
                while (dataSet.next()) {
                    // Each row is converted with the resource bundle, giving the attributes keyed
                    // by column alias.
                    eventAttrs = JSONUtil.datasetToJson(dataSet, rb);
                    JSONObject event = new JSONObject();
                    Iterator<String> attribNames = eventAttrs.keys();

                    // The first pass rewrites the columns present in the row, and the second runs
                    // over columns that are not in the database, so custom handlers can fill them.
                    parseReportResponse(attribNames, columnsDO, eventAttrs, rb);

                    Iterator<String> nonDBcolumnsItr = nonDBColumns.iterator();
                    parseReportResponse(nonDBcolumnsItr, columnsDO, eventAttrs, rb);
                    // If the primary-key column is absent from a row, get throws, the inner catch
                    // ends the loop, and data keeps only the rows already processed.
                    event.put("id", eventAttrs.get(pkColumn));
                    event.put("type", resourceType);
                    event.put("attributes", eventAttrs);
                    events.put(event);
                }

                logger.log(Level.INFO, "endTime for dategeneration and exit :: {0}", System.currentTimeMillis());
            } catch (Exception e) {
                logger.log(Level.SEVERE,  "Error while generating individual report data : " + e.getMessage(), e);
            } finally {
                // Closes the data set and connection whether the loop finished or failed.
                com.calvodex.ads.fw.common.db.DBUtil.safeClose(null, dataSet,null,null, connection);
            }
            // data and meta are set even when the inner block failed, so a partial page can be
            // returned with full-count metadata.
            resp.put("data", events);
            resp.put("meta", meta);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while generating report data : " + e.getMessage(), e);
        }
     return resp;
    }

    private static void parseReportResponse(Iterator<String> attribNames, DataObject columnsDO, JSONObject eventAttrs, ADSResourceBundle rb) throws Exception{
        // Names with no matching field row are left untouched. Booleans are turned into localized
        // true or false messages, or "true" and "false" when none are configured. The custom
        // response handler runs next, then REQUIRES_I18N looks up the current value as a bundle
        // key.
        while (attribNames.hasNext()) {
            String columnName = attribNames.next();
            Row r = columnsDO.getRow("IDMFResourceFields",  new Criteria(Column.getColumn("IDMFResourceFields", "FIELD_NAME"), columnName, 0));
            if(r != null) {
                if (eventAttrs.has(columnName) && eventAttrs.get(columnName) instanceof Boolean) {
                    boolean resultStatus = eventAttrs.getBoolean(columnName);
                    String successResult = r.get("CUSTOM_BOOLEAN_TRUE_MESSAGE") != null ? rb.getString((String) r.get("CUSTOM_BOOLEAN_TRUE_MESSAGE")) : "true";
                    String failureResult = r.get("CUSTOM_BOOLEAN_FALSE_MESSAGE") != null ? rb.getString((String) r.get("CUSTOM_BOOLEAN_FALSE_MESSAGE")) : "false";
                    eventAttrs.put(columnName, resultStatus ? successResult : failureResult);
                }

                if ((boolean)r.get("HAS_CUSTOM_RESPONSE_METHOD")) {
                    getCustomResponseParse(eventAttrs, columnName, "report");
                }
                if((boolean)r.get("REQUIRES_I18N")){
                    // This runs after the boolean rewrite, so for a boolean field with
                    // REQUIRES_I18N the message text chosen above is itself used as a bundle key.
                    eventAttrs.put(columnName, rb.getString(eventAttrs.getString(columnName)));
                }
            }
        }

        // Populate values for NULL columns corresponding to a resource
        Iterator<Row> emptyDataColumns = columnsDO.getRows("IDMFResourceFields", new Criteria(Column.getColumn("IDMFResourceFields", "EMPTY_DATA_CUSTOM_MESSAGE"), null,  1));
        while(emptyDataColumns.hasNext()) {
            Row r = emptyDataColumns.next();
            String columnName = (String)r.get("FIELD_NAME");
            // generateResourceData calls this method twice per row, so this loop runs twice; the
            // has check keeps the second pass from overwriting values.
            if(!eventAttrs.has(columnName)) {
                eventAttrs.put(columnName, rb.getString((String)r.get("EMPTY_DATA_CUSTOM_MESSAGE")));
            }
        }
    }

    /**
     * Looks up a dropdown by ID with its options and groups, all left-joined. It writes
     * DROPDOWN_VALUES into result: a flat option array with HAS_OPT_GROUP false when there are no
     * groups, otherwise an object keyed by group display name. result is left unchanged when
     * nothing is found or an error occurs.
     */
    public static void getDropDownOption(Long dropDownID, JSONObject result){

        try {
            //create Query
            ArrayList tablesList = new ArrayList();
            tablesList.add("IDMFDropDown");
            tablesList.add("IDMFDropDownOptions");
            tablesList.add("IDMFDropDownGroups");

            //set Join Types between the tables
            boolean[] isLeftJoins = new boolean[tablesList.size()];
            // All joins are left joins, so a dropdown without options or groups is still returned.
            Arrays.fill(isLeftJoins, true);

            //get the criteria for the dropdown
            Criteria dropDownCrit = new Criteria(Column.getColumn("IDMFDropDown", "DROPDOWN_ID"), dropDownID, 0);

            //construct query from defined tables.
            SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, dropDownCrit);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            // An unknown ID leaves result without DROPDOWN_VALUES.
            if (dObj.isEmpty()) {
                return;
            }

            JSONObject dropDown = new JSONObject();
            Row r = dObj.getFirstRow("IDMFDropDown");
            JSONObject dropDownMeta = new JSONObject()
                    .put("DROPDOWN_HINT", r.get("DROPDOWN_HINT"))
                    .put("DROPDOWN_DEFAULT_VALUE", r.get("DROPDOWN_DEFAULT_SERVER_VALUE"))
                    .put("HAS_OPT_GROUP", true);
            // return single group without opt_group
            if (dObj.size("IDMFDropDownGroups") <1) {
                JSONArray allOptions = getFieldDropDownOptions(dObj);
                // put returns the same meta object, so HAS_OPT_GROUP is changed to false on it
                // before it is stored.
                dropDown.put("DROPDOWN_META", dropDownMeta.put("HAS_OPT_GROUP", false));
                dropDown.put("DROPDOWN_DATA", allOptions);
                result.put("DROPDOWN_VALUES", dropDown);
                return;
            }
            dropDown.put("DROPDOWN_META", dropDownMeta);
            dropDown.put("DROPDOWN_DATA", getFieldDropDownGroups(dObj));
            // result is written only at the end, so an exception while building options leaves it
            // unchanged.
            result.put("DROPDOWN_VALUES", dropDown);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Error while getting dropdownoptions");
        }
    }

    /**
     * Same lookup as the ID overload, but the dropdown is found by the name "<resource
     * name>_<field name>". For example, resource R and field F give "R_F". Both RESOURCE_ID and
     * FIELD_NAME must be in reportFieldAttrs.
     */
    public static void getDropDownOption(JSONObject reportFieldAttrs){

        try {
            // RESOURCE_ID from the field attributes resolves the resource name used as the
            // dropdown-name prefix.
            Row resourceDetail = (Row)com.calvodex.ads.fw.common.db.DBUtil.getRowFromTable("IDMFResources", "RESOURCE_ID", reportFieldAttrs.getLong("RESOURCE_ID"));
            String resourceName = (String)resourceDetail.get("RESOURCE_NAME");
            String dropDownName = resourceName + "_" + reportFieldAttrs.getString("FIELD_NAME");
            //create Query
            ArrayList tablesList = new ArrayList();
            tablesList.add("IDMFDropDown");
            tablesList.add("IDMFDropDownOptions");
            tablesList.add("IDMFDropDownGroups");

            //set Join Types between the tables
            boolean[] isLeftJoins = new boolean[tablesList.size()];
            Arrays.fill(isLeftJoins, true);

            //get the criteria for the dropdown
            Criteria dropDownCrit = new Criteria(Column.getColumn("IDMFDropDown", "DROPDOWN_NAME"), dropDownName, 0);

            //construct query from defined tables.
            SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, dropDownCrit);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            // Fields without a matching dropdown simply get no DROPDOWN_VALUES.
            if (dObj.isEmpty()) {
                return;
            }
            JSONObject dropDown = new JSONObject();
            Row r = dObj.getFirstRow("IDMFDropDown");
            JSONObject dropDownMeta = new JSONObject()
                    .put("DROPDOWN_HINT", r.get("DROPDOWN_HINT"))
                    .put("DROPDOWN_DEFAULT_VALUE", r.get("DROPDOWN_DEFAULT_SERVER_VALUE"))
                    .put("HAS_OPT_GROUP", true);
            // return single group without opt_group
            if (dObj.size("IDMFDropDownGroups") <1) {
                JSONArray allOptions = getFieldDropDownOptions(dObj);
                dropDown.put("DROPDOWN_META", dropDownMeta.put("HAS_OPT_GROUP", false));
                dropDown.put("DROPDOWN_DATA", allOptions);
                reportFieldAttrs.put("DROPDOWN_VALUES", dropDown);
                return;
            }
            dropDown.put("DROPDOWN_META", dropDownMeta);
            dropDown.put("DROPDOWN_DATA", getFieldDropDownGroups(dObj));
            reportFieldAttrs.put("DROPDOWN_VALUES", dropDown);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Error while getting dropdownoptions");
        }
    }
    /**
     * Gets the list of dropdown options
     * @param dObj Dataobject to read data into
     * @param groupID GroupID of the group to which the dropdownoption belongs
     * @param optionKey
     * @param optionValue
     * @return JSONArray
     * @throws Exception if the DataObject cannot be read
     */
    public static JSONArray getFieldDropDownOptions(DataObject dObj, Long groupID, String optionKey, String optionValue) throws Exception {
        // Options are sorted by PRIORITY ascending inside the DataObject itself, so later calls on
        // it see the sorted order. A null groupID returns every option. Each entry maps
        // optionValue to CLIENT_VALUE and optionKey to SERVER_VALUE; with the default keys the
        // output reuses the column names.
        JSONArray allOptions = new JSONArray();

        if (dObj.size("IDMFDropDownOptions") > 0) {
            dObj.sortRows("IDMFDropDownOptions", new SortColumn[] { new SortColumn(Column.getColumn("IDMFDropDownOptions", "PRIORITY"), true) });
        }
        // A null criteria returns all option rows regardless of group.
        Criteria grpCrit = groupID != null ? new Criteria(Column.getColumn("IDMFDropDownOptions", "GROUP_ID"), groupID, 0) : null;
        Iterator<Row> options = dObj.getRows("IDMFDropDownOptions", grpCrit);
        while (options.hasNext()) {
            org.json.JSONObject rowObj = DBUtil.getRowAsJSON(options.next());
            allOptions.put(new JSONObject().put(optionValue, rowObj.getString("CLIENT_VALUE")).put(optionKey, rowObj.getString("SERVER_VALUE")));
        }
        return allOptions;
    }
    
    public static JSONArray getFieldDropDownOptions(DataObject dObj, long... groupID) throws Exception {
        // Only the first vararg is used as the group ID; with none, options from every group are
        // returned.
        return getFieldDropDownOptions(dObj, groupID.length > 0 ? groupID[0] : null, "SERVER_VALUE", "CLIENT_VALUE");
    }
    
    public static JSONObject getFieldDropDownGroups(DataObject dObj, String optionKey, String optionValue) throws Exception {
        // Groups are sorted by PRIORITY and each group's display name maps to its options; two
        // groups with the same display name leave only the later one.
        JSONObject optGroups = new JSONObject();
        dObj.sortRows("IDMFDropDownGroups", new SortColumn[] { new SortColumn(Column.getColumn("IDMFDropDownGroups", "PRIORITY"), true) });
        Iterator<Row> grps = dObj.getRows("IDMFDropDownGroups");
        while (grps.hasNext()) {
            JSONObject rowObj = DBUtil.getRowAsJSON(grps.next());
            optGroups.put(rowObj.getString("GROUP_DISPLAY_NAME"), getFieldDropDownOptions(dObj, rowObj.getLong("GROUP_ID"), optionKey, optionValue));
        }
        return optGroups;
    }
    
    public static JSONObject getFieldDropDownGroups(DataObject dObj) throws Exception {
        return getFieldDropDownGroups(dObj, "SERVER_VALUE", "CLIENT_VALUE");
    }
    
    /**
     * Counts every entry plus, recursively, the entries under each OPT_GROUP array. For example,
     * [{a}, {b, OPT_GROUP:[{c},{d}]}] gives 2 + 2 = 4; a null array gives 0.
     */
    public static int getDropDownOptionsCount(JSONArray dropDownOptions) {
        if (dropDownOptions == null) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < dropDownOptions.length(); i++) {
            JSONObject dropDownOption = dropDownOptions.getJSONObject(i);
            total++;
            if (dropDownOption.has("OPT_GROUP")) {
                total += getDropDownOptionsCount(dropDownOption.getJSONArray("OPT_GROUP"));
            }
        }
        return total;
    }
}
