/*
 * Builds the nested report tree and the criteria and alert payloads used for UEBA.
 * getReports(JSONArray) runs one query that loads modules, categories, groups, reports and their
 * left-joined FwReportsVsEla rows into a single DataObject. getModules, getReportFormats,
 * getReportGroups and getReports(DataObject, ...) then filter that same DataObject by parent id,
 * and each level is nested under "list". Each node carries CATEGORY_ID and one
 * DISPLAY_NAME_<locale> per requested locale. The remaining helpers add a format-id condition to
 * string or JSON criteria, collect the host, application and instance ids that are mapped to
 * groups, build an alert-profile request, and look up an existing profile id. Most methods log
 * exceptions and return what they have built so far.
 */
package com.calvodex.ela.webclient.data.ueba;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.parser.DbUtil;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;

import java.sql.Connection;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UEBAFetchUtil {
	private static Logger out = Logger.getLogger(UEBAFetchUtil.class.getName());

	public static JSONArray getReports(JSONArray localeList){
		JSONArray reportList = new JSONArray();
		try{

			SelectQuery selectQuery = ReportsUtil.getReportsTableSelectQuery();
			// A left join keeps reports that have no FwReportsVsEla row; getReports later treats a
			// missing joined row as "no override".
			selectQuery.addJoin(new Join("FwReports","FwReportsVsEla",new String[]{"REPORT_ID"},new String[]{"REPORT_ID"},Join.LEFT_JOIN));

			// Only "normal" report types under visible categories are loaded.
			Criteria criteria = new Criteria(Column.getColumn("FwReportsTypes", "REPORT_TYPE"), "normal", QueryConstants.EQUAL);
			
			criteria = criteria.and(new Criteria(Column.getColumn("FwReportsCategories", "IS_VISIBLE"), true, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
			// Keys are the locale strings exactly as passed in, so a duplicate entry overwrites
			// the earlier one. An empty list yields nodes that have no DISPLAY_NAME_ keys.
			HashMap<String,ADSResourceBundle> localeMap = new HashMap<>();
			int iLength = localeList.length();
			for (int i = 0; i < iLength; i++) {
				localeMap.put(localeList.getString(i),I18N.getInstance().getBundle(I18NUtil.getLocale(localeList.optString(i))));
			}			 
			// All deeper levels read from this one DataObject and issue no further database
			// queries.
			reportList=getModules(dataObject,localeMap);

		}catch(Exception e){
			out.log(Level.SEVERE, "Exception in getReports {0}", e);
		}
		return reportList;
	} 

	public static JSONArray getModules(DataObject dataObject,HashMap<String,ADSResourceBundle> localeMap){
		JSONArray reportList = new JSONArray();
		try{
			Iterator it =dataObject.getRows("FwReportsModules");
			while(it.hasNext()){ 
				Row row = (Row)it.next();
				JSONObject jsonObject = new JSONObject();
				// If parsing fails, the exception ends the loop, and the array keeps only the
				// modules built before the failing row.
				int categoryId = Integer.parseInt(row.get("MODULE_ID").toString());	
				jsonObject.put("CATEGORY_ID",categoryId);
				for (Map.Entry<String, ADSResourceBundle> locale: localeMap.entrySet()){
					jsonObject.put("DISPLAY_NAME_"+locale.getKey(), ReportsUtil.getDisplayName(row, "MODULE_NAME",locale.getValue()));
				}
				// getReportFormats never returns null, so "list" is always present, though it may
				// be an empty array.
				jsonObject.putOpt("list", getReportFormats(dataObject,categoryId,localeMap));
				reportList.put(jsonObject);
			}
		}
		catch(Exception e){
			out.log(Level.SEVERE, "Exception in getModules {0}", e);
		}
		return reportList;
	}

	public static JSONArray getReportFormats(DataObject dataObject,int parentCategoryId,HashMap<String,ADSResourceBundle> localeMap){
		JSONArray reportList = new JSONArray();
		try{
			Criteria criteria = new Criteria(Column.getColumn("FwReportsCategories", "MODULE_ID"), parentCategoryId, QueryConstants.EQUAL);
			// The criteria filter the rows already in memory down to the categories of this
			// module.
			Iterator it =dataObject.getRows("FwReportsCategories",criteria);
			while(it.hasNext()){ 
				Row row = (Row)it.next();
				JSONObject jsonObject = new JSONObject();
				int categoryId = Integer.parseInt(row.get("CATEGORY_ID").toString());	
				jsonObject.put("CATEGORY_ID",categoryId);
				for (Map.Entry<String, ADSResourceBundle> locale: localeMap.entrySet()){
					jsonObject.put("DISPLAY_NAME_"+locale.getKey(), ReportsUtil.getDisplayName(row, "CATEGORY_NAME",locale.getValue()));
				}
				jsonObject.putOpt("list", getReportGroups(dataObject,categoryId,localeMap));
				reportList.put(jsonObject);
			}
		}
		catch(Exception e){
			out.log(Level.SEVERE, "Exception in getReportFormats {0}", e);
		}
		return reportList;
	}

	public static JSONArray getReportGroups(DataObject dataObject,int parentCategoryId,HashMap<String,ADSResourceBundle> localeMap){
		JSONArray reportList = new JSONArray();
		try{
			// Selects the groups of the category passed in, from the same in-memory rows.
			Criteria criteria = new Criteria(Column.getColumn("FwReportsGroups", "CATEGORY_ID"), parentCategoryId, QueryConstants.EQUAL);
			Iterator it =dataObject.getRows("FwReportsGroups",criteria);
			while(it.hasNext()){ 
				Row row = (Row)it.next();
				JSONObject jsonObject = new JSONObject();
				int categoryId = Integer.parseInt(row.get("GROUP_ID").toString());	
				jsonObject.put("CATEGORY_ID",categoryId);
				for (Map.Entry<String, ADSResourceBundle> locale: localeMap.entrySet()){
					jsonObject.put("DISPLAY_NAME_"+locale.getKey(), ReportsUtil.getDisplayName(row, "GROUP_NAME",locale.getValue()));
				}
				// A hidden group marks every report under it as disabled. A null IS_VISIBLE throws
				// on unboxing and ends this loop.
				boolean isDisabled = !(Boolean)row.get("IS_VISIBLE");
				jsonObject.putOpt("list", getReports(dataObject,categoryId,localeMap,isDisabled));
				reportList.put(jsonObject);
			}
		}
		catch(Exception e){
			out.log(Level.SEVERE, "Exception in getReportGroups {0}", e);
		}
		return reportList;
	}

	public static JSONArray getReports(DataObject dataObject,int parentCategoryId,HashMap<String,ADSResourceBundle> localeMap,boolean isDisabled){
		JSONArray reportList = new JSONArray();
		try{
			Criteria criteria = new Criteria(Column.getColumn("FwReports", "GROUP_ID"), parentCategoryId, QueryConstants.EQUAL);
			Iterator it =dataObject.getRows("FwReports",criteria);
			while(it.hasNext()){ 
				// The flag is reset from the group value for each report, so one report's override
				// does not carry over to its siblings.
				Boolean isDisable = isDisabled;
				Row row = (Row)it.next();
				JSONObject jsonObject = new JSONObject();
				int categoryId = Integer.parseInt(row.get("REPORT_ID").toString());	
				jsonObject.put("CATEGORY_ID",categoryId);
				jsonObject.put("IS_REPORT",true);
				Criteria reportsVsElaCriteria = new Criteria(Column.getColumn("FwReportsVsEla", "REPORT_ID"), categoryId, QueryConstants.EQUAL);
				Row reportsVsElaRow = dataObject.getRow("FwReportsVsEla", reportsVsElaCriteria);
				// A report is also disabled when its joined row has IS_ADREPORT set. For example,
				// a visible group (isDisabled false) with IS_ADREPORT true gives IS_DISABLED true.
				if (null != reportsVsElaRow && (Boolean)reportsVsElaRow.get("IS_ADREPORT") ) {
					isDisable = true;
				}
				jsonObject.put("IS_DISABLED",isDisable);
				for (Map.Entry<String, ADSResourceBundle> locale: localeMap.entrySet()){
					jsonObject.put("DISPLAY_NAME_"+locale.getKey(), ReportsUtil.getDisplayName(row, "REPORT_NAME",locale.getValue()));
				}
				JSONObject params = new JSONObject();
				// The report's UNIQUE_KEY is exposed to the client as PARAMS.UniqueKey.
				params.put("UniqueKey", row.get("UNIQUE_KEY"));
				jsonObject.put("PARAMS", params);
				reportList.put(jsonObject);
			}
		}
		catch(Exception e){
			out.log(Level.SEVERE, "Exception in getReports {0}", e);
		}
		return reportList;
	}
	
	/**
	 * Joins the two criteria strings and then the format condition with " AND ". For example,
	 * reportCriteria "A", addCriteria "B" and a logType whose id is 5 give "A AND B AND
	 * (FORMATID:5)". With both strings empty the result is "(FORMATID:5)", and an unknown logType
	 * leaves out the format part.
	 */
	public static String appendAdditionalCriteria(String logType, String addCriteria, String reportCriteria) {
		StringBuilder queryBuilder = new StringBuilder();
		try {
			if ( reportCriteria.isEmpty() ) {
				reportCriteria = addCriteria;
			} else if (!addCriteria.isEmpty()) {
				reportCriteria = reportCriteria + " AND " + addCriteria;
			}
			queryBuilder = queryBuilder.append(reportCriteria);
			if ( !logType.equals("")) {
				// This lookup uses getFormatId, while the JSON overload below uses
				// getFormatIdForLogType.
				Long formatId = DbUtil.get_instance().getFormatId(logType);
				if (formatId != null) {
					// The leading " AND " is added only when earlier criteria exist, so no
					// dangling operator is produced.
					if (!reportCriteria.equals("")) {
						queryBuilder.append(" AND ");
					}
					queryBuilder.append("(FORMATID:" + formatId + ")");
				}
			}
		} catch(Exception e) {
			out.log(Level.SEVERE, "Exception in appendAdditionalCriteria {0}", e);
		}
		return queryBuilder.toString();
	}

	/**
	 * If the logType resolves to a format id, the incoming criteria and a FORMATID condition are
	 * wrapped as the two entries of a new array group with logic 111. Otherwise, or on any
	 * exception, the original object is returned unchanged.
	 */
	public static JSONObject appendAdditionalCriteria(String logType, JSONObject reportCriteria) {
		try {
			if ( !logType.equals("")) {
				Long formatId = DbUtil.get_instance().getFormatIdForLogType(logType);
				if (formatId != null) {
					JSONObject formatCriteria = new JSONObject("{'isArr':false,'key':'FORMATID','value':'"+ formatId +"','condi':1,'type':101}");
					JSONArray criteriaArray = new JSONArray();
					criteriaArray.put(reportCriteria);
					criteriaArray.put(formatCriteria);
					
					JSONObject newCriteriaObj = new JSONObject();
					newCriteriaObj.put("isArr", Boolean.TRUE);
					newCriteriaObj.put("sameGroup", Boolean.FALSE);
					newCriteriaObj.put("logic", 111);
					newCriteriaObj.put("crit", criteriaArray);
					reportCriteria = newCriteriaObj;
				}
			}
		} catch(Exception e) {
			out.log(Level.SEVERE, "Exception in appendAdditionalCriteria {0}", e);
		}
		return reportCriteria;
	}

	/**
	 * Returns HOSTID, APPID and INSTANCEID sets derived from every HostGroupMapping row. The app
	 * ids come from the hosts and the instance ids from the apps. An empty table or a
	 * DataAccessException gives an empty map, while other exceptions are not caught here.
	 */
	public static Map<String, Collection<?>> getAccessMap() {
		try {
			String hostGroupMappingStr = "HostGroupMapping";
			Table hostGroupMappingTable = Table.getTable(hostGroupMappingStr);
			SelectQuery selectQuery = new SelectQueryImpl(hostGroupMappingTable);
			selectQuery.addSelectColumn(Column.getColumn(hostGroupMappingStr, "*"));
			Map<String, Collection<?>> accessMap = new HashMap<>();
			DataObject dataObject = DataAccess.get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator<Row> iterator = dataObject.getRows(hostGroupMappingStr);
				Set<Long> hostIdSet = new HashSet<Long>();
				while (iterator.hasNext()) {
					Row currRow = iterator.next();
					// A null HOSTID is still added to the set as null.
					Long currHostId = (Long) currRow.get("HOSTID");
					
					hostIdSet.add(currHostId);
				}
				out.info("selHosts:"+hostIdSet);
				accessMap.put("HOSTID", hostIdSet);
				Set<Long> appIdSet = LaUtil.getDistinctAppIDsFor(hostIdSet);
				accessMap.put("APPID", appIdSet);
				Set<Long> instanceIdSet = LaUtil.getInstanceIDs(appIdSet);
				accessMap.put("INSTANCEID", instanceIdSet);
				out.info("AccessMap:"+accessMap);
				return accessMap;
			}
		} catch (DataAccessException e) {
			out.log(Level.SEVERE, "Exception in getAccessMap {0}", e);
		}
		Map<String, Collection<?>> resultEmptyAccessMap = new HashMap<>();
		return resultEmptyAccessMap;
	}
	/**
	 * notifid must not be null. -1, the value checkIfProfilePresentInELA returns when no profile
	 * is found, produces a save request; any other value produces an update that carries that id.
	 */
	public static JSONObject getSaveAlertProfileRequestObject(Long uebaUniqueId, Long reportId, JSONObject criteria, String logType, Integer sourceType, Long notifid, boolean isCustomReport){
		JSONObject alertRequestObject = new JSONObject();
		JSONObject alertDetails = new JSONObject();
		if (notifid.equals(-1L)) {
			alertRequestObject.put("mTCall", "saveAlertProfile");
		} else {
			alertRequestObject.put("mTCall", "updateAlertProfile");
			alertDetails.put("notifid", notifid);
		}
		alertDetails.put("name", "UEBALogForwarder"+uebaUniqueId);
		alertDetails.put("severity", "High");
		alertDetails.put("isDefaultThreat", false);
		alertDetails.put("isCorrelationProfile", false);
		alertDetails.put("isDefaultAlertProfile", false);
		alertDetails.put("isUEBALogForwarderProfile", true);
		alertDetails.put("selectedDevice", "");
		alertDetails.put("selectedGroups", "");
		// For custom reports the criteria go into customCriteria and criteria becomes "{}".
		// Otherwise the reverse holds, and selectedAlert is "1".
		alertDetails.put("selectedAlert", isCustomReport ? "3" : "1");
		alertDetails.put("criteria", isCustomReport ? "{}" : criteria.toString());
		alertDetails.put("customCriteria", isCustomReport ? criteria.toString() : "");
		JSONObject alertText = new JSONObject();
		if (!isCustomReport) {
			// sourceType 2 maps to "app" and every other value to "host". A null sourceType throws
			// on unboxing.
			alertText.put("hosttype", sourceType==2 ? "app":"host");
			alertText.put("logtype", logType);
			alertText.put("impID", reportId);  
		}
		alertDetails.put("alertText", alertText);
		alertDetails.put("isThreshold", false);
		alertDetails.put("isTimerange", false);
		alertDetails.put("sendNotification", 0);
		alertDetails.put("isMail", false);
		alertDetails.put("isSMS", false);
		alertRequestObject.put("ALERTDETAILS", alertDetails);
		return alertRequestObject;
	}
	/**
	 * Returns the NOTIFID of the first NotificationType row with this name and TYPE -1005, or -1
	 * when none matches or any exception occurs. Try-with-resources closes the connection and the
	 * data set.
	 */
	public static Long checkIfProfilePresentInELA(String profileName){
		try {
			RelationalAPI relApi = RelationalAPI.getInstance();
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("NotificationType"));
			query.addSelectColumn(Column.getColumn("NotificationType", "NOTIFID"));
			query.setCriteria(new Criteria(Column.getColumn("NotificationType", "NOTIFNAME"), (Object)profileName, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("NotificationType", "TYPE"), (Object)(-1005L), QueryConstants.EQUAL)));
			try(Connection conn = relApi.getConnection();){
				try(DataSet ds = relApi.executeQuery(query, conn);){
					if(ds.next()) {
						return ds.getAsLong("NOTIFID");
					}
				}
			}
		}
		catch (Exception e) {
			out.log(Level.SEVERE, "Exception in checkIfProfilePresentInELA {0}", e);
		}
		return -1L;
	}
}
