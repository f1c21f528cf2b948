/*
 * Supplies the host-side data and hooks that the shared identity-application base class calls for
 * SAML and OAuth single sign-on, application assignment, linked accounts and access auditing. User
 * attributes come from Active Directory through the domain and user utilities. Linked accounts and
 * the extra per-access audit details are written through the persistence layer to the two tables
 * named below. The login flow shares request, session and cookie state: getUserLoginDetails reads
 * the current credential and the session's POLICY_ID and stores its result under the request's
 * SSO_REQ_ID. The post-login methods then check and clear the pre-login cookie that
 * setOauthInitCookies sets. Many methods catch and log every exception and return a default such
 * as null, false or an empty object instead of propagating it.
 */
package com.calvodex.adssp.server.api.idmf;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.security.server.ServerConfig;
import com.calvodex.ads.fw.api.JSONAPIUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.ConnectionHandler;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.idmf.fw.directory.ad.IDMADAppAttributesImpl;
import com.calvodex.idmf.fw.iamapps.server.IDMAppAttribute;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppConfigurationHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMEntityMappedAppsHandler;
import com.calvodex.idmf.fw.iamapps.server.impl.IDMAbstractApplicationsImpl;
import com.calvodex.idmf.fw.iamapps.server.impl.IDMDefaultApplicationEntityImpl;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMAppEntityInterface;
import com.calvodex.idmf.fw.iamapps.server.saml.SSOSAMLHandler;
import com.calvodex.idmf.fw.iamapps.server.scim.IDMSCIMHandler;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMApplicationsDataProviderImpl extends IDMAbstractApplicationsImpl {

	/**
	 * Loggers with the same name are shared by java.util.logging, so this output goes to the same
	 * logger as any other code asking for that name.
	 */
	private static Logger logger = Logger.getLogger("IDMFLogger");
	
	/**
	 * Holds one row per linked account: LOGIN_ID, APP_CONFIG_ID and USER_NAME. It is read and
	 * written by linkAccount, unLinkAccount, isAccountLinked and getLinkedAccountUserName.
	 */
	private static final String IDM_PS_LINKED_ACCOUNTS_TABLE = "SSPPSLinkedAccounts";
	
	/**
	 * Receives one row per audited access in auditApplicationAccess, keyed by the ACCESS_ID that
	 * the base-class audit returns.
	 */
	private static final String SSP_APP_ACCESS_DETAILS_TABLE = "SSPAppAccessDetails";
	
	public String getProductAccessURL() {
		// The whole URL is lowercased, path included, before parsing. If parsing fails, this
		// lowercased string is returned unchanged.
		String accessUrl = AccessURLHandler.getAccessURL().toLowerCase();

		try {
			URL accessURL = new URL(accessUrl);
			// getPort returns -1 when the URL has no explicit port, so such URLs skip the rebuild.
			int port = accessURL.getPort();
			if (port == 80 || port == 443) {
				// The three-argument constructor leaves the port unset. Because getPath excludes
				// the query and fragment, the rebuilt URL carries neither.
				URL newAccessURL = new URL(accessURL.getProtocol(), accessURL.getHost(), accessURL.getPath());
				accessUrl = newAccessURL.toString();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getProductAccessURL method ", e);
		}
		return accessUrl;
	}

	public boolean isHttpsEnabledInAccessUrl() {
		return AccessURLHandler.isHttpsEnabled();
	}
	
	public JSONObject getProxySettings() {
		return ConnectionHandler.getProxySettings();
	}
	
	public String getSamlURLPath(String appName, String configIdentifier, String urlFor) {
		// urlFor is appended as given, so it must carry its own leading slash. For example, urlFor
		// "/acs", appName "x" and a null configIdentifier give "/iamapps/sso/acs/x".
		String consPath = "/iamapps/sso" + urlFor;
		String appIdentityPath = (appName != null ? "/" + appName : "") + (configIdentifier != null ? "/" + configIdentifier : "");
		return consPath + appIdentityPath;
	}
	
	public Integer getDefaultSamlCertVal() {
		String validity = ADSSPPersUtil.getSyMParameter("SAML_CERT_VALIDITY");
		// Falls back to 2 only when the parameter is absent. A non-numeric value throws
		// NumberFormatException to the caller.
		return validity != null ? Integer.valueOf(validity) : 2;
	}
	
	public Criteria getAppConfigListCritForEntityMapping() {
		return IDMEntityMappingDataAPI.getAppConfigListCritForEntityMapping();
	}

	/**
	 * The app configs assigned to a policy (applications are assigned through the POLICY entity,
	 * so mappedId is the policy id).
	 */
	@Override
	public ArrayList getMappedAppConfigIds(String entityType, Long mappedId) {
		ArrayList<Long> mappedAppConfigIds = new ArrayList<Long>();
		try {
			// Matches mapping rows on POLICY_ID only. Each matching row adds its assigned config
			// id, so duplicate rows give duplicate ids. On any failure, whatever was collected so
			// far is returned.
			Criteria crit = new Criteria(Column.getColumn(IDMEntityMappingConstants.IDM_APP_VS_POLICY_MAPPING_TABLE, IDMEntityMappingConstants.POLICY_ID), mappedId, QueryConstants.EQUAL);
			Iterator it = CommonUtil.getPersistence().get(IDMEntityMappingConstants.IDM_APP_VS_POLICY_MAPPING_TABLE, crit).getRows(IDMEntityMappingConstants.IDM_APP_VS_POLICY_MAPPING_TABLE);
			while (it.hasNext()) {
				mappedAppConfigIds.add((Long) ((Row) it.next()).get(IDMEntityMappingConstants.ASSIGNED_APP_CONFIG_ID));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getting the policy's applications ::  " + e.getMessage());
		}
		return mappedAppConfigIds;
	}

	/**
	 * Returns a map from each requested attribute name to an IDMAppAttribute holding a JSONArray
	 * (multi-valued) or a String (single-valued); attributes with no value are left out. Only the
	 * value-limit error escapes; any other failure is logged and the partly filled object is
	 * returned.
	 */
	public JSONObject getMappedADUserDetails(Long loginId, String logonName, ArrayList attributeList) throws Exception {
		JSONObject ADUserDetails = new JSONObject();
		try {
			String domainName = DomainHandler.getDomainName(loginId);
			Properties properties = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
			// The HashSet removes duplicate names for the directory query only. The loop below
			// still walks the caller's original list.
			ArrayList<String> attrList = new ArrayList<>(new HashSet(attributeList));
			// A memberOf request also fetches primaryGroupID and objectSID. The checks use the
			// caller's list, so each is added to the de-duplicated query list at most once.
			if (attributeList.contains("memberOf")) {
				if (!attributeList.contains("primaryGroupID")) {
					attrList.add("primaryGroupID");
				}
				if (!attributeList.contains("objectSID")) {
					attrList.add("objectSID");
				}
			}
			// The REAL_TIME flag travels with the domain properties into the lookup below.
			properties.put("REAL_TIME", true);
			Properties userDetails = UserUtil.getObjValList(logonName, properties, attrList);
			// memberOfWithDN is answered by a second lookup that fetches memberOf by
			// samAccountName and stores the result under the memberOfWithDN key. Only the first
			// returned object is used. An empty result throws, so the method returns the
			// still-empty object.
			if (attributeList.contains("memberOfWithDN")) {
				ArrayList<String> attrArray = new ArrayList<>();
				attrArray.add("memberOf");
				attrList.add("primaryGroupID");
				attrList.add("objectSID");
				ArrayList userlist = UserUtil.getUserObjectList(logonName, domainName, attrArray, true, "samAccountName", true);
				Properties userprop = (Properties) userlist.get(0);
				if (userprop.containsKey("memberOf")) {
					userDetails.put("memberOfWithDN", userprop.get("memberOf"));
				}
			}
			// For each requested name, the multi-valued flag comes from the attribute metadata and
			// the values from the lookup. A new metadata helper is built on every pass.
			for (int i = 0; i < attributeList.size(); i++) {
				String attrName = (String) attributeList.get(i);
				IDMADAppAttributesImpl idmADAppAttributesImpl = new IDMADAppAttributesImpl();
				boolean isMultiValued = (Boolean) idmADAppAttributesImpl.getAttributeProperty(idmADAppAttributesImpl.getAttributeId(attrName), "IS_MULTI_VALUED");
				Object value = null;
				ArrayList propValue = (ArrayList) userDetails.get(attrName);
				JSONArray userDetailsArr = new JSONArray();
				// Every looked-up value is turned into a string. The two domain names below are
				// supplied only when the lookup returned nothing for them.
				if (propValue != null && propValue.size() != 0) {
					for (int j = 0; j < propValue.size(); j++) {
						userDetailsArr.put(propValue.get(j).toString());
					}
				} else if (attrName.equalsIgnoreCase("domainFlatName")) {
					// The NetBIOS-style flat name comes from the stored domain details rather than
					// the user's directory object.
					Properties domainDetails = ADAuthHandler.getDomainDetails(domainName, "DOMAIN_NAME");
					String userDomainFlatName = domainDetails.getProperty("DOMAIN_FLAT_NAME");
					userDetailsArr.put(userDomainFlatName);
				} else if (attrName.equalsIgnoreCase("domainName")) {
					userDetailsArr.put(domainName);
				}
				if (!userDetailsArr.isEmpty()) {
					if (isMultiValued) {
						// The limit is read again for each multi-valued attribute. A missing or
						// non-numeric parameter throws NumberFormatException, which ends the loop
						// through the catch. For example, with a limit of 50, an attribute with 51
						// values throws.
						Long maxLimit = Long.valueOf(ADSSPPersUtil.getSyMParameter("MAX_LIMIT_FOR_SAML_ASSERTION_MULTI_VALUED_ATTRIBUTE"));
						IDMAppAttribute<JSONArray> attr = new IDMAppAttribute<JSONArray>(userDetailsArr, isMultiValued);
						JSONArray attrValue = attr.getAttribValue();
						if (attrValue.length() > maxLimit) {
							throw new Exception("idmf.iamapps.sso.saml.error.attribute_value_limit_exceeded");
						} else {
							value = attr;
						}
					} else {
						// A single-valued attribute keeps only the first value, even when the
						// directory returned several.
						value = new IDMAppAttribute<String>(((String) userDetailsArr.get(0)), isMultiValued);
					}
				}
				if (value != null) {
					ADUserDetails.put(attrName, value);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getMappedADUserDetails method ", e);
			// The limit error is recognised by its message key alone and rethrown, so callers can
			// show it; every other exception is swallowed.
			if ("idmf.iamapps.sso.saml.error.attribute_value_limit_exceeded".equalsIgnoreCase(e.getMessage())) {
				throw e;
			}
		}
		return ADUserDetails;
	}

	public JSONObject getMultiADDomainList(boolean isDataForAssignment) {
		JSONObject fieldValue = new JSONObject();
		JSONObject domainList = new JSONObject();
		try {
			JSONArray domainListArray = DomainHandler.getDomainListObject();
			// In assignment mode OPTIONS is the raw domain array. Otherwise it is an object
			// mapping each SERVER_VALUE to its CLIENT_VALUE, where a repeated SERVER_VALUE keeps
			// the last CLIENT_VALUE.
			if (isDataForAssignment) {
				fieldValue.put("OPTIONS", domainListArray);
			} else {
				for (int i = 0; i < domainListArray.length(); i++) {
					JSONObject domainData = domainListArray.getJSONObject(i);
					domainList.put(domainData.optString("SERVER_VALUE", null), domainData.optString("CLIENT_VALUE", null));
				}
				fieldValue.put("OPTIONS", domainList);
			}
			// SELECTED_VALUE and the error flag are set only when a user is signed in. Without a
			// credential, only OPTIONS is returned.
			Credential userCredential = AuthUtil.getUserCredential();
			if (userCredential != null) {
				fieldValue.put("SELECTED_VALUE", DomainHandler.getDefaultDomain(userCredential.getLoginId()));
				if (!isDataForAssignment) {
					// Outside assignment mode, a login for which isADSSPUser is false gets
					// HAS_ERROR and an error object whose key asks for a super admin.
					if (!ADSSPRoleHandler.isADSSPUser(userCredential.getLoginId())) {
						fieldValue.put("HAS_ERROR", true);
						fieldValue.put("ERROR_OBJECT", JSONAPIUtil.getErrorObject("ads.nonad.pwdsync.activedirectory.need_super_admin"));
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getMultiADDomainList method ", e);
		}
		return fieldValue;
	}
	
	public Long getDefaultDirectoryTypeId(){
		try {
			// Picks the directory type whose TAG_NAME is ActiveDirectory. If several rows match,
			// the first one wins. Null means either no such row or a failed query.
			DataObject dataObj = CommonUtil.getPersistence().get("IDMFDirectoryTypes",new Criteria(Column.getColumn("IDMFDirectoryTypes", "TAG_NAME"), "ActiveDirectory", QueryConstants.EQUAL));
			if(dataObj.isEmpty()){
				return null;
			}
			Row row= dataObj.getFirstRow("IDMFDirectoryTypes");
			return (Long) row.get("DIRECTORY_TYPE_ID");
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in getDefaultDirectoryTypeId method ",e);
		}
		
		return null;	
	}
	public boolean isDirectoriesConfigured(Long dirTypeID){
		// Reports true for any id, including null.
		return true;
	}
	
	public String getDefaultDirSrcAttributeName(Long dirTypeId) {
		return "sAMAccountName";
	}
	
	public void linkAccount(JSONObject accountDetails) throws Exception {
		try{
			// Inserts a single new row. A missing LOGIN_ID, APP_CONFIG_ID or USER_NAME key makes
			// JSONObject.get throw, and that exception is logged and rethrown like persistence
			// errors.
			DataObject dataobject=CommonUtil.getPersistence().constructDataObject();
		    Row r=new Row(IDMApplicationsDataProviderImpl.IDM_PS_LINKED_ACCOUNTS_TABLE);
		    r.set("LOGIN_ID",accountDetails.get("LOGIN_ID"));
		    r.set("APP_CONFIG_ID",accountDetails.get("APP_CONFIG_ID"));
		    r.set("USER_NAME",accountDetails.get("USER_NAME"));
		    dataobject.addRow(r);
	        CommonUtil.getPersistence().add(dataobject);
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception in linkAccount method ",e);
			throw e;
		}
	}
	
	public void unLinkAccount(Long loginId, Long configId) throws Exception {
		try{
			// Both criteria must match, so only the link between this login and this config is
			// removed.
			Criteria c = new Criteria(Column.getColumn(IDMApplicationsDataProviderImpl.IDM_PS_LINKED_ACCOUNTS_TABLE, "APP_CONFIG_ID"),configId,QueryConstants.EQUAL);
			c = c.and(Column.getColumn(IDMApplicationsDataProviderImpl.IDM_PS_LINKED_ACCOUNTS_TABLE, "LOGIN_ID"), loginId,QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(c);
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception in unLinkAccount method ",e);
			throw e;
		}
	}
	
	public boolean isAccountLinked(Long loginId, Long pSConfigId) {
		try{
			Criteria c = new Criteria(Column.getColumn(IDMApplicationsDataProviderImpl.IDM_PS_LINKED_ACCOUNTS_TABLE, "APP_CONFIG_ID"),pSConfigId,QueryConstants.EQUAL);
			c = c.and(Column.getColumn(IDMApplicationsDataProviderImpl.IDM_PS_LINKED_ACCOUNTS_TABLE, "LOGIN_ID"), loginId,QueryConstants.EQUAL);
			// Any matching row counts as linked. A failed query also yields false, so callers
			// cannot tell the two cases apart.
			DataObject dataObject = CommonUtil.getPersistence().get(IDMApplicationsDataProviderImpl.IDM_PS_LINKED_ACCOUNTS_TABLE,c);
			if(dataObject.isEmpty()) {
				return false;
			}
			return true;
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception in isAccountLinked method ",e);
		}
		return false;
	}
	
	public String getLinkedAccountUserName(Long loginId, Long pSConfigId) {
		String username = null;
		try{
			Criteria c = new Criteria(Column.getColumn(IDMApplicationsDataProviderImpl.IDM_PS_LINKED_ACCOUNTS_TABLE, "APP_CONFIG_ID"),pSConfigId,QueryConstants.EQUAL);
			c = c.and(Column.getColumn(IDMApplicationsDataProviderImpl.IDM_PS_LINKED_ACCOUNTS_TABLE, "LOGIN_ID"), loginId,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(IDMApplicationsDataProviderImpl.IDM_PS_LINKED_ACCOUNTS_TABLE,c);
			// When no row matches, the failure lands in the catch and null is returned. When
			// several rows match, the first one's USER_NAME is used.
			Row r = dataObject.getFirstRow(IDMApplicationsDataProviderImpl.IDM_PS_LINKED_ACCOUNTS_TABLE);
			username = (String) r.get("USER_NAME");
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception in getLinkedAccountUserName method ",e);
		}
		return username;
	}

	public void checkAndDisableUnassignedConf() {
		try {
			// Collects the config ids referenced by policy rows and by group assignment rows as
			// two sub-queries.
			SelectQuery policyQuery = new SelectQueryImpl(Table.getTable("SSPPSPolicies"));
			policyQuery.addSelectColumn(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"));
			DerivedColumn policyColumn = new DerivedColumn("APP_CONFIG_ID", policyQuery);
			// The derived columns are typed BIGINT so that the NOT IN comparisons below match the
			// numeric APP_CONFIG_ID.
			policyColumn.setDataType("BIGINT");

			SelectQuery groupQuery = new SelectQueryImpl(Table.getTable("SSPGroupsAppAssignment"));
			groupQuery.addSelectColumn(Column.getColumn("SSPGroupsAppAssignment", "APP_CONFIG_ID"));
			DerivedColumn groupColumn = new DerivedColumn("APP_CONFIG_ID", groupQuery);
			groupColumn.setDataType("BIGINT");

			// Selects enabled configs that appear in neither sub-query, meaning configs assigned
			// to no policy and no group.
			Criteria criteria = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), policyColumn, QueryConstants.NOT_IN);
			criteria = criteria.and((new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), groupColumn, QueryConstants.NOT_IN)));
			criteria = criteria.and(new Criteria(Column.getColumn("IDMFAppConfig", "IS_ENABLED"), true, QueryConstants.EQUAL));

			DataObject dataObject = CommonUtil.getPersistence().get("IDMFAppConfig", criteria);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("IDMFAppConfig");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long appConfigId = (Long) row.get("APP_CONFIG_ID");
					// Configs are disabled one at a time. If a later call fails, the earlier ones
					// stay disabled.
					IDMAppConfigurationHandler.setConfigStatus(appConfigId, false);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in checkAndDisableUnassignedConf method ", e);
		}
	}
	
	public void deleteADPwdSyncConfiguration(String domainName){
		try {
			ArrayList configIds = new ArrayList();
			// Finds every config whose DOMAIN_NAME parameter equals the given domain. The ids are
			// gathered as strings for the IN criteria below.
			Criteria crit = new Criteria(new Column("IDMFAppConfigParams", "PARAM_NAME"), "DOMAIN_NAME", QueryConstants.EQUAL);
			crit = crit.and(new Criteria(new Column("IDMFAppConfigParams", "PARAM_VALUE"), domainName, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("IDMFAppConfigParams", crit);
			if (!dataObject.isEmpty()) {
				Iterator it = dataObject.getRows("IDMFAppConfigParams");
				while(it.hasNext()){
					Row r = (Row) it.next();
					configIds.add(String.valueOf((Long)r.get("APP_CONFIG_ID")));
				}
			}
			
			if(configIds.size() > 0){
				String[] configIdsArr = (String[]) (String[]) configIds.toArray(new String[configIds.size()]);
				// Only configs that both have this APP_ID and were collected above are deleted.
				// Configs of other applications that share the domain parameter remain.
				crit = new Criteria(new Column("IDMFAppConfig", "APP_ID"), 13, QueryConstants.EQUAL);
				crit = crit.and(new Criteria(new Column("IDMFAppConfig", "APP_CONFIG_ID"), configIdsArr, QueryConstants.IN));
				CommonUtil.getPersistenceLite().delete(crit);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in deleteADPwdSyncConfiguration method ",e);
		}
	}
	
	public JSONObject getSSORediectUrls(){
		JSONObject jspPath = new JSONObject();
		try {
			// The paths are fixed. The catch can only be reached through JSONObject.put.
			jspPath.put("SAML_RESP_FORM_JSP_PATH", "/jsp/selfservice/iamapps/sso/SSOSAMLLogin.jsp");
			jspPath.put("SAML_RESP_ERROR_JSP_PATH", "/jsp/selfservice/iamapps/sso/SSOSAMLError.jsp");
			jspPath.put("OAUTH_RESP_FORM_JSP_PATH", "/jsp/selfservice/iamapps/sso/OAuthFormPost.jsp");
			jspPath.put("OAUTH_RESP_ERROR_JSP_PATH", "/jsp/selfservice/iamapps/sso/OAuthError.jsp");
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in getSSORediectUrls method ",e);
		}
		return jspPath;
	}
	
	public String getDefaultDirSrcAttributesforApp(){
		// Default source attribute list: a single entry pairing mail with the ActiveDirectory
		// directory tag.
		return "[{'ATTRIBUTE_NAME':'mail','DIRECTORY_TAG_NAME':'ActiveDirectory'}]";
	}
	
	public JSONObject getUserDetails(Long userId) {
		try {
			// Returns null when the lookup throws.
			return ADSSPUserHandler.getLogonUserDetails(userId);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in getUserDetails method ",e);
		}
		return null;
	}
	
	/**
	 * Has three outcomes. With no credential, it saves any SAMLRequest and RelayState under the
	 * request's SSO_REQ_ID. For a login where isADSSPUser is false, it fills the user's identity
	 * and policy, stores them under SSO_REQ_ID and sets IS_VALID_USER true. For other logins, it
	 * fills only the identity and sets the saml_error request attribute.
	 */
	public JSONObject getUserLoginDetails(HttpServletRequest request) {
		JSONObject userLoginDetails = new JSONObject();
		try {
			// Set first so that every early return, and the no-credential path, reports an invalid
			// user.
			userLoginDetails.put("IS_VALID_USER",false);
			Credential credential = AuthUtil.getUserCredential();
			if(credential!=null) {
				Long loginId = credential.getLoginId();
				Boolean isADSSPUser = ADSSPRoleHandler.isADSSPUser(loginId);
				// When the license version is at least 6.0, a user for which isADSSPUser is false
				// must obtain an endpoint MFA license. A failure returns the identity fields with
				// a saml_error attribute, no ENTITY_ID and IS_VALID_USER still false.
				if (LicenseManager.getInstance().getLicenseProductVersion(null) >= 6.0d) {
					if (!isADSSPUser) {
						try {
							MFAUtil.consumeEMFALicenseIfNot(loginId, null, null);
						} catch (Exception ex) {
							logger.log(Level.SEVERE, "Error while consuming Endpoint license for the user -"+ex.getMessage(), ex);
							request.setAttribute("saml_error", "adssp.exception.java.license.emfa_purchase_restrict_array");
							userLoginDetails.put("USERNAME", credential.getLoginName());
							userLoginDetails.put("DOMAIN_NAME", credential.getDomainName());
							userLoginDetails.put("LOGIN_ID", credential.getLoginId());
							return userLoginDetails;
						}
					}
				}
				if(!isADSSPUser){
					userLoginDetails.put("USERNAME", credential.getLoginName());
					userLoginDetails.put("USER_DISPLAY_NAME", credential.getLoginName());
					userLoginDetails.put("DOMAIN_NAME", credential.getDomainName());
					userLoginDetails.put("LOGIN_ID", credential.getLoginId());
					// ENTITY_ID is the policy stored in the session. In org.json, putting a null
					// value removes the key, so a session without POLICY_ID yields no ENTITY_ID.
					userLoginDetails.put("ENTITY_ID", (Long) request.getSession().getAttribute("POLICY_ID"));
					userLoginDetails.put("DIRECTORY_TYPE_ID", getDefaultDirectoryTypeId());
					String ssoReqId=(String)request.getAttribute("SSO_REQ_ID");
					// The copy is stored before IS_VALID_USER becomes true, so the stored details
					// still carry false for that flag.
					SSOSAMLHandler.storeRequestData(ssoReqId,"UserLoginDetails", userLoginDetails.toString());
					userLoginDetails.put("IS_VALID_USER", true);
				}else{
					request.setAttribute("saml_error", "ads.restapi.error.user_not_authorized");
					userLoginDetails.put("USERNAME", credential.getLoginName());
					userLoginDetails.put("USER_DISPLAY_NAME", credential.getLoginName());
					userLoginDetails.put("DOMAIN_NAME", credential.getDomainName());
					userLoginDetails.put("LOGIN_ID", credential.getLoginId());
				}
			}else{
				JSONObject samlReqData = new JSONObject();
				// Keeps the incoming SAML request for an unauthenticated user, presumably so the
				// flow can resume after login. Nothing is stored when neither parameter is
				// present.
				if(request.getParameter("SAMLRequest")!=null) {
					samlReqData.put("SAMLRequest",request.getParameter("SAMLRequest"));
				}
				if(request.getParameter("RelayState")!=null) {
					samlReqData.put("RelayState",request.getParameter("RelayState"));
				}
				if(samlReqData.length()>0){
					String ssoReqID=(String)request.getAttribute("SSO_REQ_ID"); 
					SSOSAMLHandler.storeRequestData(ssoReqID, samlReqData);
				}
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in getUserLoginDetails method ",e);
		}
		return userLoginDetails;
	}
	
	public void postActionOfSAMLLogin(HttpServletRequest request,HttpServletResponse response,JSONObject userLoginDetails) {
		try {
			// A missing ENTITY_ID makes getLong throw. The rest of the method, cookie deletion
			// included, is then skipped.
			Long objectId = userLoginDetails.getLong("ENTITY_ID");
			boolean isProductMFAEnabled = !(MFAConfigurationHandler.getIdentityDetails(objectId, new JSONObject(), true, "LOGIN", "PRODUCT", true).isEmpty());
			// The cookie defaults to "0" when absent, so only an explicit "1" counts as SSO
			// started before login.
			String ssoAuthBeforeLogin=CommonUtil.getCookie(request, "APP_SSO_LOGIN_REQ_BEFORE_LOGIN") != null ? CommonUtil.getCookie(request, "APP_SSO_LOGIN_REQ_BEFORE_LOGIN") : "0";
			boolean isSSOAuthBeforeLogin="1".equals(ssoAuthBeforeLogin);
			// The session is invalidated only when product MFA is configured for the policy and
			// SSO began before login.
			if(isProductMFAEnabled && isSSOAuthBeforeLogin) {
				request.getSession().invalidate();
			}
			// The cookie is cleared whether or not the session was invalidated, so the check
			// applies to one login only.
			com.calvodex.adssp.server.util.CommonUtil.deleteCookie("APP_SSO_LOGIN_REQ_BEFORE_LOGIN", response);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in postActionOfSAMLLogin method ",e);
		}
	}
	
	public void postOAuthLogin(HttpServletRequest request,HttpServletResponse response) {
		try {
			// The login details are rebuilt from the request, which repeats the side effects of
			// getUserLoginDetails, such as storing the details under SSO_REQ_ID. The MFA and
			// cookie logic then matches postActionOfSAMLLogin.
			JSONObject userLoginDetails = getUserLoginDetails(request);
			Long objectId = userLoginDetails.getLong("ENTITY_ID");
			boolean isProductMFAEnabled = !(MFAConfigurationHandler.getIdentityDetails(objectId, new JSONObject(), true, "LOGIN", "PRODUCT", true).isEmpty());
			String ssoAuthBeforeLogin=CommonUtil.getCookie(request, "APP_SSO_LOGIN_REQ_BEFORE_LOGIN") != null ? CommonUtil.getCookie(request, "APP_SSO_LOGIN_REQ_BEFORE_LOGIN") : "0";
			boolean isSSOAuthBeforeLogin="1".equals(ssoAuthBeforeLogin);
			if(isProductMFAEnabled && isSSOAuthBeforeLogin) {
				request.getSession().invalidate();
			}
			com.calvodex.adssp.server.util.CommonUtil.deleteCookie("APP_SSO_LOGIN_REQ_BEFORE_LOGIN", response);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in postOAuthLogin method ",e);
		}
	}
	
	public String getCustomizedDate(Long time) {
		// With no signed-in user, the format and locale of login id 1 are used.
		Long loginId = 1L;
		if(AuthUtil.getUserCredential()!=null) {
			loginId = AuthUtil.getUserCredential().getLoginId();
		}
		ResourceBundleMgr rmGr = ResourceBundleMgr.getInstance();
		return TimeZoneUtil.getTimeInCustomFormat(time,loginId,rmGr.getLocale(rmGr.getUserLocaleId(loginId)));
	}
	
	public void postActionOfConfigDeletion(Long configId) {
		// The same call runs whichever configId was deleted.
		PrivilegeAuthorizer.Handler.setIAMAccess();
	}
	
	public boolean assignPolicyWhileAppAddition() {
		return true;
	}
	
	public boolean isBulkAssignmentSupported() {
		return false;
	}
	
	public boolean checkDomainNameValidation() {
		return false;
	}
	
	public JSONArray getAvailableAssignmentModules(){
		// Only POLICY is offered, although getInstanceForEntity also resolves GROUP.
		JSONArray availableModules = new JSONArray();
		availableModules.put("POLICY");
		return availableModules;
	}
	
	public IDMAppEntityInterface getInstanceForEntity(String selectedEntity){
		IDMDefaultApplicationEntityImpl impl = null;
		// Any value other than POLICY or GROUP, compared case-insensitively, returns null. A null
		// selectedEntity throws NullPointerException.
		if(selectedEntity.equalsIgnoreCase("POLICY")){
			impl = IDMApplicationsPolicyEntityImpl.getInstance();
		}else if(selectedEntity.equalsIgnoreCase("GROUP")){
			impl = IDMApplicationsGroupEntityImpl.getInstance();
		}
		return (IDMAppEntityInterface) impl;
	}

	@Override
	public boolean isAppAssignedForEntity(Long entityId, Long appConfigId) {
		// The entity of a signed-in end user is the policy of the session (ENTITY_ID of getUserLoginDetails).
		return isAppAssignedForEntity(new JSONObject().put("POLICY_ID", entityId), appConfigId);
	}

	public boolean isAppAssignedForEntity(JSONObject userObject, Long appConfigId) {
		// The check always goes to the policy entity, whatever keys userObject carries.
		IDMAppEntityInterface policyEntityInterface = getInstanceForEntity("POLICY");
		return policyEntityInterface.isAppAssignedForEntity(userObject, appConfigId);
	}	
	
	public boolean isValidOAuthReqUri(String configIdentifier){
		try {
			// The check passes when any OAuth config has this identifier. Query failures are
			// logged at INFO and give false.
			DataObject dataObject = CommonUtil.getPersistence().get("IDMFOAuthConfigProps", new Criteria(new Column("IDMFOAuthConfigProps","OAUTH_CONFIG_IDENTIFIER"), configIdentifier, QueryConstants.EQUAL));
			return !dataObject.isEmpty();
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception :: ",e);
		}
		return false;
	}
	
	/**
	 * Builds an OAuth user-info object. With oauthUserAttributes, each claim is filled from the AD
	 * attribute its value names. Otherwise uid, email and name are used. Login-attribute claims
	 * and sub/preferred_username then take the app-mapped user name when one exists, else the UPN.
	 * STATUS true is added only when no exception occurred.
	 */
	public JSONObject getOauthUserInfo(Long userId, Long appConfigId, JSONObject oauthUserAttributes, JSONObject oauthLoginAttributeList){
		JSONObject userObject = new JSONObject();
		try {
			JSONObject userLogonDetails = ADSSPUserHandler.getLogonUserDetails(userId);
			String userName = userLogonDetails.optString("LOGON_NAME");
			Long dirTypeId = userLogonDetails.optLong("DIRECTORY_TYPE_ID");
			
			// This is the user name configured for this user in this app. It is null when there is
			// no mapping.
			String mappedUsername = IDMEntityMappedAppsHandler.getMappedUserName(appConfigId, userId, dirTypeId, userName);
			
			String upn = null;
			if(oauthUserAttributes != null){
				ArrayList attributesList = new ArrayList();
				// The map runs from claim name to AD attribute name. One lookup fetches all the AD
				// attributes, and claims whose attribute had no value are left out.
				Iterator<String> itr = oauthUserAttributes.keys();
				while(itr.hasNext()){
					attributesList.add(oauthUserAttributes.optString(itr.next(), null));
				}
				JSONObject attributeValues = getMappedADUserDetails(userId, userName, attributesList);
				Iterator<String> iterator = oauthUserAttributes.keys();
				while(iterator.hasNext()){
					String key = iterator.next();
					if(attributeValues.has(oauthUserAttributes.optString(key, null))) {
						IDMAppAttribute<String> attr = (IDMAppAttribute<String>) attributeValues.get(oauthUserAttributes.optString(key, null));
						String value = (String) attr.getAttribValue();
						userObject.put(key, value);
					}
				}
			} else {
				ArrayList userAttrList = new ArrayList();
				userAttrList.add("userPrincipalName");
				userAttrList.add("mail");
				JSONObject userDetails = getMappedADUserDetails(userId, userName, userAttrList);
				upn = userDetails.optString("userPrincipalName");
				userObject.put("uid", userId);
				// email falls back to the logon name when the directory has no mail value.
				String mail = userName;
				if(userDetails.has("mail")) {
					IDMAppAttribute<String> attr = (IDMAppAttribute<String>) userDetails.get("mail");
					mail = (String) attr.getAttribValue();
				}
				userObject.put("email", mail);
				userObject.put("name", userName);
			}
			Iterator<String> keys = oauthLoginAttributeList.keys();
			while(keys.hasNext()){
				String key = keys.next();
				String attribute = oauthLoginAttributeList.optString(key);
				// Only claims already present in userObject are overwritten with the mapped name.
				// A login attribute with no such claim is skipped.
				if(mappedUsername != null && userObject.has(attribute)) {
					userObject.put(attribute, mappedUsername);
				}
			}
			// optString never returns null, so this second lookup runs only on the
			// custom-attribute path when there is no mapped name.
			if(mappedUsername == null && upn == null) {
				ArrayList userAttrList = new ArrayList();
				userAttrList.add("userPrincipalName");
				upn = getMappedADUserDetails(userId, userName, userAttrList).optString("userPrincipalName"); 
			}
			userObject.put("sub", mappedUsername != null ? mappedUsername : upn);
			userObject.put("preferred_username", mappedUsername != null ? mappedUsername : upn);
			userObject.put("STATUS", true);
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception :: ",e);
		}
		return userObject;
	}
	
	/*
	 * Application specific auditing option
	 * Overriden to append application specific values specific to application access
	 */
	@Override
	public long auditApplicationAccess(HttpServletRequest request, JSONObject auditParams) {
		// Stays -1 when the base-class audit throws before returning an id.
		Long accessId = -1l;
		try {
			long timeStamp = System.currentTimeMillis();
			// Host, IP and timestamp are added before the base-class call, so that audit records
			// them as well.
			JSONObject hostDetails = com.calvodex.adssp.server.util.CommonUtil.getHostDetails(com.calvodex.adssp.server.util.CommonUtil.getIPAddress(request));
			auditParams.put("TIMESTAMP", timeStamp);
			auditParams.put("HOST", hostDetails.optString("host"));
			auditParams.put("IP", hostDetails.optString("ip"));
			
			accessId = super.auditApplicationAccess(request, auditParams);
			
			// Calling getUserLoginDetails here repeats its side effects for the current request,
			// including storing data under SSO_REQ_ID.
			JSONObject userDetails = getUserLoginDetails(request);
			// Values for the signed-in user take precedence. For an unauthenticated request, as in
			// auditUnassignedApplicationAccess, the result lacks both keys, so the values from
			// auditParams are used.
			String domainName = userDetails.has("DOMAIN_NAME") ? userDetails.optString("DOMAIN_NAME") : auditParams.optString("DOMAIN_NAME");
			Long policyId = userDetails.has("ENTITY_ID") ? userDetails.optLong("ENTITY_ID") : auditParams.optLong("ENTITY_ID");
			
			Row sspAudit = new Row(IDMApplicationsDataProviderImpl.SSP_APP_ACCESS_DETAILS_TABLE);
			sspAudit.set("ACCESS_ID", accessId);
			sspAudit.set("DOMAIN_NAME", domainName);
			sspAudit.set("POLICY_ID", policyId);
			sspAudit.set("POLICY_NAME", PolicyHandler.getPolicyName(policyId));
			// The same timestamp sent to the base audit is used here, so both records line up.
			sspAudit.set("TIMESTAMP", timeStamp);
			
			DataObject writableObj = CommonUtil.getPersistence().constructDataObject();
			writableObj.addRow(sspAudit);
			CommonUtil.getPersistence().add(writableObj);
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception in auditApplicationAccess method :: ", e);
		}
		return accessId;
	}
	
	public void addOAuthCookieSession(Long appConfigId, String oauthRequestId, HttpServletRequest request, HttpServletResponse response) {
		try {
			Credential credential = AuthUtil.getUserCredential();
			// The request-id cookie is set only for a user who is not yet signed in. A signed-in
			// user instead gets the SSO_INITIATED_AFTER_AUTH session flag, which getSSOReqID and
			// getSSOInitURL read.
			if (credential == null) {
				// The session time is taken in minutes and converted to seconds for the cookie
				// age; for example, 30 gives 1800. A non-numeric value throws and is logged, and
				// no cookie is set.
				int sessionExpiryTime = Integer.parseInt(ServerConfig.getSessionTime()) * 60;
				Cookie cookie = new Cookie("OAUTH_REQUEST_ID", oauthRequestId);
				cookie.setPath("/");
				cookie.setMaxAge(sessionExpiryTime);
				// The cookie is marked Secure only for requests that arrived over HTTPS, and
				// HttpOnly is always set.
				if(request.isSecure()){
					cookie.setSecure(true);
				}
				cookie.setHttpOnly(true);
				response.addCookie(cookie);
			}else{
				request.getSession().setAttribute("SSO_INITIATED_AFTER_AUTH", true);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while adding  OAuthCookieSession " + e.getMessage(), e);
		}
	}
	
	public void deleteOAuthCookieSession(HttpServletRequest request, HttpServletResponse response) {
		try{
			// A max age of zero tells the browser to drop the cookie. Both OAuth cookies are
			// expired together.
			Cookie oauthRequestCookie = new Cookie("OAUTH_REQUEST_ID", "");
			oauthRequestCookie.setMaxAge(0);
			response.addCookie(oauthRequestCookie);
			Cookie oauthCookie = new Cookie("OAUTH_SSO_LOGIN", "");
			oauthCookie.setMaxAge(0);
			response.addCookie(oauthCookie);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while deleting  OAuthCookieSession " + e.getMessage(), e);
		}
	}
	
	/*
	 * Application specific password generation option
	 * Override the following to apply application specific configurations for generating random password
	 */
	public String generatePassword(JSONObject details){
		// A missing USER_LOGIN_ID makes getLong throw to the caller, since this method has no
		// catch. The password is generated for the user's policy, login name and login domain.
		Long loginId = details.getLong("USER_LOGIN_ID");
		Long policyId = PolicyHandler.getPolicyId(loginId);
		Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
		return PasswordGenerator.generatePassword(policyId, domainDetails.getProperty("LOGIN_NAME"), domainDetails.getProperty("LOGIN_DOMAIN_NAME"));
	}
	
	public Boolean isTechnicianAuthorizedForApp(Long configId, JSONObject request) {
		try{
			JSONObject assignedPolicies = IDMEntityMappingDataAPI.getAssignedPolicies(configId, request);
			JSONObject assignedGroups = IDMEntityMappingDataAPI.getAssignedUnAssignedGroups(configId, request, true);
			Long loginId=AuthUtil.getUserCredential().getLoginId();
			// Access is considered only when policies are assigned, or when groups are assigned
			// and the login is an admin user.
			if((assignedPolicies != null && assignedPolicies.length() != 0) || (assignedGroups !=null && assignedGroups.length() != 0 && ADSSPRoleHandler.isAdminUser(loginId))){
				String domainName=ADAuthHandler.getLoginUserDetails(loginId).getProperty("LOGIN_DOMAIN_NAME");
				// A login in the domain named by this literal is authorized without checking the
				// assigned lists.
				if(domainName.equalsIgnoreCase("ADSelfService Plus Authentication")){						
					return true;
				}
				JSONArray policyList=assignedPolicies.optJSONArray("data");	
				JSONArray groupsList = assignedGroups.optJSONArray("data");
				// Otherwise the answer is true when either assigned list has entries. Any
				// exception gives false.
				return (!policyList.isEmpty() || !groupsList.isEmpty()) ? true:false;
			}			
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "::Exception in the isTechnicianAuthorizedForApp::" + e.getMessage());
		}
		return false;
	}
	
	public Long getCurrentUserId() {
		// Returns 0 when no user is signed in.
		Long loginId= 0L;
		try{
			if(AuthUtil.getUserCredential() != null){
				loginId=AuthUtil.getUserCredential().getLoginId();
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Error while getting current user Login ID :: "+e.getMessage(),e);
		}
		return loginId;
	}
	
	public boolean isScimAdvConfigSupported(Long appId) {
		Boolean isScimAdvSupported = false;
		JSONObject scimProps= IDMSCIMHandler.getSCIMProps(appId);
		if(scimProps !=null) {
			// Advanced config is supported when the operation bits differ from create-user alone.
			// A missing key defaults to -1, which also counts as supported, and no SCIM properties
			// means not supported.
			isScimAdvSupported = scimProps.optLong("SUPPORTED_SCIM_OPERATIONS_BIT", -1L) != IDMSCIMHandler.SCIM_OPERATION.CREATE_USER.longValue();
		}
		return isScimAdvSupported;
		
	}
	
	public boolean isUpdateUserAllowedWhileCreateUser() {
		return false;
	}
	
	/**
	 * Records a failed access, with the not-assigned remark, for a user who reached an application
	 * outside their policy. auditApplicationAccess then adds host and IP and replaces TIMESTAMP
	 * with its own value.
	 */
	public void auditUnassignedApplicationAccess(HttpServletRequest request, Long appConfigId, String loginName, String domainName, long policyId, boolean isSamlLogin) {
		JSONObject auditParams = new JSONObject();
		auditParams.put("APP_CONFIG_ID",appConfigId);
		auditParams.put("USER_ID", ADSSPUserHandler.getLoginId(loginName, domainName));
		auditParams.put("USER_NAME", loginName);
		auditParams.put("TIMESTAMP", System.currentTimeMillis());
		auditParams.put("ACCESS_STATUS", false);
		auditParams.put("REMARKS","idmf.iamapps.sso.saml.error.app_not_assigned");
		auditParams.put("CLIENT_DETAILS", CommonUtil.getClientDetails(request).toString());
		auditParams.put("IS_IDP_INITIATED", false);
		// The SAML flag picks both the module label key and the module name, and anything other
		// than SAML is recorded as OAuth.
		auditParams.put("MODULE",isSamlLogin ? "idmf.iamapps.module.sso.saml" : "idmf.iamapps.module.sso.oauth");
		auditParams.put("MODULE_NAME", isSamlLogin ? "SAML_SSO" : "OAUTH_SSO");
		auditParams.put("APPLICATION_NAME", IDMAppConfigurationHandler.getAppConfigDetails(appConfigId).optString("APPLICATION_NAME"));
		auditParams.put("DOMAIN_NAME", domainName);
		auditParams.put("ENTITY_ID",policyId);
		auditApplicationAccess(request, auditParams);
	}
	
	public String getSSOReqID(HttpServletRequest request, HttpServletResponse response, String ssoModule) {
		String ssoReqId = null;
		try {
			Boolean ssoInitiatedAttribute = (Boolean) request.getSession().getAttribute("SSO_INITIATED_AFTER_AUTH");
			boolean ssoInitiatedAfterLogin = ssoInitiatedAttribute != null ? ssoInitiatedAttribute : false;
			// After authentication the id arrives as a request parameter. Before authentication it
			// comes from the module's cookie.
			if (ssoInitiatedAfterLogin) {
				ssoReqId = request.getParameter("SSO_REQ_ID");
				return ssoReqId;
			}
			// A module other than "SAML" reads the OAuth cookie. A null module throws inside the
			// try, and null is returned.
			if (ssoModule.equals("SAML")) {
				ssoReqId = CommonUtil.getCookie(request, "SAML_REQ_ID");
				// Deleting the cookie right after reading it means each stored request id can be
				// recovered from the cookie only once.
				com.calvodex.adssp.server.util.CommonUtil.deleteCookie("SAML_REQ_ID", response);
			} else {
				ssoReqId = CommonUtil.getCookie(request, "OAUTH_REQUEST_ID");
				com.calvodex.adssp.server.util.CommonUtil.deleteCookie("OAUTH_REQUEST_ID", response);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getting SSO Request ID :: " + e.getMessage());
		}
		return ssoReqId;
	}
	
	public String getSSOInitURL(HttpServletRequest request, String ssoReqId, String ssoModule) {
		String url = null;
		try {

			Boolean ssoInitiatedAttribute = (Boolean) request.getSession().getAttribute("SSO_INITIATED_AFTER_AUTH");
			boolean ssoInitiatedAfterLogin = ssoInitiatedAttribute != null ? ssoInitiatedAttribute : false;
			if (ssoInitiatedAfterLogin) {
				// For example, context "/ctx", id "abc" and module "SAML" give
				// "/ctx/showLogin.cc?SSO_REQ_ID=abc&SSO_MODULE=SAML".
				url = new StringBuilder().append(request.getContextPath()).append("/showLogin.cc?").append("SSO_REQ_ID").append("=").append(ssoReqId)
						.append("&").append("SSO_MODULE").append("=").append(ssoModule).toString();
			} else {
				// When SSO started before authentication, the flow goes back to the product access
				// URL.
				url = getProductAccessURL();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getting sso init URL ::  " + e.getMessage());
		}
		return url;
	}
	
	/**
	 * True when entityID is not an ADSSP user and at least one of its mapped configs has a MODULES
	 * value containing the SAML, OAuth or bookmark bit. Any failure leaves the result false.
	 */
	public boolean isSSOConfiguredForEntity(Long entityID) {
		boolean isSSOConfiguredForEntity = false;
		try {
			if (!ADSSPRoleHandler.isADSSPUser(entityID)) {
				ArrayList configIds = IDMEntityMappedAppsHandler.getMappedAppConfigIds(entityID);
				if (!configIds.isEmpty()) {
					SelectQuery getApplicationConfigParams = new SelectQueryImpl(Table.getTable("IDMFAppConfigParams"));
					// The query fetches only the MODULES parameter rows of the mapped configs.
					Criteria appConfigParamsCriteria = new Criteria(Column.getColumn("IDMFAppConfigParams", "APP_CONFIG_ID"), configIds.toArray(), QueryConstants.IN);
					appConfigParamsCriteria = appConfigParamsCriteria.and(new Criteria(Column.getColumn("IDMFAppConfigParams", "PARAM_NAME"), "MODULES", QueryConstants.EQUAL));
					getApplicationConfigParams.setCriteria(appConfigParamsCriteria);
					getApplicationConfigParams.addSelectColumn(Column.getColumn("IDMFAppConfigParams", "*"));
					DataObject appConfigParamsDO = CommonUtil.getPersistence().get(getApplicationConfigParams);
					if (!appConfigParamsDO.isEmpty()) {
						Long samlModuleBit = IDMAppHandler.getModuleBitValue("SAML_SSO");
						Long oauthSSOModuleBit = IDMAppHandler.getModuleBitValue("OAUTH_SSO");
						Long bookMarkModuleBit = IDMAppHandler.getModuleBitValue("BOOKMARK");
						Iterator it = appConfigParamsDO.getRows("IDMFAppConfigParams");
						while (it.hasNext()) {
							Row appConfigParamRow = (Row) it.next();
							// MODULES is stored as a decimal string. A non-numeric value throws,
							// and the method returns false unless a match was already found.
							Long configuredModuleBit = Long.parseLong((String) appConfigParamRow.get("PARAM_VALUE"));
							// A bit matches when every bit of its value is set. For example, with
							// a bit value of 4 and a MODULES value of 5, 5 & 4 equals 4.
							if ((configuredModuleBit & samlModuleBit) == samlModuleBit || (configuredModuleBit & oauthSSOModuleBit) == oauthSSOModuleBit || (configuredModuleBit & bookMarkModuleBit) == bookMarkModuleBit) {
								isSSOConfiguredForEntity = true;
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getting Entity SSO applications ::  " + e.getMessage());
		}
		return isSSOConfiguredForEntity;
	}
	
	public boolean isSSOLoginRequest(HttpServletRequest request) {
		// Requires product MFA to be configured for the session's policy and the pre-login cookie
		// to be present. Any cookie value counts here, unlike the check for "1" in the post-login
		// methods.
		boolean isProductMFAEnabled = !(MFAConfigurationHandler.getIdentityDetails((Long) request.getSession().getAttribute("POLICY_ID"), new JSONObject(), true, "LOGIN", "PRODUCT", true).isEmpty());
		return (isProductMFAEnabled && CommonUtil.getCookie(request,"APP_SSO_LOGIN_REQ_BEFORE_LOGIN")!=null);
	}
	
	public void setOauthInitCookies(HttpServletResponse response) {
		// The pre-login marker is set only for users who are not yet signed in.
		// postActionOfSAMLLogin and postOAuthLogin clear it.
		if(AuthUtil.getUserCredential()==null) {
			CommonUtil.setCookie(response, "APP_SSO_LOGIN_REQ_BEFORE_LOGIN", "1", true);
		}
	}
	
	public boolean isACSValidationEnforcedForApp(Long appConfigId){
		try{
			// The parameter holds a JSON array of config ids excluded from ACS validation.
			String notAllowedAppConfigIds  = ADSSPPersUtil.getSyMParameter("EXCLUDE_APP_FROM_ACS_VALIDATION", true);
			if(!StringUtil.isEmpty(notAllowedAppConfigIds)){
				// Validation is enforced unless the id is listed. For example, with "[12,15]", id
				// 15 returns false and id 20 returns true.
				JSONArray appConfigIds = new JSONArray(notAllowedAppConfigIds);
				for(int i=0; i<appConfigIds.length(); i++){
					if(appConfigId.equals(appConfigIds.getLong(i))){
						return false;
					}
				}
				return true;
			}
			return true;
		}catch(Exception e){
			logger.log(Level.SEVERE, "Error in checking if acs url validation enforced for application ::  "+e.getMessage());
		}
		return true;
	}
	
	public Boolean removeAppFromAcsValidationExclusionList(Long appConfigID){
		try{
			String notAllowedAppConfigIds = ADSSPPersUtil.getSyMParameter("EXCLUDE_APP_FROM_ACS_VALIDATION");
			if (!StringUtil.isEmpty(notAllowedAppConfigIds)) {
				JSONArray appConfigIds = new JSONArray(notAllowedAppConfigIds);
				for (int i = 0; i < appConfigIds.length(); i++) {
					// The first matching entry is removed and the method returns at once, so the
					// index shift from remove does not affect the loop.
					if (appConfigID.equals(appConfigIds.getLong(i))) {
						appConfigIds.remove(i);
						// An emptied list removes the parameter entirely instead of storing "[]".
						// The result is true only when the id was found.
						if (appConfigIds.isEmpty()) {
							ADSSPPersUtil.removeSyMParameter("EXCLUDE_APP_FROM_ACS_VALIDATION");
						} else {
							ADSSPPersUtil.updateSyMParameter("EXCLUDE_APP_FROM_ACS_VALIDATION",appConfigIds.toString());
						}
						return true;
					}
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Error in removing application to ACS validation  ::  "+e.getMessage());
		}
		return false;
	}
}
