package com.calvodex.wsmfw.apf.integration.interfaces;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * To handle APF Products integration required methods. 
 *
 */
public interface APFIntegrationInterface {

	/**
	 * To get the product name.
	 * 
	 * @return String
	 */
	String getProductName();
  
	/**
	 * To get the URL of the product.
	 * 
	 * @return String
	 */
	String getProductAccessURL();

	/**
	 * To get the credential OAuth callback URI.
	 * 
	 * @param req - HttpServletRequest
	 * @return String
	 */
	String getCredentialOauthCallbackURI(HttpServletRequest req);

	/**
	 * Overload of the no-argument getProductAccessURL(); each implementation decides what ssoPath
	 * changes in the returned URL.
	 */
	String getProductAccessURL(boolean ssoPath);
	/**
	 * To fetch the proxy settings. If not set then the method should return empty JSONObject.
	 *  
	 * @return JSONObject
	 */
	JSONObject getProxySettings();

	/** 
	 * To construct the SAML URL Path.
	 * 
	 * @param product - APFAppName
	 * @param path - SAML Url Path
	 * @param status - status
	 * @return String
	 */
	String getSamlURLPath(String product, String path, String status);

	/**
	 * To get the default SAML certificate value.
	 * 
	 * @return Integer
	 */
	Integer getDefaultSamlCertVal();

	/**
	 * To get the customized date from the given long value.
	 * 
	 * @param date - long
	 * @return String
	 */
	String getCustomizedDate(Long date);

	/**
	 * To check for domain name validation.
	 * 
	 * @return boolean
	 */
	boolean checkDomainNameValidation();

	/**
	 * To check whether policy should be assigned by default while app addition.
	 * 
	 * @return boolean
	 */
	boolean assignPolicyWhileAppAddition();

	/**
	 * To check whether bulk assignment for the app is enabled or not.
	 * 
	 * @return boolean
	 */
	boolean isBulkAssignmentSupported();

	/**
	 * To check whether HTTPS is enabled in application access URL configured in the product.
	 * 
	 * @return boolean
	 */
	boolean isHttpsEnabledInAccessUrl();

	/**
	 * To handle the goodAction check. 
	 * 
	 * @param appId - Apps ID
	 * @param action - APFAppAction
	 * @throws Exception
	 */
	void preActionCheck(Long appId, APFAppHandler.APFAppAction action) throws Exception;

	/**
	 * To handle the goodToDelete check. 
	 * 
	 * @param appId - App ID
	 * @return JSONObject
	 * @throws Exception
	 */
	JSONObject preDeleteCheck(Long appId) throws Exception;

	/**
	 * To set default account linking settings for an app configuration.
	 * 
	 * @param appConfigId - App configurations ID
	 * @throws Exception
	 */
	void setDefaultAccountLinkingSettings(Long appConfigId) throws Exception;

	/**
	 * To send the data to initiate access management task.
	 * 
	 * @param module - AMModule name
	 * @param app - Provisioned application
	 * @param task - AMTask
	 * @param config - Config details
	 * @param capabilities - Capabilities details
	 * @return JSONObject
	 */
	JSONObject initiateAccessMgmtTask(Long module, Long app, JSONArray task, JSONObject config, String capabilities);

	/**
	 * To retrieve the configured app IDs.
	 * 
	 * @return Set
	 * @throws Exception
	 */
	Set<Long> getConfiguredAppIds() throws Exception;

	/**
	 * To update the valid status for an app.
	 * 
	 * @param appConfigId - App configuration ID
	 * @throws Exception
	 */
	void updateValidStatusForApp(Long appConfigId) throws Exception;

	/**
	 * To get the attributed properties in JSONObject.
	 * 
	 * @param attributeId - attribute ID
	 * @return JSONObject
	 */
	JSONObject getAttributeProps(Long attributeId);

	/**
	 * To get the attribute ID for the specified application and the attribute type.
	 * 
	 * @param appId - App ID
	 * @param defaultAttribName - default attribute name
	 * @return Long
	 */
	Long getAttributeID(Long appId, String defaultAttribName);

	/**
	 * To get the Zoho Directory ID.
	 * 
	 * @return Long
	 */
	Long getZohoDirectoryId();

	/**
	 * To get the provisioned application source details for access management module.
	 * 
	 * @return JSONArray 
	 */
	JSONArray getAMProvisionedApps();
	
	/**
	 * To get templates for given app IDs 
	 * @param requestJson
	 * @return
	 * @throws Exception
	 */
	JSONObject getApplicationsTemplates(JSONObject requestJson) throws Exception;
	
	/**
	 * To get the directory user attributes.
	 * 
	 * @return JSONObject
	 */
	JSONObject getDirectoryUserAttributes();

	/**
	 * To initiate the access management task.
	 * 
	 * @param taskInfo - tasks
	 * @return JSONObject
	 */
	JSONObject initiateAccessMgmtTask(JSONObject taskInfo);

	/**
	 * To get the universal directory app configuration ID.
	 * 
	 * @return Long
	 * @throws Exception
	 */
	Long getUniversalDirectoryAppConfigId() throws Exception;

	/**
	 * To get the user attribute values from the directory service
	 * 
	 * @param userServiceId - User Service ID
	 * @param attributes - attributes
	 * @return JSONObject
	 */
	JSONObject getUserAttributeValues(Long userServiceId, String[] attributes);
	

	/**
	 * To get the current user's email address.
	 * 
	 * @return String
	 */
	String getCurrentUserPrimaryEmail();

	/**
	 * To get the URL keys for an access management application.
	 * 
	 * @param appConfigId - App Configuration ID
	 * @return JSONObject
	 * @throws Exception
	 */
	JSONObject getAMURLKeys(Long appConfigId) throws Exception;

	JSONObject validateTFAResponse(JSONObject appDetailJSON) throws Exception;

	boolean validateCapabilityCheck(Set<String> capabilitiesList, boolean isSecurityCheck);

	void handlePostConfigDisable(Long orderId);
	
	/**
	 * Returns a raw ArrayList, so the element type is not checked at compile time and callers must
	 * cast elements themselves.
	 */
	ArrayList getMappedAppConfigIds(String entityType, Long entityId);

	Criteria getAppConfigListCritForEntityMapping();

	JSONObject getMultiADDomainList();

	/**
	 * modules is a raw ArrayList, so the compiler does not check what its elements are.
	 */
	JSONObject getMappedADUserDetails(Long userId,String serviceName, ArrayList modules);

	Long getDefaultDirectoryTypeId();

	boolean isDirectoriesConfigured(Long appConfigId);

	String getDefaultDirSrcAttributeName(Long appConfigId);

	void linkAccount(JSONObject json) throws Exception;

	/**
	 * Link state is looked up by the appConfigId and userId pair, which unLinkAccount,
	 * isAccountLinked and getLinkedAccountUserName all take.
	 */
	void unLinkAccount(Long appConfigId, Long userId) throws Exception;

	boolean isAccountLinked(Long appConfigId, Long userId);

	String getLinkedAccountUserName(Long appConfigId, Long userId);

	boolean isAppAssignedForEntity(Long appConfigId, Long userId);

	String getDefaultDirSrcAttributesforApp();
	
	JSONObject getSSORediectUrls();

	JSONObject getUserLoginDetails(Long appConfigId, HttpServletRequest httpServletRequest);
	
	void postActionOfSAMLLogin(HttpServletRequest request, JSONObject jObj);
	
	void postOAuthLogin(HttpServletRequest request);
	
	/**
	 * Returns a primitive long, so an implementation cannot return null to mean that nothing was
	 * recorded.
	 */
	long auditApplicationAccess(HttpServletRequest httpServletRequest, JSONObject requestJson);
	
	JSONArray getAvailableAssignmentModules();
	
	APFEntityAssignmentInterface getInstanceForEntity(String appEntityTypeName);

	JSONObject getOauthUserInfo(Long appConfigId, Long userId, JSONObject appConfigProps, JSONObject jsonResponse);
    
	boolean isValidOAuthReqUri(String uri);

	void handlePersistence(String serviceName);
	
	/**
	 * deleteOAuthCookieSession takes no appConfigId or serviceName, so it must find the session
	 * from the request and response alone.
	 */
	void addOAuthCookieSession(Long appConfigId, String serviceName, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse);

	void deleteOAuthCookieSession(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse);

	boolean isAllowHostDetails(JSONObject responseJSON);

	JSONObject getUserDetails(Long userId);

	Long getCurrentUserId();

	String getProductHome();

	boolean isUserLicensed(Long userId);
	
	/**
	 * Callers should use the returned SelectQuery rather than rely on the passed query being
	 * changed in place.
	 */
	SelectQuery getAppUserAssignmentQuery(SelectQuery query, String appName, String appEntityName);

	List<String> getSupportedEntitiesList();
	
	void preProcessConnectionProps(JSONObject connectionProps, String connectionType);

	List<Long> fetchCurrentUserGroupIds();

	/**
	 * modules is a raw ArrayList here as well, so its element type is unchecked.
	 */
	JSONObject getMappedUserAttrDetails( String serviceName, ArrayList modules) throws Exception;
	

	void updateTicketingToolConfig(Long appConfigId, Long appId);

	boolean needTicketingToolConfigFromCache();

	void deleteConfigurationFromCache(Long appConfigId);

	void clearTicketingToolDetailsFromCache(Long appConfigId);
	
	/**
	 * todaysDate is a plain String, so callers and implementations must use the same date format
	 * for the daily count to match.
	 */
	Long getDailyTicketCreatedCount(Long appConfigId, String todaysDate);
                                        
	boolean isNotifiedToday(Long appConfigId, String ticketThresholdType);
     
	/**
	 * Count is a primitive int and cannot be null, unlike the Long count and threshold arguments.
	 */
	void updateDailyTicket(Long appConfigId, String ticketType, Long todaysCreatedTicketsCount, Long thresholdValue, int Count);

	void sendTicketThresholdNotification(Long appConfigId, String ticketTypeDisplayName, Long thresholdValue);
	
	void addCredentialRotationJob();
	
	String getTicketingToolVersion();

	Long getToolIdForGetTicket(JSONObject request) throws Exception;

	String generatePassword(JSONObject resourceConfig);

	/**
	 * Returns a boxed Boolean, so null is a possible result; unboxing it in a condition throws
	 * NullPointerException.
	 */
	Boolean isTechnicianAuthorizedForApp(Long techId, JSONObject paramJSON);

	boolean isUpdateUserAllowedWhileCreateUser();

	String getMappedUserName(JSONObject provObj);
	
	boolean isScimAdvConfigSupported(Long appConfigId);

	boolean isSSOLoginRequest(HttpServletRequest httpServletRequest);

	String getDefaultValueForKey(String key);

	/**
	 * Takes a primitive long, so passing a null Long user ID throws NullPointerException when it
	 * is unboxed at the call.
	 */
	boolean isUserDeleted(long userId);

}
