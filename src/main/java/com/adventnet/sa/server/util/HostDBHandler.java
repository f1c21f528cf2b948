/*
 * Static helpers over the device tables: the node-info, Hosts and HostDetails rows that describe
 * each device, plus the many tables that hang off a device id. Reads build criteria and fetch
 * through one shared persistence handle, while hostNameVsTypeMap mirrors a few string attributes
 * per HOST_ID for fast lookups; addOrUpdateHostsCache and reloadDeviceCache fill it, and
 * deleteHostsCache and updateHostTypeInHostsCache edit it. Deleting a device runs through
 * deletedevice. It clears notifications, filters, application and add-on rows, uninstalls an
 * on-device remote collector and records the device in DeletedDevices, and only then removes the
 * Hosts row. Further helpers find devices that share a name, IP or FQDN, count devices, split id
 * arrays by collector or inheritance, queue database sync runs and clear archive state for removed
 * hosts.
 */
package com.adventnet.sa.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.handlers.domain.DomainHandler;
import com.calvodex.ela.server.common.handlers.workgroup.WorkgroupHandler;
import com.calvodex.ela.server.common.license.ProductsAndComponents;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.ela.server.dbsync.device.InheritedDeviceHandler;
import com.calvodex.ela.server.dbsync.domain.DomainSyncHandler;
import com.calvodex.ela.server.distributed.device.DeviceAllocationUtil;
import com.calvodex.ela.server.distributed.device.Log360DeviceManagementUtil;
import com.calvodex.ela.server.enterprise.AdminServerUtil;
import com.calvodex.ela.server.logcollection.logcollector.config.remote.RLCollectorHandler;
import com.calvodex.ela.server.logcollection.logcollector.request.LCUpdateRequestManager;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.executors.processor.extended.CommonFixedThreadExecutor;
import com.calvodex.itsf.common.executors.queue.priority.Priority;
import com.calvodex.itsf.common.executors.queue.priority.PriorityQueueFieldRunnable;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.network.node.cache.NodeCacheHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.RLCDataUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static, so the cache and the persistence handle below
 * are shared by all callers in the process.
 */
public class HostDBHandler {

    private static final Logger LOGGER = Logger.getLogger(HostDBHandler.class.getName());
    public static Long windowsGroupId = new Long(2);//default windows groupId
    /**
     * Fetched once when the class loads and reused by most queries here; a few methods instead
     * call PersistenceDBUtil.getPersistence() afresh or use getPersistenceLite().
     */
    private static Persistence persistence = PersistenceDBUtil.getPersistence();
    /**
     * Device cache keyed by HOST_ID. Each value maps keys such as HOST_NAME, TYPE, DOMAIN_NAME,
     * CATEGORY_ID, CATEGORY_NAME and CATEGORY_TYPE to strings built by addOrUpdateDeviceCache;
     * reloadDeviceCache empties and rebuilds it, deleteHostsCache drops one key and
     * updateHostTypeInHostsCache rewrites only TYPE.
     */
    public static HashMap<Long, HashMap<String,String>> hostNameVsTypeMap = new HashMap<>();

    /**
     * Adds an EventLog collection device.
     */
    public static boolean addNewEventlogHost(String name, String dns_name, Long domainID, String seqNumber, String os,int hostStatus,boolean isInherited,Properties params) throws Exception {
        // Hands every argument to the device management instance together with a fixed extra
        // argument and returns its result unchanged; the local cache is not touched here.
        return Log360DeviceManagementUtil.getDeviceManagementInstance().addDevice(name, dns_name, domainID, seqNumber, os,hostStatus,isInherited, 7,params);
    }



    /**
     * Returns true whether or not the id was cached, since only an exception makes it return
     * false; it never touches the database, so a caller deleting a device must remove the rows
     * separately.
     */
    public static boolean deleteHostsCache(Long hostID){
        try{
            if(hostNameVsTypeMap.containsKey(hostID)) {
                hostNameVsTypeMap.remove(hostID);
            }
            LOGGER.info("Successfully deleted hostCache : " + hostID);
            return true;
        }catch(Exception exp){
            LOGGER.info("Unable to Delete HostCache for hostID : " + hostID);
            exp.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the cache entry for one HostDetails row, taking names and addresses from the
     * NetworkNodeInfo, and stores it under HOST_ID, replacing any earlier entry. The two domain
     * maps and the workgroup map come from addOrUpdateHostsCache, and syncedDomainIdMap is null
     * off the admin server. Any exception is caught and reported as false; the put is the last
     * step, so any earlier entry for this host stays unchanged then.
     */
    public static boolean addOrUpdateDeviceCache(Row deviceDetails,NetworkNodeInfo info,HostCredential crd, Map<Long, Long> syncedDomainIdMap, Map<Long, String> domainIdNameMap, Map<Long, String> wkgIdNameMap){
        boolean status = true;
        try{
            // A row that has not been written yet still holds a generated-value placeholder in
            // HOST_ID; generateValues replaces it with the real id so the Long cast used as the
            // cache key at the end succeeds.
            if(deviceDetails.get("HOST_ID") instanceof UniqueValueHolder){
                DataAccess.generateValues(deviceDetails);
            }

            //add the mapping to device cache
            HashMap<String ,String> deviceDetailsMap = new HashMap<>();
            // HOST_NAME and DNS_NAME both take the node's short name, while DNS_FULLNAME holds the
            // FQDN.
            deviceDetailsMap.put("HOST_NAME",info.getName());
            deviceDetailsMap.put("DNS_NAME",info.getName());
            deviceDetailsMap.put("DNS_FULLNAME",info.getFqdn());
            deviceDetailsMap.put("HOST_IPADDRESS",info.getIpaddress());
            deviceDetailsMap.put("DISPLAY_NAME", info.getDisplayname());
            // A missing TYPE is cached as the Windows category; otherwise the stored string is
            // mapped through DeviceCategory and that category's name is cached.
            DeviceCategory deviceCategory = (deviceDetails.get("TYPE") != null) ? DeviceCategory.getCategory((String) deviceDetails.get("TYPE")) : DeviceCategory.WINDOWS;
            deviceDetailsMap.put("TYPE", deviceCategory.getCategoryName());
            deviceDetailsMap.put("ISINHERITED",String.valueOf(deviceDetails.get("ISINHERITED")));

            if(deviceDetails.get("LOG_COLLECTION_STATUS") != null) {
                deviceDetailsMap.put("LOG_COLLECTION_STATUS", deviceDetails.get("LOG_COLLECTION_STATUS").toString());
            }
            // Three exclusive ways to fill the domain fields, first match wins: the admin-server
            // map translates the local domain id to its synced id, used for both DOMAIN_ID and
            // CATEGORY_ID; otherwise the raw domain id and its looked-up name are used; otherwise
            // only the credential's domain name is known. For example, with syncedDomainIdMap
            // {5=12} and domain id 5, DOMAIN_ID and CATEGORY_ID become "12". A domain id missing
            // from that map makes toString throw, so the whole row is reported as false.
            if(syncedDomainIdMap != null && info.getDomainID() != null) {
                deviceDetailsMap.put("DOMAIN_NAME", domainIdNameMap.get(info.getDomainID()));
                deviceDetailsMap.put("DOMAIN_ID", syncedDomainIdMap.get(info.getDomainID()).toString());
                deviceDetailsMap.put("CATEGORY_ID", syncedDomainIdMap.get(info.getDomainID()).toString());
                deviceDetailsMap.put("CATEGORY_NAME", domainIdNameMap.get(info.getDomainID()));
                deviceDetailsMap.put("CATEGORY_TYPE", "DOMAIN");
            } else if(info.getDomainID() != null) {
                deviceDetailsMap.put("DOMAIN_ID", info.getDomainID().toString());
                deviceDetailsMap.put("DOMAIN_NAME", DomainHandler.getDomainName(info.getDomainID()));
                deviceDetailsMap.put("CATEGORY_TYPE", "DOMAIN");
            } else if(crd != null && crd.getDomain() != null) {
                deviceDetailsMap.put("DOMAIN_NAME", crd.getDomain());
                deviceDetailsMap.put("CATEGORY_TYPE", "DOMAIN");
            }
            // Guarantees the DOMAIN_NAME key exists, using "-" when none of the branches above set
            // it.
            if(!deviceDetailsMap.containsKey("DOMAIN_NAME")) {
                deviceDetailsMap.put("DOMAIN_NAME", "-");
            }
            // A workgroup id overrides the CATEGORY_* values set by the domain branches, so a node
            // carrying both ids is cached as a workgroup member while keeping its DOMAIN_* values.
            if(info.getWorkgroupID() != null) {
                deviceDetailsMap.put("WORKGROUP_ID", info.getWorkgroupID().toString());
                deviceDetailsMap.put("CATEGORY_ID", String.valueOf(info.getWorkgroupID()));
                deviceDetailsMap.put("CATEGORY_NAME", wkgIdNameMap.get(info.getWorkgroupID()));
                deviceDetailsMap.put("CATEGORY_TYPE", "WORKGROUP");
            }

			if(deviceDetails.get("SUBTYPE") != null) {
				deviceDetailsMap.put("SUBTYPE", deviceDetails.get("SUBTYPE").toString());
			}

			// The cast relies on HOST_ID having been resolved above; the put replaces any previous
			// entry for the same host.
			hostNameVsTypeMap.put((Long)deviceDetails.get("HOST_ID"),deviceDetailsMap);
        }catch(Exception exp){
            status = false;
            LOGGER.fine("Unable to load cache for device "+ deviceDetails.get("HOST_ID"));
        }
        return status;
    }

    /**
     * Rebuilds cache entries for every Hosts row in the data object, pairing each with its
     * HostDetails row and with node info from the node cache. Returns false if the shared lookups
     * fail before the loop or if any single row fails; a failed row does not stop the rest.
     */
    public static boolean addOrUpdateHostsCache(DataObject dobj){
        boolean result = true;
        Iterator hostsIterator =null;
		Map<Long, Long> syncedDomainIdMap = null;
		Map<Long, String> domainIdNameMap;
		Map<Long, String> wkgIdNameMap;
        try {
            hostsIterator = dobj.getRows("Hosts");
            // Only an admin server gets the synced domain id map; elsewhere it stays null, which
            // steers addOrUpdateDeviceCache to the branch that uses the local domain id.
            boolean isAdminServer = ServerDetailsBean.getInstance().isAdminServer();
            if(isAdminServer) {
				syncedDomainIdMap = DeviceAllocationUtil.getDomainSyncIdMap(null, null);
			}
			domainIdNameMap = DomainHandler.getDomainIdNameMap();
			wkgIdNameMap = DeviceAllocationUtil.getWkgIdNameMap(null, null);
        } catch (Exception exp) {
            exp.printStackTrace();
            return false;
        }

        // hostsIterator is set whenever this point is reached, because any failure while preparing
        // it returns false above.
        while(hostsIterator.hasNext()){
            Row hostsRow = (Row)hostsIterator.next();
            try {
                NetworkNodeInfo info = NodeCacheHandler.getNetworkNodeInfo((Long) hostsRow.get("NODE_INFO_ID"));
                Row row = dobj.getRow("HostDetails",hostsRow);
                // Hosts rows without a HostDetails row are skipped and do not affect the result.
                if(row == null){
                    continue;
                }
                HostCredential credential = null;
                // The credential is looked up only when one is linked, and addOrUpdateDeviceCache
                // reads it only for nodes that have no domain id.
                if (row.get("CREDENTIAL_ID") != null) {
                    credential = HostCredentialHandler.getADSCredential((Long) row.get("CREDENTIAL_ID"));
                }
                // The &= keeps the result false once any row fails, while the loop still processes
                // the others.
                result &= addOrUpdateDeviceCache(row, info, credential, syncedDomainIdMap, domainIdNameMap, wkgIdNameMap);
            }catch(Exception exp){
                result = false;
                LOGGER.info("#### unable to add DeviceCache for id : "+hostsRow.get("NODE_INFO_ID"));
            }
        }
        return result;
    }

    /**
     * Rewrites the cached TYPE in place when the host is cached and only logs otherwise; a missing
     * host is not added. The result is always true, since nothing sets it to false and exceptions
     * are only printed.
     */
    public static boolean updateHostTypeInHostsCache(String type, long deviceId) throws DataAccessException {
        LOGGER.info("updateHostTypeInHostsCache for device with deviceId: "+deviceId+" type: "+type);
        boolean result = true;
        try {
            if(hostNameVsTypeMap.containsKey(deviceId)) {
                HashMap<String, String> hostMap = hostNameVsTypeMap.get(deviceId);
                hostMap.put("TYPE", type);

                hostNameVsTypeMap.replace(deviceId, hostMap);

                return result;
            }
            LOGGER.info("host cache does not contain the device with deviceId: "+deviceId);
        }catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Resolves a domain name to the ids it maps to, then loads the device rows for the name within
     * those domains. Throws when the domain is unknown or when the loaded object has no
     * HostDetails table, so any returned object carries that table.
     */
    public static DataObject getDeviceDO(String deviceName,String domainName) throws Exception{
        List<Long> domainIds = DomainSyncHandler.getMSDomainIds(domainName);
        if(domainIds.isEmpty()){
            throw new Exception("Unknown domain, Domain not Found in Eventlog analyzer");
        }

        DataObject doo = ELADeviceUtil.getDeviceDetailsDO(domainIds,deviceName);
        if(doo != null && doo.containsTable("HostDetails")){
            return doo;
        }

        throw new Exception("Unknown inherited device, Device not Found in Eventlog analyzer");
    }

    /**
     * Looks the device up by ELA_HOST_ID when that key is present, otherwise by NAME together with
     * DOMAIN_NAME, and returns false without deleting when neither is given or nothing was loaded.
     * With ELA_HOST_ID a result lacking HostDetails throws here; the name path throws through
     * getDeviceDO.
     */
    public static boolean deleteSyncedDevice(Properties hostProperties) throws Exception{
        DataObject dobj = null;
        String hostName = null,domainName = null;
        boolean result = false;
        if(hostProperties.containsKey("ELA_HOST_ID")) {
            dobj = DeviceUtil.getDeviceDetailsDO((String) hostProperties.getProperty("ELA_HOST_ID"));
            if(!dobj.containsTable("HostDetails")){
                throw new Exception("Unknown inherited device, Device not Found in Eventlog analyzer");
            }
        } else if(hostProperties.containsKey("NAME") && hostProperties.containsKey("DOMAIN_NAME")) {
            // NAME may be given fully qualified; only the name portion returned by getNameFromFQDN
            // is used for the lookup.
            hostName = InetAddressHandler.getNameFromFQDN(hostProperties.getProperty("NAME"));
            domainName = hostProperties.getProperty("DOMAIN_NAME");
            dobj = getDeviceDO(hostName, domainName);
        }

        if(dobj == null || dobj.isEmpty()){
            LOGGER.log(Level.INFO, "Device not found - {0}", hostName);
            return result;
        }

        try {
            Row row = dobj.getRow("HostDetails");
            Row deviceRow = dobj.getRow("Hosts");
            // The rows handed to deletedevice are the ones getRow returns for each table, one
            // device's worth.
            result = deletedevice(dobj.getRow("ELANetworkNodeInfo"), deviceRow, row);
        }catch (Exception e){
            // If any cleanup or delete step throws, the device is not removed; instead it is
            // converted to a local device through InheritedDeviceHandler using the host and domain
            // names gathered above, and that call's result is returned.
            LOGGER.log(Level.INFO, "Failed to deleting synced device - {0}. Possible reason - Application sources configured. Disabling and removing inheritance.", hostName);
            result = InheritedDeviceHandler.convertToLocalHost(hostName,domainName,0);
        }

        return result;
    }

    /**
     * Removes one device and its dependent data in a fixed order. Name-keyed cleanups use the
     * node-info NAME and id-keyed ones the HOST_ID, both read from the rows before anything is
     * deleted. The DeletedDevices record is written before the Hosts row goes, and
     * LogCollectionAlert rows are removed last. Any step that throws aborts the rest, and
     * deleteSyncedDevice then falls back to converting the device.
     */
    public static boolean deletedevice(Row nodeInfo,Row device,Row deviceDetailsRow) throws Exception {
        String dns_name = (String) nodeInfo.get("NAME");
        Long deviceID = (Long) device.get("HOST_ID");

        deleteNotifications(deviceID, dns_name);

        deleteFilters(dns_name,deviceID);

        deleteApplicationsEnteries(deviceID);

        deleteAddOnEnteries(dns_name,deviceID);

		/*
            Below code is to uninstall the remote native or collector managed to which the
            device is associated.
         */

        List<LCDetails> lcDetailsList = getAssociatedCollector(deviceDetailsRow, device);
        // getAssociatedCollector returns null only when its lookup failed, so the uninstall is
        // skipped then; an empty list is still passed on.
        if (lcDetailsList != null) {
            RLCollectorHandler.getInstance().uninstall(lcDetailsList);
        }

        // Runs before the Hosts delete below, since it reads the device's HOST_ID and, for Windows
        // devices, may read its node-info row from the database.
        updateDeletedDeviceDetails(nodeInfo,device,deviceDetailsRow);
        persistence.delete(device);

        // LogCollectionAlert rows are matched by HOST_ID and removed through a criteria delete.
        Criteria crit = new Criteria(Column.getColumn("LogCollectionAlert", "HOST_ID"), deviceID, QueryConstants.EQUAL);
        persistence.delete(crit);
        return true;
    }

    /**
     * Updates the device's log collection status through InheritedDeviceHandler, then copies the
     * row's TYPE into the cache. For the SCANNING status the flag argument is forced to true and
     * the caller's flags are ignored; any other status passes them through.
     */
    public static void updateHost(DataObject normalDevice, Row row, Integer status, boolean ...flag) throws Exception{
		Long deviceID = (Long)row.get("HOST_ID");
        if(LogCollectionStatus.SCANNING.getStatus()==status){
            InheritedDeviceHandler.updateStatus(normalDevice, row, status, true);
        }else{
            InheritedDeviceHandler.updateStatus(normalDevice, row, status,flag);
        }
        updateHostTypeInHostsCache(row.get("TYPE").toString(),deviceID);
    }

    public static Long getWorkGroupHostId(String hostName) throws Exception {
        // Matches a Hosts row whose node DOMAIN_ID is compared against null, whose HOST_NAME
        // equals the argument and whose HostDetails TYPE is Windows; the first matching row's
        // HOST_ID is returned.
        Criteria criteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), null, QueryConstants.EQUAL)
                .and(Column.getColumn("Hosts", "HOST_NAME"), hostName, QueryConstants.EQUAL)
                .and(Column.getColumn("HostDetails", "TYPE"), "Windows", QueryConstants.EQUAL, false);
        DataObject dataObject = persistence.get("Hosts", criteria);
        Row row = dataObject.getFirstRow("Hosts");
        return (Long)row.get("HOST_ID");
    }

    /**
     * Returns the NODE_INFO_ID that links a Hosts row to its node-info row.
     */
    public static Long getNetworkNodeIdFromHostId(Long hostId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostId, QueryConstants.EQUAL);
        DataObject dataObject = persistence.get("Hosts", criteria);
        Row row = dataObject.getFirstRow("Hosts");
        return (Long)row.get("NODE_INFO_ID");
    }

    /**
     * When several HostDetails rows share the credential, only the first one's HOST_ID is
     * returned.
     */
    public static Long getHostIdFromCredentialId(Long cred_id) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("HostDetails", "CREDENTIAL_ID"), cred_id, QueryConstants.EQUAL);
        DataObject dataObject = persistence.get("HostDetails", criteria);
        Row row = dataObject.getFirstRow("HostDetails");
        return (Long)row.get("HOST_ID");
    }

    /**
     * Reads MON_INTERVAL through getHostDetailsRow, which returns null for an unknown host, so the
     * field read then throws NullPointerException.
     */
    public static Long  getMonIntervalFromHostId(Long hostId) throws  Exception{
        Row row  = getHostDetailsRow(hostId);
        return (Long) row.get("MON_INTERVAL");
    }
    /**
     * Returns null rather than throwing when no HostDetails row exists for the id.
     */
    public static Row getHostDetailsRow(Long host_id) throws DataAccessException {

        Criteria crit = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), host_id, QueryConstants.EQUAL);
        DataObject doo = persistence.get("HostDetails", crit);
        if (!doo.isEmpty() && doo.containsTable("HostDetails")) {
            return doo.getFirstRow("HostDetails");
        }
        return null;
    }

    /**
     * Loads Hosts and HostDetails for any device whose host name, DNS name, IP address or full DNS
     * name equals the given string, using the single-string criteria below.
     */
    public static DataObject getHostDetailsDO(String hostName) throws DataAccessException {
        return persistence.get(Arrays.asList("Hosts", "HostDetails"), getDeviceCriteria(hostName));
    }

    /**
     * Also loads the node-info rows, so callers such as getHostIP can read any of the three tables
     * from one result.
     */
    public static DataObject getHostDetailsDO(Long host_id) throws DataAccessException {

        Criteria crit = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), host_id, QueryConstants.EQUAL);
        return persistence.get(Arrays.asList("ELANetworkNodeInfo", "Hosts", "HostDetails"), crit);
    }

    /**
     * Filters a data object the caller already loaded; no query is run.
     */
    public static Row getHostDetailsRow(DataObject dao, Long hostId) throws DataAccessException {
        Criteria cri = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), hostId, QueryConstants.EQUAL);
        return dao.getRow("HostDetails", cri);
    }

    /**
     * Two steps within the loaded object: find the Hosts row whose names or IP match deviceName,
     * then use its HOST_ID to pick the HostDetails row. An empty object is logged and gives null.
     */
    public static Row getSyncedDeviceDetailsRow(DataObject doo,String deviceName) throws DataAccessException{
        if(!doo.isEmpty()){
            Criteria crit = getDeviceCriteria(deviceName);
            crit = new Criteria(Column.getColumn("HostDetails", "HOST_ID"),doo.getRow("Hosts",crit).get("HOST_ID"), QueryConstants.EQUAL);
            return doo.getRow("HostDetails",crit);
        }
        LOGGER.info("Unable to find HostDetails row for : "+deviceName);
        return null;
    }

    /**
     * Matches on Hosts DISPLAY_NAME and HOST_IPADDRESS together, each condition built with the
     * extra false flag.
     */
    public static Criteria getDeviceCriteria(Object deviceName,Object ipAddr,Object dns) {
        Criteria mainCriteria = new Criteria(Column.getColumn("Hosts", "DISPLAY_NAME"), deviceName, QueryConstants.EQUAL, false);
        mainCriteria = mainCriteria.and(new Criteria(Column.getColumn("Hosts", "HOST_IPADDRESS"), ipAddr, QueryConstants.EQUAL, false));
        return mainCriteria;
    }

    /**
     * A match on any one of HOST_NAME, DNS_NAME, HOST_IPADDRESS or DNS_FULLNAME selects the
     * device, so the same argument accepts a host name, a DNS name or an IP address.
     */
    @Deprecated
    public static Criteria getDeviceCriteria(String deviceName) {
        Criteria mainCriteria = new Criteria(Column.getColumn("Hosts", "HOST_NAME"), deviceName, QueryConstants.EQUAL);
        mainCriteria = mainCriteria.or(new Criteria(Column.getColumn("Hosts", "DNS_NAME"), deviceName, QueryConstants.EQUAL));
        mainCriteria = mainCriteria.or(new Criteria(Column.getColumn("Hosts", "HOST_IPADDRESS"), deviceName, QueryConstants.EQUAL));
        mainCriteria = mainCriteria.or(new Criteria(Column.getColumn("Hosts", "DNS_FULLNAME"), deviceName, QueryConstants.EQUAL));
        return mainCriteria;
    }

    /**
     * Loads node-info, Hosts and HostDetails for the id and returns HOST_IPADDRESS from the first
     * Hosts row.
     */
    public static String getHostIP(Long host_id) throws DataAccessException {
        DataObject dObj = getHostDetailsDO(host_id);
        Row row = dObj.getFirstRow("Hosts");
        return (String) row.get("HOST_IPADDRESS");
    }

    /**
     * Selects every column from Hosts left-joined to HostDetails, node info and log collectors for
     * the comma-separated ids in hostIds; for example "3,7" becomes the IN list ["3", "7"].
     * Without a true first flag only rows with ISINHERITED 0 are kept, so inherited devices are
     * left out; passing true includes them.
     */
    public static DataObject getDeleteDataObject(String hostIds, boolean ... flag) throws Exception {
        SelectQueryImpl hostSql = new SelectQueryImpl(Table.getTable("Hosts"));
        hostSql.addSelectColumn(Column.getColumn(null, "*"));
        hostSql.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.LEFT_JOIN));
        hostSql.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, Join.LEFT_JOIN));
        // The collector join compares the node's NODE_INFO_ID with MACHINE_IDENTITY, so collector
        // rows whose MACHINE_IDENTITY is this node come back with it.
        hostSql.addJoin(new Join("ELANetworkNodeInfo", "ELALogCollectors", new String[]{"NODE_INFO_ID"}, new String[]{"MACHINE_IDENTITY"}, Join.LEFT_JOIN));
        Criteria criteria = null;
        if (flag.length > 0 && flag[0]) {
            criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostIds.split(","), QueryConstants.IN);
        } else {
            Criteria crit = new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostIds.split(","), QueryConstants.IN);
            criteria = crit.and(new Criteria(Column.getColumn("HostDetails", "ISINHERITED"), new Integer(0), QueryConstants.EQUAL));
        }
        hostSql.setCriteria(criteria);
        DataObject hostDO = persistence.get(hostSql);
        return hostDO;
    }

    /**
     * Same query as the string overload, but the ids go into the IN condition as a Long array with
     * no splitting.
     */
    public static DataObject getDeleteDataObject(Long[] hostIds, boolean ... flag) throws Exception {
        SelectQueryImpl hostSql = new SelectQueryImpl(Table.getTable("Hosts"));
        hostSql.addSelectColumn(Column.getColumn(null, "*"));
        hostSql.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.LEFT_JOIN));
        hostSql.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, Join.LEFT_JOIN));
        hostSql.addJoin(new Join("ELANetworkNodeInfo", "ELALogCollectors", new String[]{"NODE_INFO_ID"}, new String[]{"MACHINE_IDENTITY"}, Join.LEFT_JOIN));
        Criteria criteria = null;
        if (flag.length > 0 && flag[0]) {
            criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostIds, QueryConstants.IN);
        } else {
            Criteria crit = new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostIds, QueryConstants.IN);
            criteria = crit.and(new Criteria(Column.getColumn("HostDetails", "ISINHERITED"), new Integer(0), QueryConstants.EQUAL));
        }
        hostSql.setCriteria(criteria);
        DataObject hostDO = persistence.get(hostSql);
        return hostDO;
    }

    /**
     * Removes the device's notification links and the notification rows tied to a criteria named
     * after the device. Each HostNotification row is unregistered from NotificationManager and
     * then deleted. The joined configuration and type rows are deleted only when their NOTIFID
     * equals the CRIT_ID of an LACriteria row whose CRITERIA_NAME is dns_name, and those
     * LACriteria rows are deleted last.
     */
    public static void deleteNotifications(Long hostId,String dns_name) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HostNotification"));
        sql.addSelectColumn(Column.getColumn(null, "*"));
        String[] columns={"NOTIFID"};
        sql.addJoin(new Join("HostNotification","NotfnConfiguration",columns,columns,Join.LEFT_JOIN));
        sql.addJoin(new Join("HostNotification","NotificationType",columns,columns,Join.LEFT_JOIN));

        // The left joins bring each link's NotfnConfiguration and NotificationType rows into the
        // same object, which the later loops scan instead of querying again.
        sql.setCriteria(new Criteria(Column.getColumn("HostNotification","HOSTID"),hostId,QueryConstants.EQUAL));
        DataObject doo = persistence.get(sql);
        Iterator itr = doo.getRows("HostNotification");
        while (itr.hasNext()) {
            Row r = (Row) itr.next();
            Long notifid=(Long)r.get("NOTIFID");
            Long hostid = (Long) r.get("HOSTID");
            // The manager is told about each host before that link row is deleted.
            NotificationManager.getInstance().removeConfiguredHost(notifid,hostid);
            persistence.delete(r);
        }
        // The LACriteria rows are loaded before any of them is deleted, so the nested loops can
        // still match on CRIT_ID.
        SelectQueryImpl squel = new SelectQueryImpl(Table.getTable("LACriteria"));
        squel.addSelectColumn(Column.getColumn("LACriteria", "*"));
        squel.setCriteria(new Criteria(Column.getColumn("LACriteria", "CRITERIA_NAME"),dns_name , QueryConstants.EQUAL));
        DataObject dob = persistence.get(squel);
        Iterator iter = null;
        // The LACriteria iterator is re-created for every outer row because an iterator can be
        // walked only once.
        itr = doo.getRows("NotfnConfiguration");
        while (itr.hasNext()) {
            Row r = (Row) itr.next();
            iter = dob.getRows("LACriteria");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                if (Objects.equals(r.get("NOTIFID"), row.get("CRIT_ID"))) {
                    persistence.delete(r);
                }
            }
        }
        itr = doo.getRows("NotificationType");
        while (itr.hasNext()) {
            Row r = (Row) itr.next();
            iter = dob.getRows("LACriteria");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                if (Objects.equals(r.get("NOTIFID"), row.get("CRIT_ID"))) {
                    persistence.delete(r);
                }
            }
        }
        persistence.delete(new Criteria(Column.getColumn("LACriteria", "CRITERIA_NAME"),dns_name, QueryConstants.EQUAL));
    }

    /**
     * Deletes name-derived profile data: for a dns_name of host1, the filters
     * host1_Profile_EvtTime and host1_Profile_SysTime, the report config host1_Profile, and
     * LAExpression rows on HOST_NAME whose VALUE is the name or the id as text.
     */
    public static void deleteFilters(String dns_name,Long hostId) throws Exception{
        Column col = Column.getColumn("Filters", "FILTERNAME");
        String filName_unix = dns_name + "_Profile_SysTime";
        String filName_win = dns_name + "_Profile_EvtTime";
        Criteria cri = new Criteria(col, filName_win, QueryConstants.EQUAL).or(col, filName_unix, QueryConstants.EQUAL);
        persistence.delete(cri);
        Criteria cr = new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "HOST_NAME", QueryConstants.EQUAL).and(Column.getColumn("LAExpression", "VALUE"), dns_name, QueryConstants.EQUAL);
        persistence.delete(cr);
        // The id is turned into text with ""+hostId, so host 42 is matched against the VALUE "42".
        cr = new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "HOST_NAME", QueryConstants.EQUAL).and(Column.getColumn("LAExpression", "VALUE"), ""+hostId, QueryConstants.EQUAL);
        persistence.delete(cr);
        cr = new Criteria(Column.getColumn("ReportConfig", "PROFILENAME"), dns_name+"_Profile", QueryConstants.EQUAL);
        persistence.delete(cr);
    }

    /**
     * Removes imported logs, the web server schedule, the configured log formats and the rows
     * keyed by their FORMAT_CONFIG_ID values for one device. The format ids are gathered into
     * appIds before the format rows are deleted, because they cannot be read afterwards and the
     * ImportedAppLogs and LAExpression deletes need them.
     */
    public static void deleteApplicationsEnteries(Long hostId) throws Exception{
        Criteria cr = new Criteria(Column.getColumn("ImportedLogs", "HOST_ID"), hostId , QueryConstants.EQUAL);
        persistence.delete(cr);

        cr = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), hostId , QueryConstants.EQUAL);

        // Loads the configured formats with their web server configuration rows; when such a row
        // is present, its SCHEDULE_ID is passed to ScheduleUtil in a one-element JSON array.
        DataObject iisDataObject = persistence.get(Arrays.asList("WebServerConfiguration", "ELAConfiguredLogFormats"), cr);

        if (!iisDataObject.isEmpty()) {
            Row iisRow = iisDataObject.getRow("WebServerConfiguration");
            if(iisRow != null){
                Long scheduleId = (Long) iisRow.get("SCHEDULE_ID");
                ScheduleUtil.deleteSchedule(new JSONArray().put(scheduleId));
                }
            }
        // A second load of the formats alone, used to size and fill appIds; if the device has
        // none, nothing further is deleted.
        DataObject dataObject = persistence.get("ELAConfiguredLogFormats",cr);
        Long[] appIds = null;
        // The array is sized from the row count so each FORMAT_CONFIG_ID gets one slot; three
        // format rows give a length-3 array filled in iteration order.
        if(dataObject.size("ELAConfiguredLogFormats") > 0) {
            appIds = new Long[dataObject.size("ELAConfiguredLogFormats")];
            int i = 0;
            Iterator<?> iterator = dataObject.getRows("ELAConfiguredLogFormats");
            while (iterator.hasNext()) {
                Row row2 = (Row) iterator.next();
                appIds[i++] = (Long) row2.get("FORMAT_CONFIG_ID");
            }
            LOGGER.info("Deleting the application with host id " + hostId);
            PersistenceDBUtil.getPersistence().delete(cr);

            // The format ids serve as APPID values: imported application logs are matched with IN,
            // and LAExpression rows whose COLUMN_NAME is APPID are matched on VALUE against the
            // same array.
            cr = new Criteria(Column.getColumn("ImportedAppLogs","APPID"), appIds, QueryConstants.IN);
            persistence.delete(cr);

            cr = new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "APPID", QueryConstants.EQUAL).and(Column.getColumn("LAExpression", "VALUE"), appIds, QueryConstants.IN);
            persistence.delete(cr);
            }
    }

    //This will delete the SyslogAddons, VulnAppDetails and AddOnHosts entries of the device
    public static void deleteAddOnEnteries(String dns_name,Long hostId) throws Exception{
        // For each SyslogAddons row of the device, a DELETE request for that add-on goes to the
        // log collection update manager, plus a second request when the add-on sits on a
        // non-default collector tied to the device. Only after all requests are sent are the rows
        // deleted; a failure in the AddOnHosts step is printed and not rethrown.
        Criteria cr = new Criteria(Column.getColumn("SyslogAddons", "HOSTID"), hostId , QueryConstants.EQUAL);
        DataObject dataObject = persistence.get("SyslogAddons", cr);
        Iterator<?> iterator = dataObject.getRows("SyslogAddons");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            LCModifiedData modifiedData = new LCModifiedData(hostId, LCModifiedCategory.ADDON, LCModifiedOperation.DELETE);
            modifiedData.setAddOnId((Long) row.get("SECURITYID"));
            LCUpdateRequestManager.getInstance().handleUpdateRequest(modifiedData);

            /*Also removing the device from the remote collector the addon is associated with*/
            Long collectorId = RLCDataUtil.getCollectorIdForAddon(hostId, (Long) row.get("SECURITYID"));
            // The extra remote request is sent only when a collector id was found, it differs from
            // the default native collector and RLCDataUtil confirms the association; the request
            // still carries the default native collector's id as its collector id.
            if (!(collectorId == null || collectorId.equals(LCCommonDataProvider.getDefaultnativeCollectorID()))) {
                if (RLCDataUtil.isAddonAssocaitedRemoteCollector(collectorId, hostId)) {
                    LCModifiedData modifiedDataRemote = new LCModifiedData(hostId, LCModifiedCategory.REMOTE_ADDON_DEVICE, LCModifiedOperation.DELETE);
                    modifiedDataRemote.setCollectorId(LCCommonDataProvider.getDefaultnativeCollectorID());
                    modifiedDataRemote.setAddOnId((Long) row.get("SECURITYID"));
                    LCUpdateRequestManager.getInstance().handleUpdateRequest(modifiedDataRemote);

                }
            }
        }
        // The SyslogAddons rows are deleted by the same criteria used to read them, after the loop
        // has read each SECURITYID.
        persistence.delete(cr);

        cr = new Criteria(Column.getColumn("VulnAppDetails","HOSTID"),hostId,QueryConstants.EQUAL);
        persistence.delete(cr);


        try {
            // The device is matched on AddOnHosts.HOSTID, while the join to AddOnHostDetails and
            // the later delete use AddOnHosts.HOST_ID.
            SelectQueryImpl hostSelectSql = new SelectQueryImpl(Table.getTable("AddOnHosts"));
            hostSelectSql.addSelectColumn(Column.getColumn("AddOnHosts", "*"));
            hostSelectSql.addSelectColumn(Column.getColumn("AddOnHostDetails", "*"));
            hostSelectSql.addJoin(new Join("AddOnHosts", "AddOnHostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.LEFT_JOIN));
            hostSelectSql.setCriteria(new Criteria(Column.getColumn("AddOnHosts", "HOSTID"), hostId, QueryConstants.EQUAL));
            DataObject dobj = persistence.get(hostSelectSql);
            // Deletion is driven by AddOnHostDetails rows, so an AddOnHosts row is removed here
            // only when it has a details row; vCenter entries also drop the schedule named after
            // the device, such as host1_vCenterSchedule.
            Iterator it = dobj.getRows("AddOnHostDetails");
            while (it.hasNext()) {
                Row rows = (Row) it.next();
                String hostGrp = (String)rows.get("HOST_TYPE");
                Long addOnHostId = (Long) rows.get("HOST_ID");

                if ("vCenter".equals(hostGrp)) {
                    DataAccess.delete("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), dns_name + "_vCenterSchedule", QueryConstants.EQUAL));
                }
                cr = new Criteria(Column.getColumn("AddOnHosts", "HOST_ID"), addOnHostId, QueryConstants.EQUAL);
                persistence.delete(cr);
                }
            } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts Windows HostDetails rows that are not inherited and whose LOG_COLLECTION_STATUS is
     * not 0. A type of 1 or 2 adds a SUBTYPE condition on the pattern *WKS*, each with its own
     * comparison code; any other value counts without a subtype condition.
     */
    public static int getEnabledWindowsDeviceCount(int type) {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("HostDetails"));
        query.addSelectColumn(Column.getColumn(null, "*").count());
        Criteria crit = new Criteria(Column.getColumn("HostDetails","LOG_COLLECTION_STATUS"),0,QueryConstants.NOT_EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("HostDetails", "ISINHERITED"), 0, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("HostDetails","TYPE"),"Windows",0));
		if(type == 1) {
			crit = crit.and(new Criteria(Column.getColumn("HostDetails", "SUBTYPE"), "*WKS*", 3));
		}else if(type == 2){
			crit = crit.and(new Criteria(Column.getColumn("HostDetails", "SUBTYPE"), "*WKS*", 2));
		}
        query.setCriteria(crit);
        return DBUtil.getTotalIntCount(query);
    }

    /**
     * This Method is used to return enabled device count.
     *
     * @return Enabled Device count
     */
    public static Integer getEabledELAHostCount(boolean isServerAlone) {
        // Counts like getEnabledWindowsDeviceCount but across every TYPE; isServerAlone adds the
        // SUBTYPE condition used there for type 1. Returns -1 if the count fails, which callers
        // must tell apart from a real count of 0.
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("HostDetails"));
            query.addSelectColumn(Column.getColumn(null, "*").count());
            Criteria crit = new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), 0, QueryConstants.NOT_EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("HostDetails", "ISINHERITED"), 0, QueryConstants.EQUAL));
			if(isServerAlone) {
				crit = crit.and(new Criteria(Column.getColumn("HostDetails", "SUBTYPE"), "*WKS*", 3));
			}
            query.setCriteria(crit);
            return DBUtil.getTotalIntCount(query);
        } catch (Exception exp) {
            LOGGER.info("Exception while getting total host Count details : " + exp.getMessage());
        }
        return -1;
    }

    /**
     * Reads the PARAM_VALUE of the PARENT_APP_SEQNO parameter through the common framework's
     * persistence rather than the shared handle; gives null when that parameter row is absent.
     */
    public static Object getParentProductSeqNumber() throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), "PARENT_APP_SEQNO", QueryConstants.EQUAL);
        DataObject dobj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADSProductParams", crit);
        if (!dobj.isEmpty()) {
            return dobj.getFirstValue("ADSProductParams", "PARAM_VALUE");
        }
        return null;
    }

    /**
     * Submits a medium-priority task that syncs with subscribers, and does nothing unless the
     * integration check passes. The method lock only serialises the submission; the sync itself
     * runs later on the executor thread, and every passing call queues its own run.
     */
    public static synchronized void synchronizeNow(String message){
        try {
            if (com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(ProductsAndComponents.LOG360.getProductName())) {
                LOGGER.log(Level.INFO,"Calling Synchronize , "+message);
                CommonFixedThreadExecutor.getInstance().execute(new PriorityQueueFieldRunnable(Priority.MEDIUM) {
                    @Override
                    public void run() {
                        LOGGER.info("Triggered from wait state for syn : "+message);
                        DBSynchronizer.syncWithSubscribers();
                    }
                });
            }
        }catch(Exception exp){
            exp.printStackTrace();
        }
    }

    /**
     * Like synchronizeNow, but the queued task first republishes the existing data of a fixed list
     * of modules under this product's id and then syncs with subscribers. Failures inside the task
     * are printed on the executor thread and never reach the caller.
     */
    public static synchronized void forcePublish(String message) {
        try {
            if (com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(ProductsAndComponents.LOG360.getProductName())) {
                LOGGER.log(Level.INFO, "Calling Synchronize , " + message);
                CommonFixedThreadExecutor.getInstance().execute(new PriorityQueueFieldRunnable(Priority.MEDIUM) {
                    @Override
                    public void run() {
                        LOGGER.log(Level.INFO, "Triggered from wait state for syn : " + message);
                        try {
                            String productName = ProductsAndComponents.LOG360.getProductName();
                            Long productId = com.calvodex.ads.fw.util.CommonUtil.getProductId(productName);
                            LOGGER.log(Level.INFO, "Publishing existing data");
                            String[] modules = new String[]{
                                    "DomainConfiguration",
                                    "ADSProductComponents",
                                    "LOG360ComponentDomainMapping",
                                    "DomainComputerDetails",
                                    "OuContainerGeneralDetails",
                                    "WorkgroupComputerConfiguration",
                                    "WorkgroupComputerDetails",
                                    "HostAddDeleteSync",
                                    "HostUpdateSync",
                                    "LOG360DeviceStatus",
                                    "LOG360DeletedDevices"
                            };
                            LOGGER.log(Level.INFO, "Force publishing modules:" + Arrays.toString(modules));
                            DBSyncModulesContainer.publishExistingData(productId, modules);
                            LOGGER.log(Level.INFO, "Syncing with Subscribers");
                            DBSynchronizer.syncWithSubscribers();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }
    /**
     * Empties the cache and refills it from every node-info, Hosts and HostDetails row; the null
     * criteria loads the tables with no filter.
     */
    public static void reloadDeviceCache() throws DataAccessException {
        hostNameVsTypeMap.clear();
        List<String> tableList = new ArrayList<>();
        tableList.add("ELANetworkNodeInfo");
        tableList.add("Hosts");
        tableList.add("HostDetails");
        DataObject dobj = persistence.get(tableList,(Criteria) null);
        addOrUpdateHostsCache(dobj);
    }

    /**
     * True only when the device row for the host in the named domain exists and ISINHERITED is 0;
     * a missing HostDetails table or any exception gives false.
     */
    public static boolean isLocalDevice(String hostName, String domainName) {
        try {
            Long domainID = DomainHandler.getDomainID(domainName);
            DataObject doo = DeviceUtil.getDeviceDetailsDO(domainID, hostName);
            if(!doo.containsTable("HostDetails")){
                return false;
            }
            Row deviceDetails = doo.getRow("HostDetails");
            // ISINHERITED is read as a Number, so either an Integer or a Long column value works.
            Number isinherited = (Number) deviceDetails.get("ISINHERITED");
            return isinherited.longValue() == 0L;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Finds the remote native collector, if any, that runs on the device itself: a collector
     * counts only when its type is the remote native type and its device serial id equals the
     * device's NODE_INFO_ID. The collector named by HostDetails SLID is checked first; only if it
     * is not remote native are the collectors of the device's configured log collections scanned.
     * Returns at most one collector, an empty list when none qualifies, and null if any lookup
     * throws.
     */
    public static List<LCDetails> getAssociatedCollector(Row deviceDetailsRow, Row deviceRow) {

        try {
            Long colId = (Long) deviceDetailsRow.get("SLID");
            LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(colId);
            List<LCDetails> lcDetailsList = new ArrayList<>();

            if (lcDetails.getCollectorType().equals(LCCommonDataProvider.getRemoteNativeCollectorTypeID())) {
                if (lcDetails.getDeviceInfo().getSerialID().equals(deviceRow.get("NODE_INFO_ID"))) {
                    lcDetailsList.add(lcDetails);
                }
            } else {
                Long deviceId = (Long) deviceDetailsRow.get("HOST_ID");
                Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceId, QueryConstants.EQUAL);

                DataObject dataObject = PersistenceDBUtil.getPersistence().get(Arrays.asList("ELAConfiguredLogFormats", "ELAConfiguredLogCollection"), criteria);
                Iterator<?> rows = dataObject.getRows("ELAConfiguredLogCollection");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    colId = (Long) row.get("COLLECTOR_ID");
                    lcDetails = ITSFLogCollectorUtil.getCollectorDetails(colId);
                    // only the first remote native collector is considered
                    if (lcDetails.getCollectorType().equals(LCCommonDataProvider.getRemoteNativeCollectorTypeID())) {
                        if (lcDetails.getDeviceInfo().getSerialID().equals(deviceRow.get("NODE_INFO_ID"))) {
                            lcDetailsList.add(lcDetails);
                        }
                        // The scan stops at the first remote native collector whether or not it
                        // matched, so later collectors are not examined.
                        break;
                    }
                }
            }
            return lcDetailsList;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static Row getDeviceRow(Long deviceId) throws DataAccessException {
		return persistence.get("Hosts", new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceId, QueryConstants.EQUAL))
				.getFirstRow("Hosts");
    }

	/**
	 * Writes a DeletedDevices row for a Windows device being deleted, with its name, IP, FQDN,
	 * GUID, category and the current time. Other types are skipped, and failures are printed
	 * without being rethrown, so the surrounding delete goes on. removeDeletedDevices deletes such
	 * rows by the same name and category fields.
	 */
	public static void updateDeletedDeviceDetails(Row nodeInfoRow,Row deviceRow,Row deviceDetailsRow) {
        LOGGER.log(Level.INFO, "updateDeletedDeviceDetails::starts");
        try {
			if(!"windows".equalsIgnoreCase((String)deviceDetailsRow.get("TYPE"))){
                LOGGER.log(Level.INFO, "updateDeletedDeviceDetails::skipping for non-windows device");
                return;
            }

            // When no node-info row is passed, it is read from the database by NODE_INFO_ID, which
            // works only while that row still exists.
            if(nodeInfoRow == null){
				nodeInfoRow = getNodeInfoRow((Long) deviceRow.get("NODE_INFO_ID"));
            }

            String guid = null;
			// CATEGORY_TYPE defaults to DOMAIN and becomes WORKGROUP only when the node has a
			// workgroup id and no domain id; with neither id, both the GUID and the category name
			// stay null.
			String categoryType = "DOMAIN";
			String categoryName = null;
			if (nodeInfoRow.get("DOMAIN_ID") != null) {
				// The GUID is looked up only for domain devices, from the node's name, FQDN and
				// domain id.
				guid = DeviceUtil.getGUID((String)nodeInfoRow.get("NAME"), (String)nodeInfoRow.get("FQDN"), (Long)nodeInfoRow.get("DOMAIN_ID"));
				categoryName = DomainHandler.getDomainName((Long) nodeInfoRow.get("DOMAIN_ID"));
			} else if (nodeInfoRow.get("WORKGROUP_ID") != null) {
				categoryName = WorkgroupHandler.getWorkgroupName((Long) nodeInfoRow.get("WORKGROUP_ID"));
				categoryType = "WORKGROUP";
			}

            Row row = new Row("DeletedDevices");
			row.set("DEVICE_ID", deviceRow.get("HOST_ID"));
            row.set("NAME", nodeInfoRow.get("NAME"));
            row.set("IP_ADDRESS", nodeInfoRow.get("IPADDRESS"));
            row.set("DNS_NAME", nodeInfoRow.get("FQDN"));
			row.set("OBJECT_GUID", guid);
			row.set("CATEGORY_TYPE", categoryType);
			row.set("CATEGORY_NAME", categoryName);
            row.set("TIMESTAMP", new java.sql.Timestamp(System.currentTimeMillis()));
            ITSFDBUtil.createNewRow(row);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LOGGER.log(Level.INFO, "updateDeletedDeviceDetails::ends");
    }

	/**
	 *
	 * @param deviceCri
	 * @return - Map<Long, List<Long>> dupDeviceMap
	 */
	@SuppressWarnings("unchecked")
	public static Map<Long, List<Long>> getDuplicateDeviceIds(Criteria deviceCri) {
		// Returns, for each device that has duplicates, the ids of the other devices sharing its
		// name, IP address or FQDN. The candidates are loaded once with deviceCri and compared in
		// memory, so duplicates are found only within that set. Two devices 4 and 9 with the same
		// IP address give {4=[9], 9=[4]}. Failures are printed and whatever was collected so far
		// is returned.
		Map<Long, List<Long>> dupDeviceMap = new HashMap<>();
		try {
			DataObject msDomainDao = persistence.get("ASCollectorDomainMapping", (Criteria) null);
			DataObject dao = getDuplicateDevicesDO(null, null, deviceCri, null);
			if(!dao.isEmpty()) {
				Iterator<Row> iter = dao.getRows("ELANetworkNodeInfo");
				while(iter.hasNext()) {
					Row row = iter.next();
					Long deviceId = Log360DeviceManagementUtil.getDeviceId(dao, row);
					Long[] domainIds = null;
					if(row.get("DOMAIN_ID") != null) {
						// For domain members, the name match is limited to the domain ids that
						// DomainSyncHandler treats as the same domain for the device's collector;
						// an empty list leaves the name match unrestricted.
						List<Long> domainIdList = DomainSyncHandler.getSameDomainsIdForMS(msDomainDao, AdminServerUtil.getInstance().getCollectorID(deviceId), (Long)row.get("DOMAIN_ID"));
						domainIds = (domainIdList.size() > 0) ? domainIdList.toArray(new Long[0]) : null;
					}
					Criteria cri = getNodeInfoCriteria(row.get("NAME"), row.get("IPADDRESS"), row.get("FQDN"), domainIds);
					// The criteria are chained left to right, so the row's own NODE_INFO_ID is
					// excluded from all three match branches, not only from the last.
					cri = cri.and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), row.get("NODE_INFO_ID"), QueryConstants.NOT_EQUAL));
					Iterator<Row> dupRowIter = dao.getRows("ELANetworkNodeInfo", cri);
					List<Long> tempList = new ArrayList<>();
					while(dupRowIter.hasNext()) {
						Row dupRow = dupRowIter.next();
						tempList.add(Log360DeviceManagementUtil.getDeviceId(dao, dupRow));
					}
					// Devices with no other match get no map entry.
					if(tempList.size() > 0) {
						dupDeviceMap.put(deviceId, tempList);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dupDeviceMap;
	}

	/**
	 *
	 * @param categoryName
	 * @param categoryType
	 * @param deviceId
	 * @param deviceType
	 * @param dateFormat
	 * @return JSONObject retJson - {"totalCount" : 2, "tableData" : []}
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject getDuplicateDeviceDetails(String categoryName, String categoryType, Long deviceId, String deviceType, JSONObject dateFormat) {
		// Lists the devices that share the given device's name, IP address or FQDN within the
		// category and type, including the device itself, as table rows with id, display name,
		// added time and managed server. Rows are added only when the query finds more than one
		// device; otherwise tableData is empty and totalCount is 0.
		JSONObject retJson = new JSONObject();
		try {
			JSONArray jarr = new JSONArray();
			Row nodeInfoRow = getNodeInfoRowFromDeviceId(deviceId);
			if(nodeInfoRow != null) {
				// No domain restriction is passed here, so equal names in different domains count
				// as duplicates.
				Criteria cri = getNodeInfoCriteria(nodeInfoRow.get("NAME"), nodeInfoRow.get("IPADDRESS"), nodeInfoRow.get("FQDN"), null);
				DataObject dao = getDuplicateDevicesDO(categoryName, categoryType, cri, deviceType);
				if(dao.size("ELANetworkNodeInfo") > 1) {
					String timeZone = dateFormat.optString("TIME_ZONE_STRING", null);
					Map<Long, String> cIdNameMap = AdminServerUtil.getInstance().getCollectorIdToDisplayNameMap();
					Iterator<Row> iter = dao.getRows("ELANetworkNodeInfo");
					while(iter.hasNext()) {
						Row dupRow = iter.next();
						JSONObject details = new JSONObject();
						Long dupDeviceId = Log360DeviceManagementUtil.getDeviceId(dao, dupRow);
						details.put("Devices_DEVICE_ID", dupDeviceId);
						details.put("Devices_DEVICE_NAME", dupRow.get("DISPLAYNAME"));
						Timestamp timestamp = (Timestamp)dao.getValue("HostDetails", "DEVICE_ADDED_TIME", new Criteria(Column.getColumn("HostDetails", "HOST_ID"), dupDeviceId, QueryConstants.EQUAL));
						// The added time is converted with the TIME_ZONE_STRING from dateFormat,
						// or a null zone when absent; a missing timestamp leaves the key out,
						// since org.json's put with a null value removes the key.
						details.put("Devices_ADDED_TIME", (timestamp != null) ? TimeUtil.convertToTimeZone(timeZone, timestamp, dateFormat) : null);
						// The managed server name comes from mapping the device id to its
						// collector id and then to that collector's display name.
						details.put("Devices_MANAGED_SERVER", cIdNameMap.get(AdminServerUtil.getInstance().getCollectorID(dupDeviceId)));
						jarr.put(details);
					}
				}
			}
			// totalCount equals the number of table rows; if an exception occurs before these
			// puts, an empty object is returned.
			retJson.put("tableData", jarr);
			retJson.put("totalCount", jarr.length());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retJson;
	}

	/**
	 *
	 * @param categoryName
	 * @param categoryType
	 * @param deviceDO
	 * @param deviceType
	 * @return Map<Long, String> map - <DEVICE_ID, DUPLICATE_COLLECTOR_DISPLAY_NAMES>
	 */
	@SuppressWarnings("unchecked")
	public static Map<Long, String> getDuplicateDevices(String categoryName, String categoryType, DataObject deviceDO, String deviceType) {
		// Maps each device in deviceDO to a comma-separated list of collector display names of
		// other devices in the category that share its name, IP address or FQDN. The category's
		// devices are loaded once and filtered in memory per device, and devices without a match
		// get no entry.
		Map<Long, String> map = new HashMap<>();
		try {
			DataObject msDomainDao = persistence.get("ASCollectorDomainMapping", (Criteria) null);
			DataObject dao = getDuplicateDevicesDO(categoryName, categoryType, null, deviceType);
			if(!dao.isEmpty()) {
				Iterator<Row> nodeInfoIter = deviceDO.getRows("ELANetworkNodeInfo");
				Map<Long, String> cIdNameMap = AdminServerUtil.getInstance().getCollectorIdToDisplayNameMap();
				while(nodeInfoIter.hasNext()) {
					Row row = nodeInfoIter.next();
					Long deviceId = Log360DeviceManagementUtil.getDeviceId(deviceDO, row);
					Long[] domainIds = null;
					// The name match is limited to equivalent domain ids only for the ALL category
					// type, and only for domain members.
					if("ALL".equalsIgnoreCase(categoryType) && row.get("DOMAIN_ID") != null) {
						List<Long> domainIdList = DomainSyncHandler.getSameDomainsIdForMS(msDomainDao, AdminServerUtil.getInstance().getCollectorID(deviceId), (Long)row.get("DOMAIN_ID"));
						domainIds = (domainIdList.size() > 0) ? domainIdList.toArray(new Long[0]) : null;
					}
					Criteria cri = getNodeInfoCriteria(row.get("NAME"), row.get("IPADDRESS"), row.get("FQDN"), domainIds);
					cri = cri.and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), row.get("NODE_INFO_ID"), QueryConstants.NOT_EQUAL));
					Iterator<Row> dupRowIter = dao.getRows("ELANetworkNodeInfo", cri);
					StringBuilder sb = new StringBuilder();
					while(dupRowIter.hasNext()) {
						Row dupRow = dupRowIter.next();
						// Each duplicate contributes one name followed by ", ", so a name appears
						// again when several duplicates resolve to the same collector.
						sb.append(cIdNameMap.get(AdminServerUtil.getInstance().getCollectorID((Long)dupRow.get("NODE_INFO_ID"))));
						sb.append(", ");
					}
					// The trailing separator is cut off: "A, B, " becomes "A, B".
					if(sb.length() > 0) {
						map.put(deviceId, sb.substring(0, sb.length()-2));
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return map;
	}

	/**
	 * Loads node-info rows joined to Hosts and HostDetails, leaving out the node whose DISPLAYNAME
	 * is localhost, optionally narrowed by category, device criteria and TYPE, and sorted on
	 * DISPLAYNAME. The inner joins drop nodes lacking either row, and only four HostDetails
	 * columns are selected.
	 */
	@SuppressWarnings("unchecked")
	private static DataObject getDuplicateDevicesDO(String categoryName, String categoryType, Criteria deviceNameCri, String deviceType) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
		sq.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*"));
		sq.addSelectColumn(Column.getColumn("Hosts", "*"));
		sq.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
		sq.addSelectColumn(Column.getColumn("HostDetails", "TYPE"));
		sq.addSelectColumn(Column.getColumn("HostDetails", "SOURCE_PRODUCT"));
		sq.addSelectColumn(Column.getColumn("HostDetails", "DEVICE_ADDED_TIME"));
		Join join1 = new Join("ELANetworkNodeInfo", "Hosts", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, Join.INNER_JOIN);
		Join join2 = new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN);
		sq.addJoin(join1);
		sq.addJoin(join2);
		Criteria cri = new Criteria(Column.getColumn("ELANetworkNodeInfo", "DISPLAYNAME"), "localhost", QueryConstants.NOT_EQUAL, false);
		if(categoryName != null) {
			cri = cri.and(Log360DeviceManagementUtil.getCategoryCriteria(categoryName, categoryType));
		}
		if(deviceNameCri != null) {
			cri = cri.and(deviceNameCri);
		}
		if(deviceType != null) {
			cri = cri.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), deviceType, QueryConstants.EQUAL, false));
		}
		sq.setCriteria(cri);
		sq.addSortColumn(new SortColumn("ELANetworkNodeInfo", "DISPLAYNAME", true));
		return persistence.get(sq);
	}

	/**
	 * Builds (NAME equal [AND DOMAIN_ID in domainIds]) OR IPADDRESS equal OR FQDN equal; the
	 * domain restriction applies to the name match only, so an equal IP or FQDN counts in any
	 * domain.
	 */
	private static Criteria getNodeInfoCriteria(Object deviceName, Object ipAddr, Object dns, Long[] domainIds) {
		Criteria mainCriteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NAME"), deviceName, QueryConstants.EQUAL, false);
		if(domainIds != null) {
			mainCriteria = mainCriteria.and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), domainIds, QueryConstants.IN));
		}
		mainCriteria = mainCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "IPADDRESS"), ipAddr, QueryConstants.EQUAL, false));
		mainCriteria = mainCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "FQDN"), dns, QueryConstants.EQUAL, false));
		return mainCriteria;
	}

	/**
	 * Reads one node-info row by id from the database; updateDeletedDeviceDetails uses it when no
	 * row is supplied.
	 */
	private static Row getNodeInfoRow(Long nodeInfoId) throws DataAccessException {
		return PersistenceDBUtil.getPersistence().get("ELANetworkNodeInfo", new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), nodeInfoId, QueryConstants.EQUAL))
				.getFirstRow("ELANetworkNodeInfo");
	}

	/**
	 * In-memory counterpart of the overload above: picks the row from a data object the caller
	 * already loaded.
	 */
	public static Row getNodeInfoRow(DataObject dao, Long nodeInfoId) throws DataAccessException {
		return dao.getRow("ELANetworkNodeInfo",
				new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), nodeInfoId, QueryConstants.EQUAL));
	}

	/**
	 * Loads node-info and Hosts for the device id through the lite persistence handle and returns
	 * the node-info row.
	 */
	private static Row getNodeInfoRowFromDeviceId(Long deviceId) throws DataAccessException {
		return PersistenceDBUtil.getPersistenceLite().get(Arrays.asList("ELANetworkNodeInfo", "Hosts"),
				new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceId, QueryConstants.EQUAL)).getFirstRow("ELANetworkNodeInfo");
	}

	/**
	 * Deletes DeletedDevices rows for a Windows node, matching its name together with category
	 * type and name, the same fields updateDeletedDeviceDetails writes. The category is the domain
	 * when the node has a domain id and the workgroup otherwise; non-Windows nodes are skipped and
	 * errors are only logged.
	 */
	public static void removeDeletedDevices(NetworkNodeInfo nodeInfo) {
		LOGGER.log(Level.INFO, "removeDeletedDevices::starts::deviceName:" + nodeInfo.getName());
		try {
			if(nodeInfo.isWindows()) {
				Criteria cri = new Criteria(Column.getColumn("DeletedDevices", "NAME"), nodeInfo.getName(), QueryConstants.EQUAL, false);
				String catName = (nodeInfo.getDomainID() != null) ? DomainHandler.getDomainName(nodeInfo.getDomainID()) : WorkgroupHandler.getWorkgroupName(nodeInfo.getWorkgroupID());
				String catType = (nodeInfo.getDomainID() != null) ? "DOMAIN" : "WORKGROUP";
				cri = cri.and(new Criteria(Column.getColumn("DeletedDevices", "CATEGORY_TYPE"), catType, QueryConstants.EQUAL, false));
				cri = cri.and(new Criteria(Column.getColumn("DeletedDevices", "CATEGORY_NAME"), catName, QueryConstants.EQUAL, false));
				DeleteQuery deleteQuery = new DeleteQueryImpl("DeletedDevices");
				deleteQuery.setCriteria(cri);
				PersistenceDBUtil.getPersistence().delete(deleteQuery);
			} else {
				LOGGER.log(Level.INFO, "removeDeletedDevices::skipping for non-windows device");
			}
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Exception while removing device - {0}", ex);
		}
		LOGGER.log(Level.INFO, "removeDeletedDevices::ends");
	}

	/**
	 * @param type
	 * @return deviceCount
	 */
	public static int getDeviceCount(String type) {
		// Counts HostDetails rows with the given TYPE, or all rows when type is null; returns 0 on
		// failure, the same value as having no devices.
		int count = 0;
		try {
			Criteria cri = null;
			if(type != null) {
				cri = new Criteria(Column.getColumn("HostDetails", "TYPE"), type, QueryConstants.EQUAL, false);
			}
			count = DBUtil.getCountInt("HostDetails", cri);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return count;
	}

	/**
	 *
	 * @param deviceIds
	 * @return Map<String, Object> retMap - {"CID_VS_DEVICES" : Map<Long, JSONArray> cidVsDeviceMap, "DEVICES_WITH_NO_CID" : JSONArray Device_ids_with_no_cid_info}
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> splitDeviceIdsBasedOnCollector(Long[] deviceIds) {
		// Groups device ids by collector id under CID_VS_DEVICES and lists ids with no collector
		// under DEVICES_WITH_NO_CID. The DeviceStatus CID column is used first, and ids without a
		// non-null CID there go through the admin server's collector lookup. Ids [1, 2, 3], where
		// DeviceStatus gives 1 the CID 10, the lookup gives 2 collector 10 and 3 none, yield
		// {10=[1, 2]} and [3].
		Map<String, Object> retMap = new HashMap<>();
		try {
			List<Long> presentIds = new ArrayList<>();
			Map<Long, JSONArray> map = new HashMap<>();
			Criteria cri = new Criteria(Column.getColumn("DeviceStatus", "DEVICE_ID"), deviceIds, QueryConstants.IN);
			DataObject dao = persistence.get("DeviceStatus", cri);
			if(!dao.isEmpty()) {
				Iterator<Row> iter = dao.getRows("DeviceStatus");
				while(iter.hasNext()) {
					Row row = iter.next();
					Long cId = (Long)row.get("CID");
					// Rows with a null CID are not counted as present, so their ids reach the
					// second pass.
					if(cId != null) {
						JSONArray jarr = map.get(cId);
						if(jarr == null) {
							jarr = new JSONArray();
						}
						jarr.put(row.get("DEVICE_ID"));
						map.put(cId, jarr);
						presentIds.add((Long)row.get("DEVICE_ID"));
					}
				}
			}
			JSONArray absentIds = new JSONArray();
			// The second pass is skipped when the present count equals the number of ids passed
			// in.
			if(presentIds.size() != deviceIds.length) {
				for(Long id : deviceIds) {
					if(!presentIds.contains(id)) {
						Long cId = AdminServerUtil.getInstance().getCollectorID(id);
						if(cId != null) {
							JSONArray jarr = map.get(cId);
							if(jarr == null) {
								jarr = new JSONArray();
							}
							jarr.put(id);
							map.put(cId, jarr);
						} else {
							absentIds.put(id);
						}
					}
				}
			}
			retMap.put("CID_VS_DEVICES", map);
			retMap.put("DEVICES_WITH_NO_CID", absentIds);
 		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retMap;
	}

	/**
	 *
	 * @param deviceIds
	 * @return Map<String, List<Long>> retMap - {"INHERITED_DEVICES" : List<Long> deviceIds, "NON_INHERITED_DEVICES" : List<Long> deviceIds}
	 */
	public static Map<String, List<Long>> splitDeviceIdsBasedOnInheritance(Long[] deviceIds) {
		// Splits ids by HostDetails ISINHERITED: 0 goes to NON_INHERITED_DEVICES and any other
		// value to INHERITED_DEVICES. Ids with no HostDetails row appear in neither list, and on
		// failure the map may lack both keys.
		Map<String, List<Long>> retMap = new HashMap<>();
		try {
			List<Long> nonInheritedList = new ArrayList<>();
			List<Long> inheritedList = new ArrayList<>();
			Criteria cri = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceIds, QueryConstants.IN);
			DataObject dao = persistence.get("HostDetails", cri);
			if(!dao.isEmpty()) {
				Iterator<Row> iter = dao.getRows("HostDetails");
				while(iter.hasNext()) {
					Row row = iter.next();
					// The cast unboxes the value through Integer, so the column value must be an
					// Integer here.
					int isinherited = (int) row.get("ISINHERITED");
					if(isinherited == 0) {
						nonInheritedList.add((Long)row.get("HOST_ID"));
					} else {
						inheritedList.add((Long)row.get("HOST_ID"));
					}
				}
			}
			retMap.put("INHERITED_DEVICES", inheritedList);
			retMap.put("NON_INHERITED_DEVICES", nonInheritedList);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retMap;
	}

    /**
     * Collects enabled filters (STATUS 1) that apply to the device, either directly through
     * ITSLCFilterLogSource.DEVICEID or through a source group mapped to the device in
     * HostGroupMapping. Each filter's details are then loaded by id.
     */
    public static JSONArray getFilterForDevice(Long deviceId) throws DataAccessException, JSONException {
        JSONArray filterDetails = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ITSLCFilterLogFilter"));
        query.addJoin(new Join("ITSLCFilterLogFilter", "ITSLCFilterLogSource", new String[]{"ID"}, new String[]{"FILTERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ITSLCFilterLogFilter", "ITSLCFilterLogSourceGroup", new String[]{"ID"}, new String[]{"FILTERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ITSLCFilterLogSourceGroup", "HostGroupMapping", new String[]{"GROUPID"}, new String[]{"GROUPID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "*"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogSource", "*"));
        query.addSelectColumn(Column.getColumn("ITSLCFilterLogSourceGroup", "*"));
        query.addSelectColumn(Column.getColumn("HostGroupMapping", "*"));

        Criteria syslogFilterCrit = new Criteria(Column.getColumn("ITSLCFilterLogFilter", "STATUS"), 1, QueryConstants.EQUAL);
        Criteria hostIdCrit1 = new Criteria(Column.getColumn("ITSLCFilterLogSource", "DEVICEID"), deviceId, QueryConstants.EQUAL);
        Criteria hostIdCrit2 = new Criteria(Column.getColumn("HostGroupMapping", "HOSTID"), deviceId, QueryConstants.EQUAL);
        query.setCriteria(syslogFilterCrit.and(hostIdCrit1.or(hostIdCrit2)));
        DataObject dObj = DataAccess.get(query);
        // The joined result is reduced to filter ids, and each id is queried again through
        // getFilterDetails.
        Long[] filterIDs = ITSFDBUtil.collectIDListfromDO(dObj, "ITSLCFilterLogFilter", "ID");
        for (Long filterID : filterIDs) {
            JSONObject json = getFilterDetails(filterID);
            if (!JSONUtil.isEmpty(json)) {
                filterDetails.put(json);
            }
        }
        return filterDetails;
    }

    /**
     * Returns FILTER_ID plus the parsed CRITERIA object and TYPE as text when the filter row
     * exists. A database error is logged and leaves only FILTER_ID; a CRITERIA value that is not
     * valid JSON throws JSONException to the caller.
     */
    private static JSONObject getFilterDetails(Long filterID) throws JSONException {
        JSONObject filter = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ITSLCFilterLogFilter"));
            query.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "*"));
            Criteria filterCrt = new Criteria(Column.getColumn("ITSLCFilterLogFilter", "ID"), filterID, QueryConstants.EQUAL);
            query.setCriteria(filterCrt);
            DataObject dObj = PersistenceDBUtil.getPersistence().get(query);
            filter.put("FILTER_ID", filterID);
            Iterator<?> itr = dObj.getRows("ITSLCFilterLogFilter");
            if (itr.hasNext()) {
                Row row = (Row) itr.next();
                String crit = (String) row.get("CRITERIA");
                String type = String.valueOf(row.get("TYPE"));
                filter.put("CRITERIA", new JSONObject(crit));
                filter.put("TYPE", type);
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, "Exception occurred while getting filter details - {0}", e.getMessage());
        }
        return filter;
    }

    /**
     * Reads the host's ArchiveFlatFiles rows sorted on AFFID. For each file name it derives the
     * archive location and has that configuration's buffer manager delete the device's archive
     * handler. Any exception is logged and ends the loop, so later files are not processed.
     */
    public static void zipDeletedDeviceFlatFiles(Long hostId, String hostName) {
        try {
            String fileName = null;
            Criteria criteria = new Criteria(Column.getColumn("ArchiveFlatFiles", "HOST_ID"), hostId, QueryConstants.EQUAL);
            DataObject dataObject = ArchiveUtil.getDOForTableWithSorting("ArchiveFlatFiles", "AFFID", false, criteria);
            Iterator rows = dataObject.getRows("ArchiveFlatFiles");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                fileName = (String) row.get("FILE_NAME");
                getConfigIdFromFileName(fileName, hostName, hostId);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while zipping - {0}", e.toString());
        }
    }

    public static void getConfigIdFromFileName(String fileName, String hostName, Long hostID) {
        // The location is the path up to the separator before the first occurrence of hostName:
        // for /arch/store/hostA/f.log and hostA it is /arch/store. If hostName does not occur,
        // indexOf gives -1 and substring throws, which the caller's catch logs.
        String location = fileName.substring(0, fileName.indexOf(hostName) - 1);
        Long configId = ArchiveUtil.getDOArchiveConfiguration(location);
        Container.getBufferManager(configId).deleteDeviceArchiveHandler(hostID, hostName);
    }

	/**
	 * Adds the SERVER_ID of every SysArchivedFiles row for the host to the caller's set, so
	 * repeats collapse; database errors are logged and leave the set with whatever was added.
	 */
	public static void getServerIDList(Long hostId, HashSet<Long> serverIds) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("SysArchivedFiles", "HOST_ID"), hostId, QueryConstants.EQUAL);
			DataObject dataObject = ArchiveUtil.getDOForTableWithSorting("SysArchivedFiles", "AFID", false, criteria);
			Iterator rows = dataObject.getRows("SysArchivedFiles");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Long serverId = (Long) row.get("SERVER_ID");
				serverIds.add(serverId);
			}
		} catch (DataAccessException dataAccessException) {
			LOGGER.log(Level.SEVERE,"Exception occurred in calculating serverdetails - {0}", dataAccessException.toString());
		}
	}
}
