/*
 * Lists IIS sites discovered on one server and marks the ones already configured.
 * getDefaultCriteria resolves a server ID from the DEVICE_NAME parameter through IISUtil and
 * filters IISDiscoveredSites by it. customizeSearchResults resolves a web server ID, gets the
 * application ID from IISUtil.addAndGetIISUniqueId and checks each row against IISConfiguredSites,
 * setting isCheckedDisabled. Search and sort both use SITE_NAME.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.application.webserver.iis;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.application.webserver.iis.IISUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class IISDiscoveryTableModel extends BaseClientDBTableModel
{

  public static final String CHECKED_AND_DISABLED = "isCheckedDisabled";
  public static final String DISABLED = "isDisabled";
  @Override
  protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode
  {
    // deviceName stays null when DEVICE_NAME is absent, and serverId stays 0 if
    // IISUtil.getServerID throws. Either value is passed on as is.
    Long serverId = 0L;
    String deviceName = null;
    if(requestHandler.containsParameter("DEVICE_NAME")){
      deviceName = requestHandler.getString("DEVICE_NAME");
    }
    try
    {
      serverId = IISUtil.getServerID(deviceName);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    Criteria criteria = new Criteria(Column.getColumn("IISDiscoveredSites","SERVER_ID"), serverId,0);
    return criteria;
  }

  @Override
  protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler,
      JSONArray resultJsonArray) throws BaseStatusCode
  {

    // WEBSERVER_ID takes precedence over a lookup by DEVICE_NAME. The value stays -1 only if that
    // lookup throws, and in that case rows are returned without the flag.
    Long webServerId = -1L;
    if(requestHandler.containsParameter("WEBSERVER_ID")) {
      webServerId = requestHandler.getLong("WEBSERVER_ID");
    }
    else {
      try {
        webServerId = IISUtil.getWebserverIdFromDeviceName(requestHandler.getString("DEVICE_NAME"));
      }
      catch (Exception exp) {
        exp.printStackTrace();
      }
    }
    if(webServerId != -1) {
      try
      {
        // One application ID, fetched once before the loop, is used for every row.
        Long appId=IISUtil.addAndGetIISUniqueId(webServerId);
        for(int i=0;i<resultJsonArray.length();i++){

          JSONObject temp = resultJsonArray.getJSONObject(i);
          String siteName = temp.optString("IISDiscoveredSites_SITE_NAME", null);
          String siteType = temp.optString("IISDiscoveredSites_SITE_TYPE", null);
          // A row counts as configured only when APPID, SITE_NAME and SITE_TYPE all match. For
          // example, a configured site with the same name but a different type leaves the flag
          // false.
          Criteria criteria = new Criteria(Column.getColumn("IISConfiguredSites","APPID"),appId,0).and(new Criteria(Column.getColumn("IISConfiguredSites","SITE_NAME"), siteName, 0)).and(new Criteria(Column.getColumn("IISConfiguredSites","SITE_TYPE"), siteType, 0));
          DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get("IISConfiguredSites", criteria);
          if(dataObject.isEmpty()){
            temp.put(CHECKED_AND_DISABLED, false);
          }
          else {
            temp.put(CHECKED_AND_DISABLED, true);
          }
        }

      }
      catch(Exception exp){
        // A failure leaves the remaining rows without the flag, and the array is returned either
        // way.
        exp.printStackTrace();
      }

    }
    return resultJsonArray;
  }

  @Override
  protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
    return Column.getColumn("IISDiscoveredSites","SITE_NAME");
  }

  @Override
  protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
    return new SortColumn(Column.getColumn("IISDiscoveredSites","SITE_NAME"), true);
  }
}
