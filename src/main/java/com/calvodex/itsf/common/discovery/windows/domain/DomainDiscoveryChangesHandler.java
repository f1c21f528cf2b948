/*
 * Turns directory-discovery results for one domain into staged change rows and applies them to the
 * domain's managed devices. addToTempTable builds a row per discovered object, buffers it in the
 * inherited change set (flushing every 500 rows) and sorts its braced GUID into the deleted,
 * recycled, non-restorable and restored collections. handleChanges and handleDeviceChanges read
 * those collections later to apply deletes, updates and inserts and to decommission, recommission
 * and rename hosts in a lazily loaded device DataObject. The static helpers repair
 * device-to-domain links outside that flow: they map unlinked nodes to directory GUIDs by name or
 * FQDN, and assign a domain to nodes whose FQDN ends in its DNS name.
 */
package com.calvodex.itsf.common.discovery.windows.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.adsync.util.AttributeChangesUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.constants.ITSFConstants;
import com.calvodex.itsf.common.discovery.handlers.DiscoveryChangesHandler;
import com.calvodex.itsf.common.discovery.handlers.DiscoveryChangesUtil;
import com.calvodex.itsf.common.executors.queue.priority.Priority;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.domainconfig.domains.handlers.DomainHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances keep state between calls: the GUID collections, the cached hostDO and two one-shot
 * flags. setDomainID and setMappingTable must be called before the handler methods, because every
 * criteria and device lookup here is built from domainID and mappingTable.
 */
public abstract class DomainDiscoveryChangesHandler extends DiscoveryChangesHandler {
    private static final Logger LOGGER = Logger.getLogger(DomainDiscoveryChangesHandler.class.getName());
    /**
     * Braced GUIDs of objects reported as deleted. handleChanges does not clear this list, so
     * decommissioning, the insert step and the rename filter (NOT IN) all see every deletion added
     * since this instance was created.
     */
    public ArrayList<String> deletedGuids = new ArrayList<>();
    /**
     * Maps the restored object's computer name to its braced GUID. handleDeviceCommissioning looks
     * up a decommissioned node's NAME here with an exact, case-sensitive key. A second restore
     * under the same name replaces the earlier GUID.
     */
    public Map<String, String> restoredComputerNameGuidMap = new HashMap();
    /**
     * Braced GUIDs of recycled objects that do not fall into nonRestorableComputerGuids.
     * handleChanges clears this set after each run.
     */
    public Set<String> recycledGuids = new HashSet<>();
    /**
     * Braced GUIDs of object type 3 entries that are both recycled and deleted. They are deleted
     * once in the first handleDeviceChanges call, and handleChanges clears the set.
     */
    public Set<String> nonRestorableComputerGuids = new HashSet<>();
    /**
     * Device details for this domain, loaded from ELANetworkNodeInfo and mappingTable by whichever
     * of handleDeviceChanges or handleDeviceRename runs first. It is loaded only once per
     * instance; after that, changes are made to it in memory and written back in batches.
     */
    private DataObject hostDO = null;
    private String mappingTable = null;
    protected long domainID;
    /**
     * Set on the first load attempt even if the load returned null, so a null hostDO is never
     * fetched again on this instance.
     */
    private boolean hostDOLoadedFlag = false;
    /**
     * Ensures decommissioning and the non-restorable deletes run only on the first
     * handleDeviceChanges call for this instance.
     */
    private boolean initialDeviceChangesCompleted = false;

    public void setDomainID(long domainID) {
        this.domainID = domainID;
    }

    /**
     * Stores the staging table name in the field inherited from DiscoveryChangesHandler.
     */
    public DomainDiscoveryChangesHandler(String tableName) {
        this.tableName = tableName;
    }

    public void setMappingTable(String mappingTable) {
        this.mappingTable = mappingTable;
    }

    /**
     * Stages one discovered object. guid comes without braces and is stored as "{"+guid+"}"; for
     * example, "abc" becomes "{abc}", the same form upsertRow writes to OBJECT_GUID, so the
     * collections match the column values. The tableName parameter hides the field of the same
     * name and decides which table's row count triggers a flush. Exceptions are logged and not
     * rethrown, so the caller cannot tell if a row was lost.
     */
    public void addToTempTable(String guid, long domainID, JSONObject changesRow, String tableName, int objectType, boolean isRecycled, boolean isDeleted, boolean isRestored, String restoredComputerName) {
        try {
            Row newDiscoveryChangesRow = upsertRow(guid, domainID, changesRow, tableName, objectType);
            // An object type 3 entry that is both recycled and deleted goes only into the
            // non-restorable set, never into recycledGuids. Any other recycled object goes into
            // recycledGuids. The deleted check below runs separately, so such an entry also lands
            // in deletedGuids.
            if (objectType == 3 && isRecycled && isDeleted) {
                nonRestorableComputerGuids.add("{"+guid+"}");
            } else if (isRecycled) {
                recycledGuids.add("{"+guid+"}");
            }
            if (isDeleted) {
                deletedGuids.add("{"+guid+"}");
            }
            if (isRestored) {
                restoredComputerNameGuidMap.put(restoredComputerName, "{"+guid+"}");
            }
            // The collections above are updated before the row is added, so a failure in addRow
            // still leaves the GUID classified.
            discoveryChangesDo.addRow(newDiscoveryChangesRow);
            // Flushes once 500 rows for this table are buffered, which limits the memory the
            // change set can use. Rows below that threshold stay buffered until some other flush
            // happens.
            if (discoveryChangesDo.size(tableName) >= 500) {
                flushDiscoveryChanges();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
        }
    }

    @Override
    public void handleChanges(int type) {
        // Runs deletes, then updates limited to this domain, then inserts. The inserts receive
        // both recycledGuids and deletedGuids, so those GUIDs are available to the insert logic.
        // Clearing only the recycled and non-restorable sets afterwards leaves deletedGuids and
        // the restored map in place for device handling.
        LOGGER.log(Level.INFO, "Handling changes started for domain : " + this.domainID);
        handleDeletes(type, recycledGuids, nonRestorableComputerGuids, domainID);
        handleUpdates(type, new Criteria(Column.getColumn(DiscoveryChangesUtil.getTableForObjectType(type), "DOMAIN_ID"), this.domainID, QueryConstants.EQUAL));
        handleInserts(type, recycledGuids, deletedGuids);
        recycledGuids.clear();
        nonRestorableComputerGuids.clear();
    }

    @Override
    protected void handleDeviceChanges(int objectType, DataObject tempComputerDetailsDO) {
        try {
            if (objectType == 3) {
                LOGGER.log(Level.INFO, "Handling device changes");
                if (hostDOLoadedFlag == false) {
                    LOGGER.log(Level.INFO, "HostDO loaded");
                    hostDO = DeviceUtil.getDeviceDetailsDO(new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), this.domainID, QueryConstants.EQUAL), mappingTable);
                    hostDOLoadedFlag = true;
                }
                if (!initialDeviceChangesCompleted) {
                    LOGGER.log(Level.INFO,"Initial device changes ");
                    if (hostDO != null) {
                        handleDeviceDecommission();
                    }
                    if (nonRestorableComputerGuids != null && nonRestorableComputerGuids.size() > 0) {
                        // Deletes the non-restorable GUIDs with an empty set as the recycled
                        // argument, so these objects are removed rather than handled as recycled.
                        handleDeletes(objectType, nonRestorableComputerGuids, new HashSet<>(), domainID);
                    }
                    initialDeviceChangesCompleted = true;
                }
                if (hostDO != null) {
                    handleDeviceCommissioning();
                }
                // The rename step also loads hostDO itself if it has not been loaded, so it works
                // even when called outside this method.
                handleDeviceRename(tempComputerDetailsDO, tempTableName);
                // Writes the in-memory host changes and sends one DEVICE UPDATE request for every
                // renamed host id only when the staging table holds fewer than 50 rows. For
                // example, with 49 rows the write happens here; with 50 it does not.
                if (tempComputerDetailsDO.size(tempTableName) < 50 && hostDO != null) {
                    PersistenceHandler.getPersistence(false).update(hostDO);
                    ImplProvider.getLCUpdateImpl().handleUpdateRequest(renamedDevices.keySet().toArray(new Long[0]), LCModifiedOperation.UPDATE, LCModifiedCategory.DEVICE);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
        }
    }

    /**
     * Classifies an operating system string with Locale.ENGLISH upper-casing, so the result does
     * not depend on the server's default locale. "Windows Server 2019" contains both WINDOWS and
     * SERVER and returns 2561. "Windows 10 Pro" returns 2576. Any string without WINDOWS returns
     * 2817. A null string throws inside the try, is logged, and also returns 2817.
     */
    private static int getOSType(String os) {
        try {
            String osName = os.toUpperCase(Locale.ENGLISH);
            if (!osName.contains("WINDOWS"))
                return 2817;
            if (!osName.contains("SERVER"))
                return 2576;
            return 2561;
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception occured with e : ", exp);
        }
        return 2817;
    }

    /**
     * Always builds a new Row; it never reads existing data. OBJECT_GUID (braced) and DOMAIN_ID
     * are always set. Other columns are set only when the JSON has the key, so absent attributes
     * stay unset instead of being set to null. If a getter throws partway through, the exception
     * is logged and the partly filled row is still returned and staged.
     */
    private static Row upsertRow(String guid, long domainID, JSONObject changesRow, String tablename, int objectType) {
        Row discoveryChangesRow = new Row(tablename);
        try {
            // mandatory columns

            discoveryChangesRow.set("OBJECT_GUID", "{"+guid+"}");
            discoveryChangesRow.set("DOMAIN_ID", domainID);

            if (changesRow.has("distinguishedName")) {
                String distinguishedname = changesRow.getString("distinguishedName");
                discoveryChangesRow.set("DISTINGUISHEDNAME", distinguishedname);
                // OBJECTROOT_DN holds the container DN that AttributeChangesUtil derives from the
                // object's own DN, and it is kept alongside DISTINGUISHEDNAME.
                discoveryChangesRow.set("OBJECTROOT_DN", AttributeChangesUtil.getContainerDNFromDN(distinguishedname));
            }
            if (changesRow.has("name")) {
                discoveryChangesRow.set("NAME", changesRow.getString("name"));
            }
            if (objectType == 3) {
                if (changesRow.has("objectSID")) {
                    discoveryChangesRow.set("OBJECT_SID", changesRow.getString("objectSID"));
                }
                if (changesRow.has("dNSHostName")) {
                    discoveryChangesRow.set("DNS_NAME", changesRow.getString("dNSHostName"));
                }
                if (changesRow.has("userAccountControl")) {
                    // For object type 3, userAccountControl is read with getInt. For type 101 it
                    // is read with getString.
                    discoveryChangesRow.set("USERACCOUNTCONTROL", changesRow.getInt("userAccountControl"));
                }
                if (changesRow.has("operatingSystem")) {
                    discoveryChangesRow.set("OPERATINGSYSTEM", changesRow.getString("operatingSystem"));
                    // OS_TYPE is derived from the same operatingSystem value through getOSType, so
                    // the two columns always change together.
                    discoveryChangesRow.set("OS_TYPE", getOSType(changesRow.getString("operatingSystem")));
                }

            }
            if (objectType == 101) {
                if (changesRow.has("objectSID")) {
                    discoveryChangesRow.set("OBJECT_SID", changesRow.getString("objectSID"));
                }
                if (changesRow.has("userAccountControl")) {
                    discoveryChangesRow.set("USERACCOUNTCONTROL", changesRow.getString("userAccountControl"));
                }
                if (changesRow.has("sAMAccountName")) {
                    discoveryChangesRow.set("SAMACCOUNTNAME", changesRow.getString("sAMAccountName"));
                }
                if (changesRow.has("userPrincipalName")) {
                    discoveryChangesRow.set("USERPRINCIPALNAME", changesRow.getString("userPrincipalName"));
                }
                if (changesRow.has("mail")) {
                    discoveryChangesRow.set("EMAIL_ID", changesRow.getString("mail"));
                }
            }
            if (objectType == 102) {
                if (changesRow.has("objectSID")) {
                    discoveryChangesRow.set("OBJECT_SID", changesRow.getString("objectSID"));
                }

                if (changesRow.has("description")) {
                    discoveryChangesRow.set("DESCRIPTION", changesRow.getString("description"));
                }

                if (changesRow.has("primaryGroupToken")) {
                    discoveryChangesRow.set("PRIMARY_GROUP_TOKEN", changesRow.getString("primaryGroupToken"));
                }
            }


        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
        }
        return discoveryChangesRow;
    }

    /**
     * Decommissions each host whose mapping row carries a GUID in deletedGuids. Its IP, host
     * address, FQDN and DNS name are set to the node NAME, refresh is disabled, and log collection
     * status is set to 1017970. The mapping row goes through the HostDB implementation. An UPDATE
     * and then a DISABLE request are sent for the host. Rows are marked updated in hostDO, and the
     * whole object is written only when deletedGuids is non-empty.
     */
    private void handleDeviceDecommission() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(mappingTable, "OBJECT_GUID"), deletedGuids.toArray(), QueryConstants.IN);
        if (hostDO != null) {
            Iterator<?> itr = hostDO.getRows(mappingTable, criteria);
            while (itr.hasNext()) {
                Row domainMapRow = (Row) itr.next();
                Row networkNodeInfoRow = hostDO.getRow("ELANetworkNodeInfo", new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), domainMapRow.get("NODE_INFO_ID"), QueryConstants.EQUAL));
                if (networkNodeInfoRow != null) {
                    // The Hosts row is found through its relation to the node row, and HostDetails
                    // through its relation to the Hosts row. These lookups are not null-checked.
                    Row hostRow = hostDO.getRow("Hosts", networkNodeInfoRow);
                    Row hostDetailsRow = hostDO.getRow("HostDetails", hostRow);

                    networkNodeInfoRow.set("IPADDRESS", networkNodeInfoRow.get("NAME"));
                    hostRow.set("HOST_IPADDRESS", networkNodeInfoRow.get("NAME"));
                    networkNodeInfoRow.set("IS_REFRESHENABLED", false);
                    ImplProvider.getHostDBImpl().updateMappingRowForDecommission(domainMapRow, domainID);
                    networkNodeInfoRow.set("FQDN", networkNodeInfoRow.get("NAME"));
                    hostRow.set("DNS_NAME", networkNodeInfoRow.get("NAME"));
                    hostDetailsRow.set("LOG_COLLECTION_STATUS", 1017970);
                    ImplProvider.getLCUpdateImpl().handleUpdateRequest((Long) hostRow.get("HOST_ID"), LCModifiedOperation.UPDATE, LCModifiedCategory.DEVICE);
                    ImplProvider.getLCUpdateImpl().handleUpdateRequest((Long) hostRow.get("HOST_ID"), LCModifiedOperation.DISABLE, LCModifiedCategory.DEVICE);
                    hostDO.updateRow(networkNodeInfoRow);
                    hostDO.updateRow(hostRow);
                    hostDO.updateRow(hostDetailsRow);
                    hostDO.updateRow(domainMapRow);

                }
            }
            if (deletedGuids.size() > 0) {
                PersistenceHandler.getPersistence().update(hostDO);
            }
        }
    }

    /**
     * Recommissions decommissioned hosts, as selected by the HostDB implementation's criteria,
     * when their node NAME appears as a key in restoredComputerNameGuidMap. It re-reads the
     * restored object's details from ELADomainComputerDetails for this domain and GUID. It then
     * re-enables refresh and log collection, rebinds the mapping row to the new GUID, sends UPDATE
     * and then ENABLE, and queues a high-priority monitor job.
     */
    private void handleDeviceCommissioning() throws Exception {
        Criteria criteria = ImplProvider.getHostDBImpl().getDecommissionedCriteriaForMapTable();
        Iterator<?> itr = hostDO.getRows(mappingTable, criteria);
        while (itr.hasNext()) {
            Row domainMapRow = (Row) itr.next();
            Row networkNodeInfoRow = hostDO.getRow("ELANetworkNodeInfo", new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), domainMapRow.get("NODE_INFO_ID"), QueryConstants.EQUAL));
            Row hostRow = hostDO.getRow("Hosts", networkNodeInfoRow);
            Row hostDetailsRow = hostDO.getRow("HostDetails", hostRow);

            String name = (String) networkNodeInfoRow.get("NAME");
            String guid = restoredComputerNameGuidMap.get(name);
            if (guid != null) {
                // look up the restored computer's details by domain and guid
                SelectQuery query = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
                query.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "*"));
                query.setCriteria((new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), this.domainID, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("ELADomainComputerDetails", "OBJECT_GUID"), guid, QueryConstants.EQUAL)));
                // A database read is made for every name match, so the rows it sees are those
                // already written to ELADomainComputerDetails, not rows still buffered.
                DataObject obj = PersistenceHandler.getPersistence().get(query);
                if (obj.size("ELADomainComputerDetails") > 0) {
                    Row computerDetailsRow = obj.getFirstRow("ELADomainComputerDetails");
                    networkNodeInfoRow.set("IS_REFRESHENABLED", true);
                    // FQDN falls back to the node's IPADDRESS when the details row has no
                    // DNS_NAME. After decommissioning, that IPADDRESS holds the node name.
                    networkNodeInfoRow.set("FQDN", (computerDetailsRow == null || computerDetailsRow.get("DNS_NAME") == null) ? networkNodeInfoRow.get("IPADDRESS") : computerDetailsRow.get("DNS_NAME"));
                    hostDetailsRow.set("LOG_COLLECTION_STATUS", LogCollectionStatus.ENABLED.getStatus());
                    domainMapRow.set("OBJECT_GUID", guid);
                    ImplProvider.getLCUpdateImpl().handleUpdateRequest((Long) hostRow.get("HOST_ID"), LCModifiedOperation.UPDATE, LCModifiedCategory.DEVICE);
                    ImplProvider.getLCUpdateImpl().handleUpdateRequest((Long) hostRow.get("HOST_ID"), LCModifiedOperation.ENABLE, LCModifiedCategory.DEVICE);
                    hostDO.updateRow(hostDetailsRow);
                    hostDO.updateRow(networkNodeInfoRow);
                    hostDO.updateRow(domainMapRow);
                    try {
                        // A BaseStatusCode from the monitor is logged at INFO and does not undo
                        // the row changes made above.
                        ImplProvider.getMonitorImpl().add((Long) networkNodeInfoRow.get("NODE_INFO_ID"), Priority.HIGH);
                    } catch (BaseStatusCode e) {
                        LOGGER.log(Level.INFO, "Exception in Refresh IP Address");
                    }
                }
            }
        }
        // hostDO is written whenever the restored map is non-empty, even if none of its names
        // matched a decommissioned host.
        if (restoredComputerNameGuidMap.size() > 0) {
            PersistenceHandler.getPersistence().update(hostDO);
        }

    }

    @Override
    protected void handleDeviceRename(DataObject tempComputerDetailsDO, String tableName) throws DataAccessException {
        // NOT IN deletedGuids stops a host that is being decommissioned from also being renamed in
        // the same run.
        Criteria criteria = new Criteria(Column.getColumn(mappingTable, "OBJECT_GUID"), deletedGuids.toArray(), QueryConstants.NOT_IN);
        if (hostDOLoadedFlag == false) {
            hostDO = DeviceUtil.getDeviceDetailsDO(new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), this.domainID, QueryConstants.EQUAL), mappingTable);
            LOGGER.log(Level.INFO, "HostDO loaded");
            hostDOLoadedFlag = true;
        }
        if (hostDO != null) {
            Iterator<?> itr = hostDO.getRows(mappingTable, criteria);
            while (itr.hasNext()) {
                Row domainMapRow = (Row) itr.next();
                Row computerDetailsRow = tempComputerDetailsDO.getRow(tableName, new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), domainMapRow.get("OBJECT_GUID"), QueryConstants.EQUAL));
                if (computerDetailsRow != null) {
                    Row networkNodeInfoRow = hostDO.getRow("ELANetworkNodeInfo", new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), domainMapRow.get("NODE_INFO_ID"), QueryConstants.EQUAL));
                    if (networkNodeInfoRow != null) {
                        Row hostRow = hostDO.getRow("Hosts", networkNodeInfoRow);
                        String name = (String) computerDetailsRow.get("NAME");
                        if (name != null && !name.equalsIgnoreCase(String.valueOf(networkNodeInfoRow.get("NAME")))) {
                            networkNodeInfoRow.set("NAME", name);
                            networkNodeInfoRow.set("DISPLAYNAME", name);
                            hostRow.set("DISPLAY_NAME", name);
                            hostRow.set("HOST_NAME", name);
                            hostRow.set("DNS_NAME", name);
                            // FQDN and DNS_FULLNAME take the staged DNS_NAME, or the node's
                            // IPADDRESS when the staging row has none.
                            networkNodeInfoRow.set("FQDN", computerDetailsRow.get("DNS_NAME") != null ? computerDetailsRow.get("DNS_NAME") : networkNodeInfoRow.get("IPADDRESS"));
                            hostRow.set("DNS_FULLNAME", computerDetailsRow.get("DNS_NAME") != null ? computerDetailsRow.get("DNS_NAME") : networkNodeInfoRow.get("IPADDRESS"));
                            hostDO.updateRow(hostRow);
                            hostDO.updateRow(networkNodeInfoRow);
                            // Recording the host in renamedDevices is what makes
                            // handleDeviceChanges send a DEVICE UPDATE request for it.
                            renamedDevices.put((Long) hostRow.get("HOST_ID"), name);
                            checkAndUpdateName((Long) hostRow.get("HOST_ID"), name);
                            try {
                                ImplProvider.getMonitorImpl().add((Long) networkNodeInfoRow.get("NODE_INFO_ID"), Priority.HIGH);
                            } catch (BaseStatusCode e) {
                                LOGGER.log(Level.INFO, "Exception in Refresh IP Address");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only when at least one Hosts row already has HOST_NAME equal to the new name. It then
     * sets NAMESPACE to the FQDN namespace code on every ELAEventLogStoreConfig row linked to this
     * host id or to any host with that name. The links go store, then configured collection
     * (STORE_ID = COLLECTION_CONFIG_ID), then log format, then host (DEVICE_ID = HOST_ID).
     * Failures are logged and swallowed.
     */
    private void checkAndUpdateName(long hostId, String name) {
        try {
            if (ImplProvider.getDBUtilImpl().getCountInt("Hosts", new Criteria(Column.getColumn("Hosts", "HOST_NAME"), name, QueryConstants.EQUAL)) > 0) {
                UpdateQuery query = new UpdateQueryImpl("ELAEventLogStoreConfig");
                query.addJoin(new Join("ELAEventLogStoreConfig", "ELAConfiguredLogCollection", new String[]{"STORE_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
                query.setCriteria(new Criteria(Column.getColumn("Hosts", "HOST_NAME"), name, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostId, QueryConstants.EQUAL)));
                query.setUpdateColumn("NAMESPACE", ITSFConstants.NameSpace.FQDN.getNamespaceCode());
                PersistenceHandler.getPersistence().update(query);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
        }
    }

    /**
     * Links unmapped nodes to directory GUIDs, either for every domain (null argument) or for the
     * single given domain id. For each domain it selects nodes that have no row in
     * ITSFNetworkNodeDomainMap, which is what the LEFT JOIN with a null NODE_INFO_ID gives. It
     * first matches them by computer NAME and, for the rest, by FQDN through
     * UpdateDeviceObjectGuidWithFqdn. The try covers the whole loop, so an exception ends
     * processing for all remaining domains and logs only its message.
     */
    public static void handleDeviceGUIDUpdation(String domainId) {
        try {
            JSONArray domains = null;
            // Caches domain DNS names by domain id, so ADSDomainConfiguration is read at most once
            // per domain across all iterations.
            Map domainIdFqdnCache = new HashMap();
            if (domainId == null) {
                domains = DomainHandler.getAllDomains();
            } else {
                JSONObject obj = new JSONObject().put("DOMAIN_ID", domainId);
                domains = new JSONArray();
                domains.put(obj);
            }
            for (int i = 0; i < domains.length(); i++) {
                List<String> fqdnList = new ArrayList<>();
                SelectQuery query = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
                query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"));
                query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NAME"));
                query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"));
                query.addSelectColumn(Column.getColumn("ITSFNetworkNodeDomainMap", "NODE_INFO_ID"));
                query.addSelectColumn(Column.getColumn("ITSFNetworkNodeDomainMap", "OBJECT_GUID"));
                query.addJoin(new Join("ELANetworkNodeInfo", "ITSFNetworkNodeDomainMap", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, Join.LEFT_JOIN));
                Criteria domainIdCriteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), domains.getJSONObject(i).get("DOMAIN_ID"), QueryConstants.EQUAL);
                query.setCriteria(domainIdCriteria.and(new Criteria(Column.getColumn("ITSFNetworkNodeDomainMap", "NODE_INFO_ID"), (Object) null, QueryConstants.EQUAL)));
                DataObject obj = PersistenceHandler.getPersistence().get(query);
                Iterator itr = obj.getRows("ELANetworkNodeInfo");
                // Names of the unmapped nodes. Entries matched by plain name are removed below, so
                // the FQDN pass receives only names that are still unresolved.
                List<String> deviceList = new ArrayList<>();
                while (itr.hasNext()) {
                    Row deviceRow = (Row) itr.next();
                    deviceList.add((String) deviceRow.get("NAME"));
                }
                Criteria domainCriteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), domains.getJSONObject(i).get("DOMAIN_ID"), QueryConstants.EQUAL);
                query = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
                query.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "OBJECT_GUID"));
                query.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"));
                query.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "NAME"));
                query.setCriteria((domainCriteria).and(new Criteria(Column.getColumn("ELADomainComputerDetails", "NAME"), deviceList.toArray(new String[0]), QueryConstants.IN)));
                DataObject domainDetailsDO = PersistenceHandler.getPersistence().get(query);
                itr = obj.getRows("ELANetworkNodeInfo");
                while (itr.hasNext()) {
                    Row networkNodeRow = (Row) itr.next();
                    // Each node row is re-checked for a related mapping row, and a new one is
                    // created only when none is found.
                    Row mappingRow = obj.getRow("ITSFNetworkNodeDomainMap", networkNodeRow);
                    if (mappingRow == null) {
                        Criteria criteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "NAME"), networkNodeRow.get("NAME"), QueryConstants.EQUAL, false);
                        criteria = criteria.and(new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), networkNodeRow.get("DOMAIN_ID"), QueryConstants.EQUAL, false));
                        Row computerDetailsRow = domainDetailsDO.getRow("ELADomainComputerDetails", criteria);
                        if (computerDetailsRow != null) {
                            mappingRow = new Row("ITSFNetworkNodeDomainMap");
                            mappingRow.set("OBJECT_GUID", computerDetailsRow.get("OBJECT_GUID"));
                            mappingRow.set("DOMAIN_ID", networkNodeRow.get("DOMAIN_ID"));
                            mappingRow.set("NODE_INFO_ID", networkNodeRow.get("NODE_INFO_ID"));
                            obj.addRow(mappingRow);
                            deviceList.remove(networkNodeRow.get("NAME"));
                        } else {
                            // Builds NAME + "." + the domain's DOMAIN_DNS_NAME. For example, node
                            // "pc01" in a domain whose DNS name is "dom" gives "pc01.dom", which
                            // the FQDN pass compares with directory NAME values.
                            String fqdn = (String) networkNodeRow.get("NAME");
                            String domainFqdn = (String) domainIdFqdnCache.get(networkNodeRow.get("DOMAIN_ID"));
                            if (domainFqdn == null) {
                                DataObject domainDO = PersistenceHandler.getPersistence().get("ADSDomainConfiguration", new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), networkNodeRow.get("DOMAIN_ID"), QueryConstants.EQUAL));
                                domainIdFqdnCache.put((Long) networkNodeRow.get("DOMAIN_ID"), (String) domainDO.getRow("ADSDomainConfiguration").get("DOMAIN_DNS_NAME"));
                            }
                            fqdn += "." + (String) domainIdFqdnCache.get(networkNodeRow.get("DOMAIN_ID"));
                            fqdnList.add(fqdn);
                        }
                    }
                }
                // The FQDN pass runs only if some node failed the plain name match. Every
                // ELANetworkNodeInfo row in obj is handed to it.
                if (fqdnList.size() > 0) {
                    itr = obj.getRows("ELANetworkNodeInfo", (Criteria) null);
                    UpdateDeviceObjectGuidWithFqdn(obj, itr, deviceList, fqdnList, domainIdFqdnCache);
                }
                // Writes the new mapping rows for this domain before moving to the next one.
                PersistenceHandler.getPersistence().update(obj);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception thrown in handleDeviceGUIDUpdation " + e.getMessage());
        }
    }

    /**
     * Reads directory rows whose DNS_NAME is in the unresolved names or whose NAME is in the built
     * FQDNs. Then, for each node row, it tries to match DNS_NAME to the node NAME within the same
     * domain, and if that fails, NAME to NAME + "." + the cached domain DNS name. Each match adds
     * a new mapping row to mapObj with the GUID, domain id and node id. Nothing is written to the
     * database here; the caller saves mapObj.
     */
    private static void UpdateDeviceObjectGuidWithFqdn(DataObject mapObj, Iterator<?> itr, List deviceList, List fqdnList, Map<Long, String> domainIdFqdnCache) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "OBJECT_GUID"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "DNS_NAME"));
        Criteria criteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "DNS_NAME"), deviceList.toArray(new String[0]), QueryConstants.IN, false);
        selectQuery.setCriteria(criteria.or(new Criteria(Column.getColumn("ELADomainComputerDetails", "NAME"), fqdnList.toArray(new String[0]), QueryConstants.IN, false)));
        DataObject domainObj = PersistenceHandler.getPersistence().get(selectQuery);
        while (itr.hasNext()) {
            boolean isNewRow = false;
            Row deviceRow = (Row) itr.next();
            Row domainRow = null;
            Row computerDetailsRow = null;
            Criteria domainCriteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), deviceRow.get("DOMAIN_ID"), QueryConstants.EQUAL, false);
            criteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "DNS_NAME"), deviceRow.get("NAME"), QueryConstants.EQUAL, false);
            criteria = criteria.and(domainCriteria);
            computerDetailsRow = domainObj.getRow("ELADomainComputerDetails", criteria);
            if (computerDetailsRow != null) {
                domainRow = new Row("ITSFNetworkNodeDomainMap");
                isNewRow = true;
                domainRow.set("OBJECT_GUID", computerDetailsRow.get("OBJECT_GUID"));
                domainRow.set("DOMAIN_ID", deviceRow.get("DOMAIN_ID"));
            } else {
                String deviceName = (String) deviceRow.get("NAME");
                deviceName = deviceName + "." + (String) domainIdFqdnCache.get(deviceRow.get("DOMAIN_ID"));
                criteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "NAME"), deviceName, QueryConstants.EQUAL, false);
                criteria = criteria.and(domainCriteria);
                computerDetailsRow = domainObj.getRow("ELADomainComputerDetails", criteria);
                if (computerDetailsRow != null) {
                    domainRow = new Row("ITSFNetworkNodeDomainMap");
                    isNewRow = true;
                    domainRow.set("OBJECT_GUID", computerDetailsRow.get("OBJECT_GUID"));
                    domainRow.set("DOMAIN_ID", deviceRow.get("DOMAIN_ID"));
                }
            }
            // isNewRow is true only when one of the two matches produced domainRow, so unmatched
            // nodes are never given a mapping row.
            if (isNewRow) {
                domainRow.set("NODE_INFO_ID", deviceRow.get("NODE_INFO_ID"));
                mapObj.addRow(domainRow);
            }
        }
    }

    /**
     * Assigns domainID to nodes that have no DOMAIN_ID and no WORKGROUP_ID. A node qualifies only
     * if its FQDN passes the LIKE and NOT LIKE patterns built from the domain's DNS name, and its
     * NAME also exists as a computer NAME in that domain's ELADomainComputerDetails. Exceptions
     * from the database calls propagate to the caller.
     */
    public static void checkAndUpdateDomainId(Long domainID) throws DataAccessException {
        String domainName = DomainHandler.getDomainDnsName(domainID);
        SelectQuery nodeInfoQuery = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
        nodeInfoQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"));
        nodeInfoQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NAME"));
        nodeInfoQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"));
        nodeInfoQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "FQDN"));
        nodeInfoQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"));
        // FQDN must match "*." + domainName and must not match "*.*." + domainName.
        Criteria criteria= new Criteria(Column.getColumn("ELANetworkNodeInfo", "FQDN"), ("*." + domainName), QueryConstants.LIKE);
        criteria= criteria.and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "FQDN"), ("*.*." + domainName), QueryConstants.NOT_LIKE));
        criteria= criteria. and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), null, QueryConstants.EQUAL));
        criteria= criteria. and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"), null, QueryConstants.EQUAL));

        nodeInfoQuery.setCriteria(criteria);

        DataObject nodeInfoDataObject = PersistenceHandler.getPersistence().get(nodeInfoQuery);
        Iterator<?> itr = nodeInfoDataObject.getRows("ELANetworkNodeInfo");
        ArrayList<String> nodeInfoDeviceList = new ArrayList<>();
        Row networkNodeInfoRow;
        while (itr.hasNext()) {
             networkNodeInfoRow = (Row) itr.next();
              // The candidate names feed the IN filter below, so only directory rows in this
              // domain with one of these names are loaded.
              nodeInfoDeviceList.add(networkNodeInfoRow.get("NAME").toString());
        }

        SelectQuery computerDetailsQuery = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
        computerDetailsQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "OBJECT_GUID"));
        computerDetailsQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "NAME"));
        computerDetailsQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"));
        computerDetailsQuery.setCriteria(new Criteria(Column.getColumn("ELADomainComputerDetails", "NAME"), nodeInfoDeviceList.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), domainID, QueryConstants.EQUAL)));

        DataObject computerDetailsDataObject = PersistenceHandler.getPersistence().get(computerDetailsQuery);
        Iterator<?> itrTwo = nodeInfoDataObject.getRows("ELANetworkNodeInfo");
        while (itrTwo.hasNext()) {
            networkNodeInfoRow = (Row) itrTwo.next();
            // An exact NAME match against the loaded directory rows decides whether the node gets
            // the domain id.
            Criteria criteria1 = new Criteria(Column.getColumn("ELADomainComputerDetails", "NAME"), networkNodeInfoRow.get("NAME"), QueryConstants.EQUAL);
            if (computerDetailsDataObject.getRow("ELADomainComputerDetails", criteria1)!=null) {
                networkNodeInfoRow.set("DOMAIN_ID", domainID);
                nodeInfoDataObject.updateRow(networkNodeInfoRow);
            }
        }
        // Writes the DataObject back, which stores the DOMAIN_ID values set in the loop above.
        PersistenceHandler.getPersistence().update(nodeInfoDataObject);
    }
}
