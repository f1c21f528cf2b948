/*
 * Static helpers that read and write log collector (agent) records and the device links around
 * them, by building SelectQuery and UpdateQuery objects and running them through the persistence
 * layer. A collector is spread over ELALogCollectors, ELALogCollectorExtndInfo and
 * ELANetworkNodeInfo. Separate loaders fetch the node part and the extended part, and
 * getLogCollectorInfo turns whichever rows it gets into an LCDetails and resolves a credential.
 * Device-to-collector links run through ELAConfiguredLogFormats and ELAConfiguredLogCollection.
 * Agents awaiting approval live in ITSPendingCollectors, which isAuthenticatedAgent reads, fills
 * and clears, and many lookups log failures and return null, empty or false instead of throwing.
 */
package com.calvodex.itsf.common.settings.agentadministration.agentsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.database.constants.TableNameConstants;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.network.node.cache.NodeCacheHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCAgentAccessLevel;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCConfigurationType;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.PendingLCDetails;
import com.calvodex.itsf.common.settings.agentadministration.util.AgentUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;
import com.calvodex.itsf.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ITSFLogCollectorUtil {

    private static final Logger LOGGER = Logger.getLogger(ITSFLogCollectorUtil.class.getName());

    /**
     * Counts distinct DEVICE_ID values among the format rows joined to this collector's collection
     * configurations on FORMAT_CONFIG_ID. A device configured with several formats under one
     * collector is counted once.
     */
    public static long getConfiguredDeviceCount(Object collectorID) {
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[]{"FORMAT_CONFIG_ID"},new String[]{"FORMAT_CONFIG_ID"},2));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats","DEVICE_ID").distinct().count());
        Criteria criteria = new Criteria( Column.getColumn("ELAConfiguredLogCollection","COLLECTOR_ID"),collectorID,0);
        selectQuery.setCriteria(criteria);
        return ImplProvider.getDBUtilImpl().getTotalCountDirect(selectQuery);
    }

    /**
     * Walks from device formats to collection config, to collector, to node info, and returns the
     * node's DISPLAYNAME. Only collectors of the remote native type count. With several matches
     * only the first value in the result is returned. A DataAccessException is logged at INFO and
     * gives null.
     */
    public static String getAssociatedAgentName(Object deviceID) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[] {"FORMAT_CONFIG_ID"}, new String[] {"FORMAT_CONFIG_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELALogCollectors", new String[] {"COLLECTOR_ID"}, new String[] {"COLLECTOR_ID"}, 2));
        selectQuery.addJoin(new Join("ELALogCollectors", "ELANetworkNodeInfo", new String[] {"MACHINE_IDENTITY"}, new String[] {"NODE_INFO_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));  
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*")); 
        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"),deviceID,0);
        criteria = criteria.and(new Criteria( Column.getColumn("ELALogCollectors","TYPE_ID"),
                                                       LCCommonDataProvider.getRemoteNativeCollectorTypeID(),0));
        selectQuery.setCriteria(criteria); 
        try {
            DataObject dObj = PersistenceHandler.getPersistence().get(selectQuery);
            return (String)dObj.getFirstValue("ELANetworkNodeInfo", "DISPLAYNAME");
        } catch (DataAccessException ex) {
            LOGGER.log(Level.INFO, "Exception while getting getAssociatedAgentName for deviceID={0} with message : {1}", new Object[]{deviceID, ex.getMessage()});
            return null;
        }
    }
  

    /**
     * Inserts a new collector as one ELALogCollectors row and one ELALogCollectorExtndInfo row,
     * saved together in a single DataObject update. A fresh UUID (with hyphens removed, e.g. ab-cd
     * becomes abcd) and a zip password are generated here. They are written back into
     * collectorInfo with the COLLECTOR_ID read from the saved object, so the caller's object is
     * changed to match the stored row. The install type must be non-null because its getValue() is
     * called. The upload limit is recomputed after each insert.
     */
    public static DataObject createNewLogCollector(LCDetails collectorInfo) throws DataAccessException{
        DataObject dobj = PersistenceHandler.getPersistence().constructDataObject();
        String uuid =  LCUUIDGenerator.getInstance().get().replaceAll("-", "");
        String zipPassword = LCUUIDGenerator.getInstance().getZipPassword();
        Row collector = new Row("ELALogCollectors");
        collector.set("TYPE_ID", collectorInfo.getCollectorType());
        collector.set("MACHINE_IDENTITY", collectorInfo.getDeviceInfo().getSerialID());
        collector.set("UUID", uuid );
        collector.set("LOGLEVEL", collectorInfo.getLoglevel());
        collector.set(TableNameConstants.ELALogCollectors.CREDENTIAL_ID, collectorInfo.getCredentialID());
        collector.set("STATUS",collectorInfo.getCollectorStatus().getStatus() );
        collector.set("ERROR_CODE",collectorInfo.getErrorCode() );
        collector.set("COLLECTOR_ZIP_PASSWORD", zipPassword);
        collector.set("PLATFORM", collectorInfo.getPlatForm());
        Row collectorInfoRow = new Row("ELALogCollectorExtndInfo");
        // Copies the collector row's COLLECTOR_ID as it stands before saving, which links the
        // extended row to it inside this DataObject. The ID callers should rely on is the one read
        // back after the update below.
        collectorInfoRow.set("COLLECTOR_ID",collector.get("COLLECTOR_ID") ); // No I18N
        collectorInfoRow.set("VERSION", collectorInfo.getCollectorVersion());
        collectorInfoRow.set("INSTALL_TYPE", collectorInfo.getIntallType().getValue());
        collectorInfoRow.set("INSTALL_LOCATION", collectorInfo.getInstalledLocation());
        collectorInfoRow.set("INSTALLED_TIME", collectorInfo.getInstalledTime());
        collectorInfoRow.set("SYNC_INTERVAL", collectorInfo.getSyncInterval());
        collectorInfoRow.set("DESCRIPTION", collectorInfo.getDescritpion());
        collectorInfoRow.set("TWOWAY_COM_ENABLED", collectorInfo.isIs2wayCommunication());
        collectorInfoRow.set("LAST_REGISTERED_TIME", collectorInfo.getRegisteredTime());
        // The sync time starts at creation time, so a new collector always has a LAST_SYNC_TIME.
        collectorInfoRow.set("LAST_SYNC_TIME", System.currentTimeMillis());
        dobj.addRow(collector);
        dobj.addRow(collectorInfoRow);
        // The returned DataObject is kept because the stored COLLECTOR_ID is read from it, not
        // from the object built above.
        dobj = PersistenceHandler.getPersistence().update(dobj);
        collectorInfo.setUuid(uuid);
        collectorInfo.setZipPassword(zipPassword);
        collectorInfo.setCollector_id((Long)dobj.getFirstValue("ELALogCollectors", "COLLECTOR_ID")); // No I18N
        ImplProvider.getLCUploadImpl().computeMaxUploadLimit();
        return dobj;
    }

    /**
     * Returns the COLLECTOR_ID of the first collection configuration joined to any format row of
     * the device. When the device is tied to several collectors, only the first row of the result
     * is used. Returns null if the query fails.
     */
    public static Long getAssociatedRLCID(Long deviceID){
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[] {"FORMAT_CONFIG_ID"}, new String[] {"FORMAT_CONFIG_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTOR_ID"));
        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceID, 0);
        selectQuery.setCriteria(criteria); 
        try {
            DataObject dObj = PersistenceHandler.getPersistence().get(selectQuery);
            return (Long) dObj.getFirstValue("ELAConfiguredLogCollection", "COLLECTOR_ID");
        } catch (DataAccessException ex) { 
            LOGGER.log(Level.SEVERE, "Exception occurred during collector ID retrieval {0}", ex.getMessage());
        }
        return null;
    }
    
    /**
     * Batch form that maps each collector ID to the devices from deviceIds that it collects from.
     * Each collection row is paired with its related format row through dObj.getRow. A device with
     * several format rows under one collector is therefore added to that list more than once.
     * Returns null, not an empty map, if the query fails.
     */
    public static Map <Long, List<Long>> getAssociatedRLCID(List<Long> deviceIds)
    {
        Map <Long,List<Long>> colIDToDeviceIDs = new HashMap<Long, List<Long>>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[] {"FORMAT_CONFIG_ID"}, new String[] {"FORMAT_CONFIG_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTOR_ID"));
        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceIds.toArray(new Long[deviceIds.size()]), 8);
        selectQuery.setCriteria(criteria);    
        try {
            DataObject dObj = PersistenceHandler.getPersistence().get(selectQuery);
            Row configuredLogCollection = null;
            Long colID = null, deviceID = null;
            List<Long> associatedDeviceIDs;

            for(Iterator<?> itr = dObj.getRows("ELAConfiguredLogCollection"); itr.hasNext();)  {
                configuredLogCollection = (Row)itr.next();
                Row configuredLogFormats = dObj.getRow("ELAConfiguredLogFormats", configuredLogCollection);
                colID = (Long) configuredLogCollection.get("COLLECTOR_ID");
                deviceID = (Long) configuredLogFormats.get("DEVICE_ID");
                // The first device seen for a collector creates its list, and later devices append
                // to the same list.
                if (colIDToDeviceIDs.containsKey(colID))
                    colIDToDeviceIDs.get(colID).add(deviceID);
                else {
                    associatedDeviceIDs = new ArrayList<Long>();
                    associatedDeviceIDs.add(deviceID);
                    colIDToDeviceIDs.put(colID, associatedDeviceIDs);
                }
            }
            return colIDToDeviceIDs;
        } catch (DataAccessException ex) { 
            LOGGER.log(Level.SEVERE, "Exception occurred during collector ID retrieval {0}", ex.getMessage());
        }
        return null;
    }
    /**
     * Picks one remote native Windows collector. Rows are sorted on STATUS with the flag true, and
     * the first row's COLLECTOR_ID is returned, or null when none match. Unlike most readers here,
     * query failures reach the caller as DataAccessException.
     */
    public static Long getActiveCollectorID() throws DataAccessException {
        Long collectorID = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ELALogCollectors", "STATUS"),true));
        Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "PLATFORM"), LCPlatforms.WINDOWS.getPlatFormName(), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"), LCCommonDataProvider.getRemoteNativeCollectorTypeID(),0));
        selectQuery.setCriteria(criteria);
        DataObject dobj = PersistenceHandler.getPersistence().get(selectQuery);
        if(!dobj.isEmpty()){
            collectorID = (Long) dobj.getFirstValue("ELALogCollectors", "COLLECTOR_ID");
        }
        return collectorID;
    }
    
    /**
     * Passing null criteria makes getCollectorNodeInfoList load every collector with its node info
     * but no extended info.
     */
    public static List<LCDetails> getAllConfiguredCollectors(){
        return getCollectorNodeInfoList(null);
    }
    
    /**
     * Same result as getCollectorFullDetails: extended info with the node's device info merged in.
     */
    public static LCDetails getCollectorDetails(Long collectorID){
        return getCollectorFullDetails(collectorID);
    }
    
    /**
     * Windows-platform collectors with both extended and node info. getCollectorDetailsList runs
     * one more query per collector to get the node part.
     */
    public static List<LCDetails> getConfiguredWinCollectors(){
        Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "PLATFORM"), LCPlatforms.WINDOWS.getPlatFormName(),0);
        return getCollectorDetailsList(criteria);
    }
    /**
     * Returns the first match, or null when there is none. The list method returns an empty list
     * on failure, so a failed query also gives null here.
     */
    public static LCDetails getCollectorNodeInfo(Long collectorID){
        Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), collectorID, 0);
        List<LCDetails> collectorinfoList = getCollectorNodeInfoList(criteria);
        if(collectorinfoList.size()>0) {
            return collectorinfoList.get(0);
        }
        return null;
    }
    
    /**
     * Same lookup keyed by UUID instead of collector ID.
     */
    public static LCDetails getCollectorNodeInfo(String uuid){
        Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "UUID"), uuid, 0);
        List<LCDetails> collectorinfoList = getCollectorNodeInfoList(criteria);
        if(collectorinfoList.size()>0) {
            return collectorinfoList.get(0);
        }
        return null;
    }
    
    /**
     * Node columns fetched with the collector so that getLogCollectorInfo can build the device
     * info from the joined row. A column left out here is absent from that row.
     */
    private static void addReqCollectorNodeColumns(SelectQuery selectQuery){
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "SITE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "DISPLAYNAME"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "IPADDRESS"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "FQDN"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "VENDOR"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "OS"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "WORKGROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "IS_REFRESHENABLED"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "REFERENCE_HIT"));
    }
    /**
     * Extended-info columns that getLogCollectorInfo copies, plus the join key. A new field read
     * there needs its column added here, or the row will not carry it.
     */
    private static void addReqCollectorExtndColumns(SelectQuery selectQuery){
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectorExtndInfo", "COLLECTOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectorExtndInfo", "INSTALL_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectorExtndInfo", "VERSION"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectorExtndInfo", "INSTALL_LOCATION"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectorExtndInfo", "INSTALLED_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectorExtndInfo", "LAST_REGISTERED_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectorExtndInfo", "TWOWAY_COM_ENABLED"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectorExtndInfo", "DESCRIPTION"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectorExtndInfo", "SYNC_INTERVAL"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectorExtndInfo", "LAST_SYNC_TIME"));
    }
    
    /**
     * Joins each collector to its node row on MACHINE_IDENTITY = NODE_INFO_ID and converts each
     * pair with getLogCollectorInfo, without extended info. Null criteria loads all collectors. On
     * any exception the list built so far is returned, so an empty list can mean no collectors or
     * a failure. Entries can be null where getLogCollectorInfo itself failed.
     */
    public static List<LCDetails> getCollectorNodeInfoList(Criteria criteria) {
        List<LCDetails> collectorList = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
            selectQuery.addJoin(new Join("ELALogCollectors", "ELANetworkNodeInfo", new String[]{"MACHINE_IDENTITY"}, new String[]{"NODE_INFO_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
            addReqCollectorNodeColumns(selectQuery);
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
            Row collector;
            Row deviceInfo;
            DataObject dobj = PersistenceHandler.getPersistence().get(selectQuery);
            for (Iterator<?> itr = dobj.getRows("ELALogCollectors"); itr.hasNext();) {
                collector = (Row) itr.next();
                // getRow with the collector row as reference returns the node row joined to that
                // collector.
                deviceInfo = dobj.getRow("ELANetworkNodeInfo", collector);
                collectorList.add(getLogCollectorInfo(collector, null, deviceInfo)); 
            }
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "JSONException in getCollectorNodeInfoList :", e); // No I18N
        }
        return collectorList;
    }
    
    /**
     * Collector-table-only lookup by ID, so the result has no extended or device info.
     */
    public static LCDetails getCollectorInfo(Long collectorID){
        Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), collectorID, 0);
        return getCollectorInfo(criteria);
  }
    
    public static LCDetails getCollectorInfo(String uuid){
        try {
            Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "UUID"), uuid, 0);
            return getCollectorInfo(criteria);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in getCollectorInfo", e);
            return null;
        }
    }

    
    /**
     * Turns a JSON array of collector IDs into their node DISPLAYNAMEs. Each element must already
     * be a Long object, or the cast throws ClassCastException. Names are read from the node rows
     * of the result and are not matched back to the input IDs one by one.
     */
    public static JSONArray getCollectorNames(JSONArray collIds) throws DataAccessException, JSONException {
        JSONArray collNames = new JSONArray();
        Long [] collectorIds = new Long[collIds.length()];
        for (int i=0;i<collIds.length();i++)
            collectorIds[i] = (Long)collIds.get(i);  
        Criteria agentCriteria = new Criteria( Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), collectorIds, 8 );
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
        selectQuery.addJoin(new Join("ELALogCollectors", "ELANetworkNodeInfo", new String[]{"MACHINE_IDENTITY"}, new String[]{"NODE_INFO_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "MACHINE_IDENTITY"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "DISPLAYNAME"));
        selectQuery.setCriteria(agentCriteria);
        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
        Row row = null;
        for (Iterator it = dataObject.getRows("ELANetworkNodeInfo"); it.hasNext();) {
            row = (Row) it.next();
            collNames.put(row.get("DISPLAYNAME").toString());
        }
        return collNames;
    }

    /**
     * Reads only ELALogCollectors for the criteria and converts its first row, so the result has
     * no extended or device info. A credential is set only when the row holds a CREDENTIAL_ID,
     * because the domain and workgroup fallback in getLogCollectorInfo needs device info. Any
     * exception gives null.
     */
    public static LCDetails getCollectorInfo(Criteria criteria){
        LCDetails collectoInfo = new LCDetails();
        try {
            DataObject dObj = PersistenceHandler.getPersistence().get("ELALogCollectors",criteria); // No I18N
            Row row = dObj.getFirstRow("ELALogCollectors");
            collectoInfo = getLogCollectorInfo(row,null,null);
            return collectoInfo;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getCollectorInfo" , e); // No I18N
            return null;
        }
    }

    /**
     * UUID form of the extended-info lookup.
     */
    public static LCDetails getCollectorExtndInfo(String uuid){
        Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "UUID"), uuid, 0);
        return getCollectorExtndInfo(criteria);
    }

    /**
     * Collector-ID form of the extended-info lookup.
     */
    public static LCDetails getCollectorExtndInfo(Long collectorID){
        Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), collectorID, 0);
        return getCollectorExtndInfo(criteria);
    }
    
    
    /**
     * Joins collectors to their extended rows and converts the first pair, without device info.
     * Callers that need the node part merge it in themselves, as getCollectorFullDetails does.
     * Only the first row of each table is used, even if the criteria match several collectors.
     * Returns null on any exception.
     */
    public static LCDetails getCollectorExtndInfo(Criteria criteria) {
        Row collectorDetails;
        Row extndInfo;
        DataObject dobj;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
            selectQuery.addJoin(new Join("ELALogCollectors", "ELALogCollectorExtndInfo", new String[]{"COLLECTOR_ID"}, new String[]{"COLLECTOR_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
            addReqCollectorExtndColumns(selectQuery);
            selectQuery.setCriteria(criteria);
            dobj = PersistenceHandler.getPersistence().get(selectQuery);
            collectorDetails = dobj.getRow("ELALogCollectors");
            extndInfo = dobj.getRow("ELALogCollectorExtndInfo");
            return getLogCollectorInfo(collectorDetails,extndInfo,null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "JSONException in getCollectorExtndInfo :", e); // No I18N
            return null;
        }
    }
    
    /**
     * Two-step load by UUID. Node info comes first and gives the collector ID and device. Extended
     * info is then loaded by that ID, and the device is copied onto the extended result. Returns
     * null when no collector has this UUID.
     */
    public static LCDetails getCollectorDetails(String uuid){
        LCDetails collectorNodeInfo = getCollectorNodeInfo(uuid);
        if(collectorNodeInfo != null){
            Long colId = collectorNodeInfo.getCollector_id();
            LCDetails collectorExtndInfo = getCollectorExtndInfo(colId);
            collectorExtndInfo.setDeviceInfo(collectorNodeInfo.getDeviceInfo());
            return collectorExtndInfo;
        }
        return null;
    }  
    /**
     * Same two-step merge keyed by collector ID. The node lookup acts as the existence check
     * before the extended query runs.
     */
    public static LCDetails getCollectorFullDetails(Long colID){
        LCDetails collectorNodeInfo = getCollectorNodeInfo(colID);
        if(collectorNodeInfo != null){
            LCDetails collectorExtndInfo = getCollectorExtndInfo(colID);
            collectorExtndInfo.setDeviceInfo(collectorNodeInfo.getDeviceInfo());
            return collectorExtndInfo;
        }
        return null;
    }
    
    /**
     * Loads collectors with extended info for the criteria, then calls getCollectorNodeInfo once
     * per collector to attach device info. Any exception, including one from a per-collector
     * lookup, ends the loop, and the collectors gathered so far are returned.
     */
    public static List<LCDetails> getCollectorDetailsList(Criteria collectorCriteria) {
        List<LCDetails> collectorList = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
            selectQuery.addJoin(new Join("ELALogCollectors", "ELALogCollectorExtndInfo", new String[]{"COLLECTOR_ID"}, new String[]{"COLLECTOR_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
            addReqCollectorExtndColumns(selectQuery);
            selectQuery.setCriteria(collectorCriteria);
            DataObject dobj = PersistenceHandler.getPersistence().get(selectQuery);
            Row collector;
            Row collectorExtndRow;
            LCDetails collectorExtndInfo;
            LCDetails collectorNodeInfo;
            for (Iterator<?> itr = dobj.getRows("ELALogCollectors"); itr.hasNext();) {
                collector = (Row) itr.next();
                collectorExtndRow = dobj.getRow("ELALogCollectorExtndInfo", collector);
                collectorExtndInfo = getLogCollectorInfo(collector, collectorExtndRow,null);
                collectorNodeInfo = getCollectorNodeInfo(collectorExtndInfo.getCollector_id());
                collectorExtndInfo.setDeviceInfo(collectorNodeInfo.getDeviceInfo());
                collectorList.add(collectorExtndInfo);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getCollectorDetailsList :", e); // No I18N
        }
        return collectorList;
    }
    /**
     * Builds an LCDetails from a collector row plus optional extended and node rows; when either
     * optional row is null its fields stay unset. Credentials are resolved in this order: the
     * row's CREDENTIAL_ID if set; otherwise, when device info exists, the domain credential, else
     * the workgroup credential; if that has no user name, the device's own credential; last, a
     * custom credential built from all-null arguments. Any exception returns null.
     */
    public static LCDetails getLogCollectorInfo(Row collector,Row collectorExtdInfo,Row deviceInfo){
        LCDetails collectorInfo = new LCDetails();
        try {
            collectorInfo.setCollector_id((Long)collector.get("COLLECTOR_ID"));
            collectorInfo.setCollectorType((Long)collector.get("TYPE_ID"));
            collectorInfo.setUuid((String)collector.get("UUID"));
            collectorInfo.setLoglevel((Long) collector.get("LOGLEVEL"));
            collectorInfo.setZipPassword((String) collector.get("COLLECTOR_ZIP_PASSWORD"));
            // STATUS is cast to Integer and mapped to an LCStatus. A value of another type makes
            // the cast throw, and the whole conversion returns null.
            collectorInfo.setCollectorStatus(LCStatus.getLogCollectorStatus((Integer) collector.get("STATUS"))); // No I18N
            collectorInfo.setErrorCode((Long)collector.get("ERROR_CODE"));
            collectorInfo.setPlatForm((String) collector.get("PLATFORM"));
            if(deviceInfo != null){
                collectorInfo.setDeviceInfo(NodeCacheHandler.getNetworkNodeInfoRecord(deviceInfo));
            }
            if(collectorExtdInfo != null ){
                collectorInfo.setCollectorVersion((String)collectorExtdInfo.get("VERSION"));
                collectorInfo.setIs2wayCommunication((Boolean)collectorExtdInfo.get("TWOWAY_COM_ENABLED"));
                collectorInfo.setIntallType(LCConfigurationType.get((Integer)collectorExtdInfo.get("INSTALL_TYPE")));
                collectorInfo.setInstalledLocation((String)collectorExtdInfo.get("INSTALL_LOCATION"));
                collectorInfo.setRegisteredTime((Long)collectorExtdInfo.get("LAST_REGISTERED_TIME"));
                collectorInfo.setInstalledTime((Long)collectorExtdInfo.get("INSTALLED_TIME"));
                collectorInfo.setLastSyncTime((Long) collectorExtdInfo.get("LAST_SYNC_TIME"));
                collectorInfo.setDescritpion((String)collectorExtdInfo.get("DESCRIPTION"));
                // A missing SYNC_INTERVAL falls back to the default for this collector's type, so
                // callers always see a value once extended info is present.
                if(collectorExtdInfo.get("SYNC_INTERVAL") != null)
                {
                    collectorInfo.setSyncInterval((Long)collectorExtdInfo.get("SYNC_INTERVAL"));
                }
                else
                {
                    collectorInfo.setSyncInterval(LCCommonDataProvider.getDefSyncInterval(collectorInfo.getCollectorType()));
                }
            }
            // An explicit credential ID wins, and the device-based lookups below are skipped
            // entirely.
            if(collector.get(TableNameConstants.ELALogCollectors.CREDENTIAL_ID) != null){
              collectorInfo.setCredentialID((Long)collector.get(TableNameConstants.ELALogCollectors.CREDENTIAL_ID));
              collectorInfo.setCredential(HostCredentialHandler.getADSCredential(collectorInfo.getCredentialID())); 
            }
            else if(collectorInfo.getDeviceInfo() != null){
                NetworkNodeInfo info = collectorInfo.getDeviceInfo();
                HostCredential credential = null;
                // Domain is checked before workgroup. A node with neither goes straight to the
                // device credential lookup below.
                if(info.getDomainID() != null){
                   credential =  HostCredentialHandler.getCredentialFromDomainID(info.getDomainID());
                }else if(info.getWorkgroupID() != null){
                   credential =  HostCredentialHandler.getCredentialFromWrkGrupID(info.getWorkgroupID());
                }
                if(credential == null || credential.getUserName() == null || credential.getUserName().isEmpty()){
                    // The device is looked up by the node's name in the Windows category, whatever
                    // the collector's platform.
                    credential =  HostCredentialHandler.getDeviceCredential(DeviceUtil.getDeviceID(collectorInfo.getDeviceInfo().getName(), DeviceCategory.WINDOWS));
                    if(credential == null){
                        credential =  HostCredentialHandler.getCustomCredential(null, null, null, null);
                    }
                }
                collectorInfo.setCredential(credential);
            }
            return collectorInfo;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception at getLogCollectorInfo ", e); // No I18N
            return null;
        }
    }
    
    /**
     * Flattens collector details into JSON with COLLECTOR_ID, NAME, DESC, LOGLEVEL, INTERVAL,
     * TWOWAY_COM_ENABLED, PLATFORM, an optional AUTH and PORT. Device info must be set because
     * NAME reads it. Any exception is logged and the partly filled object is returned, so later
     * keys can be missing.
     */
    public static JSONObject getJSONCollectorDetails(LCDetails details)
    {
        JSONObject colDetails = new JSONObject();
        try {
            colDetails.put("COLLECTOR_ID", details.getCollector_id());
            colDetails.put("NAME", details.getDeviceInfo().getDisplayname());
            colDetails.put("DESC", details.getDescritpion());
            colDetails.put("LOGLEVEL", details.getLoglevel());
            // INTERVAL is the stored sync interval divided by 60, e.g. 600 becomes 10.
            colDetails.put("INTERVAL", details.getSyncInterval()/60);
            colDetails.put("TWOWAY_COM_ENABLED", details.isIs2wayCommunication());
            LCPlatforms platform = LCPlatforms.getPlatform(details.getPlatForm());
            colDetails.put("PLATFORM", platform.getPlatFormName());
            // AUTH is added only when the FIM implementation returns non-empty auth details for
            // this collector.
            JSONObject authObj = ImplProvider.getFIMImpl().getCollectorAuthDetails(details.getCollector_id());
            if(!JSONUtil.isEmpty(authObj))
                colDetails.put("AUTH", authObj);
            // Ports are fetched for the SYSLOG and SNMP kinds, with the boolean argument false.
            colDetails.put("PORT",AgentUtil.getAgentPorts(details.getCollector_id(),false,"SYSLOG","SNMP"));

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(),ex);
        }
        return colDetails;
    }

    /**
     * Finds the HOST_ID of the Hosts row for the collector's own machine. The node serial ID is
     * matched against Hosts.NODE_INFO_ID and narrowed by the platform's default device criteria. A
     * collector without a PLATFORM value is treated as Windows. The collector must exist, since
     * its node info is dereferenced.
     */
    public static Long getCollectorHostId(Long colId) throws DataAccessException {
        LCDetails lcDetails = getCollectorNodeInfo(colId);
        LCPlatforms platform = LCPlatforms.WINDOWS;
        if(lcDetails.getPlatForm() != null)
            platform = LCPlatforms.getPlatform(lcDetails.getPlatForm());
        Criteria criteria = new Criteria(Column.getColumn("Hosts", "NODE_INFO_ID"),lcDetails.getDeviceInfo().getSerialID(),0);
        criteria = criteria.and(LCPlatforms.getDefaultDeviceCriteria(platform));
        DataObject dataObject = DeviceUtil.getDeviceDetailsDO(criteria);
        return (Long)dataObject.getFirstValue("Hosts","HOST_ID");
    }

    /**
     * Records the current time as the last sync. A failure is logged and swallowed, so callers
     * never see it.
     */
    public static void updateCollectorSyncTime(Long colId) {
        try {
            updateCollectorSyncTime(colId, System.currentTimeMillis());
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating collector sync time", ex);
        }
    }
    
    /**
     * Updates LAST_SYNC_TIME of the collector's extended row directly, without loading it first. A
     * collector with no extended row is left unchanged.
     */
    public static void updateCollectorSyncTime(Long colId, Long time) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl("ELALogCollectorExtndInfo");
        updateQuery.setUpdateColumn("LAST_SYNC_TIME", time);
        updateQuery.setCriteria(new Criteria(Column.getColumn("ELALogCollectorExtndInfo", "COLLECTOR_ID"), colId, 0));
        PersistenceHandler.getPersistence().update(updateQuery);
    }

    
     /**
      * Builds a small JSON list (host name, display name, IP, collector ID) from the given
      * collectors. Collectors without a UUID are skipped, and each one kept needs device info. On
      * an exception the entries built so far are returned.
      */
     public static JSONArray getAllConfiguredCollectorsWithHosts(List<LCDetails> allCollectors) {
      JSONArray collectorsInfo = new JSONArray();
      try {
            for(int eachCollectorIndex = 0; eachCollectorIndex < allCollectors.size(); eachCollectorIndex++){
                 LCDetails eachCollectorInfo = allCollectors.get(eachCollectorIndex);
                 if(eachCollectorInfo.getUuid() != null){
                       JSONObject eachCollectorObject = new JSONObject();
                       eachCollectorObject.put("HOST_NAME", eachCollectorInfo.getDeviceInfo().getName());
                       eachCollectorObject.put("DISPLAY_NAME", eachCollectorInfo.getDeviceInfo().getDisplayname());
                       eachCollectorObject.put("IP_ADDRESS", eachCollectorInfo.getDeviceInfo().getIpaddress());
                       eachCollectorObject.put("COLLECTOR_ID", eachCollectorInfo.getCollector_id());
                       collectorsInfo.put(eachCollectorObject);
                  }
            }
      }
      catch(Exception e) {
        LOGGER.log(Level.SEVERE, e.getMessage(),e);
        return collectorsInfo;
      }
      return collectorsInfo;
 }
    
    /**
     * Every collector, each with its node info.
     */
    public static JSONArray getAllConfiguredCollectorsWithHosts(){
        return getAllConfiguredCollectorsWithHosts(getAllConfiguredCollectors());
    }
    
    /**
     * Only Windows-platform collectors, loaded through the extended-info path.
     */
    public static JSONArray getAllWinConfiguredCollectorsWithHosts(){
        return getAllConfiguredCollectorsWithHosts(getConfiguredWinCollectors());
    }

    /**
     * Looks up an existing collector for the same machine and collector type, fetching both the
     * collector and extended tables. Callers test containsTable on the result to decide whether
     * one exists, as isAuthenticatedAgent does.
     */
    public static DataObject checkCollectorRowExists(LCDetails collectorInfo) throws DataAccessException {
        Long nodeID = collectorInfo.getDeviceInfo().getSerialID();
        Long collType = collectorInfo.getCollectorType();
        Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "MACHINE_IDENTITY"), nodeID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"), collType, 0));		
        DataObject dobj = PersistenceHandler.getPersistence().get(Arrays.asList(new String[] { "ELALogCollectors", "ELALogCollectorExtndInfo" }), criteria);	
		return dobj;
    }

     /**
      * Counts ITSPendingCollectors rows in WAITINGFORAPPROVAL status. Any failure returns 0, which
      * looks the same as having no pending agents.
      */
     public static long getPendingAgentCount() {
      try{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ITSPendingCollectors"));
		sq.addSelectColumn(Column.getColumn("ITSPendingCollectors", "*").distinct().count());
		sq.setCriteria(new Criteria(Column.getColumn("ITSPendingCollectors", "STATUS"), LCStatus.WAITINGFORAPPROVAL.getStatus(),0 ) );
		return DBUtilHandler.getTotalCount(sq);
		}catch(Exception e){
		LOGGER.log(Level.SEVERE, "Exception occurred getting pending agent count: {0} ",new Object[]{e.getMessage()});
		return 0;
	}
  }
      /**
       * Returns true only when the LCFORCE_UPGRADE_ENABLED value is exactly the string "true". The
       * comparison is case-sensitive, so "TRUE" reads as false. A DataAccessException also gives
       * false.
       */
      public static boolean isForceUpgradeEnabled(){ 
      boolean isEnabled = false;
      try {
              SelectQuery sq = new SelectQueryImpl(Table.getTable("LogCollectorConfiguration"));
              sq.addSelectColumn(Column.getColumn("LogCollectorConfiguration", "*"));  //No i18n
              sq.setCriteria(new Criteria(Column.getColumn("LogCollectorConfiguration", "CONF_NAME"), "LCFORCE_UPGRADE_ENABLED", 0)); //No i18n
             
              DataObject doo = PersistenceHandler.getPersistence().get(sq);
              Row row = doo.getFirstRow("LogCollectorConfiguration");
              String enabled = (String)row.get("CONF_VALUE");
              if(enabled.equals("true")){
                  isEnabled = true;
              }
      } catch(DataAccessException dae) {
             LOGGER.log(Level.SEVERE, dae.getMessage(), dae);
          }
      return isEnabled;
  }

    /**
     * Loads remote native Windows collectors together with their node, Hosts and HostDetails rows,
     * joined on the shared IDs. Rows are kept only when HostDetails.TYPE is the Windows device
     * category, PLATFORM is Windows and TYPE_ID is the remote native type. The query runs on the
     * lite persistence handle.
     */
    public static DataObject getRemWinCollectorDetailsDO() throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
        selectQuery.addJoin(new Join("ELALogCollectors","ELANetworkNodeInfo",new String[]{"MACHINE_IDENTITY"},new String[]{"NODE_INFO_ID"},2));
        selectQuery.addJoin(new Join("ELANetworkNodeInfo","Hosts",new String[]{"NODE_INFO_ID"},new String[]{"NODE_INFO_ID"},2));
        selectQuery.addJoin(new Join("Hosts","HostDetails",new String[]{"HOST_ID"},new String[]{"HOST_ID"},2));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors","*"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","*"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts","*"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails","*"));
        Criteria criteria = new Criteria(Column.getColumn("HostDetails","TYPE"),DeviceCategory.WINDOWS.getCategoryName(),0);
        criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors","PLATFORM"),LCPlatforms.WINDOWS.getPlatFormName(),0));
        criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors","TYPE_ID"),LCCommonDataProvider.getRemoteNativeCollectorTypeID(),0));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = PersistenceHandler.getPersistenceLite().get(selectQuery); // No I18N
        return dataObject;
    }
    
    /**
     * HOST_ID of every Hosts row in that shared result.
     */
    public static Long[] getConfiguredWinCollectorHostIds() throws DataAccessException {
        DataObject dataObject = getRemWinCollectorDetailsDO();
        Iterator<?> rows = dataObject.getRows("Hosts");
        List<Long> hostIdList = new ArrayList<>();
        while (rows.hasNext()){
            hostIdList.add((Long) (((Row) rows.next()).get("HOST_ID")));
        }
         return hostIdList.toArray(new Long[0]);
    }
    
    /**
     * COLLECTOR_ID of every collector row in the same shared result.
     */
    public static Long[] getConfiguredWinCollectorIds() throws DataAccessException {
        DataObject dataObject = getRemWinCollectorDetailsDO();
        Iterator<?> rows = dataObject.getRows("ELALogCollectors");
        List<Long> collIdList = new ArrayList<>();
        while (rows.hasNext()){
            collIdList.add((Long) (((Row) rows.next()).get("COLLECTOR_ID")));
        }
        return collIdList.toArray(new Long[0]);
    }

    /**
     * Full details (extended plus node info) for the given IDs. The varargs array is passed whole
     * as the criteria value.
     */
    public static List<LCDetails> getCollectorList(Long... collectorID) throws DataAccessException {
        Criteria collctorCriteria = new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), collectorID, 8);
        return getCollectorDetailsList(collctorCriteria);
    }

    /**
     * Returns the DNS_NAME of the Hosts row with this HOST_ID. Gives an empty string when no row
     * matches or the query fails, and null when the row exists but its DNS_NAME is null.
     */
    public static String getNameFromDeviceID(Long deviceID) {
        String name = "";
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Hosts"));
            sq.addSelectColumn(Column.getColumn("Hosts", "*"));  //No i18n
            sq.setCriteria(new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceID, 0)); //No i18n
            DataObject doo = PersistenceHandler.getPersistence().get(sq);
            Row row = doo.getFirstRow("Hosts");
            if (row != null) {
                name = (String) row.get("DNS_NAME");
            }
        }catch(DataAccessException dae){
            LOGGER.log(Level.SEVERE, dae.getMessage(), dae);
        }
        return name;
    }

    /**
     * Maps collector IDs to the given host IDs they collect from, following Hosts, then formats,
     * then collection configs, then event log store config, and filtering on ISDEFAULT. The result
     * holds Hosts rows and collection rows in two separate iterators. The loop pairs the n-th
     * Hosts row with the n-th collection row and is driven by the Hosts iterator. It uses
     * DataAccess.get directly rather than PersistenceHandler.
     */
    public static HashMap<Long, List<Long>> getLogCollectingCollectorIDsFromHostIDs(Long[] deviceIDs) throws DataAccessException {
        LOGGER.log(Level.INFO, "Getting collector IDs for Device IDs {0}", deviceIDs);
        HashMap<Long, List<Long>> collectorIDsAndDevs = new HashMap<>();

        SelectQuery selectQuery = new SelectQueryImpl(new Table("Hosts"));
        selectQuery.addJoin(new Join("Hosts", "ELAConfiguredLogFormats", new String[]{"HOST_ID"},
                new String[]{"DEVICE_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection",
                new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"},
                2));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAEventLogStoreConfig",
                new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"STORE_ID"},
                2));
        Criteria deviceCrt = new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceIDs, 8);
        Criteria notFIMCrt = new Criteria(Column.getColumn("ELAEventLogStoreConfig", "ISDEFAULT"), false, 1);
        selectQuery.setCriteria(deviceCrt.and(notFIMCrt));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
        DataObject doo = DataAccess.get(selectQuery);
        Iterator<Row> deviceRows = doo.getRows("Hosts");
        Iterator<Row> collRows = doo.getRows("ELAConfiguredLogCollection");
        while (deviceRows.hasNext()) {
            // The collection iterator is advanced first and the host iterator second, so each pass
            // takes exactly one row from each.
            final Long colID = (Long) collRows.next().get("COLLECTOR_ID");
            final Long deviceID = (Long) deviceRows.next().get("HOST_ID");
            List<Long> devices;
            if (collectorIDsAndDevs.containsKey(colID)) {
                devices = collectorIDsAndDevs.get(colID);
            } else {
                devices = new ArrayList<>();
            }
            devices.add(deviceID);
            // For an existing collector this puts back the same list object, so the put only
            // matters for a collector's first device.
            collectorIDsAndDevs.put(colID, devices);
        }      
        return collectorIDsAndDevs;
    }
    
    /**
     * Returns the host's NODE_INFO_ID, or null when the query fails. The declared
     * DataAccessException is caught inside and logged at INFO.
     */
    public static Long getNodeInfoIdFromHostId(long hostId) throws DataAccessException {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Hosts"));
            query.addSelectColumn(Column.getColumn("Hosts", "*"));
            query.setCriteria( new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostId, 0) );
            DataObject doo = PersistenceHandler.getPersistence().get(query);
            return (Long) doo.getFirstValue("Hosts", "NODE_INFO_ID");
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, "Exception occurred getting nodeinfo id for host id {0}", e.getMessage());
        }
        return null;
    }

  /**
   * Shared query for the config and device lookups below. It joins formats to collection configs
   * and ANDs the caller's criteria with FORMAT_ID equal to the FIM format, so both callers only
   * see FIM format rows.
   */
  private static DataObject getLogFormatsDO(Criteria criteria) throws DataAccessException {
    criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.FIM.getFormatID(), 0));
    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
    selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[] {"FORMAT_CONFIG_ID"}, new String[] {"FORMAT_CONFIG_ID"}, 2));
    selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"));
    selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
    selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"));
    selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
    selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTOR_ID"));
    selectQuery.setCriteria(criteria);
    return PersistenceHandler.getPersistence().get(selectQuery);
  }
    
    /**
     * Returns the associated collection configuration ID for the specified device host ID
     * @param deviceId Host ID of the system
     * @return Collection Configuration ID for the host
     */
    public static Long getAssociatedConfigID(Long deviceId) {
        // Takes element 0, so the lookup must succeed and find at least one configuration for this
        // device.
        return getAssociatedConfigIDs(new Long[]{deviceId})[0];
    }

    
    /**
     * Returns the associated collection configuration IDs for the specified device host IDs
     * @param deviceIDs Host IDs of the systems
     * @return Collection Configuration IDs corresponding to the given host IDs
     */
    public static Long[] getAssociatedConfigIDs(Long[] deviceIDs) {
      List<Long> configIds = new ArrayList<Long>();
      Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceIDs, 8);
      try {
        DataObject dObj = getLogFormatsDO(criteria);
        
        // Null COLLECTION_CONFIG_ID values are skipped. The result can therefore be shorter than
        // deviceIDs and does not line up with it by index. Returns null if the query fails.
        for (Iterator it = dObj.getRows("ELAConfiguredLogCollection"); it.hasNext();) {
          Row r = (Row)it.next();
          Long configId = (Long)r.get("COLLECTION_CONFIG_ID");
          if (configId != null) {
            configIds.add(configId);
          }
        }
        return configIds.toArray(new Long[configIds.size()]);
      } catch (DataAccessException ex) {
        LOGGER.log(Level.INFO, "Exception occurred during collector ID retrieval {0}", ex.getMessage());
      }
      return null;
    }
    
    /**
     * Returns the associated device IDs for the specified collection config IDs
     * @param configID Collection Configuration ID of the specified devices
     * @return Associated device IDs for the given config IDs
     */
    public static Set<Long> getAssociatedDeviceIDs(Set<Long> configID) {
      // The set keeps one copy of a device that appears under several configurations. Null IDs are
      // skipped, and null is returned if the query fails.
      Set<Long> deviceIds = new HashSet<Long>();
      Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), configID.toArray(new Long[configID.size()]), 8);
      try {
        DataObject doo = getLogFormatsDO(criteria);
        for (Iterator it = doo.getRows("ELAConfiguredLogFormats"); it.hasNext();) {
          Row r = (Row)it.next();
          Long deviceId = (Long)r.get("DEVICE_ID");
          if (deviceId != null) {
            deviceIds.add(deviceId);
          }
        }
        return deviceIds;
      } catch (DataAccessException ex) {
          LOGGER.log(Level.INFO, "Exception occurred during config ID retrieval {0}", ex.getMessage());
      }
      return null;
    }
    
    /**
     * Turns an agent-install request into a map from each target's network node to the credential
     * to use. Targets come from DEVICE_DETAILS objects when present, otherwise from the
     * comma-separated COLLECTOR_INFO names. With IS_CUSTOMCREDENTIAL, one credential from the
     * request is shared by every target. Otherwise Windows targets get a per-device credential
     * from domain, workgroup or device lookups, with default credentials as fallback, and other
     * platforms get null. Targets resolving to the same node keep only the last credential.
     */
    public static Map<NetworkNodeInfo, HostCredential> getCollectorRequestDetails(JSONObject reqJsonObject) throws Exception{
                    
         Map<NetworkNodeInfo, HostCredential> deviceDetails =  new HashMap<>();
         NetworkNodeInfo deviceIdentityInfo = null;
         HostCredential credential = null;         
         JSONArray deviceList = new JSONArray();
         LCPlatforms platform = LCPlatforms.WINDOWS;
         // PLATFORM defaults to Windows when the key is absent.
         if(reqJsonObject.has("PLATFORM")){
             platform = LCPlatforms.getPlatform(reqJsonObject.optString("PLATFORM",null));
         }
         
         JSONArray deviceDetailsArray = reqJsonObject.optJSONArray("DEVICE_DETAILS");
         
         if (deviceDetailsArray != null) {
             for (int i = 0; i < deviceDetailsArray.length(); i++) {
                 JSONObject device = new JSONObject();
                 JSONObject deviceDetail = deviceDetailsArray.getJSONObject(i);
                 device.put("NAME", deviceDetail.optString("DEVICENAME"));
                 if (deviceDetail.has("DOMAIN_ID")) {
                     // The guid is carried as OBJECT_GUID only for devices that come with a
                     // DOMAIN_ID.
                     device.put("OBJECT_GUID", deviceDetail.optString("guid"));
                     device.put("DOMAIN_ID", deviceDetail.optLong("DOMAIN_ID"));
                 }
                 if (deviceDetail.has("WORKGROUP_ID")) {
                     device.put("WORKGROUP_ID", deviceDetail.optLong("WORKGROUP_ID"));
                 }
                 deviceList.put(device);
             }
         } else {
             // The regex absorbs spaces around commas, e.g. "hostA , hostB,hostC" gives hostA,
             // hostB and hostC.
             for (String temp : Arrays.asList(reqJsonObject.optString("COLLECTOR_INFO", null).split("\\s*,\\s*"))) {
                 deviceList.put(new JSONObject().put("NAME", temp));
             }
         }
         boolean iscustomCred = reqJsonObject.optBoolean("IS_CUSTOMCREDENTIAL", false);
              
         if(iscustomCred){
             HostCredentialHandler credentialHandler = new HostCredentialHandler();
             // A valid custom credential is stored as a new entry only for Windows. Other
             // platforms keep it in memory with PORT from the request, defaulting to 22. An
             // invalid credential is still used as is, without either step.
             credential = (HostCredential)credentialHandler.getCustomCredential(reqJsonObject);
             if(credential.isValidCredential()){
                 if(platform == LCPlatforms.WINDOWS){
                       HostCredentialHandler.createNewCredentialEntry(credential);
                 }else{
                     credential.setPort(reqJsonObject.optInt("PORT",22));
                 }
             }
         }
         
         for (int index = 0; index < deviceList.length(); index++) {
            JSONObject jsonObj = deviceList.getJSONObject(index);
            // A missing or null OS is filled with the platform default before the node is
            // resolved.
            if(jsonObj.isNull("OS")){
                jsonObj.put("OS", platform.getDefOS());
            }
            deviceIdentityInfo = NodeCacheHandler.getNetworkNodeInfo(jsonObj);
            // Device status is checked for every target, whether the credential is custom or not.
            DeviceUtil.checkDeviceStatus(deviceIdentityInfo);
            if(!iscustomCred){
                if(platform == LCPlatforms.WINDOWS){
                    // JSONObject.put returns the object itself, so the filler receives the same
                    // jsonObj that the DOMAIN_ID and WORKGROUP_ID checks below read, now with
                    // DEVICE_NAME added.
                    if (!jsonObj.has("DOMAIN_ID") && !jsonObj.has("WORKGROUP_ID")) {
                        DeviceUtil.fillDiscoveredDomainInfo(jsonObj.put("DEVICE_NAME", jsonObj.optString("NAME", null)));
                    }
                    if (!jsonObj.isNull("DOMAIN_ID")) {
                        Long domainID = jsonObj.getLong("DOMAIN_ID");
                        deviceIdentityInfo.setDomainID(domainID);
                        credential = HostCredentialHandler.getCredentialFromDomainID(domainID);
                        // updateExtendedInformation and fillWorkgroupInfo receive the whole
                        // deviceList, not only this entry.
                        DeviceUtil.updateExtendedInformation(deviceList, domainID);
                    } else if (!jsonObj.isNull("WORKGROUP_ID")) {
                        Long workgroupID = jsonObj.getLong("WORKGROUP_ID");
                        deviceIdentityInfo.setWorkgroupID(workgroupID);
                        credential = HostCredentialHandler.getCredentialFromWrkGrupID(jsonObj.getLong("WORKGROUP_ID"));
                        DeviceUtil.fillWorkgroupInfo(deviceList, workgroupID);
                    } else {
                        credential = HostCredentialHandler.getDeviceCredential(jsonObj.optString("NAME", null));
                    }
                    // Falls back to default credentials when the chosen lookup found nothing, or
                    // found a credential with no user name.
                    if (credential == null || Strings.isNullOrEmpty(credential.getUserName())) {
                      credential = HostCredentialHandler.getDefaultCredentials(
                        jsonObj.optString("NAME", null));
                    }
                }   
            }
            // The map key is the cached node returned by findNetworkNodeInfo, not the object built
            // from the request.
            deviceDetails.put(NodeCacheHandler.findNetworkNodeInfo(deviceIdentityInfo),credential);
          }
         return deviceDetails;
     }

   /**
    * Fetches the collector row and its node info for one collector ID with a single get over both
    * tables.
    */
   public static DataObject getCollectorDetailsDO(Long collectorID) throws DataAccessException {
        Criteria collctorCriteria = new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), collectorID, 0);
        ArrayList<String> tableList = new ArrayList<>();
        tableList.add("ELANetworkNodeInfo");
        tableList.add("ELALogCollectors");
        return PersistenceHandler.getPersistence().get(tableList, collctorCriteria);
    }

    /**
     * Sets DEVICE_ROLE on the FIM store configuration of a device collected by a Windows
     * collector. The FIM format is recognised by FORMAT_IDENTITY. Only the first ITSFIMStoreConfig
     * row is changed, and nothing happens when none match. Errors are only logged.
     */
    public static void updateDeviceRole(long role,long deviceId){
    try {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        sql.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection",
                new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
        sql.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails",
                new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 2));
        sql.addJoin(new Join("ELAConfiguredLogCollection", "ELALogCollectors",
                new String[]{"COLLECTOR_ID"}, new String[]{"COLLECTOR_ID"}, 2));
        sql.addJoin(new Join("ELAConfiguredLogCollection", "ITSFIMStoreConfig",
                new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, 2));
        sql.addSelectColumn(Column.getColumn("ITSFIMStoreConfig", "*"));
        Criteria fimStatusCrt = new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), LogFormats.FIM.getFormatName(), 0);
        fimStatusCrt = fimStatusCrt.and(new Criteria(Column.getColumn("ELALogCollectors", "PLATFORM"), LCPlatforms.WINDOWS.getPlatFormName(), 0));
        fimStatusCrt = fimStatusCrt.and(new Criteria(
                Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceId, 0));
        sql.setCriteria(fimStatusCrt);
        DataObject dataObject = PersistenceHandler.getPersistenceLite().get(sql);
        // The changed row is written back through the same lite handle that read it, and only when
        // a match exists.
        if(!dataObject.isEmpty()){
            Row fimRow = dataObject.getFirstRow("ITSFIMStoreConfig");
            fimRow.set("DEVICE_ROLE", role);
            dataObject.updateRow(fimRow);
            PersistenceHandler.getPersistenceLite().update(dataObject);
        }
    } catch(DataAccessException e){
         LOGGER.log(Level.SEVERE, e.getMessage(), e);
    }
    }

    /**
     * Returns the name, ID and status of the collector recorded for a host, linking
     * HostDetails.SLID to COLLECTOR_ID. The object stays empty when the host has no such collector
     * or the query fails.
     */
    public static JSONObject getCollectorDetail(long deviceID) {
        JSONObject collectorDetails = new JSONObject();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostDetails"));
            selectQuery.addJoin(new Join("HostDetails", "ELALogCollectors",
                    new String[]{"SLID"}, new String[]{"COLLECTOR_ID"}, 2));
            selectQuery.addJoin(new Join("ELALogCollectors", "ELANetworkNodeInfo",
                    new String[]{"MACHINE_IDENTITY"}, new String[]{"NODE_INFO_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
            selectQuery.addSelectColumn(Column.getColumn("HostDetails", "SLID"));
            selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "DISPLAYNAME"));
            selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("HostDetails", "HOST_ID"),deviceID,0));
            DataObject dataObject = PersistenceHandler.getPersistenceLite().get(selectQuery); //No I18N
            if(!dataObject.isEmpty()){
                collectorDetails.put("COLLECTOR_NAME",dataObject.getFirstRow("ELANetworkNodeInfo").get("DISPLAYNAME"));
                collectorDetails.put("COLLECTOR_ID",dataObject.getFirstRow("HostDetails").get("SLID"));
                collectorDetails.put("STATUS",dataObject.getFirstRow("ELALogCollectors").get("STATUS"));
            }
        } catch (Exception e) {
           LOGGER.log(Level.SEVERE, "Exception occurred while getting collector details", e);
        }
        return collectorDetails;
    }

    /**
     * Returns true when the collector's STATUS is RUNNING or UPGRADE_AVAILABLE, and throws
     * otherwise. The status code is 1 when the collector is missing or the query fails, 1003003
     * when STATUS is UPGRADE_NEEDED, and 9505 for any other status. It never returns false.
     */
    public static Boolean isCollectorLive(Long collectorId) throws BaseStatusCode {
		LOGGER.info("Entered into isCollectorLive() with collectorId:"+collectorId);
		try {
			Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), collectorId, 0);
			SelectQueryImpl tableDetailsQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
			tableDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));
			tableDetailsQuery.setCriteria(criteria);
			DataObject dobj = PersistenceHandler.getPersistence().get(tableDetailsQuery);
			if(dobj.isEmpty()) {
				LOGGER.info("Exception occured in isCollectorLive() with msg:"+"No collector rows present with given criteria");
				throw BaseStatusCode.getBaseStatusCode(1);
			}
			Row row = dobj.getFirstRow("ELALogCollectors");
			// UPGRADE_NEEDED is tested first so that it gets its own code rather than the one used
			// for every other non-live status.
			if((int)row.get("STATUS")==LCStatus.UPGRADE_NEEDED.getStatus())
				throw BaseStatusCode.getBaseStatusCode(1003003);
			
			if(((int)row.get("STATUS")==LCStatus.RUNNING.getStatus())||((int)row.get("STATUS")==LCStatus.UPGRADE_AVAILABLE.getStatus()))
				return true;
			else 
				throw BaseStatusCode.getBaseStatusCode(9505);
		}
		catch(DataAccessException e) {			
			LOGGER.info("Exception occured in isCollectorLive() with msg:"+e.getMessage());
			throw BaseStatusCode.getBaseStatusCode(1);
		}
	}

    /**
     * Returns true when the agent is older than the current Windows agent version and auto-upgrade
     * is off, after recording a status: UPGRADE_NEEDED when it is also below the minimum supported
     * version, else UPGRADE_AVAILABLE. For example, with current 5.2 and minimum 5.0, version 4.9
     * gives UPGRADE_NEEDED and 5.1 gives UPGRADE_AVAILABLE. Version 5.2, or an empty string,
     * returns false without any update. Any exception, such as a non-numeric version part, gives
     * false.
     */
    public static boolean isInvalidAgentVersion(String remoteAgentVersion, Long colID) {
        try {
            String minSupportVersion = LCCommonDataProvider.getWinAgentMinSupportedVersion();
            String winAgentVersion = LCCommonDataProvider.getWinAgentVersion(); 
            Object agentAutoUpgrade = ITSFCommonUtil.getLogCollectorConfiguration("AGENT_AUTO_UPGRADE");
            // Boolean.parseBoolean ignores case and reads anything other than "true" as false. A
            // null configuration value makes toString throw, and the method returns false.
            boolean autoUpgrade = Boolean.parseBoolean(agentAutoUpgrade.toString());
            if (!"".equals(remoteAgentVersion) && !autoUpgrade && ITSFLogCollectorUtil.getVersionComparator().compare(remoteAgentVersion, winAgentVersion) < 0)
            {
                if(ITSFLogCollectorUtil.getVersionComparator().compare(remoteAgentVersion, minSupportVersion) < 0) {
                    LCStatusHandler.updateCollectorStatusAndError(colID, LCStatus.UPGRADE_NEEDED); 
                } else {
                    LCStatusHandler.updateCollectorStatusAndError(colID, LCStatus.UPGRADE_AVAILABLE); 
                }
                return true;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception occurred while updating LCStatus {0} : {1}", new Object[] {colID, ex.getMessage()});
            return false;
        }
        return false;
    }

    /**
     * Compares dotted versions part by part as integers from left to right, reading a missing part
     * as 0. For example, 10.2 against 10.10 compares 2 with 10 and returns -8, so 10.10 is newer,
     * while 1.2 against 1.2.0 returns 0. A non-numeric part throws NumberFormatException. Only the
     * sign of the result carries meaning, and each call builds a new instance.
     */
    public static Comparator<String> getVersionComparator() {
        Comparator<String> versionComparator = new Comparator<String>() 
        {
            @Override
            public int compare(String version1, String version2)
            {
                String[] x = version1.split("\\.");
                String[] y = version2.split("\\.");
                int a, b;
                for (int i=0;i<(x.length>y.length?x.length:y.length);i++)
                {
                    a = i<x.length?Integer.parseInt(x[i]):0;
                    b = i<y.length?Integer.parseInt(y[i]):0;
                    if (a!=b) {
                        return a-b;
                    }
                }
                return 0;
            }
        };
        return versionComparator;
    }
    /**
     * Decides whether a remote agent may register; local agents always pass. Otherwise the
     * LCSYNC_AGENT_ACCESSLEVEL setting decides. REJECT deletes matching pending rows and refuses,
     * and NORESTRICTION accepts. Any other level accepts agents already installed as a remote
     * native collector on a known node, else consults the pending table: REJECTED refuses and
     * deletes, APPROVED accepts and deletes, other statuses refuse, and an unknown agent is added
     * as pending. Refusals set resBuilder's status, and any exception refuses.
     */
    public static boolean isAuthenticatedAgent(JSONObject reqInfo, ResponseBuilder resBuilder, boolean isLocal, JSONObject responseData)
    {
        try 
        {
            if(isLocal) {
            return true;
        }
            JSONObject deviceInfo = reqInfo.getJSONObject("DEVICE_INFO");
            // Built before the access check because the REJECT branch and the pending branches all
            // delete with it. It matches on name, IP or FQDN, never on MACHINE_UUID.
            Criteria criteria = getNamingCriteria(deviceInfo);
        // The setting is read as a String and parsed to an int. A missing or non-numeric value
        // throws, and the catch below refuses the agent.
        LCAgentAccessLevel accessLevel = LCAgentAccessLevel.getLCAgentAccessLevel(Integer.parseInt((String)ITSFCommonUtil.getLogCollectorConfiguration("LCSYNC_AGENT_ACCESSLEVEL")));
            if(accessLevel.equals(LCAgentAccessLevel.REJECT))
            {
                PersistenceHandler.getPersistence().delete(criteria);
                resBuilder.setStatus(BaseStatusCode.getBaseStatusCode(12303));
                return false;
            } 

            if(accessLevel.equals(LCAgentAccessLevel.NORESTRICTION))
            {
                return true;
            } 

        NetworkNodeInfo nodeInfoFromAgent = NodeCacheHandler.getNetworkNodeInfo(deviceInfo);
            DataObject nodeInfoDO = NodeCacheHandler.getNetworkNodeInfoDO(nodeInfoFromAgent);
            // Only a node already in the node table can have an installed collector. Its stored
            // NODE_INFO_ID is copied onto the agent's info because checkCollectorRowExists matches
            // MACHINE_IDENTITY against that serial ID.
            if(nodeInfoDO != null && nodeInfoDO.containsTable("ELANetworkNodeInfo")){
                nodeInfoFromAgent.setSerialID((Long)nodeInfoDO.getRow("ELANetworkNodeInfo").get("NODE_INFO_ID")); // No I18N
                LCDetails lcDetails = new LCDetails();
                lcDetails.setDeviceInfo(nodeInfoFromAgent);
                // Local agents have already returned above, so isLocal is false here and the
                // remote native type is used.
                lcDetails.setCollectorType(isLocal ? LCCommonDataProvider.getNativeCollectorTypeID() : LCCommonDataProvider.getRemoteNativeCollectorTypeID());
                    DataObject collectorDetails = checkCollectorRowExists(lcDetails);
                    // An agent already installed as a collector skips the approval wait.
                    if(collectorDetails != null && collectorDetails.containsTable("ELALogCollectors"))
                { 
                    LOGGER.log(Level.INFO, "Agent already installed system, Waiting for approval condition skipped. HostName: {0}",new Object[]{deviceInfo.optString("NAME", "")});
                    return true;
                } 
            }
            
            // The pending lookup prefers MACHINE_UUID when the device info carries one, while the
            // deletes here use name, IP and FQDN.
            PendingLCDetails pendingLCDetails = getPendingCollectorDetails(deviceInfo);
            if(pendingLCDetails != null)
            {
                int status = pendingLCDetails.getStatus(); 
                // A rejected agent is refused with status 12303 and its pending rows are deleted.
                // A later request from it finds no pending row and is added as pending again.
                if(status==LCStatus.REJECTED.getStatus())
                {
                    resBuilder.setStatus(BaseStatusCode.getBaseStatusCode(12303));
                    PersistenceHandler.getPersistence().delete(criteria);
                    return false;
                }
                else if(status==LCStatus.APPROVED.getStatus())
                {
                    // On approval the pending row is removed. A later request from a device that
                    // has not become a collector by then is added as pending again.
                    PersistenceHandler.getPersistence().delete(criteria);
                    return true;
                }
                else
                {
                    // Still waiting: refused with status 12302, and the pending row is kept.
                    resBuilder.setStatus(BaseStatusCode.getBaseStatusCode(12302));
                    return false;
                }
            } 
            else
            {
            	// A new agent is stored as pending, and responseData tells the caller that one was
            	// added and gives its name.
            	addPendingAgent(deviceInfo);
                responseData.put("PENDING_AGENT_ADDED",true);
                responseData.put("NAME", deviceInfo.optString("NAME", ""));
                resBuilder.setStatus(BaseStatusCode.getBaseStatusCode(12302));
                return false;

            }
        } 
        catch (Exception ex)
        {
            LOGGER.log(Level.INFO, "Exception while processing pending Agents : {0}",new Object[]{ex});
            return false;

        }

    }

    /**
     * Inserts an ITSPendingCollectors row in WAITINGFORAPPROVAL status, stamped with the request
     * time. When IPADDRESS is a JSON array only its first entry is stored, e.g. ["a","b"] stores
     * a, so the array needs at least one entry. Missing fields are stored as empty strings.
     */
    public static void addPendingAgent(JSONObject deviceInfo) throws Exception 
    {

		Row row = new Row("ITSPendingCollectors");
		row.set("NAME",deviceInfo.optString("NAME", ""));	
		if(deviceInfo.optJSONArray("IPADDRESS") instanceof JSONArray){
			row.set("IPADDRESS",JSONUtil.toStringArray(deviceInfo.optJSONArray("IPADDRESS"))[0]);
		}else{
			row.set("IPADDRESS", deviceInfo.optString("IPADDRESS", ""));
		}
		row.set("FQDN", deviceInfo.optString("FQDN", ""));
		row.set("STATUS", LCStatus.WAITINGFORAPPROVAL.getStatus());
		row.set("MACHINE_UUID", deviceInfo.optString("MACHINE_UUID", ""));
		row.set("OS", deviceInfo.optString("OS", ""));
		row.set("REQUESTED_TIME", System.currentTimeMillis());
		ITSFDBUtil.createNewRow(row);
      
    }
    /**
     * Matches pending rows on NAME, or IPADDRESS, or FQDN from the device info; missing fields
     * become empty strings. An IPADDRESS array is compared as a whole with comparator 8, and a
     * single string with comparator 12.
     */
    private static Criteria getNamingCriteria(JSONObject deviceInfo) throws Exception
    {
	    Criteria criteria = new Criteria(Column.getColumn("ITSPendingCollectors", "NAME"), deviceInfo.optString("NAME", ""), 0, false);
		if(deviceInfo.optJSONArray("IPADDRESS") instanceof JSONArray){
			criteria = criteria.or(new Criteria (Column.getColumn("ITSPendingCollectors", "IPADDRESS"),
                          JSONUtil.toStringArray(deviceInfo.getJSONArray("IPADDRESS")),8,false));
      	}else{
	        criteria = criteria.or(new Criteria(Column.getColumn("ITSPendingCollectors", "IPADDRESS"), deviceInfo.optString("IPADDRESS", ""), 12,false));
      	}
	    return criteria.or(new Criteria(Column.getColumn("ITSPendingCollectors", "FQDN"), deviceInfo.optString("FQDN", ""), 0,false));
    }
    
    /**
     * For a stored pending record, uses MACHINE_UUID alone when it is set, otherwise NAME or
     * IPADDRESS or FQDN. Null input gives null criteria.
     */
    private static Criteria getNamingCriteria(PendingLCDetails pendingLCDetails) throws Exception
    {
        if(pendingLCDetails == null){
            return null;
        }
        if(!StringUtil.isNullOrEmpty(pendingLCDetails.getMachineUUID()))
        {
            return new Criteria(Column.getColumn("ITSPendingCollectors", "MACHINE_UUID"), pendingLCDetails.getMachineUUID(), 0, false);
        }
        Criteria criteria = new Criteria(Column.getColumn("ITSPendingCollectors", "NAME"), pendingLCDetails.getHostName(), 0, false);
        criteria = criteria.or(new Criteria(Column.getColumn("ITSPendingCollectors", "IPADDRESS"), pendingLCDetails.getIpAddress(), 12,false));
        return criteria.or(new Criteria(Column.getColumn("ITSPendingCollectors", "FQDN"), pendingLCDetails.getFqdn(), 0,false));
    }

    /**
     * Loads pending rows by PENDING_COLLECTOR_ID, and each result carries only the host name.
     * Returns null on failure.
     */
    public static List<PendingLCDetails> getPendingCollectorsByID(Long... collectorIDs) 
    {
        try
        {
            List<PendingLCDetails> pendingLCDetailsList = new ArrayList<>();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSPendingCollectors")); // No I18N

            Criteria criteria = new Criteria(Column.getColumn("ITSPendingCollectors", "PENDING_COLLECTOR_ID"),collectorIDs , 8);

            selectQuery.addSelectColumn(Column.getColumn("ITSPendingCollectors", "PENDING_COLLECTOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ITSPendingCollectors", "STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("ITSPendingCollectors", "NAME"));
            selectQuery.setCriteria(criteria);

            DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
            Iterator rows = dataObject.getRows("ITSPendingCollectors");
            while(rows.hasNext())
            {
                PendingLCDetails pendingLCDetails = new PendingLCDetails();
                Row row = (Row) rows.next();
                pendingLCDetails.setHostName(row.get("NAME").toString());
                pendingLCDetailsList.add(pendingLCDetails);
            }
            return pendingLCDetailsList;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while loading pending agent details {0} ",new Object[]{e});
            return null;
        }
    }

    /**
     * Looks up the pending record for a known node by its IP, name and FQDN. The JSON built here
     * has no MACHINE_UUID, so the naming criteria are always used.
     */
    public static PendingLCDetails getPendingCollectorDetails(NetworkNodeInfo networkNodeInfo) throws Exception 
    {
        JSONObject deviceInfoJson = new JSONObject();
        deviceInfoJson.put("IPADDRESS", networkNodeInfo.getIpaddress());
        deviceInfoJson.put("NAME", networkNodeInfo.getName());
        deviceInfoJson.put("FQDN", networkNodeInfo.getFqdn());
        return getPendingCollectorDetails(deviceInfoJson);
    }
    /**
     * Returns the first pending row that matches the device, preferring an exact MACHINE_UUID
     * match when a non-empty one is given, otherwise name, IP or FQDN. Returns null when nothing
     * matches or on any error. A failed lookup therefore looks like an unknown device, which
     * isAuthenticatedAgent then adds as pending.
     */
    public static PendingLCDetails getPendingCollectorDetails(JSONObject deviceInfo)
    {
        try
        {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ITSPendingCollectors"));
            query.addSelectColumn(Column.getColumn("ITSPendingCollectors", "*"));
            Criteria criteria = null;
            // has() alone is not enough; an empty MACHINE_UUID falls back to the name, IP and FQDN
            // match.
            if(deviceInfo.has("MACHINE_UUID") && !StringUtil.isNullOrEmpty(deviceInfo.getString("MACHINE_UUID")))
            {
                criteria = new Criteria(Column.getColumn("ITSPendingCollectors", "MACHINE_UUID"), deviceInfo.getString("MACHINE_UUID"), 0, false);
            }
            else
            {
                criteria = getNamingCriteria(deviceInfo);
            }
            query.setCriteria(criteria);

            // Uses DBHandler's persistence object rather than PersistenceHandler. A null result
            // and a result without the table both mean no match.
            DataObject dataObject = DBHandler.getPersistenceObject().get(query);
            if(dataObject == null || !dataObject.containsTable("ITSPendingCollectors"))
            {
                return null;
            }
            Iterator rows = dataObject.getRows("ITSPendingCollectors");
            if(!rows.hasNext())
            {
                return null;
            }
            PendingLCDetails pendingLCDetails = new PendingLCDetails();
            Row row = (Row) rows.next();
            pendingLCDetails.setPendingDetailsFromRow(row);
            return pendingLCDetails;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception whille loading pending collectors ",new Object[]{e});
            return null;
        }
    }


    /**
     * Deletes the pending rows that match the record by MACHINE_UUID, or else by name, IP and
     * FQDN. Errors are only logged.
     */
    public static void checkAndRemovePendingCollector(PendingLCDetails pendingLCDetails) 
    {
        try
        {
            DBHandler.getPersistenceObject().delete(getNamingCriteria(pendingLCDetails));
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception while removing pending collectors ",new Object[]{e});
        }
    }

}
