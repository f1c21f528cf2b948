/*
 * Drives the first half of the OAuth authorization-code flow for access-management apps and wraps
 * the AppFwAMOAuthState table. getAuthorizationInfo stores a state row under a random state value
 * and returns the provider URL. The callback in IDMAccessManagementOAuthImpl then finds that row
 * by STATE and stores tokens on it, while getTokenStatus reports progress by STATE_ID.
 * createTokenManagerEntry copies those tokens into stored credentials, which getAuthenticationInfo
 * refreshes through REFRESH_TOKEN_URL.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth.oauth;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.authentication.IDMAuthenticationUtil;
import com.calvodex.idmf.fw.directory.IDMDirectoryUtils;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.IDMAPIBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.url.IDMAPIURLBuilder;

import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IDMAccessManagementOAuthHandler
{
  private static final Logger LOGGER = Logger.getLogger(IDMAccessManagementOAuthHandler.class.getName());

  public static final Long HEADERS = 1000L;

  public static final Long QUERY_PARAMS = 2000L;

  public static final Long BODY_CONTENT = 3000L;

  /**
   * Built once at class load and sent in the authorization URL, the code exchange and every
   * refresh, because token requests are expected to repeat the redirect URI used for
   * authorization.
   */
  public static final String REDIRECT_URI = IDMAuthenticationUtil.getServiceUrl() + "/access-management-cb";

  /**
   * Expects APP_ID in details and returns AUTHORIZATION_URL and STATE_ID, or null when any step
   * throws, since exceptions are only logged here. tokenDetails goes through processBaseURL and is
   * saved on the state row; the callback feeds it back into processBaseURL when it builds
   * TOKEN_URL.
   */
  public static JSONObject getAuthorizationInfo(JSONObject details)
  {
    try
    {
      Long appId = details.getLong("APP_ID");
      IDMOAuthClient client = new IDMOAuthClient(appId);
      IDMAPIURLBuilder urlBuilder = new IDMAPIURLBuilder(appId, "AUTHORIZATION_URL").build();
      JSONObject tokenDetails = new JSONObject();
      urlBuilder.processBaseURL(details, tokenDetails);
      IDMAPIBuilder apiBuilder = new IDMAPIBuilder(urlBuilder);

      // query params are given as a flat array of key/value pairs
      HashMap<String, String> queryParams = null;
      // Entries alternate key and value, so the length must be even: {"a","1","b","2"} gives a→1
      // and b→2. A null array leaves the map null rather than empty.
      String[] paramsArray = apiBuilder.getQueryParams();
      if (paramsArray != null)
      {
        queryParams = new HashMap<>();
        for (int itr = 0; itr < paramsArray.length; itr += 2)
        {
          queryParams.put(paramsArray[itr], paramsArray[itr + 1]);
        }
      }

      // Dropping the four hyphens from a UUID leaves a state value of 32 hex characters.
      String state = UUID.randomUUID().toString().replace("-", "");
      Row stateRow = createEntryForStateValue(appId, state, tokenDetails);

      JSONObject authorizationInfo = new JSONObject();
      authorizationInfo.put("AUTHORIZATION_URL", IDMDirectoryUtils.getAuthorizationUrl(urlBuilder.getAbsoluteURL(), "", client.getClientId(), state, urlBuilder.getScopes(), queryParams, REDIRECT_URI));
      // The caller polls getTokenStatus with this id and later passes it to
      // createTokenManagerEntry.
      authorizationInfo.put("STATE_ID", stateRow.get("STATE_ID"));

      return authorizationInfo;
    }
    catch (Exception e)
    {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
    }
    return null;
  }

  /**
   * save inserts new rows rather than updating existing ones, so each call adds another
   * credentials set for appConfigId.
   */
  public static void createTokenManagerEntry(Long appConfigId, Long stateId) throws Exception
  {
    Row stateRow = getStateRow(stateId);
    IDMOAuthTokenManager tokenManager = new IDMOAuthTokenManager(appConfigId);
    // The constructor sets appConfigId only when credentials already exist, so it is set here so
    // that save can link the new rows.
    tokenManager.setAppConfigId(appConfigId);
    tokenManager.setRefreshToken((String) stateRow.get("REFRESH_TOKEN"));
    tokenManager.setAccessToken((String) stateRow.get("ACCESS_TOKEN"));
    tokenManager.setAccessTokenExpirationTime((Long)stateRow.get("ACCESS_TOKEN_EXPIRATION_TIME"));
    tokenManager.save();
  }

  /**
   * When no refresh token is stored, the manager is returned as loaded and no request is made.
   * Request and database failures propagate to the caller.
   */
  public static IDMOAuthTokenManager getAuthenticationInfo(Long appId, Long appConfigId) throws Exception 
  {
    IDMOAuthTokenManager tokenManager = new IDMOAuthTokenManager(appConfigId);
    if (tokenManager.getRefreshToken() != null)
    {
      IDMOAuthClient client = new IDMOAuthClient(appId);
      JSONObject builderInputProps = new JSONObject();
      builderInputProps.put("REFRESH_TOKEN", tokenManager.getRefreshToken());
      builderInputProps.put("CLIENT_ID", client.getClientId());
      builderInputProps.put("CLIENT_SECRET", client.getClientSecret());
      builderInputProps.put("REDIRECT_URI", REDIRECT_URI);
      IDMAPIURLBuilder urlBuilder = new IDMAPIURLBuilder(appId, "REFRESH_TOKEN_URL").build();
      urlBuilder.processBaseURL(tokenManager.getAuthDetails());
      IDMAPIBuilder apiBuilder = new IDMAPIBuilder(urlBuilder, builderInputProps);
      JSONObject tokenObject = IDMDirectoryUtils.executePost(urlBuilder.getAbsoluteURL(), "", apiBuilder.getQueryParams()).getContentAsJSONObject();
      // The stored refresh token is kept when the response omits one; access_token must be present
      // or getString throws.
      if (tokenObject.has("refresh_token"))
      {
        tokenManager.setRefreshToken(tokenObject.getString("refresh_token"));
      }
      tokenManager.setAccessToken(tokenObject.getString("access_token"));
      tokenManager.update();
    }

    return tokenManager;
  }

  public static Row createEntryForStateValue(Long appId, String state, JSONObject tokenDetails) throws DataAccessException
  {
    Row tokenRow = new Row("AppFwAMOAuthState");
    tokenRow.set("APP_ID", appId);
    tokenRow.set("STATE", state);
    tokenRow.set("TIMESTAMP", System.currentTimeMillis());
    // fetchAndUpdateToken sets this to true after a successful code exchange.
    tokenRow.set("IS_AUTHORIZED", false);
    tokenRow.set("TOKEN_DETAILS", tokenDetails.toString());
    Persistence persistence = CommonUtil.getPersistence();
    DataObject tokenDO = persistence.constructDataObject();
    tokenDO.addRow(tokenRow);
    persistence.add(tokenDO);
    return tokenRow;
  }

  public static DataObject getStateDO(String state) throws DataAccessException
  {
    return DBUtil.getDataObject("AppFwAMOAuthState", "STATE", state);
  }

  /**
   * Returns null when no row matches; the Long overload below does the same by STATE_ID.
   */
  public static Row getStateRow(String state) throws DataAccessException
  {
    DataObject stateDO = getStateDO(state);
    return stateDO.containsTable("AppFwAMOAuthState") ? stateDO.getFirstRow("AppFwAMOAuthState") : null;
  }

  public static DataObject getStateDO(Long stateId) throws DataAccessException
  {
    return DBUtil.getDataObject("AppFwAMOAuthState", "STATE_ID", stateId);
  }

  public static Row getStateRow(Long stateId) throws DataAccessException
  {
    DataObject stateDO = getStateDO(stateId);
    return stateDO.containsTable("AppFwAMOAuthState") ? stateDO.getFirstRow("AppFwAMOAuthState") : null;
  }

  /**
   * Returns {"IS_AUTHORIZED": true}, an error object built from FAILURE_REASON, or null while
   * authorization is still pending. IS_AUTHORIZED is checked first, so it wins over a recorded
   * failure.
   */
  public static JSONObject getTokenStatus(Long stateId) throws DataAccessException
  {
    Row stateRow = (Row) DBUtil.getRowFromTable("AppFwAMOAuthState", "STATE_ID", stateId);
    String failureReason = (String) stateRow.get("FAILURE_REASON");
    if ((Boolean) stateRow.get("IS_AUTHORIZED"))
    {
      JSONObject attributes = new JSONObject();
      attributes.put("IS_AUTHORIZED", true);
      return attributes;
    }
    else if (failureReason != null)
    {
      return JSONAPIUtil.getBaseErrorObject(failureReason);
    }
    return null;
  }
}
