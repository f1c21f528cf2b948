/*
 * Loads, inserts and updates an app config's OAuth2 credentials, which span three tables:
 * ADSAuthCredentials, its ADSOAuth2AuthCredentials row with the tokens, and an
 * APPFwAppConfigVsAuthCredentials row linking it to the config. The constructor joins them for one
 * config, save inserts all three for a new config, and update rewrites only the token columns of
 * an existing OAuth2 row. The manager also keeps the config's URL keys in authDetails, which
 * getAuthenticationInfo uses to build the refresh URL.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth.oauth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.IDMAccessManagementHandler;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth.IDMAccessManagementAuthHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;

import java.io.Serializable;

import org.json.JSONObject;

public class IDMOAuthTokenManager implements Serializable
{

  /**
   * Auth type of the app's credentials. The constructor sets it even when the config has no stored
   * credentials, and save writes it.
   */
  private Long authCredentialsTypeId = null;

  /**
   * Key shared by the three rows. It is null until the constructor finds existing credentials, and
   * update looks rows up by it.
   */
  private Long authCredentialsId = null;

  private Long appConfigId = null;

  private String accessToken = null;

  private String refreshToken = null;

  private Long accessTokenExpirationTime = null;

  /**
   * URL keys for the config, filled only by setAuthDetails.
   */
  private JSONObject authDetails = null;

  public IDMOAuthTokenManager()
  {

  }

  /**
   * Resolves the config's APP_ID to get the app's auth type, then joins link, credentials and
   * OAuth2 rows filtered on APP_CONFIG_ID. When no OAuth2 row is found, only authCredentialsTypeId
   * is set; appConfigId, the tokens and authDetails stay null.
   */
  public IDMOAuthTokenManager(Long appConfigId) throws Exception
  {
    Row authCredentialsTypeRow = IDMAccessManagementAuthHandler.getAuthCredentialsRow((Long) IDMAppHandler.getAppConfigProperty(appConfigId, "APP_ID"));
    this.authCredentialsTypeId = (Long) authCredentialsTypeRow.get("AUTH_TYPE_ID");
    Criteria authCredentialsCriteria = new Criteria(Column.getColumn("APPFwAppConfigVsAuthCredentials", "APP_CONFIG_ID"), appConfigId, 0);
    SelectQuery authCredentialsQuery = DBUtil.getJoinQuery("APPFwAppConfigVsAuthCredentials", "ADSAuthCredentials", "AUTH_CREDENTIAL_ID", "AUTH_CREDENTIAL_ID", 2, authCredentialsCriteria);
    authCredentialsQuery.addJoin(new Join("ADSAuthCredentials", "ADSOAuth2AuthCredentials", new String[]
    { "AUTH_CREDENTIAL_ID" }, new String[]
    { "AUTH_CREDENTIAL_ID" }, 2));
    authCredentialsQuery.addSelectColumn(Column.getColumn("ADSOAuth2AuthCredentials", "*"));
    DataObject authCredentialsDO = CommonUtil.getPersistence().get(authCredentialsQuery);
    if (authCredentialsDO.containsTable("ADSOAuth2AuthCredentials"))
    {
      // Only the first row is read if the join returns several.
      Row oauthCredentialsRow = authCredentialsDO.getFirstRow("ADSOAuth2AuthCredentials");
      this.authCredentialsId = (Long)oauthCredentialsRow.get("AUTH_CREDENTIAL_ID");
      this.appConfigId = appConfigId;
      this.refreshToken = (String)oauthCredentialsRow.get("REFRESH_TOKEN");
      this.accessToken = (String)oauthCredentialsRow.get("ACCESS_TOKEN");
      this.accessTokenExpirationTime = (Long)oauthCredentialsRow.get("ACCESS_TOKEN_EXPIRATION_TIME");
      // Must run after appConfigId is assigned above, since it loads the URL keys for that id.
      setAuthDetails();
    }
  }

  /**
   * Inserts a fresh credentials set in a single persistence.add. The AUTH_CREDENTIAL_ID of the new
   * ADSAuthCredentials row is copied into the OAuth2 row and the link row before the add, so all
   * three refer to one credential. No existing row is looked up or replaced.
   */
  public void save() throws DataAccessException
  {
    Persistence persistence = CommonUtil.getPersistence();
    DataObject authCredentialsDO = persistence.constructDataObject();
    Row authCredentialsRow = new Row("ADSAuthCredentials");
    authCredentialsRow.set("AUTH_TYPE_ID", this.authCredentialsTypeId);
    authCredentialsDO.addRow(authCredentialsRow);
    Row oauthCredentialsRow = new Row("ADSOAuth2AuthCredentials");
    oauthCredentialsRow.set("AUTH_CREDENTIAL_ID", authCredentialsRow.get("AUTH_CREDENTIAL_ID"));
    oauthCredentialsRow.set("REFRESH_TOKEN", this.refreshToken);
    oauthCredentialsRow.set("ACCESS_TOKEN", this.accessToken);
    oauthCredentialsRow.set("ACCESS_TOKEN_EXPIRATION_TIME", this.accessTokenExpirationTime);
    authCredentialsDO.addRow(oauthCredentialsRow);
    Row idmfAppVsAuthCredentialsRow = new Row("APPFwAppConfigVsAuthCredentials");
    idmfAppVsAuthCredentialsRow.set("APP_CONFIG_ID", this.appConfigId);
    idmfAppVsAuthCredentialsRow.set("AUTH_CREDENTIAL_ID", authCredentialsRow.get("AUTH_CREDENTIAL_ID"));
    authCredentialsDO.addRow(idmfAppVsAuthCredentialsRow);
    persistence.add(authCredentialsDO);
  }

  /**
   * Rewrites the three token columns of the OAuth2 row for authCredentialsId and returns true. It
   * returns false without writing when no such row exists, as for a manager built for a config
   * without credentials.
   */
  public boolean update() throws DataAccessException
  {
    Persistence persistence = CommonUtil.getPersistence();
    DataObject authCredentialsDO = DBUtil.getDataObject(persistence, "ADSOAuth2AuthCredentials", "AUTH_CREDENTIAL_ID", this.authCredentialsId);
    if (authCredentialsDO.containsTable("ADSOAuth2AuthCredentials"))
    {
      Row oauthCredentialsRow = authCredentialsDO.getFirstRow("ADSOAuth2AuthCredentials");
      oauthCredentialsRow.set("REFRESH_TOKEN", this.refreshToken);
      oauthCredentialsRow.set("ACCESS_TOKEN", this.accessToken);
      oauthCredentialsRow.set("ACCESS_TOKEN_EXPIRATION_TIME", this.accessTokenExpirationTime);
      authCredentialsDO.updateRow(oauthCredentialsRow);
      persistence.update(authCredentialsDO);
      return true;
    }
    return false;
  }

  private void setAuthDetails() throws Exception
  {
    this.authDetails = IDMAccessManagementHandler.getURLKeys(this.appConfigId);
  }

  public void setAuthCredentialsTypeId(Long authCredentialsTypeId)
  {
    this.authCredentialsTypeId = authCredentialsTypeId;
  }

  public void setAuthCredentialsId(Long authCredentialsId)
  {
    this.authCredentialsId = authCredentialsId;
  }

  public void setAppConfigId(Long appConfigId)
  {
    this.appConfigId = appConfigId;
  }

  public void setAccessToken(String accessToken)
  {
    this.accessToken = accessToken;
  }

  public void setRefreshToken(String refreshToken)
  {
    this.refreshToken = refreshToken;
  }

  public void setAccessTokenExpirationTime(Long accessTokenExpirationTime)
  {
    this.accessTokenExpirationTime = accessTokenExpirationTime;
  }

  /**
   * Switches the manager to another config and reloads its URL keys; setAppConfigId alone would
   * leave authDetails holding the old config's keys.
   */
  public void setAuthDetails(Long appConfigId) throws Exception
  {
    this.appConfigId = appConfigId;
    setAuthDetails();
  }

  public Long getAuthCredentialsTypeId()
  {
    return this.authCredentialsTypeId;
  }

  public Long getAuthCredentialsId()
  {
    return this.authCredentialsId;
  }

  public Long getAppConfigId()
  {
    return this.appConfigId;
  }

  public String getAccessToken()
  {
    return this.accessToken;
  }

  public String getRefreshToken()
  {
    return this.refreshToken;
  }

  public Long getAccessTokenExpirationTime()
  {
    return this.accessTokenExpirationTime;
  }

  public JSONObject getAuthDetails()
  {
    return this.authDetails;
  }
}
