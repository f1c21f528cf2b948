/*
 * Static entry points for IDM authentication, each passing work either to the
 * IDMAuthenticationAdapter from IDMAPIFactory or to an IDMAuthentication provider found by tag
 * name and created by reflection. SAML state lives in the IDMFSamlConfiguration table:
 * handleIDMAuthentication creates or updates its first row, and getSAMLResponse later reads that
 * row to build a SAML response for a user. handleAuthorization takes an OAuth-style callback,
 * resolves the datastore and authenticator named in its state, and hands the callback to that
 * datastore's provider. Login attempts are written as IDMFLoginAudit rows. Many methods log and
 * swallow exceptions and return null, false or a partly filled object, so callers cannot tell
 * failure from a negative answer.
 */
package com.calvodex.idmf.fw.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.authentication.adapter.IDMAuthenticationAdapter;
import com.calvodex.idmf.fw.iamapps.server.saml.SSOSAMLHandler;
import com.calvodex.idmf.fw.iamapps.server.saml.SSOSAMLResponseBuilder;

import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import ua_parser.Client;
import ua_parser.Parser;

public class IDMAuthenticationUtil {
	private static final Logger LOGGER = Logger.getLogger(IDMAuthenticationUtil.class.getName());

	/**
	 * Returns null when the adapter cannot be obtained or throws, so callers must handle null.
	 */
	public static String getServiceUrl() {
		try {
		IDMAuthenticationAdapter idmAuthenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
		return idmAuthenticationAdapter.getServiceUrl();
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception : ", e);
		}
		return null;
	}

		/**
		 * Same as the two-argument form with syncUsers set to true.
		 */
		public static boolean handleIDMAuthentication(boolean authEnable) throws Exception{
		return handleIDMAuthentication(authEnable, true);
		
	}
		/**
		 * Builds the full login and logout URLs, loads or generates the SAML certificate material,
		 * and asks the adapter to register them. The adapter returns an ACS URL, and a non-empty
		 * ACS URL counts as success. Only on success is the configuration row stored, so a failed
		 * registration leaves the table unchanged. Unlike most methods here, exceptions are logged
		 * and then rethrown.
		 */
		public static boolean handleIDMAuthentication(boolean authEnable, boolean syncUsers) throws Exception{
			boolean result = false;
			try {
				IDMAuthenticationAdapter idmAuthenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
				String serviceUrl = idmAuthenticationAdapter.getServiceUrl();
				String loginEndpoint = IDMAPIFactory.getProperty(IDMAuthenticationConstants.IDM_SAML_LOGIN_ENDPOINT, IDMAuthenticationConstants.IDM_LOGIN_ENDPOINT);		
				String logoutEndpoint = IDMAPIFactory.getProperty(IDMAuthenticationConstants.IDM_SAML_LOGOUT_ENDPOINT, IDMAuthenticationConstants.IDM_LOGOUT_ENDPOINT);
				// Only the first row of this table is ever read below, so the SAML configuration
				// is treated as a single row.
				DataObject dataObject = CommonUtil.getPersistence().get("IDMFSamlConfiguration", (Criteria)null);
				JSONObject samlCertificates = new JSONObject();
				// With no stored row, new certificate properties are generated with the adapter's
				// default validity as the expiry. Otherwise the stored certificate and keys are
				// reused, so enabling or disabling again does not change the keys. Either branch
				// must leave SAML_RSA_CERTIFICATE, SAML_PUBLIC_KEY and SAML_PRIVATE_KEY in
				// samlCertificates, or the getString calls below throw.
				if(!dataObject.containsTable("IDMFSamlConfiguration")){
					samlCertificates.put("CERTIFICATE_PARAMS",new JSONObject().put("CERTIFICATE_EXPIRY_DATE",idmAuthenticationAdapter.getDefaultSamlCertValidity()));
					SSOSAMLHandler.fillSAMLCertificateProps(samlCertificates);
				}
				else{
					Row r = dataObject.getFirstRow("IDMFSamlConfiguration");
					samlCertificates.put("SAML_RSA_CERTIFICATE", r.get("CERTIFICATE"));
					samlCertificates.put("SAML_PUBLIC_KEY", r.get("PUBLIC_KEY"));
					samlCertificates.put("SAML_PRIVATE_KEY", r.get("PRIVATE_KEY"));
				}
				// Stored in the ALGORITHM column of a new row and read back later as SHA_METHOD
				// when a SAML response is built.
				String algorithm = "rsa";
				// The URLs are plain concatenations with no separator added, so the endpoint paths
				// must start with "/", as the defaults do.
				String acsUrl = idmAuthenticationAdapter.handleIDMAuthentication(authEnable, serviceUrl+loginEndpoint, serviceUrl+logoutEndpoint, samlCertificates.getString("SAML_RSA_CERTIFICATE"), algorithm, syncUsers);
				if(acsUrl != null && !acsUrl.equals("")) {
					result=true;
					// An existing row only gets its flag and URLs rewritten; its certificate
					// columns are left alone because they were read from this same row.
					if(dataObject.containsTable("IDMFSamlConfiguration")){
						Row r = dataObject.getFirstRow("IDMFSamlConfiguration");
						r.set("IS_ENABLED", authEnable);
						r.set("LOGIN_URL_PATH", serviceUrl+loginEndpoint);
						r.set("LOGOUT_URL_PATH", serviceUrl+logoutEndpoint);
						r.set("ACS_URL_PATH", acsUrl);
						dataObject.updateRow(r);
						CommonUtil.getPersistence().update(dataObject);
					}
					else{
						// A new row also stores the newly generated certificate, keys and
						// algorithm, which later calls to this method reuse.
						DataObject idmSamlDO = new WritableDataObject();
						Row r = new Row("IDMFSamlConfiguration");
						r.set("IS_ENABLED", authEnable);
						r.set("LOGIN_URL_PATH", serviceUrl+loginEndpoint);
						r.set("LOGOUT_URL_PATH", serviceUrl+logoutEndpoint);
						r.set("CERTIFICATE", samlCertificates.getString("SAML_RSA_CERTIFICATE"));
						r.set("PUBLIC_KEY", samlCertificates.getString("SAML_PUBLIC_KEY"));
						r.set("PRIVATE_KEY", samlCertificates.getString("SAML_PRIVATE_KEY"));
						r.set("ALGORITHM", algorithm);
						r.set("ACS_URL_PATH", acsUrl);
						idmSamlDO.addRow(r);
						CommonUtil.getPersistence().add(idmSamlDO);
					}				
				}
			}
			catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Exception : ", e);
				throw e;
			}
		return result;
	}
		
	/**
	 * Passes a null login name to the adapter; like the other wrappers, returns null on any
	 * exception.
	 */
	public static String getBaseLoginRedirectUrl() {
		try {
			IDMAuthenticationAdapter idmAuthenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
			return idmAuthenticationAdapter.getBaseLoginRedirectUrl(null);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception : ", e);
		}
	return null;
	}




	public static String getBaseLoginRedirectUrl(String loginName, boolean isSAMLRequest) {
		try {
			IDMAuthenticationAdapter idmAuthenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
			return idmAuthenticationAdapter.getBaseLoginRedirectUrl(loginName, isSAMLRequest);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception : ", e);
		}
	return null;
	}

	
	/**
	 * The provider is chosen by the TAG_NAME field, and a fresh instance is created on each call.
	 * A missing TAG_NAME, an unknown provider or a class that fails to load or instantiate all end
	 * in null.
	 */
	public static String requestAuthorization(JSONObject authenticatorDetailsJsonObj) {

		try {
			JSONObject providerDetails = IDMAuthenticationHandler.getAuthenticationProviderForTagName(authenticatorDetailsJsonObj.getString("TAG_NAME"));
			IDMAuthentication authenticationImpl = (IDMAuthentication) Class.forName(providerDetails.getString("IMPL_CLASS")).newInstance();
			return authenticationImpl.requestAuthorization(authenticatorDetailsJsonObj);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE," Exception :: ",e);
		}
		return null;
	}
	
	/**
	 * False is returned both when no user is in session and when the check throws.
	 */
	public static boolean verifyUserSession() {
		boolean result = false;
		try {
			IDMAuthenticationAdapter idmAuthenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
			result = idmAuthenticationAdapter.isCurrentUserInSession();
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception : ", e);
		}
	return result;
	
	}

	/**
	 * Passes the "loginName" request parameter to the adapter; if the parameter is missing, the
	 * adapter receives null.
	 */
	public static boolean verifyIDMA(HttpServletRequest request) {
		boolean result = false;
		try {
			IDMAuthenticationAdapter idmAuthenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
			result = idmAuthenticationAdapter.verifyIDMA(request.getParameter("loginName"));
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception : ", e);
		}
	return result;
	
	}
	
	/**
	 * Gathers the signed response, the ACS URL and the relay state for posting to the service
	 * provider. Helpers that failed return null, and org.json put with a null value adds no key,
	 * so such fields are absent rather than null. If the adapter cannot be obtained, the object
	 * comes back empty.
	 */
	public static JSONObject getSAMLResponseAttrs(String emailId){
		JSONObject samlResponse = new JSONObject();
		try {
			String samlResp = getSAMLResponse(emailId);
			String acsUrl = getACSUrl();
			IDMAuthenticationAdapter idmAuthenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
			String relayState = idmAuthenticationAdapter.getRelayState();
			samlResponse.put("SAML_RESPONSE", samlResp);
			samlResponse.put("ACS_URL", acsUrl);
			samlResponse.put("RELAY_STATE", relayState);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception : ", e);
		}
		return samlResponse;
	}

	
	/**
	 * Null when no SAML configuration exists; a configuration without ACS_URL_PATH makes getString
	 * throw, which is caught and also gives null.
	 */
	private static String getACSUrl() {
		String acsUrl = null;
		try{
			JSONObject obj = IDMAuthenticationHandler.getIDMSAMLConfiguration();
			if(obj.length()>0) {
				acsUrl = obj.getString("ACS_URL_PATH");
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception : ", e);
		}
		return acsUrl;
	}

	/**
	 * Copies issuer, ACS URL, keys, certificate and algorithm from the stored configuration row
	 * into the builder's attribute map, then adds the user's email and the adapter's session
	 * timeout. Without a stored row, the builder is still called, but only with email and timeout.
	 * A null column makes toString throw, and that is caught, so the method returns null.
	 */
	private static String getSAMLResponse(String emailId){
		String samlResponse = null;
		try{
			IDMAuthenticationAdapter idmAuthenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
			JSONObject samlAttrs = new JSONObject();
			DataObject dataObject = CommonUtil.getPersistence().get("IDMFSamlConfiguration", (Criteria)null);
			if(dataObject.containsTable("IDMFSamlConfiguration")){
				Row r = dataObject.getFirstRow("IDMFSamlConfiguration");
				samlAttrs.put("SAML_RESPONSE_ISSUER", r.get("LOGIN_URL_PATH").toString());
				samlAttrs.put("AssertionConsumerServiceURL", r.get("ACS_URL_PATH").toString());
				// The ACS URL is passed under two keys, as the response builder reads both.
				samlAttrs.put("_ASSRTION_URL", r.get("ACS_URL_PATH").toString());
				samlAttrs.put("PUBLIC_KEY", r.get("PUBLIC_KEY").toString());
				samlAttrs.put("PRIVATE_KEY", r.get("PRIVATE_KEY").toString());
				samlAttrs.put("CERTIFICATE", r.get("CERTIFICATE").toString());
				samlAttrs.put("SHA_METHOD", r.get("ALGORITHM").toString());
				samlAttrs.put("SIGNED_SAML_RESPONSE",true);
				// The W3C exclusive XML canonicalization with comments identifier, used as the
				// canonicalization method for the signature.
				samlAttrs.put("CN_METHOD", "http://www.w3.org/2001/10/xml-exc-c14n#WithComments");

			}
			samlAttrs.put("EMAIL_ID", emailId);
			// Always set, even when no configuration row exists.
			samlAttrs.put("SAML_RESPONSE_SESSION_NOTONORAFTER", idmAuthenticationAdapter.getSamlSessionTimeout());
			samlResponse = SSOSAMLResponseBuilder.getSAMLResponse(samlAttrs);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception : ", e);
		}
		return samlResponse;
	}
	
	/**
	 * Picks the provider by its tag name and calls authenticate, passing authenticatorId as the
	 * provider's domain id argument. Any exception, from lookup, loading or the provider itself,
	 * becomes false, the same result as a rejected password.
	 */
	public static boolean passwordAuthenticate(String loginName, String password, Long authenticatorId, String authenticationProvider, String ipaddress, String userAgent)  {
		boolean result = false;
		try{
			JSONObject providerDetails = IDMAuthenticationHandler.getAuthenticationProviderForTagName(authenticationProvider);
			IDMAuthentication authenticationImpl = (IDMAuthentication) Class.forName(providerDetails.getString("IMPL_CLASS")).newInstance();
			result =authenticationImpl.authenticate(loginName, password, authenticatorId, ipaddress, userAgent);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception : ", e);
		}
		return result;
	}

	/**
	 * Handles the authorization response of an IDM provider.
	 * The "state" param holds the datastore unique id, followed by "-" and a value passed to the adapter's persistence handling.
	 * If the datastore entry and its enabled authenticator are found, the request is delegated to the provider implementation
	 * of the datastore type; otherwise the response is marked as not authenticated.
	 *
	 * @param jsObj request params, including "state" and "code" or "error"
	 * @return the authorization result, always containing "AUTHENTICATION_SUCCESS"
	 */
	
	public static JSONObject handleAuthorization(JSONObject jsObj){
		
		JSONObject response = new JSONObject();
		try{
			// A null default, so a missing state can be told apart from an empty one.
			String state = jsObj.optString("state", null);
			// Only a callback with both a state and either a code or an error is routed to a
			// provider.
			if (state != null && (jsObj.has("code") || jsObj.has("error"))){
				String id = URLDecoder.decode(state, "UTF-8");
	        	// The state splits at the first "-". For example, a decoded state "ab12-xyz" gives
	        	// the datastore id "ab12" and passes "xyz" to handlePersistence, so the datastore
	        	// id itself must not contain "-". With no "-", indexOf gives -1, handlePersistence
	        	// receives the whole string, and substring(0, -1) throws, which ends up in the
	        	// catch below.
	        	int delimiterIndex = id.indexOf("-"); 
	        	IDMAuthenticationAdapter authenticationApi = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
	        	authenticationApi.handlePersistence(id.substring(delimiterIndex+1));
	        	id = id.substring(0, delimiterIndex);
	        	// The state is rewritten so the provider sees only the datastore id, not the
	        	// suffix.
	        	jsObj.put("state", id);
	        	   
	        	DataObject dataObject = CommonUtil.getPersistence().get("IDMFDataStore", new Criteria(Column.getColumn("IDMFDataStore", "UNIQUE_ID"), id, 0));
	        	if(!dataObject.isEmpty()){
	        		Criteria paramCrit = new Criteria(Column.getColumn("IDMFDataStoreParams", "PARAM_NAME"),"AUTHENTICATOR_DETAILS_ID",0);
					// The datastore params are matched on the same unique id string that
					// identified the datastore row.
					paramCrit = paramCrit.and(new Criteria(Column.getColumn("IDMFDataStoreParams", "DATASTORE_ID"), id, 0));
	        		DataObject dataStoreParamsDo = CommonUtil.getPersistence().get("IDMFDataStoreParams", paramCrit);
	        		if(!dataStoreParamsDo.isEmpty()){
	        			Row paramsRow = dataStoreParamsDo.getFirstRow("IDMFDataStoreParams");
	        			// PARAM_VALUE must hold a numeric authenticator id; otherwise parseLong
	        			// throws and the catch below returns the response built so far.
	        			Long authenticatorId = Long.parseLong(String.valueOf(paramsRow.get("PARAM_VALUE")));
	        			JSONObject authenticatorDetails =IDMAuthenticationHandler.getAuthenticatorDetails(authenticatorId);
	        			// optBoolean gives false when the flag is absent, so a missing flag counts
	        			// as a disabled authenticator.
	        			if(authenticatorDetails.optBoolean("IS_AUTHENTICATOR_ENABLED")){
	        				Row row = dataObject.getFirstRow("IDMFDataStore");
			        		String dataStoreType=row.get("DATASTORE_TYPE").toString();
						        		// The datastore's type doubles as the tag name used to
						        		// find its provider.
						        		JSONObject providerDetails = IDMAuthenticationHandler.getAuthenticationProviderForTagName(dataStoreType);
						    			IDMAuthentication authenticationImpl = (IDMAuthentication) Class.forName(providerDetails.getString("IMPL_CLASS")).newInstance();
						    			response = authenticationImpl.handleAuthorization(jsObj);
	        			}else{
	        				response.put("IS_AUTHENTICATED",false);
	        				// Holds a resource bundle key, not display text.
	        				response.put("error_description","idmf.login.exception.authenticator_not_enabled");
	        			}
	        			}
	        	}    	
			}else if (state == null && jsObj.has("error")){
				response.put("IS_AUTHENTICATED",false);
			}
			// A provider may set AUTHENTICATION_SUCCESS itself; the false default is added only
			// when it is absent.
			if(!response.has("AUTHENTICATION_SUCCESS")){
				response.put("AUTHENTICATION_SUCCESS", false);
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE," Exception :: ",e);
		}
		return response;
	}

	
	
	/**
	 * True adds the directory to IDMA and false removes it; failures are only logged, never
	 * reported to the caller.
	 */
	public static void syncDirectoryToIDMA(long directoryId, String directoryName, String tagName, boolean isInclusion) {
		try {
			if(isInclusion) {
				IDMAuthenticationHandler.addDirectoryToIDMA(directoryId, directoryName, tagName);
			}
			else {
				IDMAuthenticationHandler.removeDirectoryFromIDMA(directoryId, tagName);
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE," Exception :: ", e);
		}
	}
	
	
	/**
	 * Wraps the id in a one-element array; a failure is logged here and in the array overload,
	 * then rethrown.
	 */
	public static void syncUserToIDMA(long userId, boolean isInclusion) throws Exception{
		try {
			syncUserToIDMA(new Long[] {userId}, isInclusion);
		}
		catch(Exception exception) {
			LOGGER.log(Level.SEVERE," Exception :: ", exception);
			throw exception;
		}
	}

	public static void syncUserToIDMA(Long []userIds, boolean isInclusion) throws Exception{
		try {
			IDMAuthenticationAdapter idmAuthenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
			idmAuthenticationAdapter.syncUserToIDMA(userIds, isInclusion);
		}
		catch(Exception exception) {
			LOGGER.log(Level.SEVERE," Exception :: ", exception);
			throw exception;
		}
	}


	/**
	 * False also covers a failed check, since exceptions are swallowed.
	 */
	public static boolean isAccountConfiguredForIDMAuthn(String loginName, Long directoryID) {
		try {
			IDMAuthenticationAdapter idmAuthenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
			return idmAuthenticationAdapter.isAccountConfiguredForIDMAuthn(loginName, directoryID);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while checking IDMA configuration for user :: "+ e.getMessage(), e);
		}
		return false;
	}
	
	public static boolean isAccountConfiguredForIDMAuthn(String loginName) {
		try {
			IDMAuthenticationAdapter idmAuthenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
			return idmAuthenticationAdapter.isAccountConfiguredForIDMAuthn(loginName);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while checking IDMA configuration for user :: "+ e.getMessage(), e);
		}
		return false;
	}

	/**
	 * getLong, getBoolean and getString throw when AUTHENTICATOR_ID, STATUS or USERNAME is
	 * missing, and this method does not catch. optString turns absent remark and failure keys into
	 * empty strings rather than null, so the overload's null checks still pass them to the
	 * resource bundle.
	 */
	public static void auditLoginActivity(HttpServletRequest request,JSONObject auditProperties){
		long authenticatorId = auditProperties.getLong("AUTHENTICATOR_ID");
		boolean status = auditProperties.getBoolean("STATUS");
		String loginName = auditProperties.getString("USERNAME");
		String failureReason = auditProperties.optString("FAILURE_REASON");
		String remarks = auditProperties.optString("REMARKS");
		IDMAuthenticationUtil.auditLoginActivity(authenticatorId, status, loginName, request, failureReason, remarks);
	}
    
    /**
     * Records one login attempt with username, status, client IP, browser family and time.
     * Authenticator columns are filled only when an id is given. Remark and failure reason are
     * resource bundle keys turned into localized text before they are stored. Any exception before
     * the final add means no audit row is written; it is only logged.
     */
    public static void auditLoginActivity(Long authenticatorId, boolean status, String loginName, HttpServletRequest request, String failureReason, String remark) {
        try {
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			String userAgent = request.getHeader("User-Agent");
			Parser parser = new Parser();
			// Only the browser family from the parsed User-Agent is stored; OS and device details
			// are dropped.
			Client clientInfo = parser.parse(userAgent);
			String clientBrowser = clientInfo.userAgent.family;
			String ip = request.getRemoteAddr();
			DataObject auditDO = new WritableDataObject();
			Row r = new Row("IDMFLoginAudit");
			r.set("USERNAME", loginName);
			r.set("STATUS", status);
			r.set("CLIENT_IPADDRESS", ip);
			r.set("CLIENT_BROWSER", clientBrowser);
			// Stored as epoch milliseconds.
			r.set("LOGON_TIME",System.currentTimeMillis());
			// Calls from the JSON overload always pass a value here, since it unboxes
			// AUTHENTICATOR_ID into a long.
			if(authenticatorId!=null){
				JSONObject authenticatorDetails = IDMAuthenticationHandler.getAuthenticatorDetails(authenticatorId);
				r.set("AUTHENTICATION_PROVIDER_ID", authenticatorDetails.opt("AUTHENTICATOR_ID"));
				r.set("AUTHENTICATOR_NAME", authenticatorDetails.opt("AUTHENTICATOR_NAME"));
			}
			if(remark!=null){
				r.set("REMARKS", rb.getString(remark));
			}
			// A failure reason is stored only for failed logins; on success it is ignored even
			// when given.
			if(failureReason!=null && !status){
				r.set("FAILURE_REASON", rb.getString(failureReason));
			}
			auditDO.addRow(r);
			CommonUtil.getPersistence().add(auditDO);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE," Exception :: ",e);
        }
    }

    /**
     * Builds the object that auditLoginActivity(request, auditProperties) reads, using the same
     * key names. A null remarks or errorMsg is not stored by put, so it is read back as an empty
     * string.
     */
    public static JSONObject getLoginAuditProps(long authenticatorId, boolean status, String loginName, String remarks, String errorMsg){
		JSONObject auditProps = new JSONObject();
		auditProps.put("AUTHENTICATOR_ID", authenticatorId);
		auditProps.put("STATUS", status);
		auditProps.put("USERNAME", loginName);
		auditProps.put("REMARKS", remarks);
		auditProps.put("FAILURE_REASON", errorMsg);
		return auditProps;
	}
}
