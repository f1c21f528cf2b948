/*
 * Static helpers for log-collector agent administration that build persistence queries over
 * collector, host, port and configuration tables and turn the rows into id sets, JSON objects or
 * strings; updateAgentConfiguration also writes configuration rows. Most methods build a
 * SelectQuery, fetch one DataObject through PersistenceHandler or DBHandler, then read rows from
 * it by table name, so a table can only be read back if the query selected it. No state is shared
 * between calls apart from the logger. Many methods log their exceptions and return an empty or
 * partial result or null, while getHostIdsForFIM, getCollectorDisplayName and getCollectorID pass
 * DataAccessException to the caller.
 */
package com.calvodex.itsf.common.settings.agentadministration.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCStatusHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCAgentAccessLevel;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.portconfig.ManageSyslogListenerPort;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentUtil
{
    private static final Logger LOGGER = Logger.getLogger(AgentUtil.class.getName());
    
    /**
     * Returns the host ids of hosts with FIM log collection configured, with no extra filter, by
     * delegating with a null criteria.
     */
    public static Set<Long> getHostIdsForFIM() throws DataAccessException
    {
        return getHostIdsForFIM(null);
    }

    /**
     * Builds a query, with no criteria set, over log collectors joined to their node info and
     * extended info, and from the node on to Hosts and HostGroupMapping. The join type codes
     * differ: 2 for the two collector-side joins, 1 for Hosts and HostGroupMapping. Only five
     * columns are selected, and criteria must be applied separately, for example from
     * getAgentManagementCriteria.
     */
    public static SelectQuery getAgentManagementSelectQuery()
    {
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
        selectQuery.addJoin(new Join("ELALogCollectors", "ELANetworkNodeInfo", new String[] { "MACHINE_IDENTITY" }, new String[] { "NODE_INFO_ID" }, 2));
        selectQuery.addJoin(new Join("ELALogCollectors", "ELALogCollectorExtndInfo", new String[] { "COLLECTOR_ID" }, new String[] { "COLLECTOR_ID" }, 2));
        selectQuery.addJoin(new Join("ELANetworkNodeInfo", "Hosts", new String[] { "NODE_INFO_ID" }, new String[] { "NODE_INFO_ID" }, 1));
        selectQuery.addJoin(new Join("Hosts", "HostGroupMapping", new String[] { "HOST_ID" }, new String[] { "HOSTID" }, 1));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "MACHINE_IDENTITY"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "TYPE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "ERROR_CODE"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "STATUS"));
        return selectQuery;
    }

    /**
     * Restricts collectors to the remote native collector type id, read from LCCommonDataProvider
     * on each call, and ANDs a STATUS test against the status codes of WAITINGFORAPPROVAL and
     * REJECTED using operator 9.
     */
    public static Criteria getAgentManagementCriteria()
    {
        Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"), LCCommonDataProvider.getRemoteNativeCollectorTypeID(), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), new int[] { LCStatus.WAITINGFORAPPROVAL.getStatus(), LCStatus.REJECTED.getStatus() }, 9));
        return criteria;
    }
    
    /**
     * Collects host ids from HostDetails rows reached through configured log collection, its
     * collector, its configured log format and the Hosts row for the format's DEVICE_ID. Only
     * formats whose FORMAT_ID is the FIM format id qualify, and a non-null additionalCriteria is
     * ANDed on, so it may refer to any of the five joined tables. The Set drops duplicates: a host
     * with two FIM configurations is returned once.
     */
    public static Set<Long> getHostIdsForFIM(final Criteria additionalCriteria) throws DataAccessException
    {
    	final Set<Long> hostIDs = new HashSet<Long>();
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELALogCollectors", new String[] { "COLLECTOR_ID" }, new String[] { "COLLECTOR_ID" }, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[] { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" }, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, 2));
        selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, 2));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.FIM.getFormatID(), 0);
        if(additionalCriteria != null)
        {
        	criteria  = criteria.and(additionalCriteria);
        }
        selectQuery.setCriteria(criteria);
        final DataObject dataObject = PersistenceHandler.getPersistenceLite().get(selectQuery);
        // Ids are read from HostDetails rather than Hosts, and HOST_ID is cast to Long, so the
        // column must hold Long values.
        final Iterator iter = dataObject.getRows("HostDetails");
        while (iter.hasNext()) {
            final Row row = (Row) iter.next();
            hostIDs.add((Long) row.get("HOST_ID"));
        }
        return hostIDs;
    }
    
    /**
     * Returns DEVICE_ID for every row in ZA_SYSLOG_DEVICES, with no filter. A DataAccessException
     * is logged and the ids gathered so far, empty if the fetch itself failed, are returned
     * instead of an error.
     */
    public static Set<Long> getHostIdsForSyslogWithCred()
    {
        Set<Long> hostIds = new HashSet<Long>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ZA_SYSLOG_DEVICES"));
            query.addSelectColumn(Column.getColumn("ZA_SYSLOG_DEVICES", "*"));
            DataObject doo = PersistenceHandler.getPersistenceLite().get(query);
            Iterator iter = doo.getRows("ZA_SYSLOG_DEVICES");
            Row r = null;
            while(iter.hasNext()){
                r = (Row)iter.next();
                hostIds.add((Long)r.get("DEVICE_ID"));
            }
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(),e);
        }
        return hostIds;
    }
    
    /**
     * Reads the ZA_SYSLOG_DEVICES row for deviceId and copies USERNAME, PASSWORD, DEVICE_NAME as
     * DEVICENAME and SSH_PORT as PORT, converted to text so 22 becomes "22". With no matching row,
     * or on a JSON or data access error, the object comes back empty. The Hosts join is selected
     * but none of its columns are copied.
     */
    public static JSONObject getLinuxDeviceCredentials(Long deviceId)
    {
        JSONObject agentDetails = new JSONObject();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ZA_SYSLOG_DEVICES"));
            query.addSelectColumn(Column.getColumn("ZA_SYSLOG_DEVICES", "*"));
            query.addSelectColumn(Column.getColumn("Hosts", "*"));
            query.addJoin(new Join("ZA_SYSLOG_DEVICES", "Hosts", new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, 1));
            query.setCriteria(new Criteria(Column.getColumn("ZA_SYSLOG_DEVICES", "DEVICE_ID"), deviceId, 0));
            DataObject doo = PersistenceHandler.getPersistenceLite().get(query);
            if (!doo.isEmpty())
            {
                Row credRow = doo.getFirstRow("ZA_SYSLOG_DEVICES");
                agentDetails.put("USERNAME", credRow.get("USERNAME"));
                agentDetails.put("PASSWORD", credRow.get("PASSWORD"));
                agentDetails.put("DEVICENAME", credRow.get("DEVICE_NAME"));
                agentDetails.put("PORT", Integer.toString((Integer) credRow.get("SSH_PORT")));
            }
        }
        catch (JSONException | DataAccessException e)
        {
            LOGGER.log(Level.SEVERE,"Exception Occured in getting credentials fo linux device with message:" + e.getMessage());
        }
        return agentDetails;
    }
   
    /**
     * Reads the LCSYNC_AGENT_ACCESSLEVEL setting, parses it as an int, maps it to an access level
     * and returns that level's name. Any failure, including a missing or non-numeric setting, is
     * logged and yields null.
     */
    public static String getAccessLevel()
    {
        try
        {
            LCAgentAccessLevel accesslevel = LCAgentAccessLevel.getLCAgentAccessLevel(Integer.parseInt((String) ITSFCommonUtil.getLogCollectorConfiguration("LCSYNC_AGENT_ACCESSLEVEL")));
            // PRIVILEGEDACTION is reported as WAITFORADMINACTION, so this method never returns the
            // name PRIVILEGEDACTION.
            if (accesslevel == LCAgentAccessLevel.PRIVILEGEDACTION)
            {
                accesslevel = LCAgentAccessLevel.WAITFORADMINACTION;
            }
            return accesslevel.name();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception Occured in getting Access level: ", e);
        }
        return null;
    }
    
    /**
     * Applies the optional ACCESS_LEVEL, DATA_FOLDER_SIZE and AGENT_AUTO_UPGRADE keys of
     * reqJsonObject to their LogCollectorConfiguration rows, which are fetched together in one
     * query. Row changes are gathered in dObj and written by one update at the end, so an
     * exception before it writes none of these rows. The LCStatusHandler and LCCommonDataProvider
     * calls made for ACCESS_LEVEL are not undone.
     */
    public static void updateAgentConfiguration(JSONObject reqJsonObject)
    {
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("LogCollectorConfiguration"));
            Criteria criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("LogCollectorConfiguration", "CONF_NAME"), new String[] { "LCSYNC_AGENT_ACCESSLEVEL","MAX_AGENT_DATA_FOLDER","AGENT_AUTO_UPGRADE" }, 8);
            sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("LogCollectorConfiguration", "*"));
            sq.setCriteria(criteria);
            DataObject dObj = PersistenceHandler.getPersistence().get(sq);
            // Fetched up front for the access-level branch; the other two branches replace it with
            // their own row.
            Row row = dObj.getRow("LogCollectorConfiguration", new Criteria(Column.getColumn("LogCollectorConfiguration", "CONF_NAME"), "LCSYNC_AGENT_ACCESSLEVEL", 0));
            if(reqJsonObject.has("ACCESS_LEVEL"))
            {
            	// Only the exact names WAITFORADMINACTION and REJECT select those levels. Any
            	// other value falls to NORESTRICTION and first calls
            	// updateAllPendingCollectorStatus with APPROVED: "REJECT" stores REJECT's value,
            	// while "reject" updates pending collectors and stores NORESTRICTION.
            	LCAgentAccessLevel accessLevel = LCAgentAccessLevel.NORESTRICTION;
                if (reqJsonObject.optString("ACCESS_LEVEL").equals(LCAgentAccessLevel.WAITFORADMINACTION.name()))
                {
                    accessLevel = LCAgentAccessLevel.WAITFORADMINACTION;
                }
                else if (reqJsonObject.optString("ACCESS_LEVEL").equals(LCAgentAccessLevel.REJECT.name()))
                {
                    accessLevel = LCAgentAccessLevel.REJECT;
                }
                else
                {
                     LCStatusHandler.updateAllPendingCollectorStatus(LCStatus.APPROVED);
                }
                LCCommonDataProvider.setAccesslevel(accessLevel);
                // The enum's numeric value is stored as text, which getAccessLevel parses back
                // with Integer.parseInt.
                row.set("CONF_VALUE", String.valueOf(accessLevel.getValue()));
                dObj.updateRow(row);
            }
            if(reqJsonObject.has("DATA_FOLDER_SIZE"))
            {
                row = dObj.getRow("LogCollectorConfiguration", new Criteria(Column.getColumn("LogCollectorConfiguration", "CONF_NAME"), "MAX_AGENT_DATA_FOLDER", 0));
                // The request's string is stored as given, with no range or number check here.
                row.set("CONF_VALUE",reqJsonObject.getString("DATA_FOLDER_SIZE"));
                dObj.updateRow(row);
            }
            if(reqJsonObject.has("AGENT_AUTO_UPGRADE"))
            {
                row = dObj.getRow("LogCollectorConfiguration", new Criteria(Column.getColumn("LogCollectorConfiguration", "CONF_NAME"), "AGENT_AUTO_UPGRADE", 0));
                // org.json getBoolean also accepts the strings "true" and "false" in any case, and
                // the stored text is always "true" or "false".
                row.set("CONF_VALUE",String.valueOf(reqJsonObject.getBoolean("AGENT_AUTO_UPGRADE")));
                dObj.updateRow(row);
            }
            PersistenceHandler.getPersistence().update(dObj);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception Occuring while updating agent configuration: ", e);
        }	
    }

    /**
     * Splits a comma-separated id list, so "12,15" gives "12" and "15", kept as strings in the
     * criteria. Each matching host's IP address goes into unixHost when HostDetails.TYPE equals
     * "Unix" ignoring case, and into otherHost otherwise. On any error the result holds only
     * STATUS set to FAILURE, because the arrays are added only after the loop.
     */
    public static JSONObject getUnixHost(String hostIds)
    {
        JSONObject resultObj = new JSONObject();
        String[] hostList = hostIds.split(",");
        Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), hostList, 8);  // 8 - IN
                
        final String[] hId = {"HOST_ID"};
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Hosts"));
                
        sql.addSelectColumn(Column.getColumn("Hosts", "*"));
        sql.addSelectColumn(Column.getColumn("HostDetails", "*"));
        sql.addJoin(new Join(Table.getTable("Hosts"),Table.getTable("HostDetails"),hId,hId,2));
        sql.setCriteria(criteria);
        try
        {
            DataObject dataObject = PersistenceHandler.getPersistence().get(sql);
            Iterator<?> rows = dataObject.getRows("HostDetails");
            JSONArray unixArr = new JSONArray();
            JSONArray otherArr = new JSONArray();
            while (rows.hasNext())
            {
                Row row = (Row) rows.next();
                // Finds the Hosts row for this HostDetails row inside the fetched DataObject,
                // without a second query; next() is called directly, relying on the joined Hosts
                // row being present.
                Iterator<?> hostRows = dataObject.getRows("Hosts", new Criteria(new com.adventnet.ds.query.Column("Hosts", "HOST_ID"), row.get("HOST_ID"), 0));
                Row hostRow = (Row) hostRows.next();
                if (((String) row.get("TYPE")).equalsIgnoreCase("Unix"))
                {
                    unixArr.put(hostRow.get("HOST_IPADDRESS"));
                }
                else
                {
                    otherArr.put(hostRow.get("HOST_IPADDRESS"));
                }
            }
            resultObj.put("unixHost", unixArr);
            resultObj.put("otherHost", otherArr);
            return resultObj;
                    
        }
        catch (Exception ex)
        {
            try
            {
                resultObj.put("STATUS", "FAILURE");
            }
            catch (JSONException e)
            {
                LOGGER.log(Level.SEVERE, "Exception Occured in getUnixHost", e);
            }
            LOGGER.info("Exception occurred while gettingUnixhostIPS , exception details : " + ex);
        }
        return resultObj;
    }

    /**
     * Filters an already fetched set of listener ports by application protocol and transport
     * protocol. With isOnlyEnabled, only enabled ports count and they are grouped by their mapping
     * row's STATUS, such as {"<status>":[514,1514]}. Otherwise each matching port maps to its row
     * ID, such as {"514":3}. Errors are logged and the partly filled object is returned.
     */
    public static JSONObject getAgentPorts(DataObject portsDObj, final String protocol, final String appProtocol, boolean isOnlyEnabled)
    {
        JSONObject portsJObj = new JSONObject();
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("SysLogListenerPorts", "APPLICATION_PROTOCOL"), appProtocol, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SysLogListenerPorts", "PROTOCOL"), protocol, 0));
            if (isOnlyEnabled)
            {
                criteria = criteria.and(new Criteria(Column.getColumn("SysLogListenerPorts", "ENABLED"), true, 0));
                
                Iterator<Row> listenerItr = portsDObj.getRows("SysLogListenerPorts", criteria);
                // Listener and mapping rows are consumed in step, so the n-th listener row is
                // paired with the n-th mapping row.
                Iterator<Row> mappingItr = portsDObj.getRows("SysLogListenerPortsCollectorMapping", criteria);
                JSONArray portsArray;
                
                while (listenerItr.hasNext())
                {
                    Row listenerRow = listenerItr.next();
                    Row mappingRow = mappingItr.next();
                    String status = String.valueOf(mappingRow.get("STATUS"));
                    
                    // The status array is created on first use and later ports are appended to it,
                    // so ports with equal status share one list.
                    if (portsJObj.has(status))
                    {
                        portsArray = portsJObj.getJSONArray(status);
                    }
                    else
                    {
                        portsArray = new JSONArray();
                        portsJObj.put(status, portsArray);
                    }
                    portsArray.put(listenerRow.get("PORT"));
                }
            }
            else
            {
                // A null iterator is treated as no matching rows.
                Iterator<Row> itr = (Iterator<Row>) portsDObj.getRows("SysLogListenerPorts", criteria);
                while (itr != null && itr.hasNext())
                {
                    Row row = (Row) itr.next();
                    portsJObj.put(String.valueOf(row.get("PORT")), row.get("ID"));
                }
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Getting " + protocol + " ports for " + appProtocol + " application failed with " + ex.getMessage(), ex);
        }
        return portsJObj;
    }

    /**
     * Loads every listener port mapped to collectorID in one query, then for each application
     * protocol builds an object keyed by UDP and TCP, plus TLS only when isOnlyEnabled, leaving
     * out transports with no ports. Each requested protocol appears in the result even when its
     * object is empty, and a repeated protocol overwrites its earlier entry. A failed fetch is
     * logged and returns an empty object.
     */
    public static JSONObject getAgentPorts(Long collectorID, boolean isOnlyEnabled, final String... appProtocols)
    {
        JSONObject allPorts = new JSONObject();
        try
        {
            DataObject portsDObj = PersistenceHandler.getPersistence().get(ManageSyslogListenerPort.getSelectQueryForListenerPorts(new Criteria(Column.getColumn("SysLogListenerPortsCollectorMapping", "COLLECTOR_ID"), collectorID, 0)));
            
            for (String appProtocol : appProtocols)
            {
                JSONObject appPort = new JSONObject();
                
                JSONObject udpPort = getAgentPorts(portsDObj, "UDP", appProtocol, isOnlyEnabled);
                JSONObject tcpPort = getAgentPorts(portsDObj, "TCP", appProtocol, isOnlyEnabled);

                if (udpPort.length() > 0)
                {
                    appPort.put("UDP", udpPort);
                }
                
                if (tcpPort.length() > 0)
                {
                    appPort.put("TCP", tcpPort);
                }

                // TLS is looked up only for enabled-port queries, so the ID-keyed form holds at
                // most UDP and TCP.
                if (isOnlyEnabled)
                {
                    JSONObject tlsPort = getAgentPorts(portsDObj, "TLS", appProtocol, isOnlyEnabled);
                    if (tlsPort.length() > 0)
                    {
                        appPort.put("TLS", tlsPort);
                    }
                }
                allPorts.put(appProtocol, appPort);
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return allPorts;
    }
    
    /**
     * Returns DISPLAYNAME of the network node whose NODE_INFO_ID matches the given collector's
     * MACHINE_IDENTITY, or null if no row matches. Data access errors propagate to the caller.
     */
    public static String getCollectorDisplayName(Long collectorID) throws DataAccessException
    {
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
		selectQuery.addJoin(new Join("ELANetworkNodeInfo", "ELALogCollectors", new String[]{"NODE_INFO_ID"}, new String[]{"MACHINE_IDENTITY"}, 1));
		
		selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "DISPLAYNAME"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors","COLLECTOR_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors","MACHINE_IDENTITY"));
		
		selectQuery.setCriteria(new Criteria(Column.getColumn("ELALogCollectors","COLLECTOR_ID"), collectorID, 0));
    	DataObject dataObject = PersistenceHandler.getPersistenceLite().get(selectQuery);
    	
    	if(!dataObject.isEmpty())
    	{
    	    return (String) dataObject.getFirstRow("ELANetworkNodeInfo").get("DISPLAYNAME");
    	}
    	return null;
    }
    
    /**
     * Looks up the HostDetails row for deviceID and returns its SLID as the collector id. The
     * first row is read with no hasNext check, so a HostDetails row must exist for the device.
     */
    public static Long getCollectorID(Long deviceID) throws DataAccessException
    {
    	Criteria colCriteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceID, 0);
        DataObject dObj = DBHandler.getPersistenceLiteObject().get("HostDetails", colCriteria);
        return (Long) ((Row) dObj.getRows("HostDetails").next()).get("SLID");
    }
    
}
