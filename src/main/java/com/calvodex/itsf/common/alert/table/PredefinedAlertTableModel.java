/*
 * Serves the table of predefined alerts, one row per alert mapped to a visible report.
 * getDefaultSelectQuery joins report categories, groups, reports and the alert-to-report mapping.
 * selectColumnsForTable adds the mapping's columns, getDefaultCriteria narrows rows by request
 * parameters, and getDefaultSortColumn orders them. customizeSearchResults then edits each
 * returned row in place: it localizes the text, may rewrite the report criteria, and attaches the
 * report's field list from one shared field query. getKeyBasedSearchResult runs a case-insensitive
 * contains search over the same select query.
 */
package com.calvodex.itsf.common.alert.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.datasource.DBDataSource;
import com.calvodex.ads.fw.common.db.datasource.KeyBasedSearchResult;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.constants.SearchCondition;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.alert.constant.AlertType;
import com.calvodex.itsf.common.alert.data.provider.AlertProfileDataRetriever;

import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PredefinedAlertTableModel extends ClientTableDBModel {
	private static final Logger LOGGER = Logger.getLogger(PredefinedAlertTableModel.class.getName());
	
	/**
	 * Categories drive the query. The inner joins keep only categories that have a group, a report
	 * and an alert mapping, so a report without an ITSAlertVsReportMapping row never appears.
	 */
	public SelectQuery getDefaultSelectQuery() {
		String[] categoryIdArray = { "CATEGORY_ID" };
		String[] reportGroupIdArray = { "GROUP_ID" };
		String[] reportIdArray = { "REPORT_ID" };

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsCategories"));

		selectQuery.addJoin(new Join("FwReportsCategories", "FwReportsGroups", categoryIdArray, categoryIdArray, Join.INNER_JOIN));
		// A left join, so categories without a device type mapping still yield rows; UNIQUE_ID,
		// LOG_TYPE and SOURCE_TYPE can then be missing, which customizeSearchResults handles with
		// optLong.
		selectQuery.addJoin(new Join("FwReportsCategories", "FwReportsCategoriesToDeviceTypeMapping", categoryIdArray, categoryIdArray, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("FwReportsGroups", "FwReports", reportGroupIdArray, reportGroupIdArray, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("FwReports", "ITSAlertVsReportMapping", reportIdArray, reportIdArray, Join.INNER_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "PRIORITY"));
		selectQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
		// CRITERIA is selected because customizeSearchResults may replace it for rows whose source
		// type is 2.
		selectQuery.addSelectColumn(Column.getColumn("FwReports", "CRITERIA"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsCategoriesToDeviceTypeMapping", "UNIQUE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsCategoriesToDeviceTypeMapping", "LOG_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsCategoriesToDeviceTypeMapping", "SOURCE_TYPE"));

		return selectQuery;
	}
	
	@Override
	public void selectColumnsForTable(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler tableRequestHandler,
			ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
		// The cast assumes a DB-backed adapter; any other adapter type fails here with a
		// ClassCastException.
		ClientTableDBDataAdapter clientTableDBDataAdapter = (ClientTableDBDataAdapter) tableDataAdapter;

		// These columns come back in each result row under keys of the form table_column, such as
		// ITSAlertVsReportMapping_ALERT_NAME, which customizeSearchResults reads and overwrites.
		clientTableDBDataAdapter.addSelectColumn(Column.getColumn("ITSAlertVsReportMapping", "REPORT_ID"));
		clientTableDBDataAdapter.addSelectColumn(Column.getColumn("ITSAlertVsReportMapping", "REPORT_TYPE"));
		clientTableDBDataAdapter.addSelectColumn(Column.getColumn("ITSAlertVsReportMapping", "ALERT_NAME"));
		clientTableDBDataAdapter.addSelectColumn(Column.getColumn("ITSAlertVsReportMapping", "ALERT_DESCRIPTION")); 
		clientTableDBDataAdapter.addSelectColumn(Column.getColumn("ITSAlertVsReportMapping", "ALERT_FEATURE_EXCLUSION_LIST"));
        
		super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
	}
	
	/**
	 * Always limits rows to predefined alert mappings on visible reports. The logType parameter is
	 * compared with CATEGORY_ID, and repType with GROUP_ID.
	 */
	protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler,ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {

    	Long categoryId = tableRequestHandler.getLong("logType");
    	
    	Criteria criteria = new Criteria(Column.getColumn("ITSAlertVsReportMapping", "REPORT_TYPE"), AlertType.PRE_DEFINED.getValue(), QueryConstants.EQUAL);
    	criteria = criteria.and(new Criteria(Column.getColumn("FwReports", "IS_VISIBLE"), true, QueryConstants.EQUAL));
    	
    	if(categoryId != null) {
    		criteria = criteria.and(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), categoryId , QueryConstants.EQUAL);
		
    		// The group filter is read only when a category was given; -1 or an absent value means
    		// all groups of that category. Example: logType=5 and repType=-1 gives predefined AND
    		// visible AND CATEGORY_ID=5.
    		Long groupId = tableRequestHandler.getLong("repType");
    		
    		if(groupId != null && groupId != -1){
    			criteria = criteria.and(Column.getColumn("FwReportsGroups", "GROUP_ID"),groupId , QueryConstants.EQUAL);
    		}
    	}
    	
        return criteria;
    }
   
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler,ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {

    	// Rows are ordered by the group's PRIORITY column, the same column selected in
    	// getDefaultSelectQuery.
    	SortColumn sortColumn = new SortColumn(Column.getColumn("FwReportsGroups", "PRIORITY"), true);

        return sortColumn;
    }
    
	protected Column getKeyBasedSearchConditionColumn(
			ClientRequestHandler requestHandler,
			ClientTableDBRequestHandler tableRequestHandler)
			throws BaseStatusCode {

		// The mapping's IS_TRANSLATION_NEEDED column is what this table hands back as its
		// key-based search condition column.
		Column column = Column.getColumn("ITSAlertVsReportMapping", "IS_TRANSLATION_NEEDED");
		return column;
	}
	
	/**
	 * Loads every eligible field in one query and then filters it in memory for each row, instead
	 * of running one query per report. Rows are changed in place and the same array is returned.
	 */
	public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray)  throws BaseStatusCode{
		String[] ignoreFields        = new String[] { "rawlog_ns", "gpochanges", "advanced_threat_analytics",
		                               "threat_categories", "threat_reputation", "date" };
		
		ADSResourceBundle adsResourceBundle;
		try {
			// Any failure to load the bundle for the request locale becomes status 1001000 before
			// any row is touched.
			adsResourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
		} catch(Exception e) {
			throw BaseStatusCode.getBaseStatusCode(1001000);
		}
		
		
		SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ADSFields"));

    	// All columns of the joined tables are fetched because the whole DataObject is later
    	// passed to LogtypeFieldUtil.getFieldTypeAndOptions.
    	selectQuery.addSelectColumn(Column.getColumn(null, "*"));

    	selectQuery.addJoin(new Join("ADSFields", "FwReportsVsADSFields", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, Join.INNER_JOIN));
    	selectQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[] { "RUN_TIME_TYPE_ID" }, new String[] { "RUN_TIME_TYPE_ID" }, Join.INNER_JOIN));
    	// A left join keeps fields that have no value provider.
    	selectQuery.addJoin(new Join("ADSFields", "ADSFieldsVsValueProviders", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, Join.LEFT_JOIN));

    	selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsVsADSFields", "PRIORITY"), true));
        // Fields whose NAME is in the ignore list are left out of every report's field list.
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSFields", "NAME"), ignoreFields, QueryConstants.NOT_IN));
        DataObject dataObject;
		try{
    		dataObject = DBHandler.getPersistenceObject().get(selectQuery);
		} catch(DataAccessException dae) {
			throw BaseStatusCode.getBaseStatusCode(7429, "itsf.alert.error_while_getting_report_fields");
		}
        
		// An error on any row stops the whole result. A JSONException, such as a missing key,
		// becomes status 7427; any other exception becomes 65535.
		for(int i =0; i< resultJsonArray.length(); i++) {
			try {
			JSONObject reportRow = resultJsonArray.getJSONObject(i);
			String reportName = reportRow.getString("ITSAlertVsReportMapping_ALERT_NAME");
			// Alert name and description are stored as resource bundle keys and replaced with the
			// text for the request locale.
			reportRow.put("ITSAlertVsReportMapping_ALERT_NAME", adsResourceBundle.getString(reportName));
			
			String alertDesc = reportRow.getString("ITSAlertVsReportMapping_ALERT_DESCRIPTION");
			reportRow.put("ITSAlertVsReportMapping_ALERT_DESCRIPTION", adsResourceBundle.getString(alertDesc));
		
			// The default of -1 covers rows where the device type left join found nothing. Only
			// source type 2 gets its CRITERIA rewritten, through the alert adapter, using the
			// row's LOG_TYPE.
			Long sourceType = reportRow.optLong("FwReportsCategoriesToDeviceTypeMapping_SOURCE_TYPE", -1L);				
			if(sourceType != -1L) {
				if(sourceType == 2L) {
					String reportCriteria = reportRow.getString("FwReports_CRITERIA");
					reportRow.put("FwReports_CRITERIA", AlertProfileDataRetriever.getAlertAdapter().updateReportCriteria(reportRow.getString("FwReportsCategoriesToDeviceTypeMapping_LOG_TYPE"), reportCriteria));
				}
			}
			
			JSONArray reportFieldsArray = new JSONArray();
			Long reportId = reportRow.getLong("ITSAlertVsReportMapping_REPORT_ID");
			// The field rows are picked from the shared DataObject by this report's REPORT_ID,
			// minus the fields that ReportsUtil marks as hidden.
			Criteria criteria = new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			criteria = criteria.and(ReportsUtil.getCriteriaForExcludingHiddenFieldsInReportsVsFields());
			
			Iterator<Row> reportVsFieldIterator = dataObject.getRows("FwReportsVsADSFields", criteria);
			while (reportVsFieldIterator.hasNext()) {
				Row reportVsFieldRow = reportVsFieldIterator.next();
				Long fieldId = (Long) reportVsFieldRow.get("FIELD_ID");
				
				// The field's own row is looked up by FIELD_ID; when none is found, that field is
				// skipped.
				Row adsFieldRow = dataObject.getRow("ADSFields",new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL));

				if (adsFieldRow != null) {
					String fieldName = (String) adsFieldRow.get("NAME");
					JSONObject reportField = new JSONObject();
					// DISPLAY_NAME comes from the report-to-field row and is also a bundle key, so
					// the same field can carry a different label in each report.
					reportField.put("DISPLAY_NAME", adsResourceBundle.getString((String) reportVsFieldRow.get("DISPLAY_NAME")));
					reportField.put("KEY", fieldName);
					JSONObject fieldOptions = LogtypeFieldUtil.getFieldTypeAndOptions(dataObject, fieldName);
					Iterator<String> keys = fieldOptions.keys();
					// A field is added only when getFieldTypeAndOptions returns at least one key.
					// Those keys are copied over the field, so a key named DISPLAY_NAME or KEY
					// would replace the values set above.
					if (keys.hasNext()) {
						while (keys.hasNext()) {
							String key = keys.next();
							reportField.put(key, fieldOptions.get(key));
						}
						reportFieldsArray.put(reportField);
					}
				}
			}
			// The array is attached even when empty, so every row carries
			// ITSAlertVsReportMapping_ALERT_FIELDS.
			reportRow.put("ITSAlertVsReportMapping_ALERT_FIELDS", reportFieldsArray);
			
			} catch(JSONException je) {
				LOGGER.log(Level.INFO, "Exception while fetching report rows : ", je);
				throw BaseStatusCode.getBaseStatusCode(7427, "itsf.alert.error_while_fetching_report_rows");
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception while fetching report rows : ", e);
				throw BaseStatusCode.getBaseStatusCode(65535, "itsf.alert.error_while_fetching_report_rows");
			}
		}
		return resultJsonArray;
	}
	
	/**
	 * Delegates to DBDataSource with the adapter's current select query and a case-insensitive
	 * contains condition, then stores the client-shaped rows on the result. Exceptions are logged:
	 * if the search throws, null is returned; if only the transform throws, the result comes back
	 * without a client array.
	 */
	public KeyBasedSearchResult getKeyBasedSearchResult(ClientTableDBDataAdapter emberTableAdapter, Column searchColumn, String filterKey, Column transcolumn, Locale locale, int setChunk, int rangeKeyCount) {
		KeyBasedSearchResult mapLinkedListFromDb = null;
		try {
			mapLinkedListFromDb = DBDataSource.getKeyBasedSearchResult(searchColumn, filterKey, emberTableAdapter.getSelectQuery(), transcolumn, locale, setChunk, rangeKeyCount , SearchCondition.CONTAINS_IGNORE_CASE,true);
			mapLinkedListFromDb.setResultArrayForClient(emberTableAdapter.getTransformedResult(mapLinkedListFromDb.getResultList(), emberTableAdapter.getTableIdentifier().getUniqueId()));
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Exception while getting key based result : ", ex);
		}
		return mapLinkedListFromDb;

	}
}
