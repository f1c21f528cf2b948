/*
 * Builds the blocked-users report and unblocks users picked from it. getBlockedUsersData is the
 * request entry point: it checks the caller's right to the requested policy, resolves that policy
 * to a domain, and then takes one of two paths. One path unblocks the login ids held in the
 * session's SELECTED_USERS list through unblockUser. The other runs setBlockedUsers, which queries
 * blocked login rows, filters them by policy and unblock time in memory and returns one page, then
 * adds domain, column and unblock-button fields. getFilterCriteria and getFilterSubQueryCriteria
 * turn the client's filter array into query criteria, and unblockUser clears the blocking columns,
 * audits the change and notifies each user through sendUnBlockedUserNotification.
 */
package com.calvodex.adssp.server.reports.audit;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.GroupUtil;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.notifications.PolicyNotifications;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds only static methods; the shared static state is the logger and the column-definition
 * arrays, which are never written.
 */
public class BlockedUsersReportHandler {

	private static Logger logger = Logger.getLogger(BlockedUsersReportHandler.class.getName());

	/**
	 * These are parallel arrays of five entries each, and index i in every array describes the
	 * same column; for example, index 4 is BLOCKED_DURING with ID 1105, display key blocked_during
	 * and column type 10. getServerColumnList walks them by one shared index bounded by
	 * BLOCKED_USER_COLUMNS.length, so a new column must be added to every array at the same
	 * position.
	 */
	public static final int[] BLOCKED_USER_COLUMNS_ID = {1101, 1102, 1103, 1104, 1105};
	public static final String[] BLOCKED_USER_COLUMNS = {"NAME", "INVALID_ANS_TIME", "UNBLOCK_TIME", "DOMAIN_NAME", "BLOCKED_DURING"};
	public static final String[] BLOCKED_USER_COLUMNS_DISP = {"adssp.reports.enroll_rep.blocked_user.name", "adssp.reports.enroll_rep.blocked_user.blocked_time", "adssp.reports.enroll_rep.blocked_user.unblock_time", "adssp.common.text.domain_name", "adssp.common.text.blocked_during"};
	/**
	 * getServerColumnList sets SHOW_SEARCH and IS_FILTER_COLUMN by membership in these arrays, so
	 * only NAME is searchable and only BLOCKED_DURING is filterable.
	 */
	public static final String[] BLOCKED_USER_SEARCH_COLUMNS = {BLOCKED_USER_COLUMNS[0]};
	public static final String[] BLOCKED_USER_FILTER_COLUMNS = {BLOCKED_USER_COLUMNS[4]};
	public static final int[] BLOCKED_USER_FILTER_COLUMNS_TYPES =  {1, 1, 1, 1, 10};
	public static final boolean[] BLOCKED_USER_VISIBLE_COLUMNS = {true, true, true, true, true};
	public static final boolean[] BLOCKED_USER_SORT_COLUMNS = {true, true, false, false, false};

	/**
	 * This method is to list the users who are blocked.
	 * @return JSONObject
	 */
	public static JSONObject getBlockedUsersData(HttpServletRequest request, JSONObject requestObj) {
		JSONObject resultData = new JSONObject();
		try {
			// A POLICY_ID of 0, or a missing one, means all policies and skips the per-policy
			// check; any other id that fails the check returns an object holding only eSTATUS.
			Long policyId = requestObj.optLong("POLICY_ID", 0);
			if(!policyId.equals(0l) && !PrivilegeAuthorizer.isAuthorizedForPolicy(policyId)){

				resultData.put("eSTATUS", "adssp.login.permission_denied_contact_admin");
				return resultData;
			}


			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();

			// domainName ends up as "AllPolicies" for id 0, "localusers.domain" for the local-user
			// policy, or the policy's DOMAIN_NAME, which is null if the policy JSON lacks it.
			String domainName="";
			if(policyId.equals(0l)){
				domainName = "AllPolicies"; //All Policies
			}else{
				if(PolicyHandler.isLocalUserPolicyID(policyId)){
					domainName = "localusers.domain";
				}else{
					String policyProps = AdvancedPolicyHandler.getDomainName(policyId);
					JSONObject policyObj = new JSONObject(policyProps);
					domainName = policyObj.optString("DOMAIN_NAME", null);
				}
			}

			Credential cred = AuthUtil.getUserCredential();
			Long loggedOnLoginId = cred.getLoginId();

			//Getting Logged on user domain name from Credential.
			String loggedOnUserDomainName = cred.getDomainName();

			// The policy list sent back gets a synthetic "all policies" entry with id 0 and
			// priority 1, and the local-user policy with priority 2 only when the session's ROLES
			// allow local users.
			JSONArray policyDetails = PolicyHandler.getPolicyProps(rb);

			JSONObject policyProps = new JSONObject();
			policyProps.put("POLICY_ID", 0);
			policyProps.put("POLICY_NAME", rb.getString("adssp.reports.blocked_users.all_policy"));
			policyProps.put("PRIORITY", 1l);
			policyDetails.put(policyProps);

			ArrayList roleIdList = (ArrayList) session.getAttribute("ROLES");
			if(ADSSPRoleHandler.isLocalUserPermissionEnabled(roleIdList)){
				policyProps = new JSONObject();
				Long localUserPolicyId = PolicyHandler.getLocalUserPolicyID();
				policyProps.put("POLICY_ID", localUserPolicyId);
				policyProps.put("POLICY_NAME", PolicyHandler.getPolicyName(localUserPolicyId));
				policyProps.put("DOMAIN_NAME", "localusers.domain");
				policyProps.put("PRIORITY", 2l);
				policyDetails.put(policyProps);
			}

			ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);

			String generateAction = requestObj.optString("ACTION", null);
			String isInitialize = requestObj.optString("IS_INITIALIZE", "false");

			// IS_INITIALIZE empties the selection kept in the session, so a freshly opened report
			// starts with nothing selected; the UNBLOCK branch reads SELECTED_USERS from this same
			// session.
			if(isInitialize.equalsIgnoreCase("true")){
				session.setAttribute("SELECTED_USERS", new ArrayList());
				session.setAttribute("REJECTED_USERS", new ArrayList());
				session.setAttribute("SELECT_ALL", false);
			}

			// Unblocking uses the login ids stored in the session, not ids from the request.
			// unblockUser catches its own exceptions, so sSTATUS is set even when unblocking fails
			// inside it; this catch only sees failures while building the array.
			if(generateAction != null && generateAction.equalsIgnoreCase("UNBLOCK")){
				ArrayList selectedUsersList = (ArrayList) request.getSession().getAttribute("SELECTED_USERS");
				try{
					unblockUser((String[]) selectedUsersList.toArray(new String[selectedUsersList.size()]), domainName, loggedOnLoginId, requestObj);
					resultData.put("sSTATUS", "adssp.reports.enroll_rep.blocked_user.status_message");
				}catch(Exception e){
					resultData.put("eSTATUS", e.getMessage());
				}
			}
			else{
				// setBlockedUsers treats FROM_INDEX as 1-based; RANGE defaults to 25 rows per
				// page.
				JSONArray columnList = ReportUtil.getReportsColumnListDetails(112, requestObj);
				int startIndex = requestObj.optInt("FROM_INDEX", 0);
				int numOfObjects = requestObj.optInt("RANGE", 25);
				String ascending = requestObj.optString("IS_ASCENDING", "true");
				String sortColumn = "INVALID_ANS_TIME";
				JSONObject sortingProp = null;
				// With no SORT_COLUMN_ATTRIB_ID, or -1, the column whose ATTRIB_COLUMN_NAME is
				// INVALID_ANS_TIME is looked up; otherwise the column is matched by ATTRIB_ID.
				// Either way, sortColumn is then replaced by the matched entry's
				// ATTRIB_COLUMN_NAME, so the query sorts by a name taken from the column list.
				if(!requestObj.has("SORT_COLUMN_ATTRIB_ID") || Integer.parseInt(requestObj.optString("SORT_COLUMN_ATTRIB_ID", null)) == -1 ){
					sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_COLUMN_NAME", sortColumn);
				}
				else
				{
					sortColumn = requestObj.optString("SORT_COLUMN_ATTRIB_ID", null);
					sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_ID", sortColumn);
				}
				sortColumn = sortingProp.optString("ATTRIB_COLUMN_NAME", null);
				String searchString = requestObj.optString("SEARCH_CRITERIA", "");
				if(!searchString.equalsIgnoreCase("")){
					searchString = ReportHandler.convertSearchString(searchString, columnList);
				}

				// resultData is replaced here by the object setBlockedUsers builds; every field
				// after this line is added to that object.
				resultData = setBlockedUsers(requestObj, policyId, domainName, startIndex, numOfObjects, ascending, sortColumn, searchString);
				ReportUtil.updateSelectedList(request, resultData, "RESULTLIST", "UNIQUE_MAPPING_ID");
				ReportUtil.setSearchCriteriaInColumnList(searchString, columnList);

				Long loginId = requestObj.optLong("ADMP_SESSION_LOGIN_ID");
				String defaultDomainName = DomainHandler.getDefaultDomain(loginId);

				//Set selected domain and its naming context.
				domainName = !"AllPolicies".equalsIgnoreCase(domainName) ? domainName : defaultDomainName;
				resultData.put("SELECTED_DOMAIN", domainName);
				resultData.put("SELECTED_DOMAIN_DN", CommonUtil.isLocalUserDomain(domainName) ? domainName : DomainHandler.getDomainData("DOMAIN_NAME", !"AllPolicies".equalsIgnoreCase(domainName) ? domainName : defaultDomainName, "DEFAULT_NAMING_CONTEXT"));
				resultData.put("DEFAULT_DOMAIN", defaultDomainName);
				resultData.put("DEFAULT_DOMAIN_DN", DomainHandler.getDomainData("DOMAIN_NAME", defaultDomainName, "DEFAULT_NAMING_CONTEXT"));

				resultData.put("POLICY_ID", policyId);
				resultData.put("POLICY_PROPS", policyDetails);
				resultData.put("COLUMN_LIST", columnList);
				resultData.put("SORT_COLUMN_ATTRIB_ID", sortingProp.optInt("ATTRIB_ID"));
				// getLong throws if setBlockedUsers failed before storing TOTALCOUNT; the outer
				// catch then returns the object without the fields below.
				Long totalCount = resultData.getLong("TOTALCOUNT");
				boolean isTechnicianInResult = resultData.optBoolean("IS_TECHNICIAN_IN_RESULT", false) ;
				boolean isDefaultAdminInResult = resultData.optBoolean("IS_DEFAULT_ADMIN_IN_RESULT", false) ;
				// TOTALCOUNT and both flags cover every kept row, not just the current page. The
				// button shows when there is at least one row and the single row is not the
				// logged-on user: total 1 with the technician flag gives false, total 3 gives
				// true.
				boolean unblockField = totalCount > 0 && !(totalCount == 1 && isTechnicianInResult) ? true : false;
				// When the default admin is among the rows and the viewer is not the default
				// admin, the rule tightens: total 1 gives false, total 2 holding both the admin
				// and the viewer gives false, and any other count gives true.
				if (CommonUtil.isADSSPDomain(domainName)
						&& totalCount >= 1 && isDefaultAdminInResult
						&& !ADSSPRoleHandler.isDefaultAdmin(loggedOnLoginId)) {
					unblockField = totalCount == 1 ? false : (totalCount == 2
							&& isDefaultAdminInResult && isTechnicianInResult ? false :true);
				}
				resultData.put("UNBLOCK_FIELD", unblockField);

				//Adding display string for logged on user domain name.
				resultData.put("LOGIN_USER_DOMAIN_NAME", loggedOnUserDomainName);
				resultData.put("SELECTED_USERS_COUNT", ReportUtil.getSelectedObjCount(request, resultData));
			}
		}
		catch (Exception e) {
			// Any failure is only printed, and the caller receives whatever resultData holds at
			// that point, possibly empty.
			e.printStackTrace();
		}
		return resultData;
	}

	/**
	 * This method is to list the users who are blocked.
	 * @return JSONObject
	 */
	public static JSONObject setBlockedUsers(JSONObject requestObject, Long policyId, String domainName,
			int startIndex, int numOfObjects, String ascending, String sortColumn, String searchString) {
		Connection connection = null;
		DataSet dataSet = null;
		JSONObject blockedUsersData = new JSONObject();
		// LOCALE must be a Locale object placed in the JSON by the caller, since it is cast
		// directly. A missing ADMP_SESSION_LOGIN_ID gives login id 0.
		Locale locale = (Locale)requestObject.opt("LOCALE");
		Long loginId = requestObject.optLong("ADMP_SESSION_LOGIN_ID");

		try{

			ArrayList blockUserslist = new ArrayList();
			// Sorting defaults to AaaLogin and switches to SSPUserPropertyMap for the three
			// columns stored there.
			String sortTable = "AaaLogin";

			if(sortColumn == null){
				sortColumn = "INVALID_ANS_TIME";// No I18N
			}

			if(ascending == null){
				ascending = "true";
			}
			String userTN = null;
			Long blockDuration = 0L;
			Boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
			// The policy's blocking duration is loaded only for a specific directory domain; for
			// all policies and local users it stays 0. It is multiplied by 60*1000 below, so it is
			// treated as minutes.
			if(!domainName.equals("AllPolicies") && !isLocalUserDomain) {
				userTN = DomainUtil.getDomainUserTableName(domainName);
				Criteria policyIdCrit = new Criteria(Column.getColumn("SSPBlocking", "POLICY_ID"), policyId, 0);
				DataObject sspBlockObj = CommonUtil.getPersistence().get("SSPBlocking", policyIdCrit);// No I18N
				if(!sspBlockObj.isEmpty()) {
					Row blockingRow = sspBlockObj.getFirstRow("SSPBlocking");
					blockDuration = (Long) blockingRow.get("BLOCKING_DURATION");
				}
			}

			Long currentTime = System.currentTimeMillis();

			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
			// Links each login to its blocking properties by LOGIN_ID = USER_LOGIN_ID; it is added
			// to the query after the optional domain-table join.
			Join join = new Join(new Table("AaaLogin"), new Table("SSPUserPropertyMap"), new String[] { "LOGIN_ID" }, new String[] { "USER_LOGIN_ID" }, 2);

			// Local users restrict the query to "localusers.domain". A specific domain joins its
			// user table on NAME = SAM_ACCOUNT_NAME and restricts to that domain. All policies use
			// the viewer's allowed domains, plus the built-in authentication domain for such users
			// and local users when permitted.
			List<String> domainLists = new ArrayList<String>();
			if(isLocalUserDomain){
				domainLists.add("localusers.domain");
			}
			else if (!domainName.equals("AllPolicies")) {
				Join join1 = new Join(new Table("AaaLogin"), new Table(userTN), new String[] { "NAME" }, new String[] { "SAM_ACCOUNT_NAME" }, 2);
				selectQuery.addJoin(join1);
				domainLists.add(domainName);
			} else {
				domainLists = DomainHandler.getAllowedDomainList(loginId);
				boolean isADSSPUser = ADSSPRoleHandler.isADSSPUser(loginId);
				if (isADSSPUser) {
					domainLists.add("ADSelfService Plus Authentication");
				}
				if (ADSSPRoleHandler.isLocalUserPermissionEnabled()) {
					domainLists.add("localusers.domain");
				}
			}

			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainLists.toArray(), 8);
			// Only rows with BLOCKING_STATUS 1 are listed; unblockUser sets it to 0, which removes
			// the user from this report.
			crit = crit.and(new Criteria(Column.getColumn("SSPUserPropertyMap", "BLOCKING_STATUS"), 1, 0));

			// optString gives "" when FILTER_ARRAY is absent, and both "" and "[]" skip filtering.
			String filters = requestObject.optString("FILTER_ARRAY");
			if (!filters.equalsIgnoreCase("") && !filters.equalsIgnoreCase("[]")) {
				JSONArray filterArray = new JSONArray(new JSONTokener(filters));
				crit = getFilterCriteria(crit, filterArray);
			}

			if (searchString != null && !searchString.equals("")) {
				crit = crit.and(ReportUtil.getSearchCriteria("AaaLogin", searchString));
			}

			selectQuery.addJoin(join);
			selectQuery.setCriteria(crit);
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "BLOCKING_STATUS"));
			selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "INVALID_ANS_TIME"));
			selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "UNBLOCK_TIME"));
			selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "BLOCKED_DURING"));
			// DN, GUID and primary group exist only when the domain user table is joined; the loop
			// reads them under the same condition.
			if (!domainName.equals("AllPolicies") && !isLocalUserDomain) {
				selectQuery.addSelectColumn(Column.getColumn(userTN, "DN_STRING"));
				selectQuery.addSelectColumn(Column.getColumn(userTN, "OBJECT_GUID"));
				selectQuery.addSelectColumn(Column.getColumn(userTN, "PRIMARY_GROUP_ID"));
			}

			if(sortColumn.equalsIgnoreCase("INVALID_ANS_TIME") || sortColumn.equalsIgnoreCase("UNBLOCK_TIME") || sortColumn.equalsIgnoreCase("BLOCKED_DURING")) {
				sortTable = "SSPUserPropertyMap";
			}
			// Boolean.valueOf is true only for "true" in any case, so any other value sorts
			// descending.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(sortTable, sortColumn), Boolean.valueOf(ascending).booleanValue()));

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(selectQuery, connection);

			// Every matching row is read and filtered in memory before paging, so TOTALCOUNT
			// counts the rows that survive these filters, not the raw query result.
			while (dataSet.next()) {

				JSONObject hash = new JSONObject();
				// For a specific domain, the user's policy is worked out again from the DN and all
				// group memberships. The row is kept only if that check reports status true with
				// the requested policy id, so users governed by another policy are dropped. For
				// all policies and local users, hash stays empty and the other OR terms keep the
				// row.
				if (!domainName.equals("AllPolicies") && !isLocalUserDomain) {

					String userDN  = ((String) dataSet.getValue("DN_STRING")).toLowerCase();
					String userGuid = dataSet.getString("OBJECT_GUID");
					String primaryGroupId = dataSet.getString("PRIMARY_GROUP_ID");
					ArrayList groupsDN = GroupUtil.getAllGroupsOfUser(domainName, userGuid, primaryGroupId);
					hash = PolicyHandler.checkUserPermission(domainName, userDN, groupsDN);
				}

				if ((hash.optBoolean("status")) && (Long.valueOf(hash.optLong("policyId")).equals(policyId))
						|| domainName.equals("AllPolicies")
						|| isLocalUserDomain) {

					JSONObject blockUsersDetails = new JSONObject();
					Long invalidAnsTime = (Long) dataSet.getValue("INVALID_ANS_TIME");
					// A stored UNBLOCK_TIME of 0 is derived: for all policies it becomes -1, shown
					// as "-" and always kept; otherwise it is INVALID_ANS_TIME plus the duration.
					// For example, 1,000,000 ms with a 30-minute duration gives 1,000,000 +
					// 1,800,000 = 2,800,000. For local users the duration is 0, so the result
					// equals INVALID_ANS_TIME.
					Long unBlockTime = dataSet.getLong("UNBLOCK_TIME");
					if(unBlockTime == 0) {
						if(domainName.equals("AllPolicies")) {
							unBlockTime = -1l;
						}else {
							unBlockTime = invalidAnsTime + (blockDuration * 60 * 1000);
						}
					}
					// Rows whose unblock time has already passed are skipped; with a current time
					// of 3,000,000 the example above is dropped.
					if (!((unBlockTime == -1l) || (unBlockTime > currentTime))) {
						continue;
					}
					// Both times are formatted for the viewer's login id and the supplied locale.
					String invalidAnsTimeFormat = requestObject != null ? TimeZoneUtil.getTimeInCustomFormat(invalidAnsTime, loginId, locale) : TimeZoneUtil.getTimeInCustomFormat(invalidAnsTime, 1L, locale);
					String unBlockTimeFormat = unBlockTime != -1L ? requestObject != null ? TimeZoneUtil.getTimeInCustomFormat(unBlockTime, loginId, locale) : TimeZoneUtil.getTimeInCustomFormat(unBlockTime, 1L, locale) : "-";

					blockUsersDetails.put("UNBLOCK_TIME", unBlockTimeFormat);
					blockUsersDetails.put("NAME", dataSet.getValue("NAME"));
					blockUsersDetails.put("IS_SELECTED", false);
					blockUsersDetails.put("INVALID_ANS_TIME", invalidAnsTimeFormat);
					Integer blockedDuringBitValue = (Integer) dataSet.getValue("BLOCKED_DURING");
					// A null bit value, or one that matches neither the password-authentication
					// nor the enrollment bit, is labelled as an MFA failure.
					String blockedDuring = blockedDuringBitValue == null ? "adssp.general.mfa_failure" : blockedDuringBitValue.equals(MFAConstants.BlockingModule.PASSWORD_AUTHENTICATION.getBitValue()) ? "adssp.configuration.mfa.endpoint.vpn_mfa.arch_diag.label.primary_auth" : blockedDuringBitValue.equals(MFAConstants.BlockingModule.ENROLLMENT.getBitValue()) ? "adssp.configuration.module.enrollment" : "adssp.general.mfa_failure";//No I18N
					blockUsersDetails.put("BLOCKED_DURING", blockedDuring);
					// The login id is the row key used for selection tracking; unblockUser later
					// matches the ids it receives against AaaLogin.LOGIN_ID.
					blockUsersDetails.put("UNIQUE_MAPPING_ID", (Long) dataSet.getValue("LOGIN_ID"));

					String userDomainName = (String)dataSet.getValue("DOMAINNAME");
					ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

					// Rows from the built-in authentication domain get a localized display name,
					// keep the raw name in DOMAIN_NAME_SERVER, and set the flags that
					// getBlockedUsersData uses to decide UNBLOCK_FIELD.
					if(userDomainName.equals("ADSelfService Plus Authentication")){
						blockUsersDetails.put("DOMAIN_NAME", rb.getString("adssp.common.text.adssp_authentication"));//No I18N
						blockUsersDetails.put("DOMAIN_NAME_SERVER", "ADSelfService Plus Authentication");//No I18N
						blockedUsersData.put("IS_ADSSP_DOMAIN", true);//No I18N
						if(dataSet.getValue("NAME").equals(TechnicianUtil.getDefaultAdminName())){
							blockUsersDetails.put("IS_ADSSP_DEFAULT_ADMIN", true);
							blockedUsersData.put("IS_DEFAULT_ADMIN_IN_RESULT", true);
						}
					}
					else if(CommonUtil.isLocalUserDomain(userDomainName)){
						blockUsersDetails.put("DOMAIN_NAME", rb.getString("adssp.common.text.adssp.local_user_authentication"));
					}
					else{
						blockUsersDetails.put("DOMAIN_NAME", userDomainName);
					}

					// Check for technician user is in list.
					if (((Long) dataSet.getValue("LOGIN_ID")).equals(loginId)) {
						blockedUsersData.put("LOGGED_ON_USER_NAME", dataSet.getValue("NAME"));
						blockedUsersData.put("IS_TECHNICIAN_IN_RESULT", true);//No I18N
					}
					blockUserslist.add(blockUsersDetails);
				}
			}

			Integer count = blockUserslist.size();
			ArrayList blockedUsersArrList = new ArrayList();
			// i starts at startIndex - 1 and stops after numOfObjects rows or at the end of the
			// list; FROM_INDEX 26 with RANGE 25 copies list positions 25 through 49.
			for (int i = startIndex - 1; (i < blockUserslist.size()) && (i - (startIndex - 1) < numOfObjects); i++) {
				blockedUsersArrList.add(blockUserslist.get(i));
			}

			blockedUsersData.put("RESULTLIST", blockedUsersArrList);
			blockedUsersData.put("TOTALCOUNT", count);
		} catch (Exception e) {
			// After a logged failure, the returned object may lack RESULTLIST and TOTALCOUNT.
			logger.log(Level.INFO, "Blocked user report generation Error"   + e.getMessage() );
		} finally{
			// Each close has its own try, so a failure closing the connection does not skip
			// closing the data set.
			try {
				if (connection != null)
					connection.close();
			} catch (SQLException se) {
				se.printStackTrace();
			}
			try {
				if (dataSet != null)
					dataSet.close();
			} catch (SQLException se) {
				se.printStackTrace();
			}
		}
		return blockedUsersData;
	}

	/**
	 * This method is to get criteria for report filters
	 * @return criteria
	 */
	private static Criteria getFilterCriteria(Criteria crit, JSONArray filterArray) {

		// Filters are folded left to right into one sub-criteria, which is then ANDed with the
		// base criteria. If any filter throws, the loop stops before crit is changed, so all
		// filters are dropped and the base criteria is returned.
		try {
			Criteria subCriteria = null;
			for (int i = 0; i < filterArray.length(); i++) {

				JSONObject eachFilter = filterArray.getJSONObject(i);
				// Each filter's FILTER_CONDITION joins it to the criteria built so far; the first
				// filter's condition is never read.
				subCriteria = getFilterSubQueryCriteria(eachFilter, subCriteria);
			}
			if (subCriteria != null) {
				crit = crit.and(subCriteria);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Blocked user report generation error in getFilterCriteria" + e.getMessage());
		}
		return crit;
	}

	/**
	 * This method is to get criteria for each filter
	 * @return criteria
	 */
	private static Criteria getFilterSubQueryCriteria(JSONObject filter, Criteria criteria) {

		Criteria subCriteria = null;
		// A missing QUERY_CONSTANT reads as 0. A filter with an empty column name or an empty
		// trimmed value leaves the incoming criteria unchanged.
		String filterColumnName = filter.optString("COLUMN_NAME");
		Integer filterCriteria = filter.optInt("QUERY_CONSTANT");
		String filterValue = filter.optString("FILTER_VALUE").trim();
		String filterCondition = filter.optString("FILTER_CONDITION");

		if (!filterColumnName.equals("") && !filterValue.equals("") && !(filterCriteria.equals(""))) {

			if(filterColumnName.equalsIgnoreCase("BLOCKED_DURING")){
				// Bit filter: a set bit gives a non-zero AND result, so the comparison against 0 is inverted
				Integer alterFilterCriteria = filterCriteria.equals(1) ? 0 : 1;
				// The column value is bitwise ANDed with the filter value, so a row matches on
				// whether that bit is set, whatever its other bits are.
				Column andOperatorColumn = Column.createFunction("AND_OPERATOR",new Object[]{Column.getColumn("SSPUserPropertyMap",filterColumnName),filterValue});//No I18N
				andOperatorColumn.setType(-5);
				subCriteria = new Criteria(andOperatorColumn, 0, alterFilterCriteria);

				// Rows with a null BLOCKED_DURING, which the report labels as MFA failure, are
				// ORed in for the MFA bit with QUERY_CONSTANT 0 and for the password or enrollment
				// bit with QUERY_CONSTANT 1. A non-numeric FILTER_VALUE throws here, and
				// getFilterCriteria then drops all filters.
				if(filterCriteria.equals(0) && (Integer.valueOf(filterValue).equals(MFAConstants.MFA_BITVALUE))){
					subCriteria = subCriteria.or(new Criteria(new Column("SSPUserPropertyMap",filterColumnName), null, filterCriteria));
				}else if(filterCriteria.equals(1) && (Integer.valueOf(filterValue).equals(MFAConstants.BlockingModule.PASSWORD_AUTHENTICATION.getBitValue()) || Integer.valueOf(filterValue).equals(MFAConstants.BlockingModule.ENROLLMENT.getBitValue()))){
					subCriteria = subCriteria.or((new Criteria(new Column("SSPUserPropertyMap",filterColumnName), null, 0)));
				}
			}else{
				// NAME is read from AaaLogin and every other column from SSPUserPropertyMap,
				// comparing the raw value with the given QUERY_CONSTANT.
				subCriteria = new Criteria(new Column(filterColumnName.equalsIgnoreCase("NAME") ? "AaaLogin" : "SSPUserPropertyMap", filterColumnName), filterValue, filterCriteria);
			}
			if (criteria == null) {
				criteria = subCriteria;
			} else {
				// "0" combines with AND and any other number with OR; a missing or non-numeric
				// condition throws, which drops all filters.
				if (Integer.parseInt(filterCondition) == 0) {
					criteria = criteria.and(subCriteria);
				} else {
					criteria = criteria.or(subCriteria);
				}
			}
		}
		return criteria;
	}

	/**
	 * This method gives number of blocked user in the list.
	 * @return Integer
	 */
	public static Integer getBlockUserCount(Criteria criteria) {

		// Counts the joined login and property rows that match the caller's criteria; returns 0
		// when no row comes back or the query throws.
		Integer count = 0;
		Connection connection = null;
		DataSet countDataSet = null;
		try {
			SelectQueryImpl countSelectQuery = new SelectQueryImpl(new Table("AaaLogin"));
			Join join = new Join(new Table("AaaLogin"), new Table("SSPUserPropertyMap"), new String[] { "LOGIN_ID" }, new String[] { "USER_LOGIN_ID" }, 2);
			countSelectQuery.addJoin(join);
			countSelectQuery.setCriteria(criteria);

			Column column = Column.getColumn(null, "*").count();
			countSelectQuery.addSelectColumn(column);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			countDataSet = relAPI.executeQuery(countSelectQuery, connection);
			while (countDataSet.next()) {
				count = (Integer)countDataSet.getValue(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}
			if (countDataSet != null) {
				try {
					countDataSet.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}
		}
		return count;
	}

	/**
	 * This method is to unblock user.
	 */
	public static void unblockUser(String[] userUniqueIds, String domainName, Long loggedOnLoginId, JSONObject request){

		try{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			// The ids are matched against LOGIN_ID and limited to the same domain set the
			// all-policies report uses. The domainName argument is used only for the bulk audit
			// log, not to filter users.
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), userUniqueIds, 8);
			List<String> domainLists = new ArrayList<String>();
			domainLists= DomainHandler.getAllowedDomainList(loggedOnLoginId);
			boolean isADSSPUser = ADSSPRoleHandler.isADSSPUser(loggedOnLoginId);
			if(isADSSPUser){
				domainLists.add("ADSelfService Plus Authentication");
			}
			if(ADSSPRoleHandler.isLocalUserPermissionEnabled()){
				domainLists.add("localusers.domain");
			}
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainLists.toArray(), 8));

			// Adds a condition on LOGIN_ID against the logged-on user's id and the default admin's
			// id.
			criteria = criteria.and(Column.getColumn("AaaLogin", "LOGIN_ID"), new Long[]{loggedOnLoginId, TechnicianUtil.getDefaultAdminLoginId()}, 9, false);
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
			Join join = new Join(new Table("AaaLogin"), new Table("SSPUserPropertyMap"), new String[] { "LOGIN_ID" }, new String[] { "USER_LOGIN_ID" }, 2);
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "BLOCKING_STATUS"));
			selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "INVALID_ANS_COUNT"));
			selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "INVALID_ANS_TIME"));
			selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "UNBLOCK_TIME"));

			selectQuery.addJoin(join);
			selectQuery.setCriteria(criteria);

			DataObject dobj = CommonUtil.getPersistence().get(selectQuery);

			List<Map<String, String>> unblockedUsers = new ArrayList<Map<String, String>>();
			List<String> userList = new ArrayList<String>();

			if(!dobj.isEmpty()){
				// Property rows and login rows are walked in step, so each property row is paired
				// with the next login row; this relies on both iterators yielding matching rows in
				// the same order and number.
				Iterator it = dobj.getRows("SSPUserPropertyMap");
				Iterator loginIterator = dobj.getRows("AaaLogin");
				while(it.hasNext()){
					Row r = (Row)it.next();
					Row loginDetails=(Row)loginIterator.next();
					// The stored unblock time is read before it is reset so that the audit records
					// the original value.
					Long unblockTime = (Long)r.get(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.UNBLOCK_TIME.getName());
					// Setting BLOCKING_STATUS to 0 removes the user from the report query; the
					// module and unblock time are cleared as well.
					r.set("BLOCKING_STATUS", 0);
					r.set("BLOCKED_DURING",null);
					r.set("UNBLOCK_TIME", 0);
					dobj.updateRow(r);

					HashMap<String, String> userDetails = new HashMap<>();
					userDetails.put(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.NAME.getName(),String.valueOf(loginDetails.get("NAME")));
					userDetails.put(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.DOMAIN_NAME.getName(),String.valueOf(loginDetails.get("DOMAINNAME")));
					userDetails.put(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.UNBLOCK_TIME.getName(),String.valueOf(unblockTime));
					userDetails.put("INVALID_ANS_TIME", String.valueOf(r.get("INVALID_ANS_TIME")));
					userList.add(String.valueOf(loginDetails.get("NAME")));

					unblockedUsers.add(userDetails);
				}
				// All changed rows are written in one update after the loop; the audit and the
				// notifications run only if that update succeeds.
				CommonUtil.getPersistence().update(dobj);
				Credential userCredential = AuthUtil.getUserCredential();
				// The audit names the acting user as "login (domain)", while notifications receive
				// only the login name.
				String technician = userCredential.getLoginName()+ " ("+userCredential.getDomainName()+")";
				//Adding audit for unblocked users
				AuditAPI.getInstance().addUserUnblockedAudit(technician,unblockedUsers);
				//Sending notification mail to unblocked user

				for(int i=0;i<unblockedUsers.size();i++){

					Map<String, String> curUser = unblockedUsers.get(i);
					String userDomainName = curUser.get(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.DOMAIN_NAME.getName());
					// The login id is looked up again from name and domain to find the user's
					// policy; local users always use the local-user policy.
					Long userLoginId = ADSSPUserHandler.getLoginId(curUser.get(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.NAME.getName()), curUser.get(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.DOMAIN_NAME.getName()));
					Long policyId = CommonUtil.isLocalUserDomain(userDomainName) ? PolicyHandler.getLocalUserPolicyID() : PolicyHandler.getPolicyId(userLoginId);

					sendUnBlockedUserNotification(policyId, curUser.get(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.NAME.getName()), userDomainName, userCredential.getLoginName(),request);
				}
			}
			// The bulk log is sent even when no rows matched, in which case the user list renders
			// as "[]"; otherwise it renders like "[u1, u2]".
			JSONObject jsonLog = AuditAPI.getInstance().setBulkAuditProps(domainName, userList.toString(), "adssp.admin.policies.policy_config.aidv_user_blcoked", System.currentTimeMillis());
           	jsonLog.put("STATUS",rb.getString("audit.action.user_unblocked"));
           	LogForwarderAPI.getInstance().sendMessage(jsonLog);

		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Method to notify user about the unblocking
	 */
	public static void sendUnBlockedUserNotification(Long policyId, String loginName, String domainName ,String technician,JSONObject request){

		try {

			// Collects the placeholder values passed to the notification templates: time,
			// requester host and IP, access URL and acting user.
			Hashtable keyPairValue = new Hashtable();
			keyPairValue.put("dateTime",TimeZoneUtil.getPresentDateTime(request, null));

			String ipAddress = request.optString("IP_ADDRESS", null);
			// Host and IP are resolved from IP_ADDRESS in the request JSON, which may be absent.
			JSONObject result = CommonUtil.getHostDetails(request, ipAddress);
			keyPairValue.put("hostName",result.get("host"));
			keyPairValue.put("ipAddress",result.get("ip"));
			keyPairValue.put("accessURL",AccessURLHandler.getAccessURL());
			keyPairValue.put("technicianName",technician);


			ResourceBundleMgr.getInstance().getBundle(request);
			// Sends a fixed list of three notification ids for the user's policy.
			ArrayList nIds = new ArrayList();
			nIds.add(37L);
	 		nIds.add(38L);
	 		nIds.add(39L);
			PolicyNotifications.sendNotification(domainName, loginName, policyId, nIds, keyPairValue);

			// Writes and forwards a per-user audit entry carrying the same IP and host used in the
			// notification.
			JSONObject jsonLog = AuditAPI.getInstance().setAuditProps(loginName, domainName, System.currentTimeMillis(), "adssp.notification.actio.unblock_user",(String)result.get("ip"),(String) result.get("host"),"", "adssp.reports.audit_report.user_attempts.error.user_unblocked");
           	LogForwarderAPI.getInstance().sendMessage(jsonLog);

		} catch(Exception e) {
			// Failures are only logged, so a failed notification for one user does not stop
			// unblockUser from notifying the remaining users.
			logger.log(Level.INFO,"Exception in sendUnBlockedUserNotification: "+ e.getMessage());
		}
	}

	/**
	 * Builds one column definition per entry of BLOCKED_USER_COLUMNS from the parallel arrays.
	 * Index 0 yields ATTRIB_ID 1101, NAME, searchable, not filterable and sortable; index 4 yields
	 * 1105, BLOCKED_DURING, filterable and not sortable.
	 */
	private static JSONArray getServerColumnList(String reportId) throws JSONException {

		JSONArray columnList = new JSONArray();
		for(int i=0; i<BLOCKED_USER_COLUMNS.length; i++){

			JSONObject columnObj = new JSONObject();
			columnObj.put("ATTRIB_ID", BLOCKED_USER_COLUMNS_ID[i]);
			columnObj.put("ATTRIB_DISP_NAME", BLOCKED_USER_COLUMNS_DISP[i]);
			columnObj.put("ATTRIB_COLUMN_NAME", BLOCKED_USER_COLUMNS[i]);
			columnObj.put("COLUMN_TYPE", BLOCKED_USER_FILTER_COLUMNS_TYPES[i]);
			columnObj.put("SHOW_SEARCH", Arrays.asList(BLOCKED_USER_SEARCH_COLUMNS).contains(BLOCKED_USER_COLUMNS[i]));
			columnObj.put("IS_FILTER_COLUMN", Arrays.asList(BLOCKED_USER_FILTER_COLUMNS).contains(BLOCKED_USER_COLUMNS[i]));
			columnObj.put("IS_SORTABLE", BLOCKED_USER_SORT_COLUMNS[i]);
			columnObj.put("IS_VISIBLE", BLOCKED_USER_VISIBLE_COLUMNS[i]);

			columnList.put(columnObj);
		}

		return columnList;
	}
}
