/*
 * Holds an app's registered OAuth client id and secret, loaded from APPFwAMOAuthClientDetails by
 * APP_ID. The handler and callback read them to build authorization and token requests.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth.oauth;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.io.Serializable;

public class IDMOAuthClient implements Serializable
{
  private Long uniqueId = null;

  private Long appId = null;

  private String clientId = null;

  private String clientSecret = null;

  /**
   * Leaves every field null for the setters to fill.
   */
  public IDMOAuthClient()
  {

  }

  /**
   * Looks up the client row for appId; when none exists, every field stays null and the getters
   * return null.
   */
  public IDMOAuthClient(Long appId) throws DataAccessException
  {
    Row clientRow = (Row) DBUtil.getRowFromTable("APPFwAMOAuthClientDetails", "APP_ID", appId);
    if (clientRow != null)
    {
      this.uniqueId = (Long) clientRow.get("UNIQUE_ID");
      this.appId = (Long) clientRow.get("APP_ID");
      this.clientId = (String) clientRow.get("CLIENT_ID");
      this.clientSecret = (String) clientRow.get("CLIENT_SECRET");
    }
  }

  public void setUniqueId(Long uniqueId)
  {
    this.uniqueId = uniqueId;
  }

  public void setAppId(Long appId)
  {
    this.appId = appId;
  }

  public void setClientId(String clientId)
  {
    this.clientId = clientId;
  }

  public void setClientSecret(String clientSecret)
  {
    this.clientSecret = clientSecret;
  }

  public Long getUniqueId()
  {
    return this.uniqueId;
  }

  public Long getAppId()
  {
    return this.appId;
  }

  public String getClientId()
  {
    return this.clientId;
  }

  public String getClientSecret()
  {
    return this.clientSecret;
  }
}
