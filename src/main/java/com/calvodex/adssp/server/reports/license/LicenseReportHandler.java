/*
 * Builds the licensed-users report and carries out its bulk actions: removing licenses, resetting
 * disclaimer acceptance and listing the users picked in the session. getLicensedUsersData
 * dispatches on the ACTION field, and its default path runs getUsersData. That method chooses
 * between an AaaLogin-based query (getADSSPUsersList with getADSSPUsersCount) for non-AD domains
 * and a domain-users-table query (getUsers with getUsersCount) for AD domains. Both query paths
 * share getLicenseComponentTableJoin and getLicenseComponentCriteria, which change shape on
 * whether the licensed product version is at least 6.0. The session attribute SELECTED_USERS
 * carries the user names chosen in the UI between calls; the action methods read it and then
 * replace it with an empty list.
 */
package com.calvodex.adssp.server.reports.license;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.LicensedUsersHandler;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.mfa.endpoint.OfflineMFAHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.helpdesk.TechnicianHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.reports.enrollment.EnrolledUsersReportUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.net.URLDecoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class holds no per-request state of its own, so each call takes
 * its inputs from the HTTP request, the JSON request body and attributes of the HTTP session.
 */
public class LicenseReportHandler
{
	private static Logger logger = Logger.getLogger(LicenseReportHandler.class.getName());

	/**
	 * Attribute keys written into each AD report row by getUsers. REGISTRATION_STATUS,
	 * DISCLAIMER_STATUS and EMFA_LICENSE_STATUS are computed from joined tables; every other entry
	 * is selected as a column of the domain users table under the same name.
	 */
	public static String[] attrList = {"SAM_ACCOUNT_NAME","DISPLAY_NAME","OU_NAME","EMFA_LICENSE_STATUS","REGISTRATION_STATUS","DISCLAIMER_STATUS"};
	
	/**
	 * Passed as the attribute list on the non-AD path of getUsersData.
	 */
	public static String[] attrListForADSSPDomain = {"NAME"};
	
	/**
	 * The LICENSED_USERS ID, name, display, type, visibility and sort arrays are parallel: index i
	 * of each describes one AD report column, and getServerColumnList walks them by index. An
	 * entry added to one must be added at the same position in all of them. The SEARCH and FILTER
	 * arrays are membership lists checked with contains, not parallel arrays.
	 */
	public static final int[] LICENSED_USERS_COLUMNS_ID = {1101,1102,1103,1104,1105,1106};
	public static final String[] LICENSED_USERS_COLUMNS = {"SAM_ACCOUNT_NAME","DISPLAY_NAME","OU_NAME","EMFA_LICENSE_STATUS","REGISTRATION_STATUS","DISCLAIMER_STATUS"};
	/**
	 * Entries are resource bundle keys, not display text.
	 */
	public static final String[] LICENSED_USERS_COLUMNS_DISPLAY = {"adssp.reports.common.text.sam_name","adssp.reports.common.text.display_name_txt","adssp.common.text.ou_name","adssp.reports.lincensedUsers.table_emfa_license_status","adssp.reports.audit.licensedusers.table_enroll_status","adssp.reports.lincensedUsers.table_Disclaimer_status"};
	/**
	 * Built from LICENSED_USERS_COLUMNS by index, so reordering that array changes which columns
	 * are searchable and filterable. Today the account name, display name and OU are searchable,
	 * and the account name and OU are filterable.
	 */
	public static final String[] LICENSED_USERS_SEARCH_COLUMNS = {LICENSED_USERS_COLUMNS[0],LICENSED_USERS_COLUMNS[1],LICENSED_USERS_COLUMNS[2]};
	public static final String[] LICENSED_USERS_FILTER_COLUMNS = {LICENSED_USERS_COLUMNS[0],LICENSED_USERS_COLUMNS[2]};
	public static final int[] LICENSED_USERS_FILTER_COLUMNS_TYPES = {1, 1, 1, 1, 1, 1};
	public static final boolean[] LICENSED_USERS_VISIBLE_COLUMNS = {true, true, true, true, true, true};
	public static final boolean[] LICENSED_USERS_SORT_COLUMNS = {true, true, true, true, true, true};
	
	/**
	 * Column set for the ADSSP domain, where only NAME is sortable; it shares IDs 1201 and 1202
	 * with the local user set below.
	 */
	public static final int[] SSP_LICENSED_USERS_COLUMNS_ID = {1201,1202};
	public static final String[] SSP_LICENSED_USERS_COLUMNS = {"NAME","REGISTRATION_STATUS"};
	public static final String[] SSP_LICENSED_USERS_COLUMNS_DISPLAY = {"adssp.configuration.tech_name","adssp.reports.audit.licensedusers.table_enroll_status"};
	public static final String[] SSP_LICENSED_USERS_SEARCH_COLUMNS = {SSP_LICENSED_USERS_COLUMNS[0]};
	public static final String[] SSP_LICENSED_USERS_FILTER_COLUMNS = {SSP_LICENSED_USERS_COLUMNS[0]};
	public static final int[] SSP_LICENSED_USERS_FILTER_COLUMNS_TYPES = {1, 1};
	public static final boolean[] SSP_LICENSED_USERS_VISIBLE_COLUMNS = {true,true};
	public static final boolean[] SSP_LICENSED_USERS_SORT_COLUMNS = {true,false};
	
	/**
	 * Column set for the local user domain. It reuses 1104, the ID of EMFA_LICENSE_STATUS in the
	 * AD set, so a sort request by that ID resolves to the same column name in both sets.
	 */
	public static final int[] LICENSED_LOCAL_USERS_COLUMNS_ID = {1201,1202,1104};
	public static final String[] LICENSED_LOCAL_USERS_COLUMNS = {"NAME","REGISTRATION_STATUS","EMFA_LICENSE_STATUS"};
	public static final String[] LICENSED_LOCAL_USERS_COLUMNS_DISPLAY = {"adssp.configuration.tech_name","adssp.reports.audit.licensedusers.table_enroll_status","adssp.reports.lincensedUsers.table_emfa_license_status"};
	public static final String[] LICENSED_LOCAL_USERS_SEARCH_COLUMNS = {LICENSED_LOCAL_USERS_COLUMNS[0]};
	public static final String[] LICENSED_LOCAL_USERS_FILTER_COLUMNS = {LICENSED_LOCAL_USERS_COLUMNS[0]};
	public static final int[] LICENSED_LOCAL_USERS_FILTER_COLUMNS_TYPES = {1, 1, 1};
	public static final boolean[] LICENSED_LOCAL_USERS_VISIBLE_COLUMNS = {true,true,true};
	public static final boolean[] LICENSED_LOCAL_USERS_SORT_COLUMNS = {true,false,false};
	
	
	/**
	 * Filter options sent to the client. CLIENT_VALUE is a resource key for the label, and
	 * SERVER_VALUE comes back as LICENSE_USER_TYPE. The query methods compare it
	 * case-insensitively with ENROLLED, NOT_ENROLLED, "Technician" and the two consumed constants.
	 * The value "all" matches none of them and adds no filter of its own. The keys are unquoted,
	 * which org.json accepts when parsing.
	 */
	public static final String LICENSED_USER_TYPE = "[{CLIENT_VALUE:\"adssp.common.text.all\",SERVER_VALUE:\"all\"},{CLIENT_VALUE:\"adssp.common.text.enrolled_users\",SERVER_VALUE:\"Enrolled\"},{CLIENT_VALUE:\"adssp.reports.audit.licensedusers.text_not_enrolled_users\",SERVER_VALUE:\"Not-Enrolled\"},{CLIENT_VALUE:\"adssp.admin.general.technicianconfiguration\",SERVER_VALUE:\"Technician\"},{CLIENT_VALUE:\"adssp.reports.audit.licensedusers.text_domain_user_license_consumed\",SERVER_VALUE:\"SSPR-License-Consumed\"},{CLIENT_VALUE:\"adssp.reports.audit.licensedusers.text_emfa_license_consumed\",SERVER_VALUE:\"EMFA-License-Consumed\"}]";
	/**
	 * Subset for non-AD domains, without the Technician and license-consumed options.
	 */
	public static final String SSP_LICENSED_USER_TYPE = "[{CLIENT_VALUE:\"adssp.common.text.all\",SERVER_VALUE:\"all\"},{CLIENT_VALUE:\"adssp.common.text.enrolled_users\",SERVER_VALUE:\"Enrolled\"},{CLIENT_VALUE:\"adssp.reports.audit.licensedusers.text_not_enrolled_users\",SERVER_VALUE:\"Not-Enrolled\"}]"; 
	/**
	 * Options for SELECTED_LICENSE_REMOVAL_TYPE. deleteLicensedUsers compares the chosen
	 * SERVER_VALUE with the LICENSE_COMPONENT names SSPR and ENDPOINT_MFA. ALL_LICENSE matches
	 * neither and so takes the branch that deletes the login rows outright. OLD_LICENSE_TYPE omits
	 * SSPR, and LOCAL_USER_LICENSE_TYPE offers only ALL_LICENSE.
	 */
	public static final String LICENSE_TYPE= "[{SERVER_VALUE: \"ALL_LICENSE\" , CLIENT_VALUE : \"adssp.reports.license.product_license_type\"}, {SERVER_VALUE: \"SSPR\" , CLIENT_VALUE : \"adssp.reports.license.sspr_license_type\"}, {SERVER_VALUE: \"ENDPOINT_MFA\" , CLIENT_VALUE : \"adssp.reports.license.emfa_license_type\"}]";
	public static final String LOCAL_USER_LICENSE_TYPE= "[{SERVER_VALUE: \"ALL_LICENSE\" , CLIENT_VALUE : \"adssp.reports.license.product_license_type\"}]";
	public static final String OLD_LICENSE_TYPE= "[{SERVER_VALUE: \"ALL_LICENSE\" , CLIENT_VALUE : \"adssp.reports.license.product_license_type\"}, {SERVER_VALUE: \"ENDPOINT_MFA\" , CLIENT_VALUE : \"adssp.reports.license.emfa_license_type\"}]";
	/**
	 * These values must stay equal to the SERVER_VALUE strings in the filter JSON above, since the
	 * query methods compare the two.
	 */
	public static final String EMFA_LICENSE_CONSUMED = "EMFA-License-Consumed";
	public static final String SSPR_LICENSE_CONSUMED = "SSPR-License-Consumed";
	public static final String ENROLLED = "Enrolled";
	public static final String NOT_ENROLLED = "Not-Enrolled";
	/**
	 * Handles the licensed users report actions and fetches the paginated report data
	 * 
	 * @param request
	 * @param requestObj
	 * @param export
	 * @return
	 */
	public static JSONObject getLicensedUsersData(HttpServletRequest request, JSONObject requestObj, boolean export)
	{
		// Only the first matching branch runs. IS_INITIALIZE clears the selection and then still
		// builds the report, while the three ACTION values return early with their own result and
		// skip the report. optString gives an empty string for a missing ACTION, so an absent
		// action falls through to the report. Any exception is logged, and the partly filled
		// resultData is returned rather than thrown.
		HttpSession session = request.getSession();
		JSONObject resultData = new JSONObject();
		try
		{
			String generateAction= requestObj.optString("ACTION");
			String isInitialize = requestObj.optString("IS_INITIALIZE","false");
			Credential cred = AuthUtil.getUserCredential();
			Long loggedOnUserId = cred.getUserId();
			String loggedOnUserName = cred.getLoginName();
			String loggedOnDomainName = cred.getDomainName();
			// The logged-on domain and name are stored in requestObj so that deleteLicensedUsers,
			// which receives the same object, can keep the caller from removing their own license.
			requestObj.put("loggedOnDomainName", loggedOnDomainName);
			requestObj.put("loggedOnUserName", loggedOnUserName);
			
			boolean isLocalUserDomain=CommonUtil.isLocalUserDomain(request.getParameter("DOMAIN_NAME"));
			boolean isADSSPUser = ADSSPRoleHandler.isADSSPUser(loggedOnUserId);
			// For an ADSSP user, LOGGED_ON_USER_NAME is returned empty. The local variable is
			// cleared only after it has been copied into requestObj, so the self-exclusion in
			// deleteLicensedUsers still sees the real name.
			if(isADSSPUser)
			{
				requestObj.put("addSSPDomain", true);
				loggedOnUserName = "";
			}
			if (ADSSPRoleHandler.isLocalUserPermissionEnabled((ArrayList<String>) session.getAttribute("ROLES"))) {
				requestObj.put("addLocalUserDomain", true);
			}
			ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
			if(isInitialize.equalsIgnoreCase("true"))
			{
				// A fresh empty list replaces any selection left from earlier pages. The action
				// methods cast this attribute and call list methods on it, so it must always hold
				// an ArrayList.
				session.setAttribute("SELECTED_USERS", new ArrayList<String>());
			}
			/*
			 * Fetch selected User list starts
			 */
			else if((generateAction!=null&&generateAction.equalsIgnoreCase("getLicensedUsersSelectedList"))||generateAction.equalsIgnoreCase("getUserDisclaimerAcceptedList"))
			{
				// The disclaimer-only variant applies only to directory domains; for a local user
				// domain the selection is listed from AaaLogin with no disclaimer check. An empty
				// result is returned as an eSTATUS resource key, not as an empty array.
				boolean getUserDisclaimerAcceptedList = generateAction.equalsIgnoreCase("getUserDisclaimerAcceptedList") ;
				JSONArray selectedUsersDataArray = new JSONArray();
				if (isLocalUserDomain) {
					selectedUsersDataArray = getLicensedLocalUsersSelectedList(request, requestObj);
				} else {
					selectedUsersDataArray = getLicensedUsersSelectedList(request, getUserDisclaimerAcceptedList);
				}
				if(selectedUsersDataArray.length() == 0)
				{
					resultData.put("eSTATUS", "adssp.reports.licensedusers.alert_select_user_cannot_reset");
					return resultData;
				}
				resultData.put("SELECTED_LICENSED_USERS", selectedUsersDataArray);
				resultData.put("SELECTED_LICENSED_USERS_COUNT" ,selectedUsersDataArray.length()) ;
				return resultData;
			}
			/*
			 * Disclaimer status reset starts
			 */
			else if(generateAction!=null&&generateAction.equalsIgnoreCase("resetDisclaimerStatus"))
			{
				resultData = resetDisclaimerStatus(request,requestObj);
				return resultData ;
			}
			/*
			* ResetLicense starts
			*/
			else if(generateAction!=null&&generateAction.equalsIgnoreCase("deleteLicensedUsers"))
			{
				resultData = deleteLicensedUsers(request,requestObj);
				return resultData ;
			}	
			//LicensedUsers Report
			getUsersData(request, requestObj, resultData , export);
			
			//reset Selected Users
			ReportUtil.updateSelectedList(request, resultData);
			
			//Selected Users code
			int selectedObjectCount = ReportUtil.getSelectedObjCount(request, resultData);
			// The report is built first and the selection is then reconciled by
			// ReportUtil.updateSelectedList before it is counted, so SELECTED_USERS_COUNT reflects
			// the updated selection.
			resultData.put("SELECTED_USERS_COUNT" , selectedObjectCount) ;
			
			// Versions below 6.0 always get OLD_LICENSE_TYPE, because that test comes first. From
			// 6.0 on, the local user domain gets only ALL_LICENSE and other domains get all three
			// types. Example: version 6.5 with the local user domain yields
			// LOCAL_USER_LICENSE_TYPE.
			boolean isOldLicense = LicenseManager.getInstance().getLicenseProductVersion(null) < 6.0;
			
			resultData.put("LICENSE_USER_REMOVAL_TYPE_FILTER",new JSONArray(isOldLicense ? OLD_LICENSE_TYPE : isLocalUserDomain ? LOCAL_USER_LICENSE_TYPE : LICENSE_TYPE));
			
			// Non-AD domains get the three-option filter, which has no Technician or
			// consumed-license entries.
			if(CommonUtil.isNonADDomain(request.getParameter("DOMAIN_NAME"))) {
				resultData.put("LICENSE_USER_TYPE_FILTER" , new JSONArray(SSP_LICENSED_USER_TYPE));
			}
			else {
				resultData.put("LICENSE_USER_TYPE_FILTER" , new JSONArray(LICENSED_USER_TYPE));
			}
			
			
				// The echoed LICENSE_USER_TYPE is forced back to "all" when the request asks for
				// Technician or a consumed type but the domain is the ADSSP or local user domain.
				// Any other requested type is echoed unchanged. Example: "Technician" on the local
				// user domain is echoed as "all".
				if("Technician".equalsIgnoreCase(requestObj.optString("LICENSE_USER_TYPE")) || 
		                "EMFA-License-Consumed".equalsIgnoreCase(requestObj.optString("LICENSE_USER_TYPE")) || 
		                "SSPR-License-Consumed".equalsIgnoreCase(requestObj.optString("LICENSE_USER_TYPE"))) 
		            {
					    // Check if requested domain is neither ADSSP domain nor Local User domain
		                if (!CommonUtil.isADSSPDomain(requestObj.optString("DOMAIN_NAME", null)) && !CommonUtil.isLocalUserDomain(requestObj.optString("DOMAIN_NAME", null)))
		                {
		                	resultData.put("LICENSE_USER_TYPE", requestObj.optString("LICENSE_USER_TYPE", "all"));
		                }
		                else
		                {
		                	resultData.put("LICENSE_USER_TYPE", "all");
		                }
		            } 
		            else 
		            {
		                resultData.put("LICENSE_USER_TYPE", requestObj.optString("LICENSE_USER_TYPE", "all"));
		            }
			resultData.put("LOGGED_ON_USER_NAME", loggedOnUserName);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getLicensedUsersData method : ", e);
		}
		return resultData;
	}

	
	/**
	 * deleteLicensedUsers
	 * 
	 * @param request
	 * @param requestObj
	 * @return
	 */
	public static JSONObject deleteLicensedUsers(HttpServletRequest request,JSONObject requestObj) 
	{
		JSONObject resultData = new JSONObject();
		try {
			// The users to act on come from the session, not the request, so this action works on
			// whatever earlier calls stored in SELECTED_USERS.
			HttpSession session = request.getSession();
			ArrayList<String> selectedUsers = (ArrayList<String>) session.getAttribute("SELECTED_USERS");
			String domainName=requestObj.optString("DOMAIN_NAME", null);
			Boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
			// When the target domain is the caller's own, the caller's name is taken out of the
			// selection, so the logged-on user cannot remove their own license. domainName is
			// dereferenced here, so a request without DOMAIN_NAME throws, and the outer catch logs
			// it.
			if(domainName.equalsIgnoreCase(requestObj.optString("loggedOnDomainName")) && selectedUsers.contains(requestObj.optString("loggedOnUserName")))
			{
				selectedUsers.remove(requestObj.optString("loggedOnUserName"));
			}
			String[] usersToDelete ;
			try {
				// The session selection is reset before any batch runs, so it is used up even if a
				// batch later fails or is refused. The local list still holds the names for the
				// loop and for the audit message.
				session.setAttribute("SELECTED_USERS", new ArrayList<String>());
				session.setAttribute("REJECTED_USERS", new ArrayList<String>());
				int i=0;
				// Licenses are removed in batches of 200 users
				while(i<selectedUsers.size())
				{
					// Example: with 450 selected names the batches cover indices 0-199, 200-399
					// and 400-449. The success log reports 200, then 400, then 450, because max is
					// the end index of the batch, not its size.
					int max=Math.min(i+200, selectedUsers.size());
					usersToDelete = selectedUsers.subList(i, max).toArray(new String[0]);
					// Permission is checked per batch through ReportHandler.isAllowedToDelete. A
					// refusal returns access_denied at once, and batches processed before it stay
					// removed. With an empty selection the loop body never runs, and the method
					// goes straight to the success status and audit message.
					if(usersToDelete == null || usersToDelete.length == 0 || !ReportHandler.isAllowedToDelete(domainName,usersToDelete,request))
					{
						logger.log(Level.INFO, "No users to Delete");
						if(usersToDelete == null || usersToDelete.length == 0)
						{
							resultData.put("eSTATUS", "adssp.common.text.no_users_found");
							return resultData;
						}
						else
						{
							resultData.put("eSTATUS", "adssp.common.error.access_denied");
							return resultData;
						}
					}
					// A local user domain always takes the full-removal branch, whatever type was
					// requested. Only the exact LICENSE_COMPONENT names, compared
					// case-insensitively, pick a component branch. ALL_LICENSE, an empty string or
					// any other value falls to the final branch.
					String licenseType=!isLocalUserDomain ? requestObj.optString("SELECTED_LICENSE_REMOVAL_TYPE"):"all";
					if (licenseType != null && LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.name().equalsIgnoreCase(licenseType)) 
					{
						// Endpoint MFA removal turns off the users' ENDPOINT_MFA component rows,
						// clears stored MFA trust for the listed modes and disenrolls offline MFA
						// devices. The logins themselves are kept. From version 6.0 the SSO-apps
						// trust mode is cleared as well.
						deleteLicensedUsersForComponent(domainName,usersToDelete,LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId());
						Long[] modeIds = LicenseManager.getInstance().getLicenseProductVersion(null) >=6.0
							?new Long[] {MFAUtil.TRUST_MODE_SYSTEM_MFA,MFAUtil.TRUST_MODE_OWA_LOGIN, MFAUtil.TRUST_MODE_SSO_APPS_MFA}
		                    :new Long[] {MFAUtil.TRUST_MODE_SYSTEM_MFA,MFAUtil.TRUST_MODE_OWA_LOGIN};
						MFAUtil.clearMFATrustDetails(domainName, usersToDelete, true, modeIds);
	                    OfflineMFAHandler.disEnrollDevices(usersToDelete, domainName);
	                    logger.log(Level.INFO, "Successfully removed the licenses for the selected users :: License Type -" + licenseType + " domainName -" + domainName + " :: Users Count -" + usersToDelete.length);
					}
					else if(licenseType != null && LicenseComponentUtil.LICENSE_COMPONENT.SSPR.name().equalsIgnoreCase(licenseType)) 
					{
						// Only the SSPR component rows are turned off; MFA trust and devices are
						// left as they are.
						deleteLicensedUsersForComponent(domainName,usersToDelete,LicenseComponentUtil.LICENSE_COMPONENT.SSPR.getComponentId());
						logger.log(Level.INFO, "Successfully removed the licenses for the selected users :: License Type -" + licenseType + " domainName -" + domainName + " :: Users Count -" + usersToDelete.length);
					}
					else
					{
						// Full removal clears backup codes first, then deletes the AaaLogin rows,
						// then clears trust details through the overload that takes no mode list.
						MFAUtil.clearMFABackUpCodeDetails(domainName, usersToDelete);
						deleteLicensedUsers(domainName, usersToDelete);
						MFAUtil.clearMFATrustDetails(domainName, usersToDelete, true);
						logger.log(Level.INFO, "Successfully removed the licenses for the selected users :: License Type -" + licenseType + " :: domainName -" + domainName + " :: Users Count -" + usersToDelete.length);
					}
					logger.log(Level.INFO, "License removal success for "+max+" users");
					i=i+200;
				}
				// The success status and audit record are produced only after every batch
				// finishes, and the audit lists the whole selection minus any self-excluded name.
				// TIME is epoch milliseconds, and DATE_TIME is formatted by TimeZoneUtil for this
				// request.
				resultData.put("sSTATUS", "adssp.common.text.success_deleted");
				ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
				JSONObject jsonLog = new JSONObject();
				jsonLog.put("DOMAIN_NAME", domainName);
				jsonLog.put("USERS_LIST", selectedUsers.toString());
				jsonLog.put("ACTION_NAME", rb.getString("adssp.reports.license_rep.delete_licensed_user"));
				jsonLog.put("TIME", System.currentTimeMillis());
				jsonLog.put("DATE_TIME", TimeZoneUtil.getPresentDateTime(requestObj, null));
				jsonLog.put("STATUS", rb.getString("adssp.reports.license_rep.license.status_deleted"));
				LogForwarderAPI.getInstance().sendMessage(jsonLog);
			}
			catch(Exception e)
			{
				// An exception in any batch ends the loop here with no sSTATUS and no audit
				// record, so resultData can come back empty while earlier batches remain applied.
				logger.log(Level.SEVERE, "Exception while deleting users' license in batch", e);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception - deleteLicensedUsers method ", e);
		}
		return resultData;
	}
	
	/**
	 * resetDisclaimerStatus
	 * 
	 * @param request
	 * @param requestObj
	 * @return
	 */
	public static JSONObject resetDisclaimerStatus(HttpServletRequest request,JSONObject requestObj) 
	{
		// Copies the session selection, clears SELECTED_USERS and REJECTED_USERS, and resets
		// disclaimer acceptance for the copied names in DOMAIN_NAME. The success key and audit
		// message are produced even when the selection was empty. No self-exclusion is applied
		// here, unlike deleteLicensedUsers. If SELECTED_USERS was never set, the copy throws, and
		// only a log entry and an empty resultData result.
		JSONObject resultData = new JSONObject();
		try {
			ArrayList<String> tech = new ArrayList<String>();
			HttpSession session = request.getSession();
			ArrayList<String> selectedUsers = (ArrayList<String>) session.getAttribute("SELECTED_USERS");
			String[] usersToReset = selectedUsers.toArray(new String[tech.size()]);
			session.setAttribute("SELECTED_USERS", new ArrayList<String>());
			session.setAttribute("REJECTED_USERS", new ArrayList<String>());
			String domainName=requestObj.optString("DOMAIN_NAME", null);
			if(usersToReset.length == 0)
			{
				logger.log(Level.INFO, "No users to Delete");
			}
			else
			{
				UserUtil.resetUserDisclaimerStatus(usersToReset,domainName);
			}
			resultData.put("sSTATUS", "adssp.reports.licensedusers.success.statmsg");
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			JSONObject jsonLog = new JSONObject();
			jsonLog.put("DOMAIN_NAME", domainName);
			jsonLog.put("USERS_LIST", selectedUsers.toString());
			jsonLog.put("ACTION_NAME", rb.getString("adssp.reports.license_rep.delete_licensed_user"));
			jsonLog.put("TIME", System.currentTimeMillis());
			jsonLog.put("DATE_TIME", TimeZoneUtil.getPresentDateTime(requestObj, null));
			jsonLog.put("STATUS", rb.getString("adssp.reports.license_rep.license.status_deleted"));
			LogForwarderAPI.getInstance().sendMessage(jsonLog);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in resetDisclaimerStatus method ", e);
		}
		return resultData;
	}
	
	/**
	 * This method is used to fetch the already selected Users from user_data Table
	 * @param request
	 * @param getUserDisclaimerAcceptedList 
	 * @return
	 */
	public static JSONArray getLicensedUsersSelectedList(HttpServletRequest request, boolean getUserDisclaimerAcceptedList ) 
	{
		// Reads the domain from the DOMAINS request parameter, not from the JSON body, and
		// resolves the domain users table through DomainHandler and DomainUtil. The caller's own
		// name is removed from the session list itself, so the stored selection changes as a side
		// effect. On failure the error is logged and the rows gathered so far are returned.
		JSONArray selectedUsersDataArray = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			Credential cred = AuthUtil.getUserCredential();
			String loggedOnUserName = cred.getLoginName();
			String loggedOnDomainName = cred.getDomainName();
			ArrayList<String> selectedLicensedUsersList = (ArrayList<String>) request.getSession().getAttribute("SELECTED_USERS");
			if(request.getParameter("DOMAINS").equalsIgnoreCase(loggedOnDomainName) && selectedLicensedUsersList.contains(loggedOnUserName))
			{
				selectedLicensedUsersList.remove(loggedOnUserName);
			}
			String[] strArray = selectedLicensedUsersList.toArray(new String[selectedLicensedUsersList.size()]);
			String defDN = request.getParameter("DOMAINS");
			String users_Table = DomainUtil.getDomainUserTableName(DomainHandler.getDomainName(defDN));
			
			/*
			* When requested, only the selected users who have accepted the disclaimer are selected
			*/
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(users_Table));
			
	        // The base criterion restricts the users table to the selected names. For the
	        // disclaimer-only list, the joins reach IS_DISCLAIMER_ACCEPTED through AaaLogin,
	        // matching SAM_ACCOUNT_NAME to NAME and then LOGIN_ID. The DOMAINNAME criterion ties
	        // each login to the report's domain, so a same-named login in another domain does not
	        // qualify.
	        Criteria crit = new Criteria(Column.getColumn(users_Table, "SAM_ACCOUNT_NAME"), strArray, 8);
	        if(getUserDisclaimerAcceptedList) {
	        	Join aaaTablejoin = new Join(Table.getTable(users_Table), Table.getTable("AaaLogin"), new String[]{"SAM_ACCOUNT_NAME"}, new String[]{"NAME"}, 2);
		        sq.addJoin(aaaTablejoin);
	        	Join disclaimerjoin = new Join(Table.getTable("AaaLogin"), Table.getTable("ADMPUsersPersonal"), new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2);
		        sq.addJoin(disclaimerjoin);
		        crit = crit.and(new Criteria(Column.getColumn("ADMPUsersPersonal", "IS_DISCLAIMER_ACCEPTED"), true, 0));
		        crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), DomainHandler.getDomainName(defDN), 0));

	        }
	        sq.setCriteria(crit);
	        sq.addSelectColumn(Column.getColumn(users_Table, "SAM_ACCOUNT_NAME"));
	        sq.addSelectColumn(Column.getColumn(users_Table, "DISPLAY_NAME"));
	        
	        RelationalAPI relAPI = RelationalAPI.getInstance();
	        connection = relAPI.getConnection();
	        dataSet = relAPI.executeQuery(sq, connection);
	       	while(dataSet.next()) 
	       	{
	       		String displayName = dataSet.getString("DISPLAY_NAME");
	       		// A null or empty display name is shown as "-", the placeholder used throughout
	       		// this report.
	       		if(displayName==null || "".equals(displayName)) {
	       			displayName = "-";
	       		}
	       		JSONObject userDataObj = new JSONObject();
	       		userDataObj.put("SAM_ACCOUNT_NAME",dataSet.getString("SAM_ACCOUNT_NAME"));
	       		userDataObj.put("DISPLAY_NAME",displayName);
	       		selectedUsersDataArray.put(userDataObj);
	       	}
		} 
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in getLicensedUsersSelectedList method ",e);
		} 
		finally 
		{
			DBUtil.closeQuietly(connection, dataSet);
		}
		return selectedUsersDataArray;
	}
	
	/**
	 * Lists the selected local users straight from AaaLogin by NAME and DOMAINNAME, with NAME
	 * filling both the account-name and display-name fields. The result therefore has the same
	 * shape as the output of getLicensedUsersSelectedList. Without local-user permission in the
	 * session roles it returns an empty array, which getLicensedUsersData turns into the
	 * select-user alert.
	 */
	public static JSONArray getLicensedLocalUsersSelectedList(HttpServletRequest request, JSONObject requestObj) {
		JSONArray result = new JSONArray();
		if (!ADSSPRoleHandler.isLocalUserPermissionEnabled((ArrayList<String>) request.getSession().getAttribute("ROLES"))) {
			return result;
		}
		
		try {
			String domainName = requestObj.optString("DOMAIN_NAME");
			ArrayList<String> selectedLicensedUsersList = (ArrayList<String>) request.getSession().getAttribute("SELECTED_USERS");
			String[] userArray = selectedLicensedUsersList.toArray(new String[selectedLicensedUsersList.size()]);
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), userArray, 8);
			crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
			DataObject dataObject = DBUtil.getPersistence().get("AaaLogin", crit);
			Iterator<Row> it = dataObject.getRows("AaaLogin");
			while (it.hasNext()) {
				Row r = it.next();
				String name = (String) r.get("NAME");
				JSONObject userDataObj = new JSONObject();
	       		userDataObj.put("SAM_ACCOUNT_NAME", name);
	       		userDataObj.put("DISPLAY_NAME", name);
	       		result.put(userDataObj);
			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in getLicensedLocalUsersSelectedList method ", e);
		}
		return result;
	}
	
	
	
	
	/**
	 * Fills the licensed users report data into resultData
	 * 
	 * @param request
	 * @param requestObj
	 * @param resultData
	 * @param export
	 * @return
	 */
	public static ArrayList<JSONObject> getUsersData(HttpServletRequest request, JSONObject requestObj, JSONObject resultData ,Boolean export)
	{
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		ArrayList<String> disclaimerAcceptedList = new ArrayList<String>();
		
		try
		{
			// The LICENSE_USER_TYPE filter is read from the session attribute
			// ENROLLMENT_REPORT_REQUEST_DATA, while paging, sorting, search and domain come from
			// requestObj. For non-AD domains the two consumed-license filters are downgraded to
			// "all".
			JSONObject requestData = (JSONObject)request.getSession().getAttribute("ENROLLMENT_REPORT_REQUEST_DATA");
			Integer reportId = requestObj.optInt( "REPORT_ID");
			HttpSession session = request.getSession();
			// The logged-on technician's name and domain are read here so the AD branch can tell
			// when the only row is the technician themselves.
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Hashtable userHash = ADSSPUserHandler.getUser(loginId);
			String technicianName = (String)userHash.get("NAME");
			String technicianDomainName = (String)userHash.get("DOMAIN_NAME");
			String domainName = requestObj.has("DOMAIN_NAME")?requestObj.optString( "DOMAIN_NAME", null):null;
			Boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
			Boolean isNonADDomain = CommonUtil.isNonADDomain(domainName);
			String reportFilter = requestObj.optString("FILTER_ARRAY","");
			String licenseUserType = requestData.optString("LICENSE_USER_TYPE", "all");
			if(isNonADDomain && (licenseUserType.equalsIgnoreCase(SSPR_LICENSE_CONSUMED) || licenseUserType.equalsIgnoreCase(EMFA_LICENSE_CONSUMED)))
			{
				licenseUserType = "all";
			}
			String startIndexStr = requestObj.optString( "FROM_INDEX", null);
			String numOfObjectsStr  = requestObj.optString( "RANGE", null);
			String ascending = requestObj.optString( "IS_ASCENDING", "true");
			String exportType = requestObj.optString("REPORT_TYPE","");
			// Paging defaults to the first 25 rows starting at index 0. A FROM_INDEX or RANGE that
			// is not an integer throws NumberFormatException, and the method ends with resultData
			// partly filled.
			int startIndex = 0, numOfObjects = 25;
			if(startIndexStr!=null)
			{
				startIndex = Integer.parseInt(startIndexStr);
			}
			if(numOfObjectsStr!=null)
			{
				numOfObjects = Integer.parseInt(numOfObjectsStr);
			}
			
			String searchString = StringUtil.htmlUnescape(requestObj.optString( "SEARCH_CRITERIA", ""));
			int records = 0;
			
			// With no DOMAIN_NAME, an ADSSP user gets the first configured domain, in key
			// iteration order, whose IS_DEFAULT_DOMAIN is "true". Anyone else gets the domain of
			// their own login. If both yield nothing, the fixed ADSelfService Plus Authentication
			// name is used. isLocalUserDomain and isNonADDomain were computed before this
			// defaulting and are not recomputed.
			if(domainName==null || domainName.equals(""))
			{
				//default domain business logic
				if(ADSSPRoleHandler.isADSSPUser(loginId)) // Asssuming the logged on user is the adssp user
				{
					JSONObject confDomains = DomainHandler.getConfiguredDomains();
					Iterator domainsIterator = confDomains.keys();
					while(domainsIterator.hasNext())
					{
						String dn = (String)domainsIterator.next();
						JSONObject p = (JSONObject)confDomains.get(dn);
						String defaultDomain = (String)p.get("IS_DEFAULT_DOMAIN") ;
						if(defaultDomain.equalsIgnoreCase("true"))
						{
							domainName = (String)p.get("DOMAIN_NAME");
							break;
						}
					}
				}
				else
				{
					domainName = DomainHandler.getDomainName(loginId);
				}
				if(domainName == null || (domainName.equals("")))
				{
					domainName = "ADSelfService Plus Authentication";
				}
			}
			JSONObject disclaimerSetting = ADSSPPersUtil.getUserDisclaimerSettings() ;  
			boolean isDisclaimerEnabled = disclaimerSetting.optBoolean("USER_DISCLAIMER_ENABLE_STATUS");
			/*
			 * the columns depend on the domain type and the disclaimer setting
			 */
			JSONArray columnList = getServerColumnList(domainName, isDisclaimerEnabled);
			/*
			 * to get sort column from request param
			 * if the sortColumn is empty default sortColumn is selected default sort column is SAM_ACCOUNT_NAME
			 */
			String sortColumn = "SAM_ACCOUNT_NAME";
			JSONObject sortingProp = new JSONObject();
			// A SORT_COLUMN_ATTRIB_ID other than -1 is looked up by ATTRIB_ID in the column list;
			// otherwise SAM_ACCOUNT_NAME is looked up by column name. Either way, sortColumn is
			// then replaced by the matched ATTRIB_COLUMN_NAME. Example: 1104 resolves to
			// EMFA_LICENSE_STATUS, which getUsers sorts by the license column.
			if(requestObj.has("SORT_COLUMN_ATTRIB_ID") && Integer.parseInt(requestObj.optString("SORT_COLUMN_ATTRIB_ID", null)) != -1)
			{
				sortColumn = requestObj.optString("SORT_COLUMN_ATTRIB_ID", null);
				sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_ID", sortColumn);
			}
			else
			{
				sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_COLUMN_NAME", sortColumn);
			}
			
			sortColumn = sortingProp.optString("ATTRIB_COLUMN_NAME", null);
			/*
			 * Convert Search String...substitute search string with its attrib_column_name
			 */
			if(!searchString.equalsIgnoreCase(""))
			{
				// ReportHandler.convertSearchString rewrites the search against columnList before
				// the query methods split it into name=value pairs joined by "||".
				searchString = ReportHandler.convertSearchString(searchString,columnList);
			}
			// Non-AD domains are counted and paged by two separate queries that apply the same
			// filters, so both must change together to keep TOTALCOUNT and RESULTLIST in step.
			// SELECT_FIELD here is true only for the local user domain.
			if(isNonADDomain){
				records = getADSSPUsersCount(domainName,searchString,licenseUserType);
				list = getADSSPUsersList(domainName,searchString,attrListForADSSPDomain,Boolean.valueOf(ascending),startIndex,numOfObjects,export,licenseUserType,exportType);
				//This property ultimately returns to UI. so that UI can do the select all feature
				resultData.put("SELECT_FIELD", isLocalUserDomain);
			}
			else
			{
				JSONObject domainDetails = new JSONObject();
				// fillDomainDetails supplies OU_LIST. With DONT_INHERIT_OUS the OUs are used
				// exactly as selected; otherwise OUUtil.getParentOUs reduces them first. The
				// opposite of excludeChildOUs is passed as the inheritance flag to both the count
				// and the list query.
				ReportUtil.fillDomainDetails(requestObj, domainDetails);
				JSONArray ouArray = domainDetails.optJSONArray("OU_LIST");
				ArrayList ouList = new ArrayList();
				
				logger.log(Level.INFO, "The domain Name in Action : "+domainName+" : for the OU : "+ouList);
				boolean excludeChildOUs = requestObj.has("DONT_INHERIT_OUS") && requestObj.optBoolean("DONT_INHERIT_OUS");
				
				if(ouArray != null && ouArray.length() > 0)
				{
					ouList = excludeChildOUs ? JSONUtil.getArrayListFromJson(ouArray):OUUtil.getParentOUs(ouArray);
				}
				records = getUsersCount(domainName,reportId,ouList,searchString,licenseUserType, !excludeChildOUs);
				list  = getUsers(domainName,reportId,ouList,attrList,sortColumn,Boolean.valueOf(ascending),startIndex,numOfObjects,export,exportType,searchString,licenseUserType, disclaimerAcceptedList, !excludeChildOUs);
				boolean isTechnicianInResult = false;

				// Only a single-row result is examined. SELECT_FIELD is false when there are no
				// rows, or when the one row is the logged-on technician in their own domain, and
				// true otherwise. Example: 3 records give true even if the technician is among
				// them.
				if(records == 1) 
				{
					JSONObject p = list.get(0);
			        String samAccName = (String) p.get("SAM_ACCOUNT_NAME");
					if(domainName.equalsIgnoreCase(technicianDomainName) && technicianName.equalsIgnoreCase(samAccName))
					{
						isTechnicianInResult = true;
					}
				}
				
				resultData.put("IS_TECHNICIAN_IN_RESULT", isTechnicianInResult);
				// used by the UI for the "select all" feature
				resultData.put("SELECT_FIELD", (records <= 0 || (records == 1 && isTechnicianInResult)) ? false : true);
			}
			
			/*
			 * mark the search criteria in the column list
			 */
			ReportUtil.setSearchCriteriaInColumnList(searchString, columnList);
			resultData.put("IS_USER_DISCLAIMER_ENABLED", isDisclaimerEnabled);
			// TOTALCOUNT is the full matching count, not the page size. SORT_COLUMN_ATTRIB_ID is
			// the ATTRIB_ID resolved through sortingProp. DISCLAIMER_ACCEPTED_USERS is filled only
			// by getUsers on the AD path.
			resultData.put("TOTALCOUNT", new Integer(records));
			resultData.put("SEARCH_CRITERIA", requestObj.optString( "SEARCH_CRITERIA", ""));
			resultData.put("SORT_COLUMN_ATTRIB_ID", Integer.parseInt(sortingProp.optString("ATTRIB_ID", null)));
			resultData.put("DOMAIN_NAME", domainName);
			resultData.put("COLUMN_LIST", columnList);
			resultData.put("RESULTLIST", list);
			resultData.put("DISCLAIMER_ACCEPTED_USERS", disclaimerAcceptedList);
			resultData.put("FILTER_ARRAY", reportFilter);
			resultData.put("SELECT_ALL_FIELD",false);
			
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getUsersData method ", e);
		}
		
		return list;
	}
	
	
	/**
	 * getPreviewDisplayNameList
	 *
	 * gives the display name of the selected Users based on the domainName selected 
	 * 
	 * @param request
	 * @param requestObj
	 * @param strArray
	 * @return
	 */
	public static JSONObject getPreviewDisplayNameList(HttpServletRequest request, JSONObject requestObj, String[] strArray) 
	{
		JSONObject jsonList = new JSONObject();
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			// Reads the lowercase domains request parameter, unlike the DOMAINS parameter used by
			// getLicensedUsersSelectedList. Returns an object keyed by SAM_ACCOUNT_NAME with the
			// display name, or "-", as the value; names not found in the table are simply absent.
			String defDN = request.getParameter("domains");
			String users_Table = DomainUtil.getDomainUserTableName(DomainHandler.getDomainName(defDN));
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(users_Table));
	        sq.addSelectColumn(Column.getColumn(users_Table, "SAM_ACCOUNT_NAME"));
	        sq.addSelectColumn(Column.getColumn(users_Table, "DISPLAY_NAME"));
	        Criteria crit = new Criteria(Column.getColumn(users_Table, "SAM_ACCOUNT_NAME"), strArray, 8);
	        sq.setCriteria(crit);
	        RelationalAPI relAPI = RelationalAPI.getInstance();
	        connection = relAPI.getConnection();
	        dataSet = relAPI.executeQuery(sq, connection);
	        while(dataSet.next()) 
	        {
	       		String displayName = dataSet.getString("DISPLAY_NAME");
	       		if(displayName==null || "".equals(displayName))
	       			displayName = "-";
	       		
	       		jsonList.put(dataSet.getString("SAM_ACCOUNT_NAME"), displayName);
	       	}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in getPreviewDisplayNameList method",e);
		}
		finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		return jsonList;
	}
	

	/**
	 * getADSSPUsersList
	 * 
	 * @param domainName
	 * @param searchString
	 * @param attrList
	 * @param ascending
	 * @param startIndex
	 * @param numOfObjects
	 * @param export
	 * @param exportType
	 * @return
	 */
	public static ArrayList<JSONObject> getADSSPUsersList(String domainName, String searchString,String[] attrList,  boolean ascending,int startIndex, int numOfObjects,Boolean export,String reportFilter,String exportType)
	{
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			// Builds one query over AaaLogin joined to AaaUser, the enrollment map, the account
			// and role tables and the derived license table. Sort and Range are applied only when
			// not exporting, so an export returns every matching login.
			Boolean isNewLicense = LicenseManager.getInstance().getLicenseProductVersion(null) >= 6.0;
			Table baseTable	 = new Table("AaaLogin");
			Table joinTable = new Table("AaaUser");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable,joinTable,new String[]{"USER_ID"},new String[]{"USER_ID"},2);

			Join enrollJoin = new Join(baseTable,Table.getTable("SSPUserPropertyMap"),new String[]{"LOGIN_ID"},new String[]{"USER_LOGIN_ID"},1) ;
			
			query.addJoin(enrollJoin);
			query.addJoin(join);

			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));
			query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"));
			query.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"));
			query.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"));
			query.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "IS_PARTIALLY_ENROLLED"));
			
			boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
			if(isLocalUserDomain) {
				// For the local user domain the license column is fetched too: SUM from version
				// 6.0 on, COMPONENT_ID before that. Both names refer to the derived table that
				// getLicenseComponentTableJoin adds under the same table name.
				query.addSelectColumn(Column.getColumn("SSPLicenseComponentVsUserEntity",isNewLicense?"SUM":"COMPONENT_ID"));
				
			}

			Table accountTable = new Table("AaaAccount");
			Table authTable = new Table("AaaAuthorizedRole");
			Table roleTable = new Table("AaaRole");
			Table admpUserRole = new Table("ADMPUsersRoleMapping");
			Table admpRoles = new Table("ADMPRoles");
			
			Join join1 = new Join(baseTable,accountTable,new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},2);
			Join join2 = new Join(accountTable,authTable,new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},2);
			Join join3 = new Join(authTable,roleTable,new String[]{"ROLE_ID"},new String[]{"ROLE_ID"},2);
			Join join4 = new Join(accountTable,admpUserRole,new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},2);
			Join join5 = new Join(admpUserRole,admpRoles,new String[]{"ADMP_ROLE_ID"},new String[]{"ADMP_ROLE_ID"},2);
			
			// The domain criterion passes false as its case flag. The Not-Enrolled filter also
			// accepts a null REGISTRATION_STATUS, which covers rows for which the enrollment map
			// supplies no status.
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),domainName ,0,false);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),1L,1));
			if(reportFilter.equalsIgnoreCase(ENROLLED))
			{
				criteria = criteria.and(new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"),0,5)) ;

			}
			else if(reportFilter.equalsIgnoreCase(NOT_ENROLLED))
			{
				Criteria nonEnrollCriteria = new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"),0,0);
				nonEnrollCriteria = nonEnrollCriteria.or(new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"),null,0));
				criteria = criteria.and(nonEnrollCriteria) ;

			}
			// From 6.0 on, getLicenseComponentCriteria always returns a criterion, so even the
			// "all" view is limited to logins holding an active license component. Before 6.0,
			// only the EMFA-consumed filter adds one.
			Criteria emfaLicenseCriteria = getLicenseComponentCriteria(reportFilter, isNewLicense);
			if(emfaLicenseCriteria != null)
			{
				criteria = criteria.and(emfaLicenseCriteria);
			}

			if(searchString !=null && !searchString.equals(""))
			{
				// StringTokenizer treats each "|" as a delimiter and skips empty tokens, so
				// "NAME=ab||NAME=cd" gives two pairs. Each value is URL-decoded, escaped by
				// QueryUtil and wrapped in "*" on both sides. The pairs are ANDed onto the
				// AaaLogin column named by the key.
				StringTokenizer st = new StringTokenizer(searchString,"||");
				while(st.hasMoreTokens())
				{
				    String param = st.nextToken();
					String[] arr = param.split("=");
					arr[1] = URLDecoder.decode(arr[1]);
					criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", arr[0]),"*"+QueryUtil.mickeyCriteriaEscape(arr[1])+"*",2, false));
				}

			}

			query.addJoin(join1);
			query.addJoin(join2);
			query.addJoin(join3);
			query.addJoin(join4);
			query.addJoin(join5);
			query.addJoin(getLicenseComponentTableJoin(isNewLicense));
			query.setCriteria(criteria);
			if(!export)
			{
				query.addSortColumn(new SortColumn("AaaLogin", "NAME", ascending));
				query.setRange(new Range(startIndex, numOfObjects));
			}
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			ArrayList<String> keys = new ArrayList<String>();
			while(dataSet.next())
			{
				// One login can come back in several rows when the role and authorized-role joins
				// match more than once, so rows are collapsed on NAME followed by DOMAINNAME.
				// Example: two role rows for login user1 in domain LOCAL both give the key
				// user1LOCAL, and only the first is kept.
				String key = dataSet.getValue("NAME").toString()+dataSet.getValue("DOMAINNAME").toString();
				if(keys.contains(key))
				{
					continue;
				}
				else
				{
					keys.add(key);
				}
				JSONObject p = new JSONObject();
				p.put("NAME" ,  dataSet.getValue("NAME") );
				p.put("REGISTRATION_STATUS" ,"--N/A--");
				if(export)
				{
					CommonUtil.escapeFormulaInjectionInJson(p,exportType);
				}

				// A missing or zero REGISTRATION_STATUS means not enrolled. A nonzero status with
				// IS_PARTIALLY_ENROLLED equal to 1 means partial, and anything else means
				// enrolled. getUsers uses the same mapping.
				if ((dataSet.getValue("REGISTRATION_STATUS") == null)||((dataSet.getInt("REGISTRATION_STATUS")==0)))
				{
					p.put("REGISTRATION_STATUS" , "adssp.reports.audit.licensedusers.statmsg_not_enrolled_user");
				}
				else if(dataSet.getInt("IS_PARTIALLY_ENROLLED")==1){
					p.put("REGISTRATION_STATUS" , "adssp.reports.enroll.status.partial");
				}
				else
				{
					p.put("REGISTRATION_STATUS" , "adssp.reports.audit.licensedusers.statmsg_enrolled_user");
				}
				
				if(isLocalUserDomain) {
					int endpointId = LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId();
					Boolean isEMFALicensed = false;
					if(isNewLicense)
					{
						// From 6.0 on, SUM is the total of the user's active COMPONENT_IDs, and
						// the user counts as EMFA-licensed when every bit of the ENDPOINT_MFA id
						// is set in it. Before 6.0, the derived table holds only active
						// ENDPOINT_MFA rows, so a non-null COMPONENT_ID equal to that id means
						// licensed. SUM is cast to Long, matching the BIGINT type set on the
						// column.
						isEMFALicensed = dataSet.getValue("SUM") != null
								&& (((Long) dataSet.getValue("SUM")) & endpointId) == endpointId;
					}
					else
					{
						isEMFALicensed = dataSet.getValue("COMPONENT_ID") != null
								&& dataSet.getValue("COMPONENT_ID").equals((long) LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId());
					}
					p.put("EMFA_LICENSE_STATUS" , isEMFALicensed?"adssp.reports.audit.licensedusers.emfa_license_consumed":"adssp.reports.audit.licensedusers.emfa_license_not_consumed");
				}
				list.add(p);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getADSSPUsersList method",e);
		} 
		finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		return list;
	}
	/**
	 * getADSSPUsersCount
	 * @param domainName
	 * @param searchString
	 */
	public static int getADSSPUsersCount(String domainName, String searchString,String reportFilter)
	{
		// Applies the same domain, enrollment, license and search filters as getADSSPUsersList,
		// but joins only AaaLogin, ADMPUsersRoleMapping, the enrollment map and the license table,
		// and counts rows with COUNT(*). Returns 0 when the query fails.
		int i = 0;
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			Boolean isNewLicense = LicenseManager.getInstance().getLicenseProductVersion(null) >= 6.0;
			Table baseTable	 = new Table("AaaLogin");
	        Table joinTable = new Table("ADMPUsersRoleMapping");
	        SelectQuery query = new SelectQueryImpl(baseTable);
	        Join join = new Join(baseTable,joinTable,new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},1);
	        query.addJoin(join);
	        Join enrollJoin = new Join(baseTable,Table.getTable("SSPUserPropertyMap"),new String[]{"LOGIN_ID"},new String[]{"USER_LOGIN_ID"},1) ;
	        query.addJoin(enrollJoin);
	        query.addJoin(getLicenseComponentTableJoin(isNewLicense));
	        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),domainName ,0,false);
	        criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),1L,1));
	        if(reportFilter.equalsIgnoreCase(ENROLLED))
			{
				criteria = criteria.and(new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"),0,5)) ;

			}
			else if(reportFilter.equalsIgnoreCase(NOT_ENROLLED))
			{
				Criteria nonEnrollCriteria = new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"),0,0);
				nonEnrollCriteria = nonEnrollCriteria.or(new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"),null,0));
				criteria = criteria.and(nonEnrollCriteria) ;

			}
			Criteria emfaLicenseCriteria = getLicenseComponentCriteria(reportFilter, isNewLicense);
			if(emfaLicenseCriteria != null)
			{
				criteria = criteria.and(emfaLicenseCriteria);
			}
	        if(searchString !=null && !searchString.equals(""))
	        {
	        	StringTokenizer st = new StringTokenizer(searchString,"||");
				while(st.hasMoreTokens())
				{
				    String param = st.nextToken();
					String[] arr = param.split("=");
					arr[1] = URLDecoder.decode(arr[1]);
					criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", arr[0]),"*"+QueryUtil.mickeyCriteriaEscape(arr[1])+"*",2, false));
				}
	        }
	        Column countColumn = Column.getColumn(null, "*");  
	        query.addSelectColumn(countColumn.count());	
        	query.setCriteria(criteria);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while(dataSet.next()) 
	       	{
				
				// The single aggregate row is read by column position 1 and cast to Integer.
				i=(Integer)dataSet.getValue(1);
	       	}
	
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in getADSSPUsersCount mehtod",e);
		} 
		finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		return i;
	}
	
	/**
	 * Export entry point. It reads REPORT_ID, DOMAIN_NAME and OU_LIST from props and fetches every
	 * row for the domain, sorted by SAM_ACCOUNT_NAME ascending, with no search and an empty
	 * license-type filter. The -1 range is never applied because export is true. Child OUs are
	 * included unless the domain appears in DOMAIN_VS_DONT_INHERIT_OUS. REPORT_ID must be a JSON
	 * string; any other type fails the cast and yields an empty list.
	 */
	public static ArrayList<JSONObject> getUsers(JSONObject props)
	{
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		try
		{
			Integer reportId = Integer.parseInt((String)props.get( "REPORT_ID"));
			String domainName=(String)props.get("DOMAIN_NAME");
			JSONArray ouArray=props.optJSONArray("OU_LIST");
			ArrayList ouList = new ArrayList();
			boolean inheritChildOus = !props.has("DOMAIN_VS_DONT_INHERIT_OUS")|| !JSONUtil.hasObject(props.getJSONArray("DOMAIN_VS_DONT_INHERIT_OUS"),domainName);
			if(ouArray != null && ouArray.length() > 0)
			{
				ouList = inheritChildOus ?OUUtil.getParentOUs(ouArray):JSONUtil.getArrayListFromJson(ouArray);
			}
			list = getUsers(domainName,reportId,ouList,attrList,"SAM_ACCOUNT_NAME",true,-1,-1,true,props.optString("FILE_FORMAT",""),"","",new ArrayList(),inheritChildOus);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in getUsers method",e);
		}
		return list;
	}
	/**
	 * Returns the license table joined to AaaLogin on LOGIN_ID = USER_ID, as a derived table that
	 * keeps the base table's name so callers can address its columns as
	 * SSPLicenseComponentVsUserEntity columns. From 6.0 on, it has one row per USER_ID with the
	 * BIGINT sum of COMPONENT_ID over rows whose STATUS is true. Before 6.0, it holds the
	 * ENDPOINT_MFA rows whose STATUS is true. Because deleteLicensedUsersForComponent sets STATUS
	 * false instead of deleting, a removed component drops out of both shapes.
	 */
	public static Join getLicenseComponentTableJoin(Boolean isNewLicense)
	{
		Join licenseComponentJoin;
		if(isNewLicense)
		{
			SelectQuery licenseSql = new SelectQueryImpl(Table.getTable("SSPLicenseComponentVsUserEntity"));
			
			Column column = new Column("SSPLicenseComponentVsUserEntity", "COMPONENT_ID", "SUM").summation();
			column.setDataType("BIGINT");
	        column.setColumnAlias("SUM");
			licenseSql.addSelectColumn(column);
			licenseSql.addSelectColumn(Column.getColumn("SSPLicenseComponentVsUserEntity","USER_ID")) ;
			licenseSql.addGroupByColumn(new Column("SSPLicenseComponentVsUserEntity","USER_ID"));
			licenseSql.setCriteria(new Criteria(Column.getColumn("SSPLicenseComponentVsUserEntity","STATUS"),true,0));
			DerivedTable licenseTable = new DerivedTable("SSPLicenseComponentVsUserEntity",licenseSql);
			licenseComponentJoin =  new Join(Table.getTable("AaaLogin"),licenseTable,new String[]{"LOGIN_ID"},new String[]{"USER_ID"},1);
		
		}
		else
		{
			SelectQuery licenseSql = new SelectQueryImpl(Table.getTable("SSPLicenseComponentVsUserEntity"));
			
			licenseSql.addSelectColumn(Column.getColumn("SSPLicenseComponentVsUserEntity","USER_ID")) ;
			licenseSql.addSelectColumn(Column.getColumn("SSPLicenseComponentVsUserEntity","COMPONENT_ID")) ;
			Criteria emfaLicenseCriteria = new Criteria(Column.getColumn("SSPLicenseComponentVsUserEntity","COMPONENT_ID"),LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId(),0);
			emfaLicenseCriteria = emfaLicenseCriteria.and(Column.getColumn("SSPLicenseComponentVsUserEntity","STATUS"),true,0);
			licenseSql.setCriteria(emfaLicenseCriteria);
			DerivedTable licenseTable = new DerivedTable("SSPLicenseComponentVsUserEntity",licenseSql);
			licenseComponentJoin =  new Join(Table.getTable("AaaLogin"),licenseTable,new String[]{"LOGIN_ID"},new String[]{"USER_ID"},1);
		}
		return licenseComponentJoin;
		
	}
	/**
	 * Turns a license-type filter into a condition on the derived license table. From 6.0 on it
	 * accepts sums equal to one component alone or to both together. EMFA-consumed allows
	 * ENDPOINT_MFA or ENDPOINT_MFA+SSPR, SSPR-consumed allows SSPR or the pair, and any other
	 * filter allows all three. A user whose sum is none of these, including one with no active
	 * component, is excluded. Before 6.0, only EMFA-consumed yields a condition, and every other
	 * filter returns null.
	 */
	public static Criteria getLicenseComponentCriteria(String reportFilter,Boolean isNewLicense)
	{
		Criteria emfaLicenseCriteria = null;
		if(isNewLicense)
		{
			int[] componentSummationarray;
			if(reportFilter.equalsIgnoreCase(EMFA_LICENSE_CONSUMED))
			{
				componentSummationarray = new int[]{LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId(),LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId()+LicenseComponentUtil.LICENSE_COMPONENT.SSPR.getComponentId()} ;
			}
			else if(reportFilter.equalsIgnoreCase(SSPR_LICENSE_CONSUMED))
			{
				componentSummationarray = new int[]{LicenseComponentUtil.LICENSE_COMPONENT.SSPR.getComponentId(),LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId()+LicenseComponentUtil.LICENSE_COMPONENT.SSPR.getComponentId()};
			}
			else
			{
				componentSummationarray = new int[]{LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId(),LicenseComponentUtil.LICENSE_COMPONENT.SSPR.getComponentId(),LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId()+LicenseComponentUtil.LICENSE_COMPONENT.SSPR.getComponentId()};
			}
			emfaLicenseCriteria = new Criteria(new Column("SSPLicenseComponentVsUserEntity","SUM"),componentSummationarray,8);
		
		}
		else
		{
			if(reportFilter.equalsIgnoreCase(EMFA_LICENSE_CONSUMED))
			{
				emfaLicenseCriteria = new Criteria(Column.getColumn("SSPLicenseComponentVsUserEntity","COMPONENT_ID"),LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId(),0);
			}
		}
		return emfaLicenseCriteria;
	}
	/**
	 * getUserCount
	 * 
	 * @param domainName
	 * @param reportId
	 * @param ouList
	 * @param searchString
	 * @return
	 * @throws Exception
	 */
	public static int getUsersCount(String domainName, Integer reportId, ArrayList ouList,String searchString,String reportFilter, boolean inheritChildOus)
			throws Exception
	{
		// Counts SAM_ACCOUNT_NAME over the same joins and filters as getUsers, minus the
		// disclaimer join, so TOTALCOUNT tracks the paged list; a filter added to one must be
		// added to the other. Although the method declares Exception, it logs failures and returns
		// 0.
		int count=0;
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			Boolean isNewLicense = LicenseManager.getInstance().getLicenseProductVersion(null) >= 6.0;
			String users_Table = DomainUtil.getDomainUserTableName(domainName);
			Table aaaLogin = Table.getTable("AaaLogin");
			
			SelectQueryImpl sq = new SelectQueryImpl(aaaLogin);
			Criteria crit =  new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),domainName ,0,false);
			// AaaLogin NAME is matched to the users table's SAM_ACCOUNT_NAME, and the DOMAINNAME
			// criterion keeps only logins of this domain.
			Join aaaTablejoin = new Join(aaaLogin, Table.getTable(users_Table), new String[]{"NAME"}, new String[]{"SAM_ACCOUNT_NAME"}, 2);
			Join enrollJoin = new Join(aaaLogin,Table.getTable("SSPUserPropertyMap"),new String[]{"LOGIN_ID"},new String[]{"USER_LOGIN_ID"},1) ;
	        sq.addJoin(aaaTablejoin);
	        sq.addJoin(enrollJoin);
	        sq.addJoin(getLicenseComponentTableJoin(isNewLicense));
			// The Technician filter joins the role mapping with a condition comparing ADMP_ROLE_ID
			// to 10000. It then ORs in users whose OBJECT_GUID is a member of a role-mapped group,
			// found through getGroupRoleMappingUsers. This branch and the enrollment branches
			// exclude each other.
			if(reportFilter.equalsIgnoreCase("Technician")) {
		        Join techJoin = new Join(aaaLogin, Table.getTable("ADMPUsersRoleMapping"), new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2);
		        sq.addJoin(techJoin);
		        crit=crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping","ADMP_ROLE_ID"),10000L,1));
		        ArrayList objectGUIDList = getGroupRoleMappingUsers(domainName);
			    crit = crit.or(new Criteria(Column.getColumn(users_Table, "OBJECT_GUID"), objectGUIDList.toArray(), 8));
			}
			else if (reportFilter.equalsIgnoreCase(ENROLLED))
			{
				crit = crit.and(new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"),0,5)) ;

			}
			else if(reportFilter.equalsIgnoreCase(NOT_ENROLLED))
			{
				Criteria nonEnrollCriteria = new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"),0,0);
				nonEnrollCriteria = nonEnrollCriteria.or(new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"),null,0));
				crit = crit.and(nonEnrollCriteria) ;

			}
			Criteria emfaLicenseCriteria = getLicenseComponentCriteria(reportFilter, isNewLicense);
			if(emfaLicenseCriteria != null)
			{
				crit = crit.and(emfaLicenseCriteria);
			}
			// The OU list is converted to JSON for OUUtil.getOUCriteria, which applies the
			// inheritance flag. Search pairs are built by ReportUtil.getSearchCriteria on the
			// users table, not by this class's getSearchCriteria.
			if(ouList != null && !ouList.isEmpty())
			{
				crit = crit.and(OUUtil.getOUCriteria(users_Table, JSONUtil.convertListToJSONArray(ouList),inheritChildOus));
			}
			if(searchString != null && !searchString.equals(""))
			{
				crit = crit.and(ReportUtil.getSearchCriteria(users_Table, searchString));
			}
			sq.addSelectColumn(Column.getColumn(users_Table, "SAM_ACCOUNT_NAME").count());
			sq.setCriteria(crit); 
			RelationalAPI relAPI = RelationalAPI.getInstance();
			logger.log(Level.INFO, "The SELECT QUERY ::: "+relAPI.getSelectSQL(sq));
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			while(dataSet.next()) {
				count = (Integer) dataSet.getValue(1);
				logger.log(Level.INFO, "The count is "+count);
			}
			
			
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getUserCount method", e);
		}
		finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		return count;
	}
	
	/**
	 * Returns one object per matching user, holding OBJECT_GUID plus one entry per attrList key.
	 * Each disclaimer-accepting user's SAM_ACCOUNT_NAME is added once to the caller's
	 * disclaimerAcceptedList, which serves as a second output. Rows are paged with Range only when
	 * not exporting; exported rows pass through CommonUtil.escapeFormulaInjectionInJson for
	 * exportType.
	 */
	public static ArrayList<JSONObject> getUsers(String domainName, Integer reportId, ArrayList ouList, String[] attrList, String sortColumn, boolean ascending,int startIndex, int numOfObjects,Boolean export,String exportType,String searchString,String reportFilter,ArrayList disclaimerAcceptedList, boolean isInheritChildOUs) throws Exception
	{
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		DataSet dataSet = null;
		Connection connection = null;
		try
		{
			Boolean isNewLicense = LicenseManager.getInstance().getLicenseProductVersion(null) >= 6.0;
			JSONObject disclaimerSetting = ADSSPPersUtil.getUserDisclaimerSettings() ;  
			boolean isDisclaimerEnabled = disclaimerSetting.optBoolean("USER_DISCLAIMER_ENABLE_STATUS", false);
			String users_Table = DomainUtil.getDomainUserTableName(domainName);
			Table aaaLogin = Table.getTable("AaaLogin");
			SelectQueryImpl sq = new SelectQueryImpl(aaaLogin);
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),domainName ,0,false);;
			Join aaaTablejoin = new Join(aaaLogin, Table.getTable(users_Table), new String[]{"NAME"}, new String[]{"SAM_ACCOUNT_NAME"}, 2);
			Join enrollJoin = new Join(aaaLogin,Table.getTable("SSPUserPropertyMap"),new String[]{"LOGIN_ID"},new String[]{"USER_LOGIN_ID"},1) ;
	        sq.addJoin(aaaTablejoin);
	        sq.addJoin(enrollJoin);
	        sq.addJoin(getLicenseComponentTableJoin(isNewLicense));
	       // The personal-data join exists only while the disclaimer feature is on. The
	       // DISCLAIMER_STATUS select column and sort depend on it, and when the feature is off
	       // the row loop leaves DISCLAIMER_STATUS out of each row.
	       if(isDisclaimerEnabled)
	       {
	        Join disclaimerjoin = new Join(aaaLogin, Table.getTable("ADMPUsersPersonal"), new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2);
	        sq.addJoin(disclaimerjoin);
	       }
			if(reportFilter.equalsIgnoreCase("Technician")) {
		        Join techJoin = new Join(aaaLogin, Table.getTable("ADMPUsersRoleMapping"), new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2);
		        sq.addJoin(techJoin);
		        crit=crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping","ADMP_ROLE_ID"),10000L,1));
		        ArrayList objectGUIDList = getGroupRoleMappingUsers(domainName);
			    crit = crit.or(new Criteria(Column.getColumn(users_Table, "OBJECT_GUID"), objectGUIDList.toArray(), 8));
			    logger.log(Level.INFO, "The technician query added "+crit);
			}
			else if(reportFilter.equalsIgnoreCase(ENROLLED))
			{
				crit = crit.and(new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"),0,5)) ;

			}
			else if(reportFilter.equalsIgnoreCase(NOT_ENROLLED))
			{
				Criteria nonEnrollCriteria = new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"),0,0);
				nonEnrollCriteria = nonEnrollCriteria.or(new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"),null,0));
				crit = crit.and(nonEnrollCriteria) ;

			}
			Criteria emfaLicenseCriteria = getLicenseComponentCriteria(reportFilter, isNewLicense);
			if(emfaLicenseCriteria != null)
			{
				crit = crit.and(emfaLicenseCriteria);
			}
			if(ouList != null && !ouList.isEmpty())
			{
				crit = crit.and(OUUtil.getOUCriteria(users_Table, JSONUtil.convertListToJSONArray(ouList),isInheritChildOUs));
			}
			if(searchString != null && !searchString.equals(""))
			{
				crit = crit.and(ReportUtil.getSearchCriteria(users_Table, searchString));
			}
			
			// select columns
			sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"));
			sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "IS_PARTIALLY_ENROLLED"));
			sq.addSelectColumn(Column.getColumn(users_Table, "OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn(users_Table, "DN_STRING"));
			String licenseSelectColumn = isNewLicense?"SUM":"COMPONENT_ID";
			// Computed attributes map to their source columns: DISCLAIMER_STATUS to
			// IS_DISCLAIMER_ACCEPTED, and EMFA_LICENSE_STATUS to the license table's SUM or
			// COMPONENT_ID. REGISTRATION_STATUS adds nothing here because its columns were
			// selected above. Every other key must exist as a column of the users table.
			for(String str : attrList)
			{
				if(str.equalsIgnoreCase("DISCLAIMER_STATUS") && isDisclaimerEnabled)
				{
					sq.addSelectColumn(Column.getColumn("ADMPUsersPersonal", "IS_DISCLAIMER_ACCEPTED"));
				}
				else if(str.equalsIgnoreCase("EMFA_LICENSE_STATUS")) {
					sq.addSelectColumn(Column.getColumn("SSPLicenseComponentVsUserEntity", licenseSelectColumn));
				}
				else if(!str.equalsIgnoreCase("REGISTRATION_STATUS") && !str.equalsIgnoreCase("DISCLAIMER_STATUS")) {
					sq.addSelectColumn(Column.getColumn(users_Table, str));
				}
			}
			// Sorting by REGISTRATION_STATUS orders by IS_PARTIALLY_ENROLLED rather than by the
			// status itself. The other computed keys sort by their source columns, and any
			// remaining key sorts by the users-table column of that name.
			if(sortColumn.equalsIgnoreCase("REGISTRATION_STATUS")) {
				sq.addSortColumn(new SortColumn(Column.getColumn("SSPUserPropertyMap", "IS_PARTIALLY_ENROLLED"), ascending));
			}
			else if(sortColumn.equalsIgnoreCase("DISCLAIMER_STATUS")) {
				sq.addSortColumn(new SortColumn(Column.getColumn("ADMPUsersPersonal", "IS_DISCLAIMER_ACCEPTED"), ascending));
			}
			else if(sortColumn.equalsIgnoreCase("EMFA_LICENSE_STATUS")) {
				sq.addSortColumn(new SortColumn(Column.getColumn("SSPLicenseComponentVsUserEntity", licenseSelectColumn), ascending));
			}
			else {
				sq.addSortColumn(new SortColumn(Column.getColumn(users_Table, sortColumn), ascending));
			}
			if(!export)
			{
				sq.setRange(new Range(startIndex, numOfObjects));
				logger.log(Level.INFO, "Export :: "+export);
			}
			sq.setCriteria(crit);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			logger.log(Level.INFO, "GetUsers :: The SELECT QUERY ::: "+relAPI.getSelectSQL(sq));
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			
			ArrayList rolesList = new ArrayList();
			Long loginId = null;
			// The inner catch keeps the rows built before a read failure: the failing row ends the
			// loop, the error is logged, and the rows so far are returned.
			try {
			while(dataSet.next()) 
			{
				JSONObject p = new JSONObject();
				p.put("OBJECT_GUID" , (String)dataSet.getValue("OBJECT_GUID"));
				
				for(String str : attrList)
				{
					if(str.equalsIgnoreCase("DISCLAIMER_STATUS"))
					{
						if(isDisclaimerEnabled)
						{
							// The accepted flag is unboxed directly, so a null
							// IS_DISCLAIMER_ACCEPTED throws, and the inner catch ends the loop.
							boolean isDisclaimerAccepted = (Boolean)dataSet.getValue("IS_DISCLAIMER_ACCEPTED");
							if(isDisclaimerAccepted)
							{
								p.put("DISCLAIMER_STATUS", "adssp.reports.licensedusers.statmsg_accepted_user");
								if(!disclaimerAcceptedList.contains((String)dataSet.getValue("SAM_ACCOUNT_NAME")))
								{
									disclaimerAcceptedList.add((String)dataSet.getValue("SAM_ACCOUNT_NAME"));
								}
							}
							else
							{
								p.put("DISCLAIMER_STATUS", "adssp.reports.licensedusers.statmsg_not_accepted_user");
							}
						}
					}
					else if(str.equalsIgnoreCase("REGISTRATION_STATUS"))
					{
							if (dataSet.getValue("REGISTRATION_STATUS") == null || dataSet.getInt("REGISTRATION_STATUS")==0)
							{
								p.put("REGISTRATION_STATUS", "adssp.reports.audit.licensedusers.statmsg_not_enrolled_user");
							}
							else if (dataSet.getInt("IS_PARTIALLY_ENROLLED") == 1){
								p.put("REGISTRATION_STATUS", "adssp.reports.enroll.status.partial");
							}
							else
							{
								p.put("REGISTRATION_STATUS", "adssp.reports.audit.licensedusers.statmsg_enrolled_user");
							}
						
					}
					else if(str.equalsIgnoreCase("EMFA_LICENSE_STATUS")) {
						// Same license test as getADSSPUsersList, but applied to every AD row
						// rather than only to the local user domain.
						int endpointId = LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId();
						Boolean isEMFALicensed;
						if(isNewLicense)
						{
							isEMFALicensed = dataSet.getValue("SUM") != null
									&& (((Long) dataSet.getValue("SUM")) & endpointId) == endpointId;
						}
						else
						{
							isEMFALicensed = dataSet.getValue("COMPONENT_ID") != null
									&& dataSet.getValue("COMPONENT_ID").equals((long) LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId());
						}
						if(isEMFALicensed) {
							p.put("EMFA_LICENSE_STATUS", "adssp.reports.audit.licensedusers.emfa_license_consumed");
						}
						else {
							p.put("EMFA_LICENSE_STATUS", "adssp.reports.audit.licensedusers.emfa_license_not_consumed");
						}
					}
					else
					{
						// Remaining keys are read as strings from the users-table columns, and a
						// null value becomes "-".
						String val = (String) dataSet.getValue(str);
						if(val == null)
						{
							val = "-";
						}
						p.put(str ,val);
					}
				}
				if(export)
				{
					CommonUtil.escapeFormulaInjectionInJson(p,exportType);
				}
				list.add(p);
			}
			}catch (Exception e) {
				logger.log(Level.SEVERE,"Dataset Exception in getUsers method",e);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in getUsers method",e);
		}
		finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		return list;
	}
	
	/**
	 * Returns a resource key when AaaLogin has a row for this name and domain, both matched with a
	 * false case flag, joined to a role mapping that meets the ADMP_ROLE_ID condition on 10000.
	 * Returns null when no row matches and also when the lookup fails, so a caller cannot tell the
	 * two apart.
	 */
	public static String isTechnicanUser(String samAccName, String domainName) 
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), samAccName, 0,false);
			crit =crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0,false));
			crit=crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping","ADMP_ROLE_ID"),10000L,1));
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
			Join j = new Join(Table.getTable("AaaLogin"), Table.getTable("ADMPUsersRoleMapping"), new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2);
			sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"));
			sq.addJoin(j);
			sq.setCriteria(crit);
			DataObject obj = CommonUtil.getPersistence().get(sq);
			
			if(obj.isEmpty())
			{
				return null;
			}
			else
			{
				return "adssp.reports.audit.licensedusers.text_technician_notallow";
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in isTechnicianUser method",e);
			return null;
		}
	}
	
	
	/**
	 * Checks enrollment for the login with no extra condition.
	 */
	public static boolean isEnrolledUser(Long loginId)
	{
		return isEnrolledUser(loginId,(Criteria)null);
	}
	/**
	 * Reports true when the login has a row in SSPUserPropertyMap that also satisfies the optional
	 * extra criteria. On any exception it returns true, so an error reads as enrolled.
	 */
	public static boolean isEnrolledUser(Long loginId,Criteria criteria)
	{
		try
		{
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
			Join join = new Join(Table.getTable("AaaLogin"), Table.getTable("SSPUserPropertyMap"), new String[]{"LOGIN_ID"}, new String[]{"USER_LOGIN_ID"}, 2);
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0);
			if(criteria != null)
			{
			    crit = crit.and(criteria);
			}
			sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"));
			sq.addJoin(join);
			sq.setCriteria(crit);
			DataObject obj = DBUtil.getPersistence().get(sq);
			if(!obj.isEmpty()){	
			return true;
			}
			else{
			return false;
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in isEnrolledUser method ", e);
			return true;
		}
		
	}
	
	
	/**
	 * Same check without a DNS name, so domainName is used exactly as given.
	 */
	public static String isEnrolledUser(String samAccName, String domainName) {
		return isEnrolledUser(samAccName,domainName,null);
	}
	
	/**
	 * When a DNS name is given, domainName is replaced by the DOMAIN_NAME of the first
	 * ADSMDomainConfiguration row the lookup returns; then the login is found by name and domain.
	 * A login with no enrollment-map row is reported not enrolled, and one with a row is further
	 * checked with EnrollmentHandler.isEnrolled. Errors also return the not-enrolled key.
	 */
	public static String isEnrolledUser(String samAccName, String domainName, String domainDnsName) 
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), samAccName, 0,false);
			if(domainDnsName != null && (!domainDnsName.equals("")))
			{
				  String tableName = "ADSMDomainConfiguration";
				  Criteria c = new Criteria(Column.getColumn(tableName, "DOMAIN_DNS_NAME"), domainDnsName, 0,false);
				  c.and(new Criteria(Column.getColumn(tableName, "DOMAIN_FLAT_NAME"), domainName, 0,false));
				  DataObject dataObj = CommonUtil.getPersistence().get(tableName, c);
				  if(!dataObj.isEmpty())
				  {
					  Row r = dataObj.getFirstRow(tableName);
					  domainName = (String) r.get("DOMAIN_NAME");
				  }
			}
			crit =crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0,false));
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
			Join j = new Join(Table.getTable("AaaLogin"), Table.getTable("SSPUserPropertyMap"), new String[]{"LOGIN_ID"}, new String[]{"USER_LOGIN_ID"}, 2);
			sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		
			sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"));
			sq.addJoin(j);
			sq.setCriteria(crit);
			DataObject obj = CommonUtil.getPersistence().get(sq);
			
			if(obj.isEmpty())
			{
				return "adssp.reports.audit.licensedusers.statmsg_not_enrolled_user";
			}
			else
			{
				Boolean enrollStatus = EnrollmentHandler.isEnrolled(samAccName,domainName);
				if(!enrollStatus)
				{
					return "adssp.reports.audit.licensedusers.statmsg_not_enrolled_user";
				}
				return "adssp.reports.audit.licensedusers.statmsg_enrolled_user";
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in isEnrolledUser method",e);
			return "adssp.reports.audit.licensedusers.statmsg_not_enrolled_user";
		}
	}
	
	
	/**
	 * Generate the Criteria for the query from search String. query to be search according to search String
	 * 
	 * @param tableName
	 * @param searchString
	 * @return
	 */
	public static Criteria getSearchCriteria(String tableName, String searchString)
	{
		// Pattern.quote makes "||" a literal separator, and the limit of 2 keeps any later "=" in
		// the value. So "NAME=a=b||DISPLAY_NAME=c" yields NAME matching *a=b* ANDed with
		// DISPLAY_NAME matching *c*. A pair without "=" throws inside the loop, and whatever was
		// built so far, possibly null, is returned.
		Criteria searchCrit = null;
		try
		{
			/*
			 * Searched columns will has the "||" symbol between them
			 * so split with this symbol and get each search params
			 */
			String[] splittedStr = searchString.split(Pattern.quote("||"));
			for (String param : splittedStr) 
			{
				String[] arr = param.split("=", 2);
				if(searchCrit != null)
				{
					searchCrit = searchCrit.and(new Criteria(Column.getColumn(tableName, arr[0]), "*"+QueryUtil.mickeyCriteriaEscape(arr[1])+"*", 2,false));
				}
				else
				{
					searchCrit = new Criteria(Column.getColumn(tableName, arr[0]), "*"+QueryUtil.mickeyCriteriaEscape(arr[1])+"*", 2,false);
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in getSearchCriteria method",e);
		}
		return searchCrit;
	}
	
	/**
	 * This function will remove the selected user's licenses
	 * @param domainName
	 * @param usersToDelete
	 */
	
	public static void deleteLicensedUsers(String domainName, String[] usersToDelete)
	{
		try 
		{
			// Scheduler settings for these users are updated before their AaaLogin rows are
			// deleted, and names and domain are matched with a false case flag. When the product
			// is integrated, technician details are synced afterwards. Failures are only logged,
			// so the batch loop in deleteLicensedUsers cannot tell that a batch failed.
			SchedulerHandler.changeTechnicianSchedulerProps(domainName, usersToDelete);
			DeleteQuery deleteQuery = new DeleteQueryImpl("AaaLogin");
			Criteria crit =  new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),domainName ,0,false);
			crit = crit.and(Column.getColumn("AaaLogin", "NAME"), usersToDelete, 8,false);
			deleteQuery.setCriteria(crit);
			DBUtil.getPersistence().delete(deleteQuery);
			//sync the technician details
        	if(com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated())
			{
        		TechnicianHandler.syncTechnicianDetails();
			}
		} 
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in deleteLicensedUsers method",e);
		}
	}
	
	
	/**
	 * Removes one component's license by setting STATUS false on the matching
	 * SSPLicenseComponentVsUserEntity rows, joined to AaaLogin on USER_ID = LOGIN_ID, instead of
	 * deleting them. The login and its other components stay. Because the derived license table
	 * keeps only rows whose STATUS is true, the change shows in the report at once. Errors are
	 * logged and swallowed.
	 */
	public static void deleteLicensedUsersForComponent(String domainName, String[] usersToDelete,int componentId) {
		try 
		{
			
			UpdateQuery updateQuery = new UpdateQueryImpl("SSPLicenseComponentVsUserEntity");
			Join join = new Join("SSPLicenseComponentVsUserEntity","AaaLogin", new String[] {"USER_ID"},new String[] {"LOGIN_ID"} ,2);		
			updateQuery.addJoin(join);
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),domainName ,0,false);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "NAME"),usersToDelete ,8,false));
			criteria = criteria.and(new Criteria(new Column("SSPLicenseComponentVsUserEntity","COMPONENT_ID"),componentId,0));
			updateQuery.setCriteria(criteria);
		    updateQuery.setUpdateColumn("STATUS", false);
			DBUtil.getPersistence().update(updateQuery);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in deleteLicensedUsersForComponent method",e);
		}
		
	}
	

	/**
	 * Counts the SSPUserPropertyMap rows that meet EnrolledUsersReportUtil's enrolled criteria,
	 * reading the count by column position; returns 0 on failure.
	 */
	public static int getEnrolledUsersCount()
	{
		Connection connection = null;
		int usedLicenseCount = 0;
		DataSet dataSet = null;
		try
		{
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SSPUserPropertyMap"));
			sq.setCriteria(EnrolledUsersReportUtil.getCriteriaForEnrolledUsers());
			Column col = Column.getColumn(null, "*").count();
			sq.addSelectColumn(col);
	        RelationalAPI relAPI = RelationalAPI.getInstance();
	        connection = relAPI.getConnection();
	        dataSet = relAPI.executeQuery(sq, connection);
	        while(dataSet.next()) {
	        	usedLicenseCount = (Integer) dataSet.getValue(1);
	        }
		}
        catch(Exception e)
        {
        	logger.log(Level.SEVERE, "Exception in getEnrolledUsersCount method", e);
        }
		finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
        return usedLicenseCount;
	}
	
	/**
	 * Total allowed minus used. The result is negative when more users hold a license than the
	 * license allows: 100 allowed and 104 used gives -4. A non-numeric NumberOfUsers property
	 * throws NumberFormatException to the caller, since nothing here catches it.
	 */
	public static int getAvailableLicenseCount()
	{
		int usedLicenseCount = LicensedUsersHandler.getUsedSSPRLicenseCount();
		int totalLicenseCount = Integer.parseInt(com.adventnet.sym.adsm.common.server.util.CommonUtil.getLicenseProperty("DomainUsers", "NumberOfUsers"));
		return totalLicenseCount - usedLicenseCount;
	}
	
	/**
	 * The ADSSP domain test comes before the local user domain test, so a name that passed both
	 * would get the ADSSP columns. For other domains, DISCLAIMER_STATUS is dropped while the
	 * disclaimer feature is off, leaving five AD columns instead of six. SHOW_SEARCH and
	 * IS_FILTER_COLUMN come from membership in the search and filter arrays; the other fields come
	 * from the parallel arrays at the same index.
	 */
	public static JSONArray getServerColumnList(String domainName, boolean isDisclaimerEnabled) throws JSONException
	{
		JSONArray columnList = new JSONArray();
		if(CommonUtil.isADSSPDomain(domainName)) {
			for (int i = 0; i < SSP_LICENSED_USERS_COLUMNS.length; i++) {
				JSONObject columnObj = new JSONObject();
				columnObj.put("ATTRIB_ID", SSP_LICENSED_USERS_COLUMNS_ID[i]);
				columnObj.put("ATTRIB_DISP_NAME", SSP_LICENSED_USERS_COLUMNS_DISPLAY[i]);
				columnObj.put("ATTRIB_COLUMN_NAME", SSP_LICENSED_USERS_COLUMNS[i]);
				columnObj.put("COLUMN_TYPE", SSP_LICENSED_USERS_FILTER_COLUMNS_TYPES[i]);
				columnObj.put("SHOW_SEARCH", Arrays.asList(SSP_LICENSED_USERS_SEARCH_COLUMNS).contains(SSP_LICENSED_USERS_COLUMNS[i]));
				columnObj.put("IS_FILTER_COLUMN", Arrays.asList(SSP_LICENSED_USERS_FILTER_COLUMNS).contains(SSP_LICENSED_USERS_COLUMNS[i]));
				columnObj.put("IS_SORTABLE", SSP_LICENSED_USERS_SORT_COLUMNS[i]);
				columnObj.put("IS_VISIBLE", SSP_LICENSED_USERS_VISIBLE_COLUMNS[i]);
				columnList.put(columnObj);
			}
		}
		else if (CommonUtil.isLocalUserDomain(domainName)) {
			for (int i = 0; i < LICENSED_LOCAL_USERS_COLUMNS.length; i++) {
				JSONObject columnObj = new JSONObject();
				columnObj.put("ATTRIB_ID", LICENSED_LOCAL_USERS_COLUMNS_ID[i]);
				columnObj.put("ATTRIB_DISP_NAME", LICENSED_LOCAL_USERS_COLUMNS_DISPLAY[i]);
				columnObj.put("ATTRIB_COLUMN_NAME", LICENSED_LOCAL_USERS_COLUMNS[i]);
				columnObj.put("COLUMN_TYPE", LICENSED_LOCAL_USERS_FILTER_COLUMNS_TYPES[i]);
				columnObj.put("SHOW_SEARCH", Arrays.asList(LICENSED_LOCAL_USERS_SEARCH_COLUMNS).contains(LICENSED_LOCAL_USERS_COLUMNS[i]));
				columnObj.put("IS_FILTER_COLUMN", Arrays.asList(LICENSED_LOCAL_USERS_FILTER_COLUMNS).contains(LICENSED_LOCAL_USERS_COLUMNS[i]));
				columnObj.put("IS_SORTABLE", LICENSED_LOCAL_USERS_SORT_COLUMNS[i]);
				columnObj.put("IS_VISIBLE", LICENSED_LOCAL_USERS_VISIBLE_COLUMNS[i]);
				columnList.put(columnObj);
			}
		}
		else {
		
			for (int i=0;i<LICENSED_USERS_COLUMNS.length;i++)
			{
				if(isDisclaimerEnabled || !LICENSED_USERS_COLUMNS[i].equalsIgnoreCase("DISCLAIMER_STATUS")){
					
					JSONObject columnObj = new JSONObject() ;
					columnObj.put("ATTRIB_ID", LICENSED_USERS_COLUMNS_ID[i]);
					columnObj.put("ATTRIB_DISP_NAME",LICENSED_USERS_COLUMNS_DISPLAY[i]);
					columnObj.put("ATTRIB_COLUMN_NAME", LICENSED_USERS_COLUMNS[i]);
					columnObj.put("COLUMN_TYPE", LICENSED_USERS_FILTER_COLUMNS_TYPES[i] );
					columnObj.put("SHOW_SEARCH", Arrays.asList(LICENSED_USERS_SEARCH_COLUMNS).contains(LICENSED_USERS_COLUMNS[i]));
					columnObj.put("IS_FILTER_COLUMN", Arrays.asList(LICENSED_USERS_FILTER_COLUMNS).contains(LICENSED_USERS_COLUMNS[i]));
					columnObj.put("IS_SORTABLE", LICENSED_USERS_SORT_COLUMNS[i]);
					columnObj.put("IS_VISIBLE", LICENSED_USERS_VISIBLE_COLUMNS[i]);
					columnList.put(columnObj);
				}
			}
		}
		return columnList;
	}
	
	/**
	 * to get groups from tech mapping table and find users for it from group member table
	 * @param domainName
	 * @return
	 */
	public static ArrayList getGroupRoleMappingUsers(String domainName) {
		// Collects the OBJECT_GUIDs of groups mapped to roles for this domain, then the member
		// GUIDs of those groups from ADSMGroupMembers. Null and repeated member GUIDs are skipped,
		// so each GUID appears once, in the order first seen. On error the GUIDs gathered so far
		// are returned.
		ArrayList objectGUIDList = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			ArrayList groupsList = new ArrayList(); 
			String technicianGroupMapTN = "ADMPDomainGroupRoleMapping"; 
			Criteria cr = new Criteria(new Column(technicianGroupMapTN,"DOMAIN_NAME"),domainName,0); 
			DataObject dObj = CommonUtil.getPersistenceLite().get(technicianGroupMapTN,cr); 
			if(!dObj.isEmpty()) 
			{ 
				Iterator it = dObj.getRows(technicianGroupMapTN); 
				while(it.hasNext()) 
				{ 
					Row r = (Row)it.next();
					groupsList.add(r.get("OBJECT_GUID")); 
				} 
			} 
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMGroupMembers")); 
			Criteria groupMemCri = new Criteria(new Column("ADSMGroupMembers","OBJECT_GUID"),groupsList.toArray(),8); 
			sq.setCriteria(groupMemCri); 
			sq.addSelectColumn(Column.getColumn("ADSMGroupMembers", "GROUP_MEMBER_OBJECTGUID")); 
			sq.addSelectColumn(Column.getColumn("ADSMGroupMembers", "MEMBER_ID")); 
		
	        RelationalAPI relAPI = RelationalAPI.getInstance();
	        connection = relAPI.getConnection();
	        dataSet = relAPI.executeQuery(sq, connection);
				
			while(dataSet.next()) 
			{
				String objectGUID = dataSet.getString("GROUP_MEMBER_OBJECTGUID");
				if(objectGUID !=null && !objectGUIDList.contains(objectGUID))
				{
					objectGUIDList.add(objectGUID);
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getGroupRoleMappingUsers method", e);
		}
		finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		return objectGUIDList;
	}
	
	
}
