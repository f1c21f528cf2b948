/*
 * Holds the key, column and table names and the property groups shared by the SAML SSO code. Most
 * values are upper-case JSON keys or column names; a few match names from SAML protocol messages.
 * The arrays decide which keys move between request JSON and storage: SAML_CONFIG_PROPS is what
 * postAdd copies into the config row, SAML_EDITABLE_CONFIG_PROPS is what getModuleAppConfigProps
 * returns, and SAML_DEFAULT_REPLACEABLE_PROPS is what getDefaultConfigParams reports.
 */
package com.calvodex.idmf.fw.iamapps.server.saml;

import com.calvodex.idmf.fw.iamapps.server.IDMConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Extends IDMConstants, so the inherited constants are also reachable through this class name.
 */
public class SSOSAMLConstants extends IDMConstants {

	//SAML PARAMETERS
	public static final String CONSUMER_SERVICE_URL = "AssertionConsumerServiceURL";
	/**
	 * Audience and ProviderName, like ID, RelayState and SAMLRequest, use the casing of SAML
	 * protocol names, unlike the upper-case internal keys.
	 */
	public static final String AUDIENCE_RESTRICTION = "Audience";
	public static final String PROVIDER_NAME = "ProviderName";
	public static final String EMAIL_ID = "EMAIL_ID";
	public static final String AUTH_REQ_ID = "ID";
	public static final String SERVICE_URL = "SERVICE_URL";
	public static final String SAML_RESPONSE = "SAML_RESPONSE";
	public static final String SAML_REQUEST = "SAML_REQUEST";
	public static final String RELAY_STATE = "RELAY_STATE";
	public static final String SAML_SSO_LOGIN = "SAML_SSO_LOGIN";
	public static final String SAML_RESPONSE_ISSUER = "SAML_RESPONSE_ISSUER";
	public static final String RELAYSTATE = "RelayState";
	public static final String SAMLREQUEST = "SAMLRequest";
	public static final String CN_METHOD = "CN_METHOD";
	public static final String PUBLIC_KEY = "PUBLIC_KEY";
	public static final String PRIVATE_KEY = "PRIVATE_KEY";
	public static final String SAML_AUTHENTICATION_METHOD = "AUTHENTICATION_METHOD";
	public static final String SAML_CERT_VALIDITY = "SAML_CERT_VALIDITY";
	public static final String SESSION_NOTONORAFTER = "SAML_RESPONSE_SESSION_NOTONORAFTER";
	public static final String NAMEID_FORMAT = "NAMEID_FORMAT";
	/**
	 * One formatter shared by all SAML timestamp formatting. The static block below sets it to UTC
	 * at class load, so the literal Z suffix is correct; for example, noon UTC formats with the
	 * time part T12:00:00.000Z.
	 */
	public static final DateFormat SAML_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	public static final String SAML_KEY_ALGORITHM = "RSA";
	/**
	 * Default SHA method that getIDPConfigDetails uses for custom apps.
	 */
	public static final String SHA_1 = "SHA1";
	public static final String SHA_256 = "SHA256";
	public static final String SAML_URL = "SAML_URL";
	public static final String LOGOUT_URL = "LOGOUT_URL";
	public static final String ACS_URL = "ACS_URL";
	public static final String ENTITY_ID = "ENTITY_ID";
	public static final String SHA_METHOD = "SHA_METHOD";
	public static final String SIGNED_SAML_RESPONSE = "SIGNED_SAML_RESPONSE";
	public static final String SIGNED_SAML_ASSERTION = "SIGNED_SAML_ASSERTION";
	public static final String IS_IDP_INITIATED_FLOW = "IS_IDP_INITIATED_FLOW";
	public static final String CONFIG_IDENTIFIER = "CONFIG_IDENTIFIER";
	public static final String SAML_PUBLIC_KEY = "SAML_PUBLIC_KEY";
	public static final String SAML_PRIVATE_KEY = "SAML_PRIVATE_KEY";
	/**
	 * Key, certificate and fingerprint names come in a SHA1 set and a _256 set, and
	 * SAML_CONFIG_PROPS includes both.
	 */
	public static final String SAML_PUBLIC_CERT = "SAML_RSA_CERTIFICATE";
	public static final String SAML_PUBLIC_KEY256 = "SAML_PUBLIC_KEY_256";
	public static final String SAML_PRIVATE_KEY256 = "SAML_PRIVATE_KEY_256";
	public static final String SAML_PUBLIC_CERT256 = "SAML_RSA_CERTIFICATE_256";
	public static final String SAML_SHA_FINGERPRINT = "SAML_SHA_FINGERPRINT";
	public static final String SAML_SHA_FINGERPRINT_256 = "SAML_SHA_FINGERPRINT_256";
	/**
	 * preAdd reads this key from the IdP URL details to fill SAML_URL.
	 */
	public static final String IDP_LOGIN_URL = "IDP_LOGIN_URL";
	public static final String IDP_LOGOUT_URL = "IDP_LOGOUT_URL";
	public static final String IDP_ENTITY_ID = "IDP_ENTITY_ID";
	public static final String CERTIFICATE = "CERTIFICATE";
	public static final String CERTIFICATE_FINGERPRINT = "CERTIFICATE_FINGERPRINT";
	public static final String IS_CERTIFICATE_EXPIRED = "IS_CERTIFICATE_EXPIRED";
	public static final String CERTIFICATE_EXPIRY_DATE = "CERTIFICATE_EXPIRY_DATE";
	public static final String METADATA = "METADATA";
	public static final String MODIFIED_BY = "MODIFIED_BY";


	/**
	 * postAdd copies these keys from configParams into IDMFSamlConfigProps and then removes them,
	 * including the key and certificate entries.
	 */
	public static final String[] SAML_CONFIG_PROPS = {SSOSAMLConstants.SAML_URL, SSOSAMLConstants.LOGOUT_URL, SSOSAMLConstants.ACS_URL, SSOSAMLConstants.RELAY_STATE, SSOSAMLConstants.ENTITY_ID, SSOSAMLConstants.SHA_METHOD, 
														SSOSAMLConstants.SIGNED_SAML_RESPONSE, SSOSAMLConstants.IS_IDP_INITIATED_FLOW, SSOSAMLConstants.CONFIG_IDENTIFIER,  SSOSAMLConstants.SAML_PUBLIC_KEY, SSOSAMLConstants.SAML_PRIVATE_KEY, SSOSAMLConstants.SAML_PUBLIC_CERT, 
														SSOSAMLConstants.SAML_PUBLIC_KEY256, SSOSAMLConstants.SAML_PRIVATE_KEY256, SSOSAMLConstants.SAML_PUBLIC_CERT256, SSOSAMLConstants.SAML_SHA_FINGERPRINT, SSOSAMLConstants.SAML_SHA_FINGERPRINT_256,
														SSOSAMLConstants.CN_METHOD, SSOSAMLConstants.NAMEID_FORMAT};
	
	public static final String[] APP_CONFIG_PROPS = { "APP_ID", "APPLICATION_NAME", "DESCRIPTION", "SP_BIG_ICON", "SP_SMALL_ICON", "IS_ENABLED", "CREATION_TIME", "MODIFIED_TIME", "MODIFIED_BY"};
	/**
	 * Subset returned by getModuleAppConfigProps; it leaves out CONFIG_IDENTIFIER and every key,
	 * certificate and fingerprint entry.
	 */
	public static final String[] SAML_EDITABLE_CONFIG_PROPS = {SAML_URL, LOGOUT_URL, SSOSAMLConstants.RELAY_STATE, ACS_URL, ENTITY_ID, SHA_METHOD, SIGNED_SAML_RESPONSE, IS_IDP_INITIATED_FLOW, CN_METHOD, NAMEID_FORMAT };
	/**
	 * Reported by getDefaultConfigParams; these are the same three fields validateFormDetails
	 * requires for custom apps.
	 */
	public static final String[] SAML_DEFAULT_REPLACEABLE_PROPS = {SAML_URL, ACS_URL, ENTITY_ID};
	public static final String[] SAML_IDP_DETAILS_PROPS = { IDP_LOGIN_URL, IDP_LOGOUT_URL, IDP_ENTITY_ID, CERTIFICATE_FINGERPRINT, CERTIFICATE, METADATA, IS_CERTIFICATE_EXPIRED };

	public static final String IDM_SAML_CERT_DETAILS_TABLE = "IDMFSamlCertDetails";
	public static final String IDM_SAML_REQUEST_DATA_BUFFER_TABLE = "IDMFSAMLRequestDataBuffer";
	public static final Long IDP_CUSTOM_APP_ID = 10000L;
	
	public static final String SAML_RESP_ERROR_JSP_PATH = "SAML_RESP_ERROR_JSP_PATH";
	public static final String SAML_RESP_FORM_JSP_PATH = "SAML_RESP_FORM_JSP_PATH";
	public static final String ADDED_TIME = "ADDED_TIME";
	public static final String SAML_REQUEST_DATA = "SAML_REQUEST_DATA";
	public static final String SAML_REQ_ID = "SAML_REQ_ID";
	public static final String IS_VALID_USER = "IS_VALID_USER";
	public static final String CERTIFICATE_PARAMS = "CERTIFICATE_PARAMS";
	
	static {
		SAML_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
}
