/*
 * Implements the OAuth variant of the access-management auth base class on top of the state rows
 * managed by IDMAccessManagementOAuthHandler. fetchAndUpdateToken handles the provider callback:
 * it exchanges the code at the app's TOKEN_URL and marks the state row authorized. authenticate
 * refreshes the tokens held on a state row. addOrUpdateAuthConfigParams then turns that state row
 * into stored credentials and saves the config properties.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth.oauth;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.directory.IDMDirectoryUtils;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.IDMAccessManagementHandler;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.IDMAPIBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.url.IDMAPIURLBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth.IDMAccessManagementAuthBaseImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IDMAccessManagementOAuthImpl extends IDMAccessManagementAuthBaseImpl
{
  private static final Logger LOGGER = Logger.getLogger(IDMAccessManagementOAuthImpl.class.getName());

  @Override
  public JSONObject getAuthDetails(Long appConfigId) throws Exception
  {
    // Returns the columns of the config's IDMFAMAppConfigOAuthParams row as a JSON object.
    Row authConfigParamsRow = (Row) DBUtil.getRowFromTable("IDMFAMAppConfigOAuthParams", "APP_CONFIG_ID", appConfigId);
    return com.calvodex.ads.fw.db.util.DBUtil.getRowAsJSON(authConfigParamsRow);
  }

  @Override
  public JSONObject authenticate(JSONObject authProps) throws Exception
  {
    DataObject stateDO = IDMAccessManagementOAuthHandler.getStateDO(authProps.getLong("STATE_ID"));
    Row stateRow = stateDO.getFirstRow("AppFwAMOAuthState");
    JSONObject tokenDetails = new JSONObject(stateRow.get("TOKEN_DETAILS").toString());
    Long appId = authProps.getLong("APP_ID");
    IDMOAuthClient client = new IDMOAuthClient(appId);
    JSONObject builderInputProps = new JSONObject();
    builderInputProps.put("REFRESH_TOKEN", stateRow.get("REFRESH_TOKEN"));
    builderInputProps.put("CLIENT_ID", client.getClientId());
    builderInputProps.put("CLIENT_SECRET", client.getClientSecret());
    builderInputProps.put("REDIRECT_URI", IDMAccessManagementOAuthHandler.REDIRECT_URI);
    IDMAPIURLBuilder urlBuilder = new IDMAPIURLBuilder(appId, "REFRESH_TOKEN_URL").build();
    urlBuilder.processBaseURL(tokenDetails);
    IDMAPIBuilder apiBuilder = new IDMAPIBuilder(urlBuilder, builderInputProps);
    JSONObject tokenObject = IDMDirectoryUtils.executePost(urlBuilder.getAbsoluteURL(), "", apiBuilder.getQueryParams()).getContentAsJSONObject();
    // A refresh response without refresh_token keeps the row's current one.
    stateRow.set("REFRESH_TOKEN", tokenObject.optString("refresh_token", (String)stateRow.get("REFRESH_TOKEN")));
    stateRow.set("ACCESS_TOKEN", tokenObject.getString("access_token"));
    stateDO.updateRow(stateRow);
    CommonUtil.getPersistence().update(stateDO);
    return null;
  }

  @Override
  public void fetchAndUpdateToken(JSONObject request)
  {
    String state = request.getString("state");
    String code = request.optString("code", null);
    try
    {
      if (code != null)
      {
        DataObject stateDO = IDMAccessManagementOAuthHandler.getStateDO(state);
        Row stateRow = stateDO.getFirstRow("AppFwAMOAuthState");
        JSONObject tokenDetails = new JSONObject(stateRow.get("TOKEN_DETAILS").toString());
        Long appId = (Long) stateRow.get("APP_ID");
        IDMOAuthClient client = new IDMOAuthClient(appId);
        JSONObject builderInputProps = new JSONObject();
        builderInputProps.put("CODE", code);
        builderInputProps.put("STATE", state);
        builderInputProps.put("CLIENT_ID", client.getClientId());
        builderInputProps.put("CLIENT_SECRET", client.getClientSecret());
        builderInputProps.put("REDIRECT_URI", IDMAccessManagementOAuthHandler.REDIRECT_URI);
        IDMAPIURLBuilder urlBuilder = new IDMAPIURLBuilder(appId, "TOKEN_URL").build();
        urlBuilder.processBaseURL(tokenDetails);
        IDMAPIBuilder apiBuilder = new IDMAPIBuilder(urlBuilder, builderInputProps);
        // Unlike a refresh, the code exchange requires refresh_token in the response; if it is
        // missing, getString throws before anything is saved.
        JSONObject tokenObject = IDMDirectoryUtils.executePost(urlBuilder.getAbsoluteURL(), "", apiBuilder.getQueryParams()).getContentAsJSONObject();
        stateRow.set("REFRESH_TOKEN", tokenObject.getString("refresh_token"));
        stateRow.set("ACCESS_TOKEN", tokenObject.getString("access_token"));
        // This flag is what getTokenStatus polls for.
        stateRow.set("IS_AUTHORIZED", true);
        stateRow.set("TOKEN_DETAILS", tokenDetails.toString());
        stateDO.updateRow(stateRow);
        CommonUtil.getPersistence().update(stateDO);
      }
      else
      {
        request.optString("error", null);
      }
    }
    catch (Exception e)
    {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
    }
  }

  @Override
  public void addOrUpdateAuthConfigParams(Long appConfigId, JSONObject appConfigParams) throws Exception
  {
    // The tokens are copied from the state row named by STATE_ID first; if that throws, the config
    // properties are not stored.
    IDMAccessManagementOAuthHandler.createTokenManagerEntry(appConfigId, appConfigParams.getLong("STATE_ID"));
    IDMAccessManagementHandler.addOrUpdateAppConfigProps(appConfigId, appConfigParams);
  }

}
