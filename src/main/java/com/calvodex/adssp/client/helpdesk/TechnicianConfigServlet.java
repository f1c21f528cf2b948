/*
 * Handles the HTTP actions for configuring help-desk technicians. These are: listing technicians
 * in pages, changing the role of a technician user or group, adding and deleting technicians,
 * resetting passwords, editing role permissions, and reading or saving the technician policy's
 * password, general and blocking settings. Each public handler reads the logged-on credential from
 * AuthUtil and the request parameters, checks authority through ADSSPRoleHandler and
 * PrivilegeAuthorizer, passes the work to TechnicianHandler or the policy handlers, and writes one
 * JSON object whose sSTATUS or eSTATUS usually holds a resource-bundle key. The technician list is
 * built by setTechnicianDetailsInResponse and kept in the HTTP session under TECHNICIAN_PG_PROPS.
 * The paged branch of getTechnicians and the row update in changeTechnicianRole read that stored
 * list, so a call that builds it must run earlier in the same session.
 */
package com.calvodex.adssp.client.helpdesk;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.util.GroupUtil;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.helpdesk.TechnicianHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceConstants;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.PaginatedList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-instance fields; all working state lives in the request, the HTTP session and the
 * static handlers it calls.
 */
public class TechnicianConfigServlet {

	private static Logger logger = Logger.getLogger(TechnicianConfigServlet.class.getName());
	/**
	 * Declared volatile so the double-checked locking in getInstance hands other threads a fully
	 * constructed object.
	 */
	private static volatile TechnicianConfigServlet instance = null;

	/**
	 * Private so the only way to obtain the object is getInstance.
	 */
	private TechnicianConfigServlet() {
	}

	/**
	 * The first null test runs without a lock so later calls skip synchronization. The second test
	 * inside the class lock ensures two threads that both saw null create only one instance.
	 */
	public static TechnicianConfigServlet getInstance() {
		if (instance == null) {
			synchronized (TechnicianConfigServlet.class) {
				if (instance == null) {
					instance = new TechnicianConfigServlet();
				}
			}
		}
		return instance;
	}

	/**
	 * Works in two modes chosen by whether PAGE_SIZE is present. Without it, the full technician
	 * list is rebuilt and setup data is added: extended actions, configured domains, and the
	 * caller's id, domain and group GUIDs. With it, the list already stored in the session is
	 * filtered again and paged. Both modes add HAS_WORKGROUP_PERMISSION, computed from the role
	 * ids stored in the session.
	 */
	public void getTechnicians(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		Long loggedOnLoginId = AuthUtil.getUserCredential().getLoginId();
		String domainName = AuthUtil.getUserCredential().getDomainName();
		JSONObject requestObject = new JSONObject();
		// Copies the request parameters into requestObject; the paged branch reads SEARCH_STRING
		// and the paging values from it.
		CommonUtil.parseRequest(request, requestObject);
		if (request.getParameter("PAGE_SIZE") == null) {
			setTechnicianDetailsInResponse(request, responseObj);
			responseObj.put("EXTENDED_ACTIONS", TechnicianHandler.getExtendedActions());
			responseObj.put("CONFIGURED_DOMAINS", DomainHandler.getDomainListObject());
			responseObj.put("LOGGED_IN_USER_ID", loggedOnLoginId);
			responseObj.put("LOGGED_IN_USER_DOMAIN", domainName);
			// Callers from the product's own domain and callers that are technicians get an empty
			// group GUID list. Other domain users get the GUIDs resolved from the group DNs stored
			// in the session attribute userGroups, within their domain.
			if (CommonUtil.isADSSPDomain(domainName) || ADSSPRoleHandler.isTechnician(loggedOnLoginId)) {
				responseObj.put("LOGGEDIN_USER_GROUP_GUID_LIST", new ArrayList());
			}
			else {
				ArrayList groupGUIDList = GroupUtil.getGroupsGUIDListFromDN((ArrayList)request.getSession().getAttribute("userGroups"), domainName);
				responseObj.put("LOGGEDIN_USER_GROUP_GUID_LIST", groupGUIDList);
			}
		}
		else {
			// SEARCH_STRING is itself JSON text. optString returns an empty string when the
			// parameter is absent, so the trimmed emptiness test decides between filtering and
			// clearing the filter.
			String searchString = requestObject.optString("SEARCH_STRING").trim() ;
			PaginatedList<Hashtable> pgList = (PaginatedList<Hashtable>) request.getSession().getAttribute("TECHNICIAN_PG_PROPS");
			if (!searchString.isEmpty()) {
				JSONObject searchDetails = new JSONObject(searchString);
				Hashtable searchDet = new Hashtable();
				// get throws when NAME or ADMP_ROLE_ID is missing, while the other three fields
				// fall back to null. For example, {"NAME":"ann","ADMP_ROLE_ID":2} yields
				// DOMAINNAME, TECHNICIAN_TYPE and USER_STATUS as null.
				searchDet.put("NAME", searchDetails.get("NAME"));
				searchDet.put("ADMP_ROLE_ID", searchDetails.get("ADMP_ROLE_ID"));
				searchDet.put("DOMAINNAME", searchDetails.optString("DOMAINNAME",null));
				searchDet.put("TECHNICIAN_TYPE", searchDetails.optString("TECHNICIAN_TYPE",null));
				searchDet.put("USER_STATUS",searchDetails.optString("USER_STATUS",null));
				pgList.searchList(searchDet);
			}
			else {
				// Drops the filter left on the session list by an earlier search, so an empty
				// search shows every entry again.
				pgList.clearSearch();
			}
			// Applies the paging values from requestObject before the navigation data and the
			// current page's rows are read back.
			PaginatedList.doPaginate(pgList, requestObject);
			responseObj.put("NAVIGATION_PARAMS", PaginatedList.getNavigationParams(pgList));
			responseObj.put("CURRENT_PAGE", pgList.getCurrentPage());
			responseObj.put("TECHNICIAN_DETAIL", pgList.getListForCurrentPage());
		} 
		responseObj.put("HAS_WORKGROUP_PERMISSION", (ADSSPRoleHandler.isLocalUserPermissionEnabled((ArrayList<Long>)request.getSession().getAttribute("ROLES"))));
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	/**
	 * Only a product user receives the technician policy's password rules together with its
	 * PASSWORD_STRENGTH. Any other caller gets an empty JSON object with no status key.
	 */
	public void getTechnicianPPESettings(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObj = new JSONObject();
		Long loggedOnLoginId = AuthUtil.getUserCredential().getLoginId();
		if(ADSSPRoleHandler.isADSSPUser(loggedOnLoginId)){
			Long policyId = PolicyHandler.getTechnicianPolicyID();
			JSONObject passwordPolicyDetails = new JSONObject();
			PPEHandler.getPasswordPolicyDetails(policyId, passwordPolicyDetails);
			JSONArray colNames = new JSONArray();
			colNames.put("PASSWORD_STRENGTH");
			// Reads only the PASSWORD_STRENGTH column of the policy's SSPSecurity settings.
			JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, colNames, "SSPSecurity");
			responseObj.put("PASSWORD_POLICY_DETAILS", passwordPolicyDetails);
			// When the value is absent this is null, and org.json's put with a null value removes
			// the key, so the client then sees no PASSWORD_STRENGTH.
			String passwordStrength = colValues.optString("PASSWORD_STRENGTH", null);
			responseObj.put("DEFAULT_DICTIONARY_NAME", "defaultDictionary.txt");
			passwordPolicyDetails.put("PASSWORD_STRENGTH", passwordStrength);
			responseObj.put("PASSWORD_POLICY_DETAILS", passwordPolicyDetails);
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	/**
	 * Only the default admin may edit permissions. EXTENDED_ACTIONS is a JSON array of objects
	 * with ID and ACTIONS, where ACTIONS maps module keys to action arrays. For example,
	 * [{"ID":3,"ACTIONS":{"a":[..],"b":[..]}}] makes two TechnicianHandler calls for role 3. There
	 * is no catch, so a malformed later entry throws after earlier entries have already been
	 * applied.
	 */
	public void changeRolePermission(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		Long loginId = AuthUtil.getUserCredential().getLoginId();
		if (ADSSPRoleHandler.isDefaultAdmin(loginId)) {
			JSONArray extendedActions = new JSONArray(request.getParameter("EXTENDED_ACTIONS"));
			for (int i = 0; i < extendedActions.length(); i++) {
				JSONObject roleDetail = extendedActions.getJSONObject(i);
				Long roleId = roleDetail.getLong("ID");
				JSONObject actions = roleDetail.getJSONObject("ACTIONS");
				Iterator<String> moduleKeys = actions.keys();
				while (moduleKeys.hasNext()) {
					String moduleKey = moduleKeys.next();
					JSONArray moduleActions = actions.getJSONArray(moduleKey);
					TechnicianHandler.changeRolePermission(roleId, moduleActions, moduleKey);
				}
			}
			responseObj.put("sSTATUS", "adssp.helpdesk.change_role_permission.successfully_changed_role_permission");
		}
		else {
			responseObj.put("eSTATUS", "adssp.helpdesk.change_role_permission.cant_changed_role_permission");
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	/**
	 * TECHNICIAN_TYPE equal to TECHNICIAN_USER changes one login's role; any other value is
	 * handled as a group identified by GROUP_GUID and DOMAIN_NAME. Every failure, including
	 * number-parse errors, is reported as eSTATUS carrying the exception message.
	 */
	public void changeTechnicianRole(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		try {
			Long loggedOnLoginId = AuthUtil.getUserCredential().getLoginId();
			String type = request.getParameter("TECHNICIAN_TYPE");
			Long roleId = Long.parseLong(request.getParameter("ROLE_ID"));
			String roleName = request.getParameter("ROLE_NAME");
			String domainName = request.getParameter("DOMAIN_NAME");
			Boolean isWorkgroupEnabled = Boolean.parseBoolean(request.getParameter("IS_WORKGROUP_ENABLED"));

			if (type.equalsIgnoreCase("TECHNICIAN_USER")) {
				Long technicianLoginId = Long.parseLong(request.getParameter("LOGIN_ID"));
				// The request passes when the caller is authorized for DOMAIN_NAME, or when
				// DOMAIN_NAME is the product's own domain and the target login is a product user.
				// Any other combination is logged and refused.
				if ((!CommonUtil.isADSSPDomain(domainName) || !ADSSPRoleHandler.isADSSPUser(technicianLoginId)) && !PrivilegeAuthorizer.isAuthorizedDomain(domainName)) {
					logger.log(Level.SEVERE, "Attempting to change Role for the user in the domainName = " + domainName + " failed");
					throw new Exception("adssp.request.invalid.param.error");
				} else if (loggedOnLoginId.equals(technicianLoginId)) { 
					throw new Exception("adssp.config.tech.error_cannot_change_role_logon_user");
				} else if (1L == technicianLoginId) {				
					throw new Exception("adssp.helpdesk.change_role.default_admin_alert");
				} else {				
					// The user form of changeRoleID is passed an empty string as its third
					// argument.
					TechnicianHandler.changeRoleID(technicianLoginId, roleId, new String(), isWorkgroupEnabled);
				}
			} 
			else {
				if (!PrivilegeAuthorizer.isAuthorizedDomain(domainName)) {
					logger.log(Level.SEVERE, "Attempting to change GROUP_GUID Role in the domainName = " + domainName + " failed");
					throw new Exception("adssp.request.invalid.param.error");
				}
				String groupGUID = request.getParameter("GROUP_GUID");
				TechnicianHandler.changeRoleID(groupGUID, domainName, roleId, isWorkgroupEnabled);
			}
			responseObj.put("sSTATUS", "adssp.helpdesk.change_role.successfully_changed_role");			
			// After a successful change, the matching row in the cached session list is patched so
			// it shows the new role id and name. Only the current page's rows are scanned, and the
			// loop stops at the first match.
			PaginatedList<Hashtable> pgList = (PaginatedList<Hashtable>) request.getSession().getAttribute("TECHNICIAN_PG_PROPS");
			List<Hashtable> techList = pgList.getListForCurrentPage();
			for (int i = 0; i < techList.size(); i++) {
				Hashtable technicianDetail = (Hashtable) techList.get(i);
				String technicianDetailType = (String) technicianDetail.get("TECHNICIAN_TYPE");
				if (type.equalsIgnoreCase("TECHNICIAN_USER")) {
					if (technicianDetailType.equalsIgnoreCase("TECHNICIAN_USER")) {
						Long technicianLoginId = Long.parseLong(request.getParameter("LOGIN_ID"));
						Long techLoginId = (Long) technicianDetail.get("LOGIN_ID");
						if (techLoginId.equals(technicianLoginId)) {
							technicianDetail.put("ADMP_ROLE_ID", roleId);
							technicianDetail.put("ADMP_ROLE_NAME", roleName);
							break;
						}
					}
				} 
				else {
					if (technicianDetailType.equalsIgnoreCase("TECHNICIAN_GROUP")) {
						String groupGUID = request.getParameter("GROUP_GUID");
						String techGroupGUID = (String) technicianDetail.get("OBJECT_GUID");
						String techDetDomainName = (String) technicianDetail.get("DOMAINNAME");
						// Group rows match only when both the GUID and the domain name agree,
						// compared without regard to case.
						if ((groupGUID.equalsIgnoreCase(techGroupGUID)) && (domainName.equalsIgnoreCase(techDetDomainName))) {
							technicianDetail.put("ADMP_ROLE_ID", roleId);
							technicianDetail.put("ADMP_ROLE_NAME", roleName);
							break;
						}
					}
				}
			}
			// When the product is integrated, technician details are synchronized after the role
			// change.
			if(com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated()){
				TechnicianHandler.syncTechnicianDetails();
			}
		} catch (Exception e) {			
			logger.log(Level.SEVERE, ":: Exception in changeTechnicianRole ::" + e.getMessage());			
			responseObj.put("eSTATUS", e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	/**
	 * Uses the same authorization rule, and the same refusals of self and login id 1, as
	 * changeTechnicianRole. Groups are removed by GUID and domain. Whatever the outcome, the
	 * technician list is rebuilt and returned with the status.
	 */
	public void deleteTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		try {
			Long loggedOnLoginId = AuthUtil.getUserCredential().getLoginId();
			String type = request.getParameter("TECHNICIAN_TYPE");
			String domainName = request.getParameter("DOMAIN_NAME");
			if (type.equalsIgnoreCase("TECHNICIAN_USER")) {
				Long technicianLoginId = Long.parseLong(request.getParameter("LOGIN_ID"));
				if ((!CommonUtil.isADSSPDomain(domainName) || !ADSSPRoleHandler.isADSSPUser(technicianLoginId)) && !PrivilegeAuthorizer.isAuthorizedDomain(domainName)) {
					logger.log(Level.SEVERE, "Attempting to delete Technician in the domainName = " + domainName + " failed");
					throw new Exception("adssp.request.invalid.param.error");
				} else if (loggedOnLoginId.equals(technicianLoginId)) {
					throw new Exception("adssp.config.tech.error_cannot_delete_logon_user");
				} else if (1L == technicianLoginId) { 
					throw new Exception("adssp.helpdesk.delete_technician.cant_delete_default_admin");
				} else {				
					if(technicianLoginId != null){
						// The technician's scheduler properties are changed before the role or
						// account is removed.
						TechnicianHandler.changeTechnicianSchedulerProps(technicianLoginId);
					}
					String isEnrollUser = "false";
					// Only users outside the product domain are checked for enrollment. A
					// product-domain user keeps isEnrollUser as "false" and always has the account
					// deleted.
					if(!CommonUtil.isADSSPDomain(domainName)){
						isEnrollUser = EnrollmentHandler.isEnrolled(technicianLoginId);
					}
					logger.log(Level.INFO, "domainName = " + domainName + " technicianLoginId = " + technicianLoginId + " isEnrollUser : " + isEnrollUser);
					// An enrolled domain user keeps the account and loses only the technician
					// role. Otherwise the product user is deleted, and a false result becomes an
					// error.
					if (isEnrollUser.equals("true")) {
						TechnicianHandler.removeTechnicianRole(technicianLoginId);
						logger.log(Level.INFO, "Changed the role to domain user from technician");
					} else {
						boolean isDeleted = ADSSPUserHandler.deleteADSSPUser(technicianLoginId);
						if (isDeleted == false) {
							throw new Exception("adssp.exception.java.unable_delete_user");
						}
					}				
				}
				// Synchronization runs only in the user branch; group deletion does not trigger
				// it.
				if(com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated()){
					TechnicianHandler.syncTechnicianDetails();
				}
			} 
			else {
				if (!PrivilegeAuthorizer.isAuthorizedDomain(domainName)) {
					logger.log(Level.SEVERE, "Attempting to delete GROUP_GUID in the domainName = " + domainName + " failed");
					throw new Exception("adssp.request.invalid.param.error");
				}
				String groupGUID = request.getParameter("GROUP_GUID");
				TechnicianHandler.deleteTechnicianGroup(groupGUID, domainName);
			}
			responseObj.put("sSTATUS", "adssp.enrollment.AD_questions.question_deleted_successfully");
		} catch (Exception e) {
			logger.log(Level.SEVERE, ":: Exception in deleteTechnician" + e.getMessage());
			responseObj.put("eSTATUS",e.getMessage());
		}
		// Runs even after an error, so the client always receives a freshly built and paged list.
		setTechnicianDetailsInResponse(request, responseObj);
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	public void addTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception {		
		JSONObject responseObj = new JSONObject();
		try {
			String domainName = request.getParameter("DOMAIN_NAME");
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			// Workgroup access is granted only when the session roles allow local-user permission
			// and IS_WORKGROUP_ENABLED is "true". parseBoolean treats any other text, or a missing
			// parameter, as false.
			Boolean isWorkgroupEnabled = ((ADSSPRoleHandler.isLocalUserPermissionEnabled((ArrayList<Long>)request.getSession().getAttribute("ROLES"))) && (Boolean.parseBoolean(request.getParameter("IS_WORKGROUP_ENABLED"))));

			boolean isADSSPDomain = CommonUtil.isADSSPDomain(domainName);
			// Adding to the product's own domain is allowed when the caller is a product user.
			// Adding to any domain is also allowed when the caller is authorized for it. Other
			// cases get the internal_error key.
			if (!(isADSSPDomain && ADSSPRoleHandler.isADSSPUser(loginId)) && !PrivilegeAuthorizer.isAuthorizedDomain(domainName)) {
				logger.log(Level.SEVERE, "Attempting to add user in the domainName = " + domainName + " failed");
				responseObj.put("eSTATUS", "adssp.common.error.internal_error");
			} 
			else {
				Long policyId = PolicyHandler.getTechnicianPolicyID();
				Long roleId = Long.parseLong(request.getParameter("ROLE_ID"));
				// Technicians in the product domain are local accounts. The client-encrypted
				// password is decrypted, then checked against the technician policy together with
				// the login name. A failing check returns the policy's statusMsg instead of
				// creating the account.
				if (isADSSPDomain) {
					String loginName = request.getParameter("LOGIN_NAME");
					String password = request.getParameter("PASSWORD");
					password = ClientEncryptionHandler.getPlainText(password);
					JSONObject pwdCheckResult = PPEHandler.validatePasswordPolicy(password, "", policyId, loginName);
					boolean isValidPassword = pwdCheckResult.optBoolean("pwdCheckResult");
					if (isValidPassword) {
						try {
							TechnicianHandler.createADSSPTechnician(loginName, password, roleId, isWorkgroupEnabled);
							responseObj.put("sSTATUS","adssp.configuration.tech_success_user_created");
						}
						catch (Exception e) { 
							responseObj.put("eSTATUS", e.getMessage());
						}
					} 
					else {
						responseObj.put("eSTATUS", pwdCheckResult.optString("statusMsg", null));
					}
				} 
				else {
					// Both parameters are JSON array text: selected group GUIDs and selected user
					// DNs, added together in one handler call.
					JSONArray selectedGroupGUIDList = new JSONArray(request.getParameter("SELECTED_GROUP_GUID_LIST"));
					JSONArray selectedUserList = new JSONArray(request.getParameter("SELECTED_USER_DN_LIST"));
					try {
						TechnicianHandler.addDomainTechnician(domainName, selectedUserList, selectedGroupGUIDList, roleId, isWorkgroupEnabled);
						responseObj.put("sSTATUS","adssp.configuration.tech_success_user_created");
						if(com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated()){
							TechnicianHandler.syncTechnicianDetails();
						}
					} catch (Exception e) {					
						// A NativeException is turned into a message through getCustomizedError,
						// using its native message text. Any other exception returns its own
						// message.
						if(e instanceof NativeException){						
							String exceptionMsg = ((NativeException) e).getExceptionMsg();
							responseObj.put("eSTATUS", SelfServiceUtil.getCustomizedError(exceptionMsg));
						}else{
							responseObj.put("eSTATUS", e.getMessage());
						}
					}
				}
			}
		} catch (Exception e) {
			responseObj.put("eSTATUS",e.getMessage());
			logger.log(Level.SEVERE, "Exception in addTechnician method. ", e);
		}
		// The list is rebuilt after success or failure so the response reflects the current
		// technicians.
		setTechnicianDetailsInResponse(request, responseObj);
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	/**
	 * LOGIN_ID is parsed before the try, so a missing or non-numeric value propagates as an
	 * exception instead of producing an eSTATUS reply.
	 */
	public void resetPassword(HttpServletRequest request, HttpServletResponse response) throws Exception {		
		JSONObject responseObj = new JSONObject();
		Credential credential = AuthUtil.getUserCredential();
		Long currentLoginId = credential.getLoginId();
		String domainName = credential.getDomainName();
		Long technicianLoginId = Long.parseLong(request.getParameter("LOGIN_ID"));
		Long policyId = PolicyHandler.getTechnicianPolicyID();
		try {
			// Refused when the target is the default admin, when the target is the caller, or when
			// the caller's own domain is not the product domain. All three cases give the same
			// generic error key.
			if (ADSSPRoleHandler.isDefaultAdmin(technicianLoginId) || (technicianLoginId.equals(currentLoginId)) || !CommonUtil.isADSSPDomain(domainName)) {
				responseObj.put("eSTATUS", "adssp.common.text.unexpected_error");
			} 
			else {
				String password = request.getParameter("NEW_PASSWORD");
				password = ClientEncryptionHandler.getPlainText(password);
				// The login name is looked up in AaaLogin by LOGIN_ID, so the policy check
				// receives the same name argument it got when the account was created.
				String loginName = (String)AuthDBUtil.getObject("AaaLogin", "NAME", "LOGIN_ID", technicianLoginId);
				JSONObject pwdCheckResult = PPEHandler.validatePasswordPolicy(password, "", policyId, loginName);
				boolean isValidPassword = pwdCheckResult.optBoolean("pwdCheckResult");
				if (isValidPassword) {
					TechnicianHandler.resetPassword(technicianLoginId, password);
					responseObj.put("sSTATUS","adssp.configuration.tech_success_password_updated");
				}
				else {
					responseObj.put("eSTATUS", pwdCheckResult.optString("statusMsg", null));
				}
			}
		} 
		catch (Exception e) {
			responseObj.put("eSTATUS",e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	/**
	 * Builds the caller-visible list with group entries appended after user entries. It wraps the
	 * list in a PaginatedList of PAGE_SIZE rows, defaulting to 10, and applies the optional search
	 * and the paging. For example, 12 users and 3 groups with no PAGE_SIZE give 15 rows split into
	 * pages of 10.
	 */
	public static void setTechnicianDetailsInResponse(HttpServletRequest request, JSONObject responseObj) throws Exception {
		Long loggedOnLoginId = AuthUtil.getUserCredential().getLoginId();
		JSONObject requestObject = new JSONObject();
		CommonUtil.parseRequest(request, requestObject);
		Hashtable technicianUserGroupDetails = TechnicianHandler.getTechnicianUsersGroups(loggedOnLoginId);
		ArrayList technicianDetail = (ArrayList)technicianUserGroupDetails.get("TECHNICIAN_USER_LIST");
		// addAll extends the user list taken from the Hashtable in place; no new list is created.
		technicianDetail.addAll((ArrayList)technicianUserGroupDetails.get("TECHNICIAN_GROUP_LIST"));
		int pageSize = requestObject.optInt("PAGE_SIZE", 10);
		PaginatedList<Hashtable> pgList = new PaginatedList<Hashtable>(technicianDetail, pageSize);
		String searchString = requestObject.optString("SEARCH_STRING").trim();
		// Uses the same search fields and missing-field rules as the paged branch of
		// getTechnicians.
		if (!searchString.isEmpty()) {
			JSONObject searchDetails = new JSONObject(searchString);	
			Hashtable searchDet = new Hashtable();
			searchDet.put("NAME", searchDetails.get("NAME"));
			searchDet.put("ADMP_ROLE_ID", searchDetails.get("ADMP_ROLE_ID"));
			searchDet.put("DOMAINNAME", searchDetails.optString("DOMAINNAME",null));
			searchDet.put("TECHNICIAN_TYPE", searchDetails.optString("TECHNICIAN_TYPE",null));
			searchDet.put("USER_STATUS",searchDetails.optString("USER_STATUS",null));
			pgList.searchList(searchDet);
		}
		PaginatedList.doPaginate(pgList, requestObject);
		responseObj.put("NAVIGATION_PARAMS", PaginatedList.getNavigationParams(pgList));
		responseObj.put("CURRENT_PAGE", pgList.getCurrentPage());
		responseObj.put("TECHNICIAN_DETAIL", pgList.getListForCurrentPage());
		// Stored after filtering and paging, so later paged calls and role-row updates start from
		// this state.
		request.getSession().setAttribute("TECHNICIAN_PG_PROPS", pgList);
		responseObj.put("TECHNICIAN_USER_GUID_MAP", technicianUserGroupDetails.get("TECHNICIAN_USER_GUID_MAP"));
		responseObj.put("TECHNICIAN_GROUP_GUID_MAP", technicianUserGroupDetails.get("TECHNICIAN_GROUP_GUID_MAP"));
	}
	
	/*
	 * Function  : get technician general settings and blocking details.
	 */
	public void getTechnicianGeneralSettings(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		JSONObject responseObject = new JSONObject();
		try{
			// Only product users may read these settings; everyone else gets the access_denied
			// key.
			if(ADSSPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId())){
				Long policyId = PolicyHandler.getTechnicianPolicyID();
				JSONObject generalSettings = MFAUtil.getRequiredPCValues(policyId, new JSONArray().put("HIDE_CAPTCHA_SELFSERVICE").put("PREVENT_COPY_PASTE"), "SSPSecurity");
				// The stored HIDE_CAPTCHA_SELFSERVICE is reported as "1" only when it equals the
				// change-password-page captcha constant, and "0" otherwise. get throws if the key
				// is absent, and the catch turns that into eSTATUS.
				generalSettings.put("HIDE_CAPTCHA_SELFSERVICE", generalSettings.get("HIDE_CAPTCHA_SELFSERVICE").equals(Long.toString(PasswordSelfServiceConstants.CHANGE_PASSWORD_PAGE_CAPTCHA_VALUE)) ? "1" : "0");
				responseObject.put("TECHNICIAN_GENERAL_SETTINGS", generalSettings);
				responseObject.put("BLOCKING_DETAILS", MFAConfigurationHandler.getBlockingSettings(policyId));
			}
			else{
				responseObject.put("eSTATUS", "adssp.common.error.access_denied");
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"MFAConfigServlet :: getTechnicianGeneralSettings :: Exception  - ",e);
			responseObject.put("eSTATUS",e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response,responseObject.toString());
	}
	
	/*
	 * Function  : save technician general settings and blocking details.
	 */
	public void setTechnicianGeneralSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObject = new JSONObject();
		try{
			JSONObject requestObject = new JSONObject();	
			// Loads the request's resource bundle so the success message is sent as localized text
			// rather than as a key.
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			CommonUtil.parseRequest(request, requestObject);
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			Long policyId = PolicyHandler.getTechnicianPolicyID();
			if(ADSSPRoleHandler.isADSSPUser(loginId)){
				if(requestObject.has("TECHNICIAN_GENERAL_SETTINGS")){
					JSONObject generalSettings = new JSONObject(requestObject.optString("TECHNICIAN_GENERAL_SETTINGS",null));
					// Reverses the mapping used when reading. A "1" is stored as the captcha
					// constant, and anything else, including a missing value, is stored as "0".
					// PREVENT_COPY_PASTE also defaults to "0".
					generalSettings.put("HIDE_CAPTCHA_SELFSERVICE", (generalSettings.optString("HIDE_CAPTCHA_SELFSERVICE","0").equals("1") ? Long.toString(PasswordSelfServiceConstants.CHANGE_PASSWORD_PAGE_CAPTCHA_VALUE) : "0"));
					generalSettings.put("PREVENT_COPY_PASTE", generalSettings.optString("PREVENT_COPY_PASTE", "0"));
					MFAUtil.setRequestedPCValues(policyId, "SSPSecurity", generalSettings);
				}
				// Each section is saved only when present, so a request may update the general
				// settings, the blocking details, or both.
				if(requestObject.has("BLOCKING_DETAILS")){
					// The technician policy id is added to the blocking details before they are
					// saved, so the settings are stored against that policy.
					MFAConfigurationHandler.setBlockingSettings(new JSONObject(requestObject.optString("BLOCKING_DETAILS")).put("POLICY_ID",policyId));
				}
				responseObject.put("sSTATUS", rb.getString("ads.admin.logonsettings.message.success"));
			}
			else{
				responseObject.put("eSTATUS", "adssp.common.error.access_denied");
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"MFAConfigServlet :: setTechnicianGeneralSettings :: Exception  - ",e);	
			responseObject.put("eSTATUS",e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response,responseObject.toString());
	}
}
