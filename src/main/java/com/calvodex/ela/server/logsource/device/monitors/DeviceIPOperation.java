/*
 * Rechecks stored devices against DNS and writes back any IP change. getUpdateIpDeviceDO loads
 * each node with its IP configuration, hosts, host details and event-log store settings into one
 * DataObject. updateDevicesIP resolves each node's name, refreshes the ping status for devices in
 * PING collection status and, if refresh is enabled, calls checkAndupdateDeviceData. That method
 * and its helpers only edit rows inside the DataObject: new IP, cleared duplicates at the same
 * site, IP configuration and a history row. updateDevicesIP then persists everything with one
 * update call and notifies the log collector.
 */
package com.calvodex.ela.server.logsource.device.monitors;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.google.common.net.InetAddresses;
import com.calvodex.ela.server.logcollection.logcollector.request.LCUpdateRequestManager;
import com.calvodex.ela.server.logsource.device.config.ExtendedDeviceActions;
import com.calvodex.itsf.common.constants.ITSFConstants;
import com.calvodex.itsf.common.executors.queue.priority.PriorityQueueField;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class DeviceIPOperation
{
  private static final Logger LOGGER = Logger.getLogger(DeviceIPOperation.class.getName());

  /**
   * The criteria select which nodes are loaded; the validator passes a single NODE_INFO_ID. The
   * format and collection tables are joined only to reach ELAEventLogStoreConfig, and their
   * columns are not selected.
   */
  public static DataObject getUpdateIpDeviceDO(Criteria criteria) throws DataAccessException{
    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
    selectQuery.addJoin(new Join("ELANetworkNodeInfo","ELANodeIPConfigurations",new String[]{"NODE_INFO_ID"},new String[]{"NODE_INFO_ID"},Join.LEFT_JOIN));
    selectQuery.addJoin(new Join("ELANetworkNodeInfo","Hosts",new String[]{"NODE_INFO_ID"},new String[]{"NODE_INFO_ID"},Join.LEFT_JOIN));
    selectQuery.addJoin(new Join("Hosts","HostDetails",new String[]{"HOST_ID"},new String[]{"HOST_ID"},Join.LEFT_JOIN));
    selectQuery.addJoin(new Join("Hosts", "ELAConfiguredLogFormats", new String[] {"HOST_ID"},new String[] {"DEVICE_ID"}, 2));
    selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection",new String[] {"FORMAT_CONFIG_ID"},new String[] {"FORMAT_CONFIG_ID"}, 2));
    selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAEventLogStoreConfig",new String[] {"COLLECTION_CONFIG_ID"},new String[] {"STORE_ID"}, Join.LEFT_JOIN));
    selectQuery.setCriteria(criteria);
    selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","*"));
    selectQuery.addSelectColumn(Column.getColumn("ELANodeIPConfigurations","*"));
    selectQuery.addSelectColumn(Column.getColumn("Hosts","*"));
    selectQuery.addSelectColumn(Column.getColumn("HostDetails","*"));
    selectQuery.addSelectColumn(Column.getColumn("ELAEventLogStoreConfig","*"));
    return PersistenceDBUtil.getPersistence().get(selectQuery);
  }

  public void updateDevicesIP(DataObject dobj) throws DataAccessException
  {
    Iterator itr = dobj.getRows("ELANetworkNodeInfo");
    while (itr.hasNext()){
       Row deviceRow = (Row) itr.next();
       Long nodeId = (Long) deviceRow.get("NODE_INFO_ID");
       // Only the first Hosts row linked to the node is used for the store lookup, the host
       // details and the notification.
       Row hostRow = dobj.getRow("Hosts", deviceRow);
       Row evtLogStoreRow = dobj.getRow("ELAEventLogStoreConfig", dobj.getRow("ELAConfiguredLogCollection", hostRow));
       String name = (String)deviceRow.get("NAME");
       String dnsName = (String)deviceRow.get("FQDN");
       // getInetAddress tries its names in order. For NAME "srv01" and FQDN "srv01.corp.local", it
       // normally tries "srv01" and falls back to the FQDN. When the store namespace is FQDN, both
       // attempts use the FQDN.
       if(evtLogStoreRow != null && ((Long)evtLogStoreRow.get("NAMESPACE")).longValue()==ITSFConstants.NameSpace.FQDN.getNamespaceCode()) name = dnsName;
       Boolean isRefreshEnabled = (Boolean) deviceRow.get("IS_REFRESHENABLED");
      
       InetAddress[] address = getInetAddress(name,dnsName);
       if((dobj.containsTable("Hosts")) && (dobj.containsTable("HostDetails"))){
    	   Row deviceDetailsrow = dobj.getRow("HostDetails",hostRow);
    	   LogCollectionStatus collectionstatus = DeviceUtil.getLogCollectionStatus(deviceDetailsrow);
    	   // Reachability is probed only for devices whose collection status is PING; other
    	   // devices skip straight to the refresh step.
    	   if (collectionstatus == LogCollectionStatus.PING)
           {
             boolean device_status = false;
            if(address!=null){
      	      for (InetAddress addr : address)
                {
                  try
                  {
                    // Each resolved address is tried with a 1000 ms isReachable, then
                    // CommonUtil.isPingable. The first reachable address ends the loop. An
                    // exception on one address is logged and the next address is tried.
                    if(addr.isReachable(1000) || CommonUtil.isPingable(addr))
                    {
                      device_status = true;
                      break;
                    }
                  }
                  catch (Exception exp)
                  {
                    LOGGER.log(Level.SEVERE, "Exception occured with e : ", exp);
                  }
                }
      	     }
      	     // If resolution failed or no resolved address answered, the IP already stored on the
      	     // node is pinged as a last chance before the status is saved.
      	     if(!device_status){
      	    	 String ip = (String) deviceRow.get("IPADDRESS");
      	    	 device_status = CommonUtil.isPingable(ip);
      	     }
      	     ExtendedDeviceActions.updatePingNowStatus(device_status,deviceDetailsrow,dobj);
           }
       }
       // The && means checkAndupdateDeviceData runs, and edits rows, only for refresh-enabled
       // nodes. The persist and the notification happen only when it reports a change. The update
       // writes every row edited in dobj, including merged rows of other nodes and history.
       if((isRefreshEnabled) && (checkAndupdateDeviceData(address,dobj,deviceRow,new PriorityQueueField<Long>(nodeId)))){
          PersistenceDBUtil.getPersistence().update(dobj);
          try { 
        	  // A failed notification is only logged; by this point the database update has
        	  // already been written.
        	  LCUpdateRequestManager.getInstance().handleUpdateRequest((Long)hostRow.get("HOST_ID"), LCModifiedOperation.UPDATE, LCModifiedCategory.DEVICE);
          } catch(IllegalAccessException e) {
          	LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
          }
       }
    }
    
  }

  /**
   * Returns whether anything in dobj changed, starting from true. It returns false when resolution
   * failed. Only the first resolved address is compared with the stored IPADDRESS.
   */
  private boolean checkAndupdateDeviceData(InetAddress[] address,DataObject dobj,Row deviceRow,PriorityQueueField<Long> nodeID) throws DataAccessException
  {
	boolean status = true;
    String existingIP =  (String) deviceRow.get("IPADDRESS");
    if (address != null)
    {
      if (address[0].getHostAddress() != null)
      {
        if((existingIP != null) && (existingIP.equals(address[0].getHostAddress())))
        {
          status = false;
        }
        else
        {
          checkAndUpdateNewIP(dobj, deviceRow, address[0].getHostAddress(),address[0].getCanonicalHostName());
        }
      }
      else
      {
        status = false;
      }
      // The non-short-circuit | makes the configuration step run even when status is already true,
      // so the IP lists and history are still updated along with a new IP.
      status = status | checkAndupdateConfiguration((Long) nodeID.getData(), dobj, address,existingIP);
      LOGGER.log(Level.FINE, "IP address successfully updated for device {0}", (String) deviceRow.get("NAME"));
    }
    else
    {
      LOGGER.log(Level.FINE, "Unable to resolve DNS for device {0}", (String) deviceRow.get("NAME"));
    }
    return status;
  }

  /**
   * Errors while building or writing rows are logged at FINE and swallowed, and the current status
   * is returned. It stays true unless the existing-row branch had set it false.
   */
  private boolean checkAndupdateConfiguration(Long nodeid,DataObject dobj,InetAddress[] address,String oldIP)
  {
    boolean status = true;
    try
    {
      DeviceIP ipaddress = new DeviceIP(address);
      if (dobj.containsTable("ELANodeIPConfigurations"))
      {
         Row row = dobj.getFirstRow("ELANodeIPConfigurations");
        // An existing configuration row is rewritten, with a history row added, only when
        // compareWithExistingData returns true; otherwise this step reports no change.
        if (compareWithExistingData(row, ipaddress))
        {
          row.set("NODE_INFO_ID", nodeid);
          row.set("IPV4", ipaddress.getIPV4Address());
          row.set("IPV6", ipaddress.getIPV6Address());
          dobj.updateRow(row);

          checkAndupdateHistory(dobj,nodeid, ipaddress);
        }
        else
        {
          status = false;
        }
      }
      else
      {
        Row row = new Row("ELANodeIPConfigurations");
        row.set("NODE_INFO_ID", nodeid);
        // Without resolved addresses, the old IP string fills the IPV4 column and is appended to
        // both lists that the history row records.
        if(address != null){
          row.set("IPV4", ipaddress.getIPV4Address());
          row.set("IPV6", ipaddress.getIPV6Address());
        } else {
            ipaddress.setIPV4Address(oldIP);
            row.set("IPV4", oldIP);
            ipaddress.setIPV6Address(oldIP);
          }
        dobj.addRow(row);
        checkAndupdateHistory(dobj,nodeid, ipaddress);
      }
    }
    catch (Exception exp)
    {
      LOGGER.log(Level.FINE, "Unable to process configuration updates for device {0}", nodeid);
    }
    return status;
  }

  private boolean compareWithExistingData(Row firstRow, DeviceIP ipaddress 
  )
  {
      return false;  
  }

  /**
   * The history row goes into the same DataObject, so it is persisted only by the caller's update.
   * A failure to add it is logged and does not stop the IP update.
   */
  private void checkAndupdateHistory(DataObject dobj, Long nodeId, DeviceIP ipaddress ){
    Row row = new Row("ELANodeIPHistory");
    row.set("ENTRY_TIME", System.nanoTime());
    row.set("NODE_ID", nodeId);
    row.set("IPV4",ipaddress.getIPV4Address());
    row.set("IPV6",ipaddress.getIPV6Address());
    try
    {
      dobj.addRow(row);
    } catch (Exception exp)
    {
      LOGGER.log(Level.FINE, "Unable to add history for device: {0} Exception details : {1}", new Object[]{ nodeId, exp.getMessage() });
    }
  }

  /**
   * Returns every address of the first name that resolves, or null if every name fails; each
   * failure is logged at FINE.
   */
  private InetAddress[] getInetAddress(String... list)
  {
    for(String name: list){
      try
      {
        InetAddress[] address = InetAddress.getAllByName(name);
        return address;
      }
      catch (Exception exp)
      {
        LOGGER.log(Level.FINE, "Unable to resolve device : {0} Exception details : {1}", new Object[]{ name, exp.getMessage() });
      }
    }
    return null;
  }

  /**
   * Frees newIPAddress within the device's site before assigning it. Any other node there still
   * holding it gets its IP and FQDN reset to its NAME, and its hosts get theirs reset to
   * HOST_NAME. Those edits are merged into dobjOrg so the caller's single update persists them.
   */
  private void checkAndUpdateNewIP(DataObject dobjOrg, Row deviceRow, String newIPAddress,String newFqdn) throws DataAccessException
  {
    Criteria crit = new Criteria(Column.getColumn("ELANetworkNodeInfo", "SITE_ID"), deviceRow.get("SITE_ID"), QueryConstants.EQUAL);
    crit = crit.and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "IPADDRESS"), newIPAddress, QueryConstants.EQUAL));
    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
    selectQuery.addJoin(new Join("ELANetworkNodeInfo","Hosts",new String[] {"NODE_INFO_ID"},new String[] {"NODE_INFO_ID"},Join.LEFT_JOIN));
    selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*"));
    selectQuery.addSelectColumn(Column.getColumn("Hosts", "*"));
    selectQuery.setCriteria(crit);
    DataObject existingDetailsDO = PersistenceDBUtil.getPersistence().get(selectQuery);
    boolean mergeDO = false;
    if (!existingDetailsDO.isEmpty())
    {
      if (existingDetailsDO.containsTable("ELANetworkNodeInfo"))
      {
        // Only the first matching node row is reset, while every matching Hosts row is reset
        // below.
        Row existingRow = existingDetailsDO.getFirstRow("ELANetworkNodeInfo");
        existingRow.set("IPADDRESS", existingRow.get("NAME"));
        existingRow.set("FQDN", existingRow.get("NAME"));
        existingDetailsDO.updateRow(existingRow);
        mergeDO = true;
      }
      if (existingDetailsDO.containsTable("Hosts"))
      {
        Iterator it = existingDetailsDO.getRows("Hosts");
        while (it.hasNext())
        {
          Row existingRow = (Row) it.next();
          existingRow.set("HOST_IPADDRESS", existingRow.get("HOST_NAME"));
          existingRow.set("DNS_FULLNAME", existingRow.get("HOST_NAME"));
          existingDetailsDO.updateRow(existingRow);
          mergeDO = true;
        }
      }
    }

    LOGGER.info("IPAddress updated for device" + deviceRow.get("NAME") + " ipAddress : " + newIPAddress);
    deviceRow.set("IPADDRESS", newIPAddress);
    deviceRow.set("FQDN", InetAddresses.isInetAddress((String)deviceRow.get("FQDN"))?newFqdn:deviceRow.get("FQDN"));
    LOGGER.info("FQDN updated for device" + deviceRow.get("NAME") + " ipAddress : " + deviceRow.get("FQDN"));
    // Every host row of this device takes the new IP, with the same rule for DNS_FULLNAME.
    for (Iterator it = dobjOrg.getRows("Hosts"); it.hasNext();)
    {
      Row hostRow = (Row) it.next();
      hostRow.set("HOST_IPADDRESS", newIPAddress);
      hostRow.set("DNS_FULLNAME",InetAddresses.isInetAddress((String)hostRow.get("DNS_FULLNAME"))?newFqdn:hostRow.get("DNS_FULLNAME"));
      dobjOrg.updateRow(hostRow);
    }
    if (mergeDO)
    {
      dobjOrg.merge(existingDetailsDO);
    }
    dobjOrg.updateRow(deviceRow);

  }

  private class DeviceIP
  {
    private JSONArray ipv4 = new JSONArray();
    private JSONArray ipv6 = new JSONArray();

    public DeviceIP(InetAddress[] address)
    {
      if (address != null)
      {
        loadIPV6andV4Address(address);
      }
    }

    private void loadIPV6andV4Address(InetAddress[] address)
    {
      for (InetAddress addr : address)
      {
        if (addr instanceof Inet4Address)
        {
          ipv4.put(addr.getHostAddress());
        }
        else if (addr instanceof Inet6Address)
        {
          ipv6.put(addr.getHostAddress());
        }
      }
    }

    public String getIPV4Address()
    {
      return ipv4.length()>0?ipv4.toString():null;
    }
    public void setIPV4Address(String address)
    {
      ipv4.put(address);
    }
    public void setIPV6Address(String address)
    {
      ipv6.put(address);
    }
    public String getIPV6Address()
    {
      return ipv6.length()>0?ipv6.toString():null;
    }

  }
}
