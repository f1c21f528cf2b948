/*
 * Applies a log collector agent's sync payload to the database. It covers device identity fields
 * in HostDetails, Hosts, ELANetworkNodeInfo and ELAEventLogStoreConfig, per-collection status,
 * Windows event source file progress, collector status and version, and shared data such as log
 * types and syslog ports. handleLogCollectionSync walks each DEVICE entry and calls
 * handleHostDetailsSync for it. It then gathers CASE expressions and id lists, which
 * updateDeviceDetails, updateEvtSourceFileConfig and updateConfiguredLogCln write in batches once
 * 99 ids are pending or the final batch is requested. The caller owns those lists; the helpers
 * clear and refill them, and the caller must keep using the query each helper returns.
 */
package com.calvodex.itsf.common.settings.agentadministration.agentsync.sync;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config.DeviceOperations;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;
import com.calvodex.itsf.common.settings.portconfig.ManageSyslogListenerPort;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;
import com.calvodex.itsf.common.util.RelationalAPIUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state between calls apart from LOGGER. Every query, list and DataObject is created
 * inside the method that uses it and passed along explicitly.
 */
public class LCSyncUtil {

    private static final Logger LOGGER = Logger.getLogger(LCSyncUtil.class.getName());

    /**
     * Adds the Hosts columns and joins Hosts to HostDetails on HOST_ID, so the stored IP address
     * can be compared and rewritten. It is always called together with joinNodeInfoTable and
     * before it.
     */
    private static void joinHostsTable(SelectQuery sq) {
        sq.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
        sq.addSelectColumn(Column.getColumn("Hosts", "HOST_IPADDRESS"));
        sq.addJoin(new Join("HostDetails", "Hosts", new String[] {"HOST_ID"}, new String[] {"HOST_ID"}, 2));
    }

    /**
     * Joins ELANetworkNodeInfo through Hosts on NODE_INFO_ID, so Hosts must already be in the
     * query. The node row supplies the OS, IPADDRESS and MACHINE_UUID values compared in
     * handleHostDetailsSync.
     */
    private static void joinNodeInfoTable(SelectQuery sq) {
        sq.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","NODE_INFO_ID"));
        sq.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","IPADDRESS"));
        sq.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","OS"));
        sq.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[] {"NODE_INFO_ID"}, new String[] {"NODE_INFO_ID"}, 2));
    }
    
    /**
     * Chains HostDetails to ELAConfiguredLogFormats (HOST_ID to DEVICE_ID), then to
     * ELAConfiguredLogCollection, then to ELAEventLogStoreConfig (COLLECTION_CONFIG_ID to
     * STORE_ID), and selects NAMESPACE. The store row is read only inside the node-info branch,
     * which is why a NAMESPACE key also adds the Hosts and node joins above.
     */
    private static void joinLogStoreTable(SelectQuery sq) {
        sq.addJoin(new Join("HostDetails", "ELAConfiguredLogFormats", new String[] {"HOST_ID"}, new String[] {"DEVICE_ID"}, 2));
        sq.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[] {"FORMAT_CONFIG_ID"}, new String[] {"FORMAT_CONFIG_ID"}, 2));
        sq.addJoin(new Join("ELAConfiguredLogCollection", "ELAEventLogStoreConfig", new String[]{"COLLECTION_CONFIG_ID"}, new String[] {"STORE_ID"}, 1));
        sq.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
        sq.addSelectColumn(Column.getColumn("ELAEventLogStoreConfig", "NAMESPACE"));
    }

    /**
     * Loads the device's HostDetails row, plus the related Hosts, node and store rows when
     * identity carries keys stored there. It compares each identity key with its column through
     * isValueChanged, marks changed rows in the DataObject, and writes the DataObject once at the
     * end. The DataObject is returned even when nothing changed, because handleLogCollectionSync
     * reads HOST_ID from it.
     */
    public static DataObject handleHostDetailsSync(JSONObject identity, Long devID) throws JSONException, DataAccessException {
        // Each flag records whether a given row must be written. isIpUpdateNeeded becomes true
        // only when the namespace changes, and isWorkgroupSyncNeeded decides which persistence
        // call writes the result.
        Boolean isIpUpdateNeeded = false;
        Boolean isWorkgroupSyncNeeded = false;
        Boolean isNodeRowUpdateNeeded = false;
        Boolean isDeviceDetailsRowUpdateNeeded = false;

        SelectQuery sq = new SelectQueryImpl(Table.getTable("HostDetails"));
        sq.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
        sq.addSelectColumn(Column.getColumn("HostDetails", "SUBTYPE"));
        sq.addSelectColumn(Column.getColumn("HostDetails", "STATUS"));
        sq.addSelectColumn(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"));
        sq.addSelectColumn(Column.getColumn("HostDetails", "LAST_MSG_TIME"));
        sq.addSelectColumn(Column.getColumn("HostDetails", "LAST_SCAN_TIME"));
        sq.addSelectColumn(Column.getColumn("HostDetails", "SYSLOG_PORT"));
        sq.setCriteria(new Criteria(Column.getColumn("HostDetails", "HOST_ID"), devID, 0));
        // Without any of these keys the query stays on HostDetails alone, and the whole node-info
        // branch below is skipped.
        if (identity.has("OS") || identity.has("SUBTYPE") || identity.has("IPADDRESS") || identity.has("NAMESPACE")) {
            joinHostsTable(sq);
            joinNodeInfoTable(sq);
        }
        
        if(identity.has("NAMESPACE")){
            joinLogStoreTable(sq);
        }

        DataObject dObj = PersistenceHandler.getPersistence().get(sq);
        // Used unconditionally below for STATUS, LOG_COLLECTION_STATUS and SYSLOG_PORT, so the
        // device must have a HostDetails row.
        Row devDetRow = dObj.getFirstRow("HostDetails");
        if (dObj.containsTable("ELANetworkNodeInfo")) {
            Row nodeRow = dObj.getFirstRow("ELANetworkNodeInfo");
            
            if(dObj.containsTable("ELAEventLogStoreConfig")){
                Row evtLogStoreRow = dObj.getFirstRow("ELAEventLogStoreConfig");
                // The comparison is on string forms, ignoring case, but the new value is stored
                // through getInt, so NAMESPACE must be numeric.
                if (isValueChanged(evtLogStoreRow, "NAMESPACE", identity, "NAMESPACE")) {
                    evtLogStoreRow.set("NAMESPACE", identity.getInt("NAMESPACE"));
                    dObj.updateRow(evtLogStoreRow);
                    isIpUpdateNeeded = true;
                    try {
                        // Called with the node's id and isIpUpdateNeeded already true. A failure
                        // is only logged, and the namespace edit in dObj is still written at the
                        // end.
                        DeviceOperations.updateIpAddress(new Long[] {(Long) nodeRow.get("NODE_INFO_ID")}, true, isIpUpdateNeeded);
                    } catch (BaseStatusCode e) {
                        LOGGER.info("Exception while updating IP Address");
                    }
                }
            }
            // The node row takes "WKS" or "Server" with a "Windows " prefix, matched without
            // regard to case. For example, "server" is stored as "Windows server", while other
            // values are stored as given.
            if (isValueChanged(nodeRow, "OS", identity, "OS")) {
                String os = identity.optString("OS");
                if ("WKS".equalsIgnoreCase(os) || "Server".equalsIgnoreCase(os)) {
                    nodeRow.set("OS", "Windows " + os);
                } else {
                    nodeRow.set("OS", os);
                }
                // SUBTYPE receives the raw OS value without the prefix, and only when it differs.
                // A change here asks for a workgroup sync when the node row has no DOMAIN_ID.
                if (isValueChanged(devDetRow, "SUBTYPE", identity, "OS")) {
                    devDetRow.set("SUBTYPE", os);
                    isDeviceDetailsRowUpdateNeeded = true;
                    isWorkgroupSyncNeeded = nodeRow.get("DOMAIN_ID") == null;
                }
                isNodeRowUpdateNeeded = true;
            }
            // The Hosts row exists only when the joins were added. The IP goes into both the node
            // row and the Hosts row so they agree. The Hosts row is marked updated at once, while
            // the node row waits for the single update at the end of this branch.
            if (dObj.containsTable("Hosts")) {
                Row devRow = dObj.getFirstRow("Hosts");
                if (isValueChanged(nodeRow, "IPADDRESS", identity, "IPADDRESS")) {
                    String ipAddress = identity.getString("IPADDRESS");
                    nodeRow.set("IPADDRESS", ipAddress);
                    devRow.set("HOST_IPADDRESS", ipAddress);
                    isNodeRowUpdateNeeded = true;
                    dObj.updateRow(devRow);
                }
            }
            // Runs after the OS branch and compares against the SUBTYPE that branch may have just
            // set. When both OS and SUB_TYPE are present and differ, SUB_TYPE is the value kept. A
            // workgroup sync already requested stays requested.
            if (isValueChanged(devDetRow, "SUBTYPE", identity, "SUB_TYPE")) {
                devDetRow.set("SUBTYPE", identity.get("SUB_TYPE"));
                isDeviceDetailsRowUpdateNeeded = true;
                if (!isWorkgroupSyncNeeded)
                    isWorkgroupSyncNeeded = (nodeRow.get("DOMAIN_ID") == null);
            }
            if(isValueChanged(nodeRow, "MACHINE_UUID", identity, "MACHINE_UUID")){
            	// optString with a null default, so the column is set from whatever optString
            	// returns for the present key.
            	String uuid = identity.optString("MACHINE_UUID",null);
            	nodeRow.set("MACHINE_UUID", uuid);
                isNodeRowUpdateNeeded = true;
            }
            // Written once, however many node fields changed above.
            if (isNodeRowUpdateNeeded) {
                dObj.updateRow(nodeRow);
            }
        }
        // Applied whenever the key is present, with no comparison against stored data, through
        // ITSFLogCollectorUtil rather than through dObj.
        if (identity.has("DEVICE_ROLE")) {
        	long role = identity.getLong("DEVICE_ROLE");
        	LOGGER.log(Level.INFO,"Going to update device role for devId: {0} as {1}",new Object[] {devID,role});
        	ITSFLogCollectorUtil.updateDeviceRole(role, devID);
        }
        if (isValueChanged(devDetRow, "STATUS", identity, "STATUS")) {
            devDetRow.set("STATUS", identity.get("STATUS"));
            isDeviceDetailsRowUpdateNeeded = true;
        }
        // Maps the agent's status onto the stored one. A stored SCANNING or CONFIGURE_LOGFWD takes
        // the incoming value as is. A stored DEVICE_NOT_MONITORED, DEVICE_MONITORING or ENABLED
        // becomes ENABLED on incoming DEVICE_MONITORING, takes an incoming DEVICE_NOT_MONITORED,
        // and ignores anything else. Other stored states are left alone. Example: stored ENABLED
        // with incoming DEVICE_MONITORING maps to ENABLED, so nothing changes.
        if (identity.has("LOG_COLLECTION_STATUS")) {
            LogCollectionStatus logCollectionStatusInDB = LogCollectionStatus.getStatus((Integer) devDetRow.get("LOG_COLLECTION_STATUS"));
            LogCollectionStatus logCollectionStatus = LogCollectionStatus.getStatus(identity.getInt("LOG_COLLECTION_STATUS"));
            if (logCollectionStatusInDB == LogCollectionStatus.SCANNING) {
                devDetRow.set("LOG_COLLECTION_STATUS", identity.get("LOG_COLLECTION_STATUS"));
            } else if (logCollectionStatusInDB == LogCollectionStatus.DEVICE_NOT_MONITORED || logCollectionStatusInDB == LogCollectionStatus.DEVICE_MONITORING || logCollectionStatusInDB == LogCollectionStatus.ENABLED) {
                if (logCollectionStatus == LogCollectionStatus.DEVICE_MONITORING) {
                    devDetRow.set("LOG_COLLECTION_STATUS", LogCollectionStatus.ENABLED.getStatus());
                } else if (logCollectionStatus == LogCollectionStatus.DEVICE_NOT_MONITORED) {
                    devDetRow.set("LOG_COLLECTION_STATUS", identity.get("LOG_COLLECTION_STATUS"));
                }
            } else if (logCollectionStatusInDB == LogCollectionStatus.CONFIGURE_LOGFWD) {
                    devDetRow.set("LOG_COLLECTION_STATUS", identity.get("LOG_COLLECTION_STATUS"));
            }
            // Marks the row dirty only when the mapped result differs from the stored status, not
            // merely because the key was sent.
            if (LogCollectionStatus.getStatus((Integer) devDetRow.get("LOG_COLLECTION_STATUS")) != logCollectionStatusInDB)
                isDeviceDetailsRowUpdateNeeded = true;
        }
        // isValueChanged runs first, so getInt is reached only when SYSLOGPORT is present. A port
        // of 0 is ignored and the stored port kept.
        if (isValueChanged(devDetRow, "SYSLOG_PORT", identity, "SYSLOGPORT") && identity.getInt("SYSLOGPORT")!=0) {
            devDetRow.set("SYSLOG_PORT", identity.getInt("SYSLOGPORT"));
            isDeviceDetailsRowUpdateNeeded = true;
        }
        if (isDeviceDetailsRowUpdateNeeded)
            dObj.updateRow(devDetRow);
        // Nothing is written when no flag is set. A workgroup change goes through getPersistence
        // and then synchronizeNow; every other change goes through getPersistenceLite.
        if (isDeviceDetailsRowUpdateNeeded || isNodeRowUpdateNeeded || isIpUpdateNeeded) {
            if (isWorkgroupSyncNeeded) {
                PersistenceHandler.getPersistence().update(dObj);
                ImplProvider.getHostDBImpl().synchronizeNow("Add workgroup server sync");
            } else {
                PersistenceHandler.getPersistenceLite().update(dObj);
            }
        }
        return dObj;
    }
    
    /**
     * Builds an ELAEVTSourceFileConfig row for a source file the store does not have yet and sets
     * the optional columns only for keys present. The row is only added to the caller's dObj;
     * handleLogCollectionSync persists dObj every 99 new rows and once more at the end. Errors are
     * logged and the row is not added.
     */
    private static void insertEvtSourceFile(JSONObject obj, Long storeID, DataObject dObj){
        try {
            Row newSource = new Row("ELAEVTSourceFileConfig");
            newSource.set("STORE_ID", storeID);
            newSource.set("SOURCE_FILE", obj.optString("SOURCE_FILE",null));
            if (obj.has("LASTMSGTIME"))
                newSource.set("LASTMSGTIME", obj.get("LASTMSGTIME"));
            if (obj.has("RECORD_ID")) 
                newSource.set("RECORD_ID", obj.get("RECORD_ID"));
            if (obj.has("LASTMSGTIMESTRING"))
                newSource.set("LASTMSGTIMESTRING", obj.get("LASTMSGTIMESTRING"));
            dObj.addRow(newSource);
        } catch (DataAccessException | JSONException exp) {
            LOGGER.log(Level.INFO, "Exception while adding new Source file from Agent ", exp);
        }
    }
    
    /**
     * Writes the pending source file updates once store ids and source ids together reach 99, or
     * on the final batch when at least one is pending. For example, 60 store ids plus 39 source
     * ids flush at once, and a final batch with none pending writes nothing. The update columns
     * are rebuilt from the CASE expression list at flush time, so the query passed in carries
     * nothing needed. A new query is returned on every call and the caller must reassign it.
     */
    public static UpdateQueryImpl updateEvtSourceFileConfig(ArrayList<CaseExpression> evtSourceFileCaseExpList, ArrayList<String> evtSourceFileColumnList, UpdateQuery update, ArrayList<Long> storeIds, ArrayList<String> sourceFiles, ArrayList<Long> sourceIds, boolean isFinalBatch){
        try {
            if ((storeIds.size() + sourceIds.size() >= 99) || ((storeIds.size() + sourceIds.size() > 0) && isFinalBatch)) {
                RelationalAPIUtil.setUpdateColumns(evtSourceFileCaseExpList, evtSourceFileColumnList, update);
                Criteria storeIdCrit = new Criteria(new Column("ELAEVTSourceFileConfig", "STORE_ID"), storeIds.toArray(), 8);
                // Rows are selected by the collected store ids together with the collected source
                // file names, or by the collected source file ids. The two kinds of entries come
                // from name-only and id-bearing source file entries respectively.
                storeIdCrit = storeIdCrit.and(new Criteria(new Column("ELAEVTSourceFileConfig", "SOURCE_FILE"), sourceFiles.toArray(), 8));
                Criteria sourceIdCrit = storeIdCrit.or(new Column("ELAEVTSourceFileConfig", "SOURCE_FILE_ID"), sourceIds.toArray(), 8);
                update.setCriteria(sourceIdCrit);
                RelationalAPIUtil.updateQuery(update);
                evtSourceFileCaseExpList.clear();
                // New, empty expressions replace the written ones. They keep the same names and
                // order as evtSourceFileColumnList (RECORD_ID, LASTMSGTIMESTRING, LASTMSGTIME),
                // matching how handleLogCollectionSync first built them.
                evtSourceFileCaseExpList.addAll(Arrays.asList(
                                new CaseExpression("recID"), 
                                new CaseExpression("lastMsgStr"), 
                                new CaseExpression("lastMsgTime")
                ));
                sourceIds.clear();
                storeIds.clear();
                sourceFiles.clear();
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred in updateEvtSourceFileConfig with ", e);
        }
         return new UpdateQueryImpl("ELAEVTSourceFileConfig");
    }
    
    /**
     * Writes the pending ELAConfiguredLogCollection updates once 99 collection ids are queued, or
     * on the final batch when any are queued. It matches rows by COLLECTION_CONFIG_ID, then starts
     * fresh expressions in the order of STATUS_CODE, LAST_MSG_TIME, LAST_COLLECTION_STATUS. Like
     * updateEvtSourceFileConfig, it returns a new query on every call.
     */
    public static UpdateQueryImpl updateConfiguredLogCln(ArrayList<CaseExpression> commonLogStoreCaseExpList, ArrayList<String> commonLogStoreColumnList, UpdateQuery updateCommonLogStoreInfo,ArrayList<Long> collectionConfigIds, boolean isFinalBatch){
        try {
            if ((collectionConfigIds.size()  >= 99) || ((collectionConfigIds.size() > 0) && isFinalBatch)) {
                RelationalAPIUtil.setUpdateColumns(commonLogStoreCaseExpList, commonLogStoreColumnList, updateCommonLogStoreInfo);
                Criteria storeIdCrit = new Criteria(new Column("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), collectionConfigIds.toArray(), 8);
                updateCommonLogStoreInfo.setCriteria(storeIdCrit);
                RelationalAPIUtil.updateQuery(updateCommonLogStoreInfo);
                commonLogStoreCaseExpList.clear();
                commonLogStoreCaseExpList.addAll(Arrays.asList(
                                new CaseExpression("statusCode"),
                                new CaseExpression("lastmsgTimeStoreInfo"),
                                new CaseExpression("lastCollectionStatus")));
                collectionConfigIds.clear();
            }
        }catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred in updateConfiguredLogCln with ", e);
        }
        return new UpdateQueryImpl("ELAConfiguredLogCollection");
    }
    
    /**
     * Unlike the other two flush helpers, the caller sets update columns directly on this query,
     * so the same query is returned until a flush happens. After a flush a fresh query comes back
     * and devDetIds is empty, which handleLogCollectionSync uses as its signal to start new CASE
     * expressions. On failure the ids and the query are kept unchanged.
     */
    public static UpdateQueryImpl updateDeviceDetails(UpdateQuery updateDevDet, ArrayList<Long> devDetIds, boolean isFinalBatch){
        try {
            if (devDetIds.size()  >= 99 || ((devDetIds.size() > 0) && isFinalBatch)) {
                Criteria hostIdCrit = new Criteria(new Column("HostDetails", "HOST_ID"), devDetIds.toArray(), 8);
                updateDevDet.setCriteria(hostIdCrit);
                RelationalAPIUtil.updateQuery(updateDevDet);
                devDetIds.clear();
                return new UpdateQueryImpl("HostDetails");
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred in updateDeviceDetails with ", e);
        }
        return (UpdateQueryImpl) updateDevDet;
    }
    
    /**
     * Processes each device under DEVICE: identity fields first, then its configured collections,
     * queuing batched updates along the way. Each device runs in its own try, so a failing device
     * is logged and skipped while the batches built so far remain pending. After the loop, the
     * remaining new source rows are added and the three flush helpers run with isFinalBatch true.
     */
    public static void handleLogCollectionSync(JSONObject lgCnInfo) throws DataAccessException, SQLException, JSONException {
        UpdateQuery update = new UpdateQueryImpl("ELAEVTSourceFileConfig");
        UpdateQuery updateDevDet = new UpdateQueryImpl("HostDetails");
        UpdateQuery updateCommonLogStoreInfo = new UpdateQueryImpl("ELAConfiguredLogCollection");
        // Each gathers one WHEN branch per device, keyed by HOST_ID, for the HostDetails
        // LAST_MSG_TIME and LAST_SCAN_TIME columns.
        CaseExpression lastMsgTimeDevDet = new CaseExpression("lastMsgTimeDevDet");
        CaseExpression lastScanTime = new CaseExpression("lastScanTime");
        
        ArrayList<CaseExpression> commonLogStoreCaseExpList  = new ArrayList<>(Arrays.asList(
                            new CaseExpression("statusCode"),
                            new CaseExpression("lastmsgTimeStoreInfo"),
                            new CaseExpression("lastCollectionStatus")
        ));
        
        ArrayList<String> commonLogStoreColumnList = new ArrayList<>(Arrays.asList(
                            "STATUS_CODE",
                            "LAST_MSG_TIME",
                            "LAST_COLLECTION_STATUS"
        ));
        
        ArrayList<CaseExpression> evtSourceFileCaseExpList = new ArrayList<>(Arrays.asList(
                            new CaseExpression("recID"),
                            new CaseExpression("lastMsgStr"),
                            new CaseExpression("lastMsgTime")
        ));
        
        ArrayList<String> evtSourceFileColumnList = new ArrayList<>(Arrays.asList(
                            "RECORD_ID",
                            "LASTMSGTIMESTRING",
                            "LASTMSGTIME"
        ));
        
        // storeIds and sourceFiles are filled pairwise for name-only source files, and sourceIds
        // holds id-bearing ones. The flush helpers clear these lists.
        ArrayList<Long> sourceIds = new ArrayList<>();
        ArrayList<Long> storeIds = new ArrayList<>();
        ArrayList<String> sourceFiles = new ArrayList<>();
        ArrayList<Long> devDetIds = new ArrayList<>();
        ArrayList<Long> collectionConfigIds = new ArrayList<>();
        
        // Collects newly inserted source file rows, and newRowCount counts them so dObj can be
        // persisted in groups of 99.
        DataObject dObj = PersistenceHandler.getPersistence().constructDataObject();
        int newRowCount = 0;

        if (lgCnInfo.has("DEVICE")) {
            JSONObject devices = lgCnInfo.getJSONObject("DEVICE");
            Iterator<?> itr = devices.keys();
            while (itr.hasNext()) {
                try {
                    // A non-numeric key throws here and is caught below, skipping that device.
                    Long devID = Long.parseLong((String) itr.next());
                    JSONObject device = devices.getJSONObject(devID.toString());
                    if (device.has("DEVICEIDENTITY")) {
                        JSONObject identity = device.getJSONObject("DEVICEIDENTITY");
                        DataObject dataObj = handleHostDetailsSync(identity, devID);
                        Row devDetRow = dataObj.getFirstRow("HostDetails");
                        // Limits this device's WHEN branches to its own HostDetails row.
                        Criteria devDetCrit = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), devDetRow.get("HOST_ID"), 0);
                        devDetIds.add((Long)devDetRow.get("HOST_ID"));
                        // A missing or zero LASTMSGTIME adds no branch, so the stored value is
                        // left as it is.
                        if (identity.has("LASTMSGTIME") && identity.getLong("LASTMSGTIME") != 0){
                            lastMsgTimeDevDet.addWhen(devDetCrit, String.valueOf(identity.get("LASTMSGTIME")));
                            updateDevDet.setUpdateColumn("LAST_MSG_TIME", lastMsgTimeDevDet);
                        }
                        // Scan time is recorded only for devices DeviceUtil does not report as
                        // real-time, and only when it is non-zero.
                        if (!DeviceUtil.isRealTimeDevice(devID) && identity.has("LAST_SCAN_TIME") && identity.getLong("LAST_SCAN_TIME") != 0) {
                            lastScanTime.addWhen(devDetCrit, identity.getLong("LAST_SCAN_TIME"));
                            updateDevDet.setUpdateColumn("LAST_SCAN_TIME", lastScanTime);
                        }
                        updateDevDet =  updateDeviceDetails(updateDevDet, devDetIds, false);
                        // The id list is emptied only when the batch was written, so start new case expressions then
                        if (devDetIds.isEmpty()){
                            lastMsgTimeDevDet = new CaseExpression("lastMsgTimeDevDet");
                            lastScanTime = new CaseExpression("lastScanTime");
                        }
                    }
                    if (device.has("CONFIGUREDCOLLECTIONS")) {
                        JSONObject configcolns = device.getJSONObject("CONFIGUREDCOLLECTIONS");
                        Iterator<?> itr2 = configcolns.keys();
                        while (itr2.hasNext()) {
                            String logCol = (String) itr2.next(); 
                            // ADDON and APPLICATION hold arrays of entries, FIM and SYSLOG hold
                            // one object, and WINDOWS also carries source files. Any other key is
                            // ignored.
                            switch (logCol) {
                                case "ADDON":
                                case "APPLICATION":
                                    JSONArray logColArray = configcolns.getJSONArray(logCol);
                                    for (int i = 0; i < logColArray.length(); i++) {
                                        JSONObject application = logColArray.getJSONObject(i);
                                        if (application.has("STORE_INFO")) {
                                            JSONObject storeInfo = application.getJSONObject("STORE_INFO");
                                            updateStoreInfo(storeInfo, commonLogStoreCaseExpList, commonLogStoreColumnList, collectionConfigIds);
                                        }
                                    }
                                    break;
                                case "FIM"          :
                                case "SYSLOG"       :
                                    JSONObject logColJson = configcolns.getJSONObject(logCol);
                                    if (logColJson.has("STORE_INFO")) {
                                        JSONObject storeInfo = logColJson.getJSONObject("STORE_INFO");
                                        updateStoreInfo(storeInfo, commonLogStoreCaseExpList, commonLogStoreColumnList, collectionConfigIds);
                                    }
                                    break;
                                case "WINDOWS"      :
                                    logColJson = configcolns.getJSONObject(logCol);
                                    if (logColJson.has("STORE_INFO")) {
                                        JSONObject storeInfo = logColJson.getJSONObject("STORE_INFO");
                                        updateStoreInfo(storeInfo, commonLogStoreCaseExpList, commonLogStoreColumnList, collectionConfigIds);
                                    }
                                    // An entry with SOURCE_FILE_ID updates that row by id. An
                                    // entry with only a SOURCE_FILE name is resolved against the
                                    // device's Windows parent store. If no row exists for that
                                    // store and name it is inserted; otherwise the pair is queued
                                    // for update.
                                    if (logColJson.has("SOURCE_FILE")) {
                                        JSONArray array = logColJson.getJSONArray("SOURCE_FILE");
                                        int length = array.length();
                                        for (int i = 0; i < length; i++) {
                                            Criteria criteria = new Criteria();
                                            JSONObject obj  = array.getJSONObject(i);
                                            if (obj.has("SOURCE_FILE_ID")) {
                                                Long sourceID = obj.getLong("SOURCE_FILE_ID");
                                                sourceIds.add(sourceID);
                                                criteria = new Criteria(Column.getColumn("ELAEVTSourceFileConfig", "SOURCE_FILE_ID"), sourceID, 0);
                                            } else if (obj.has("SOURCE_FILE")) {
                                                Long storeID = LogStoreUtil.getParentLogStoreID(devID, LogFormats.WINDOWS.getFormatID());
                                                if (storeID == null) {
                                                    LOGGER.log(Level.INFO,"Store Id is null for device {0} So skipping Logtype {1}",new Object[] {devID,obj.optString("SOURCE_FILE",null)});
                                                    // Without a parent store, the name-only entry can be
                                                    // neither inserted nor matched, so it is dropped.
                                                    continue;
                                                }
                                                criteria = new Criteria(Column.getColumn("ELAEVTSourceFileConfig", "SOURCE_FILE"), obj.optString("SOURCE_FILE",null), 0);
                                                criteria = criteria.and(new Criteria(Column.getColumn("ELAEVTSourceFileConfig", "STORE_ID"), storeID, 0));
                                                if (ImplProvider.getDBUtilImpl().getCountInt("ELAEVTSourceFileConfig", criteria) <= 0) {
                                                    newRowCount++;
                                                    insertEvtSourceFile(obj, storeID, dObj);
                                                    // Example: the 99th new row triggers an add of dObj,
                                                    // the counter resets to 0, and a new DataObject
                                                    // takes later rows.
                                                    if (newRowCount >= 99) {
                                                        PersistenceHandler.getPersistence().add(dObj);
                                                        newRowCount = 0;
                                                        dObj = PersistenceHandler.getPersistence().constructDataObject();
                                                    }
                                                    // A new row already carries its values, so it gets
                                                    // no CASE branch.
                                                    continue;
                                                } else {
                                                    storeIds.add(storeID);
                                                    sourceFiles.add(obj.optString("SOURCE_FILE",null));
                                                }
                                            }
                                            // Adds this entry's WHEN branches under its criteria,
                                            // then gives updateEvtSourceFileConfig a chance to
                                            // flush. The returned query must replace update.
                                            RelationalAPIUtil.updateCaseExpressionCriteria(evtSourceFileCaseExpList, evtSourceFileColumnList, obj, criteria);
                                            update = updateEvtSourceFileConfig(evtSourceFileCaseExpList, evtSourceFileColumnList, update, storeIds, sourceFiles, sourceIds, false);
                                        }
                                    }
                                    break;
                            }
                            // Checked after every collection key, so a flush can happen in the
                            // middle of a device.
                            updateCommonLogStoreInfo =  updateConfiguredLogCln(commonLogStoreCaseExpList, commonLogStoreColumnList, updateCommonLogStoreInfo, collectionConfigIds, false);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception occurred while handleLogCollectionSync with ", e);
                }		
            }
        }
        if (newRowCount > 0) {
            PersistenceHandler.getPersistence().add(dObj);
        }
        // The final flushes' return values are not needed because nothing is queued after them.
        updateDeviceDetails(updateDevDet, devDetIds, true);
        updateEvtSourceFileConfig(evtSourceFileCaseExpList, evtSourceFileColumnList, update, storeIds, sourceFiles, sourceIds, true);
        updateConfiguredLogCln(commonLogStoreCaseExpList, commonLogStoreColumnList, updateCommonLogStoreInfo, collectionConfigIds, true);
    }

    /**
     * The agent's STORE_ID is matched against COLLECTION_CONFIG_ID. The id is queued only when
     * updateCaseExpressionCriteria reports that it added branches. A missing STORE_ID or any other
     * failure is logged and queues nothing.
     */
    public static void updateStoreInfo(JSONObject storeInfo, ArrayList<CaseExpression> caseExpList, ArrayList<String> columns, ArrayList<Long> collectionConfigIds) {
        try {
            Long storeID = storeInfo.getLong("STORE_ID");
            Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), storeID, 0);
            if(RelationalAPIUtil.updateCaseExpressionCriteria(caseExpList, columns, storeInfo, criteria)){
                 collectionConfigIds.add(storeID);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception ocurred while updating log store info {0}",e.getMessage());
        }
    }

    /**
     * COLLECTOR_INFO must be present or getJSONObject throws. LCSTATUS goes to
     * ELALogCollectors.STATUS and VERSION to ELALogCollectorExtndInfo.VERSION, each with its own
     * query, so one failed write does not block the other.
     */
    public static void handleCollectorDetailsSync(JSONObject reqJsonObject, Long colID) throws JSONException {
        JSONObject data = reqJsonObject.getJSONObject("COLLECTOR_INFO");
        if (data.has("LCSTATUS")) {
            UpdateQuery uq = new UpdateQueryImpl("ELALogCollectors");
            uq.setCriteria(new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), colID, 0));
            uq.setUpdateColumn("STATUS", data.getInt("LCSTATUS"));
            updateDB(uq);
        }
        if (data.has("VERSION")) {
            UpdateQuery uq = new UpdateQueryImpl("ELALogCollectorExtndInfo");
            uq.setCriteria(new Criteria(Column.getColumn("ELALogCollectorExtndInfo", "COLLECTOR_ID"), colID, 0));
            uq.setUpdateColumn("VERSION", data.optString("VERSION",null));
            updateDB(uq);
        }

    }

    /**
     * Skips a query with no update columns yet still returns true. It returns false only when the
     * update throws, and handleCollectorDetailsSync ignores the result.
     */
    private static boolean updateDB(UpdateQuery uq) {
        try {
            if(uq.getUpdateColumns().size()>0) {
                PersistenceHandler.getPersistence().update(uq);
            }
            return true;
        } catch (Exception e) {
            LOGGER.info("Exception While updating DB from Agent");
            return false;
        }
    }
    
    /**
     * Synchronized so concurrent calls in this JVM cannot allocate the same LVALUE. The maximum is
     * read once and incremented for each new log type; with a maximum of 40, two new types get 41
     * and 42. Any exception stops the remaining common data, but writes already made stay.
     */
    public static synchronized void handleCommonDataSync(JSONObject lgCnInfo, Long colId) throws JSONException {
    	try {
	        if (lgCnInfo.has("COMMON_DATA")) {
	    		if(lgCnInfo.getJSONObject("COMMON_DATA").has("LOGTYPE")) {
	    			JSONArray logTypes = lgCnInfo.getJSONObject("COMMON_DATA").getJSONArray("LOGTYPE");
		    		int lvalue = (Integer) ImplProvider.getDBUtilImpl().getMax("LogTypeMapping", "LVALUE", 0L);
		        	for (int i = 0; i < logTypes.length(); i++) {
		        		JSONObject logType = logTypes.getJSONObject(i);
		        		String logTypeName = logType.optString("LOGTYPE_NAME",null);
		        		Criteria criteria = new Criteria(Column.getColumn("LogTypeMapping", "LTYPE"), logTypeName, 0);
                        // Each new type is written before the next check, so a name repeated later
                        // in the same array finds its row and is not added twice.
                        if (ImplProvider.getDBUtilImpl().getCountInt("LogTypeMapping", criteria) <= 0) {
		        			Row row = new Row("LogTypeMapping");
		        			row.set("LTYPE",logTypeName);
	        				row.set("LVALUE",++lvalue);
		        			DataObject dataObject = PersistenceHandler.getPersistence().constructDataObject();
		        			dataObject.addRow(row);
		        			PersistenceHandler.getPersistence().update(dataObject);
		        		}
		        	}
	    		}
	    		if(lgCnInfo.getJSONObject("COMMON_DATA").has("SYSLOGPORT")) {
	                JSONArray syslogPortsInfo = lgCnInfo.getJSONObject("COMMON_DATA").getJSONArray("SYSLOGPORT");
					LOGGER.log(Level.INFO, "Syslog Listener Port Sync Info {0}", syslogPortsInfo);
	        		for (int i = 0; i < syslogPortsInfo.length(); i++) {
	        		    JSONObject syslogPort =  syslogPortsInfo.getJSONObject(i);
	        		    String protocol = syslogPort.optString("PROTOCOL",null);
	        		    int port = syslogPort.getInt("PORT");
	        		    Long status = syslogPort.getLong("STATUS");
	                    // Matches the listener by port and protocol and limits it to mappings of
	                    // this collector.
	                    Criteria criteria = new Criteria(Column.getColumn("SysLogListenerPorts", "PORT"),port, 0)
	        		                            .and(new Criteria(Column.getColumn("SysLogListenerPorts", "PROTOCOL"),protocol, 0));
	        		    criteria = criteria.and(new Criteria(Column.getColumn("SysLogListenerPortsCollectorMapping", "COLLECTOR_ID"),colId, 0));
	        		    SelectQueryImpl query = ManageSyslogListenerPort.getSelectQueryForListenerPorts(criteria);
	        		    DataObject updateDo = PersistenceHandler.getPersistence().get(query);
	        		    Iterator<?> itr = updateDo.getRows("SysLogListenerPortsCollectorMapping");
	        		    // Only the first matching mapping row gets the new STATUS. When none
	        		    // matches, the entry is skipped.
	        		    if(itr.hasNext()) {
							Row row = (Row) itr.next();
							LOGGER.log(Level.INFO, "Syslog Listener Port Status update {0}, {1}", new Object[]{row.get("ID"), status});
							row.set("STATUS",status);
	        		        updateDo.updateRow(row);
	        		        PersistenceHandler.getPersistence().update(updateDo);
	        		    }

	        		}
				   // This check sits inside the SYSLOGPORT branch, so the maximum UDP log size is
				   // applied only when SYSLOGPORT is also present.
				   if (lgCnInfo.getJSONObject("COMMON_DATA").has("SYSLOGSERVER_MAXUDPLOGSIZE")) {
					   ITSFCommonUtil.updateConfigurationForConfTable("LogCollectorConfiguration",
							   	"SYSLOGSERVER_MAXUDPLOGSIZE", lgCnInfo.getJSONObject("COMMON_DATA").get("SYSLOGSERVER_MAXUDPLOGSIZE"),true);
				   }
	    		}
	        }
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while updating common data {0}",e.getMessage());
        }
    }

    /**
     * Tells whether identity holds the key and its value differs, ignoring case, from the given column of the row
     * (a null column value counts as changed).
     */
    private static boolean isValueChanged(Row devDetRow, String columName, JSONObject identity, String key) throws JSONException {
        // Both sides are compared by toString, so a number 5 and a stored "5" are equal. For
        // example, "wks" against a stored "WKS" is unchanged, and an absent key is never a change.
        if (identity.has(key)) 
            return (devDetRow.get(columName) == null || !identity.get(key).toString().equalsIgnoreCase(devDetRow.get(columName).toString()));
         else 
            return false;
    }

}
