/*
 * Builds the query for an index-backed alert table and reshapes its result rows for the client.
 * loadAdapter checks archive space for the requested time range, falls back to a per-user default
 * table structure when the request carries none, and resolves the client time zone from the
 * session. addDefaultCriteriaForEmberTable then narrows the search by host, alert-profile access,
 * document flags, sort order, report filters and severity widget. customizeSearchResults prefixes
 * every row key with "AlertTable_" and gathers execution IDs, so getWorkflowStatus can swap each
 * row's execution ID for workflow status from one batched lookup; that step reads the prefixed
 * key, so renaming must come first.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.alert;

import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.nf.incident.workflow.ELAIncidentWFHandler;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ela.server.adsreports.query.ReportsQueryBuilder;
import com.calvodex.ela.server.common.alerts.AlertEditAndUpdateHandler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.client.adapters.ADSClientIndexTableDataAdapter;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ADSNoSQLEmberTableHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.index.ADSBaseClientIndexTableModel;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertTableModel extends ADSBaseClientIndexTableModel {

	private static final Logger LOGGER = Logger.getLogger(AlertTableModel.class.getName());

	@Override
	protected ADSClientIndexTableDataAdapter loadAdapter(ADSNoSQLEmberTableHandler elaRequestHandler, ClientRequestHandler requestHandler) throws BaseStatusCode {
		// The request is rejected with status 5001 before any adapter work when ArchiveManager
		// reports no free space for this start–end range under the "alerts_" prefix.
		if(!ArchiveManager.isFreeSpaceAvailable(elaRequestHandler.getStartTime(), elaRequestHandler.getEndtime(), "alerts_")) {
			throw BaseStatusCode.getBaseStatusCode(5001);
		}
		TableUniqueIdentifier tableUniqueIdentifier = elaRequestHandler.getTableIdentifier();
		JSONObject customStructure = elaRequestHandler.getTableIdentifier().getCustomStructureRequest();
		// Without a custom structure, a default identifier is built for table "Table035" with the
		// user ID as its only request parameter.
		if (customStructure == null) {
			JSONObject request = new JSONObject();
			JSONObject tempStructure = new JSONObject();
			JSONObject requestParams = new JSONObject();
			try {
				String tableName = "Table035";
				// The unique ID joins the table name and user ID, so user 7 gets "Table035_7" and
				// each user has a separate structure.
				String uniqueId = tableName + "_" + requestHandler.getUserID();
				requestParams.put("USER_ID", requestHandler.getUserID());
				tempStructure.put("UNIQUE_ID", uniqueId);
				tempStructure.put("REQUEST_PARAMS", requestParams);
				request.put("CUSTOM_STRUCTURE", tempStructure);
				request.put("TABLE_NAME", tableName);
				tableUniqueIdentifier = new TableUniqueIdentifier(request, requestHandler.getLocale());
			} catch (JSONException e) {
				// If building the JSON fails, the stack trace is printed and the identifier taken
				// from the request handler is kept.
				e.printStackTrace();
			}
		}

		String offset;
		try {
			offset = requestHandler.getRequest().getSession().getAttribute("clientTimeZoneID").toString();
		}
		catch(Exception e){
			offset = TimeZone.getDefault().getID();
		}
		TimeZone timeZone = CommonUtil.getTimezoneFromOffset(offset);
		return new ADSClientIndexTableDataAdapter(tableUniqueIdentifier, requestHandler.getLocale(), timeZone, requestHandler.getUserID(),DateFormatUtil.getDisplayDateformat());
	}

	@Override
	protected void selectColumnsForEmberTable(ClientRequestHandler elarequestHandler, ADSNoSQLEmberTableHandler requestHandler, ADSClientIndexTableDataAdapter emberTableAdapter) throws JSONException, BaseStatusCode {

	}

	@Override
	protected void addDefaultCriteriaForEmberTable(ClientRequestHandler elarequestHandler, ADSNoSQLEmberTableHandler requestHandler,
												   ADSClientIndexTableDataAdapter emberTableAdapter) throws JSONException, BaseStatusCode {
		emberTableAdapter.setCacheNeeded(true);
		emberTableAdapter.setEmberSearch(true);
		emberTableAdapter.setIndexType(3);
		Long userId = elarequestHandler.getUserID();
		Boolean showPoweredByFooter = TechnicianUtil.isAdministrator(userId);
		JSONObject hostCriteria = (JSONObject) requestHandler.getOptObject("CRITERIA", null);
		String filterNfTypes = (String) requestHandler.getOptObject("ALERT_NOTIFICATION_TYPES", null);
		if (hostCriteria != null) {
			JSONObject deviceCriteria = hostCriteria.optJSONObject("deviceCriteria");
			if (deviceCriteria != null) {
				// Only the first entry of selectedElements becomes the HOSTID equality filter; a
				// missing array throws JSONException out of this method.
				emberTableAdapter.addCriteria("HOSTID", (deviceCriteria.getJSONArray("selectedElements")).get(0), ADSClientIndexTableDataAdapter.SearchCondition.EQUAL);
			}
		}

		// The profile-based restriction applies to users without all-alerts view access, and also
		// to any user whenever notification types are requested, so a type filter narrows results
		// even for full-access users.
		if (!AlertUtil.hasAllAlertsViewAccess(userId) || filterNfTypes != null) {
			addAccessMap(userId, filterNfTypes, emberTableAdapter);
		}

		// Documents flagged true as threshold alerts or integration documents are kept out of the
		// table.
		emberTableAdapter.addCriteria("isThresholdAlert", true, ADSClientIndexTableDataAdapter.SearchCondition.NOTEQUAL);
		emberTableAdapter.addCriteria("is_integration_doc", true, ADSClientIndexTableDataAdapter.SearchCondition.NOTEQUAL);
		String request = elarequestHandler.getRequestParameter("request");
		if (request != null) {
			JSONObject requestObj = new JSONObject(request);
			String sortField = requestObj.optString("SORTBY", "TIME");
			// SORTTYPE 1, also the default, sorts descending; any other value, such as 0, sorts
			// ascending on SORTBY, which defaults to TIME.
			int sortType = requestObj.optInt("SORTTYPE", 1);
			SortOrder sortOrder;
			if (sortType == 1) {
				sortOrder = SortOrder.DESC;
			}
			else {
				sortOrder = SortOrder.ASC;
			}

			emberTableAdapter.setSortField(sortField);
			emberTableAdapter.setSortOrder(sortOrder);

			// criteria data
			JSONObject filterData = requestObj.optJSONObject("criteriaFilterData");
			if(filterData != null && !filterData.isEmpty()) {
				// Report-style filter JSON is converted to a query string and added alongside the
				// other criteria.
				String filterCriteria = ReportsQueryBuilder.convertReportJSONToCriteria(filterData, null);
				emberTableAdapter.addQueryString(filterCriteria);
			}

			// widget data
			JSONArray widgetData = requestObj.getJSONArray("widgetData");
			if(widgetData.length() != 0) {
				String key = "ALERTSEVERITY";
				String value = widgetData.getJSONObject(0).optString("key", null);
				// Only the first widget entry is read, and "All" in any case adds no filter; a key
				// such as "Critical" adds ALERTSEVERITY equal to "Critical".
				if(value != null && !value.equalsIgnoreCase("All")) {
					emberTableAdapter.addCriteria(key, value, ADSClientIndexTableDataAdapter.SearchCondition.EQUAL);
				}
			}
		}

		Map<String, List<String>> fieldMap = new HashMap<>();
		List<String> alertFields = new ArrayList<>();
		// Every column key of the adapter is registered as a view field under the single log type
		// "customLogtype".
		emberTableAdapter.getAllColumns().forEach(field -> alertFields.add(field.getFieldKey()));
		fieldMap.put("customLogtype", alertFields);
		emberTableAdapter.setLogTypeVsViewFieldsMap(fieldMap);
	}

	@Override
	protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, ADSNoSQLEmberTableHandler requestHandler, JSONArray resultJsonArray) throws JSONException, BaseStatusCode {
		JSONArray finalArr = new JSONArray();
		JSONArray executionIdList = new JSONArray();
		boolean isThreatDelegated = Boolean.FALSE;
		try {
			// If the delegation lookup fails, the flag stays false for every row.
			isThreatDelegated = UserAccessResource.getUserAccessResource(elarequestHandler.getUserID()).isValidAction("THREAT_FEEDS");;
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i=0;i<resultJsonArray.length();i++) {
			JSONObject rowObj = resultJsonArray.getJSONObject(i);
			// Execution IDs are collected from the raw row, before renaming, because
			// getExecutionIdList reads the unprefixed "EXECUTION_ID".
			executionIdList = getExecutionIdList(rowObj, executionIdList);
			String auditId = rowObj.optString("INDNAMEREF", null);
			// A row without INDNAMEREF gets a null UUID, which org.json's put treats as removing
			// the key.
			rowObj.put("UUID", auditId);
			rowObj.put("ISEDIT", false);
			rowObj.put("IS_THREAT_DELEGATED", isThreatDelegated);
			JSONObject resultObj = new JSONObject();
			Iterator<String> it = rowObj.keys();
			while(it.hasNext()) {
				String key = it.next();
				// Each key is prefixed, so "TIME" becomes "AlertTable_TIME", matching the names
				// the client table uses.
				String modifiedKey = "AlertTable_"+key;
				resultObj.put(modifiedKey, rowObj.get(key));
			}
			finalArr.put(resultObj);
		}
		finalArr = getWorkflowStatus(finalArr, executionIdList, elarequestHandler.getLocale());

		return finalArr;
	}

	/**
	 * Appends the last execution ID of the row's EXECUTION_ID value to the shared list and returns
	 * that same list; rows lacking the field, or whose conversion fails, add nothing and only log.
	 */
	private JSONArray getExecutionIdList(JSONObject row, JSONArray executionIdList){
		try {
			if (row.has("EXECUTION_ID")) {
				Object executionId = row.get("EXECUTION_ID");
				executionIdList.put(new ELAIncidentWFHandler().getLastExecutionId(executionId));
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "Error occurred while formatting Execution ID", e);
		}
		return executionIdList;
	}

	private JSONArray getWorkflowStatus(JSONArray tableData, JSONArray executionIdList, Locale locale){
		try {
			// When no row contributed an execution ID, rows are returned with their raw execution
			// values untouched.
			if(executionIdList.length() > 0) {
				Hashtable<Long, JSONObject> executionStatus = new ELAIncidentWFHandler().getWorkFlowStatus(executionIdList, locale);
				for(int i = 0;i<tableData.length();i++) {
					JSONObject row = ((JSONObject) tableData.getJSONObject(i));
					// Each row is keyed with the same last-execution-ID conversion used during
					// collection, so it matches the keys of the batched status table.
					Long executionId = new ELAIncidentWFHandler().getLastExecutionId((row.get("AlertTable_EXECUTION_ID")));
					JSONObject executionStatusJSON = new JSONObject();
					if (executionStatus.containsKey(executionId)) {
						executionStatusJSON = executionStatus.get(executionId);
						// The matched status object is given the row's full execution ID list
						// under "EXECUTION_ID".
						executionStatusJSON.put("EXECUTION_ID", new ELAIncidentWFHandler().getExecutionIdList(row.get("AlertTable_EXECUTION_ID")));
					}
					else {
						// Rows with no matching status receive whatever status the handler returns
						// for a null execution.
						executionStatusJSON = new ELAIncidentWFHandler().getWorkFlowStatus((Object) null, locale);
					}
					row.put("AlertTable_EXECUTION_ID",  executionStatusJSON);
				}
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "Error occurred while formatting Execution ID", e);
		}
		return tableData;
	}

	/**
	 * Restricts results to alerts whose NF_ID is the model ID of any alert or correlation profile
	 * returned for the user and type filter, or that are assigned to the user; for example model
	 * IDs 11 and 12 with user 5 give three OR terms.
	 */
	private void addAccessMap(Long userId, String nfTypes, ADSClientIndexTableDataAdapter emberTableAdapter) throws JSONException, BaseStatusCode {
        try {
            JSONObject alertProfiles = AlertEditAndUpdateHandler.getAlertProfiles(userId, nfTypes);
            JSONArray alertArr = alertProfiles.getJSONArray("alertList");
            JSONArray corrArr = alertProfiles.getJSONArray("correlationAlertList");
            Set<Long> modelIds = new HashSet<>();
            StringBuilder criteria = new StringBuilder();
            for (int i = 0; i < alertArr.length(); i++) {
				criteria = emberTableAdapter.addORQueryString(criteria, "NF_ID", alertArr.getJSONObject(i).getLong("modelId"));
            }
            for (int i = 0; i < corrArr.length(); i++) {
				criteria = emberTableAdapter.addORQueryString(criteria, "NF_ID", corrArr.getJSONObject(i).getLong("modelId"));
            }
            criteria = emberTableAdapter.addORQueryString(criteria, "ASSIGNED_TO", userId);
        	emberTableAdapter.addQueryString(criteria.toString());
        } catch (DataAccessException | BaseStatusCode e) {
            e.printStackTrace();
            emberTableAdapter.addCriteria("ASSIGNED_TO", userId, ADSClientIndexTableDataAdapter.SearchCondition.EQUAL);
        }
    }
}
