/*
 * Supplies a group-based picker that lists Windows hosts along with their group, details and log
 * collector. getDefaultSelectQuery joins HostGroup through HostGroupMapping to Hosts, then on to
 * HostDetails, ELANetworkNodeInfo and ELALogCollectors, selecting aliased IDs, names and collector
 * status. getDefaultCriteria keeps HostDetails rows whose TYPE matches the Windows category name.
 * customizeSearchResults then sets isCheckedDisabled on each row by whether web server log formats
 * already exist for that host.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.application.webserver.iis;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.settings.devicegroup.table.model.GroupBasedTableModel;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class IISDeviceFilterModel extends GroupBasedTableModel implements Serializable
{

  /**
   * Key written into every result row by customizeSearchResults; IISDiscoveryTableModel uses the
   * same key name.
   */
  public static final String CHECKED_AND_DISABLED = "isCheckedDisabled";

  /**
   * ELALogCollectors is joined from HostDetails on SLID, so it depends on the HostDetails join
   * added before it. Join types 1 and 2 are passed as given, and the third argument of each
   * Column.getColumn call sets the alias of that select column.
   */
  public SelectQuery getDefaultSelectQuery()
  {
    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostGroup"));
    selectQuery.addJoin(new Join("HostGroup", "HostGroupMapping", new String[] { "ID" }, new String[] { "GROUPID" }, 1));
    selectQuery.addJoin(new Join("HostGroupMapping", "Hosts", new String[] { "HOSTID" },
        new String[] { "HOST_ID" }, 1));
    selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[] { "HOST_ID" },
        new String[] { "HOST_ID" }, 2));
    selectQuery.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[] { "NODE_INFO_ID" },
        new String[] { "NODE_INFO_ID" }, 2));
    selectQuery.addJoin(
        new Join("HostDetails", "ELALogCollectors", new String[] { "SLID" }, new String[] { "COLLECTOR_ID" }, 1));

    selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID", "NODE_INFO_ID"));
    selectQuery.addSelectColumn(Column.getColumn("HostGroup", "ID", "GROUP_ID"));
    selectQuery.addSelectColumn(Column.getColumn("HostGroupMapping", "GROUPID", "GROUPMAPPING_GROUP_ID"));
    selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "DEVICE_ID"));
    selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_NAME", "HOST_NAME"));
    selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID", "DEVICEDETAILS_ID"));
    selectQuery.addSelectColumn(Column.getColumn("HostDetails", "SLID", "SLID_1"));
    selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID", "COLLECTOR_ID"));
    selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "STATUS", "COLLECTOR_STATUS"));
    return selectQuery;
  }

  /**
   * Compares HostDetails.TYPE with the Windows category name using comparison code 0.
   */
  protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler)
  {
    Criteria criteria= new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), 0);
    return criteria;
  }


  /**
   * Runs one query per result row, joining WebServerConfiguration to ELAConfiguredLogFormats on
   * APPID and FORMAT_CONFIG_ID and limiting it to that row's host as DEVICE_ID. A non-empty result
   * sets isCheckedDisabled to true, and an empty one sets it to false.
   */
  public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler,
      JSONArray resultJsonArray) throws BaseStatusCode
  {
    try
    {
      for (int i = 0; i < resultJsonArray.length(); i++)
      {
        JSONObject temp = resultJsonArray.getJSONObject(i);
        // optLong gives 0 when the key is absent or not numeric, and that 0 is then used in the
        // DEVICE_ID test.
        Long hostId = temp.optLong("Hosts_HOST_ID");
        SelectQuery query = new SelectQueryImpl(Table.getTable("WebServerConfiguration"));
        query.addJoin(new Join("WebServerConfiguration", "ELAConfiguredLogFormats",
            new String[] { "APPID" }, new String[] { "FORMAT_CONFIG_ID" }, 2));
        query.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), hostId,0));
        DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get(query);
        if(dataObject.isEmpty()){
          temp.put(CHECKED_AND_DISABLED, false);
        }
        else {
          temp.put(CHECKED_AND_DISABLED, true);
        }
      }
    }
    catch (Exception exp)
    {
      // An exception stops the marking at the failing row: earlier rows keep their flag, later
      // rows get none, and the array is still returned.
      exp.printStackTrace();
    }
    return resultJsonArray;
  }

}
