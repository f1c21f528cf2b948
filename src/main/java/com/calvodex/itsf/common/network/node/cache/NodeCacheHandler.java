/*
 * Finds, creates and updates network node records in ELANetworkNodeInfo, along with their
 * GUID-to-domain rows in ITSFNetworkNodeDomainMap. findNetworkNodeInfo is the main entry point: it
 * searches through getNetworkNodeInfoDO, which tries node ID, then GUID within the domain, then
 * machine UUID, then name, address and FQDN within the site and domain or workgroup. On a usable
 * match it raises the reference count and fills in OS and domain details; otherwise, or when the
 * node counts as decommissioned, createNewRecord inserts a fresh row and the node is queued with
 * the monitor. getNetworkNodeInfo(JSONObject) turns request JSON into the descriptor these lookups
 * take, and getNetworkNodeInfoRecord turns rows back into descriptors. Mapping rows are either
 * added to the same DataObject as the node row or written by updateMappingRecord after it checks
 * the GUID against ELADomainComputerDetails.
 */
package com.calvodex.itsf.common.network.node.cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.database.actions.DataBaseReqestProcessor;
import com.calvodex.itsf.common.executors.queue.priority.Priority;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.network.node.CacheStatusContainer;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description
 *      This class is responsible for handling both network and device cache
 * 
 */
public class NodeCacheHandler
{

    /**
     * Delegates to the network node implementation from ImplProvider; none of the tables below are
     * read here.
     */
    public static NetworkNodeInfo getLocalDeviceInfo()
    {
        return ImplProvider.getNetworkNodeImpl().getLocalDeviceInfo();
    }

    /**
     * Returns the stored node matching dnsInfo, or a newly inserted one. A stored node is reused
     * only when force-add is off, the lookup returned a node row, and the node is not
     * decommissioned; every other case inserts a new row, so a decommissioned device gets a fresh
     * record instead of being revived.
     */
    public static NetworkNodeInfo findNetworkNodeInfo(NetworkNodeInfo dnsInfo) throws DataAccessException, BaseStatusCode
    {
        ImplProvider.getHostDBImpl().deviceLogger(NodeCacheHandler.class.getName(), Level.INFO, "find NetworkNodeInfo request for",new String[]{dnsInfo.getName(),dnsInfo.getDisplayname(),dnsInfo.getIpaddress(),dnsInfo.getFqdn(),String.valueOf(dnsInfo.getDomainID()),String.valueOf(dnsInfo.getWorkgroupID()),dnsInfo.getGuid()});
        
        // Force-add skips the search entirely, so no existing row can be matched and
        // createNewRecord stores the name with a unique suffix.
        DataObject exitsing = dnsInfo.isForceAddWithUniqueName() ? null : getNetworkNodeInfoDO(dnsInfo);
        NetworkNodeInfo newInfo = null;
        // containsTable guards against a lookup whose DataObject holds no node row at all.
        if (!dnsInfo.isForceAddWithUniqueName() && exitsing != null && exitsing.containsTable("ELANetworkNodeInfo")
                && !decommissionedDeviceCheck(exitsing))
        {
            //Device is already in the table
            newInfo = updateRefCountAndGETinfo(exitsing, true);
            /**
             * If a Device OS has been passed, then store it
             */
            Row row = exitsing.getFirstRow("ELANetworkNodeInfo");
            // updateRefCountAndGETinfo has already saved the higher hit count, so a second write
            // is made only when the OS or domain columns change below.
            boolean isUpdateNeeded = false;
            // A non-empty OS from the caller overwrites both the stored column and the returned
            // copy; an empty string is ignored.
            if (dnsInfo.getDeviceOS() != null && !dnsInfo.getDeviceOS().isEmpty())
            {
                isUpdateNeeded = true;
                newInfo.setDeviceOS(dnsInfo.getDeviceOS());
                row.set("OS",
                        dnsInfo.getDeviceOS());
            }
            //Adding domain and workgroup details if not already found
            if (row.get("DOMAIN_ID") == null && row.get("WORKGROUP_ID") == null)
            {
                // Both columns are written only when neither is stored yet, so a node already tied
                // to a domain or a workgroup keeps its values.
                isUpdateNeeded = true;
                row.set("DOMAIN_ID", dnsInfo.getDomainID());
                row.set("WORKGROUP_ID",
                        dnsInfo.getWorkgroupID());
                // Copying the stored node ID into dnsInfo lets createMappingRecord use it as
                // NODE_INFO_ID; the mapping row, if any, joins the same DataObject and is saved
                // with the row update below.
                dnsInfo.setSerialID((Long)row.get("NODE_INFO_ID"));
                createMappingRecord(dnsInfo, exitsing);
                
            }            
            // One update writes the changed node row and any added mapping row together.
            if(isUpdateNeeded) {
                exitsing.updateRow(row);
                PersistenceHandler.getPersistence().update(exitsing);
            }
            if(dnsInfo.getGuid()!=null) {
                newInfo.setGuid(dnsInfo.getGuid());
            }
            
        }
        else 
        {
            newInfo = createNetworkNodeInfo(dnsInfo);
        }
        // getNetworkNodeInfoRecord never sets a GUID, so on both paths the caller's GUID is copied
        // onto the result or it would have none.
        if(dnsInfo.getGuid()!=null)
        {
            newInfo.setGuid(dnsInfo.getGuid());
        }
        return newInfo;
    }
    
    /**
     * Example: two node rows with two mapping rows, neither holding OBJECT_GUID, gives true; two
     * node rows with one mapping row gives false, because the sizes differ.
     */
    private static boolean decommissionedDeviceCheck(DataObject data) throws DataAccessException {
        /**
         * The device is decommissioned when every node row has a mapping row
         * and none of the mapping rows has both an OBJECT_GUID and a DOMAIN_ID
         * 
         */      
        if (!data.containsTable("ITSFNetworkNodeDomainMap")
                || data.size("ELANetworkNodeInfo") != data.size("ITSFNetworkNodeDomainMap"))
        {
            // A node with no mapping rows, or with a mapping count that differs from the node
            // count, is treated as active.
            return false;
        }
        Iterator<?> mappingTableRows = data.getRows("ITSFNetworkNodeDomainMap");
        while (mappingTableRows.hasNext())
        {
            Row entry = (Row) mappingTableRows.next();
            if (entry.get("OBJECT_GUID") != null && entry.get("DOMAIN_ID") != null)
            {
                // A single mapping row holding both a GUID and a domain is enough to keep the
                // device active.
                return false;
            }
        }
        return true;
    }

    /**
     * Inserts without searching for an existing node, then queues the new node ID with the monitor
     * at high priority.
     */
    public static NetworkNodeInfo createNetworkNodeInfo(NetworkNodeInfo dnsInfo) throws DataAccessException,
            BaseStatusCode
    {
        ImplProvider.getHostDBImpl().deviceLogger(NodeCacheHandler.class.getName(), Level.INFO, "create NetworkNodeInfo request for",new String[]{dnsInfo.getName(),dnsInfo.getDisplayname(),dnsInfo.getIpaddress(),dnsInfo.getFqdn(),String.valueOf(dnsInfo.getDomainID()),String.valueOf(dnsInfo.getWorkgroupID()),dnsInfo.getGuid()});
        NetworkNodeInfo info = createNewRecord(dnsInfo);
        try
        {
            // A failure while queuing does not stop the method, so the inserted node is still
            // returned.
            ImplProvider.getMonitorImpl().add(info.getSerialID(), Priority.HIGH);
        }
        catch (Exception e){} //Nothing to handle here
        return info;
    }

    /**
     * Updates display name, address, OS and refresh flag if passed. Name and FQDN are updated
     * only on a complete update. Other keys will be ignored
     * 
     * @param deviceInfo
     * @param isCompleteUpdate
     * @throws Exception
     */
    public static NetworkNodeInfo updateNetworkNodeInfo(NetworkNodeInfo deviceInfo, boolean isCompleteUpdate) throws Exception
    {
        // Without a node ID there is no row to target, so the object comes back unchanged and
        // nothing is written.
        if(deviceInfo != null && deviceInfo.getSerialID() != null)
        {
            return updateExistingRecord(deviceInfo, isCompleteUpdate);
        }
        else
        {
            return deviceInfo;
        }
    }
    
    /**
     * Updates display name, address, OS and refresh flag if passed. Other keys will be ignored
     * 
     * @param deviceInfo
     * @throws Exception
     */
    public static NetworkNodeInfo updateNetworkNodeInfo(NetworkNodeInfo deviceInfo) throws Exception
    {
        return updateNetworkNodeInfo(deviceInfo, false);
    }
    
    /**
     * Fetches the Device Entry from Elanetworknodeinfo table linked with the device cache id
     * 
     * @return - the Device entry
     * 
     */
    public static NetworkNodeInfo getNetworkNodeInfo(Long deviceCacheID) throws DataAccessException
    {
        // Reuses the multi-ID lookup with a single ID; only the first result is returned, and null
        // when no row has that ID.
        List<NetworkNodeInfo> deviceIdentityInfo = getNetworkNodeInfo_(deviceCacheID);
        if (deviceIdentityInfo != null && !deviceIdentityInfo.isEmpty())
        {
            return deviceIdentityInfo.get(0);
        }
        return null;
    }
    
    /**
     * Fetches the Device Entries from Elanetworknodeinfo table linked with the device cache ids
     * 
     * @return - the Device entries
     * 
     */
    public static List<NetworkNodeInfo> getNetworkNodeInfo(List<Long> dnsID) throws DataAccessException
    {
        // The returned list can be shorter than the input when some IDs have no row.
        return getNetworkNodeInfo_(dnsID.toArray(new Long[dnsID.size()]));
    }
    
    /**
     * Returns the Device Info Object matching the given name
     * 
     * @param name
     * @throws DataAccessException
     * 
     */
    public static NetworkNodeInfo getNetworkNodeInfo(String name) throws DataAccessException
    {
        // Domain and workgroup stay null, so the search is not narrowed by either.
        return getNetworkNodeInfo(null, null, name);
    }
    
    /**
     * REturns the Device Info Object associated with the device ID provided
     * in the jsonobject
     * 
     * @param json
     * @throws DataAccessException
     * @throws JSONException
     * 
     */
    public static NetworkNodeInfo getNetworkNodeInfo(JSONObject json) throws DataAccessException, JSONException
    {
        // When DEVICE_ID is a Long and no NAME was sent, the stored record for that device is
        // returned at once and no other key is read. Otherwise a new descriptor is built from the
        // JSON keys and is not stored.
        NetworkNodeInfo info = new NetworkNodeInfo();
        String name = json.optString("NAME", null);
        if (json.has("DEVICE_ID") && json.get("DEVICE_ID") instanceof Long)
        {
            Long deviceId = json.getLong("DEVICE_ID");
            DataObject dataObject = DeviceUtil.getDeviceDetailsDO(deviceId);
            // Writing NODE_INFO_ID back into json lets the serial ID assignment below pick it up
            // when a NAME was also sent; this mutates the caller's object.
            json.put("NODE_INFO_ID", dataObject.getFirstValue("ELANetworkNodeInfo",
                    "NODE_INFO_ID"));
            Row row = dataObject.getRow("ELANetworkNodeInfo");
            if (name == null && row != null)
            {
                return getNetworkNodeInfoRecord(row);
            }
        }
        // isNull is true for a missing key as well as a JSON null, so absent IDs become null
        // instead of making getLong throw.
        info.setSerialID(json.isNull("NODE_INFO_ID") ? null :  json.getLong("NODE_INFO_ID"));
        // When SITE_ID is absent or null, the fresh descriptor's default site ID is kept.
        info.setSiteID(json.isNull("SITE_ID") ? info.getSiteID() : json.optString("SITE_ID", null));
        info.setVendor(json.optString("VENDOR", null));
        // Pre-DNS verification defaults to on. The name is first given to normalizeHost, and a
        // null result falls back to the JSON values with the name as default.
        if(json.optBoolean("PRE_DNS_VERIFICATION",true)) {
            InetAddress inetAddress =  ImplProvider.getNetworkNodeImpl().normalizeHost(name);
            if(inetAddress==null)
            {
                // The name goes through InetAddressHandler.getNameFromFQDN, while FQDN falls back
                // to the raw name.
                info.setName(InetAddressHandler.getNameFromFQDN(name));
                info.setFqdn(json.optString("FQDN", name));
                // An IPADDRESS array fills the list of candidate addresses and leaves the single
                // address unset; a string, or no key, sets the single address and defaults to the
                // name.
                if(json.optJSONArray("IPADDRESS") instanceof JSONArray) 
                {
                    info.setAvailableIPAddress(Arrays.asList(JSONUtil.toStringArray(json.optJSONArray("IPADDRESS"))));
                }
                else 
                {
                    info.setIpaddress(json.optString("IPADDRESS", name));
                }
            }
            else
            {
                // Resolved values replace the JSON ones here, but DEVICE_IPADDRESS and FQDN below
                // can still override them.
                info.setName(inetAddress.getHostName());
                info.setIpaddress(inetAddress.getHostAddress());
                info.setFqdn(inetAddress.getCanonicalHostName());
            }
        }
        else 
        {
            // Without verification the name is kept exactly as sent, with no FQDN trimming.
            info.setName(name);
            info.setFqdn(json.optString("FQDN", name));
            if(json.optJSONArray("IPADDRESS") instanceof JSONArray) 
            {
                info.setAvailableIPAddress(Arrays.asList(JSONUtil.toStringArray(json.optJSONArray("IPADDRESS"))));
            }
            else 
            {
                info.setIpaddress(json.optString("IPADDRESS", name));
            }
        }
        // DEVICE_IPADDRESS and FQDN, when present, win over everything set above; when absent the
        // current values stay.
        info.setIpaddress(json.optString("DEVICE_IPADDRESS", info.getIpaddress()));
        info.setFqdn(json.optString("FQDN", info.getFqdn()));
        info.setDisplayname(json.optString("DISPLAYNAME", info.getName())); // If not available add name as display name
        info.setDeviceOS(json.optString("OS", null));
        // Refresh defaults to enabled, and force-add defaults to off.
        info.setRefeshEnabled(json.optBoolean("REFRESH_ENABLED", true));
        info.setDomainID(json.isNull("DOMAIN_ID") ? null : json.getLong("DOMAIN_ID"));
        info.setWorkgroupID(json.isNull("WORKGROUP_ID") ? null : json.getLong("WORKGROUP_ID"));
        info.setGuid(json.isNull("OBJECT_GUID") ? null : json.getString("OBJECT_GUID"));
        info.setForceAddWithUniqueName(json.optBoolean("FORCE_ADD_WITH_UNIQUE_NAME", false));
        info.setUniqueIdentifier(json.optString("MACHINE_UUID", null));
        return info;
    }

    
    /**
     * Returns the Device Info Object matching the given domain, workgroup and name
     * 
     * @param domainID
     * @param workgrpID
     * @param name
     * @throws DataAccessException
     * 
     */
    public static NetworkNodeInfo getNetworkNodeInfo(Long domainID, Long workgrpID, String name) throws DataAccessException
    {
        // Only domain, workgroup and name are set, so the search skips the GUID and machine UUID
        // steps and matches on name within the site.
        NetworkNodeInfo info = new NetworkNodeInfo();
        info.setDomainID(domainID);
        info.setWorkgroupID(workgrpID);
        info.setName(name);
        return getNetworkNodeInfo(info);
    }

    public static NetworkNodeInfo getNetworkNodeInfo(String siteID, String name)
            throws DataAccessException
    {
        // Only site and name are set, so the fallback search is limited to that site with no
        // domain or workgroup filter.
        NetworkNodeInfo info = new NetworkNodeInfo();
        info.setSiteID(siteID);
        info.setName(name);
        return getNetworkNodeInfo(info);
    }
    
    /**
     * Returns the node info matching the given details.
     * 
     * @param details
     * @throws DataAccessException
     * 
     */
    public static NetworkNodeInfo getNetworkNodeInfo(NetworkNodeInfo details) throws DataAccessException
    {
        // Gives null when the lookup holds no node row; when several nodes match, the first one is
        // taken.
        return getNetworkNodeInfoFromDO(getNetworkNodeInfoDO(details)); 
    }

    /**
     * Returns the raw DataObject rather than a descriptor, so findNetworkNodeInfo can inspect the
     * mapping rows and update the node row in place.
     */
    public static DataObject getNetworkNodeInfoDO(NetworkNodeInfo details) throws DataAccessException
    {
        if(details.getSerialID()!= null) 
        {
            // With a node ID only the node table is fetched, without mapping rows, so
            // decommissionedDeviceCheck sees no mapping table and reports the device active.
            return PersistenceHandler.getPersistence().get("ELANetworkNodeInfo", new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), details.getSerialID(), 0));
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
        sql.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"));
        sql.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "SITE_ID"));
        sql.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NAME"));
        sql.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "DISPLAYNAME"));
        sql.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "IPADDRESS"));
        sql.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "FQDN"));
        sql.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "VENDOR"));        
        sql.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "OS"));
        sql.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"));
        sql.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"));
        sql.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "STATUS"));
        sql.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "IS_REFRESHENABLED"));
        sql.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "REFERENCE_HIT"));
        sql.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "MACHINE_UUID"));
        sql.addSelectColumn(Column.getColumn("ITSFNetworkNodeDomainMap", "OBJECT_GUID"));
        sql.addSelectColumn(Column.getColumn("ITSFNetworkNodeDomainMap", "NODE_INFO_ID"));
        sql.addSelectColumn(Column.getColumn("ITSFNetworkNodeDomainMap", "DOMAIN_ID"));
        // Joining on NODE_INFO_ID lets the GUID step filter on mapping columns and brings the
        // mapping rows back along with the nodes.
        sql.addJoin(new Join("ELANetworkNodeInfo", "ITSFNetworkNodeDomainMap", new String[]
        { "NODE_INFO_ID" }, new String[]
        { "NODE_INFO_ID" }, 1));
        /**
         * Search order:
         * 1. NodeInfoID (handled in above IF condition)
         * 2. ObjectGuid within the domain
         * 3. Machine UUID
         * 4. Name/Address/FQDN within the site and domain or workgroup
         */
        Criteria criteria;
        // Name criteria are built first and widened below with address and FQDN; the GUID step
        // does not use them.
        Criteria nameCriteria = getNamingCriteria(details.getName());
        DataObject domainMappingDO = null;
        // Runs only with both a domain ID and a GUID, and accepts a node in that domain or one
        // with no domain yet. The query is cloned so these criteria do not stay on sql for the
        // later steps.
        if(details.getDomainID() != null && details.getGuid() != null)
        {
            criteria = new Criteria(Column.getColumn("ITSFNetworkNodeDomainMap", "OBJECT_GUID"), details.getGuid(), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), details.getDomainID(), 0).or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), null, 0)));
            SelectQuery query = ((SelectQuery) sql.clone());
            query.setCriteria(criteria);
            domainMappingDO = PersistenceHandler.getPersistence().get(query);
            // A GUID match returns at once; an empty result falls through to the address and name
            // steps.
            if(domainMappingDO!=null && domainMappingDO.size("ELANetworkNodeInfo") > 0)
            {
                return domainMappingDO;
            }
        }
        if(details.getIpaddress()!=null || details.getAvailableIPAddress()!=null) {
            // A single address takes precedence and is compared with NAME and FQDN through the
            // String overload; only without it is the address list compared with NAME, IPADDRESS
            // and FQDN.
            if(details.getIpaddress()!=null) 
            {
                nameCriteria = nameCriteria.or(getNamingCriteria(details.getIpaddress()));
            }
            else if(details.getAvailableIPAddress()!=null) {
                nameCriteria = nameCriteria.or(getNamingCriteria(details.getAvailableIPAddress().toArray(new String[details.getAvailableIPAddress().size()])));
            }
        }
        if(details.getFqdn() != null) {
            nameCriteria = nameCriteria.or(getNamingCriteria(details.getFqdn()));
        }
        // A machine UUID replaces all name criteria and ignores site, domain and workgroup. The
        // result is returned even when empty, so the fallback below never runs.
        if(details.getUniqueIdentifier() != null)
        {
            nameCriteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "MACHINE_UUID"), details.getUniqueIdentifier(), 0);
            sql.setCriteria(nameCriteria);
            return PersistenceHandler.getPersistenceLite().get(sql);
        }
        // The fallback always filters by site, then by domain, or by workgroup when there is no
        // domain; both filters also let through nodes that have no domain.
        criteria = getRegionCriteria(details);
        criteria.treatNullAsValue(true);
        if(details.getDomainID() != null)
        {
            //Return the devices with same domain id, devices without domainid
            criteria = criteria.and((new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"),details.getDomainID(), 0)).or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"),null, 0)));
        }
        else if(details.getWorkgroupID() != null)
        {
            //Return the devices with same workgroup id, devices without domainid
            criteria = criteria.and((new Criteria(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"),details.getWorkgroupID(), 0)).or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"),null, 0)));
        }
        sql.setCriteria(criteria.and(nameCriteria));
        return PersistenceHandler.getPersistence().get(sql);
    }
    
    /**
     * Selects the row with that ID from a DataObject already loaded, instead of querying again.
     */
    public static NetworkNodeInfo getNetworkNodeInfoRecord(Long deviceCacheID, DataObject dobj) throws DataAccessException
    {
        Criteria criteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), deviceCacheID, 0);
        return getNetworkNodeInfoRecord(dobj.getRow("ELANetworkNodeInfo", criteria));
    }
    
    /**
     * Copies the stored columns into a new descriptor; GUID, address list and force-add are left
     * unset, so callers add the GUID themselves.
     */
    public static NetworkNodeInfo getNetworkNodeInfoRecord(Row dnsRow)
    {
        NetworkNodeInfo info = new NetworkNodeInfo();
        // The casts expect Long, String, Boolean and Integer column values; a different stored
        // type would throw ClassCastException.
        info.setSerialID((Long) dnsRow.get("NODE_INFO_ID"));
        info.setSiteID((String) dnsRow.get("SITE_ID"));
        info.setVendor((String) dnsRow.get("VENDOR"));
        info.setDomainID((Long) dnsRow.get("DOMAIN_ID"));
        info.setWorkgroupID((Long) dnsRow.get("WORKGROUP_ID"));
        info.setFqdn((String) dnsRow.get("FQDN"));
        info.setIpaddress((String) dnsRow.get("IPADDRESS"));
        info.setDeviceOS((String) dnsRow.get("OS"));
        info.setName((String) dnsRow.get("NAME"));
        info.setDisplayname((String) dnsRow.get("DISPLAYNAME"));
        info.setRefHitCount((Long) dnsRow.get("REFERENCE_HIT"));
        info.setRefeshEnabled((Boolean) dnsRow.get("IS_REFRESHENABLED"));
        info.setStatus(CacheStatusContainer.NodeStatus.getStatus((Integer) dnsRow.get("STATUS")));
        info.setUniqueIdentifier((String) dnsRow.get("MACHINE_UUID"));
        return info;
    }
    
    /**
     * Builds the node row and, where possible, its mapping row in one DataObject so a single
     * update writes both.
     */
    private static NetworkNodeInfo createNewRecord(NetworkNodeInfo cachedDNS) throws DataAccessException, BaseStatusCode
    {
        DataObject obj = new WritableDataObject();
        Row row = new Row("ELANetworkNodeInfo");
        row.set("SITE_ID", cachedDNS.getSiteID());
        row.set("VENDOR", cachedDNS.getVendor());
        row.set("DOMAIN_ID", cachedDNS.getDomainID());
        row.set("WORKGROUP_ID", cachedDNS.getWorkgroupID());
        // Force-add appends a random UUID to the stored NAME so it cannot clash with an existing
        // node; the caller's plain name is put back on the returned object below.
        row.set("NAME", cachedDNS.isForceAddWithUniqueName() ? cachedDNS.getName() + "-" + UUID.randomUUID() : cachedDNS.getName());
        // FQDN and display name fall back to the name; the address falls back to the first listed
        // address, then to the name.
        row.set("FQDN", cachedDNS.getFqdn() != null ? cachedDNS.getFqdn() : cachedDNS.getName());
        row.set("DISPLAYNAME", cachedDNS.getDisplayname() != null ? cachedDNS.getDisplayname() : cachedDNS.getName());
        row.set("IPADDRESS", cachedDNS.getIpaddress() != null ? cachedDNS.getIpaddress() : cachedDNS.getAvailableIPAddress()!=null ? cachedDNS.getAvailableIPAddress().get(0) : cachedDNS.getName());
        row.set("OS", cachedDNS.getDeviceOS());
        row.set("IS_REFRESHENABLED", cachedDNS.isRefeshEnabled());
        // A new node starts with one reference hit, and each later match in findNetworkNodeInfo
        // adds one.
        row.set("REFERENCE_HIT", 1L);
        row.set("MACHINE_UUID", cachedDNS.getUniqueIdentifier());
        obj.addRow(row);
        try
        {
            // With no serial ID on cachedDNS, createMappingRecord reads NODE_INFO_ID from the row
            // already in obj, which links the two rows before they are written.
            createMappingRecord(cachedDNS, obj);
            PersistenceHandler.getPersistence().update(obj);
        }
        catch (DataAccessException e)
        {
            // A duplicate-key failure is rethrown to the caller as a BaseStatusCode.
            if(e.getMessage().contains("duplicate key")) {
                throw BaseStatusCode.getBaseStatusCode(7942);
            }
        }
        // The result is read back from obj after the update, not from a fresh query.
        NetworkNodeInfo newDetails = getNetworkNodeInfoFromDO(obj);
        if(cachedDNS.isForceAddWithUniqueName())
        {
            //If Force add with unique name is set, return the passed name without the unique suffix
            newDetails.setName(cachedDNS.getName());
        }
        // Marked as new so callers can tell an inserted node from a matched one.
        newDetails.setNewRecord(true);
        return newDetails;
    }
    
    /**
     * Writes only non-null fields through an update query restricted to the node ID and its site,
     * so a row in another site is left alone. The refresh flag is always written, and the GUID
     * mapping is then created or checked.
     */
    private static NetworkNodeInfo updateExistingRecord(NetworkNodeInfo deviceInfo, boolean isCompleteUpdate) throws Exception
    {
        Map<String, Object> data = new HashMap<String, Object>();
        Criteria criteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"),
                deviceInfo.getSerialID(), 0);
        criteria = criteria.and(getRegionCriteria(deviceInfo));
        if(deviceInfo.getDisplayname() != null) {
            data.put("DISPLAYNAME", deviceInfo.getDisplayname());
        }
        if(deviceInfo.getIpaddress()!=null) {
            data.put("IPADDRESS", deviceInfo.getIpaddress());
        }
        if(deviceInfo.getDeviceOS()!=null) {
            data.put("OS", deviceInfo.getDeviceOS());
        }
        // Name and FQDN must also be non-empty; empty strings are skipped rather than blanking the
        // columns.
        if(isCompleteUpdate)
        {
            if(deviceInfo.getName()!=null && !deviceInfo.getName().isEmpty())
            {
                data.put("NAME", deviceInfo.getName());
            }
            if(deviceInfo.getFqdn()!=null && !deviceInfo.getFqdn().isEmpty())
            {
                data.put("FQDN", deviceInfo.getFqdn());
            }
        }
        data.put("IS_REFRESHENABLED", deviceInfo.isRefeshEnabled());
        DataBaseReqestProcessor.executeUpdateQuery("ELANetworkNodeInfo", data, criteria);
        updateMappingRecord(deviceInfo);
        // Returns the given descriptor, not a fresh read of the updated row.
        return deviceInfo;
    }

    /**
     * Increments REFERENCE_HIT on the first node row and saves the DataObject at once. Example: a
     * stored count of 4 becomes 5, and the returned descriptor shows 5.
     */
    private static NetworkNodeInfo updateRefCountAndGETinfo(DataObject exitsing, boolean flag) throws DataAccessException
    {
        Row row = exitsing.getFirstRow("ELANetworkNodeInfo");
        Long count = (Long)row.get("REFERENCE_HIT");
        count++;
        row.set("REFERENCE_HIT", count);
        exitsing.updateRow(row);
        ITSFDBUtil.updateDataObject(exitsing);
        return getNetworkNodeInfoFromDO(exitsing);
    }
    
    public static NetworkNodeInfo getNetworkNodeInfoFromDO(DataObject dobj) throws DataAccessException
    {
        // When the lookup matched several nodes, only the first row is converted.
        if(dobj.containsTable("ELANetworkNodeInfo"))
        {
            return getNetworkNodeInfoRecord(dobj.getFirstRow("ELANetworkNodeInfo"));
        }
        return null;
    }
    
    private static Criteria getNamingCriteria(String name) {
        /**
         * Matches the value against NAME or FQDN
         */
        Criteria nameCriteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NAME"), name, 0, false);
        nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "FQDN"), name, 0, false));
        return nameCriteria;
    }
    
    private static Criteria getNamingCriteria(String [] ipaddress) {
        /**
         * Matches any of the values against NAME, IPADDRESS or FQDN
         */
        Criteria nameCriteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NAME"), ipaddress, 8);
        nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "IPADDRESS"), ipaddress, 8));
        nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "FQDN"), ipaddress, 8));
        return nameCriteria;
    }
    
    /**
     * Loads every row whose ID is among those given; the list is sized to the request but holds
     * only the rows found.
     */
    private static List<NetworkNodeInfo> getNetworkNodeInfo_(Long... dnsID) throws DataAccessException
    {
        List<NetworkNodeInfo> dnsInfo = new ArrayList<NetworkNodeInfo>(dnsID.length);
        Criteria criteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), dnsID, 8);
        DataObject dobj = PersistenceHandler.getPersistence().get("ELANetworkNodeInfo", criteria);
        Iterator<?> itr = dobj.getRows("ELANetworkNodeInfo");
        while (itr.hasNext())
        {
            dnsInfo.add(getNetworkNodeInfoRecord((Row) itr.next()));
        }
        return dnsInfo;
    }
    
    /**
     * Site ID is the only region filter, and a null site ID is passed through as the compared
     * value.
     */
    private static Criteria getRegionCriteria(NetworkNodeInfo info)
    {
        Criteria criteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "SITE_ID"),
                info.getSiteID(), 0);
        return criteria;
    }
    
    /**
     * Changes only the descriptor and persists nothing. An address already set is replaced by
     * addr's address, and a missing FQDN is filled from addr's canonical name.
     */
    public static void checkAndChangeNodeStatus(NetworkNodeInfo deviceInfo, InetAddress addr) {
        if(deviceInfo.getIpaddress()!=null) {
            deviceInfo.setIpaddress(addr.getHostAddress());
        }
        if(deviceInfo.getFqdn()==null) {
            deviceInfo.setFqdn(addr.getCanonicalHostName());
        }
    }
    
    /**
     * Adds a domain mapping row to the given data object when a GUID and domain id are available
     * 
     * @param dnsInfo
     * @param obj
     * @throws DataAccessException
     */
    public static void createMappingRecord(NetworkNodeInfo dnsInfo, DataObject obj) throws DataAccessException
    {
        // The row is only added to obj; the caller must persist it. Without both a GUID and a
        // domain ID, obj is left unchanged.
        Row domainRow = null;
        // obj.getRow is evaluated only when dnsInfo has no serial ID, so obj must then already
        // hold a node row.
        Object nodeInfoId = dnsInfo.getSerialID() != null ? dnsInfo.getSerialID() : obj.getRow("ELANetworkNodeInfo").get("NODE_INFO_ID");
        // When dnsInfo has no GUID, DeviceUtil.getGUID is asked with the name, FQDN and domain.
        Object guid = dnsInfo.getGuid() != null ? dnsInfo.getGuid() : DeviceUtil.getGUID(dnsInfo.getName(), dnsInfo.getFqdn(), dnsInfo.getDomainID());
        if(guid!=null && dnsInfo.getDomainID() != null)
        {
            domainRow = new Row("ITSFNetworkNodeDomainMap");
            domainRow.set("OBJECT_GUID", guid);
            domainRow.set("NODE_INFO_ID", nodeInfoId);
            domainRow.set("DOMAIN_ID", dnsInfo.getDomainID());
            obj.addRow(domainRow);
        }
    }
    
    /**
     * Creates or updates the domain mapping of the node for its GUID
     * 
     * @param dnsInfo
     * @throws Exception 
     */
    public static void updateMappingRecord(NetworkNodeInfo dnsInfo) throws Exception
    {
        // Does nothing when no GUID is given.
        if(dnsInfo.getGuid()!=null)
        {
            String mappingTable = "ITSFNetworkNodeDomainMap";
            //Check the ELADomainComputerDetails Table by Guid
           
            Criteria domainComputerCriteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "OBJECT_GUID"), dnsInfo.getGuid(), 0);
           
            //Check the ELANetworkNodeInfo Table by node info id
            Criteria mappingCriteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), dnsInfo.getSerialID(), 0);
            
            // Starts from the domain computer with this GUID, joins nodes of the same domain and
            // their mappings, and keeps rows where the node is this one or the mapping already
            // holds this GUID.
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
            sql.addSelectColumn(Column.getColumn(mappingTable, "*"));
            sql.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"));
            sql.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "DISPLAYNAME"));
            sql.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NAME"));
            sql.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "OBJECT_GUID"));
            sql.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"));
            sql.addJoin(new Join(Table.getTable("ELADomainComputerDetails"), Table.getTable("ELANetworkNodeInfo"), new String[] {"DOMAIN_ID"}, new String[] {"DOMAIN_ID"}, 2));
            sql.addJoin(new Join(Table.getTable("ELANetworkNodeInfo"), Table.getTable(mappingTable), new String[] {"NODE_INFO_ID"}, new String[] {"NODE_INFO_ID"}, 1));
            sql.setCriteria(domainComputerCriteria.and((mappingCriteria.or(new Criteria(Column.getColumn(mappingTable, "OBJECT_GUID"), dnsInfo.getGuid(), 0)))));
            DataObject obj = PersistenceHandler.getPersistence().get(sql);
            // This node's own mapping row, when the result contains one.
            Row mappingRow = obj.getRow(mappingTable, mappingCriteria);
            
            //If Guid is invalid, then throw error
            if (obj.getRow("ELADomainComputerDetails", domainComputerCriteria) == null)
            {
                // No domain computer row for the GUID means the GUID is unknown, so the update is
                // refused with a BaseStatusCode.
                throw BaseStatusCode.getBaseStatusCode(1016386);
            }
            Row mappingTableRowGuid = obj.getRow(mappingTable, new Criteria(Column.getColumn(mappingTable, "OBJECT_GUID"), dnsInfo.getGuid(), 0));
            /**
             * check if the guid is mapped with any other node, if yes, then throw exception
             */
            if(mappingTableRowGuid != null && !mappingTableRowGuid.get("NODE_INFO_ID").equals(dnsInfo.getSerialID()))
            {
                // Raised when the GUID already maps to a different node; the message appends the
                // NAME from the node row found by the GUID criteria.
                throw BaseStatusCode.getBaseStatusCode(1016387, I18N.getInstance().getBundle().getString("itsf.statuscode.displaytext.mappedwithanotherdevice")+ obj.getRow("ELANetworkNodeInfo", new Criteria(Column.getColumn(mappingTable, "OBJECT_GUID"), dnsInfo.getGuid(), 0)).get("NAME"), I18N.getInstance().getBundle().getString("itsf.statuscode.displaytext.mappedwithanotherdevice")+ obj.getRow("ELANetworkNodeInfo", new Criteria(Column.getColumn(mappingTable, "OBJECT_GUID"), dnsInfo.getGuid(), 0)).get("NAME"));
            }
            // This node's existing mapping is pointed at the new GUID; otherwise
            // createMappingRecord adds one, which also needs a domain ID on dnsInfo.
            if(mappingRow != null)
            {
                mappingRow.set("OBJECT_GUID", dnsInfo.getGuid());
                obj.updateRow(mappingRow);
            }
            else
            {
                createMappingRecord(dnsInfo, obj);
            }
            // A single update writes whichever change was made.
            PersistenceHandler.getPersistence().update(obj);
        }
    }
    
    /**
     * Builds a query but does not run it: it selects every node in the domain along with its
     * hosts, host details, mapping rows and domain computer details, and the caller executes it.
     */
    public static SelectQueryImpl getNetworkNodeDomainMapQuery(Long domainId) {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
        sql.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*"));
        sql.addSelectColumn(Column.getColumn("Hosts", "*"));
        sql.addSelectColumn(Column.getColumn("HostDetails", "*"));
        sql.addSelectColumn(Column.getColumn("ITSFNetworkNodeDomainMap", "*"));
        sql.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "*"));
        sql.addJoin(new Join(Table.getTable("ELANetworkNodeInfo"), Table.getTable("Hosts"), new String[] {"NODE_INFO_ID"}, new String[] {"NODE_INFO_ID"}, 1));
        sql.addJoin(new Join(Table.getTable("Hosts"), Table.getTable("HostDetails"), new String[] {"HOST_ID"}, new String[] {"HOST_ID"}, 1));
        sql.addJoin(new Join(Table.getTable("ELANetworkNodeInfo"), Table.getTable("ITSFNetworkNodeDomainMap"), new String[] {"NODE_INFO_ID"}, new String[] {"NODE_INFO_ID"}, 1));
        sql.addJoin(new Join(Table.getTable("ITSFNetworkNodeDomainMap"), Table.getTable("ELADomainComputerDetails"), new String[] {"OBJECT_GUID"}, new String[] {"OBJECT_GUID"}, 1));
        sql.setCriteria(new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), domainId, 0));
        return sql;
    }
}
