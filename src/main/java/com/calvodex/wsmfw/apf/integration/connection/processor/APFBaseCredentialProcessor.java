/*
 * Provides shared credential handling for application connections: building the authorization
 * header, transforming credential fields before use, and turning failed action results into
 * APFAuthException. The constructor captures the app id and credential type id from a DB row. Both
 * preProcess overloads pass those ids to APFUIFieldHandler, which applies the field modifiers
 * configured for that app and type. Subclasses override preProcess and getAuthorizationToken to
 * produce their own token format, and getAuthorizationHeader picks that up through the overridable
 * getAuthorizationToken. postProcess maps raw failure text to i18n keys through the nested enum.
 */
package com.calvodex.wsmfw.apf.integration.connection.processor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.connection.APFAuthException;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFUIFieldHandler;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFBaseCredentialProcessor {

	private static final Logger LOGGER = Logger.getLogger(APFBaseCredentialProcessor.class.getName());
	private static final String ERROR_DESCRIPTION = "error_description";
	private static final String MESSAGE = "message";
	private static final String CONTENT_TYPE_JSON = "application/json";

	/**
	 * Both ids stay 0 when the constructor receives a null row, and that 0 is then passed to
	 * APFUIFieldHandler.
	 */
	private long appId;

	private long authCredentialTypeId;

	public APFBaseCredentialProcessor(Row appAuthCredentialTypeRow) {
		if (appAuthCredentialTypeRow != null) {
			// The casts unbox to long, so a null APP_ID or APP_AUTH_CREDENTIAL_TYPE_ID value
			// throws a NullPointerException here.
			this.appId = (Long) appAuthCredentialTypeRow.get("APP_ID");
			this.authCredentialTypeId = (Long) appAuthCredentialTypeRow.get("APP_AUTH_CREDENTIAL_TYPE_ID");
		}
	}

	/**
	 * By default the token is the one the credential stores. Overriding this changes the header
	 * built by getAuthorizationHeader.
	 */
	public String getAuthorizationToken(BaseCredential credential) {
		return credential.getAuthorizationToken();
	}

	public Object getAuthorizationHeader(BaseCredential baseCredential, JSONObject connectionProps) {
		JSONObject headerObject = new JSONObject();
		try {
			// With no props supplied, they are loaded by auth credential id. A null baseCredential
			// throws here, and the catch below turns that into an empty header object.
			if (connectionProps == null) {
				Row connectionRow = APFCredentialUtil.getAppVsConnectionMappingRow(baseCredential.getAuthCredentialId());
				connectionProps = APFCredentialUtil.getConnectionProps(baseCredential.getAuthCredentialId());
				// When the connection is mapped to an app, the header comes from the app's configured URL params
				if (connectionRow != null && connectionRow.get("APP_ID") != null) {
					// The app path returns APFAPIBean's result directly and skips the prefix logic
					// below. getAuthorizationHeaderMap accepts either a JSONObject or a HashMap
					// result.
					return APFAPIBean.getAuthHeaderMap(getAuthAPIURLRow((Long) connectionRow.get("APP_ID")), getAuthorizationToken(baseCredential), null);
				}
			}
			if (baseCredential != null) {
				// The separating space depends on the key being present, not on its value. Prefix
				// "Bearer" with token "abc" gives "Bearer abc", no HEADER_PREFIX key gives "abc",
				// and an empty prefix gives " abc".
				String authorizationHeader = connectionProps.optString("HEADER_PREFIX", "") + (connectionProps.has("HEADER_PREFIX") ? " " : "") + getAuthorizationToken(baseCredential);
				// HEADER_NAME defaults to Authorization.
				headerObject.put(connectionProps.optString("HEADER_NAME", "Authorization"), authorizationHeader);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception Occurred while constructing Authorization Header :: " + e.getMessage(), e);
		}
		return headerObject;
	}

	private static Row getAuthAPIURLRow(Long appId) throws Exception {
		// Selects the URL params with PARAM_TYPE 1500 joined on URL_ID to the given app's URLs.
		// Only one APFAPIURLParams row from the result is returned and used.
		Criteria AuthHeaderCriteria = new Criteria(Column.getColumn("APFAPIURLParams", "PARAM_TYPE"), 1500L, 0);
		AuthHeaderCriteria = AuthHeaderCriteria.and(new Criteria(Column.getColumn("APFAPIURLs", "APP_ID"), appId, 0));
		SelectQuery urlQuery = DBUtil.getJoinQuery("APFAPIURLs", "APFAPIURLParams", "URL_ID", "URL_ID", 2, AuthHeaderCriteria);
		urlQuery.addSelectColumn(Column.getColumn("APFAPIURLParams", "*"));
		DataObject authHeaderDO = CommonUtil.getPersistence().get(urlQuery);
		return authHeaderDO.getRow("APFAPIURLParams");
	}

	public HashMap<Object, Object> getAuthorizationHeaderMap(BaseCredential baseCredential, JSONObject connectionProps) {
		Object authHeader = getAuthorizationHeader(baseCredential, connectionProps);
		// Any result that is not a JSONObject is cast to HashMap, so a different header type would
		// fail with ClassCastException.
		if (authHeader instanceof JSONObject) {
			return APFCommonUtil.convertJSONToHashMap((JSONObject) authHeader);
		}
		return (HashMap<Object, Object>) authHeader;
	}

	public JSONObject preProcess(BaseCredential credential, JSONObject credentialObject) {
		// The caller's object and the credential's own fields are merged before transformation.
		// -1L is passed as the second id, and IS_CUSTOM counts as false when absent.
		APFUIFieldHandler fieldTransformer = new APFUIFieldHandler(appId, -1L, authCredentialTypeId, JSONUtil.mergeJSON(credentialObject, credential.credentialObject(false), false), credentialObject.optBoolean("IS_CUSTOM"));
		fieldTransformer.setFieldModifiers();
		return fieldTransformer.getTransformedJSONObject();
	}

	/**
	 * Applies the same transformation to a bare JSON object, with no stored credential merged in.
	 */
	public JSONObject preProcess(JSONObject credentialObject) {
		APFUIFieldHandler fieldTransformer = new APFUIFieldHandler(appId, -1L, authCredentialTypeId, credentialObject, credentialObject.optBoolean("IS_CUSTOM"));
		fieldTransformer.setFieldModifiers();
		return fieldTransformer.getTransformedJSONObject();
	}

	public void postProcess(BaseCredential credential, JSONObject jsonObject, APFActionResult actionResult) throws Exception {
		// Only failed results are handled. The raw text is the String result or the exception's
		// message, and the general error key is used when the result is neither.
		if (!actionResult.getResultStatus()) {
			APFAuthException authException = new APFAuthException();
			String errorMessage = "apf.application.credential.general.error_description";
			Object actionResultObject = actionResult.getResult();
			if (actionResultObject instanceof String) {
				errorMessage = (String) actionResult.getResult();
			} else if (actionResultObject instanceof Exception) {
				errorMessage = ((Exception) actionResultObject).getMessage();
			}
			// The raw text is mapped to an i18n key through the enum before expansion, so
			// unmatched text ends as the general error key.
			errorMessage = APFCommonUtil.getConstructedExceptionMessage(GenericCredentialErrorMessage.getI18nErrorMessageForKey(errorMessage), null);
			authException.setErrorMessage(errorMessage);
			authException.throwAuthException();
		}
	}

	/**
	 * Each entry pairs a fragment of external error text with the i18n key shown to the user.
	 * Lookup scans entries in declaration order, so the order decides which key wins when several
	 * fragments match.
	 */
	protected enum GenericCredentialErrorMessage {

		VELPIC_INVLAID_API_KEY("AccessKey does not exist", "apf.application.credential.velpic.token.error.invalid_token"),
		SALESFORCE_RENEW_ERROR("expired access/refresh token", "apf.application.credential.salesforce.token.error.expired_token"),
		SALESFORCE_INVALID_PERMISSION_ERROR("INVALID_FIELD", "ads.credential.oauth.common.invalid_permissions"),
		ZOHO_PEOPLE_INVALID_PERMISSION_ERROR("Sorry!your role is not allowed to access api's.", "ads.credential.oauth.common.invalid_permissions"),
		GOOGLE_WORKSPACE_REAUTH_EXPIRED("reauth related error (invalid_rapt)", "apf.application.credential.google_workspace.token.error.expired_token"),
		COMMON_TIMEOUT_ERROR("Read timed out", "apf.application.credential.general.error.read_time_out"),
		SDPOP_COMMON_FAILED_TO_CONNECT("failed: Connection refused: connect", "apf.application.credential.sdpop.common.failed_to_connect"),
		/**
		 * This entry is listed ahead of the next one, whose text is a prefix of this one. A
		 * message containing this full text, suffix included, therefore gets the subdomain key
		 * rather than the certificate key.
		 */
		FRESHSERVICE_COMMON_FAILED_TO_CONNECT("does not match the certificate subject provided by the peer (CN=*.freshservice.com)", "appfw.applications.credential.invalid_subdomain"),
		SDPOP_COMMON_FAILED_TO_CONNECT_INVALID_CERT("does not match the certificate subject provided by the peer", "apf.application.credential.sdpop.common.failed_to_connect_invalid_cert"),
		SERVICE_NOW_INSTANCE_HIBERNATING("Your instance is hibernating", "apf.application.credential.service_now.page.hibernating"),
		SDP_IMPORT_SSL("signature check failed", "apf.application.credential.sdp.ssl.import"),
		SDP_MSP_IMPORT_SSL("PKIX path building failed", "apf.application.credential.sdp.ssl.import"),

		JIRA_OD_INVALID_API_KEY("error.no-permission", "appfw.applications.credential.invalid_email_or_api_key"),
		JIRA_OP_INVALID_PROTOCOL("Unsupported or unrecognized SSL message", "appfw.applications.credential.invalid_protocol"),
		SDP_INVALID_API_KEY("AuthToken in the request is invalid", "appfw.applications.credential.invalid_api_key"),
		SDP_OD_INVALID_CLIENT_SECRET("invalid_client_secret", "appfw.applications.credential.invalid_client_secret"),
		SDP_OD_INVALID_PORTAL("UNAUTHORISED", "appfw.applications.credential.invalid_portal"),

		FRESHSERVICE_ACC_SUSPENDED("account_suspended", "appfw.applications.credential.account_suspended"),
		FRESHSERVICE_INVALID_CREDENTIALS("access_denied", "appfw.applications.credential.invalid_api_key"),

		KAYAKO_INVALID_CRED("AUTHENTICATION_FAILED", "appfw.applications.credential.invalid_email_or_password"),
		SERVICENOW_INVALID_CRED("User Not Authenticated", "appfw.applications.credential.invalid_login_name_or_password"),
		ZENDESK_INVALID_CLIENT("invalid_client", "appfw.applications.credential.invalid_client"),
		ZENDESK_INVALID_CRED("Couldn't authenticate you", "appfw.applications.credential.invalid_email_or_api_key"),
		ZENDESK_INVALID_GRANT("invalid_grant", "appfw.applications.credential.invalid_login_name_or_password"),
		ZENDESK_INVALID_SUBDOMAIN("There is no help desk configured at this address", "appfw.applications.credential.invalid_subdomain");


		private final String errorMessage;
		private final String i18nErrorMessage;

		private GenericCredentialErrorMessage(String errorMessage, String i18nErrorMessage) {
			this.errorMessage = errorMessage;
			this.i18nErrorMessage = i18nErrorMessage;
		}

		public String getErrorMessage(){
			return this.errorMessage;
		}

		public String getI18nErrorMessage(){
			return this.i18nErrorMessage;
		}

		/**
		 * Matching is loose: an entry wins if its text equals the raw text ignoring case, contains
		 * it, or is contained in it. For example, "Read timed out after 30s" hits the timeout
		 * entry. A bare "invalid" hits the "(invalid_rapt)" entry, because the containment checks
		 * are case-sensitive and the earlier "INVALID_FIELD" entry does not match.
		 */
		public static String getI18nErrorMessageForKey(String errorMessageKey) {
			// Null or empty text, as StringUtil judges it, skips the scan and yields the general
			// key.
			if (!StringUtil.isNullOrEmpty(errorMessageKey)) {
				for (GenericCredentialErrorMessage genericCredentialErrorMessage : GenericCredentialErrorMessage.values()) {
					if (genericCredentialErrorMessage.errorMessage.equalsIgnoreCase(errorMessageKey) || genericCredentialErrorMessage.errorMessage.contains(errorMessageKey) || errorMessageKey.contains(genericCredentialErrorMessage.errorMessage)) {
						return genericCredentialErrorMessage.getI18nErrorMessage();
					}
				}
			}
			return "apf.application.credential.general.error_description";
		}
	}
}
