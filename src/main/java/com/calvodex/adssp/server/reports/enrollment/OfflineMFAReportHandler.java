/*
 * Builds the offline MFA enrollment report, which lists devices enrolled for offline MFA with the
 * user, operating system, computer name, enrolled time and last synced time of each.
 * getDeviceEnrollmentData is the request entry point. It either resets or returns the user's
 * session selection, or calls getReportData, which turns the request into a reportData JSON
 * object. That object first drives a count (getEnrolledDevicesCount) and then a paged row fetch
 * (getUsersDetail). Both, and also the selected-list lookup, start from getSQForEnrolledDevices,
 * so they share the same joins and filters. Selected rows are tracked as UNIQUE_MAPPING_ID strings
 * in the "SELECTED_USERS" session attribute, and getUsers returns the full unpaged list without
 * any request.
 */
package com.calvodex.adssp.server.reports.enrollment;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentConstants;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.configuration.logonagent.util.LogonAgentUtils;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.net.URLDecoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineMFAReportHandler {

	private static Logger logger = Logger.getLogger(OfflineMFAReportHandler.class.getName());

	/**
	 * The arrays from here to OFFLINE_MFA_SORT_COLUMNS run parallel and are indexed by column
	 * position. Index 0 (UNIQUE_MAPPING_ID) is hidden and unsortable, and getServerColumnList
	 * reads every array at the same index, so all of them must keep the same length and order.
	 */
	public static final int[] OFFLINE_MFA_COLUMNS_ID = {1601, 1602, 1603, 1604, 1605, 1606};
	public static final String[] OFFLINE_MFA_COLUMNS = {"UNIQUE_MAPPING_ID", "NAME", "OS", "COMPUTER_NAME", "ENROLLED_TIME", "LAST_SYNCED_TIME"};
	public static final String[] OFFLINE_MFA_COLUMNS_DISP = {"UNIQUE_MAPPING_ID", "adssp.reports.common.text.sam_name", "adssp.common.text.operating_system", "adssp.reports.offlinemfa.text.machine_name", "adssp.reports.enroll_rep.enroll.head_enrolled_time", "adssp.reports.offlinemfa.text.last_synced_time"};
	public static final String[] OFFLINE_MFA_SEARCH_COLUMNS = {OFFLINE_MFA_COLUMNS[1], OFFLINE_MFA_COLUMNS[3]};
	/**
	 * Empty, so IS_FILTER_COLUMN comes out false for every column.
	 */
	public static final String[] OFFLINE_MFA_FILTER_COLUMNS = {};
	public static final int[] OFFLINE_MFA_FILTER_COLUMNS_TYPES = {1, 1, 1, 1, 1, 1};
	public static final boolean[] OFFLINE_MFA_VISIBLE_COLUMNS = {false, true, true, true, true, true};
	public static final boolean[] OFFLINE_MFA_SORT_COLUMNS = {false, true, true, true, true, true};


	/**
	 * Has three paths. IS_INITIALIZE "true" clears the selection and still builds the report.
	 * ACTION "getSelectedEnrollmentList" returns only the selected rows and their count. Anything
	 * else builds the report. Exceptions are logged and whatever resultData holds so far is
	 * returned.
	 */
	public static JSONObject getDeviceEnrollmentData(HttpServletRequest request, JSONObject requestObj, boolean export) {
		JSONObject resultData = new JSONObject();
		HttpSession session = request.getSession();
		try {
			String isInitialize = requestObj.optString("IS_INITIALIZE", "false");
			String generateAction = requestObj.optString("ACTION");
			ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);

			Long loginId = (Long) requestObj.opt("ADMP_SESSION_LOGIN_ID");

			// The flag is written into requestObj before getReportData hands requestObj on to
			// ReportUtil.fillDomainDetails.
			if(ADSSPRoleHandler.isLocalUserPermissionEnabled((ArrayList) session.getAttribute("ROLES"))) {
				requestObj.put("addLocalUserDomain", true);
			}

			if (isInitialize.equalsIgnoreCase("true")) {
				// A fresh empty list, so later selection updates and lookups start from no
				// selected rows.
				session.setAttribute("SELECTED_USERS", new ArrayList<String>());
			} else if (generateAction != null && generateAction.equalsIgnoreCase("getSelectedEnrollmentList")) {
				JSONArray selectedUsersDataArray = getEnrollmentSelectedList(request);
				resultData.put("SELECTED_OFFLINE_USERS", selectedUsersDataArray);
				resultData.put("SELECTED_OFFLINE_USERS_COUNT", selectedUsersDataArray.length());
				return resultData;
			}

			getReportData(requestObj, resultData, export);

			// Runs after getReportData has filled RESULTLIST, so the selection update and count
			// see the current page.
			ReportUtil.updateSelectedList(request, resultData);
			resultData.put("SELECTED_USERS_COUNT", ReportUtil.getSelectedObjCount(request, resultData));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "OfflineMFAReportHandler ::  getDeviceEnrollmentData : Exception - ", e);
		}
		return resultData;
	}

	/**
	 * Fills resultData as a side effect and returns the same page list it stores under RESULTLIST.
	 * Defaults are FROM_INDEX 0, RANGE 25 and ascending order. Exceptions leave resultData partly
	 * filled and return what has been built so far.
	 */
	public static ArrayList getReportData(JSONObject requestObj, JSONObject resultData, Boolean export) {

		ArrayList list = new ArrayList();

		try {
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			Hashtable userHash = ADMPUserHandler.getUser(loginId);
			String technicianName = (String) userHash.get("NAME");
			String technicianDomainName = (String) userHash.get("DOMAIN_NAME");

			// For this one authentication domain the technician name is blanked, so
			// getTotalCountTechnicianInResult matches only rows whose NAME is empty.
			if ("ADSelfService Plus Authentication".equalsIgnoreCase(technicianDomainName) ) {
				technicianName = "";
			}

			JSONArray columnList = getServerColumnList(requestObj.optString("DOMAIN_NAME"));
			int startIndex = requestObj.optInt("FROM_INDEX", 0);
			int numOfObjects = requestObj.optInt("RANGE", 25);
			String ascending = requestObj.optString("IS_ASCENDING", "true");

			String sortColumn = "NAME";
			JSONObject sortingProp;

			// With a sort attribute id other than -1, the column is looked up by ATTRIB_ID. For
			// example, 1604 resolves to COMPUTER_NAME through getServerColumnList. Otherwise the
			// default NAME is looked up by column name. In both cases the column name is read back
			// from sortingProp on the next step.
			if (requestObj.has("SORT_COLUMN_ATTRIB_ID") && Integer.parseInt(requestObj.optString("SORT_COLUMN_ATTRIB_ID", null)) != -1) {
				sortColumn = requestObj.optString("SORT_COLUMN_ATTRIB_ID", null);
				sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_ID", sortColumn);
			} else {
				sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_COLUMN_NAME", sortColumn);
			}

			sortColumn = sortingProp.optString("ATTRIB_COLUMN_NAME", null);
			String searchString = requestObj.optString("SEARCH_CRITERIA", "");
			// getSearchCriteria later splits the stored string on "||" and "=", so the converted
			// form must follow that layout.
			if (!searchString.equalsIgnoreCase("")) {
				searchString = ReportHandler.convertSearchString(searchString, columnList);
			}

			JSONObject domainDetails = new JSONObject();
			String domainName = requestObj.optString("DOMAIN_NAME",null);
			Boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
            // For a non-empty local user domain, domainDetails stays empty. OU_LIST is then null
            // and the requested domain name is used unchanged.
            if (StringUtil.isEmpty(domainName) || !isLocalUserDomain) {
                ReportUtil.fillDomainDetails(requestObj, domainDetails);
                domainName = (String) domainDetails.get("DOMAIN_NAME");
            }
			JSONArray ouArray = domainDetails.optJSONArray("OU_LIST");
			ArrayList ouList = new ArrayList();
			// Child OUs are inherited unless DONT_INHERIT_OUS is present and true. With
			// inheritance the OUs go through OUUtil.getParentOUs; without it they are copied as
			// they are.
			boolean inheritChildOUs = !requestObj.has("DONT_INHERIT_OUS") || !requestObj.optBoolean("DONT_INHERIT_OUS");
			if (ouArray != null && ouArray.length() > 0) {
				ouList = inheritChildOUs ? OUUtil.getParentOUs(ouArray) : JSONUtil.getArrayListFromJson(ouArray);
			}

			JSONObject reportData = new JSONObject();
			reportData.put("DOMAIN_NAME", domainName);
			reportData.put("OU_LIST", ouList);
			reportData.put("SEARCH_STRING", searchString);
			reportData.put("START_INDEX", startIndex);
			reportData.put("NO_OF_OBJECTS", numOfObjects);
			reportData.put("EXPORT", export);
			reportData.put("ASCENDING", Boolean.valueOf(ascending));
			reportData.put("SORT_COLUMN", sortColumn);
			reportData.put("INHERIT_CHILD_OUS",inheritChildOUs);
			// The OS filter is kept as the raw JSON string, and only when it parses to a non-empty
			// array, so "[]" is dropped. getSQForEnrolledDevices adds an OS criterion only when
			// this key exists.
			if(requestObj.has("OS")  && !StringUtil.isEmpty(requestObj.getString("OS"))) {
				if((new JSONArray(requestObj.optString("OS"))).length() > 0) {
					reportData.put("OS", requestObj.optString("OS"));
				}
			}

			// Counting first lets a zero result skip the row query entirely, and TOTALCOUNT covers
			// all matches, not just the page.
			int records = getEnrolledDevicesCount(reportData);

			if (records != 0) {
				list = getUsersDetail(requestObj, reportData);
			}

			resultData.put("TOTALCOUNT", records);
			resultData.put("RESULTLIST", list);
			ReportUtil.setSearchCriteriaInColumnList(searchString, columnList);
			resultData.put("COLUMN_LIST", columnList);
			// Local user domains offer only the Windows and Windows server OS types; other domains
			// add the Mac type.
			resultData.put("OS_TYPES", isLocalUserDomain ? LogonAgentUtils.getGinaOSList(LogonAgentConstants.WINDOWS_OS_TYPE, LogonAgentConstants.WINDOWS_SERVER_OS_TYPE) : LogonAgentUtils.getGinaOSList(LogonAgentConstants.WINDOWS_OS_TYPE, LogonAgentConstants.WINDOWS_SERVER_OS_TYPE, LogonAgentConstants.MAC_OS_TYPE));
			resultData.put("OS_FILTER", reportData.has("OS") ? new JSONArray(((String) reportData.getString("OS"))) : new JSONArray());
			resultData.put("SORT_COLUMN_ATTRIB_ID", Integer.parseInt(sortingProp.optString("ATTRIB_ID", null)));
			resultData.put("LOGGED_ON_USER_NAME", technicianName);
			resultData.put("DOMAIN_NAME", domainName);
			int totalCount = resultData.getInt("TOTALCOUNT");
			int totalCountOfTechnician = getTotalCountTechnicianInResult(list, technicianName);

			// Select-all is enabled when there are results and not every row on this page belongs
			// to the logged-on technician. For example, 3 rows with 1 belonging to the technician
			// gives true; 2 rows that all belong to the technician gives false.
			boolean selectField = totalCount > 0 && list.size() != totalCountOfTechnician;
			resultData.put("SELECT_ALL_FIELD", false);
			resultData.put("SELECT_FIELD", selectField); // to enable select all
			// checkbox

		} catch (Exception e) {
			logger.log(Level.SEVERE, "OfflineMFAReportHandler ::  getReportData : Exception - ",e);
		}
		return list;
	}


	/**
	 * Returns the name and computer name for each selected mapping id held in the session. The
	 * domain comes from the DOMAIN_NAME request parameter, and no OU, search or OS filter is
	 * applied. The connection and data set are closed in finally, including after a failure.
	 */
	public static JSONArray getEnrollmentSelectedList(HttpServletRequest request) {
		JSONArray selectedEnrollmentDataArray = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			ArrayList<String> selectedEnrollmentList = (ArrayList<String>) request.getSession().getAttribute("SELECTED_USERS");
			// Converted to an array for the IN criterion added below.
			String[] strArray = selectedEnrollmentList.toArray(new String[selectedEnrollmentList.size()]);
			String domainName = request.getParameter("DOMAIN_NAME");
			Boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
			String users_Table = DomainUtil.getDomainUserTableName(domainName);

			// The reportData passed here holds only the domain, so the base criteria are just the
			// domain match.
			SelectQuery sq = getSQForEnrolledDevices(users_Table, new JSONObject().put("DOMAIN_NAME", domainName));

			// 8: IN comparator
			Criteria crit = sq.getCriteria().and(new Criteria(Column.getColumn("SSPOfflineMFAEnrollmentMapping", "UNIQUE_MAPPING_ID"), strArray, 8));
			sq.setCriteria(crit);
			if (isLocalUserDomain) {
				sq.addSelectColumn(Column.getColumn("AaaLogin","NAME"));
			} else {
				sq.addSelectColumn(Column.getColumn(users_Table,"SAM_ACCOUNT_NAME"));
			}
			sq.addSelectColumn(Column.getColumn("AgentComputerDetails","COMPUTER_NAME"));


			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);

			while (dataSet.next()) {
				JSONObject userDataObj = new JSONObject();
				// Reads the same column that was added to the select list above for this domain
				// type.
				String columnName = isLocalUserDomain ? "NAME" : "SAM_ACCOUNT_NAME";
				userDataObj.put("NAME", dataSet.getString(columnName));
				userDataObj.put("COMPUTER_NAME", dataSet.getString("COMPUTER_NAME"));
				selectedEnrollmentDataArray.put(userDataObj);
			}
		} catch(Exception e) {				
			logger.log(Level.SEVERE, "OfflineMFAReportHandler ::  getEnrollmentSelectedList : Exception - ",e);
		}finally{
			CommonUtil.closeResources(connection,dataSet);		
		}
		return selectedEnrollmentDataArray;
	}


	/**
	 * Runs the base query with the display columns added and turns each row into a JSON object
	 * with formatted times. A null or empty requestObject falls back to a default date format
	 * (fixed argument 1L) and the default resource bundle; getUsers relies on this.
	 */
	public static ArrayList getUsersDetail(JSONObject requestObject, JSONObject reportData) {

		Connection connection = null;
		DataSet dataSet = null;
		ArrayList userslist = new ArrayList();
			 try{
			JSONObject customDateFormat;
			ADSSPResourceBundle rb;
			if (requestObject != null && requestObject.length() > 0) {
				customDateFormat = TimeZoneUtil.getCustomDateFormat(requestObject);
				rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
			} else {
				customDateFormat = TimeZoneUtil.getCustomDateFormat(Long.valueOf(1L));
				rb = ResourceBundleMgr.getInstance().getBundle();
			}

			String domainName = reportData.optString("DOMAIN_NAME");
			Boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
			String usersTableName = DomainUtil.getDomainUserTableName(domainName);

			String computersTableName = DomainUtil.getDomainComputerTableName(domainName);

			// By default the sort is on the enrollment mapping table, which holds ENROLLED_TIME,
			// LAST_SYNCED_TIME and UNIQUE_MAPPING_ID. NAME sorts on AaaLogin and COMPUTER_NAME on
			// AgentComputerDetails. OS sorts on SSPGinaOsList.OS_NAME for local user domains and
			// on the domain computers table otherwise.
			String sortTable = "SSPOfflineMFAEnrollmentMapping";
			SelectQuery sQuery = getSQForEnrolledDevices(usersTableName, reportData);
			sQuery.addSelectColumn(Column.getColumn("AaaLogin","NAME"));
			sQuery.addSelectColumn(Column.getColumn("AgentComputerDetails","COMPUTER_NAME"));
			sQuery.addSelectColumn(Column.getColumn("SSPOfflineMFAEnrollmentMapping","ENROLLED_TIME"));
			sQuery.addSelectColumn(Column.getColumn("SSPOfflineMFAEnrollmentMapping","LAST_SYNCED_TIME"));
			sQuery.addSelectColumn(Column.getColumn("SSPOfflineMFAEnrollmentMapping","UNIQUE_MAPPING_ID"));

			if(!isLocalUserDomain) {
				sQuery.addSelectColumn(Column.getColumn(computersTableName,"OS"));
				sQuery.addSelectColumn(Column.getColumn(computersTableName,"OS_VERSION"));
			}else {
				sQuery.addSelectColumn(Column.getColumn("SSPGinaOsList", "OS_NAME"));
			}

			// SORT_COLUMN, ASCENDING and EXPORT must be present with String and Boolean values.
			// getReportData and getUsers both put them with those types.
			String sortColumn = (String) reportData.get("SORT_COLUMN");
			if (sortColumn.equalsIgnoreCase("NAME")) {
				sortTable = "AaaLogin";
			} else if (sortColumn.equalsIgnoreCase("COMPUTER_NAME")) {
				sortTable = "AgentComputerDetails";
			}else if("OS".equalsIgnoreCase(sortColumn) && isLocalUserDomain) {
				sortTable = "SSPGinaOsList";
				sortColumn = "OS_NAME";
			}else if ("OS".equalsIgnoreCase(sortColumn)){
				sortTable = computersTableName;
			}

			sQuery.addSortColumn(new SortColumn(Column.getColumn(sortTable, sortColumn), (Boolean) reportData.get("ASCENDING")));

			// Paging applies only when not exporting, so an export gets every matching row.
			if (!(Boolean) reportData.get("EXPORT")) {
				int startIndex = (Integer) reportData.get("START_INDEX");

				int numOfObjects = (Integer) reportData.get("NO_OF_OBJECTS");
				sQuery.setRange(new Range(startIndex, numOfObjects));
			}

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sQuery, connection);

			while (dataSet.next()) {
				JSONObject usersDetails = new JSONObject();
				Long time = (Long) dataSet.getValue("ENROLLED_TIME");
				Long syncedTime = (Long) dataSet.getValue("LAST_SYNCED_TIME");
				String timeFormat = TimeZoneUtil.getTimeInCustomFormat(time, customDateFormat, rb);

				// Stored as a String, the same type as the entries of the SELECTED_USERS session
				// list used in the IN criterion.
				usersDetails.put("UNIQUE_MAPPING_ID", String.valueOf(dataSet.getValue("UNIQUE_MAPPING_ID")));
				usersDetails.put("NAME", dataSet.getValue("NAME"));
				usersDetails.put("COMPUTER_NAME", dataSet.getValue("COMPUTER_NAME"));
				usersDetails.put("ENROLLED_TIME", timeFormat);
				usersDetails.put("LAST_SYNCED_TIME", TimeZoneUtil.getTimeInCustomFormat(syncedTime, customDateFormat, rb));
				if(isLocalUserDomain) {
					usersDetails.put("OS", dataSet.getValue("OS_NAME"));
				}else {
				usersDetails.put("OS", dataSet.getValue("OS"));
				usersDetails.put("OS_VERSION", dataSet.getValue("OS_VERSION"));
				}

				// Called after the OS fields have been put into the row object it receives.
				LogonAgentInstallationHandler.setOSVersion(usersDetails);

				userslist.add(usersDetails);
			}
			 }catch (Exception e) {
			logger.log(Level.SEVERE, "OfflineMFAReportHandler ::  getUsersDetail : Exception - ", e);
		}finally{
			CommonUtil.closeResources(connection,dataSet);		
		}
		return userslist;
	}


	/**
	 * Counts the rows whose NAME equals the technician name, ignoring case. Each row must carry a
	 * NAME value.
	 */
	public static int getTotalCountTechnicianInResult(ArrayList list, String technicianName) {
		int totalCount = 0;

		for (int i = 0; i < list.size(); i++) {
			JSONObject usersDetails = (JSONObject) list.get(i);
			if (usersDetails.getString("NAME").equalsIgnoreCase(technicianName)) {
				totalCount++;
			}
		}
		return totalCount;
	}


	/**
	 * Builds the shared FROM, joins and criteria but no select columns; callers add those. Every
	 * join is inner, so an enrollment with no matching login, agent computer or OS row is left
	 * out. On an exception the query is returned as far as it was built, possibly without
	 * criteria.
	 */
	public static SelectQuery getSQForEnrolledDevices(String usersTable, JSONObject reportData) {
		Table offlineTable = Table.getTable("SSPOfflineMFAEnrollmentMapping");
		SelectQuery sQuery = new SelectQueryImpl(offlineTable);
		try{
			String domainName = reportData.optString("DOMAIN_NAME",null);
			Boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
			String searchString = reportData.optString("SEARCH_STRING");
			JSONArray ouList = reportData.optJSONArray("OU_LIST");

			// join type 2: inner join
			sQuery.addJoin(new Join(offlineTable, Table.getTable("AaaLogin"), new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2));

			String computerTableName = "";
			sQuery.addJoin(new Join(offlineTable, Table.getTable("AgentComputerDetails"), new String[] {"AGENT_UNIQUE_MAPPING_ID"}, new String[] {"UNIQUE_MAPPING_ID"}, 2));
			// For non-local domains, the users table is joined on AaaLogin.NAME = SAM_ACCOUNT_NAME
			// only when a domain name is given, and the domain computers table is joined on
			// OBJECT_GUID. Local user domains instead join the OS list through OS_ID.
			if(!isLocalUserDomain) {
				if(domainName != null) {
					sQuery.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable(usersTable), new String[] {"NAME"}, new String[] {"SAM_ACCOUNT_NAME"}, 2));
				}
				computerTableName = DomainUtil.getDomainComputerTableName(domainName);
				sQuery.addJoin(new Join(Table.getTable("AgentComputerDetails"), Table.getTable(computerTableName), new String[] {"OBJECT_GUID"}, new String[] {"OBJECT_GUID"}, 2));

			}else {
				sQuery.addJoin(new Join(new Table("AgentComputerDetails"),new Table("SSPGinaOsList"),new String[] {"OS_ID"},new String[] {"OS_ID"}, 2));
			}
			// 0: EQUAL comparator
			Criteria crit = new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"), domainName, 0, false);

			if ((ouList != null) && (ouList.length() > 0)) {
				// OU criteria are evaluated against the users table that callers pass in.
				crit = crit.and(OUUtil.getOUCriteria(usersTable, ouList, reportData.optBoolean("INHERIT_CHILD_OUS", true)));
			}

			if (searchString != null && !searchString.equals("")) {
				crit = crit.and(getSearchCriteria(searchString));
			}

			// The OS criterion targets AgentComputerDetails for local user domains and the domain
			// computers table otherwise.
			Criteria osCriteria = reportData.has("OS") ? LogonAgentInstallationHandler.getSearchCriteria(isLocalUserDomain ? "AgentComputerDetails" : computerTableName, reportData) : null;
			if(osCriteria!=null){
				crit = crit.and(osCriteria);
			}
			sQuery.setCriteria(crit);
		}catch (Exception e) {
			logger.log(Level.SEVERE, "OfflineMFAReportHandler ::  getSQForEnrolledDevices : Exception - ",e);
		}
		
		return sQuery;
	}


	/**
	 * Parses "COLUMN=value" pairs separated by "||" into LIKE criteria that are ANDed together.
	 * For example, "NAME=jo||COMPUTER_NAME=ws%2D1" becomes "*jo*" on AaaLogin.NAME AND "*ws-1*" on
	 * AgentComputerDetails.COMPUTER_NAME. Callers only pass a non-empty string.
	 */
	public static Criteria getSearchCriteria(String searchString) {

		Criteria searchCrit = null;
		String[] splittedStr = searchString.split(Pattern.quote("||"));
		for (String param : splittedStr) {
			// The limit of 2 keeps any further "=" inside the value.
			String[] arr = param.split("=", 2);
			String searchColumn = arr[0];
			arr[1] = URLDecoder.decode(arr[1]);
			// Every column except COMPUTER_NAME is looked up on AaaLogin.
			String tableName = "AaaLogin";
			if(searchColumn.equals("COMPUTER_NAME")) {
				tableName = "AgentComputerDetails";
			}
			// 2: LIKE comparator
			Criteria crit = new Criteria(Column.getColumn(tableName, searchColumn), "*" + QueryUtil.mickeyCriteriaEscape(arr[1]) + "*", 2, false);
			if (searchCrit != null) {
				searchCrit = searchCrit.and(crit);
			} else {
				searchCrit = crit;
			}
		}
		return searchCrit;
	}

	/**
	 * Builds one metadata object per column index from the parallel arrays. For local user domains
	 * the NAME column gets the technician-name display key instead of the account-name key.
	 */
	private static JSONArray getServerColumnList(String domainName) throws JSONException {
		JSONArray columnList = new JSONArray();

		for (int i = 0; i < OFFLINE_MFA_COLUMNS.length; i++) {
			JSONObject columnObj = new JSONObject();
			columnObj.put("ATTRIB_ID", OFFLINE_MFA_COLUMNS_ID[i]);
			columnObj.put("ATTRIB_DISP_NAME", (CommonUtil.isLocalUserDomain(domainName) && OFFLINE_MFA_COLUMNS[i].equalsIgnoreCase("NAME")) ? "adssp.configuration.tech_name" : OFFLINE_MFA_COLUMNS_DISP[i]);
			columnObj.put("ATTRIB_COLUMN_NAME", OFFLINE_MFA_COLUMNS[i]);
			columnObj.put("COLUMN_TYPE", OFFLINE_MFA_FILTER_COLUMNS_TYPES[i]);
			columnObj.put("SHOW_SEARCH", Arrays.asList(OFFLINE_MFA_SEARCH_COLUMNS).contains(OFFLINE_MFA_COLUMNS[i]));
			columnObj.put("IS_FILTER_COLUMN", Arrays.asList(OFFLINE_MFA_FILTER_COLUMNS).contains(OFFLINE_MFA_COLUMNS[i]));
			columnObj.put("IS_SORTABLE", OFFLINE_MFA_SORT_COLUMNS[i]);
			columnObj.put("IS_VISIBLE", OFFLINE_MFA_VISIBLE_COLUMNS[i]);
			columnList.put(columnObj);
		}
		return columnList;
	}

	/**
	 * Counts the rows of the same base query that getUsersDetail pages through, so TOTALCOUNT and
	 * the rows agree. A failure returns 0, which makes getReportData skip the row fetch.
	 */
	public static int getEnrolledDevicesCount(JSONObject reportData) {
		int count = 0;
		try{
			String domainName = (String) reportData.get("DOMAIN_NAME");
			String usersTableName = DomainUtil.getDomainUserTableName(domainName);
			SelectQuery sQuery = getSQForEnrolledDevices(usersTableName, reportData);
			count = DBUtil.getCount(sQuery);

			logger.log(Level.INFO,"Total enrolled Devices :: "+count+" ::For Domain :: "+domainName);
		}catch (Exception e) {
			logger.log(Level.SEVERE, "OfflineMFAReportHandler :: getEnrolledDevicesCount : Exception - ",e);
		}
		return count;
	}

	/**
	 * Returns every enrolled device row for one domain, sorted by name ascending, with no paging,
	 * search or OS filter. Child OUs are excluded only when the domain appears in
	 * DOMAIN_VS_DONT_INHERIT_OUS. In that case the OUs are copied as they are; otherwise they go
	 * through OUUtil.getParentOUs.
	 */
	public static ArrayList getUsers(JSONObject props) {

		ArrayList list = new ArrayList();
			 try{
			String domainName = (String) props.get("DOMAIN_NAME");
			JSONArray ouArray = props.optJSONArray("OU_LIST");
			ArrayList ouList = new ArrayList();
			boolean excludeChildOUs = props.has("DOMAIN_VS_DONT_INHERIT_OUS") && JSONUtil.hasObject(props.getJSONArray("DOMAIN_VS_DONT_INHERIT_OUS"), domainName);
			if (ouArray != null && !ouArray.isEmpty()) {
				ouList = excludeChildOUs ? JSONUtil.getArrayListFromJson(ouArray) : OUUtil.getParentOUs(ouArray);
			}
			// SHOW_NOTIFIED is expected as a String and parsed; if it is absent, the value is
			// false.
			Boolean showNotified = ((props.has("SHOW_NOTIFIED")) && (props.get("SHOW_NOTIFIED") != null) ? Boolean.parseBoolean((String)props.get("SHOW_NOTIFIED")) : false);
			JSONObject reportDetails = new JSONObject();
			reportDetails.put("DOMAIN_NAME", domainName);
			reportDetails.put("OU_LIST", ouList);
			reportDetails.put("SHOW_NOTIFIED", showNotified);
			reportDetails.put("SORT_COLUMN","NAME");
			reportDetails.put("EXPORT",true);
			reportDetails.put("ASCENDING",true);
			reportDetails.put("SEARCH_STRING","");
			reportDetails.put("INHERIT_CHILD_OUS",!excludeChildOUs);
			// A null requestObject makes getUsersDetail use the default date format and resource
			// bundle.
			list = getUsersDetail(null,reportDetails);

			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "OfflineMFAReportHandler :: getUsers : Exception - " ,e);
			}
			return list;
	}

}
