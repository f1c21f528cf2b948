/*
 * Keeps each application's OAuth and OpenID Connect single sign-on settings in database tables,
 * reads them back, and builds the endpoint URLs and discovery document that clients see.
 * addOrUpdateOauthConfigProps writes the main settings row first. It then adds signing keys
 * through generateKey, redirect URIs through addCallbackURI and extra parameters; the
 * getOauthConfigProps overloads read all of these back into one JSONObject that getOauthIdpDetails
 * and getWellKnowConfiguration turn into URLs. During an authorization, the request is buffered
 * under a random id, consumed once by validateOAuthRequest, and linked to an audit row whose id
 * the audit methods pass along. Nearly every method catches every exception, logs it and returns
 * an empty object, null, false or zero instead of throwing.
 */
package com.calvodex.idmf.fw.iamapps.server.oauth.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.client.IDMAppsAPI;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppConfigurationHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAttributeHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;
import com.calvodex.idmf.fw.iamapps.server.oauth.IDMOAuthConstants;
import com.calvodex.idmf.fw.iamapps.server.oauth.IDMOAuthUtils;

import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the only field is the logger, so methods share no state; what links
 * them is the rows they read and write in the OAuth tables.
 */
public class IDMOAuthHandler {

	public static final Logger LOGGER = Logger.getLogger(IDMOAuthHandler.class.getName());

	/**
	 * Inserts or updates the settings row for one app config, then applies key, callback URI and
	 * parameter changes from the same input. Passing isUpdate true only takes the update path when
	 * a row already exists; otherwise a new row is inserted even though an update was requested.
	 * Any exception, including a missing required key, is logged and swallowed, so the caller
	 * cannot tell whether anything was saved.
	 */
	public static void addOrUpdateOauthConfigProps(Long appConfigId, JSONObject oauthConfigProps,
			Boolean isUpdate) {
		try {
			DataObject oauthConfigPropsDO = null;
			Row oauthConfigPropRow = null;
			// The HS256 default only reaches the row on insert, or on update when the key is
			// present, because the step that writes ALGORITHM checks the same conditions.
			String keyAlgorithm = oauthConfigProps.optString("OAUTH_KEY_ALGORITHM", "HS256");
			// The default lifetime is 60 * 60 = 3600, used under the same insert-or-present rule
			// as the algorithm.
			Long accessTokenLifetime = oauthConfigProps.optLong("ACCESS_TOKEN_LIFE_TIME", 60 * 60l);
			String clientId = null;
			String clientSecret = null;
			Criteria crit = new Criteria(Column.getColumn("IDMFOAuthConfigProps", "APP_CONFIG_ID"), appConfigId,
					QueryConstants.EQUAL);
			oauthConfigPropsDO = CommonUtil.getPersistence().get("IDMFOAuthConfigProps", crit);
			// For example, with isUpdate true but no stored row for appConfigId, this is false and
			// the insert branch runs, creating a new row with credentials taken from the input.
			Boolean isOAuthUpdate = isUpdate && oauthConfigPropsDO.containsTable("IDMFOAuthConfigProps");
			if (isOAuthUpdate) {
				oauthConfigPropRow = oauthConfigPropsDO.getFirstRow("IDMFOAuthConfigProps");
				// On update the client id and secret come from the stored row, so any
				// OAUTH_CLIENT_ID or OAUTH_CLIENT_SECRET in the input is ignored and credentials
				// never change here.
				clientId = (String) oauthConfigPropRow.get("CLIENT_ID");
				clientSecret = (String) oauthConfigPropRow.get("CLIENT_SECRET");
			} else {
				oauthConfigPropsDO = CommonUtil.getPersistence().constructDataObject();
				oauthConfigPropRow = new Row("IDMFOAuthConfigProps");
				oauthConfigPropRow.set("APP_CONFIG_ID", appConfigId);
				// optString yields an empty string when the key is absent, so an insert without
				// credentials stores empty values rather than failing.
				clientId = oauthConfigProps.optString("OAUTH_CLIENT_ID");
				clientSecret = oauthConfigProps.optString("OAUTH_CLIENT_SECRET");
				oauthConfigPropRow.set("CLIENT_ID", clientId);
				// getString throws when OAUTH_CONFIG_IDENTIFIER is missing, which aborts the whole
				// method before anything is persisted.
				oauthConfigPropRow.set("OAUTH_CONFIG_IDENTIFIER",oauthConfigProps.getString("OAUTH_CONFIG_IDENTIFIER"));
				oauthConfigPropRow.set("CLIENT_SECRET", clientSecret);
			}
			// On update, leaving OAUTH_KEY_ALGORITHM out keeps the stored algorithm; on insert the
			// algorithm is always written.
			if ((oauthConfigProps.has("OAUTH_KEY_ALGORITHM") || !isOAuthUpdate)) {
				oauthConfigPropRow.set("ALGORITHM", keyAlgorithm);
			}

			// Each listed property that is present is copied verbatim into the column of the same
			// name; absent ones leave the stored value as it is.
			for (String oauthConfigProp : IDMOAuthConstants.OAUTH_UPDATE_CONFIG_PROPS) {
				if (oauthConfigProps.has(oauthConfigProp)) {
					oauthConfigPropRow.set(oauthConfigProp, oauthConfigProps.get(oauthConfigProp));
				}
			}
		
			if(oauthConfigProps.has("SELECTED_OAUTH_FLOW")) {
				// The flag is true only for "idp", compared without case; any other value,
				// including "sp", stores false.
				oauthConfigPropRow.set("IS_IDP_INITIATED_FLOW",oauthConfigProps.getString("SELECTED_OAUTH_FLOW").equalsIgnoreCase("idp"));
			}

			// This write has no presence check: get throws when IMPLICIT_CONFIG_BITS is absent, so
			// every call, including an update, must carry it or nothing is saved.
			oauthConfigPropRow.set("IMPLICIT_CONFIG_BITS", oauthConfigProps.get("IMPLICIT_CONFIG_BITS"));

			// The same rule applies here, and the value must also be numeric, because the private
			// key JWT step reads it back with getLong.
			oauthConfigPropRow.set("CLIENT_AUTHENTICATION_METHOD", oauthConfigProps.get("CLIENT_AUTHENTICATION_METHOD"));
			
			// Without OAUTH_SCOPE, an insert stores scope 0 and an update keeps the stored scope.
			if (oauthConfigProps.has("OAUTH_SCOPE")) {
				oauthConfigPropRow.set("SCOPE", oauthConfigProps.get("OAUTH_SCOPE"));
			} else if(!isOAuthUpdate) {
				oauthConfigPropRow.set("SCOPE", 0l);
				// This writes SCOPE into the caller's own JSONObject, so the caller sees the
				// inserted default after the call returns.
				oauthConfigProps.put("SCOPE", 0l);
			}

			// Reuses the value read at the top, so a provided lifetime or the 3600 default is
			// written under the insert-or-present rule.
			if (oauthConfigProps.has("ACCESS_TOKEN_LIFE_TIME") || !isOAuthUpdate) {
				oauthConfigPropRow.set("ACCESS_TOKEN_LIFE_TIME", accessTokenLifetime);

			}

			// Written only when supplied; an insert without it leaves the column to whatever the
			// table supplies.
			if (oauthConfigProps.has("IS_REFRESH_TOKEN_ENABLED")) {
				oauthConfigPropRow.set("IS_REFRESH_TOKEN_ENABLED", oauthConfigProps.get("IS_REFRESH_TOKEN_ENABLED"));

			}

			// The settings row is persisted here, before the key, token endpoint key, callback URI
			// and parameter steps. A failure in one of those later steps leaves this row saved
			// while the remaining steps are skipped.
			if (isOAuthUpdate) {
				oauthConfigPropsDO.updateRow(oauthConfigPropRow);
				CommonUtil.getPersistence().update(oauthConfigPropsDO);
			} else {
				oauthConfigPropsDO.addRow(oauthConfigPropRow);
				CommonUtil.getPersistence().add(oauthConfigPropsDO);
				// Default scopes are mapped only when the row is first inserted, never on update.
				addDefaultScopeMapping(appConfigId);
			}

			// FOR PRIVATE KEY JWT ------>
			Long tokenAuthMethodBitValue = oauthConfigProps.getLong("CLIENT_AUTHENTICATION_METHOD");
			// The test needs every bit of the PRIVATE_KEY_JWT constant to be set in the mask. When
			// TOKEN_ENDPOINT_KEY is given, TOKEN_ENDPOINT_KID must be present too, or getString
			// throws.
			if ((tokenAuthMethodBitValue & IDMOAuthConstants.TokenClientAuthType.PRIVATE_KEY_JWT) == IDMOAuthConstants.TokenClientAuthType.PRIVATE_KEY_JWT) {
				oauthConfigPropRow.set("JWKS_URL", oauthConfigProps.get("JWKS_URL"));
				if (oauthConfigProps.has("TOKEN_ENDPOINT_KEY")) {
					// addClientTokenEndpointKeys deletes any earlier key rows for this client id
					// before inserting, so exactly one key stays per call.
					addClientTokenEndpointKeys(oauthConfigProps.getString("TOKEN_ENDPOINT_KEY"),
							oauthConfigProps.getString("TOKEN_ENDPOINT_KID"), clientId, appConfigId);
				}
			}

			// A new key is generated unless this is an update whose chosen algorithm equals the
			// input's ALGORITHM field, ignoring case, which the update path therefore needs. For
			// example, an update with OAUTH_KEY_ALGORITHM RS256 and ALGORITHM HS256 calls
			// generateKey, which deletes old key rows and creates an RS256 pair. An insert always
			// calls it, and generateKey does nothing for HS algorithms.
			if (!(isOAuthUpdate && keyAlgorithm.equalsIgnoreCase(oauthConfigProps.getString("ALGORITHM")))) {
				generateKey(appConfigId, keyAlgorithm, isOAuthUpdate);
			}

			// Only entries with a non-blank URL survive, in input order. Because addCallbackURI
			// first deletes every stored login URI, an empty array here clears them all.
			if (oauthConfigProps.has("LOGIN_REDIRECT_URI")) {
				JSONArray loginCallbackUris = new JSONArray();
				JSONArray loginRedirectUri = oauthConfigProps.getJSONArray("LOGIN_REDIRECT_URI");
				for (int i = 0; i < loginRedirectUri.length(); i++) {
					JSONObject urlObj = loginRedirectUri.getJSONObject(i);
					// trim() is used only for the emptiness test; the URL is stored untrimmed, so
					// surrounding spaces are kept.
					if (urlObj.has("URL") && !urlObj.getString("URL").trim().equals("")) {
						loginCallbackUris.put(urlObj.getString("URL"));
					}
				}
				addCallbackURI(appConfigId, "LOGIN_REDIRECT_URI", loginCallbackUris);
			}

			// Logout URIs follow the same filter-then-replace rule as login URIs, under their own
			// parameter name.
			if (oauthConfigProps.has("LOGOUT_REDIRECT_URI")) {
				JSONArray logoutCallbackUris = new JSONArray();
				JSONArray logoutRedirectUri = oauthConfigProps.getJSONArray("LOGOUT_REDIRECT_URI");
				for (int i = 0; i < logoutRedirectUri.length(); i++) {
					JSONObject urlObj = logoutRedirectUri.getJSONObject(i);
					if (urlObj.has("URL") && !urlObj.getString("URL").trim().equals("")) {
						logoutCallbackUris.put(urlObj.getString("URL"));
					}
				}
				addCallbackURI(appConfigId, "LOGOUT_REDIRECT_URI", logoutCallbackUris);
			}

			// Each listed parameter present in the input is upserted as a name/value row. Existing
			// rows are updated right away, one query each, while new rows are collected in
			// configDO and added in one call after the loop.
			List oauthConfigParams = Arrays.asList(IDMOAuthConstants.OAUTH_CONFIG_PARAMS);
			Iterator<String> paramsItr = oauthConfigParams.iterator();
			DataObject configDO = new WritableDataObject();
			while (paramsItr.hasNext()) {
				String param = paramsItr.next();
				// A parameter missing from the input keeps its stored row unchanged; there is no
				// delete path here.
				if (oauthConfigProps.has(param)) {
					Criteria appCrit = new Criteria(Column.getColumn("IDMFOAuthConfigParams", "APP_CONFIG_ID"),
							appConfigId, QueryConstants.EQUAL);
					DataObject oauthParamsDo = CommonUtil.getPersistence().get("IDMFOAuthConfigParams", appCrit
							.and(new Criteria(Column.getColumn("IDMFOAuthConfigParams", "PARAM_NAME"), param, QueryConstants.EQUAL))

					);
					// Only the first matching row is updated, so at most one row per parameter
					// name is expected.
					if (oauthParamsDo.containsTable("IDMFOAuthConfigParams")) {
						Row configRow = oauthParamsDo.getFirstRow("IDMFOAuthConfigParams");
						// String.valueOf stores the text form of the value, so an array or object
						// is stored as its JSON text and a JSON null as "null".
						configRow.set("PARAM_VALUE", String.valueOf(oauthConfigProps.get(param)));
						oauthParamsDo.updateRow(configRow);
						CommonUtil.getPersistence().update(oauthParamsDo);
					} else {
						Row configRow = new Row("IDMFOAuthConfigParams");
						configRow.set("APP_CONFIG_ID", appConfigId);
						configRow.set("PARAM_NAME", param);
						configRow.set("PARAM_VALUE", String.valueOf(oauthConfigProps.get(param)));
						// New rows stay in the writable DataObject until the single add after the
						// loop.
						configDO.addRow(configRow);
					}
				}
			}
			// The add is skipped when every present parameter already had a row.
			if (!configDO.isEmpty()) {
				CommonUtil.getPersistence().add(configDO);
			}

			LOGGER.log(Level.INFO, "Addorupdate OAUTH config props completed");

		} catch (Exception e) {
			// Errors are only logged, and whatever was persisted before the failure stays in
			// place.
			LOGGER.log(Level.SEVERE, "Error occurred at addOrUpdateOauthConfigProps :: ", e);
		}
	}

	/**
	 * Never returns null: with no matching row, or on error, the result is an empty object.
	 */
	public static JSONObject getOauthConfigProps(Long appConfigId) {
		JSONObject oauthConfigProps = new JSONObject();
		try {
			getOauthConfigProps(appConfigId, oauthConfigProps);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at getOauthConfigProps :: ", e);
		}
		return oauthConfigProps;
	}

	/**
	 * Fills the caller's object in place; keys already in configProps are left alone when no row
	 * matches.
	 */
	public static void getOauthConfigProps(Long appConfigId, JSONObject configProps) {
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFOAuthConfigProps", "APP_CONFIG_ID"), appConfigId,
					QueryConstants.EQUAL);
			DataObject oauthConfigPropsDO = CommonUtil.getPersistence().get("IDMFOAuthConfigProps", crit);
			getOauthConfigProps(oauthConfigPropsDO, configProps);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at getOauthConfigProps :: ", e);
		}
	}

	/**
	 * Looks up by client id; if several rows share it, only the first row's values are used.
	 */
	public static JSONObject getOauthConfigProps(String clientId) {
		JSONObject configProps = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFOAuthConfigProps", "CLIENT_ID"), clientId,
					QueryConstants.EQUAL);
			DataObject oauthConfigPropsDO = CommonUtil.getPersistence().get("IDMFOAuthConfigProps", crit);
			getOauthConfigProps(oauthConfigPropsDO, configProps);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at getOauthConfigProps :: ", e);
		}
		return configProps;
	}

	/**
	 * The column name is used as given, with string equality on the value; this class calls it
	 * with OAUTH_CONFIG_IDENTIFIER to resolve the identifier in request paths.
	 */
	public static JSONObject getOauthConfigProps(String column,String value) {
		JSONObject configProps = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFOAuthConfigProps", column), value,
					QueryConstants.EQUAL);
			DataObject oauthConfigPropsDO = CommonUtil.getPersistence().get("IDMFOAuthConfigProps", crit);
			getOauthConfigProps(oauthConfigPropsDO, configProps);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at getOauthConfigProps :: ", e);
		}
		return configProps;
	}

	// FOR PRIVATE KEY JWT ------>
	public static JSONObject getOauthJWKSProps(String clientId) {
		// Returns every column of the first stored token endpoint key row for the client, or an
		// empty object when there is none or on error.
		JSONObject configProps = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFOAuthClientTokenEndpointKeys", "CLIENT_ID"), clientId,
					QueryConstants.EQUAL);
			DataObject keysDO = CommonUtil.getPersistence().get("IDMFOAuthClientTokenEndpointKeys", crit);
			if(keysDO.containsTable("IDMFOAuthClientTokenEndpointKeys")) {
				configProps = DBUtil.getRowAsJSON(keysDO.getFirstRow("IDMFOAuthClientTokenEndpointKeys"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at getOauthConfigProps :: ", e);
		}
		return configProps;
	}

	/**
	 * Copies the first settings row into configProps. org.json removes a key when put is given
	 * null, so null columns show up as absent keys rather than JSON nulls. Keys written before an
	 * exception stay in configProps, so a failure can leave a partial result.
	 */
	public static void getOauthConfigProps(DataObject oauthConfigPropsDO, JSONObject configProps) {
		try {
			if (!oauthConfigPropsDO.isEmpty()) {
				Row row = oauthConfigPropsDO.getFirstRow("IDMFOAuthConfigProps");
				Long appConfigId = (Long) row.get("APP_CONFIG_ID");
				configProps.put("APP_CONFIG_ID", appConfigId);
				configProps.put("CLIENT_ID", (String) row.get("CLIENT_ID"));
				configProps.put("CLIENT_SECRET", (String) row.get("CLIENT_SECRET"));
				configProps.put("OAUTH_CONFIG_IDENTIFIER", (String) row.get("OAUTH_CONFIG_IDENTIFIER"));
				configProps.put("ALGORITHM", (String) row.get("ALGORITHM"));
				configProps.put("SCOPE", (Long) row.get("SCOPE"));
				configProps.put("IDP_INITIATE_URL", (String) row.get("IDP_INITIATE_URL"));
				configProps.put("ACCESS_TOKEN_LIFE_TIME", (Long) row.get("ACCESS_TOKEN_LIFE_TIME"));
				configProps.put("JWKS_URL", (String) row.get("JWKS_URL")); //FOR PRIVATE KEY JWT
				configProps.put("CLIENT_AUTHENTICATION_METHOD", (Long) row.get("CLIENT_AUTHENTICATION_METHOD"));
				configProps.put("IS_REFRESH_TOKEN_ENABLED", (Boolean) row.get("IS_REFRESH_TOKEN_ENABLED"));
				configProps.put("IMPLICIT_CONFIG_BITS", (Long) row.get("IMPLICIT_CONFIG_BITS"));
				// A null IS_IDP_INITIATED_FLOW fails when unboxed; the exception is caught below,
				// which skips the key info and callback URIs.
				configProps.put("SELECTED_OAUTH_FLOW",((Boolean) row.get("IS_IDP_INITIATED_FLOW")) ? "IDP": "SP");

				// Prefix matching is done on the upper-cased algorithm, so "rs256" also counts. If
				// no CURRENT key row exists, getKeyInfo returns an empty object and getString
				// throws, which again skips the callback URIs.
				if (((String) row.get("ALGORITHM")).toUpperCase().startsWith("RS")) {
					JSONObject keyInfo = getCurrentKeyInfo((Long) row.get("APP_CONFIG_ID"));
					configProps.put("PUBLIC_KEY", keyInfo.getString("PUBLIC_KEY"));
					configProps.put("KID", keyInfo.getString("KID"));
				}
				// Each call adds an array of {URL, ORDER} objects under the parameter name, but
				// only when rows exist.
				getCallbackURI(appConfigId, "LOGIN_REDIRECT_URI", configProps);
				getCallbackURI(appConfigId, "LOGOUT_REDIRECT_URI", configProps);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at getOauthConfigProps :: ", e);
		}
	}

	/**
	 * Reads the settings by config id and derives the client credentials and endpoint URLs from
	 * them.
	 */
	public static JSONObject getOauthIdpDetails(Long appConfigId) {
		return getOauthIdpDetails(getOauthConfigProps(appConfigId));
	}

	/**
	 * Each URL is built from the product access URL, then "/sso/oauth/", then the config
	 * identifier. For example, identifier abc gives "<access-url>/sso/oauth/abc/token" as the
	 * token endpoint.
	 */
	public static JSONObject getOauthIdpDetails(JSONObject authConfigProps) {
		JSONObject oauthIdPDetails = new JSONObject();
		try {
			// If the settings object lacks CLIENT_ID, for example because no row was found,
			// getString throws and an empty object is returned.
			oauthIdPDetails.put("OAUTH_CLIENT_ID", authConfigProps.getString("CLIENT_ID"));
			oauthIdPDetails.put("OAUTH_CLIENT_SECRET", authConfigProps.getString("CLIENT_SECRET"));
			IDMApplicationsInterface idmApplicationImpl = IDMAPIFactory.getIdmApplicationsImpl();
			String accessUrl = idmApplicationImpl.getProductAccessURL();
			oauthIdPDetails.put("OAUTH_ISSUER", accessUrl + "/sso/oauth/"
					+ authConfigProps.getString("OAUTH_CONFIG_IDENTIFIER"));
			// baseUrl ends with a slash so each endpoint name can be appended directly.
			String baseUrl = accessUrl + "/sso/oauth/"
					+ authConfigProps.getString("OAUTH_CONFIG_IDENTIFIER") + "/";
			oauthIdPDetails.put("OAUTH_AUTHORIZATION_ENDPOINT", baseUrl + "authorize");
			oauthIdPDetails.put("OAUTH_TOKEN_ENDPOINT", baseUrl + "token");
			oauthIdPDetails.put("OAUTH_USER_ENDPOINT", baseUrl + "userinfo");
			oauthIdPDetails.put("OAUTH_KEY_ENDPOINT", baseUrl + "keys");
			oauthIdPDetails.put("OAUTH_TOKEN_REVOKE_ENDPOINT", baseUrl + "revoke");
			// The link is relative, "../sso/oauth/<id>/...", while the URL below is absolute; both
			// point at the same discovery path.
			oauthIdPDetails.put("WELL_KNOWN_CONFIGURATION_LINK", "../sso/oauth/"+ 
					authConfigProps.getString("OAUTH_CONFIG_IDENTIFIER")+"/"+ ".well-known/openid-configuration");
			oauthIdPDetails.put("WELL_KNOWN_CONFIGURATION_URL", baseUrl + ".well-known/openid-configuration");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting OAuth IDP details :: " + e.getMessage(), e);
		}
		return oauthIdPDetails;
	}

	/**
	 * Builds an OpenID discovery document. The identifier "common", in any case, yields a generic
	 * template listing every option; any other identifier yields values taken from that app's
	 * settings. An unknown identifier makes getBoolean throw, so an empty object is returned.
	 */
	public static JSONObject getWellKnowConfiguration(String oauthConfigIdentifier) {
		JSONObject configuration = new JSONObject();
		try {
			// equalsIgnoreCase on the identifier means a null argument throws and ends with an
			// empty result.
			if (!oauthConfigIdentifier.equalsIgnoreCase("common")) {
				JSONObject oauthConfigProps = getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", oauthConfigIdentifier);
				// getBoolean throws when IS_REFRESH_TOKEN_ENABLED is missing, which happens when
				// the column was null and so never reached the props.
				Boolean refreshTokenStatus = oauthConfigProps.getBoolean("IS_REFRESH_TOKEN_ENABLED");
				// This reads the same settings row a second time, by config id, to obtain the
				// endpoint URLs.
				JSONObject idpDetails = getOauthIdpDetails((Long) oauthConfigProps.getLong("APP_CONFIG_ID"));
				// The issuer comes from IDMOAuthUtils, not from the OAUTH_ISSUER value that
				// getOauthIdpDetails builds.
				configuration.put("issuer",IDMOAuthUtils.getIssuer(oauthConfigIdentifier));
				configuration.put("authorization_endpoint", idpDetails.get("OAUTH_AUTHORIZATION_ENDPOINT"));
				configuration.put("token_endpoint", idpDetails.get("OAUTH_TOKEN_ENDPOINT"));
				configuration.put("userinfo_endpoint", idpDetails.get("OAUTH_USER_ENDPOINT"));
				configuration.put("revocation_endpoint", idpDetails.get("OAUTH_TOKEN_REVOKE_ENDPOINT"));
				configuration.put("jwks_uri", idpDetails.get("OAUTH_KEY_ENDPOINT"));
				Long implicitConfigBits = oauthConfigProps.getLong("IMPLICIT_CONFIG_BITS");
				JSONArray responseTypes = new JSONArray();
				// Each response type is listed only when all bits of its constant are set in the
				// stored mask; a mask of zero gives an empty array.
				if ((implicitConfigBits & IDMOAuthConstants.ResponseTypeBit.CODE) == IDMOAuthConstants.ResponseTypeBit.CODE) {
					responseTypes.put("code");
				}
				if ((implicitConfigBits & IDMOAuthConstants.ResponseTypeBit.TOKEN) == IDMOAuthConstants.ResponseTypeBit.TOKEN) {
					responseTypes.put("token");
				}
				if ((implicitConfigBits & IDMOAuthConstants.ResponseTypeBit.ID_TOKEN) == IDMOAuthConstants.ResponseTypeBit.ID_TOKEN) {
					responseTypes.put("id_token");
				}
				configuration.put("response_types_supported", responseTypes);
				// Response modes are fixed and do not depend on the app's settings.
				JSONArray responseModes = new JSONArray().put("query").put("form_post").put("fragment");
				configuration.put("response_modes_supported", responseModes);
				JSONArray grantTypes = new JSONArray().put("authorization_code");
				if (refreshTokenStatus) {
					grantTypes.put("refresh_token");
				}
				configuration.put("grant_types_supported", grantTypes);
				// Only the app's own configured algorithm is advertised.
				JSONArray algorithms = new JSONArray().put(oauthConfigProps.getString("ALGORITHM"));
				configuration.put("id_token_signing_alg_values_supported", algorithms);
				JSONArray scopes = new JSONArray().put("openid").put("email").put("profile");
				configuration.put("scopes_supported", scopes);
				JSONArray subjectTypesSupported = new JSONArray().put("public");
				configuration.put("subject_types_supported", subjectTypesSupported);
				JSONArray clientAuthMethod = new JSONArray();
				// Client auth methods are read from the mask the same way as response types, and
				// are always listed in this fixed check order.
				Long clientAuthBit = oauthConfigProps.getLong("CLIENT_AUTHENTICATION_METHOD");
				if ((clientAuthBit
						& IDMOAuthConstants.TokenClientAuthType.CLIENT_SECRET_BASIC) == IDMOAuthConstants.TokenClientAuthType.CLIENT_SECRET_BASIC) {
					clientAuthMethod.put("client_secret_basic");
				}
				if ((clientAuthBit
						& IDMOAuthConstants.TokenClientAuthType.CLIENT_SECRET_POST) == IDMOAuthConstants.TokenClientAuthType.CLIENT_SECRET_POST) {
					clientAuthMethod.put("client_secret_post");
				}
				if ((clientAuthBit
						& IDMOAuthConstants.TokenClientAuthType.CLIENT_SECRET_JWT) == IDMOAuthConstants.TokenClientAuthType.CLIENT_SECRET_JWT) {
					clientAuthMethod.put("client_secret_jwt");
				}
				if ((clientAuthBit
						& IDMOAuthConstants.TokenClientAuthType.PKCE_CODE_CHALLENGE) == IDMOAuthConstants.TokenClientAuthType.PKCE_CODE_CHALLENGE) {
					clientAuthMethod.put("pkce_code_challenge");
				}
				if ((clientAuthBit
						& IDMOAuthConstants.TokenClientAuthType.PRIVATE_KEY_JWT) == IDMOAuthConstants.TokenClientAuthType.PRIVATE_KEY_JWT) {
					clientAuthMethod.put("private_key_jwt");
				}
				configuration.put("token_endpoint_auth_methods_supported", clientAuthMethod);

			} else {
				
				IDMApplicationsInterface idmApplicationImpl = IDMAPIFactory.getIdmApplicationsImpl();
				// The literal "${app_oauth_id}" stays in the URLs; nothing in this method replaces
				// it.
				String baseUrl = idmApplicationImpl.getProductAccessURL() + "/sso/oauth/" + "${app_oauth_id}/";
				configuration.put("issuer", IDMOAuthUtils.getIssuer("${app_oauth_id}"));
				
				configuration.put("authorization_endpoint", baseUrl + "authorize");
				configuration.put("token_endpoint", baseUrl + "token");
				configuration.put("userinfo_endpoint", baseUrl + "userinfo");
				configuration.put("revocation_endpoint", baseUrl + "revoke");
				configuration.put("jwks_uri", baseUrl + "keys");

				JSONArray responseTypes = new JSONArray().put("code").put("token").put("id_token");
				configuration.put("response_types_supported", responseTypes);
				JSONArray responseModes = new JSONArray().put("query").put("form_post").put("fragment");
				configuration.put("response_modes_supported", responseModes);
				JSONArray grantTypes = new JSONArray().put("authorization_code").put("refresh_token");
				configuration.put("grant_types_supported", grantTypes);
				JSONArray algorithms = new JSONArray().put("HS256").put("RS256").put("RS384").put("RS512");
				configuration.put("id_token_signing_alg_values_supported", algorithms);
				JSONArray scopes = new JSONArray().put("openid").put("email").put("profile");
				configuration.put("scopes_supported", scopes);
				JSONArray clientAuthMethod = new JSONArray().put("client_secret_basic").put("client_secret_post")
						.put("client_secret_jwt").put("pkce_code_challenge").put("private_key_jwt");
				configuration.put("token_endpoint_auth_methods_supported", clientAuthMethod);
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return configuration;
	}

	/**
	 * For each replaceable property missing from formData, copies the app's DEFAULT_<prop> value
	 * from its OAuth props row and marks it with <prop>_FIELD_FOR = 8. When the app has no such
	 * row, getOAuthProps returns null and the first check that reaches it throws; the error is
	 * logged and the remaining properties are skipped.
	 */
	public static void fillOAuthDefaultProps(Long appId, JSONObject formData) {
		String[] defaultReplaceableProps = IDMOAuthConstants.OAUTH_DEFAULT_REPLACEABLE_PROPS;
		try {
			JSONObject oauthProps = getOAuthProps(appId);
			for (String defaultReplaceableProp : defaultReplaceableProps) {
				// ALGORITHM is special because the form key is OAUTH_KEY_ALGORITHM, the name
				// addOrUpdateOauthConfigProps reads, while the marker key is still
				// ALGORITHM_FIELD_FOR.
				if (defaultReplaceableProp.equals("ALGORITHM")) {
					// isNull is true for a missing key and for a JSON null, so only real defaults
					// are copied, and a value the form already has is never overwritten.
					if (!formData.has("OAUTH_KEY_ALGORITHM") && !oauthProps.isNull("DEFAULT_" + defaultReplaceableProp)) {
						formData.put("OAUTH_KEY_ALGORITHM", oauthProps.get("DEFAULT_" + defaultReplaceableProp));
						formData.put(defaultReplaceableProp + "_FIELD_FOR", 8);
					}
				} else if (!formData.has(defaultReplaceableProp) && !oauthProps.isNull("DEFAULT_" + defaultReplaceableProp)) {
					formData.put(defaultReplaceableProp, oauthProps.get("DEFAULT_" + defaultReplaceableProp));
					formData.put(defaultReplaceableProp + "_FIELD_FOR", 8);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
	}
	
	/**
	 * Fills a fresh client id, secret and unique config identifier plus the endpoint URLs into
	 * idpDetails, without persisting anything. The keys match what addOrUpdateOauthConfigProps
	 * reads on insert, so this output can be passed straight to it.
	 */
	public static void fillOAuthIDPDetails(JSONObject idpDetails) {
		try {
			idpDetails.put("OAUTH_CLIENT_ID", IDMOAuthUtils.generateClientID());
			idpDetails.put("OAUTH_CLIENT_SECRET", IDMOAuthUtils.generateClientSecret());
			// Endpoint URLs below are built from this newly generated identifier, so they match
			// what getOauthIdpDetails will later produce for the saved row.
			String configIdentifier = ProductUniqueSeqGenerator.generateUniqueIdentifier();
			idpDetails.put("OAUTH_CONFIG_IDENTIFIER", configIdentifier);
			IDMApplicationsInterface idmApplicationImpl = IDMAPIFactory.getIdmApplicationsImpl();
			String accessUrl = idmApplicationImpl.getProductAccessURL();
			idpDetails.put("OAUTH_ISSUER", accessUrl + "/sso/oauth/" + configIdentifier);
			String baseUrl = accessUrl + "/sso/oauth/"+ configIdentifier + "/";
			idpDetails.put("OAUTH_AUTHORIZATION_ENDPOINT", baseUrl +"authorize");
			idpDetails.put("OAUTH_TOKEN_ENDPOINT", baseUrl + "token");
			idpDetails.put("OAUTH_USER_ENDPOINT", baseUrl + "userinfo");
			idpDetails.put("OAUTH_KEY_ENDPOINT", baseUrl + "keys");
			idpDetails.put("OAUTH_TOKEN_REVOKE_ENDPOINT", baseUrl +"revoke");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
	}

	/**
	 * Returns the app's OAuth props row as JSON, or null both when no row exists and on error.
	 */
	public static JSONObject getOAuthProps(Long appId) {
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFOAuthProps", "APP_ID"),appId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("IDMFOAuthProps", crit);
			
			// Only the first row is returned if several exist for the app.
			return dataObj.isEmpty() ? null : JSONUtil.getTableFirstRowAsJSON(dataObj, "IDMFOAuthProps");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "", e);
		}
		return null;
	}

	/**
	 * Creates a signing key pair only for algorithms starting with "RS"; for any other algorithm
	 * nothing happens. On update every key row for the config is deleted first, so only the new
	 * key remains, stored with status CURRENT.
	 */
	public static void generateKey(Long appConfigId, String algorithm, Boolean isUpdate) {
		try {
			// The match is case-sensitive here, unlike the upper-cased check in
			// getOauthConfigProps.
			if (algorithm.startsWith("RS")) {
				if (isUpdate) {
					Criteria crit = new Criteria(Column.getColumn("IDMFOAuthKeys", "APP_CONFIG_ID"), appConfigId,
							QueryConstants.EQUAL);
					// The delete removes every IDMFOAuthKeys row for the config, whatever its
					// status or kid.
					CommonUtil.getPersistence().delete(crit);
				}
				KeyPair keyPair = IDMOAuthUtils.getKeyPair(algorithm);
				Base64.Encoder encoder = Base64.getEncoder();
				DataObject dO = CommonUtil.getPersistence().constructDataObject();
				Row row = new Row("IDMFOAuthKeys");
				row.set("APP_CONFIG_ID", appConfigId);
				row.set("ALGORITHM", algorithm);
				// Both keys are stored as standard Base64 text of their encoded forms; getKeyInfo
				// returns this text unchanged.
				row.set("PRIVATE_KEY", encoder.encodeToString(keyPair.getPrivate().getEncoded()));
				row.set("PUBLIC_KEY", encoder.encodeToString(keyPair.getPublic().getEncoded()));
				row.set("STATUS", "CURRENT");
				// The status time is in epoch milliseconds.
				row.set("STATUS_MODIFIED_TIME", System.currentTimeMillis());
				row.set("KID", IDMOAuthUtils.generateKeyID());
				dO.addRow(row);
				CommonUtil.getPersistence().add(dO);
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at generateKey :: ", e);
		}
	}

	/**
	 * Returns an empty object when there is no CURRENT key; null only when an exception escapes
	 * getKeyInfo.
	 */
	public static JSONObject getCurrentKeyInfo(Long appConfigId) {
		try {
			return getKeyInfo(appConfigId, null, "CURRENT");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at getCurrentKeyInfo :: ", e);
		}
		return null;
	}

	/**
	 * Null kid or null status means no filter on that column, so getKeyInfo(5, null, "CURRENT")
	 * matches every current key of config 5 and uses the first. Returns an empty object when
	 * nothing matches and null on error. The result includes the private key.
	 */
	public static JSONObject getKeyInfo(Long appConfigId, String kid, String keyStatus) {
		JSONObject keyInfo = new JSONObject();
		Criteria crit = new Criteria(Column.getColumn("IDMFOAuthKeys", "APP_CONFIG_ID"), appConfigId,
				QueryConstants.EQUAL);
		try {
			// Criteria.and returns the combined criteria, so the result has to be assigned back to
			// crit.
			if (kid != null) {
				crit = crit.and(new Criteria(Column.getColumn("IDMFOAuthKeys", "KID"), kid, QueryConstants.EQUAL));
			}
			if (keyStatus != null) {
				crit = crit
						.and(new Criteria(Column.getColumn("IDMFOAuthKeys", "STATUS"), keyStatus, QueryConstants.EQUAL));
			}
			DataObject dO = CommonUtil.getPersistence().get("IDMFOAuthKeys", crit);
			// An empty result gives an empty keyInfo rather than null, so callers must check for
			// keys.
			if (!dO.isEmpty()) {
				Row row = dO.getFirstRow("IDMFOAuthKeys");
				keyInfo.put("PUBLIC_KEY", (String) row.get("PUBLIC_KEY"));
				keyInfo.put("KID", (String) row.get("KID"));
			    keyInfo.put("ALGORITHM", (String) row.get("ALGORITHM"));
				keyInfo.put("PRIVATE_KEY", (String) row.get("PRIVATE_KEY"));
			}
			return keyInfo;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at getKeyInfo :: ", e);
		}
		return null;
	}

	/**
	 * Replaces all values of one parameter for a config: every existing row with that name is
	 * deleted, then one row is added per entry. The (String) cast needs string entries; a JSON
	 * null entry is a non-string marker object and fails the cast. The delete has already run by
	 * then, so the old values are gone and none are added.
	 */
	public static void addCallbackURI(Long appConfigId, String paramName, JSONArray uriArray) {
		try {
			deleteOAuthConfigParams(appConfigId, paramName);
			DataObject dO = CommonUtil.getPersistence().constructDataObject();
			for (int i = 0; i < uriArray.length(); i++) {
				// get returns the JSON null marker rather than Java null, so this null check does
				// not skip JSON nulls.
				String uri = (String) uriArray.get(i);
				if (uri != null) {
					Row row = new Row("IDMFOAuthConfigParams");
					row.set("APP_CONFIG_ID", appConfigId);
					row.set("PARAM_NAME", paramName);
					row.set("PARAM_VALUE", uri);
					dO.addRow(row);
				}
			}
			CommonUtil.getPersistence().add(dO);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at addCallbackURI :: ", e);
		}
	}

	/**
	 * Adds the stored values of one parameter as an array of {URL, ORDER} objects; when no rows
	 * exist the key is not set at all.
	 */
	public static void getCallbackURI(Long appConfigId, String paramName, JSONObject oauthConfigProps) {
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFOAuthConfigParams", "APP_CONFIG_ID"), appConfigId,
					QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("IDMFOAuthConfigParams", "PARAM_NAME"), paramName,
					QueryConstants.EQUAL));
			DataObject dO = CommonUtil.getPersistence().get("IDMFOAuthConfigParams", crit);
			if (!dO.isEmpty()) {
				JSONArray callbackUris = new JSONArray();
				int key = 1;
				Iterator it = dO.getRows("IDMFOAuthConfigParams");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					JSONObject urlObj = new JSONObject();
					urlObj.put("URL", (String) row.get("PARAM_VALUE"));
					// ORDER is the position in the returned rows, starting at 1, and is not a
					// stored column; two rows become ORDER 1 and 2.
					urlObj.put("ORDER", key++);

					callbackUris.put(urlObj);
				}
				// Any existing value under paramName is overwritten.
				oauthConfigProps.put(paramName, callbackUris);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at getCallbackURI :: ", e);
		}
	}

	/**
	 * Links every scope flagged IS_DEFAULT to the app config. It runs only on first insert from
	 * addOrUpdateOauthConfigProps.
	 */
	public static void addDefaultScopeMapping(Long appConfigId) {
		try {
			// Matching is on IS_DEFAULT equal to true only.
			DataObject dataObject = CommonUtil.getPersistence().get("IDMFOAuthScopes", new Criteria(Column.getColumn("IDMFOAuthScopes", "IS_DEFAULT"), true, QueryConstants.EQUAL));
			if (dataObject.containsTable("IDMFOAuthScopes")) {
				DataObject scopeDO = new WritableDataObject();
				Iterator<Row> rows = dataObject.getRows("IDMFOAuthScopes");
				while (rows.hasNext()) {
					Row scopeRow = rows.next();
					Row appScopeMapping = new Row("IDMFOAuthAppVsScope");
					appScopeMapping.set("SCOPE_ID", scopeRow.get("SCOPE_ID"));
					appScopeMapping.set("APP_CONFIG_ID", appConfigId);
					scopeDO.addRow(appScopeMapping);
				}
				CommonUtil.getPersistence().add(scopeDO);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at addDefaultScopeMapping :: ", e);
		}
	}

	/**
	 * Deletes every row of the named parameter for the config; it is the first step of
	 * addCallbackURI.
	 */
	public static void deleteOAuthConfigParams(Long appConfigId, String paramName) {
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFOAuthConfigParams", "APP_CONFIG_ID"), appConfigId,
					QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("IDMFOAuthConfigParams", "PARAM_NAME"), paramName,
					QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(crit);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error Occurred at deleteOAuthConfigParams :: ", e);
		}
	}

	/**
	 * True when any app config with the given enabled state, limited to configId when that is not
	 * null, has every bit of the OAuth SSO module flag in MODULES. For example, (null, true) is
	 * true if any enabled app has OAuth SSO. A null MODULES value fails when unboxed and yields
	 * false.
	 */
	public static Boolean isOAuthSSOConfiguredForApp(Long configId, Boolean enabledStatus) {
		try {
			Criteria c = new Criteria(Column.getColumn("IDMFAppConfig", "IS_ENABLED"), enabledStatus,
					QueryConstants.EQUAL);
			// A null configId widens the check to all app configs.
			if (configId != null) {
				c = c.and(new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), configId,
						QueryConstants.EQUAL));
			}
			DataObject dO = CommonUtil.getPersistence().get("IDMFAppConfig", c);
			if (!dO.isEmpty()) {
				Iterator<Row> rowIterator = dO.getRows("IDMFAppConfig");
				while (rowIterator.hasNext()) {
					Row row = rowIterator.next();
					Long enabledModulesBit = (Long) row.get("MODULES");
					// Returns on the first match, so the remaining rows are not inspected.
					if ((enabledModulesBit & IDMAppHandler.OAUTH_SSO_MODULE_FLAG) == IDMAppHandler.OAUTH_SSO_MODULE_FLAG) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "", e);
		}
		return false;
	}

	/**
	 * Exact string match against a stored value, with no normalization: a trailing slash or
	 * different case means no match. Errors yield false.
	 */
	public static Boolean isValidCallbackURI(Long appConfigId, String paramName, String callbcakUri) {
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFOAuthConfigParams", "APP_CONFIG_ID"), appConfigId,
					QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("IDMFOAuthConfigParams", "PARAM_NAME"), paramName,
					QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("IDMFOAuthConfigParams", "PARAM_VALUE"), callbcakUri,
					QueryConstants.EQUAL));
			DataObject dO = CommonUtil.getPersistence().get("IDMFOAuthConfigParams", crit);
			return !dO.isEmpty();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error Occurred at isValidCallbackURI :: ", e);
		}
		return false;
	}

	/**
	 * True only when the client id belongs to exactly this config id.
	 */
	public static Boolean isValidClientId(String clientId, Long configId) {
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFOAuthConfigProps", "CLIENT_ID"), clientId,
					QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("IDMFOAuthConfigProps", "APP_CONFIG_ID"), configId,
					QueryConstants.EQUAL));
			DataObject dO = CommonUtil.getPersistence().get("IDMFOAuthConfigProps", crit);
			return !dO.isEmpty();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error Occurred at  :: ", e);
		}
		return false;
	}
	
	/**
	 * True when the client id exists under any config.
	 */
	public static Boolean isValidClientId(String clientId) {
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFOAuthConfigProps", "CLIENT_ID"), clientId,QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("IDMFOAuthConfigProps", crit);
			return !dO.isEmpty();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error Occurred at  :: ", e);
		}
		return false;
	}

	/**
	 * Errors from the module check are logged and reported as false.
	 */
	public static Boolean isOauthAppEnabled(Long appConfigId) {
		try {
			return IDMAppHandler.isAppEnabledForModule(appConfigId, IDMAppHandler.OAUTH_SSO_MODULE_FLAG);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error Occurred at isOauthAppEnabled :: ", e);
		}
		return false;
	}
	
	/**
	 * The criteria cover columns of all three listed tables: the config must be enabled, have a
	 * MODULES parameter and carry the given OAuth identifier. MODULES is stored as text and parsed
	 * as a long, so a non-numeric value throws and gives false.
	 */
	public static Boolean isValidToOAuthLogin(String configIdentifier) {
		try {
			Criteria appsCriteria = new Criteria(Column.getColumn("IDMFAppConfig", "IS_ENABLED"),true, QueryConstants.EQUAL);
			// Only the MODULES parameter rows are examined, since the module bits live in their
			// PARAM_VALUE.
			appsCriteria = appsCriteria.and(new Criteria(Column.getColumn("IDMFAppConfigParams", "PARAM_NAME"), "MODULES",QueryConstants.EQUAL));	
			appsCriteria = appsCriteria.and(new Criteria(Column.getColumn("IDMFOAuthConfigProps", "OAUTH_CONFIG_IDENTIFIER"), configIdentifier,QueryConstants.EQUAL));
			List<String> appsTableList = new ArrayList<String>();
			appsTableList.add("IDMFAppConfig");
			appsTableList.add("IDMFAppConfigParams");
			appsTableList.add("IDMFOAuthConfigProps");
			DataObject appsDO = CommonUtil.getPersistence().get(appsTableList, appsCriteria);
			if (appsDO.containsTable("IDMFAppConfigParams")) {
				Iterator<Row> appsRowIterator = appsDO.getRows("IDMFAppConfigParams");
				while (appsRowIterator.hasNext()) {
					Row appsRow = appsRowIterator.next();
					// A null PARAM_VALUE throws here, and the method returns false.
					Long suppModuleBit = Long.parseLong((String) appsRow.get("PARAM_VALUE"));
					if ((suppModuleBit & IDMAppHandler.OAUTH_SSO_MODULE_FLAG) == IDMAppHandler.OAUTH_SSO_MODULE_FLAG) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Error occurred while checking SSO module is enabled or not for an application :: "+ e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Turns a list of bit values into one mask by adding them, which assumes distinct single bits:
	 * ["1","4"] gives 5, but ["2","2"] gives 4. On a parse failure the sum reached so far is
	 * returned.
	 */
	public static Long getImplicitConfigBitValue(Object grantTypes) {
		Long implicitConfigBitValue = 0l;
		try {
			// toString lets both a JSONArray and its JSON text be accepted.
			JSONArray implicitConfigBitArray = new JSONArray(grantTypes.toString());
			for (int i = 0; i < implicitConfigBitArray.length(); i++) {
				Long implicitBit = implicitConfigBitArray.getLong(i);
				// getLong also accepts numeric strings, so ["1","2"] and [1,2] give the same mask.
				implicitConfigBitValue = implicitConfigBitValue + implicitBit;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error Occurred at getImplicitConfigBitValue :: ", e);
		}
		return implicitConfigBitValue;
	}

	/**
	 * Same additive rule as getImplicitConfigBitValue, used for the client authentication mask.
	 */
	public static Long getTokenAuthMethodBitValue(Object authMethods) {
		Long tokenAuthMethodBitValue = 0l;
		try {
			JSONArray authMethodArray = new JSONArray(authMethods.toString());
			for (int i = 0; i < authMethodArray.length(); i++) {
				Long tokenAuthMethodBit = authMethodArray.getLong(i);
				tokenAuthMethodBitValue = tokenAuthMethodBitValue + tokenAuthMethodBit;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error Occurred at getTokenAuthMethodBitValue :: ", e);
		}
		return tokenAuthMethodBitValue;
	}

	/**
	 * Unlike the two helpers above, this one needs an actual JSONArray of numeric strings. A
	 * String argument fails the cast and returns 0, and a non-string entry fails its cast, leaving
	 * the partial sum.
	 */
	public static Long getOAuthScopeBitValue(Object scopes) {
		Long scopeBitValue = 0l;
		try {
			if (IDMAppsAPI.isJSONValid(scopes.toString())) {
				// The validity test runs on the text form, but the cast still needs the object
				// itself to be a JSONArray.
				JSONArray scopeArray = (JSONArray) scopes;
				for (int i = 0; i < scopeArray.length(); i++) {
					String scopeBitValueStr = (String) scopeArray.get(i);
					scopeBitValue = scopeBitValue + Integer.parseInt(scopeBitValueStr);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error Occurred at getOAuthScopeBitValue :: ", e);
		}
		return scopeBitValue;
	}

	/**
	 * Inverse of getImplicitConfigBitValue: each known grant bit fully contained in the mask is
	 * added as a decimal string. If the known bits were 1, 2 and 4, a mask of 5 would give
	 * ["1","4"]. A null mask throws and null is returned.
	 */
	public static JSONArray getOAUTHGrantTypeArray(Long implicitConfigBit) {
		try {
			JSONArray implicitConfigBitArray = new JSONArray();
			Long[] grantTypeBits = IDMOAuthConstants.OAUTH_TOKEN_GRANT_TYPE_BITS;
			for (Long grantTypeBit : grantTypeBits) {
				if ((implicitConfigBit & grantTypeBit) == grantTypeBit) {
					implicitConfigBitArray.put(String.valueOf(grantTypeBit));
				}
			}
			return implicitConfigBitArray;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error Occurred at getOAUTHGrantTypeArray :: ", e);
		}
		return null;
	}

	/**
	 * Same decoding against the client auth mode bits; output order follows the constant array,
	 * not the mask.
	 */
	public static JSONArray getOAUTHAuthMethodArray(Long tokenAuthMethodBit) {
		try {
			JSONArray authMethodArray = new JSONArray();
			Long[] authModeBits = IDMOAuthConstants.OAUTH_CLIENT_AUTH_MODE_BITS;
			for (Long authModeBit : authModeBits) {
				if ((tokenAuthMethodBit & authModeBit) == authModeBit) {
					authMethodArray.put(String.valueOf(authModeBit));
				}
			}
			return authMethodArray;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error Occurred at getOAUTHAuthMethodArray :: ", e);
		}
		return null;
	}

	/**
	 * Builds a space-separated scope string from the mask. Only profile has no trailing space, so
	 * openid plus email gives "openid email " and a mask of 0 gives "".
	 */
	public static String getDefaultOAuthScopeList(Long scopeBit) {
		String scopesList = "";

		try {
			if ((scopeBit & IDMOAuthConstants.ScopeBits.OPENID) == IDMOAuthConstants.ScopeBits.OPENID) {
				scopesList = scopesList + "openid ";
			}
			if ((scopeBit & IDMOAuthConstants.ScopeBits.EMAIL) == IDMOAuthConstants.ScopeBits.EMAIL) {
				scopesList = scopesList + "email ";
			}
			if ((scopeBit & IDMOAuthConstants.ScopeBits.PROFILE) == IDMOAuthConstants.ScopeBits.PROFILE) {
				// The order is fixed as openid, email, profile, whichever bits are set.
				scopesList = scopesList + "profile";
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error Occurred   at getOAuthScopeList :: ", e);
		}
		return scopesList;
	}

	/**
	 * Loads the buffer row by AUTHORIZATION_ID, copies all of its columns and lifts four entries
	 * out of its stored REQUEST_PARAMS JSON. Returns an empty object when no row exists.
	 */
	public static JSONObject getOauthRequestDetails(Long authorizationId) {
		JSONObject requestDetails = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("IDMFOAuthAuthorizationReqBuffer",
					new Criteria(new Column("IDMFOAuthAuthorizationReqBuffer", "AUTHORIZATION_ID"), authorizationId,
							QueryConstants.EQUAL));
			if (dataObject.containsTable("IDMFOAuthAuthorizationReqBuffer")) {
				Row r = dataObject.getFirstRow("IDMFOAuthAuthorizationReqBuffer");
				// The row is written into the existing requestDetails object, which is why that
				// object is passed in.
				requestDetails = DBUtil.getRowAsJSON(r, requestDetails);
				JSONObject requestParams = new JSONObject(requestDetails.getString("REQUEST_PARAMS"));
				if (requestParams.has("scope")) {
					requestDetails.put("SCOPE", requestParams.getString("scope"));
				}
				if (requestParams.has("response_type")) {
					requestDetails.put("RESPONSE_TYPE", requestParams.getString("response_type"));
				}
				if (requestParams.has("redirect_uri")) {
					requestDetails.put("REDIRECT_URI", requestParams.getString("redirect_uri"));
				}
				// nonce keeps its lower-case key, unlike the other three lifted entries.
				if (requestParams.has("nonce")) {
					requestDetails.put("nonce", requestParams.getString("nonce"));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at getOauthRequestDetails :: ", e);
		}
		return requestDetails;
	}

	/**
	 * All claim work is done by the applications implementation; on error an empty object is
	 * returned.
	 */
	public static JSONObject getUserClaims(Long userId, Long appConfigId, JSONObject requestedClaims,
			JSONObject appAttributeList) {
		JSONObject userInfo = new JSONObject();
		try {
			IDMAPIFactory.getInstance();

		userInfo = IDMAPIFactory.getIdmApplicationsImpl().getOauthUserInfo(userId, appConfigId, requestedClaims, appAttributeList);	
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at getUserClaims :: ", e);
		}
		return userInfo;
	}
	
	// FOR PRIVATE KEY JWT ------>

	public static void addClientTokenEndpointKeys(String publicKey, String kid,String clientId, Long appConfigId) {
		// Deletes every key row for the client id, under any config, then inserts one row.
		// CREATED_TIME and MODIFIED_TIME both get the current milliseconds, so a replacement
		// resets CREATED_TIME.
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFOAuthClientTokenEndpointKeys", "CLIENT_ID"), clientId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(crit);
			DataObject dataObject = new WritableDataObject();
			Row r = new Row("IDMFOAuthClientTokenEndpointKeys");
			r.set("APP_CONFIG_ID", appConfigId);
			r.set("CLIENT_ID", clientId);
			r.set("PUBLIC_KEY", publicKey);
			r.set("KID", kid);
			r.set("CREATED_TIME", System.currentTimeMillis());
			r.set("MODIFIED_TIME", System.currentTimeMillis());
			dataObject.addRow(r);
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at addClientTokenEndpointKeys ::", e);
		}
	}
	
	/**
	 * Stores an authorize request under a new random UUID, which is returned as the request id.
	 * The config identifier comes from the path, and parameters are parsed from the raw query
	 * string. Any failure, such as a null query string, a too-short path or an unknown identifier,
	 * returns null and stores nothing.
	 */
	public static String addAuthorizationReqBuffer(HttpServletRequest request, Long auditId) {
		try {

			String oauthUniqueID = UUID.randomUUID().toString();
			String requestUrlPath = request.getPathInfo();
			// Drops the leading slash, so "/abc/authorize" becomes "abc/authorize".
			requestUrlPath = requestUrlPath.substring(1, requestUrlPath.length());
			String[] urlPathList = requestUrlPath.split("/");
			int urlPathListLength = urlPathList.length;
			// The identifier is the second-to-last segment: "abc/authorize" splits into
			// ["abc","authorize"], giving "abc". A path with one segment throws.
			String configIdentifier = urlPathList[urlPathListLength - 2];
			String queryString = request.getQueryString();
			JSONObject requestParams = new JSONObject();
			// Keys are not URL-decoded; values are decoded as UTF-8.
			String[] params = queryString.split("&");
			for (String param : params) {
				String[] keypairs = param.split("=");
				// Only the first '=' splits a pair: "scope=" splits into ["scope"] and is dropped,
				// and "a=b=c" keeps only "b" as the value of a.
				if (keypairs.length>1) {
					requestParams.put(keypairs[0], URLDecoder.decode(keypairs[1], "UTF-8"));
				}
			}
			JSONObject appConfigDetails = getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", configIdentifier);
			// A missing or empty scope is replaced by the app's default scope string, for example
			// "openid email " when those bits are set.
			if (requestParams.optString("scope", "").equals("")) {
				requestParams.put("scope",
						getDefaultOAuthScopeList(Long.valueOf(appConfigDetails.getLong("SCOPE"))));
			}
			// The audit id is kept inside the stored parameter JSON, not in its own column, and
			// comes back as a top-level key from getOAuthRequestParams.
			requestParams.put("AUDIT_ID", auditId);
			DataObject authBufferDO = new WritableDataObject();
			Row authBufferRow = new Row("IDMFOAuthAuthorizationReqBuffer");
			authBufferRow.set("OAUTH_REQ_ID", oauthUniqueID);
			// getLong throws when the identifier matched no settings row, so an unknown identifier
			// always ends in null.
			authBufferRow.set("APP_CONFIG_ID", appConfigDetails.getLong("APP_CONFIG_ID"));
			authBufferRow.set("REQUEST_PARAMS", requestParams.toString());
			authBufferDO.addRow(authBufferRow);
			CommonUtil.getPersistence().add(authBufferDO);
			// This id is the key that getOAuthRequestParams, validateOAuthRequest and
			// updateAuthorizationReqBuffer look up.
			return oauthUniqueID;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns the buffer row's columns merged with its parsed REQUEST_PARAMS, so entries such as
	 * scope and AUDIT_ID appear at the top level. Returns null when no row exists or on error.
	 */
	public static JSONObject getOAuthRequestParams(String oauthRequestId) {
		try {
			DataObject authBufferDO = CommonUtil.getPersistence().get("IDMFOAuthAuthorizationReqBuffer",new Criteria(new Column("IDMFOAuthAuthorizationReqBuffer", "OAUTH_REQ_ID"),
							oauthRequestId, QueryConstants.EQUAL));
			if (authBufferDO.containsTable("IDMFOAuthAuthorizationReqBuffer")) {
				Row authBufferRow = authBufferDO.getFirstRow("IDMFOAuthAuthorizationReqBuffer");
				JSONObject requestParams = DBUtil.getRowAsJSON(authBufferRow);
				// REQUEST_PARAMS must hold valid JSON text, as addAuthorizationReqBuffer stores
				// it.
				return JSONUtil.appendJSON(requestParams,new JSONObject(requestParams.getString("REQUEST_PARAMS")));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * One-shot check: returns the stored STATUS, and when it was true flips it to false, so a
	 * second call with the same id returns false. An unknown id, or a null STATUS that fails
	 * unboxing, yields false.
	 */
	public static boolean validateOAuthRequest(String oauthRequestId) {
		boolean isValidRequest = false;
		try {
			Criteria criteria = new Criteria(new Column("IDMFOAuthAuthorizationReqBuffer", "OAUTH_REQ_ID"),oauthRequestId, QueryConstants.EQUAL);
			DataObject authBufferDO = CommonUtil.getPersistence().get("IDMFOAuthAuthorizationReqBuffer", criteria);
			if (authBufferDO.containsTable("IDMFOAuthAuthorizationReqBuffer")) {
				Row authBufferRow = authBufferDO.getFirstRow("IDMFOAuthAuthorizationReqBuffer");
				// A row whose STATUS is already false is left untouched.
				isValidRequest = (Boolean) authBufferRow.get("STATUS");
				// Only a request that was still valid is marked used.
				if (isValidRequest) {
					authBufferRow.set("STATUS", false);
					authBufferDO.updateRow(authBufferRow);
					CommonUtil.getPersistence().update(authBufferDO);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return isValidRequest;
	}

	/**
	 * Records the logged-in user on a buffered request. optLong yields 0 when LOGIN_ID or
	 * ENTITY_ID is absent, and the authentication type is always "pwd".
	 */
	public static void updateAuthorizationReqBuffer(HttpServletRequest request, String oauthRequestId) {
		try {
			Criteria criteria = new Criteria(new Column("IDMFOAuthAuthorizationReqBuffer", "OAUTH_REQ_ID"),
					oauthRequestId, QueryConstants.EQUAL);
			DataObject authBufferDO = CommonUtil.getPersistence().get("IDMFOAuthAuthorizationReqBuffer", criteria);
			if (authBufferDO.containsTable("IDMFOAuthAuthorizationReqBuffer")) {
				JSONObject userDetails = IDMAPIFactory.getIdmApplicationsImpl().getUserLoginDetails(request);
				Row authBufferRow = authBufferDO.getFirstRow("IDMFOAuthAuthorizationReqBuffer");
				// The user id is taken from LOGIN_ID in the login details.
				authBufferRow.set("USER_ID", userDetails.optLong("LOGIN_ID"));
				authBufferRow.set("ENTITY_ID", userDetails.optLong("ENTITY_ID"));
				authBufferRow.set("AUTHENTICATED_TYPE", "pwd");
				// This time is in whole seconds, unlike the millisecond timestamps elsewhere in
				// this class.
				authBufferRow.set("AUTHENTICATED_TIME", System.currentTimeMillis() / 1000);
				authBufferDO.updateRow(authBufferRow);
				CommonUtil.getPersistence().update(authBufferDO);
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}

	}

	/**
	 * Inserts a buffer row from already-known details, without an OAUTH_REQ_ID. get throws if any
	 * of the six keys is absent, in which case null is returned and nothing is stored.
	 */
	public static Long addAuthorizationReqBuffer(JSONObject requestDetails) {
		try {

			DataObject authDO = new WritableDataObject();
			Row authRow = new Row("IDMFOAuthAuthorizationReqBuffer");
			authRow.set("REQUEST_PARAMS", requestDetails.get("REQUEST_PARAMS"));
			authRow.set("APP_CONFIG_ID", requestDetails.get("APP_CONFIG_ID"));
			authRow.set("USER_ID", requestDetails.get("USER_ID"));
			authRow.set("ENTITY_ID", requestDetails.get("ENTITY_ID"));
			authRow.set("AUTHENTICATED_TIME", requestDetails.get("AUTHENTICATED_TIME"));
			authRow.set("AUTHENTICATED_TYPE", requestDetails.get("AUTHENTICATED_TYPE"));
			authDO.addRow(authRow);
			CommonUtil.getPersistence().add(authDO);
			// Read after the add, so the id is whatever the add placed in the row;
			// getOauthRequestDetails looks rows up by this value.
			return (Long) authRow.get("AUTHORIZATION_ID");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Writes one audit row for a completed OAuth endpoint call. Path info is split by
	 * IDMOAuthRequestHandler, and nothing is recorded for the "common" identifier.
	 */
	public static void auditOAuthRequest(HttpServletRequest request, JSONObject resultObj) {
		try {
			I18N.getInstance().getBundle();
			String requestUrlPath = request.getPathInfo();
			JSONObject urlPaths = IDMOAuthRequestHandler.getURLPaths(requestUrlPath);
			String operationType = urlPaths.optString("OAUTH_ACTION");
			String configIdentifier = urlPaths.optString("CONFIG_IDENTIFIER");
			JSONObject auditDetails = new JSONObject();
			// Any case of "common" skips the audit entirely.
			if(!configIdentifier.equalsIgnoreCase("common")) {
				JSONObject oauthAppConfigDetails = IDMOAuthHandler.getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER",configIdentifier);
				Long appConfigId = oauthAppConfigDetails.getLong("APP_CONFIG_ID");
				auditDetails.put("APP_CONFIG_ID", appConfigId);
				auditDetails.put("APPLICATION_NAME", IDMAppHandler.getAppConfigProperty(appConfigId, "APPLICATION_NAME"));
				auditDetails.put("OPERATION_TYPE", operationType.toLowerCase());
				// Success means the result has no "error" key. When it has one, error must be an
				// object with error_description, or the whole audit is abandoned.
				auditDetails.put("STATUS", !resultObj.has("error"));
				if (resultObj.has("error")) {
					auditDetails.put("FAILURE_REASON", resultObj.getJSONObject("error").getString("error_description"));
				}
				// Token calls also record the client auth method label and grant_type, keyed by
				// message keys.
				if(operationType.equalsIgnoreCase("token")) {
					JSONObject requestDetails = new JSONObject();
					int clientAuthType = IDMOAuthRequestHandler.getAuthMethodType(request);
					// The labels are checked in this order: CLIENT_SECRET_POST, CLIENT_SECRET_JWT
					// (whose label covers both JWT kinds), CLIENT_SECRET_BASIC, and any other
					// value falls back to the PKCE label.
					String clientAuthMethod = clientAuthType == IDMOAuthConstants.TokenClientAuthType.CLIENT_SECRET_POST
							? "Client Secret Post"
							: (clientAuthType == IDMOAuthConstants.TokenClientAuthType.CLIENT_SECRET_JWT)
									? "Client Secret JWT / Private Key JWT"
									: (clientAuthType == IDMOAuthConstants.TokenClientAuthType.CLIENT_SECRET_BASIC)
											? "Client Secret Basic"
											: "PKCE Code Challenge";
					requestDetails.put("idmf.idmapps.sso.oauth.titile.client_authentication_method",
							clientAuthMethod);
					String grantType = request.getParameter("grant_type");
					requestDetails.put("idmf.idmapps.sso.oauth.titile.grant_type", grantType);
					auditDetails.put("REQUEST_DETAILS", requestDetails.toString());
				}
				try {
					Long userId = IDMOAuthRequestHandler.getOAuthRequestUser(request,operationType);
					// -1 means no user could be tied to the request, so the user fields are left
					// out.
					if(userId != -1l) {
						auditDetails.put("USER_ID",userId);
						auditDetails.put("USERNAME",ObjectFactory.getInstance().getUserAdapter().getUserDisplayName(userId));
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE,
							"Error while geting user details for oauth audit :: ", e);
					// A failure while resolving the user stops the audit here, so no audit row is
					// written for this call.
					return;
				}
				auditDetails.put("CLIENT_DETAILS", CommonUtil.getClientDetails(request).toString());
				addOAuthAuditRow(auditDetails);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at auditOAuthRequest :: ", e);
		}
	}

	/**
	 * Writes the first audit row of an authorize request with STATUS false and returns its
	 * AUDIT_ID. updateOAuthAuthorizationAudit and addAppAccessAudit later look the row up by that
	 * id. Returns null on failure, for example an unknown identifier.
	 */
	public static Long auditOAuthAuthorizationRequest(HttpServletRequest request) {
		try {
			String requestUrlPath = request.getPathInfo();
			requestUrlPath = requestUrlPath.substring(1, requestUrlPath.length());
			String[] urlPathList = requestUrlPath.split("/");
			int urlPathListLength = urlPathList.length;
			// The operation is the last path segment and the identifier the one before it, the
			// same split addAuthorizationReqBuffer uses.
			String operationType = urlPathList[urlPathListLength - 1];
			String configIdentifier = urlPathList[urlPathListLength - 2];

			JSONObject oauthAppConfigDetails = IDMOAuthHandler.getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER",
					configIdentifier);
			Long appConfigId = oauthAppConfigDetails.getLong("APP_CONFIG_ID");

			JSONObject auditDetails = new JSONObject();
			auditDetails.put("APP_CONFIG_ID", appConfigId);
			// Upper-cased here, while auditOAuthRequest lower-cases its operation type.
			auditDetails.put("OPERATION_TYPE", operationType.toUpperCase());
			// Starts as a failure until the flow reports its outcome.
			auditDetails.put("STATUS", false);
			Enumeration<String> enumeration = request.getParameterNames();
			JSONObject requestParams = new JSONObject();
			while (enumeration.hasMoreElements()) {
				String parameterName = enumeration.nextElement();
				requestParams.put(parameterName, request.getParameter(parameterName));
			}
			// Only the required authorize parameters are recorded; getParameter gives the first
			// value of a repeated parameter.
			String[] requiredParameters = IDMOAuthConstants.AUTHORIZE_ENDPOINT_REQUIRED_PARAMS;
			JSONObject requestDetails = new JSONObject();
			for (String paramName : requiredParameters) {
				if (requestParams.has(paramName)) {
					requestDetails.put(paramName, requestParams.getString(paramName));
				}
			}
			auditDetails.put("REQUEST_DETAILS", requestDetails.toString());
			auditDetails.put("CLIENT_DETAILS", CommonUtil.getClientDetails(request).toString());

			return addOAuthAuditRow(auditDetails);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at auditOAuthAuthorizationRequest :: ", e);
		}
		return null;
	}

	/**
	 * Every key of auditDetails is written to the column of the same name, so keys must match the
	 * audit table's columns. A TIMESTAMP key in the details overrides the current time set first.
	 */
	public static Long addOAuthAuditRow(JSONObject auditDetails) {
		try {
			DataObject auditDO = new WritableDataObject();
			Row auditRow = new Row("IDMFOAuthRequestAudit");
			auditRow.set("TIMESTAMP", System.currentTimeMillis());
			Iterator<String> auditParams = auditDetails.keys();
			while (auditParams.hasNext()) {
				String auditParam = auditParams.next();
				// An unknown column name throws, and null is returned with no row added.
				auditRow.set(auditParam, auditDetails.get(auditParam));
			}
			auditDO.addRow(auditRow);
			CommonUtil.getPersistence().add(auditDO);
			// Read after the add, so it returns whatever id the add placed in the row.
			return (Long) auditRow.get("AUDIT_ID");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at addOAuthAuditRow :: ", e);
		}
		return null;
	}

	/**
	 * Sets the final outcome and user on an existing audit row; an unknown id changes nothing. It
	 * always returns null.
	 */
	public static Long updateOAuthAuthorizationAudit(Boolean status, Long userId, String errorMsg, Long auditId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("IDMFOAuthRequestAudit",
					new Criteria(Column.getColumn("IDMFOAuthRequestAudit", "AUDIT_ID"), auditId, QueryConstants.EQUAL));
			if (dataObject.containsTable("IDMFOAuthRequestAudit")) {
				Row auditRow = dataObject.getFirstRow("IDMFOAuthRequestAudit");
				// A null status fails when unboxed; the exception is caught and nothing is
				// updated.
				if (!status) {
					auditRow.set("FAILURE_REASON", errorMsg);
				}
				auditRow.set("STATUS", status);
				auditRow.set("USER_ID", userId);
				// The logon name is empty when the user details have none.
				auditRow.set("USERNAME",
						IDMAPIFactory.getIdmApplicationsImpl().getUserDetails(userId).optString("LOGON_NAME"));
				dataObject.updateRow(auditRow);
				CommonUtil.getPersistence().update(dataObject);
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at updateOAuthAuthorizationAudit :: ", e);
		}
		// The return value carries no information; the method only updates.
		return null;
	}

	/**
	 * Copies an existing audit row into an application access record for the logged-in user, with
	 * fixed module values and IS_IDP_INITIATED false. It always returns null.
	 */
	public static Long addAppAccessAudit(HttpServletRequest request, Long auditId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("IDMFOAuthRequestAudit",
					new Criteria(Column.getColumn("IDMFOAuthRequestAudit", "AUDIT_ID"), auditId, QueryConstants.EQUAL));
			if (dataObject.containsTable("IDMFOAuthRequestAudit")) {
				Row auditRow = dataObject.getFirstRow("IDMFOAuthRequestAudit");
				JSONObject auditObj = DBUtil.getRowAsJSON(auditRow);
				JSONObject userDetails = IDMAPIFactory.getIdmApplicationsImpl().getUserLoginDetails(request);
				JSONObject auditParams = new JSONObject();
				auditParams.put("APP_CONFIG_ID", auditObj.get("APP_CONFIG_ID"));
				auditParams.put("USER_ID", userDetails.optLong("LOGIN_ID"));
				auditParams.put("USER_NAME", userDetails.optString("USERNAME"));
				auditParams.put("TIMESTAMP", System.currentTimeMillis());
				auditParams.put("ACCESS_STATUS", auditObj.get("STATUS"));
				auditParams.put("REMARKS", auditObj.opt("FAILURE_REASON"));
				auditParams.put("CLIENT_DETAILS", auditObj.opt("CLIENT_DETAILS"));
				// Fixed to false because this record comes from the OAuth authorize flow.
				auditParams.put("IS_IDP_INITIATED", false);
				auditParams.put("MODULE", "idmf.iamapps.module.sso.oauth");
				auditParams.put("MODULE_NAME", "OAUTH_SSO");
				auditParams.put("APPLICATION_NAME",
						IDMAppConfigurationHandler.getAppConfigDetails(auditObj.optLong("APP_CONFIG_ID"))
								.optString("APPLICATION_NAME"));
				IDMAPIFactory.getIdmApplicationsImpl().auditApplicationAccess(request, auditParams);
				
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while adding OAuth authorization audit entry :: "+ e.getMessage(), e);
		}
		// Callers get no result; failures are only logged.
		return null;
	}

	/**
	 * Maps requested scope names to claims for one app and directory type in three steps. It
	 * resolves the names to scope ids, keeps those mapped to this app, then loads their claims.
	 * Each claim name maps to an attribute name, taken from the app's own claim mapping when one
	 * exists, else from the claim's default attribute. If two scopes share a claim name, the later
	 * row overwrites the earlier.
	 */
	public static JSONObject getScopeClaims(Long appConfigId, Long dirTypeId, String[] scopes) {
		JSONObject claims = new JSONObject();
		try {
			List<Long> scopeIds = new ArrayList<Long>();
			Criteria scopeCrit = new Criteria(Column.getColumn("IDMFOAuthScopes", "SCOPE_NAME"), scopes,
					QueryConstants.IN);
			DataObject scopeDO = CommonUtil.getPersistence().get("IDMFOAuthScopes", scopeCrit);
			if (scopeDO.containsTable("IDMFOAuthScopes")) {
				Iterator<Row> itr = scopeDO.getRows("IDMFOAuthScopes");
				while (itr.hasNext()) {
					Row scopeRow = itr.next();
					scopeIds.add((Long) scopeRow.get("SCOPE_ID"));
				}
			}
			List<Long> enabledScopes = new ArrayList<Long>();
			// Scopes that are not linked to this app are dropped here, even when they were
			// requested.
			Criteria appCrit = new Criteria(Column.getColumn("IDMFOAuthAppVsScope", "SCOPE_ID"), scopeIds.toArray(),
					QueryConstants.IN);
			appCrit = appCrit.and(new Criteria(Column.getColumn("IDMFOAuthAppVsScope", "APP_CONFIG_ID"), appConfigId,
					QueryConstants.EQUAL));
			DataObject appDO = CommonUtil.getPersistence().get("IDMFOAuthAppVsScope", appCrit);
			if (appDO.containsTable("IDMFOAuthAppVsScope")) {
				Iterator<Row> itr = appDO.getRows("IDMFOAuthAppVsScope");
				while (itr.hasNext()) {
					Row appRow = itr.next();
					enabledScopes.add((Long) appRow.get("SCOPE_ID"));
				}
			}

			// The left join fetches claim columns for each scope-claim link; only claim columns
			// are selected and read.
			SelectQuery scopeQuery = new SelectQueryImpl(Table.getTable("IDMFOAuthScopeVsClaim"));
			Join scopeJoin = new Join("IDMFOAuthScopeVsClaim", "IDMFOAuthClaims", new String[] { "CLAIM_ID" },
					new String[] { "CLAIM_ID" }, Join.LEFT_JOIN);
			scopeQuery.addJoin(scopeJoin);
			scopeQuery.addSelectColumn(Column.getColumn("IDMFOAuthClaims", "*"));
			Criteria crit = new Criteria(Column.getColumn("IDMFOAuthScopeVsClaim", "SCOPE_ID"),
					enabledScopes.toArray(), QueryConstants.IN);
			crit = crit.and(new Criteria(Column.getColumn("IDMFOAuthClaims", "DIRECTORY_TYPE_ID"), dirTypeId,
					QueryConstants.EQUAL));
			scopeQuery.setCriteria(crit);
			DataObject scopeMappingDO = CommonUtil.getPersistence().get(scopeQuery);
			// Rows come from the claims table in the joined result, filtered to the directory
			// type.
			Iterator<Row> rows = scopeMappingDO.getRows("IDMFOAuthClaims");
			while (rows.hasNext()) {
				Row claim = rows.next();
				Criteria claimCrit = new Criteria(Column.getColumn("IDMFOAuthClaimAttributeMapping", "CLAIM_ID"),
						(Long) claim.get("CLAIM_ID"), QueryConstants.EQUAL);
				claimCrit = claimCrit.and(new Criteria(
						Column.getColumn("IDMFOAuthClaimAttributeMapping", "APP_CONFIG_ID"), appConfigId,
						QueryConstants.EQUAL));
				claimCrit = claimCrit.and(new Criteria(
						Column.getColumn("IDMFOAuthClaimAttributeMapping", "DIRECTORY_TYPE_ID"), dirTypeId,
						QueryConstants.EQUAL));
				DataObject claimAttrDO = CommonUtil.getPersistence().get("IDMFOAuthClaimAttributeMapping", claimCrit);
				// One extra query per claim checks for an app-specific attribute mapping.
				if (claimAttrDO.containsTable("IDMFOAuthClaimAttributeMapping")) {
					Row claimRow = claimAttrDO.getFirstRow("IDMFOAuthClaimAttributeMapping");
					Long attributeID = (Long) claimRow.get("ATTRIBUTE_ID");
					JSONObject attributeDetails = IDMAttributeHandler.getAttributeProps(dirTypeId,attributeID);
					claims.put(claim.get("CLAIM_NAME").toString(),attributeDetails.getString("ATTRIBUTE_NAME"));
				} else {
					JSONObject attributeDetails = IDMAttributeHandler.getAttributeProps(dirTypeId,(Long) claim.get("ATTRIBUTE_ID"));
					claims.put(claim.get("CLAIM_NAME").toString(), attributeDetails.getString("ATTRIBUTE_NAME"));
				}
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at getScopeClaims :: ", e);
		}
		return claims;
	}

	/**
	 * Returns the first claim id with this name for the directory type, or null when there is none
	 * or on error.
	 */
	public static Long getClaimID(Long dirId, String claimName) {
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFOAuthClaims", "CLAIM_NAME"), claimName,
					QueryConstants.EQUAL);
			DataObject attributesDO = CommonUtil.getPersistence().get("IDMFOAuthClaims",
					crit.and(new Criteria(Column.getColumn("IDMFOAuthClaims", "DIRECTORY_TYPE_ID"), dirId,QueryConstants.EQUAL)));
			
			if (attributesDO.containsTable("IDMFOAuthClaims")) {
				Row r = attributesDO.getFirstRow("IDMFOAuthClaims");
				return (Long) r.get("CLAIM_ID");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return null;
	}

	/**
	 * Returns all columns of the claim row, or null when no row exists or on error.
	 */
	public static JSONObject getClaimDetails(Long claimID) {
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFOAuthClaims", "CLAIM_ID"), claimID,QueryConstants.EQUAL);
			DataObject attributesDO = CommonUtil.getPersistence().get("IDMFOAuthClaims",crit);	
			if (attributesDO.containsTable("IDMFOAuthClaims")) {
				Row r = attributesDO.getFirstRow("IDMFOAuthClaims");
				return DBUtil.getRowAsJSON(r);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return null;

	}

	/**
	 * Works on the text of the value, not bit arithmetic: it looks for the digit characters. For
	 * example, "[\"1\",\"4\"]" becomes "openid,profile". "0" alone gives null, and a text with no
	 * matching digit returns null as well.
	 */
	public static String parseOAuthScope(String scopeBit) {
		try {
			if (scopeBit.equals("0")) {
				return null;
			}
			String scopeBitValue = scopeBit.toString();
			StringBuilder scopes = new StringBuilder();
			// Any '0' character anywhere in the text adds "none".
			if (scopeBitValue.contains("0")) {
				scopes.append("none,");
			}
			if (scopeBitValue.contains("1")) {
				scopes.append("openid,");
			}
			if (scopeBitValue.contains("2")) {
				scopes.append("email,");
			}
			if (scopeBitValue.contains("4")) {
				scopes.append("profile,");
			}
			if (scopes.length() > 0) {
				return scopes.substring(0, scopes.length() - 1);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while getting parseOAuthScope: " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Matches quoted numbers, so input is JSON array text of strings. The quotes keep "1" from
	 * matching inside "16": "[\"1\",\"16\"]" gives "Client Secret Basic,Private key JWT". An empty
	 * input gives "".
	 */
	public static String parseOAuthClientAuthMethod(String clientAuthBit) {
		try {

			String tokenAuthString = clientAuthBit.toString();
			StringBuilder authMethod = new StringBuilder();
			// Labels always appear in this check order, regardless of the order in the input.
			if (tokenAuthString.contains("\"1\"")) {
				authMethod.append("Client Secret Basic,");
			}
			if (tokenAuthString.contains("\"2\"")) {
				authMethod.append("Client Secret Post,");
			}
			if (tokenAuthString.contains("\"4\"")) {
				authMethod.append("PKCE Code Challenge,");
			}
			if (tokenAuthString.contains("\"8\"")) {
				authMethod.append("Client Secret JWT,");
			}
			if (tokenAuthString.contains("\"16\"")) {
				authMethod.append("Private key JWT");
			}
			String result = authMethod.toString();
			result = result.endsWith(",") ? result.substring(0, result.length() - 1) : result;
			return result;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while getting parseOAuthClientAuthMethod: " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Output order is always Code, ID_Token, Token: "[\"2\",\"1\"]" gives "Code,Token".
	 */
	public static String parseOAuthGrantTypes(String grantTypeBit) {
		try {
			String responseTypeString = grantTypeBit.toString();
			StringBuilder responseType = new StringBuilder();

			// Quoted matching keeps the digits of other numbers from counting, as in
			// parseOAuthClientAuthMethod.
			if (responseTypeString.contains("\"1\"")) {
				responseType.append("Code,");
			}
			if (responseTypeString.contains("\"4\"")) {
				responseType.append("ID_Token,");
			}
			if (responseTypeString.contains("\"2\"")) {
				responseType.append("Token,");
			}
			String result = responseType.toString();
			result = result.endsWith(",") ? result.substring(0, result.length() - 1) : result;
			return result;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while getting getCustomAppAttributeName: " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Joins the URL fields of a JSON array of {URL} objects, as getCallbackURI produces, with
	 * commas. Entries without URL are skipped, and invalid JSON returns null.
	 */
	public static String parseLoginRedirectUri(String loginRedirectUrl) {
		try {
			String urls = "";
			JSONArray redirectUrls = new JSONArray(loginRedirectUrl);
			for (int i = 0; i < redirectUrls.length(); i++) {
				JSONObject jsonObj = redirectUrls.getJSONObject(i);
				if (jsonObj.has("URL")) {
					urls += jsonObj.getString("URL") + ",";
				}
			}
			if (urls.length() > 0) {
				urls = urls.substring(0, urls.length() - 1);
			}
			return urls;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while getting getCustomAppAttributeName: " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Uses the app's DEFAULT_APP_ATTRIB_MAPPING when it has OAuth props, otherwise the single
	 * default mapping. A props row with an empty mapping yields "", which fails to parse, so null
	 * is returned.
	 */
	public static JSONObject getOAuthAppAttributeList(Long appConfigId) {
		try {
			Long appId = IDMAppHandler.getAppIdFromAppConfigId(appConfigId);
			JSONObject oauthProps = getOAuthProps(appId);
			// optString gives "" for a missing column, and JSON parsing of "" throws.
			return new JSONObject( oauthProps != null ? oauthProps.optString("DEFAULT_APP_ATTRIB_MAPPING"):getDefaultOAuthMappingAttribute());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while getting getOAuthAppAttributeList: " + e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Returns the fallback mapping as JSON text, which getOAuthAppAttributeList parses back.
	 */
	public static String getDefaultOAuthMappingAttribute() {
		try {
			JSONObject appAttribute = new JSONObject();
			appAttribute.put("1", "sub");
			return appAttribute.toString();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while getting getDefaultOAuthMappingAttribute: " + e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * True when the origin matches one of the login redirect URIs of an enabled OAuth config with
	 * this identifier. Configs that fail isValidToOAuthLogin are rejected before any URI is read.
	 */
	public static boolean isValidOrigin(String oauthConfigIdentifier,String origin) {
		try {
			if(isValidToOAuthLogin(oauthConfigIdentifier)) {		
				SelectQuery selectQuery = new SelectQueryImpl(new Table("IDMFOAuthConfigParams"));
				selectQuery.addSelectColumn(Column.getColumn("IDMFOAuthConfigParams", "UNIQUE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("IDMFOAuthConfigParams", "PARAM_VALUE"));
				// The inner join on APP_CONFIG_ID ties parameter rows to the config that has this
				// identifier.
				Join join = new Join("IDMFOAuthConfigParams", "IDMFOAuthConfigProps",
						new String[]  { "APP_CONFIG_ID" }, new String[]  { "APP_CONFIG_ID" }, Join.INNER_JOIN);
				Criteria criteria = new Criteria(Column.getColumn("IDMFOAuthConfigProps", "OAUTH_CONFIG_IDENTIFIER"), oauthConfigIdentifier,QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("IDMFOAuthConfigParams", "PARAM_NAME"), "LOGIN_REDIRECT_URI",QueryConstants.EQUAL));		
				selectQuery.setCriteria(criteria);
				selectQuery.addJoin(join);	
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				if(!dataObject.isEmpty()) {
					Iterator<Row> rows = dataObject.getRows("IDMFOAuthConfigParams");
					while(rows.hasNext()) {
						Row row = rows.next();
						if (matchesOrigin((String) row.get("PARAM_VALUE"), origin)) {
							return true;
						}
					}
				}		
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while getting isValidOrigin: " + e.getMessage(), e);
		}
		return false;
	}

	private static boolean matchesOrigin(String redirectUri, String origin) {
		if (redirectUri == null || origin == null || origin.isEmpty() || !redirectUri.startsWith(origin)) {
			return false;
		}
		// Exact equality with the origin passes.
		if (redirectUri.length() == origin.length()) {
			return true;
		}
		// The character right after the matched prefix decides whether the host name really ended
		// there.
		char next = redirectUri.charAt(origin.length());
		if (next == '/' || next == '?' || next == '#') {
			return true;
		}
		if (next == ':') {
			try {
				URI uri = new URI(redirectUri);
				String scheme = uri.getScheme();
				int port = uri.getPort();
				boolean isDefaultPort = ("https".equalsIgnoreCase(scheme) && port == 443)
						|| ("http".equalsIgnoreCase(scheme) && port == 80);
				// The rebuilt string uses the scheme as written in the URI and is compared to the
				// origin with case-sensitive equality.
				return isDefaultPort && uri.getHost() != null && origin.equals(scheme + "://" + uri.getHost());
			} catch (Exception e) {
				// A redirect URI that cannot be parsed counts as no match.
				return false;
			}
		}
		return false;
	}
	
	

}
