package com.calvodex.idmf.fw.iamapps.server.interfaces;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * this interface is implemented by the patch which uses this component. These functions is common for
 * all applications provided by the component/patch
 */

public interface IDMApplicationsInterface {
	
	/**
	 * This method is used to get the product URL, to redirect.
	 *
	 * @return
	 */
	public String getProductAccessURL();
	
	/**
	 * This method needs to be implmenetd based on proxy color to establish HTTP connection
	 * to validate the app specific Access URL
	 *
	 * @return
	 */
	public JSONObject getProxySettings();

	/**
	 * This method needs to be implmented based on product.
	 * generally it url path is diffferent from the Product Redirect URL. It can defined in additionalAppAttributes params in
	 * appConfigProperties Table
	 *
	 * @return
	 */
	public String getSamlURLPath(String accessUrl, String samlInitPath, String configParams);
	
	/**
	 * This method is used to remove the Domain Name Validation from access URL
	 *
	 * @return
	 */
	public boolean checkDomainNameValidation();
	
	
	/**
	 * This method is used to get the default saml certificate value
	 *
	 * @return
	 */
	public Integer getDefaultSamlCertVal();
		
	
	/**
	 * This method is used to get the customized date format based on
	 * product color
	 *
	 * @return
	 */
	
	public String getCustomizedDate(Long timeInMillis);
	
	
	/**
	 * This method is used to identify the assigning of the policies and profiles to app config while
	 * adding the app
	 *
	 * @return
	 */
	public boolean assignPolicyWhileAppAddition();
	
	/**
	 * This method is used to identify the support of bulk assignment of entities
	 * to given apps
	 *
	 * @return
	 */
	public boolean isBulkAssignmentSupported();
	
	
	/**
	 * This method is used to get the access URL protocol
	 *
	 * @return
	 */
	public boolean isHttpsEnabledInAccessUrl();
	
	
	/**
	 * This method is used to get the appConfigIds based on entity type and entity ID. Here
	 * It is default method, which needs to be implemented using Specific module's DC Repositories.
	 * @param entityType
	 * @param entityId
	 * @return
	 */
	public ArrayList getMappedAppConfigIds(String entityType,Long entityId);


	/**
	 * This method is used to get the list of criteria that are used to check before mapping the object for appConfigID
	 * eg: isDirectoryConfigured for apps
	 * @return Criteria
	 */
	
	public Criteria getAppConfigListCritForEntityMapping();


	/**
	 * This method is used to get the list of AD domains
	 */
	public JSONObject getMultiADDomainList();

	/**
	 * The list of AD domains; for an assignment view the OPTIONS are the domain array itself.
	 */
	public JSONObject getMultiADDomainList(boolean isDataForAssignment);
    
	
	/**
	 * This method is used to get the all mapped  users details for app in AD
	 * @param appConfigId
	 * @param currentUser
	 * @param selectedDirectories
	 */
	public JSONObject getMappedADUserDetails(Long appConfigId, String currentUser, ArrayList selectedDirectories) throws Exception;
	
	/**
	 * This method is used to get the default Directory Type....
	 * @return
	 */
	public Long getDefaultDirectoryTypeId();
	
	/**
	 * This method is used to identify the whether directories configured or not
	 * @param directoryTypeId
	 */
	public boolean isDirectoriesConfigured(Long directoryTypeId);
	
	
	/**
	 * This method is used to get the default Directory Source Name for SAML Response
	 * @return
	 */
	public String getDefaultDirSrcAttributeName(Long directoryTypeId);
	
	/**
	 * This method is used to link user account with dmp Use account for .NET Agent
	 * @param userDetails
	 */
	public void linkAccount(JSONObject userDetails) throws Exception;
	
	/**
	 * This method is used to unlink user account with dmp Use account for .NET Agent
	 * @param userAccId
	 * @param dmpUserId
	 */
	public void unLinkAccount(Long userAccId, Long dmpUserId) throws Exception;
	
	/**
	 * This method is used to get the status of user's account linking with DMP account for the .NET Agent
	 * @param dmpUserId
	 * @param userAccId
	 * @return boolean
	 */
	public boolean isAccountLinked(Long dmpUserId, Long userAccId);
	
	/**
	 * This method is used to get user's linked name
	 * @param dmpUserId
	 * @param userAccId
	 * @return
	 */
	public String getLinkedAccountUserName(Long dmpUserId,Long userAccId);
	
	
	/**
	 * This method is used to identify whether the given appID has the SelfService Access
	 * based on the given profileID & appConfigId.
	 * @param profileId
	 * @param appConfigId
	 * @return boolean
	 */
	public boolean isAppAssignedForEntity(Long profileId,Long appConfigId);
	
	/**
	 * This fetches default fields based on Appconfig param
	 */
	public String getDefaultDirSrcAttributesforApp();
	
	/**
	 * This method is used to return initiation and redirect urls required for SSO based on Applications
	 */
	public JSONObject getSSORediectUrls();
	
	/**
	 * This method is used to navigate from login page to respective page based on apps from the flags captured
	 * from the request.
	 * 
	 * @param req
	 * @return
	 */
	public JSONObject getUserLoginDetails(HttpServletRequest req);

	/**
	 * This has no modifier but is public like every interface method. The same holds for
	 * auditApplicationAccess.
	 */
	void postActionOfSAMLLogin(HttpServletRequest request, JSONObject requestAttrs);

	/**
	 * The same, with the response that carries the SAML response, e.g. for cookies.
	 */
	public void postActionOfSAMLLogin(HttpServletRequest request, HttpServletResponse response, JSONObject requestAttrs);

	public void postOAuthLogin(HttpServletRequest req);

	/**
	 * The same, with the response of the authorization, e.g. for cookies.
	 */
	public void postOAuthLogin(HttpServletRequest req, HttpServletResponse response);

	/**
	 * Returns a primitive long, so an implementation cannot report "no value" with null.
	 */
	long auditApplicationAccess(HttpServletRequest req, JSONObject userDetails);

	/**
     * This method is used to return entity types based on the moduleType
     */
	public JSONArray getAvailableAssignmentModules();

	/**
     * This method is used to return entity interface instance based on entity type
     */
	public IDMAppEntityInterface getInstanceForEntity(String entityType);
	
	public JSONObject getOauthUserInfo(Long appConfigId, Long userId, JSONObject scopeAttributes, JSONObject app_userConfig_OauthParams);

    public boolean isValidOAuthReqUri(String reqUri);

    public void handlePersistence(String requestId);

    /**
     * Must set the cookie with the same name, path and domain that deleteOAuthCookieSession
     * clears. A servlet cookie is removed only when all three match.
     */
    public void addOAuthCookieSession(Long appConfigId,String requestId,HttpServletRequest request,HttpServletResponse response);

    /**
     * Clearing a cookie means sending one with the same name, path and domain and a max age of
     * zero. It must mirror addOAuthCookieSession.
     */
    public void deleteOAuthCookieSession(HttpServletRequest request,HttpServletResponse response);

    public boolean isAllowHostDetails(JSONObject req);

	public JSONObject getUserDetails(Long userId);

    /**
     * Boxed Long. Check for null before unboxing.
     */
    public Long getCurrentUserId();

    /**
     * Boxed Boolean. Check for null before unboxing or using it in a condition.
     */
    public Boolean isTechnicianAuthorizedForApp(Long userId, JSONObject appConfigIdsJson);

    public String generatePassword(JSONObject appConfigProps);

    public boolean isScimAdvConfigSupported(Long appConfigId);

    public boolean isUpdateUserAllowedWhileCreateUser();

    /**
     * Returns a primitive boolean, so every request gets a definite yes or no.
     */
    public boolean isSSOLoginRequest(HttpServletRequest req);

    /**
     * Whether an enabled application with single sign-on is mapped to the entity.
     */
    public boolean isSSOConfiguredForEntity(Long entityId);
}
