/*
 * Supplies default behaviour for an application interface so that subclasses override only what
 * they need, and many methods just return a fixed null, false, true or empty array. The methods
 * with logic read the current or given user through the user API and the directory handler. They
 * also write application access audit rows, set and clear the short-lived OAUTH_REQUEST_ID cookie,
 * and build OAuth user info by fetching directory attributes through a directory class loaded by
 * name. Paired methods delegate downward: the no-argument getMultiADDomainList and the
 * response-taking postActionOfSAMLLogin and postOAuthLogin call their shorter forms, so overriding
 * the shorter form changes both.
 */
package com.calvodex.idmf.fw.iamapps.server.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.directory.IDMDirectory;
import com.calvodex.idmf.fw.directory.IDMDirectoryHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMEntityMappedAppsHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMAppEntityInterface;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;
import com.calvodex.idmf.fw.user.IDMUser;
import com.calvodex.idmf.fw.util.IDMCommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class IDMAbstractApplicationsImpl implements IDMApplicationsInterface {
	
	private static final Logger LOGGER = Logger.getLogger(IDMAbstractApplicationsImpl.class.getName());

	@Override
	public String getProductAccessURL() {
		return null;
	}

	@Override
	public JSONObject getProxySettings() {
		return null;
	}

	@Override
	public String getSamlURLPath(String appName, String configIdentifier, String urlFor) {
		return null;
	}
	
	@Override
	public Integer getDefaultSamlCertVal() {
		return 1;
	}

	@Override
	public boolean checkDomainNameValidation() {
		return true;
	}
	
	@Override
	public boolean assignPolicyWhileAppAddition() {
		return false;
	}
	
	@Override
	public boolean isBulkAssignmentSupported() {
		return true;
	}
	
	@Override
	public boolean isHttpsEnabledInAccessUrl() {
		return true;
	}

	@Override
	public ArrayList getMappedAppConfigIds(String entityType, Long mappedId) {
		return null;
	}

	@Override
	public Criteria getAppConfigListCritForEntityMapping() {
		return null;
	}

	@Override
	public Long getDefaultDirectoryTypeId() {
		return null;
	}

	@Override
	public String getDefaultDirSrcAttributesforApp() {
		return null;
	}
	
	/**
	 * Returns true as soon as at least one IDMFDirectories row has this DIRECTORY_TYPE_ID. It
	 * returns false when none does or when the query throws; in that case the stack trace is
	 * printed, not logged.
	 */
	@Override
	public boolean isDirectoriesConfigured(Long dirTypeID) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("IDMFDirectories", new Criteria(Column.getColumn("IDMFDirectories", "DIRECTORY_TYPE_ID"), dirTypeID, QueryConstants.EQUAL));
			if(!dataObject.containsTable("IDMFDirectories")) {
				return false;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public JSONObject getMappedADUserDetails(Long loginId, String logonName, ArrayList attributeList) throws Exception {
		return null;
	}
	
	/**
	 * The list for a view other than an assignment view.
	 */
	@Override
	public JSONObject getMultiADDomainList() {
		// Delegates with false; this base class returns null from both forms until a subclass
		// overrides the boolean one.
		return getMultiADDomainList(false);
	}

	@Override
	public JSONObject getMultiADDomainList(boolean isDataForAssignment) {
		return null;
	}

	@Override
	public String getDefaultDirSrcAttributeName(Long dirId) {
		return null;
	}
	
	@Override
	public void linkAccount(JSONObject accountDetails) throws Exception {
		return;
	}

	@Override
	public void unLinkAccount(Long loginId, Long appConfigID) throws Exception {
		return;
	}

	/**
	 * A new formatter is built on every call, so no SimpleDateFormat instance is shared between
	 * threads, and each call picks up the current format and time zone. A null time throws
	 * NullPointerException on unboxing, which nothing here catches.
	 */
	@Override
	public String getCustomizedDate(Long time) {
		Date date = new Date(time);
		SimpleDateFormat format = new SimpleDateFormat(IDMCommonUtil.getCurrentDateFormat());
		format.setTimeZone(TimeZone.getTimeZone(IDMCommonUtil.getCurrentTimeZone()));
		return format.format(date);
	}

	@Override
	public boolean isAccountLinked(Long loginId, Long appConfigId) {
		return false;
	}

	@Override
	public String getLinkedAccountUserName(Long loginId, Long appConfigID) {
		return null;
	}

	@Override
	public boolean isAppAssignedForEntity(Long entityId, Long appConfigId) {
		return false;
	}

	@Override
	public JSONObject getSSORediectUrls() {
		return null;
	}
	
	
	/**
	 * Default implementation based on the current user.
	 */
	@Override
	public JSONObject getUserLoginDetails(HttpServletRequest request) {
		JSONObject userLoginDetails = new JSONObject();
		try{
			// Set to false first so that it stays false when there is no current user or a later
			// step throws. It becomes true only after every other field is written, although an
			// exception midway can leave some fields filled.
			userLoginDetails.put("IS_VALID_USER", false);
			IDMUser user = IDMAPIFactory.getUserImpl().getCurrentUser();
			if(user!=null) {
				JSONObject directoryType = IDMDirectoryHandler.getDirectoryTypeForDirectory(user.getDirectoryId());
				userLoginDetails.put("USERNAME", user.getLoginName());
				userLoginDetails.put("LOGIN_ID", user.getUserId());
				userLoginDetails.put("USER_DISPLAY_NAME", user.getDisplayName());
				// ENTITY_ID repeats the user id, the same value as LOGIN_ID.
				userLoginDetails.put("ENTITY_ID", user.getUserId());
				userLoginDetails.put("DIRECTORY_TYPE_ID", directoryType.getLong("id"));
				userLoginDetails.put("IS_VALID_USER", true);
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return userLoginDetails;
	}
	
	@Override
	public void postActionOfSAMLLogin(HttpServletRequest request, JSONObject userLoginDetails) {
		return;
	}

	/**
	 * Ignores the response and forwards to the two-argument form, so a subclass that overrides
	 * only that form handles both calls; postOAuthLogin below pairs up the same way.
	 */
	@Override
	public void postActionOfSAMLLogin(HttpServletRequest request, HttpServletResponse response, JSONObject userLoginDetails) {
		postActionOfSAMLLogin(request, userLoginDetails);
	}

	@Override
	public void postOAuthLogin(HttpServletRequest request) {
		return;
	}

	@Override
	public void postOAuthLogin(HttpServletRequest request, HttpServletResponse response) {
		postOAuthLogin(request);
	}
	
	@Override
	public long auditApplicationAccess(HttpServletRequest request, JSONObject auditParams) {
		try {
			Row appAccessAudit = new Row("IDMFAppAccessAudit");
			// optLong yields 0 when APP_CONFIG_ID is absent, and TIMESTAMP falls back to the
			// current time in milliseconds only when the key is missing.
			appAccessAudit.set("APP_CONFIG_ID", auditParams.optLong("APP_CONFIG_ID"));
			appAccessAudit.set("USER_ID", auditParams.opt("USER_ID"));
			appAccessAudit.set("USER_NAME", auditParams.opt("USER_NAME"));
			appAccessAudit.set("MODULE", auditParams.opt("MODULE"));
			appAccessAudit.set("TIMESTAMP", auditParams.has("TIMESTAMP") ? auditParams.optLong("TIMESTAMP") : System.currentTimeMillis());
			appAccessAudit.set("ACCESS_STATUS", auditParams.opt("ACCESS_STATUS"));
			appAccessAudit.set("REMARKS", auditParams.opt("REMARKS"));
			appAccessAudit.set("CLIENT_DETAILS", auditParams.opt("CLIENT_DETAILS"));
			appAccessAudit.set("IS_IDP_INITIATED", auditParams.opt("IS_IDP_INITIATED"));
			appAccessAudit.set("APPLICATION_NAME", auditParams.optString("APPLICATION_NAME"));
			// HOST and IP are set only when the keys are present; otherwise those columns are left
			// unset.
			if(auditParams.has("HOST")){
				appAccessAudit.set("HOST",auditParams.optString("HOST"));
			}
			if(auditParams.has("IP")){
				appAccessAudit.set("IP",auditParams.optString("IP"));
			}
			DataObject writableObj = CommonUtil.getPersistence().constructDataObject();
			writableObj.addRow(appAccessAudit);
			CommonUtil.getPersistence().add(writableObj);
			// Returns the ACCESS_ID the row holds after the add. If that is null, unboxing to long
			// throws inside the try and the method returns -1, the same value as any other
			// failure.
			return (Long) appAccessAudit.get("ACCESS_ID");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while auditing application access ::", e);
		}
		return -1;
	}
	
	@Override
	public JSONArray getAvailableAssignmentModules() {
		return new JSONArray();
	}

	@Override
	public IDMAppEntityInterface getInstanceForEntity(String selectedEntity) {
		return null;
	}


	/**
	 * Default implementation; subclasses may override.
	 */
	@Override
	public JSONObject getOauthUserInfo(Long userId, Long appConfigId, JSONObject requestedAttributes, JSONObject oauthLoginAttributeList) {
		JSONObject userObject = new JSONObject();	//No I18N
		try {
			//Get User Details
			IDMUser user = IDMAPIFactory.getUserImpl().getUser(userId);
			// The directory type's attributes supply DIRECTORY_TYPE_ID for the mapped-name lookup
			// and IMPL_CLASS for loading the directory class. A null user throws here, and the
			// method returns the still-empty object.
			JSONObject directory = IDMDirectoryHandler.getDirectoryTypeForDirectory(user.getDirectoryId()).getJSONObject("attributes");
			String mappedUsername = IDMEntityMappedAppsHandler.getMappedUserName(appConfigId, userId, directory.getLong("DIRECTORY_TYPE_ID"), user.getLoginName());
			// requestedAttributes maps each output key to a directory attribute name. With
			// {"mail_claim":"mail"} the list sent to the directory is ["mail"], and if the
			// returned values contain "mail", its value is stored under "mail_claim". Requested
			// names that the directory does not return are left out.
			if(requestedAttributes!=null) {
				ArrayList<String> attributesList = new ArrayList<String>();
				for(Iterator<String> itr = requestedAttributes.keys(); itr.hasNext(); ) {
					attributesList.add(requestedAttributes.optString(itr.next(),null));
				}
				// The class is created by reflection from IMPL_CLASS, so it needs a public
				// no-argument constructor and must implement IDMDirectory, or the cast throws.
				IDMDirectory directoryImpl= (IDMDirectory)Class.forName(directory.optString("IMPL_CLASS",null)).newInstance();	//No I18N
				JSONObject attributeValues = directoryImpl.getMappedUserDetails(userId, user.getLoginName(), attributesList);
				Iterator<String> iterator = requestedAttributes.keys();

				while (iterator.hasNext()) {
					String key = iterator.next();
					if (attributeValues.has(requestedAttributes.optString(key, null))) {
						userObject.put(key, attributeValues.get(requestedAttributes.optString(key, null)));
					}
				}
			}
			else{
				// With no requested attributes a fixed set is returned: uid is the user id, email
				// is the login name and name is the first name.
				userObject.put("uid", user.getUserId());
				userObject.put("email", user.getLoginName());
				userObject.put("name", user.getFirstName());
			}

			// Each value in oauthLoginAttributeList names an output key. When that key is already
			// in the result and a mapped user name exists, its value is replaced by the mapped
			// name: with {"login":"email"} and a mapped name "user1", email becomes "user1". A
			// null list throws here and skips the fields below.
			Iterator<String> keys = oauthLoginAttributeList.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				String attribute = oauthLoginAttributeList.optString(key);
				if(mappedUsername!=null && userObject.has(attribute)){
					userObject.put(attribute, mappedUsername);
				}
			}
			// org.json's put with a null value removes the key, so sub and preferred_username are
			// absent when no mapped user name is found.
			userObject.put("sub", mappedUsername);	//OIDC
			userObject.put("preferred_username", mappedUsername); //No I18N
			// STATUS is true only when the user's status equals ACTIVE, ignoring case.
			userObject.put("STATUS", user.getStatus().equalsIgnoreCase("ACTIVE"));
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return userObject;
	}
	
	@Override
	public JSONObject getUserDetails(Long userId) {
		JSONObject userDetails = new JSONObject();
		try{
			IDMUser userObj = IDMAPIFactory.getUserImpl().getUser(userId);
			// A null user, or any error, leaves the returned object empty rather than null.
			if(userObj!=null) {
				userDetails.put("LOGIN_ID", userId);
				userDetails.put("LOGON_NAME", userObj.getLoginName());
				userDetails.put("FIRST_NAME", userObj.getFirstName());
				userDetails.put("LAST_NAME", userObj.getLastName());
				userDetails.put("DIRECTORY_TYPE_ID", IDMDirectoryHandler.getDirectoryTypeForDirectory(userObj.getDirectoryId()).getJSONObject("attributes").opt("DIRECTORY_TYPE_ID"));
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error while getting user details " + e.getMessage(), e);
		}
		return userDetails;
	}

	@Override
	public boolean isValidOAuthReqUri(String configIdentifier) {
		return false;
	}

	@Override
	public void handlePersistence(String configIdentifier) {
		return;
	}

	@Override
	public void addOAuthCookieSession(Long appConfigId, String oauthRequestId, HttpServletRequest request, HttpServletResponse response) {
		try {
			// The cookie is scoped to path "/", lasts 60 seconds and is HttpOnly so page scripts
			// cannot read it; deleteOAuthCookieSession must use the same name and path to remove
			// it.
			Cookie cookie = new Cookie("OAUTH_REQUEST_ID", oauthRequestId); //No I18N
			cookie.setPath("/"); //No I18N
			cookie.setMaxAge(60); // It's in seconds (1m)
			cookie.setHttpOnly(true);
			response.addCookie(cookie);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Error while adding OAuthCookieSession :: " + e.getMessage(), e);
		}
	}

	@Override
	public void deleteOAuthCookieSession(HttpServletRequest request, HttpServletResponse response) {
		try {
			Cookie oauthRequestCookie = new Cookie("OAUTH_REQUEST_ID", ""); //No I18N
			// must match the path used when the cookie was added
			oauthRequestCookie.setPath("/"); //No I18N
			// A max age of 0 asks the browser to drop the cookie at once, and the empty value
			// replaces the stored request id.
			oauthRequestCookie.setMaxAge(0);
			response.addCookie(oauthRequestCookie);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Error while deleting OAuthCookieSession :: " + e.getMessage(), e);
		}
	}

	@Override
	public boolean isAllowHostDetails(JSONObject appConfigDetails) {
		try {
			// MODULES is a comma-separated list, and the result is true when any listed name maps
			// to true in ALLOW_HOST_LIST; for example, "SAML,OAUTH" is true if either name is
			// flagged. Names are not trimmed, so " OAUTH" with a leading space does not match, and
			// names absent from the list count as false.
			String enabledModules = appConfigDetails.optString("MODULES");
			if(enabledModules!=null) {
				String[] modulesList = enabledModules.split(",");
				for(String moduleName : modulesList) {
					if(IDMAppHandler.ALLOW_HOST_LIST.optBoolean(moduleName)) {
						return true;
					}
				}
				return false;
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while deleting isAllowHostDetails :: " + e.getMessage(), e);
		}
		return false;
	}


	/**
	 * Always authorizes by default.
	 */
	@Override
	public Boolean isTechnicianAuthorizedForApp(Long configId, JSONObject request) {
		return true;
	}
	
	@Override
	public String generatePassword(JSONObject details) {
		return null;
	}

	@Override
	public boolean isSSOLoginRequest(HttpServletRequest request) {
		return false;
	}

	@Override
	public boolean isSSOConfiguredForEntity(Long entityId) {
		return false;
	}

	/**
	 * Gets the Id of the current user logged in from {@link IDMCommonUtil#getCurrentUser()}
	 * 
	 */
	@Override
	public Long getCurrentUserId() {
		try{
			// A null current user makes getUserId throw; that exception is caught and logged, and
			// null is returned.
			return IDMCommonUtil.getCurrentUser().getUserId();
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while getting current user id :: " + e.getMessage(), e);
		}
		return null;
	}

	@Override
	public boolean isScimAdvConfigSupported(Long appId) {
		return true;
	}

	@Override
	public boolean isUpdateUserAllowedWhileCreateUser() {
		return true;
	}
}
