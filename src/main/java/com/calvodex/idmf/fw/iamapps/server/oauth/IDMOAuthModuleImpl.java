/*
 * Connects OAuth and OpenID Connect single sign-on to the application module framework by
 * overriding the base module's hooks. validateFormDetails checks the submitted configuration JSON
 * and, for custom apps with a JWKS, derives the token endpoint key into that same JSON. preAdd
 * turns list-valued options into bit values and writes app-level defaults, while postAdd hands the
 * configuration to IDMOAuthHandler for the per-configuration rows. The read-side methods load
 * those rows back into JSON objects the caller passes in, filling them in place rather than
 * returning them. Except for validateFormDetails and the HTTPS check in preAdd, hooks that catch
 * exceptions log them and return a default.
 */
package com.calvodex.idmf.fw.iamapps.server.oauth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.client.IDMAppsAPI;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.impl.IDMBaseAppModuleImpl;
import com.calvodex.idmf.fw.iamapps.server.oauth.handler.IDMOAuthHandler;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.entity.ContentType;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for OAuth module
 */
public class IDMOAuthModuleImpl extends IDMBaseAppModuleImpl
{
	private static final Logger LOGGER = Logger.getLogger(IDMOAuthModuleImpl.class.getName());

	/**
	 * Runs outside the try so that a missing HTTPS access URL reaches the caller as an i18n key;
	 * every later failure is only logged, and the save goes on without these changes.
	 */
	@Override
	public void preAdd(JSONObject configParams, boolean isUpdateConfig, boolean isCustomApp) throws Exception
	{
		if (!IDMAPIFactory.getIdmApplicationsImpl().isHttpsEnabledInAccessUrl()) {
			throw new Exception("idm.configuration.application.sso.https_enabled");
		}

		try
		{
			Persistence persistence = CommonUtil.getPersistence();
			Long appId = configParams.getLong("APP_ID");

			// Built-in apps keep per-configuration defaults, and custom apps keep app-level rows
			// in IDMFOAuthProps; the two branches share no writes.
			if(!isCustomApp)
			{

				if (configParams.has("SCOPE")) {
					// The SCOPE value is turned into a bit value and stored under OAUTH_SCOPE in
					// the same params object, where later steps that receive configParams can read
					// it.
					Long scopeBitValue = IDMOAuthHandler.getOAuthScopeBitValue(configParams.get("SCOPE"));

					configParams.put("OAUTH_SCOPE", scopeBitValue);
				}

				// When APP_CONFIG_ID is absent, -1 is used as the key, so the lookup is still made
				// and the default-filling test below depends only on what it returns.
				DataObject dataObject = persistence.get("IDMFOAuthConfigProps", new Criteria(Column.getColumn("IDMFOAuthConfigProps", "APP_CONFIG_ID"), Long.valueOf(configParams.optLong("APP_CONFIG_ID",-1L)), 0));

				// Defaults are filled for every new configuration, and also for an update whose
				// configuration has no IDMFOAuthConfigProps row yet.
				if(!isUpdateConfig || !dataObject.containsTable("IDMFOAuthConfigProps"))
				{
					IDMOAuthHandler.fillOAuthDefaultProps(appId, configParams);
				}
			}
			else
			{
				// Grant types and auth methods come in as lists and are turned into bit values
				// here, so the row writes below only ever see the bit keys.
				if (configParams.has("OAUTH_GRANT_TYPES")) {
				Long implicitConfigBitValue = IDMOAuthHandler.getImplicitConfigBitValue(configParams.get("OAUTH_GRANT_TYPES"));

					configParams.put("IMPLICIT_CONFIG_BITS", implicitConfigBitValue);

				}
				if (configParams.has("OAUTH_AUTH_METHOD")) {
					Long tokenAuthMethodBitValue = IDMOAuthHandler.getTokenAuthMethodBitValue(configParams.get("OAUTH_AUTH_METHOD"));

					configParams.put("CLIENT_AUTHENTICATION_METHOD", tokenAuthMethodBitValue);

				}
				Criteria critoauthAppProps = new Criteria(Column.getColumn("IDMFOAuthProps", "APP_ID"), appId, 0, false);

				DataObject oauthAppPropsDo = persistence.get("IDMFOAuthProps",critoauthAppProps);

				Row oauthAppPropsRow;

				// Only an update that finds an existing row changes it in place; otherwise a new
				// row is built with the default directory and app attribute mappings and added.
				if(isUpdateConfig && oauthAppPropsDo.containsTable("IDMFOAuthProps"))
					oauthAppPropsRow = oauthAppPropsDo.getFirstRow("IDMFOAuthProps");
				else
				{
					oauthAppPropsRow = new Row("IDMFOAuthProps");
					oauthAppPropsRow.set("APP_ID",appId);
					oauthAppPropsRow.set("DEFAULT_DIR_ATTRIB_MAPPING",IDMAPIFactory.getIdmApplicationsImpl().getDefaultDirSrcAttributesforApp());
					oauthAppPropsRow.set("DEFAULT_APP_ATTRIB_MAPPING",IDMOAuthHandler.getDefaultOAuthMappingAttribute());
				}

				// Each default bit column is set only when its key came in, so a partial update
				// keeps the stored value for any key it leaves out.
				if(configParams.has("IMPLICIT_CONFIG_BITS"))
				{
					oauthAppPropsRow.set("DEFAULT_IMPLICIT_CONFIG_BITS",configParams.get("IMPLICIT_CONFIG_BITS"));
				}

				if(configParams.has("CLIENT_AUTHENTICATION_METHOD"))
				{
					oauthAppPropsRow.set("DEFAULT_CLIENT_AUTHENTICATION_METHOD",configParams.get("CLIENT_AUTHENTICATION_METHOD"));
				}

				// This test matches the earlier one, so a row that was fetched is updated and a
				// row that was built is added.
				if(isUpdateConfig && oauthAppPropsDo.containsTable("IDMFOAuthProps"))
				{
					oauthAppPropsDo.updateRow(oauthAppPropsRow);
					persistence.update(oauthAppPropsDo);
				}
				else
				{
					oauthAppPropsDo.addRow(oauthAppPropsRow);
					persistence.add(oauthAppPropsDo);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred in preAdd :: " + e.getMessage(), e);
		}
	}

	/**
	 * Throws with an i18n key or a resolved message when the form is invalid; for custom apps
	 * using private_key_jwt it also writes TOKEN_ENDPOINT_KEY and TOKEN_ENDPOINT_KID into
	 * configParams, which later hooks receive.
	 */
	@Override
	public void validateFormDetails(JSONObject configParams, boolean isUpdateConfig) throws Exception
	{
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle();

			if (configParams.optBoolean("IS_CUSTOM_APP", false))
			{
				// OAUTH_KEY_ALGORITHM is optional, but once it is sent it must not be empty.
				if (configParams.has("OAUTH_KEY_ALGORITHM")) {
					if (StrUtil.isEmpty(configParams.optString("OAUTH_KEY_ALGORITHM"))) {
						throw new Exception("idm.iamapps.app_config.alert.fill_required_data");
					}
				}

				// The flow name is compared ignoring case, so "idp" also makes IDP_INITIATE_URL
				// mandatory.
				if (configParams.optString("SELECTED_OAUTH_FLOW").equalsIgnoreCase("IDP") && IDMAppHandler.isMandatoryFieldEmpty(configParams, "IDP_INITIATE_URL", isUpdateConfig)) {
					throw new Exception("idm.iamapps.app_config.alert.fill_required_data");
				}

				if (configParams.has("OAUTH_AUTH_METHOD")) {
					// An auth method list containing the integer 16 makes JWKS_URL mandatory;
					// whether an empty field counts during an update is decided by
					// isMandatoryFieldEmpty.
					if ((configParams.getJSONArray("OAUTH_AUTH_METHOD").toList().contains(16)) && IDMAppHandler.isMandatoryFieldEmpty(configParams, "JWKS_URL", isUpdateConfig)) {
						throw new Exception("idm.iamapps.app_config.alert.fill_required_data");
					}
				}

				if (configParams.has("OAUTH_AUTH_METHOD")) {
					// A new custom app must send non-empty JSON arrays of auth methods and grant
					// types, while an update may leave either key out and keep the stored value.
					if (!IDMAppsAPI.isJSONValid(configParams.optString("OAUTH_AUTH_METHOD")) || configParams.getJSONArray("OAUTH_AUTH_METHOD").length() == 0) {
						throw new Exception("idm.iamapps.app_config.alert.fill_required_data");
					}
				} else if (!isUpdateConfig) {

					throw new Exception("idm.iamapps.app_config.alert.fill_required_data");
				}


				if (configParams.has("OAUTH_GRANT_TYPES")) {
					if (!IDMAppsAPI.isJSONValid(configParams.optString("OAUTH_GRANT_TYPES")) || configParams.getJSONArray("OAUTH_GRANT_TYPES").length() == 0) {
						throw new Exception("idm.iamapps.app_config.alert.fill_required_data");
					}
				} else if (!isUpdateConfig) {
					throw new Exception("idm.iamapps.app_config.alert.fill_required_data");
				}
			}

			if (configParams.has("LOGIN_REDIRECT_URI")) {
				// Applies to custom and built-in apps alike: a new configuration needs at least
				// one redirect URI, and each entry is an object with a non-empty URL.
				if (!IDMAppsAPI.isJSONValid(configParams.optString("LOGIN_REDIRECT_URI")) || configParams.getJSONArray("LOGIN_REDIRECT_URI").length() == 0) {
					throw new Exception("idm.iamapps.app_config.alert.fill_required_data");
				}

				JSONArray loginRedirecturls = configParams.getJSONArray("LOGIN_REDIRECT_URI");

				JSONObject tempRedirecturls = new JSONObject();

				for(int i=0;i<loginRedirecturls.length();i++) {
					JSONObject urlObj = loginRedirecturls.getJSONObject(i);

					if(urlObj.optString("URL").isEmpty()) {
						throw new Exception(IDMOAuthErrorCode.INVALID_CALLBACK_URL.getI18nMsg());
					}

					if(tempRedirecturls.length() > 0 && tempRedirecturls.has(urlObj.optString("URL"))){
						throw new Exception(IDMOAuthErrorCode.DUPLICATE_REDIRECT_URL.getI18nMsg());
					}

					tempRedirecturls.put(urlObj.optString("URL"), true);

				}
			} else if (!isUpdateConfig) {
				throw new Exception("idm.iamapps.app_config.alert.fill_required_data");
			}

			if (configParams.has("SCOPE")) {
				// SCOPE may be sent as a JSON array or as a plain string; an empty array and an
				// empty string are both rejected, and only new built-in apps must send it.
				if(IDMAppsAPI.isJSONValid(configParams.optString("SCOPE")) && (new JSONArray(configParams.optString("SCOPE")).length() == 0)){
					throw new Exception("idm.iamapps.app_config.alert.fill_required_data");
				}

				else if(StrUtil.isEmpty(configParams.optString("SCOPE")))
				{
					throw new Exception("idm.iamapps.app_config.alert.fill_required_data");
				}
			} else if (!isUpdateConfig && !configParams.optBoolean("IS_CUSTOM_APP")) {
				throw new Exception("idm.iamapps.app_config.alert.fill_required_data");
			}

			//validate JWKS url for private_key_jwt grant type
			if (configParams.optBoolean("IS_CUSTOM_APP"))
			{

				// The auth method list is read again here as a bit value, and the JWKS is checked
				// only when the private_key_jwt bit is set and JWKS_URL is present.
				Long tokenAuthMethodBitValue = IDMOAuthHandler.getTokenAuthMethodBitValue(configParams.get("OAUTH_AUTH_METHOD"));

				if ((tokenAuthMethodBitValue & IDMOAuthConstants.TokenClientAuthType.PRIVATE_KEY_JWT) == IDMOAuthConstants.TokenClientAuthType.PRIVATE_KEY_JWT && configParams.has("JWKS_URL"))
				{
					//validating JWKS details
					JSONObject headerProperties = new JSONObject();
					headerProperties.put("Content-Type", ContentType.APPLICATION_JSON.toString());
					headerProperties.put("Accept", ContentType.WILDCARD.toString());

					String jwksString = "";
					try
					{
						// The developer tool placeholder skips the HTTP call and uses getJWKS
						// instead; any failure in either path is reported as an unreachable JWKS
						// URI, with the original cause dropped.
						if (!configParams.getString("JWKS_URL").equalsIgnoreCase("%developer_tool%"))
						{
							jwksString = HttpUtil.processHttpRequest(configParams.getString("JWKS_URL"), "GET", headerProperties, null).getContent();
						}
						else
						{
							jwksString = getJWKS().toString();
						}
					}
					catch (Exception e)
					{
						throw new Exception(rb.getString(IDMOAuthErrorCode.NOT_REACHABLE_JWKS_URI.getI18nMsg()));
					}

					//throws error when JWKS is not valid
					if (!JSONUtil.isJSONValid(jwksString) || !new JSONObject(jwksString).has("keys"))
					{
						throw new Exception(rb.getString(IDMOAuthErrorCode.INVALID_JWKS.getI18nMsg()));
					}

					JSONObject jwksObject = new JSONObject(jwksString);
					JSONArray keys = jwksObject.getJSONArray("keys");

					//to check whether JWKS has a valid signature key
					boolean isValidKeyFound = false;
					if (keys.length() > 0)
					{
						// Keys whose kty is not RSA are skipped; each RSA key's base64url modulus
						// "n" and exponent "e" are read as positive integers and re-encoded as a
						// standard Base64 public key. With several RSA keys, each one overwrites
						// the previous values, so the last RSA key in the array is what gets
						// stored.
						for (int i = 0; i < keys.length(); i++)
						{
							JSONObject key = (JSONObject) keys.get(i);

							if (key.getString("kty").equalsIgnoreCase("RSA"))
							{
								KeyFactory kf = KeyFactory.getInstance(key.getString("kty"));

								BigInteger modulus = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("n")));
								BigInteger exponent = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("e")));

								PublicKey publicKey = kf.generatePublic(new RSAPublicKeySpec(modulus, exponent));
								String publicKeyString = Base64.getEncoder().encodeToString(publicKey.getEncoded());

								configParams.put("TOKEN_ENDPOINT_KEY", publicKeyString);

								configParams.put("TOKEN_ENDPOINT_KID", key.getString("kid"));

								isValidKeyFound = true;

						}
						}
					}

					//when there is no valid signature key present in JWKS, error will be thrown
					if (!isValidKeyFound)
					{
						throw new Exception(rb.getString(IDMOAuthErrorCode.NO_KEY_FOUND_JWKS.getI18nMsg()));
					}

					return;
				}
				else
				{
					return;
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
			// Rethrowing only the message keeps the i18n key or resolved text for the caller; the
			// stack trace is kept only in the log above.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * JWKS used when the JWKS URL is the developer tool placeholder; empty here.
	 * @return JWKS
	 */
	public JSONObject getJWKS()
	{
		return new JSONObject();
	}

	@Override
	public void postAdd(JSONObject configParams, boolean isUpdateConfig, Long configId)
	{
		IDMOAuthHandler.addOrUpdateOauthConfigProps(configId, configParams, isUpdateConfig);
	}

	@Override
	public void getModuleAppConfigProps(Long configId, String appName, JSONObject attributes, Boolean isModuleEnabled, Boolean isClientProps)
	{
		try
		{
			Persistence persistence = CommonUtil.getPersistence();
			Criteria oauthConfigPropsCriteria = new Criteria(Column.getColumn("IDMFOAuthConfigProps", "APP_CONFIG_ID"), configId, 0);
			DataObject oauthConfigPropsDO = persistence.get("IDMFOAuthConfigProps", oauthConfigPropsCriteria);

			if (oauthConfigPropsDO.containsTable("IDMFOAuthConfigProps"))
			{
				JSONObject oauthProps = new JSONObject();
				IDMOAuthHandler.getOauthConfigProps(oauthConfigPropsDO, oauthProps);

				// isClientProps picks the narrower client-facing whitelist in place of the full
				// property list.
				List<String> oauthConfigUpdatePropsList = Arrays.asList(isClientProps? IDMOAuthConstants.APP_CONFIG_CLIENT_PROPS : IDMOAuthConstants.APP_CONFIG_PROPS);

				Iterator<String> oauthKeys = oauthProps.keys();
				while (oauthKeys.hasNext()) {
					String key = oauthKeys.next();
					if (oauthConfigUpdatePropsList.contains(key))
						attributes.put(key, oauthProps.get(key));
				}

				JSONObject idpDetails = IDMOAuthHandler.getOauthIdpDetails(oauthProps);
				Iterator<String> idpKeys = idpDetails.keys();
				while (idpKeys.hasNext()) {
					String key = idpKeys.next();
					attributes.put(key, idpDetails.get(key));
				}

				List<String> oauthConfigParams = Arrays.asList(IDMOAuthConstants.OAUTH_CONFIG_PARAMS);

				DataObject oauthConfigDO = persistence.get("IDMFOAuthConfigParams", new Criteria(Column.getColumn("IDMFOAuthConfigParams", "APP_CONFIG_ID"), configId, 0));
				if(oauthConfigDO.containsTable("IDMFOAuthConfigParams"))
				{

					Iterator<Row> paramsItr = oauthConfigDO.getRows("IDMFOAuthConfigParams");
					while(paramsItr.hasNext()){
						Row paramsRow = paramsItr.next();

						String paramName = paramsRow.get("PARAM_NAME").toString();

						if(oauthConfigParams.contains(paramName))
						attributes.put(paramName, paramsRow.get("PARAM_VALUE"));

					}
					// SCOPE is stored as text; it is returned as a JSONArray when that text is
					// valid JSON and as a plain string otherwise, and only when config params rows
					// exist.
					if(attributes.has("SCOPE"))
					attributes.put("SCOPE", IDMAppsAPI.isJSONValid(attributes.getString("SCOPE")) ? (Object) new JSONArray(attributes.getString("SCOPE")) : (Object) attributes.getString("SCOPE"));
				}
			}

			// Set even when no config row exists, but skipped if any earlier step throws.
			attributes.put("IS_OAUTH_ENABLED", isModuleEnabled);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred while getting OAuth module configuration :: " + e.getMessage(), e);
		}
	}

	/**
	 * Method to fetch IDP configuration details with default value if not available.
	 * 
	 * @param request - Request parameters 
	 * @param idpDetails  - IDP configuration details.
	 */
	@Override
	public void getIDPConfigDetails(JSONObject request, JSONObject idpDetails)
	{
		try
		{
			// A missing identifier becomes the literal string "null" and is looked up like any
			// other value; with no matching row, the handler's default IDP details are filled in
			// instead.
			String oauthConfigIdentidier = request.optString("OAUTH_CONFIG_IDENTIFIER", "null");

			DataObject dataObject = CommonUtil.getPersistence().get("IDMFOAuthConfigProps",
					new Criteria(Column.getColumn("IDMFOAuthConfigProps", "OAUTH_CONFIG_IDENTIFIER"), oauthConfigIdentidier, 0));

			if (!dataObject.containsTable("IDMFOAuthConfigProps"))
			{
				IDMOAuthHandler.fillOAuthIDPDetails(idpDetails);
			}
			else
			{
				// The row is looked up a second time by identifier to get its APP_CONFIG_ID, whose
				// IDP details are then merged into idpDetails, and the identifier is written back
				// afterwards.
				JSONUtil.mergeJSON(IDMOAuthHandler.getOauthIdpDetails(Long.valueOf(IDMOAuthHandler.getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", oauthConfigIdentidier).getLong("APP_CONFIG_ID"))), idpDetails, false);
				idpDetails.put("OAUTH_CONFIG_IDENTIFIER", oauthConfigIdentidier);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
	}

	/** Inserts the default OIDC claim mappings for the given app configuration when none exist yet.
	 *  <br><br>
	 *  The scopes enabled by default are taken from IDMFOAuthScopes, looked up in IDMFOAuthScopeVsClaim
	 *  and joined with IDMFOAuthClaims on the claim ID to get the attribute ID and directory type ID.
	 *  The result is stored as the OIDC claim mapping for the app configuration.<br><br>
	 *  
	 * @param appId Specifies the application ID for which the mapping has to be done.
	 * @param appConfigId Specifies the application configuration ID the mapping is stored for.
	 */
	@Override
	public void handleAdvConfiguration(long appId, long appConfigId) {
		try {
			DataObject dO = DBUtil.getDataObject("IDMFOAuthClaimAttributeMapping", "APP_CONFIG_ID", Long.valueOf(appConfigId));
			
			//Add the mapping only if the mapping is not available.
			if (dO.isEmpty()) {
				
				ArrayList<Long> enabledScopes = new ArrayList<>();
				DataObject dataObject = CommonUtil.getPersistence().get("IDMFOAuthScopes", 
						new Criteria(Column.getColumn("IDMFOAuthScopes","IS_DEFAULT"),Boolean.valueOf(true),0));
				Iterator<Row> it = dataObject.getRows("IDMFOAuthScopes");
				while(it.hasNext()) {
					Row r = it.next();
					// SCOPE_ID values are cast straight to Long; each default scope adds one entry
					// to the IN list used below.
					enabledScopes.add((Long) r.get("SCOPE_ID"));
				}
				 
				SelectQuery scopeQuery = new SelectQueryImpl(Table.getTable("IDMFOAuthScopeVsClaim"));

				Join scopeJoin = new Join("IDMFOAuthScopeVsClaim", "IDMFOAuthClaims",new String[]{"CLAIM_ID"},new String[]{"CLAIM_ID"},1);		
				
				scopeQuery.addJoin(scopeJoin);

				scopeQuery.addSelectColumn(Column.getColumn("IDMFOAuthClaims","*"));
			
				Criteria claimCrit = new Criteria(Column.getColumn("IDMFOAuthScopeVsClaim", "SCOPE_ID"), enabledScopes.toArray(), 8);
				
				scopeQuery.setCriteria(claimCrit);
				
				DataObject scopeMappingDO = CommonUtil.getPersistence().get(scopeQuery);
				
				//the IN clause may be empty, hence check whether the result is empty before proceeding.
				if (!scopeMappingDO.isEmpty()) {
					
					Iterator<Row> rows = scopeMappingDO.getRows("IDMFOAuthClaims");
					// One mapping row is built for each returned claim row, copying its directory
					// type and attribute; the add runs even when the skipped claims leave this
					// object with no rows.
					DataObject claimMappingDO = new WritableDataObject();
					
					while (rows.hasNext()) {
						Row r = rows.next();
						
						//do not map the 'sub' and 'preferred_username' claims.
						if(r.get("CLAIM_NAME").toString().equals("sub") || r.get("CLAIM_NAME").toString().equals("preferred_username"))
							continue;
						
						Row row = new Row("IDMFOAuthClaimAttributeMapping");
						row.set("APP_CONFIG_ID", appConfigId);
						row.set("DIRECTORY_TYPE_ID", r.get("DIRECTORY_TYPE_ID"));
						row.set("ATTRIBUTE_ID", r.get("ATTRIBUTE_ID"));
						row.set("CLAIM_ID", r.get("CLAIM_ID"));
						claimMappingDO.addRow(row);
					}		
					
					CommonUtil.getPersistence().add(claimMappingDO);
				}
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
	}

	/**
	 * Method to get default attribute mapping for OAuth
	 * @param appId - app id
	 * @param defaultAttribColumn - column name
	 * @return default attribute
	 */
	@Override
	public String getDefaultAttribForModule(long appId, String defaultAttribColumn) {
		try {
			// Only the first IDMFOAuthProps row for the app is read, and the column value is cast
			// to String; a missing row, a null column or any exception all give null.
			DataObject dO = DBUtil.getDataObject("IDMFOAuthProps", "APP_ID", Long.valueOf(appId));
			if (dO.isEmpty()) {
				return null;
			}
			Row r = dO.getFirstRow("IDMFOAuthProps");
			if (r.get(defaultAttribColumn) == null) {
				return null;
			}
			return (String) r.get(defaultAttribColumn);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
			return null;
		}
	}

	/**
	 * Method to construct IDP login URL for SSO LOGIN
	 *  
	 * @param appConfigId - app config id
	 * @param appConfigProps - app config props
	 */
	@Override
	public void constructIdpLoginUrl(Long appConfigId, JSONObject appConfigProps, String mapperUsername) {

		try {
		JSONObject oauthConfigProps = IDMOAuthHandler.getOauthConfigProps(appConfigId);
		// Only the IDP-initiated flow gets a login URL, formed as the configuration's issuer
		// followed by "/idpinit"; for other flows, or on any failure, appConfigProps is left as it
		// was.
		if(oauthConfigProps.getString("SELECTED_OAUTH_FLOW").equals("IDP")) {
			String oauthLoginurl = IDMOAuthUtils.getIssuer(oauthConfigProps.getString("OAUTH_CONFIG_IDENTIFIER"))+"/"+"idpinit";
			appConfigProps.put("SSO_OAUTH_URL", oauthLoginurl);
		}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		
	}

	/**
	 * Method to check if SSO login is allowed for this module.
	 * 
	 * @param appConfigId  - app config id
	 */
	@Override
	public boolean isAppAllowedForUserAccess(Long appConfigId) {

		try {
			//If Idp flow is enabled then only it is allowed to access
			JSONObject oauthConfigProps = IDMOAuthHandler.getOauthConfigProps(appConfigId);
			// The flow name is compared with case, unlike in validateFormDetails; a missing
			// SELECTED_OAUTH_FLOW makes getString throw, which is caught, so access is denied.
			if(!oauthConfigProps.getString("SELECTED_OAUTH_FLOW").equals("IDP")) {
				return false;
			}
			return true;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
			return false;
		}
	}

	/**
	 * Method to get module support bits.
	 * 
	 */
	@Override
	public Long[] getModuleSupportedBit() {
		// Returns the shared array itself, so a caller that changes an element changes it for
		// every later caller.
		return IDMAppHandler.OAUTH_SSO_MODULE_SUPPORTED_BIT;
	}
}
