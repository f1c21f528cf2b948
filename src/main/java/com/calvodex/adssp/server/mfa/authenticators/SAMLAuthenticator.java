/*
 * Runs SAML identity-provider verification as a multi-factor step, from storing the IdP
 * configuration through sending the login request to checking the returned subject. The outbound
 * path is doAuthenticate to sendSAMLRequest to setSAMLIDPPropsinRequest for browsers, or to
 * setSAMLIDPPropsForNapps for native apps; both record request props keyed by the SAML request id
 * and an expiry. On the return trip samlMFADispatch checks the request with checkSAMLReqValid,
 * compares the subject through the verifySamlSubject overloads, and writes SAML_MFA_STATUS into
 * the session's MFA_PROPS. The next doAuthenticate call reads that status. Native apps instead
 * receive a secure-link token that verifySamlSubject(JSONObject, JSONObject) resolves.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLAuthnRequestBuilder;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPUtil;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.selfservice.securelink.SecureLinkHandler;
import com.calvodex.adssp.server.selfservice.securelink.SendSecureLink;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Enrollment is a no-op for this factor because the IdP holds the credential; configuration reads
 * and writes go through SAMLIDPAuthHandler and the ADSIAMIDPAuthConfig table.
 */
public class SAMLAuthenticator implements MultiFactAuthenticatorInterface {

	static Logger logger = Logger.getLogger(SAMLAuthenticator.class.getName());

	/**
	 * Response key under which getConfiguration returns the signing and encryption certificate
	 * details.
	 */
	public static final String SAML_CERT_DETAILS = "SAML_CERT_DETAILS";
	public static final String SIGNING_CERTIFICATE = "SIGNING_CERTIFICATE";
	public static final String ENCRYPTION_CERTIFICATE = "ENCRYPTION_CERTIFICATE";
	/**
	 * Session attribute holding the assertion consumer URL of the last outbound MFA SAML request.
	 */
	public static final String REQ_ACS_URL = "REQ_ACS_URL";

	/**
	 * Builds the IDP login request and stores its props for later validation of the SAML response.
	 **/
	public static JSONObject setSAMLIDPPropsinRequest(JSONObject requestObject, String accessUrl, Long authConfigId, String relayState) {
		// Needs MFA_PROPS with LOGIN_ID and SESSION_EXPIRY_TIME in the session; a missing one
		// throws, is logged, and the method returns an empty object instead of the request props.
		try {
			JSONObject samlRequestProps = SAMLIDPAuthHandler.getIDPLoginUrl(MFAConfigurationHandler.MFA_AUTH_MODE_BIT, accessUrl, authConfigId, relayState);
			HttpSession session = (HttpSession) requestObject.opt("SESSION");
			JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
			JSONObject mfaClientProps = (JSONObject) session.getAttribute("MFA_CLIENT_PROPS");
			Long loginId = mfaProps.getLong("LOGIN_ID");
			// Passing null as the default leaves OPERATION absent when the client props do not
			// carry it.
			String operation = mfaClientProps.optString("OPERATION", null);

			JSONObject data = new JSONObject();
			data.put("LOGIN_ID", loginId);
			data.put("REQUEST_ID", samlRequestProps.optString("IDP_SAML_REQUEST_ID",null));
			data.put("OPERATION", operation);
			Long sessExpTime = mfaProps.getLong("SESSION_EXPIRY_TIME");
			// The expiry is copied into the request object because that object becomes PARAMS, and
			// checkSAMLReqValid reads SESSION_EXPIRY_TIME back from PARAMS.
			requestObject.put("SESSION_EXPIRY_TIME", sessExpTime);
			data.put("PARAMS", requestObject);
			// SESSION_EXPIRY_TIME is in minutes; for 15 the record expires 15 * 60 * 1000 = 900000
			// ms from now.
			data.put("EXPIRY_TIME", System.currentTimeMillis() + (sessExpTime * 60 * 1000));

			SAMLIDPAuthHandler.setSAMLReqProps(data);
			// The ACS URL and the request-id to issuer mapping are kept in the session so the
			// returning SAML response can be matched to this request.
			session.setAttribute(REQ_ACS_URL, samlRequestProps.getString("ACS_URL"));
			session.setAttribute(samlRequestProps.optString("IDP_SAML_REQUEST_ID",null), samlRequestProps.optString("ISSUER_URL",null));
			return samlRequestProps;
		} catch (Exception e) {
			logger.log(Level.SEVERE, ":: Exception in setSAMLIDPPropsinRequest :: " + e.getMessage(), e);
		}
		return new JSONObject();
	}

	public static Boolean saveSAMLIDPProviderSettings(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
		// The bundle is resolved before the try block, so a missing or non-Locale LOCALE
		// propagates to the caller rather than being reported as an invalid certificate.
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.get("LOCALE"));
		try {
			JSONObject samlIDPRequestDetail = requestObject;
			JSONObject samlIDPConfigDetails = new JSONObject();
			// Only these request keys are persisted; anything else in the request object is
			// ignored.
			String samlIDPProps[] = { "ISSUER_URL", "LOGIN_URL", "LOGOUT_URL", "PUBLIC_KEY", "AUTH_MODE_NAME", "AUTH_CONFIG_ID", "URL_CONFIG_ID", "IDP_AUTHENTICATOR_ID", "IDP_PROVIDER_LOGO", "IDP_PROVIDER_LOGO_NAME", "IDP_PROVIDER_LOGO_PATH", "IDP_PROVIDER_NAME", "UPDATE_AUTH_CONFIG_ID", "SAML_LOGOUT_REQ_SIGNED", "SAML_LOGOUT_RES_SIGNED", "SAML_REQUEST_SIGNED", "SAML_RESPONSE_SIGNED", "SAML_ASSERTION_SIGNED", "ASSERTION_SIG_ALG", "SAML_ASSERTION_ENCRYPTED", "ENCRYPTION_CERT_SELECTED", "SAML_SLO_ENABLED", "CA_SIGNED_PUBLIC_KEY", "CA_SIGNED_PRIVATE_KEY", "SAML_AUTHN_CONTEXT","CA_SIGNED_PUBLIC_KEY_FILE_NAME" , "CA_SIGNED_PRIVATE_KEY_FILE_NAME" };
			int samlDPPropsLength = samlIDPProps.length;
			for (int i = 0; i < samlDPPropsLength; i++) {
				// optString yields "" for absent keys, so only keys with non-empty values are
				// copied and blank form fields do not overwrite stored values.
				if (samlIDPRequestDetail.optString(samlIDPProps[i]).length() > 0) {
					samlIDPConfigDetails.put(samlIDPProps[i], samlIDPRequestDetail.optString(samlIDPProps[i],null));
				}
			}
			// These three settings are fixed for the MFA flow and override whatever the request
			// sent.
			samlIDPConfigDetails.put("SAML_AUTH_CLASS", "com.adventnet.sym.adsm.common.webclient.api.SSPSAMLApi");
			samlIDPConfigDetails.put("IS_RELAY_STATE_MAND", "true");
			samlIDPConfigDetails.put("SAML_REQ_BINDING", "GET");
			if (SAMLIDPAuthHandler.saveSAMLIDPSettings(samlIDPConfigDetails)) {
				String urlConfigId = samlIDPConfigDetails.optString("URL_CONFIG_ID",null);
				// The saved record is reloaded by URL_CONFIG_ID to obtain its AUTH_CONFIG_ID,
				// which is needed to map the config to the policy; without it the save reports
				// false even though settings were written.
				JSONObject savedIDPDetails = SAMLIDPAuthHandler.getSAMLConfigDetails(urlConfigId);
				if (savedIDPDetails.has("AUTH_CONFIG_ID")) {
					MFAConfigurationHandler.setAuthConfigVsPolicyMapping(MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID, policyId, savedIDPDetails.getLong("AUTH_CONFIG_ID"));
					return true;
				}
				return false;
			}
			return false;
		} 
		catch (Exception e) 
		{
			// Every exception in this block, whatever its cause, is reported to the UI as an
			// invalid-certificate message.
			responseObject.put("eSTATUS", rb.getString("adssp.mfa.saml.certificate.invalid_certificate"));
			return false;
		}
	}

	@Override
	public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject) {
		// Every user counts as enrolled, since there is nothing to enroll locally.
		return "TRUE";
	}

	@Override
	public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception {
	}

	@Override
	public void disEnroll(String domainName, String[] users, boolean isIN, Long loginId, Long enrollmentTypeID, JSONObject disEnrollData) throws Exception {
	}

	/**
	 * Resolves the policy's SAML config, builds the relay state, and on success puts the IdP
	 * redirect URL into REPLACE_LOCATION; all failures are only logged.
	 */
	public static void sendSAMLRequest(Long policyId, JSONObject requestObject, JSONObject responseObject) {
		try {
			Long authConfigId = MFAConfigurationHandler.getConfigId(MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID, policyId);
			String accessUrl = AccessURLHandler.getCustomAccessUrl();
			String relayState = accessUrl + "/factorAuth";
			// A missing USER_AGENT or REQUEST_URI makes the later calls throw, which ends up in
			// the catch below.
			String ua = requestObject.optString("USER_AGENT", null).toLowerCase();
			String requestUri = requestObject.optString("REQUEST_URI", null);

			// Segregate desktop and mobile sites
			if (MobileUtil.isUserAgentMobile(ua) && !MobileUtil.isMobileSiteAccessRestricted("") && requestUri.contains("/m")) {
				// The relay state suffix records the client type. With access URL A, a mobile
				// request gives A/factorAuth/mSite/MFA_AUTH, a GINA request gives
				// A/factorAuth/GINA/MFA_AUTH, and otherwise A/factorAuth/MFA_AUTH; samlMFADispatch
				// later tests for these substrings.
				relayState = relayState + "/mSite";
			} else if (requestObject.opt("isGina") != null && requestObject.optString("isGina", null).equalsIgnoreCase("true")) {
				relayState = relayState + "/GINA";
			}
			relayState = relayState + "/MFA_AUTH";

			JSONObject samlReqProps = setSAMLIDPPropsinRequest(requestObject, accessUrl, authConfigId, relayState);
			String samlRedirectUrl = samlReqProps.optString("SAML_REDIRECT_URL", null);
			// The redirect is set only when the URL text contains "http", which also covers
			// "https".
			if (samlRedirectUrl.contains("http") || samlRedirectUrl.contains("https")) {
				responseObject.put("REPLACE_LOCATION", samlRedirectUrl);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, ":: Exception in sendSAMLRequest :: " + e.getMessage(), e);
		}
	}

	@Override
	public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception {
		// Needs MFA_PROPS and ENROLLMENT_TOKEN in the session.
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		requestObject.put("LOGIN_ID", mfaProps.optLong("LOGIN_ID"));
        // SAML_MFA_STATUS is present only after samlMFADispatch or the native-app verification has
        // handled the IdP response, so this branch is the second pass of the factor.
        if(mfaProps.has("SAML_MFA_STATUS"))
        {
        	if(mfaProps.optString("SAML_MFA_STATUS",null).equalsIgnoreCase("SUCCESS"))
        	{
        		// Success is signalled by throwing ADSSPException("VERIFICATION_SUCCESS") after
        		// setting sSTATUS; a failure status is thrown as its message key.
        		responseObject.put("sSTATUS", "SUCCESS");
    			throw new ADSSPException("VERIFICATION_SUCCESS");
        	}
        	else
        	{
        		throw new ADSSPException(mfaProps.optString("SAML_MFA_STATUS",null));
        	}
        }
		if (requestObject.optBoolean("IS_NATIVE_APP")) 
		{
			// A native app first calls without SAML_RESPONSE to get the request props, then calls
			// again with the secure-link token returned through the napp:: redirect.
			if(requestObject.has("SAML_RESPONSE"))
			{
				verifySamlSubject(requestObject, responseObject);
			}
			else
			{
				setSAMLIDPPropsForNapps(enrollmentToken.getPolicyId(), enrollmentToken.getLoginId(), requestObject, responseObject);
				responseObject.put("LOAD", "verify-saml");
			}
		} 
		else 
		{
			sendSAMLRequest(enrollmentToken.getPolicyId(),requestObject, responseObject);
			responseObject.put("LOAD", "verify-saml");
		}
	}

	/**
	 * Copies request and client details into the JSON request object. The session is included
	 * here, and doAuthenticate and the native-app methods read it. An exception stops the copying
	 * and leaves the later keys unset.
	 */
	public static void parseRequest(HttpServletRequest request, JSONObject requestObject) {
		try {
			requestObject.put("IS_NATIVE_APP", MobileUtil.isNativeApp(request));
			requestObject.put("IS_MOBILE", MobileUtil.isMobile(request));
			requestObject.put("IS_MOBILE_ACCESS", MobileUtil.isMobileAccess(request));
			requestObject.put("MOBILE_PROVIDER", MobileUtil.getMobileProvider(request));
			requestObject.put("USER_AGENT", request.getHeader("User-Agent"));
			requestObject.put("IS_MFA_SUPPORTED", MobileUtil.isMFASupportedApp(request));
			requestObject.put("NON_SUPPORTED_LIST", MobileUtil.getNonSupportedList(request));
			requestObject.put("SESSION", request.getSession());
			requestObject.put("IP_ADDRESS", com.adventnet.sym.adsm.common.server.util.CommonUtil.getIPAddress(request));
			requestObject.put("HOST", request.getRemoteHost());
			requestObject.put("REQUEST_URI", request.getRequestURI());
			requestObject.put("APP_VERSION", request.getHeader("App-Version"));
			requestObject.put("SERVER_PORT", request.getServerPort());
			requestObject.put("REQUEST_SCHEME", request.getScheme());
		} catch (Exception e) {
			logger.log(Level.SEVERE, ":: Exception in parseRequest :: " + e.getMessage(), e);
		}
	}

	@Override
	public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
		responseObject.put("SAML_IDP_LIST", SAMLIDPAuthHandler.getSAMLIdpAuthenticators());
		Long configId = MFAConfigurationHandler.getConfigId(authId, policyId);
		JSONObject samlConfigurations;
		if (configId != null) {
			responseObject.put("CONFIG_ID", configId);
			responseObject.put("CONFIGURED_POLICIES", MFAConfigurationHandler.getPoliciesForConfig(configId, authId));
			samlConfigurations = SAMLIDPAuthHandler.getSAMLConfigurations(configId);
		} else {
			// With no config mapped to this policy, the existing MFA_AUTH configurations are shown
			// so one can be reused.
			samlConfigurations = SAMLIDPAuthHandler.getSAMLConfigurations("MFA_AUTH");
			responseObject.put("CONFIGURED_POLICIES", new JSONArray());
		}
		String caSignedCertificate = "";
		JSONObject samlIDPConfigDetails = new JSONObject();

		/**
		 * Pick the first SAML IDP config whose auth mode includes MFA
		 */
		String samlIDPProps[] = { "ISSUER_URL", "LOGIN_URL", "LOGOUT_URL", "PUBLIC_KEY", "AUTH_MODE_NAME", "AUTH_CONFIG_ID", "URL_CONFIG_ID", "UPDATE_AUTH_CONFIG_ID", "AUTH_MODE_BIT","IDP_AUTHENTICATOR_ID", "IDP_AUTHENTICATOR", "IDP_PROVIDER_NAME", "IDP_PROVIDER_LOGO_NAME", "IDP_PROVIDER_LOGO_PATH", "SAML_REQUEST_SIGNED", "SAML_RESPONSE_SIGNED", "SAML_ASSERTION_SIGNED", "ASSERTION_SIG_ALG", "SAML_ASSERTION_ENCRYPTED", "ENCRYPTION_CERT_SELECTED", "SAML_AUTHN_CONTEXT","CA_SIGNED_PUBLIC_KEY_FILE_NAME","CA_SIGNED_PRIVATE_KEY_FILE_NAME","SAML_SLO_ENABLED","SAML_LOGOUT_REQ_SIGNED","SAML_LOGOUT_RES_SIGNED"};
		JSONObject samlIDPConfigDetail = new JSONObject();
		Iterator<String> keys = samlConfigurations.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject samlIDPConfig = samlConfigurations.getJSONObject(key);
			samlIDPConfigDetail = new JSONObject();
			// Only the listed keys reach the UI; CA_SIGNED_PUBLIC_KEY is left out and read
			// separately for the certificate details.
			for (String samlIDPProp : samlIDPProps) {
				if (samlIDPConfig.has(samlIDPProp)) {
					samlIDPConfigDetail.put(samlIDPProp, samlIDPConfig.optString(samlIDPProp,null));
				}
			}
			// A stored SAML_AUTHN_CONTEXT is parsed as a JSON array; when absent it defaults to a
			// one-element array holding the PPT enum name.
			samlIDPConfigDetail.put("SAML_AUTHN_CONTEXT", new JSONArray(samlIDPConfigDetail.optString("SAML_AUTHN_CONTEXT", "[" + SAMLAuthnRequestBuilder.AuthnContextClass.PPT.name() + "]")));
			// Bitmask test: with a hypothetical MFA bit of 4, a config with AUTH_MODE_BIT 6 gives
			// 6 & 4 = 4 and is chosen, while 2 gives 0 and is skipped. The loop stops at the first
			// match.
			if ((MFAConfigurationHandler.MFA_AUTH_MODE_BIT & samlIDPConfigDetail.getInt("AUTH_MODE_BIT")) == MFAConfigurationHandler.MFA_AUTH_MODE_BIT) {
				caSignedCertificate = samlIDPConfig.optString("CA_SIGNED_PUBLIC_KEY");
				samlIDPConfigDetails.put(key, samlIDPConfigDetail);
				break;
			}
		}

		// These values come from the last config the loop examined, which is the matched one when
		// the loop ended with break.
		String urlConfigId = samlIDPConfigDetail.optString("URL_CONFIG_ID",null);
		boolean isSamlMFAConfigured = samlIDPConfigDetail.has("URL_CONFIG_ID");
		// A fresh identifier is generated on every call and offered for a new config; it is used
		// in the ACS URL only when no URL_CONFIG_ID exists yet.
		String uniqueGenVal = ProductUniqueSeqGenerator.generateUniqueIdentifier();

		responseObject.put("SAML_IDP_CONFIG", SAMLIDPAuthHandler.parseSAMLIDPConfiguration(samlIDPConfigDetail, true));
		responseObject.put("URL_CONFIG_ID_GEN", uniqueGenVal);
		JSONObject certDetails = new JSONObject();
		JSONObject signingCertDetails = new JSONObject();
		SAMLIDPUtil.getDefaultCertificateDetails(signingCertDetails, "SIGNING");
		JSONObject encryptionCertDetails = new JSONObject();
		// The encryption certificate shown is the matched config's CA-signed key when CA_SIGNED is
		// selected, otherwise the product default; the signing certificate is always the default.
		if (samlIDPConfigDetail.optString("ENCRYPTION_CERT_SELECTED").equals("CA_SIGNED")) {
			SAMLIDPUtil.getCertificateDetails(encryptionCertDetails, caSignedCertificate);
		} else {
			SAMLIDPUtil.getDefaultCertificateDetails(encryptionCertDetails, "ENCRYPTION");
		}

		certDetails.put(SIGNING_CERTIFICATE, signingCertDetails);
		certDetails.put(ENCRYPTION_CERTIFICATE, encryptionCertDetails);
		responseObject.put(SAML_CERT_DETAILS, certDetails);

		String samlLoginPath = SAMLIDPAuthHandler.getAuthParamValue("AUTH_LOGIN_URL");
		String accessUrl = AccessURLHandler.getCustomAccessUrl();

		responseObject.put("IS_SSL_ENABLED", AccessURLHandler.isHttpsEnabled());
		responseObject.put("IS_SAML_CONFIGURED", SAMLIDPAuthHandler.getSAMLConfigurations("MFA_AUTH").length() > 0);
		responseObject.put("IS_LOGON_SSO_CONFIGURED", SAMLIDPAuthHandler.getSAMLConfigurations("LOGIN_AUTH").length() > 0);

		JSONObject spConfigDetails = new JSONObject();
		// For example, access URL A, login path P and config id X give A + P + "/X".
		spConfigDetails.put("SP_ACS_URL", accessUrl + samlLoginPath + "/" + (isSamlMFAConfigured ? urlConfigId : uniqueGenVal));
		spConfigDetails.put("URL_CONFIG_ID_GEN", uniqueGenVal);
		spConfigDetails.put("ACCESS_URL", accessUrl);
		responseObject.put("SAML_SP_CONFIG", spConfigDetails);
	}

	/**
	 * Resolves an IdP-supplied user name to a login name and domain, failing when no domain is
	 * found or several accounts match.
	 */
	public static JSONObject getLoginNameDomainName(String samlUserName) throws Exception 
	{
		JSONObject userDetails = new JSONObject();
		try 
		{
			String loginName;
			String domainName;
			Properties userProp;
			boolean isMultipleAccountsMatched = false;
			Hashtable names = UserUtil.getUserNameAndDomainName(samlUserName,"");
			loginName = (String) names.get("userName");
			domainName = (String) names.get("domainName");
			userDetails.put("userName", loginName);
			userDetails.put("domainName", domainName);
			userProp = (Properties)names.get("userProp");
			if(userProp != null)
			{
				// The cast assumes userProp carries the multipleAccountsMatched flag as a Boolean
				// whenever userProp is present.
				isMultipleAccountsMatched = (Boolean)userProp.get("multipleAccountsMatched");
			}
			
			if (StringUtil.isEmpty(domainName)) {
				throw new Exception("adssp.login.common.error.no_such_account_for_choosen_domain");
			} else if(isMultipleAccountsMatched){
				throw new Exception("adssp.login.common.error.multiple_accounts_matched");
			}
			return userDetails;

		} catch (Exception e) {
			logger.log(Level.SEVERE, ":: Exception in getLoginNameDomainName :: " + e.getMessage(), e);
			// The rethrown exception keeps only the message, which callers use as an i18n key; the
			// original stack is only in this log entry.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Returns the URL_CONFIG_ID of a row whose AUTH_MODE_BIT contains every bit of authModeBit; if
	 * several rows match, the last one iterated wins, and null is returned when none match or on
	 * error.
	 */
	public static String getUrlConfigId(Long authModeBit, Long authConfigId) throws Exception {
		String urlConfigId = null;
		try {
			Criteria crit = null;

			if (authConfigId != null) {
				// The trailing 0 is the comparison argument passed to the Criteria constructor.
				crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "AUTH_CONFIG_ID"), authConfigId, 0);

			}
			DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", crit);
			if (!dO.isEmpty()) {
				Iterator it1 = dO.getRows("ADSIAMIDPAuthConfig");
				Row row1;
				while (it1.hasNext()) {
					row1 = (Row) it1.next();
					// Full-subset test: the row qualifies only if all bits of authModeBit are set
					// in its mode bits.
					if ((authModeBit & (Long) row1.get("AUTH_MODE_BIT")) == authModeBit) {
						urlConfigId = (String) row1.get("URL_CONFIG_ID");
					}
				}
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, ":: Exception in getUrlConfigId :: " + e.getMessage(), e);
		}
		return urlConfigId;
	}

	/**
	 * Handles the SAML response of the MFA flow and redirects to the page matching the client.
	 **/
	public static void samlMFADispatch(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception {
		try {
			HttpSession session = request.getSession();
			JSONObject prop = AccessURLHandler.getAccessURLProperties();
			// X-Forwarded-Proto takes precedence so a proxy terminating TLS still reports the
			// client's scheme.
			String reqProtocol = (request.getHeader("X-Forwarded-Proto") != null) ? request.getHeader("X-Forwarded-Proto") : request.getScheme();
			String prodProtocol = prop.optString("PROTOCOL", null);
			JSONObject mfaProps = (JSONObject) request.getSession().getAttribute("MFA_PROPS");
			String operation = "Reset";
			String contextPath = request.getContextPath();
			String ua = request.getHeader("User-Agent").toLowerCase();
			// The relay state set by sendSAMLRequest or getSAMLRequestPropsForNapps is read back
			// from the session; its substrings decide the redirect below.
			String relayState = (String) request.getSession().getAttribute("SAML_RELAY_STATE");
			Boolean invalidLoginFlow = Boolean.parseBoolean((String) request.getAttribute("invalidLoginFlow"));

			boolean isNappRequest = relayState.contains("nappSaml");
			
			// A native-app response may arrive without MFA props, so an empty object is used to
			// carry the status into the secure link.
			if(mfaProps == null && isNappRequest){
				mfaProps = new JSONObject();
			}
			
			boolean isSAMLReqValid = checkSAMLReqValid(request);

			/** check whether the session is valid or not **/
			if ((!isSAMLReqValid && invalidLoginFlow) || mfaProps == null) 
			{
				if(!isNappRequest){
					// Invalid login flow goes to /accounts/Reset; otherwise a mobile user agent
					// with the mobile site allowed gets the mobile expiry page, and all others the
					// desktop session expiry JSP.
					String forward = invalidLoginFlow ? "/accounts/Reset" : (MobileUtil.isUserAgentMobile(ua) && !MobileUtil.isMobileSiteAccessRestricted("") ? "/mSessionExpiry.do" : "/jsp/accounts/SessionExpire.jsp");
					request.getRequestDispatcher(request.getContextPath() + forward).forward(request, response);
					return;
				}				
			}

			if (mfaProps != null && mfaProps.optString("OPERATION").equalsIgnoreCase("UnLock")) {
				operation = "UnLock";
			}

			// Compares the request protocol to the configured access URL protocol, ignoring case;
			// a mismatch stops browser requests with the error page.
			boolean isReqProtocolValid = reqProtocol.equalsIgnoreCase(prodProtocol);

			if (!isReqProtocolValid && !isNappRequest) {
				request.setAttribute("isPolicyUser", false);
				context.getRequestDispatcher("/errorPage.do").forward(request, response);
				return;
			}

			// A statusMessage already set by an earlier handler skips subject verification;
			// native-app requests skip it here and are verified when the app calls back.
			if (request.getAttribute("statusMessage") == null && !isNappRequest) {
				verifySamlSubject(request, response);
			}
			if (request.getAttribute("statusMessage") != null) {
				logger.log(Level.INFO, "Error while SAML MFA Authentication :: " + request.getAttribute("statusMessage"));
				String statusMessage = "adssp.login.common.error.saml_auth_failed";
				// The specific reason is only logged; the session stores the generic failure key
				// that doAuthenticate will throw.
				mfaProps.put("SAML_MFA_STATUS", statusMessage);
			} else {
				mfaProps.put("SAML_MFA_STATUS", "SUCCESS");
			}
			Boolean hideMobileSite = false;
			if (ADSSPPersUtil.getSyMParameter("HIDE_MOBILE_SITE") != null) {
				hideMobileSite = Boolean.valueOf(ADSSPPersUtil.getSyMParameter("HIDE_MOBILE_SITE"));
			}
			if(mfaProps != null && "TWOFACTOR".equalsIgnoreCase(mfaProps.optString("OPERATION"))){
				operation="twoFactor";
			}
			// The operation passed on is Reset by default, UnLock or twoFactor when MFA_PROPS says
			// so.
			String userAgentPath = "/accounts/authVerify?operation="+operation;

			// Segregate desktop and mobile sites
			if (MobileUtil.isUserAgentMobile(ua) && !hideMobileSite && !MobileUtil.isMobileSiteAccessRestricted(request.getRequestURI()) && relayState.contains("mSite")) {
				if("TWOFACTOR".equalsIgnoreCase(mfaProps.optString("OPERATION"))){
					userAgentPath = "/m/mMFA";
				} else {
					userAgentPath = "/m/mSelfService?operation="+operation;
				}
				
			} else if ((request.getSession().getAttribute("IS_GINA") != null && (Boolean) request.getSession().getAttribute("IS_GINA")) || relayState.contains("GINA")) {
				userAgentPath = userAgentPath + "&isGina=true";
			}else if (isNappRequest && MobileUtil.isUserAgentMobile(ua)){
				if (!isSAMLReqValid || !isReqProtocolValid){
					String statusMessage = "adssp.login.common.error.saml_auth_failed";
					mfaProps.put("SAML_MFA_STATUS", statusMessage);
					logger.log(Level.INFO, "NAPP saml error. isSAMLReqValid:" + isSAMLReqValid + ";isReqProtocolValid:" +isReqProtocolValid);
				}
				String samlDomainName = "";
				String samlUserName = session.getAttribute("SAML_USER_NAME") != null ? (String) session.getAttribute("SAML_USER_NAME") : "";
				JSONObject userDetails = null;
				// loginId stays 0 when the lookup throws, so a secure link is still stored for a
				// null-safe value and carries the failure status.
				Long loginId = 0L;
				try {
					userDetails = getLoginNameDomainName(samlUserName);
					samlUserName = userDetails.optString("userName","");
					samlDomainName = userDetails.optString("domainName","");
					loginId = ADSSPUserHandler.getLoginId(samlUserName, samlDomainName);
				} catch (Exception e) {
					logger.log(Level.INFO, "User not found ??: " + e.getMessage());
					String statusMessage = "adssp.login.common.error.saml_auth_failed";
					mfaProps.put("SAML_MFA_STATUS", statusMessage);
				}
				// The token is a SHA-512 hex of the login id, the current time and a random code;
				// it is both the secure-link key and the sec_response parameter.
				String token = SendSecureLink.sha512Hex(String.valueOf(loginId), String.valueOf(System.currentTimeMillis()), SendSecureLink.Generator.RandomCode.generate());
				if (loginId != null){
					JSONObject secLinkParams = new JSONObject();
					JSONObject secLinkExtras = new JSONObject();
					secLinkExtras.put("SAML_USER_NAME", session.getAttribute("SAML_USER_NAME"));
					secLinkExtras.put("SAML_URL_CONFIG_ID", session.getAttribute("SAML_URL_CONFIG_ID"));
					String samlStatus = mfaProps.optString("SAML_MFA_STATUS",null);
					// A null or SUCCESS status is stored as a null STATUS_MESSAGE, which the
					// native-app verification treats as no error.
					secLinkExtras.put("STATUS_MESSAGE", (samlStatus==null || samlStatus.equalsIgnoreCase("SUCCESS"))?null:samlStatus);
					secLinkExtras.put("SERVER_DOMAIN", request.getServerName());
					secLinkParams.put("LOGIN_ID", loginId);
					secLinkParams.put("KEY", token);
					secLinkParams.put("OPERATION", "NAPP_SAML");
					secLinkParams.put("PARAMS", secLinkExtras);
					secLinkParams.put("EXPIRY",30);
					// The secure link expires 5 * 60 * 1000 = 300000 ms after creation.
					secLinkParams.put("EXPIRY_TIME", System.currentTimeMillis()+(5*60*1000));
					SecureLinkHandler.setSecureLinkParams(secLinkParams);
				}
				contextPath = "napp::/result?sec_response=" + token;
				userAgentPath = "";
			}
			// Browser example: a context path C and a Reset operation redirect to
			// C/accounts/authVerify?operation=Reset, with &isGina=true added for GINA.
			response.sendRedirect(contextPath + userAgentPath);
		} catch (Exception e) {
			logger.log(Level.SEVERE, ":: Exception in samlMFADispatch :: " + e.getMessage(), e);
		}
	}

	/** Verify the SAML validity of the request. If the request has expired it returns false **/
	public static boolean checkSAMLReqValid(HttpServletRequest request) {
		try {
			JSONObject data = new JSONObject();
			// The stored record is looked up by the REQUEST_ID request attribute; a missing record
			// means no PARAMS and an invalid request.
			data.put("REQUEST_ID", request.getAttribute("REQUEST_ID"));
			SAMLIDPAuthHandler.getSAMLReqProps(data);
			if (!data.has("PARAMS")) {
				return false;
			}
			JSONObject params = new JSONObject(data.optString("PARAMS",null));
			// The expiry is enforced unless SESSION_EXPIRY_TIME is -1. For example, a 15-minute
			// record stored at time T fails once the clock passes T + 900000.
			if ((System.currentTimeMillis() > Long.parseLong(data.optString("EXPIRY_TIME",null)) && Long.parseLong(params.optString("SESSION_EXPIRY_TIME",null)) != -1)) { //no i18n
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, ":: Exception in checkSAMLReqValid :: " + e.getMessage(), e);
		}
		// Any parse or lookup error counts as invalid.
		return false;
	}

	/**
	 * Compares the SAML subject with the MFA user and audits the result.
	 * @return null on success, otherwise the error message key
	 **/
	public static String verifySamlSubject(JSONObject userDetails, HttpSession session, JSONObject requestObject) throws Exception {
		// This default is returned only when an exception occurs before the session status is
		// read; after that, null means success.
		String statusMessage = "adssp.security.saml.rp.ua.account.incorrect";
		Boolean isModuleEnabled;
		try {
			JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
			String loginName = mfaProps.optString("DOMAIN_USER_NAME");
			String domainName = mfaProps.optString("DOMAIN_NAME");
			
			String samlDomainName = "";
			String samlUserName = "";
			if (userDetails != null) {
				samlUserName = userDetails.optString("userName","");
				samlDomainName = userDetails.optString("domainName","");
			}

			logger.log(Level.INFO, "LoginName : " + loginName);
			logger.log(Level.INFO, "SAML USER NAME : " + samlUserName);
			logger.log(Level.INFO, "DomainName : " + domainName);
			logger.log(Level.INFO, "SAML DOMAIN NAME : " + samlDomainName);

			// A status left in the session by an earlier step takes precedence over the subject
			// checks below.
			statusMessage = (String) session.getAttribute("statusMessage");
			if ("".equals(samlUserName) || "".equals(samlDomainName)) {
				statusMessage = statusMessage != null ? statusMessage : "adssp.security.saml.rp.ua.account.no_subject_received";
			} else if (!(loginName.equalsIgnoreCase(samlUserName)) || !(domainName.equalsIgnoreCase(samlDomainName))) {
				statusMessage = statusMessage != null ? statusMessage : "adssp.security.saml.rp.ua.account.invalid_saml_subject_recieved";
			}
			Long policyId = mfaProps.optLong("POLICY_ID");
			Long authConfigId = MFAConfigurationHandler.getConfigId(MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID, policyId);
			String authConfigName = SAMLIDPAuthHandler.getSAMLConfigurations(authConfigId).optJSONObject(String.valueOf(authConfigId)).optString("IDP_AUTHENTICATOR");
			/**
			 * The response must have come through the URL config id configured for the MFA policy.
			 */
			if (statusMessage == null) {
				String sessionUrlConfigId = (String) session.getAttribute("SAML_URL_CONFIG_ID");
				String urlConfigId = getUrlConfigId(MFAConfigurationHandler.MFA_AUTH_MODE_BIT, authConfigId);
				if (sessionUrlConfigId == null || !sessionUrlConfigId.equals(urlConfigId)) {

					logger.log(Level.SEVERE, "Session url config id mismatch");
					logger.log(Level.FINE, "sessionUrlConfigId:" + sessionUrlConfigId);
					logger.log(Level.FINE, "required urlConfigId for factor auth flow:" + urlConfigId);
					statusMessage = "adssp.security.saml.rp.ua.account.session_url_config_id_mismatch";
				}
			}

			if (statusMessage != null) {
				Long loginId = ADSSPUserHandler.getLoginId(loginName, domainName);
				isModuleEnabled = session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null ? (Boolean) session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true;
				// The audit records the detailed key with status code 3 for a domain mismatch, 2
				// when module blocking is on, 6 otherwise, and 1 on success.
				MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID, authConfigName, statusMessage.equalsIgnoreCase("adssp.security.saml.rp.ua.account.domain_mismatch") ? 3 : (isModuleEnabled ? 2 : 6), statusMessage);
				if (statusMessage.equalsIgnoreCase("adssp.security.saml.rp.ua.account.domain_mismatch")) {
					statusMessage = "adssp.login.common.error.saml_auth_failed";
				} else if(isModuleEnabled){
					// With blocking on, a failure counts toward blocking the user; only the
					// account-blocked message is passed through, and every other failure becomes
					// the generic SAML failure key.
					JSONObject prop = MFAUtil.enrollBlocking(loginId, policyId, false, requestObject);
					String errorMsg = (String) prop.get("statusMsg");
					if (errorMsg.equals("adssp.security.que.rp.ua.page.account.blocked")) {
						statusMessage = errorMsg;
					} else {
						statusMessage = "adssp.login.common.error.saml_auth_failed";
					}
				} else {
					statusMessage = "adssp.login.common.error.saml_auth_failed";
				}
				// The IdP user name is cleared after a failure so a later attempt cannot reuse it.
				session.removeAttribute("SAML_USER_NAME");
				session.removeAttribute("SAML_DOMAIN_NAME");
			} else {
				MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID, authConfigName, 1, "adssp.common.text.success");
			}
		} catch (Exception errorMessage) {
			logger.log(Level.INFO, " Exception " + errorMessage);
			// An exception keeps any status already found; if none was found it reports the
			// generic failure.
			if (statusMessage == null) {
				statusMessage = "adssp.login.common.error.saml_auth_failed";
			}
		}
		return statusMessage;
	}

	/**
	 * Reads the SAML details saved with the secure link and verifies them for the native app
	 * @param requestObject
	 * @param responseObject
	 * @throws Exception
	 **/
	public static void verifySamlSubject(JSONObject requestObject, JSONObject responseObject) throws Exception 
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		String token = requestObject.optString("SAML_RESPONSE");
		// The token is the sec_response value created in samlMFADispatch, looked up under the
		// NAPP_SAML operation.
		JSONObject secureLinkParams = SecureLinkHandler.getSecureLinkParams(token, "NAPP_SAML");
		JSONObject userDetails = null;
		if (secureLinkParams.has("PARAMS")){
			JSONObject secureLinkExtras = new JSONObject(secureLinkParams.getString("PARAMS"));
			if(secureLinkExtras.has("SAML_USER_NAME")){
				userDetails = getLoginNameDomainName(secureLinkExtras.optString("SAML_USER_NAME",""));
				// The session attributes are restored from the secure link so the shared
				// verifySamlSubject can run its subject and URL config id checks as in the browser
				// flow.
				session.setAttribute("SAML_USER_NAME", secureLinkExtras.getString("SAML_USER_NAME"));
			}
			
			if(secureLinkExtras.has("SAML_URL_CONFIG_ID")){session.setAttribute("SAML_URL_CONFIG_ID", secureLinkExtras.getString("SAML_URL_CONFIG_ID"));}
			
			// A failure recorded during dispatch is placed in the session, where the shared
			// verification gives it precedence.
			if(secureLinkExtras.has("STATUS_MESSAGE")){session.setAttribute("statusMessage", secureLinkExtras.getString("STATUS_MESSAGE"));}
			else if(secureLinkExtras.has("SERVER_DOMAIN")){
				String requestServerName = secureLinkExtras.getString("SERVER_DOMAIN");
				String samlDomainName = userDetails.optString("domainName","");
			}			
		}  
		else
		{
			// Without PARAMS the link was not found or carried nothing, so the attempt is marked
			// failed.
			session.setAttribute("statusMessage", "adssp.login.common.error.saml_auth_failed");
		}		
		String statusMessage = verifySamlSubject(userDetails, session, requestObject);
		// The result is written back so the null check below tells success from failure.
		session.setAttribute("statusMessage", statusMessage);
		if (session.getAttribute("statusMessage") != null) {
			logger.log(Level.INFO, "Error while SAML MFA Authentication :: " + session.getAttribute("statusMessage"));
			statusMessage = "adssp.login.common.error.saml_auth_failed";
			mfaProps.put("SAML_MFA_STATUS", statusMessage);
			responseObject.put("eSTATUS", statusMessage);
		} else {
			mfaProps.put("SAML_MFA_STATUS", "SUCCESS");
		}
		if (mfaProps.getString("SAML_MFA_STATUS").equalsIgnoreCase("SUCCESS")) {
			responseObject.put("sSTATUS", "SUCCESS");
			throw new ADSSPException("VERIFICATION_SUCCESS");
		} else {
			responseObject.put("LOAD", "N/A");// Indicating failure
		}
	}

	/**
	 * Browser path of the subject check: the result is left in the statusMessage request attribute
	 * for samlMFADispatch, and exceptions are only logged.
	 */
	public static void verifySamlSubject(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession();
		try {
			String samlUserName = session.getAttribute("SAML_USER_NAME") != null ? (String) session.getAttribute("SAML_USER_NAME") : "";
			JSONObject userDetails = null;
			try {
				// A user name that cannot be resolved leaves userDetails null, which the shared
				// check reports as no subject received.
				userDetails = getLoginNameDomainName(samlUserName);
			} catch (Exception e) {
				logger.log(Level.INFO, "Invalid User : " + e.getMessage());
			}
			String statusMessage = "adssp.security.saml.rp.ua.account.incorrect";
			JSONObject requestObject = new JSONObject();
			// Both parseRequest methods fill the request object because the shared check passes it
			// on to MFAUtil.enrollBlocking.
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
			parseRequest(request, requestObject);
			statusMessage = verifySamlSubject(userDetails, session, requestObject);
			request.setAttribute("statusMessage", statusMessage);

		} catch (Exception e) {
			logger.log(Level.SEVERE, ":: Exception in verifySamlSubject :: " + e.getMessage(), e);
		}
	}

	/**
	 * Native-app variant of setSAMLIDPPropsinRequest: the session expiry comes from MFA_PROPS, and
	 * the props go back in NAPP_SAML_PROPS for the app to send to the IdP itself.
	 */
	public static void setSAMLIDPPropsForNapps(Long policyId, Long loginId, JSONObject requestObject, JSONObject responseObject) throws Exception {
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		JSONObject samlRequestProps = getSAMLRequestPropsForNapps(policyId, loginId, mfaProps);
		// Same request-id to issuer mapping as the browser path; getString throws if either value
		// is missing.
		session.setAttribute(samlRequestProps.getString("IDP_SAML_REQUEST_ID"), samlRequestProps.getString("ISSUER_URL"));
		responseObject.put("NAPP_SAML_PROPS", samlRequestProps);
	}

	/**
	 * Unlike the other overload, this one reads SESSION_EXPIRY_TIME from the response object, so
	 * the caller must put it there first.
	 */
	public static void setSAMLIDPPropsForNapps(HttpServletRequest request, JSONObject response, Long loginId, Long policyId) throws Exception {
		JSONObject samlRequestProps = getSAMLRequestPropsForNapps(policyId, loginId, response);
		request.getSession().setAttribute(samlRequestProps.optString("IDP_SAML_REQUEST_ID",null), samlRequestProps.optString("ISSUER_URL",null));
		response.put("NAPP_SAML_PROPS", samlRequestProps);
	}

	/**
	 * The relay state always contains nappSaml, for example A/factorAuth/nappSaml/MFA_AUTH, which
	 * is how samlMFADispatch recognises native-app responses.
	 */
	private static JSONObject getSAMLRequestPropsForNapps(Long policyId, Long loginId, JSONObject response) throws Exception {
		Long authConfigId = MFAConfigurationHandler.getConfigId(MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID, policyId);
		String accessUrl = AccessURLHandler.getCustomAccessUrl();
		String relayState = accessUrl + "/factorAuth";
		relayState = relayState + "/nappSaml";
		relayState = relayState + "/MFA_AUTH";
		JSONObject samlRequestProps = SAMLIDPAuthHandler.getIDPLoginUrl(MFAConfigurationHandler.MFA_AUTH_MODE_BIT, accessUrl, authConfigId, relayState);
		JSONObject data = new JSONObject();
		data.put("LOGIN_ID", loginId);
		data.put("REQUEST_ID", samlRequestProps.getString("IDP_SAML_REQUEST_ID"));
		data.put("OPERATION", "NAPP_SAML");
		Long sessExpTime = response.getLong("SESSION_EXPIRY_TIME");
		// Only SESSION_EXPIRY_TIME is stored as PARAMS, which is what checkSAMLReqValid needs.
		JSONObject requestObject = new JSONObject();
		requestObject.put("SESSION_EXPIRY_TIME", sessExpTime);
		data.put("PARAMS", requestObject);
		data.put("EXPIRY_TIME", System.currentTimeMillis() + (sessExpTime * 60 * 1000));
		SAMLIDPAuthHandler.setSAMLReqProps(data);
		return samlRequestProps;
	}

	@Override
	public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception {
		try{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		 // Shows the IdP name beside the factor; failures are logged and leave IDP_AUTH_NAME
		 // unset.
		 responseObject.put("IDP_AUTH_NAME", getConfiguredIDPName(enrollmentToken.getPolicyId()));
		}catch(Exception e){
			logger.log(Level.SEVERE, "Error while fetching SAML IDP Name" + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns an empty string when the policy has no SAML config or on error. If several entries
	 * are present, the last one iterated decides the name.
	 */
	public String getConfiguredIDPName(Long policyId){
		String idpAuthName = "";
		try{
			 Long configId = MFAConfigurationHandler.getConfigId(MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID, policyId);
			 if(configId!=null)
			 {
				 JSONObject 	samlConfigurations = SAMLIDPAuthHandler.getSAMLConfigurations(configId);
				 if (samlConfigurations.length() > 0) 
				 {
					 Iterator it = samlConfigurations.keys();
					 while (it.hasNext()) 
					 {
						String samlConfigId = it.next().toString();
						 JSONObject samlConfiguration = samlConfigurations.optJSONObject(samlConfigId);
						 String authName = samlConfiguration.optString("IDP_AUTHENTICATOR");
						 // Custom SAML configs are shown by their provider name, others by their
						 // authenticator name.
						 idpAuthName = "Custom SAML".equals(authName)? samlConfiguration.optString("IDP_PROVIDER_NAME") : samlConfiguration.optString("IDP_AUTHENTICATOR");
					 }
				 }
			 }
		} catch(Exception e) {
			logger.log(Level.SEVERE, ":: Exception in getConfiguredIDPName :: " + e.getMessage(), e);
		}
		return idpAuthName;
	}

	@Override
	public boolean setConfiguration(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
		try {
			// SAML MFA can be configured only with HTTPS; the message key is thrown to the caller.
			if (!AccessURLHandler.isHttpsEnabled()) {
				throw new Exception("adssp.configuration.mfa.saml_https_enabled");
			}
			Boolean isSAMLValuesChanged = requestObject.optBoolean("isSAMLValuesChanged");
			// Unchanged SAML values skip the save and count as success.
			if (!isSAMLValuesChanged) {
				return true;
			}
			return saveSAMLIDPProviderSettings(policyId, requestObject, responseObject);
		} finally {
			// Runs on every exit, including the HTTPS exception, so policies left without a
			// mapping are reassigned.
			MFAConfigurationHandler.assignUnMappedPolicies();
		}
	}

	@Override
	public void removeConfiguration(Long configId, Long authId) throws Exception {
		// The IdP config row is deleted before the interface's default removal runs.
		DBUtil.delete("ADSIAMIDPAuthConfig", "AUTH_CONFIG_ID", configId, 0);
		MultiFactAuthenticatorInterface.super.removeConfiguration(configId, authId);
	}
}
