/*
 * Keeps the admin-side DeviceStatus table in step with the collectors (keyed by CID) that hold
 * each device, and builds the allocation table and status filters shown to users. Write paths take
 * one of two routes. Some record the wanted change on a DeviceStatus row, with a
 * LAST_SYNC_OPERATION code and an MS_SYNCED_STATUS value, then start SyncScheduler so a later sync
 * pushes it. Others post straight to a collector's /syncDeviceToMS endpoint and record the outcome
 * on the row. Hosts are matched to status rows by DEVICE_ID, or by NAME plus CATEGORY_ID for rows
 * not yet linked to a host. Read paths join ELANetworkNodeInfo, Hosts and HostDetails and overlay
 * each host's DeviceStatus row.
 */
package com.calvodex.ela.server.distributed.device;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ela.server.common.handlers.workgroup.WorkgroupHandler;
import com.calvodex.ela.server.dbsync.device.InheritedDeviceHandler;
import com.calvodex.ela.server.dbsync.domain.DomainSyncHandler;
import com.calvodex.ela.server.distributed.DistributedSystemServletHandler;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;
import com.calvodex.ela.server.distributed.SyncScheduler;
import com.calvodex.ela.server.enterprise.AdminServerUtil;
import com.calvodex.itsf.common.executors.processor.extended.CommonFixedThreadExecutor;
import com.calvodex.itsf.common.executors.queue.priority.Priority;
import com.calvodex.itsf.common.executors.queue.priority.PriorityQueueFieldRunnable;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields but the static logger; all the state it works on lives in the tables it reads and
 * writes.
 */
public class DeviceManagementDS implements DeviceManagementInterface {

    private static final Logger LOGGER = Logger.getLogger(DeviceManagementDS.class.getName());

    /**
     * Records the discovered devices on the admin side, then pushes them to the chosen collector
     * in the background. The reply only says whether the request was accepted.
     */
    @Override
    public JSONObject addDevices(String categoryType, Long categoryId, String categoryName, String[] idList, Integer deviceSourceId, Long cId, Locale locale) throws Exception {
        // idList is read before any check, so it must be non-null.
        LOGGER.log(Level.INFO, "addDevices: adding devices in collector:" + cId + " for domain/workgroup:" + categoryName + " | device count:" + idList.length);
        JSONObject retJson = new JSONObject();
        // A null categoryId means the domain or workgroup is not known for this collector. Nothing
        // is stored, and the reply carries an error code plus a message formatted with the
        // collector's display name.
        if (categoryId == null) {
            String collectorName = AdminServerUtil.getInstance().getCollectorIdToDisplayNameMap().get(cId);
            // Only DOMAIN, in any case, selects 60002; every other categoryType, WORKGROUP
            // included, selects 60003. categoryType must be non-null because equalsIgnoreCase is
            // called on it.
            int bscCode = categoryType.equalsIgnoreCase("DOMAIN") ? 60002 : 60003;
            BaseStatusCode bsc = BaseStatusCode.getBaseStatusCode(bscCode);
            retJson.put("ERROR_CODE", bsc.getOrgStatusCode());
            retJson.put("STATUS_MESSAGE", MessageFormat.format(bsc.resolveDisplayText(locale).getDisplayText(), collectorName));
            LOGGER.log(Level.INFO, "addDevices: failed to add since domain/workgroup id not found");
        } else {
            // Runs synchronously, so the admin-side records exist before the collector push
            // starts; the returned array is what the background task sends.
            JSONArray jarr = Log360DeviceManagementUtil.addDiscoveredDevicesInAdmin(categoryType, idList, categoryId, categoryName, deviceSourceId, cId);
            // The collector push runs on the shared executor at HIGH priority, so this method
            // returns before the collector answers. A failure there is only printed and never
            // reaches the caller.
            CommonFixedThreadExecutor.getInstance().execute(new PriorityQueueFieldRunnable(Priority.HIGH) {
                @Override
                public void run() {
                    try {
                        Log360DeviceManagementUtil.addDevicesInManagedServer(cId, categoryId, jarr, categoryType);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            // Success here means only that the request was accepted. STATUS_MESSAGE is a resource
            // key left unresolved, unlike the error branch, which returns formatted text.
            retJson.put("STATUS_CLASS", "success");
            retJson.put("STATUS_CODE", 0x1L);
            retJson.put("STATUS_MESSAGE", "ads.admin.device_allocation.statusmsg.adding_devices");
        }
        return retJson;
    }

    /**
     * Creates or refreshes the DeviceStatus row for one device, choosing a collector only for new
     * rows, and leaves the push to SyncScheduler. Returns true on every path that does not throw,
     * including the skipped-domain case.
     */
    @Override
    public boolean addDevice(String name, String dnsName, Long categoryId, String seqNumber, String deviceType, int deviceStatus, boolean isInherited, int deviceSourceId, Properties params) throws DataAccessException, JSONException {
        LOGGER.log(Level.INFO, "addDeviceStatusInAdmin: device name:" + name + " | domainId:" + categoryId);
        // A missing DNS name falls back to the device name, so DNS_NAME and the GUID lookup get
        // the name rather than null.
        dnsName = dnsName != null ? dnsName : name;
        String guid, categoryType = "DOMAIN", categoryName = null;
        JSONObject categoryDetails;
        // A null categoryId is how the caller marks a workgroup device. Its details come as a JSON
        // object keyed by collector id, read below with cId.toString().
        if (categoryId == null) {
            LOGGER.log(Level.INFO, "Identified as workgroup server");
            categoryType = "WORKGROUP";
            categoryDetails = WorkgroupHandler.getCIdVsWkgDetailsJSON(name);
        } else {
            // DOMAIN_NAME becomes the category name, or an empty string if the details lack it.
            categoryDetails = DomainSyncHandler.getMSDomainDetails(null, categoryId);
            categoryName = categoryDetails.optString("DOMAIN_NAME");
        }
        // Only domains are skipped when no managed server knows them. A workgroup goes on even
        // with empty details, and then gets categoryId -1 below.
        if (categoryDetails.length() < 1 && "DOMAIN".equalsIgnoreCase(categoryType)) {
            LOGGER.log(Level.INFO, "Skipping devices since domain/workgroup is not added in managed servers:: device:" + name + " domainId:" + categoryId);
            return true;
        }
        // Chooses the collector for a new row. An existing row keeps its own CID, since the update
        // branch below never sets CID.
        Long cId = Log360DeviceManagementUtil.selectCollectorForNewInheritedDevice(categoryType, categoryId, categoryDetails);
        if ("WORKGROUP".equalsIgnoreCase(categoryType)) {
            JSONObject json = categoryDetails.optJSONObject(cId.toString());
            json = json == null ? new JSONObject() : json;
            // If the chosen collector has no entry, the workgroup id becomes -1 and the name an
            // empty string, from the optLong and optString defaults.
            categoryId = json.optLong("WORKGROUP_ID", -1);
            categoryName = json.optString("WORKGROUP_NAME");
            guid = null;
        } else {
            guid = DeviceUtil.getGUID(name, dnsName, categoryId);
        }
        // Looks for an existing row by device name and category id; for workgroups this is the id
        // just read from the chosen collector's entry.
        DataObject dao = Log360DeviceManagementUtil.getDeviceStatusDO(name, categoryId);
        Row row = dao.isEmpty() ? null : dao.getFirstRow("DeviceStatus");
        if (row == null) {
            row = new Row("DeviceStatus");
            row.set("NAME", name);
            row.set("DNS_NAME", dnsName);
            row.set("OBJECT_GUID", guid);
            row.set("PRODUCT_SEQ_NUMBER", seqNumber);
            row.set("SOURCE_ID", 7);
            row.set("DEVICE_TYPE", deviceType);
            row.set("DEVICE_STATUS", deviceStatus);
            row.set("CATEGORY_TYPE", categoryType);
            row.set("CATEGORY_ID", categoryId);
            row.set("CATEGORY_NAME", categoryName);
            // STATUS_CODE 1 is rendered as allocating by getAllocatedDevices. LAST_SYNC_OPERATION
            // 4 is the code this method uses for new devices, against 2 for updates, 3 for deletes
            // and 5 for local/inherited conversion elsewhere in this class.
            row.set("STATUS_CODE", 0x1L);
            row.set("LAST_SYNC_OPERATION", 4);
            row.set("IS_INHERITED", isInherited ? 1 : 0);
            // Credentials are stored only for workgroup devices, and params is read only here.
            if ("WORKGROUP".equalsIgnoreCase(categoryType)) {
                row.set("USERNAME", params.getProperty("USERNAME"));
                row.set("PASSWORD", params.getProperty("PASSWORD"));
            }
            LOGGER.log(Level.INFO, "adding device to collectorId:" + cId);
            row.set("CID", cId);
            dao.addRow(row);
        } else {
            row.set("NAME", name);
            row.set("DNS_NAME", dnsName);
            row.set("PRODUCT_SEQ_NUMBER", seqNumber);
            row.set("DEVICE_TYPE", deviceType);
            row.set("DEVICE_STATUS", deviceStatus);
            // The operation becomes an update only when the row is already linked to a host. A row
            // not yet linked keeps whatever operation it had, so a pending add is not replaced.
            if (row.get("DEVICE_ID") != null) {
                row.set("LAST_SYNC_OPERATION", 2);
            }
            row.set("IS_INHERITED", isInherited ? 1 : 0);
        }
        // Persists the row first, then starts the scheduler with 5, so the sync run finds the
        // saved row.
        ITSFDBUtil.updateDataObject(dao, new boolean[] { true });
        SyncScheduler.getInstance().startScheduler(5L);
        return true;
    }

    /**
     * Marks every host in dao as local or inherited in DeviceStatus, creating rows for hosts that
     * have none, and hands them to the sync. Returns false only if an exception was caught;
     * nothing from the call is then persisted, because the single update comes after the loop.
     */
    @Override
    public boolean convertDeviceToLocalOrInherited(DataObject dao, String sourceProduct, Long categoryId, String categoryName, int isInherited, Integer status) {
        boolean flag = false;
        try {
            LOGGER.log(Level.INFO, "convertDeviceToLocalOrInherited::updating devices to inherited status:" + isInherited);
            String categoryType = "DOMAIN";
            // A category name of WorkGroup, in any case, switches to workgroup mode. In that mode
            // each host's own WORKGROUP_ID and name replace the passed categoryId and
            // categoryName.
            if ("WorkGroup".equalsIgnoreCase(categoryName)) {
                categoryType = "WORKGROUP";
            }
            Row row;
            Long deviceId;
            Object[] deviceIds = DBUtil.getValuesFromDO(dao, "Hosts", "HOST_ID");
            // With no Hosts rows nothing is written and the scheduler is not started, yet the
            // method still returns true.
            if (deviceIds != null) {
                // Fetched once using the categoryId as passed, before the loop may overwrite it
                // for workgroup hosts.
                DataObject deviceStatusDO = Log360DeviceManagementUtil.getDeviceStatusDOFromSyncedDomainId(categoryId, deviceIds);
                for (Iterator<Row> iter = dao.getRows("Hosts"); iter.hasNext();) {
                    row = iter.next();    
                    deviceId = (Long) row.get("HOST_ID");
                    // Node info and host details rows are read from the same dao, so it must hold
                    // those tables alongside Hosts.
                    Row nodeInfoRow = HostDBHandler.getNodeInfoRow(dao, (Long) row.get("NODE_INFO_ID"));
                    if ("WORKGROUP".equals(categoryType)) {
                        categoryId = (Long) nodeInfoRow.get("WORKGROUP_ID");
                        categoryName = categoryId != null ? WorkgroupHandler.getWorkgroupName(categoryId) : null;
                    }
                    Row deviceDetailsRow = HostDBHandler.getHostDetailsRow(dao, deviceId);
                    Criteria cri = new Criteria(Column.getColumn("DeviceStatus", "DEVICE_ID"), deviceId, 0);
                    Criteria cri2 = new Criteria(Column.getColumn("DeviceStatus", "NAME"), nodeInfoRow.get("NAME"), 0);
                    cri2 = cri2.and(new Criteria(Column.getColumn("DeviceStatus", "CATEGORY_ID"), categoryId, 0));
                    // Matches by DEVICE_ID, or, for rows not yet linked, by the node NAME together
                    // with CATEGORY_ID. Example: a row made by addDevice has no DEVICE_ID, so it
                    // is found by name and category and then linked by the DEVICE_ID set below.
                    Row statusRow = deviceStatusDO.getRow("DeviceStatus", cri.or(cri2));
                    if (statusRow == null) {		
                    	// A host with no row gets a fresh one built for operation 5.
                    	statusRow = Log360DeviceManagementUtil.setDeviceStatusRow(nodeInfoRow, row, deviceDetailsRow, categoryType, categoryId, categoryName, 5);
                        deviceStatusDO.addRow(statusRow);
                    } else { 
                    	// Only a row with MS_SYNCED_STATUS 1 is switched to operation 5. A row
                    	// with any other sync state keeps its pending operation, so that operation
                    	// is not lost.
                    	if((int) statusRow.get("MS_SYNCED_STATUS") == 1){
                            statusRow.set("LAST_SYNC_OPERATION", 5);
                        }        
                        statusRow.set("DEVICE_ID", deviceId);
                    }
                    statusRow.set("PRODUCT_SEQ_NUMBER", sourceProduct);
                    statusRow.set("IS_INHERITED", isInherited);
                    // A null status keeps the host's own LOG_COLLECTION_STATUS.
                    statusRow.set("DEVICE_STATUS", status != null ? status : deviceDetailsRow.get("LOG_COLLECTION_STATUS"));
                    // MS_SYNCED_STATUS 0 leaves the row for SyncScheduler; updateInheritedDevice
                    // also treats 0 as not yet on a collector and skips the direct call.
                    statusRow.set("MS_SYNCED_STATUS", 0);
                    deviceStatusDO.updateRow(statusRow);
                }
                // One update for all rows, then an immediate scheduler run.
                DeviceManagementConstants.PERSISTENCE.update(deviceStatusDO);
                SyncScheduler.getInstance().startSchedulerNow();
            }
            flag = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LOGGER.log(Level.INFO, "convertDeviceToLocalOrInherited::ends, status:" + flag);
        return flag;
    }

    /**
     * Turns every inherited device into a local, disabled one and hands the change to the sync.
     * Returns false only when an exception was caught.
     */
    @Override
    public boolean convertAllInheritedDevicesToLocal(boolean disableDevices) {
        boolean status = false;
        LOGGER.log(Level.INFO, "convertAllInheritedDevicesToLocal starts");
        try {
            // Selects hosts whose HostDetails ISINHERITED is 1.
            Criteria cri = new Criteria(Column.getColumn("HostDetails", "ISINHERITED"), 0x1, 0);//NO I18N        
            DataObject dao = DeviceUtil.getDeviceDetailsDO(cri);
            // With no inherited hosts left, only DeviceStatus rows still flagged as inherited are
            // converted, and no host data is read.
            if (dao == null || dao.isEmpty()) {
                cri = new Criteria(Column.getColumn("DeviceStatus", "IS_INHERITED"), 0x1, 0);
                DataObject statusDao = DeviceManagementConstants.PERSISTENCE.get("DeviceStatus", cri);
                if (!statusDao.isEmpty()) {
                    for (Iterator<Row> iter = statusDao.getRows("DeviceStatus"); iter.hasNext();) {
                        Row statusRow = iter.next();
                        statusRow.set("LAST_SYNC_OPERATION", 5);
                        statusRow.set("PRODUCT_SEQ_NUMBER", ProductUniqueSeqGenerator.getCurrentSeqNumber());
                        statusRow.set("IS_INHERITED", 0);
                        statusRow.set("DEVICE_STATUS", LogCollectionStatus.DISABLED.getStatus());
                        statusRow.set("MS_SYNCED_STATUS", 0);
                        statusDao.updateRow(statusRow);
                    }
                    DeviceManagementConstants.PERSISTENCE.update(statusDao);
                    SyncScheduler.getInstance().startSchedulerNow();
                }
            } else {
                // With inherited hosts present, only their rows are converted; status rows flagged
                // inherited that belong to no such host are not touched in this branch. The three
                // lookup maps are loaded once, outside the loop.
                Map<Long, Long> domainIdMap = DeviceAllocationUtil.getDomainSyncIdMap(null, null);
                Map<Long, String> domainIdNameMap = DeviceAllocationUtil.getSyncedDomainIdNameMap(null);
                Map<Long, String> wkgIdNameMap = DeviceAllocationUtil.getWkgIdNameMap(null, null);
                Row row;
                Long deviceId;
                Object[] deviceIds = DBUtil.getValuesFromDO(dao, "Hosts", "HOST_ID");
                DataObject statusDao = Log360DeviceManagementUtil.getDeviceStatusDOFromDeviceIds(deviceIds);
                for (Iterator<Row> iter = dao.getRows("Hosts"); iter.hasNext();) {
                    row = iter.next();
                    deviceId = (Long) row.get("HOST_ID");
                    Row nodeInfoRow = HostDBHandler.getNodeInfoRow(dao, (Long) row.get("NODE_INFO_ID"));
                    Row deviceDetailsRow = HostDBHandler.getHostDetailsRow(dao, deviceId);
                    Criteria statusCri = new Criteria(Column.getColumn("DeviceStatus", "DEVICE_ID"), deviceId, 0);
                    // Unlike the other methods, rows are matched only by DEVICE_ID here. A row
                    // linked only by name and category is not found, and a new row is built.
                    Row statusRow = statusDao.getRow("DeviceStatus", statusCri);
                    if (statusRow == null) {
                        Long categoryId;
                        String categoryName, categoryType;
                        // A host with a DOMAIN_ID is a domain device whose CATEGORY_ID is the
                        // synced id that domainIdMap gives; any other host is taken as a workgroup
                        // device, with its WORKGROUP_ID as the category.
                        if (nodeInfoRow.get("DOMAIN_ID") != null) {
                            Long domainId = (Long) nodeInfoRow.get("DOMAIN_ID");
                            categoryId = domainIdMap.get(domainId);
                            categoryName = domainIdNameMap.get(domainId);
                            categoryType = "DOMAIN";                        										
                        } else {
                            categoryId = (Long) nodeInfoRow.get("WORKGROUP_ID");
                            categoryName = wkgIdNameMap.get(categoryId);
                            categoryType = "WORKGROUP";
                        }
                        statusRow = Log360DeviceManagementUtil.setDeviceStatusRow(nodeInfoRow, row, deviceDetailsRow,
                                categoryType, categoryId, categoryName, 5);
                    }
                    // Every row ends the same as in the branch above: operation 5, the current
                    // product sequence number, not inherited, disabled, and MS_SYNCED_STATUS 0.
                    statusRow.set("LAST_SYNC_OPERATION", 5);
                    statusRow.set("PRODUCT_SEQ_NUMBER", ProductUniqueSeqGenerator.getCurrentSeqNumber());
                    statusRow.set("IS_INHERITED", 0);
                    statusRow.set("DEVICE_STATUS", LogCollectionStatus.DISABLED.getStatus());
                    statusRow.set("MS_SYNCED_STATUS", 0);
                    statusDao.updateRow(statusRow);
                }
                DeviceManagementConstants.PERSISTENCE.update(statusDao);
                SyncScheduler.getInstance().startSchedulerNow();
            }
            status = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LOGGER.log(Level.INFO, "convertAllInheritedDevicesToLocal ends, status:" + status);
        return status;
    }

    /**
     * Deletes devices picked in the allocation table. Ids are either STATUS_IDs of failed
     * DeviceStatus rows, which getAllocatedDevices puts in Devices_DEVICE_ID for failed entries,
     * or host ids. The reply carries a STATUS object, or an error status when anything outside the
     * per-collector calls throws.
     */
    @Override
    public JSONObject deleteDevice(JSONObject params, ResourceBundle rb, Locale locale) {
        JSONObject retJson = new JSONObject();
        try {
            LOGGER.log(Level.INFO, "deleteDevice: deleting params:" + params);
            // A missing deviceIds key throws here and ends in the catch below; a missing
            // forceDeleteInheritedDevice flag reads as false.
            JSONArray deviceIdJArr = params.getJSONArray("deviceIds");
            boolean forceDeleteInheritedDevices = params.optBoolean("forceDeleteInheritedDevice");
            Long[] deviceIds = JSONUtil.toLongArray(deviceIdJArr);
            // If any id is a failed status id, only those status rows are deleted and the method
            // returns without contacting collectors. Any host ids in the same request are then not
            // sent.
            if (Log360DeviceManagementUtil.hasFailedDeviceStatusIds(deviceIds)) {
                boolean isSuccess = Log360DeviceManagementUtil.deleteFailedDeviceStatus(deviceIds);
                JSONObject status = new JSONObject();
                String msg = isSuccess ? "ela.deviceManagement.successfully_deleted_devices" : "ela.deviceManagement.unable_to_delete_devices";
                // ERROR_CODE is 0 on success and 0xffff (65535) on failure.
                status.put("ERROR_CODE", isSuccess ? 0x0000 : 0xffff);
                status.put("STATUS_MESSAGE", rb.getString(msg));
                retJson.put("STATUS", status);
                return retJson;
            }
            // Groups host ids by their collector. Ids with no collector go to DEVICES_WITH_NO_CID
            // and only appear in the final status.
            Map<String, Object> splitMap = HostDBHandler.splitDeviceIdsBasedOnCollector(deviceIds);
            Map<Long, JSONArray> cIdVsDeviceIds = (Map) splitMap.get("CID_VS_DEVICES");
            JSONArray absentIds = (JSONArray) splitMap.get("DEVICES_WITH_NO_CID");
            JSONObject cIdStatus = new JSONObject();
            if (cIdVsDeviceIds != null && !cIdVsDeviceIds.isEmpty()) {
                // Collectors are called in parallel, and each result is written into cIdStatus
                // under its collector id, so one collector failing does not stop the others.
                cIdVsDeviceIds.entrySet().parallelStream().forEach((entry) -> {
                    try {
                        JSONObject requestJson = new JSONObject();
                        requestJson.put("DEVICE_LIST", entry.getValue());
                        requestJson.put("IS_INHERITED_HOSTS", false);
                        requestJson.put("FORCE_DELETE_INHERITED_DEVICES",forceDeleteInheritedDevices);
                        requestJson.put("locale", locale.toString());
                        JSONObject responseJson = DistributedSystemServletHandler.managedServerPostRequest(entry.getKey(), "/syncDeviceToMS", "deleteDevice", requestJson);//No I18N
                        // Any STATUS_CODE other than the string 0, including a missing one, counts
                        // as failure.
                        if (!responseJson.optString("STATUS_CODE").equals("0")) {
                            String stCodeStr = responseJson.optString("STATUS_CODE");
                            // The code is read as hexadecimal: 1F03 becomes 0x1F03, which
                            // Long.decode turns into 7939. The matching BaseStatusCode is thrown
                            // and caught just below, which records a localized error for this
                            // collector.
                            stCodeStr = stCodeStr.startsWith("0x") ? stCodeStr : "0x" + stCodeStr;//No I18N
                            throw BaseStatusCode.getBaseStatusCode(Long.decode(stCodeStr));
                        } else {
                            JSONObject resp = responseJson.optJSONObject("response");
                            // A successful collector's response object is stored under its id.
                            cIdStatus.put(entry.getKey().toString(), resp);
                            LOGGER.log(Level.INFO, "deleteDevice: device deleted from collector:" + entry.getKey());
                        }
                    } catch (Exception ex1) {
                        LOGGER.log(Level.INFO, "deleteDevice: device delete failed for collector:" + entry.getKey());
                        com.calvodex.ads.fw.common.util.JSONUtil.safePut(cIdStatus, entry.getKey().toString(), CommonUtil.setErrorStatusMessage(ex1, true, locale));
                    }
                });
            } else {
                LOGGER.log(Level.INFO, "deleteDevice: devices not found");//No I18N
            }
            // Merges the per-collector results and the ids that had no collector into one status
            // object.
            retJson.put("STATUS", Log360DeviceManagementUtil.formStatusMessage(cIdStatus, absentIds, rb));//No I18N
        } catch (Exception bsc) {
            LOGGER.log(Level.INFO, "deleteDevice: device delete failed");
            com.calvodex.ads.fw.common.util.JSONUtil.safePut(retJson, "STATUS", CommonUtil.setErrorStatusMessage(bsc, true, locale));
        }
        return retJson;
    }

    /**
     * Deletes one inherited device, named by NAME and DOMAIN_NAME, from its collector and from
     * DeviceStatus. Returns true when every host row was deleted on its collector, or when no host
     * was found. Any false result starts the scheduler so the delete is retried later.
     */
    @Override
    public boolean deleteDevice(Properties deviceProperties) throws Exception {
        boolean status = true;
        DataObject statusDao = null;
        try {
            String deviceName, categoryName;
            deviceName = deviceProperties.getProperty("NAME");
            categoryName = deviceProperties.getProperty("DOMAIN_NAME");
            LOGGER.log(Level.INFO, "deleteDevice: device name:{0} | domain:{1}", new Object[] { deviceName, categoryName });
            // A missing name or domain returns false before anything is read. status is still true
            // at that point, so the finally block does not start the scheduler.
            if (deviceName == null || categoryName == null) {
                return false;
            }
            Long deviceId, categoryId = null;
            String categoryType = "DOMAIN";
            DataObject dao;
            // A DOMAIN_NAME of WorkGroup marks a workgroup device, looked up by name alone.
            // categoryId stays null until each host supplies its WORKGROUP_ID.
            if (categoryName.equalsIgnoreCase("WorkGroup")) {
                categoryType = "WORKGROUP";
                dao = HostDBHandler.getHostDetailsDO(Log360DeviceManagementUtil.getWorkgroupDeviceId(deviceName));
            } else {
                categoryId = DomainSyncHandler.getUniqueASDomainId(categoryName);
                dao = HostDBHandler.getDeviceDO(deviceName, categoryName);
            }
            if (!dao.isEmpty()) {
                // For workgroups this lookup runs with a null categoryId.
                statusDao = Log360DeviceManagementUtil.getDeviceStatusDO(deviceName, categoryId);
                Row row;
                for (Iterator<Row> iter = dao.getRows("Hosts"); iter.hasNext();) {
                    Row deviceRow = iter.next();
                    deviceId = (Long) deviceRow.get("HOST_ID");
                    Row nodeInfoRow = HostDBHandler.getNodeInfoRow(dao, (Long) deviceRow.get("NODE_INFO_ID"));
                    if ("WORKGROUP".equalsIgnoreCase(categoryType)) {
                        categoryId = (Long) nodeInfoRow.get("WORKGROUP_ID");
                        categoryName = WorkgroupHandler.getWorkgroupName(categoryId);
                    }
                    Criteria cri = new Criteria(Column.getColumn("DeviceStatus", "DEVICE_ID"), deviceId, 0);
                    Criteria cri2 = new Criteria(Column.getColumn("DeviceStatus", "NAME"), nodeInfoRow.get("NAME"), 0);
                    cri2 = cri2.and(new Criteria(Column.getColumn("DeviceStatus", "CATEGORY_ID"), categoryId, 0));
                    // Same match rule as elsewhere: DEVICE_ID, or NAME with CATEGORY_ID.
                    row = statusDao.getRow("DeviceStatus", cri.or(cri2));
                    if (row == null) {
                        // A host with no status row gets one built for operation 3, so the delete
                        // can be tracked and retried.
                        row = Log360DeviceManagementUtil.setDeviceStatusRow(nodeInfoRow, deviceRow, HostDBHandler.getHostDetailsRow(dao, deviceId),
                                categoryType, categoryId, categoryName, 3);
                        statusDao.addRow(row);
                    }
                    row.set("DEVICE_ID", deviceId);
                    row.set("DELETED", true);
                    row.set("LAST_SYNC_OPERATION", 3);
                    // When MS_SYNCED_STATUS is 3 or the row has no collector, the row is only
                    // saved as deleted and left to the scheduler, which the false status starts in
                    // finally.
                    if ((int) row.get("MS_SYNCED_STATUS") == 3 || row.get("CID") == null) {
                        status = false;
                        statusDao.updateRow(row);
                        DeviceManagementConstants.PERSISTENCE.update(statusDao);
                        continue;
                    }
                    // Marks the rows with 3 for operation 3 before the collector call. The catch
                    // below writes 2 for the same operation if anything throws, the same value the
                    // failure branch sets on MS_SYNCED_STATUS.
                    Log360DeviceManagementUtil.updateDeviceSyncStatus(statusDao, 3, 3);
                    JSONObject categoryDetails;
                    if (categoryType.equals("DOMAIN")) {
                        categoryDetails = DomainSyncHandler.getMSDomainDetails((Long) row.get("CID"), categoryId);
                    } else {
                        categoryDetails = WorkgroupHandler.getWorkgroupDetails(categoryId, (Long) row.get("CID"));
                    }
                    // The device list sent is built from the whole statusDao, not only from the
                    // current row.
                    JSONArray deviceDetails = Log360DeviceManagementUtil.getDeviceStatus(statusDao);
                    JSONObject requestJson = new JSONObject();
                    requestJson.put("CATEGORY_DETAILS", categoryDetails);
                    requestJson.put("CATEGORY_TYPE", categoryType);
                    requestJson.put("DEVICE_LIST", deviceDetails);
                    requestJson.put("IS_INHERITED_DEVICES", true);
                    JSONObject responseJson = DistributedSystemServletHandler.managedServerPostRequest((Long) row.get("CID"), "/syncDeviceToMS", "deleteDevice", requestJson);//No I18N
                    JSONObject resp = responseJson.optJSONObject("response");
                    // The reply is keyed by STATUS_ID. optLong gives 0 when that key is absent, so
                    // a response object without it counts as success; only a missing response
                    // object gives 0xffff.
                    long statusCode = resp != null ? resp.optLong(row.get("STATUS_ID").toString()) : 0xffff;
                    if (statusCode == 0) {
                        // On success the status row is removed from the database, so DeviceStatus
                        // no longer tracks the device.
                        DeviceManagementConstants.PERSISTENCE.delete(row);
                        LOGGER.log(Level.INFO, "deleteDevice: device deleted successfully");
                    } else {
                        // On failure the row stays as a deleted, failed, operation-3 entry with
                        // STATUS_CODE 0x1F03 (7939) and is saved for a retry.
                        row.set("MS_SYNCED_STATUS", 2);
                        row.set("LAST_SYNC_OPERATION", 3);
                        row.set("STATUS_CODE", 0x1F03);
                        row.set("DELETED", true);
                        status = false;
                        statusDao.updateRow(row);
                        DeviceManagementConstants.PERSISTENCE.update(statusDao);
                        LOGGER.log(Level.INFO, "deleteDevice: device delete failed");
                    }
                }
            } else {
                LOGGER.log(Level.INFO, "deleteDevice: device not found");
            }
        } catch (Exception ex) {
            status = false;
            String msg = ex.getMessage();
            LOGGER.log(Level.INFO, "deleteDevice: device delete failed, msg:" + msg);
            // These two messages end with a false result and no rethrow. Any other failure marks
            // the rows 2 for operation 3 and is rethrown, after finally starts the scheduler.
            if (!"Unknown inherited device, Device not Found in Eventlog analyzer".equalsIgnoreCase(msg)
                    && !"Unknown domain, Domain not Found in Eventlog analyzer".equalsIgnoreCase(msg)) {
                Log360DeviceManagementUtil.updateDeviceSyncStatus(statusDao, 2, 3);
                throw ex;
            }
        } finally {
            // Runs on every false result, whether from a skipped row, a collector failure or an
            // exception, but not after the early null return.
            if (!status) {
                SyncScheduler.getInstance().startScheduler();
            }
        }
        return status;
    }

    /**
     * Applies a status change of an inherited device to DeviceStatus and, when its row already
     * sits on a collector, straight to that collector. Same return rule as deleteDevice: a false
     * result starts the scheduler for a later sync.
     */
    @Override
    public boolean updateInheritedDevice(Properties deviceProperties) throws Exception {
        boolean retVal = true;
        DataObject statusDao = null;
        try {
            // The new status is derived from the properties first, before any lookup.
            int status = InheritedDeviceHandler.getInheritedHostStatus(deviceProperties);
            String deviceName, categoryName, sourceProduct;
            deviceName = deviceProperties.getProperty("NAME");
            categoryName = deviceProperties.getProperty("DOMAIN_NAME");
            sourceProduct = deviceProperties.getProperty("PRODUCT_SEQ_NUMBER");
            LOGGER.log(Level.INFO, "updateDevice: device name:{0} | domain:{1}", new Object[] { deviceName, categoryName });
            if (categoryName == null || deviceName == null) {
                return false;
            }
            Long deviceId, categoryId = null;
            String categoryType = "DOMAIN";
            DataObject dao;
            if (categoryName.equalsIgnoreCase("WorkGroup")) {
                // An unknown workgroup device is added as a new inherited host instead of updated.
                // true is returned, so the scheduler is not started.
                deviceId = Log360DeviceManagementUtil.getWorkgroupDeviceId(deviceName);
                if (deviceId == null) {
                    InheritedDeviceHandler.addInheritedHost(deviceProperties);
                    return true;
                }
                categoryType = "WORKGROUP";
                dao = HostDBHandler.getHostDetailsDO(deviceId);
            } else {
                categoryId = DomainSyncHandler.getUniqueASDomainId(categoryName);
                dao = HostDBHandler.getDeviceDO(deviceName, categoryName);
            }
            // A device with no host rows is only logged, and true is returned.
            if (!dao.isEmpty()) {
                statusDao = Log360DeviceManagementUtil.getDeviceStatusDO(deviceName, categoryId);
                Row row;
                for (Iterator<Row> iter = dao.getRows("Hosts"); iter.hasNext();) {
                    Row deviceRow = iter.next();
                    deviceId = (Long) deviceRow.get("HOST_ID");
                    Row nodeInfoRow = HostDBHandler.getNodeInfoRow(dao, (Long) deviceRow.get("NODE_INFO_ID"));
                    if ("WORKGROUP".equalsIgnoreCase(categoryType)) {
                        categoryId = (Long) nodeInfoRow.get("WORKGROUP_ID");
                        categoryName = WorkgroupHandler.getWorkgroupName(categoryId);
                    }
                    Criteria cri = new Criteria(Column.getColumn("DeviceStatus", "DEVICE_ID"), deviceId, 0);
                    Criteria cri2 = new Criteria(Column.getColumn("DeviceStatus", "NAME"), nodeInfoRow.get("NAME"), 0);
                    cri2 = cri2.and(new Criteria(Column.getColumn("DeviceStatus", "CATEGORY_ID"), categoryId, 0));
                    row = statusDao.getRow("DeviceStatus", cri.or(cri2));
                    if (row == null) {
                        row = Log360DeviceManagementUtil.setDeviceStatusRow(nodeInfoRow, deviceRow, HostDBHandler.getHostDetailsRow(dao, deviceId),
                                categoryType, categoryId, categoryName, 2);
                        statusDao.addRow(row);
                    }
                    row.set("DEVICE_ID", deviceId);
                    row.set("DEVICE_STATUS", status);
                    // The new status is written to the row before deciding whether to call the
                    // collector, so it is saved on both paths.
                    statusDao.updateRow(row);
                    int msSyncStatus = (int) row.get("MS_SYNCED_STATUS");
                    // MS_SYNCED_STATUS 3 or 0, or no collector, means the row is not on a
                    // collector yet. The change stays local, and the false result lets the
                    // scheduler carry it.
                    if (msSyncStatus == 3 || msSyncStatus == 0 || row.get("CID") == null) {
                        row.set("DEVICE_STATUS", status);
                        retVal = false;
                        LOGGER.log(Level.INFO, "updateDevice: device updated in device status table");
                    } else {
                        // Marks the rows with 3 for operation 2 before the call; the catch writes
                        // 2 if anything throws.
                        Log360DeviceManagementUtil.updateDeviceSyncStatus(statusDao, 3, 2);
                        JSONArray deviceDetails = Log360DeviceManagementUtil.getDeviceStatus(statusDao);
                        JSONObject requestJson = new JSONObject();
                        requestJson.put("DEVICE_LIST", deviceDetails);//No I18N
                        requestJson.put("DEVICE_STATUS", status);//No I18N
                        JSONObject remoteHostDetails = new JSONObject();
                        // Remote device counts are sent only for a non-null source product whose
                        // sequence number does not start with ELA; otherwise REMOTE_DEVICE_DETAILS
                        // is an empty object. The shape is {product: {categoryName: counts for
                        // this device, INHERITED_SERVER_DEVICE_COUNT,
                        // INHERITED_WKS_DEVICE_COUNT}}.
                        if (sourceProduct != null && !(sourceProduct.startsWith("ELA"))) {
                            Integer inheritedServerDeviceCount, inheritedWksDeviceCount;
                            inheritedServerDeviceCount = InheritedDeviceHandler.getEnabledInheritedHostCount(sourceProduct, true);
                            inheritedWksDeviceCount = InheritedDeviceHandler.getEnabledInheritedHostCount(sourceProduct, false);
                            JSONObject rhJson = Log360DeviceManagementUtil.getRemoteDeviceCount(sourceProduct, categoryName,
                                    new JSONArray().put(deviceName), inheritedServerDeviceCount, inheritedWksDeviceCount);
                            JSONObject dJson = new JSONObject();
                            dJson.put(categoryName, rhJson);
                            dJson.put("INHERITED_SERVER_DEVICE_COUNT", inheritedServerDeviceCount);
                            dJson.put("INHERITED_WKS_DEVICE_COUNT", inheritedWksDeviceCount);
                            remoteHostDetails.put(sourceProduct, dJson);
                        }
                        requestJson.put("REMOTE_DEVICE_DETAILS", remoteHostDetails); //No i18n
                        JSONObject responseJson = DistributedSystemServletHandler.managedServerPostRequest(
                                (Long) row.get("CID"), "/syncDeviceToMS", "updateDevice", requestJson);//No I18N
                        JSONObject resp = responseJson.optJSONObject("response");
                        // The status is read under STATUS_ID, then under STATUS_CODE, and defaults
                        // to 0 (success) if both are absent. A missing response object gives
                        // 0xffff.
                        long statusCode = resp != null ? resp.optLong(row.get("STATUS_ID").toString(), resp.optLong("STATUS_CODE")) : 0xffff;
                        // MS_SYNCED_STATUS becomes 1 on success and 2 on failure.
                        row.set("MS_SYNCED_STATUS", 1);
                        if (statusCode != 0) {
                            row.set("MS_SYNCED_STATUS", 2);
                            retVal = false;
                            LOGGER.log(Level.INFO, "updateDevice: device update failed in collector:" + row.get("CID"));
                        }
                        row.set("DEVICE_STATUS", status);
                        row.set("LAST_SYNC_OPERATION", 2);
                    }
                    // Each host's row is saved inside the loop, so earlier hosts stay saved if a
                    // later one throws.
                    statusDao.updateRow(row);
                    DeviceManagementConstants.PERSISTENCE.update(statusDao);
                }
            } else {
                LOGGER.log(Level.INFO, "updateDevice: device not found");
            }
        } catch (Exception ex) {
            retVal = false;
            String msg = ex.getMessage();
            LOGGER.log(Level.INFO, "updateDevice: failed, msg:" + msg);
            if (!"Unknown inherited device, Device not Found in Eventlog analyzer".equalsIgnoreCase(msg)
                    && !"Unknown domain, Domain not Found in Eventlog analyzer".equalsIgnoreCase(msg)) {
                Log360DeviceManagementUtil.updateDeviceSyncStatus(statusDao, 2, 2);
                throw ex;
            }
        } finally {
            if (!retVal) {
                SyncScheduler.getInstance().startScheduler();
            }
        }
        return retVal;
    }

    /**
     * Sends one DeviceStatus row again to its collector and returns that collector's reply with a
     * STATUS_MESSAGE added; response and retJson are the same object.
     */
    @Override
    public JSONObject retryAddDevice(Long statusId, Locale locale) {
        LOGGER.log(Level.INFO, "retryAddDevice: retrying adding device for statusId:" + statusId);
        JSONObject retJson;
        try {
            // A statusId without a row leads to an exception here or on the next lines, and the
            // catch returns a localized error instead.
            DataObject statusDO = Log360DeviceManagementUtil.getDeviceStatusDO(new Long[] { statusId });
            Row row = statusDO.getFirstRow("DeviceStatus");
            JSONArray jarr = new JSONArray();
            // Only this row's STATUS_ID is sent, with the row's own CID, category id and type.
            jarr.put(row.get("STATUS_ID"));
            JSONObject response = retJson = Log360DeviceManagementUtil.addDevicesInManagedServer((Long) row.get("CID"),
                    (Long) row.get("CATEGORY_ID"), jarr, (String) row.get("CATEGORY_TYPE"));
           
            // The reply holds per-row details keyed by STATUS_ID. If this id is missing, a generic
            // unable-to-add message is set.
            if(response.has(statusId.toString())) {
            	JSONObject details = response.getJSONObject(statusId.toString());
            	// Success is recognised by the success display-text key. Any other STATUS_MSG is
            	// itself used as the resource key for the message.
            	if(details.optString("STATUS_MSG").equalsIgnoreCase("ela.statuscode.displaytext.success")) {
            		retJson.put("STATUS_MESSAGE", row.get("NAME") + " " + ProductBundle.getInstance().getString(locale, "addHostForm.successfully")); // No I18N
            		LOGGER.log(Level.INFO, "retryAddDevice: device added successfully in collector:" + row.get("CID"));
            	} else {
            		retJson.put("STATUS_MESSAGE", ProductBundle.getInstance().getString(locale, details.optString("STATUS_MSG"))); // No I18N
            		LOGGER.log(Level.INFO, "retryAddDevice: device failed in collector:" + row.get("CID") + " | statusMsg:" + details.optString("STATUS_MSG"));            		
            	}            	
            } else {
            		retJson.put("STATUS_MESSAGE", ProductBundle.getInstance().getString(locale, "ela.statuscode.displaytext.unable_to_add_device")); // No I18N
                LOGGER.log(Level.INFO, "retryAddDevice: retrying adding device failed");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            retJson = CommonUtil.setErrorStatusMessage(ex, true, locale);
        }
        return retJson;
    }

    /**
     * Builds one page of the allocation table: hosts in the category (allocated and duplicate
     * entries) first, then DeviceStatus rows that have a collector but no host (failed or
     * allocating entries). On any exception the partial result is dropped and an object without
     * tableData or totalCount is returned.
     */
    @Override
    public JSONObject getAllocatedDevices(String categoryName, String categoryType, JSONObject searchQuery, JSONArray selStatusFilter,
            Locale locale, String deviceType, long startFrom, long limit) {
        LOGGER.log(Level.FINER, "getAllocatedDevicesDS: getting allocated devices for category:{0}", categoryName);
        JSONObject retJson = new JSONObject();
        JSONArray jarr = new JSONArray();
        try {
            int totalCount = 0;
            Map<Long, String> cIdNameMap = AdminServerUtil.getInstance().getCollectorIdToDisplayNameMap();
            ProductBundle bundle = ProductBundle.getInstance();
            List<String> filterList = JSONUtil.toList(selStatusFilter);
            // The filter values read are Duplicate, Allocated and Failed. Each group is shown when
            // its value is selected, or when the filter is empty.
            boolean showDuplicateDevices = filterList.isEmpty() || filterList.contains("Duplicate");
            /*
             * DO with ELANetworkNodeInfo, Hosts, HostDetails
             */
            boolean showAllocDevices = filterList.isEmpty() || filterList.contains("Allocated");
            if (showAllocDevices || showDuplicateDevices) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
                sql.addSelectColumns(DBUtil.getSelectColumnListWithAlias("ELANetworkNodeInfo", new String[] { "NODE_INFO_ID", "NAME", "DISPLAYNAME", "IPADDRESS", "FQDN", "DOMAIN_ID", "WORKGROUP_ID" }));
                sql.addSelectColumns(DBUtil.getSelectColumnListWithAlias("Hosts", new String[] { "HOST_ID", "HOST_IPADDRESS", "HOST_NAME", "DISPLAY_NAME", "DNS_NAME", "DNS_FULLNAME", "NODE_INFO_ID" }));
                sql.addSelectColumns(DBUtil.getSelectColumnListWithAlias("HostDetails", new String[] { "HOST_ID", "ISINHERITED", "SOURCE_PRODUCT", "LOG_COLLECTION_STATUS" }));
                Join join1 = new Join("ELANetworkNodeInfo", "Hosts", new String[] { "NODE_INFO_ID" }, new String[] { "NODE_INFO_ID" }, 2);// No I18N                        
                Join join2 = new Join("Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, 2);// No I18N
                sql.addJoin(join1);
                sql.addJoin(join2);
                // Category and optional device-type criteria are combined first.
                Criteria finalCri = Log360DeviceManagementUtil.getCategoryCriteria(categoryName, categoryType);
                if (deviceType != null) {
                    Criteria htCri = new Criteria(Column.getColumn("HostDetails", "TYPE"), deviceType, 0, false);
                    finalCri = finalCri != null ? finalCri.and(htCri) : htCri;
                }
                // How the filter criteria joins the rest depends on Allocated. With Allocated
                // selected it is OR-ed, which widens the result; without it, AND-ed, which narrows
                // it. When either side is null, the other is used alone. Example: filter
                // [Duplicate] gives finalCri AND filterCri.
                Criteria filterCri = Log360DeviceManagementUtil.getFilterCriteria(filterList, finalCri);
                finalCri = filterCri != null && finalCri != null ? (showAllocDevices ? finalCri.or(filterCri) : finalCri.and(filterCri))
                        : (finalCri != null ? finalCri : filterCri);
                Criteria searchCri = Log360DeviceManagementUtil.getSearchCriteria(searchQuery, true);
                // A search, when given, narrows whatever criteria result.
                finalCri = searchCri != null ? searchCri.and(finalCri) : finalCri;
                sql.setCriteria(finalCri);
                sql.addSortColumn(new SortColumn("ELANetworkNodeInfo", "DISPLAYNAME", true));
                // The count is taken before the page range is applied, so it covers all matching
                // hosts.
                totalCount = com.adventnet.sa.server.util.DBUtil.getTotalIntCount(sql);
                sql.setRange(new Range((int) startFrom, (int) limit));
                DataObject deviceDO = DeviceManagementConstants.PERSISTENCE.get(sql);
                if (!deviceDO.isEmpty()) {
                    Row statusRow;
                    Criteria cri2, deviceDetailsCri;
                    // Status rows and duplicate data are fetched in bulk for the page's hosts,
                    // then looked up in memory for each row.
                    Object[] deviceIds = DBUtil.getValuesFromDO(deviceDO, "Hosts", "HOST_ID");
                    DataObject statusDO = Log360DeviceManagementUtil.getDeviceStatusDOFromDeviceIds(deviceIds);
                    Map<Long, String> dupDeviceIdColNameMap = HostDBHandler.getDuplicateDevices(categoryName, categoryType, deviceDO, deviceType);
                    for (Iterator<Row> iter = deviceDO.getRows("ELANetworkNodeInfo"); iter.hasNext();) {
                        Row nodeInfoRow = iter.next();
                        JSONObject json = new JSONObject();
                        Long deviceId = Log360DeviceManagementUtil.getDeviceId(deviceDO, nodeInfoRow);
                        // Duplicates are dropped when not wanted, and totalCount is lowered for
                        // each one, so a page can hold fewer than limit rows.
                        if (!showDuplicateDevices && dupDeviceIdColNameMap.containsKey(deviceId)) {
                            totalCount--;
                            continue;
                        }
                        json.put("Devices_DEVICE_ID", deviceId);
                        json.put("Devices_DEVICE_NAME", nodeInfoRow.get("DISPLAYNAME"));
                        deviceDetailsCri = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceId, 0);
                        Row hostDetailsRow = deviceDO.getRow("HostDetails", deviceDetailsCri);
                        // Any non-zero ISINHERITED marks an inherited device, which gets the title
                        // and icon keys.
                        boolean isInherited = (int) hostDetailsRow.get("ISINHERITED") != 0;
                        json.put("Devices_IS_INHERITED", isInherited);
                        if (isInherited) {
                            json.put("Devices_INHERITED_DEVICE_TITLE", "ads.admin.device_allocation.synced_from_adap");//No I18N
                            json.put("Devices_INHERITED_DEVICE_ICON", "icn-allocate-plus");//No I18N
                        }
                        Integer logCollectionStatus = (Integer) hostDetailsRow.get("LOG_COLLECTION_STATUS");
                        boolean isDisabled = logCollectionStatus != null && logCollectionStatus == LogCollectionStatus.DISABLED.getStatus();
                        String status = "ela.statuscode.displaytext.allocated";
                        String severity = "info";                        
                        if (isDisabled) {
                            status = "ela.statuscode.displaytext.threat.status.disabled";
                            json.put("Devices_CLASS", "log360-lighter-text");
                        }
                        // Status text priority: a status row with STATUS_CODE 1 (allocating) wins,
                        // then the duplicate notice, then disabled, then allocated. Other non-zero
                        // codes leave the text unchanged.
                        boolean isStatusSet = false;
                        long collectorId = AdminServerUtil.getInstance().getCollectorID(deviceId);
                        cri2 = new Criteria(Column.getColumn("DeviceStatus", "DEVICE_ID"), deviceId, 0);
                        statusRow = statusDO.getRow("DeviceStatus", cri2);
                        if (statusRow != null && !(statusRow.get("STATUS_CODE").equals(0L))) {
                            long statusCode = (long) statusRow.get("STATUS_CODE");
                            if (statusCode == 1) {
                                status = bundle.getString(locale, "ela.statuscode.displaytext.allocating");
                                json.put("Devices_IS_ALLOCATING", true);
                                isStatusSet = true;
                            }
                            severity = "info";                           
                        }
                        // The duplicate text appends the map's value for this device to a
                        // localized prefix, with severity warning.
                        if (!isStatusSet && dupDeviceIdColNameMap.containsKey(deviceId)) {
                            status = bundle.getString(locale, "ela.host.duplicate.host_also_added_in") + " " + dupDeviceIdColNameMap.get(deviceId);
                            json.put("Devices_HAS_DUPLICATE", true);
                            severity = "warning";
                        }
                        json.put("Devices_SEVERITY", severity);
                        json.put("Devices_STATUS", bundle.getString(locale, status));
                        json.put("Devices_COMPONENT_ID", collectorId);
                        json.put("Devices_NAME", cIdNameMap.get(collectorId));
                        jarr.put(json);
                    }
                }
            }
            boolean showFailed = filterList.isEmpty() || filterList.contains("Failed");
            if (showFailed) {
                /*
                 * DO with DeviceStatus alone
                 */
                Criteria statusCri = new Criteria(Column.getColumn("DeviceStatus", "CID"), null, 1);
                // Failed group: DeviceStatus rows with a collector (CID not null) but no linked
                // host (DEVICE_ID null), narrowed by search and category when given.
                statusCri = statusCri.and(new Criteria(Column.getColumn("DeviceStatus", "DEVICE_ID"), null, 0));
                Criteria searchCri = Log360DeviceManagementUtil.getStatusSearchCriteria(searchQuery);
                statusCri = searchCri != null ? statusCri.and(searchCri) : statusCri;
                Criteria catCri = Log360DeviceManagementUtil.getStatusCategoryCriteria(categoryName, categoryType);
                statusCri = catCri != null ? statusCri.and(catCri) : statusCri;
                SelectQuery sql = new SelectQueryImpl(Table.getTable("DeviceStatus"));
                sql.addSelectColumn(Column.getColumn(null, "*"));
                sql.setCriteria(statusCri);
                sql.addSortColumn(new SortColumn("DeviceStatus", "NAME", true));
                // When the host group already filled part of the page, the failed rows start from
                // 1 and fill only the rest. Example: limit 25 with 10 host rows gives Range(1,
                // 15); with no host rows the caller's startFrom is used.
                startFrom = jarr.length() != 0 ? 1 : startFrom;
                sql.setRange(new Range((int) startFrom, (int) (limit - jarr.length())));
                DataObject dao = DeviceManagementConstants.PERSISTENCE.get(sql);
                // Only the failed rows fetched for this page are added to totalCount.
                totalCount = dao.size("DeviceStatus") <= 0 ? totalCount : totalCount + dao.size("DeviceStatus");
                // Nothing is appended once the host group filled the page; for example, 25 host
                // rows with limit 25 leave no room.
                if (jarr.length() < limit) {
                    for (Iterator<Row> iter = dao.getRows("DeviceStatus"); iter.hasNext();) {
                        Row row = iter.next();
                        Long statusId = (Long) row.get("STATUS_ID");
                        JSONObject json = new JSONObject();
                        long collectorId = (long) row.get("CID");
                        // Failed rows carry their STATUS_ID as the device id, which deleteDevice
                        // recognises as a failed status id.
                        json.put("Devices_DEVICE_ID", statusId);
                        json.put("Devices_DEVICE_NAME", row.get("NAME"));
                        json.put("Devices_COMPONENT_ID", collectorId);
                        json.put("Devices_NAME", cIdNameMap.get(collectorId));
                        long statusCode = (long) row.get("STATUS_CODE");
                        String statusText;
                        if (statusCode == 1) {
                            statusText = bundle.getString(locale, "ela.statuscode.displaytext.allocating");
                            json.put("Devices_IS_ALLOCATING", true);
                        } else {
                            // 0xffff (65535) maps to the generic unable-to-add text; other codes
                            // use their BaseStatusCode display key.
                            statusText = bundle.getString(locale, statusCode != 0xffff ? BaseStatusCode.getBaseStatusCode(statusCode).getDisplayTextKey()
                                    : "ela.statuscode.displaytext.unable_to_add_device");
                        }
                        json.put("Devices_STATUS", statusText);
                        // Severity is info only for code 1 (allocating); every other failed row is
                        // an error.
                        json.put("Devices_SEVERITY", statusCode != 0x1 ? "error" : "info");
                        boolean isInherited = (int) row.get("IS_INHERITED") != 0;
                        json.put("Devices_IS_INHERITED", isInherited);
                        if (isInherited) {
                            json.put("Devices_INHERITED_DEVICE_TITLE", "ads.admin.device_allocation.synced_from_adap");//No I18N
                            json.put("Devices_INHERITED_DEVICE_ICON", "icn-allocate-plus");//No I18N
                        }
                        jarr.put(json);
                    }
                }

            }
            retJson.put("tableData", jarr);//No I18N
            retJson.put("totalCount", totalCount);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retJson;
    }

    /**
     * Returns the predefined status filter values, followed by one entry for each distinct
     * non-zero STATUS_CODE found in DeviceStatus. Each entry holds the raw code as SERVER_VALUE
     * and its localized text as CLIENT_VALUE.
     */
    @Override
    public JSONArray getStatusFilterJSON(ProductBundle bundle, Locale locale) throws JSONException {
        JSONArray jarr = Log360DeviceManagementUtil.getPredefinedStatusValues(bundle, locale);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("DeviceStatus"));
        Column statusCol = Column.getColumn("DeviceStatus", "STATUS_CODE").distinct();
        statusCol.setColumnAlias("STATUS_CODE");
        sql.addSelectColumn(statusCol);
        sql.setCriteria(new Criteria(Column.getColumn("DeviceStatus", "STATUS_CODE"), 0, 1));
        RelationalAPI relApi = RelationalAPI.getInstance();
        // Connection and DataSet are closed by try-with-resources. A failure mid-read keeps the
        // entries already added.
        try (Connection con = relApi.getConnection(); DataSet ds = relApi.executeQuery(sql, con)) {
            while (ds.next()) {
                JSONObject json = new JSONObject();
                json.put("SERVER_VALUE", ds.getValue(1));
                // Column 1 is the distinct STATUS_CODE, cast to Long for the status-code lookup.
                json.put("CLIENT_VALUE", bundle.getString(locale, BaseStatusCode.getBaseStatusCode((Long) ds.getValue(1)).getDisplayTextKey()));
                jarr.put(json);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jarr;
    }

    /**
     * Asks one collector, or every collector when cId is null or -1, for its server details. The
     * reply is keyed by collector id, and a failing collector gets an error status under its key
     * instead of a response.
     */
    @Override
    public JSONObject getServerDetails(Long cId, String operation, Locale locale) {
        LOGGER.log(Level.INFO, "getServerDetails: getting details from collector:" + cId);
        JSONObject retJson = new JSONObject();
        String servlet = "/emberAPI/getManagedServerdetails";
        try {
            if (cId != null && !cId.equals(-1L)) {
                retJson.put(cId.toString(), DistributedSystemServletHandler.managedServerGetRequest(cId, servlet, operation, new JSONObject()));
            } else {
                Long[] cIdArr = DistributedSystemUtil.AdminServerUtil.getCollectorIDs();
                // Collectors are queried in parallel, and each writes its own key into retJson.
                Arrays.stream(cIdArr).parallel().forEach((collectorId) -> {
                    try {
                        JSONObject response = DistributedSystemServletHandler.managedServerGetRequest(collectorId, servlet, operation, new JSONObject());
                        retJson.put(collectorId.toString(), response);
                    }  catch (Exception ex1) {
                        LOGGER.log(Level.INFO, "getServerDetails: getting details from collector:" + cId);
                        com.calvodex.ads.fw.common.util.JSONUtil.safePut(retJson, collectorId.toString(), CommonUtil.setErrorStatusMessage(ex1, true, locale));
                    }
                });
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "getServerDetails: failed for collector:" + cId);
            // A failure outside the per-collector calls is stored under cId, or under -1 when cId
            // is null.
            com.calvodex.ads.fw.common.util.JSONUtil.safePut(retJson, cId != null ? cId.toString() : "-1", CommonUtil.setErrorStatusMessage(ex, true, locale));
        }
        return retJson;
    }

    /**
     * Lists the domains in ASCollectorDomainMapping once per DOMAIN_NAME. When several rows share
     * a name, the first row read supplies the id and naming context.
     */
    @Override
    public JSONArray getDomainNames() throws DataAccessException, JSONException {
        JSONArray retArr = new JSONArray();
        List<String> nameList = new ArrayList<>();
        DataObject dao = DeviceManagementConstants.PERSISTENCE.get("ASCollectorDomainMapping", (Criteria) null);
        if (!dao.isEmpty()) {
            for (Iterator<Row> iter = dao.getRows("ASCollectorDomainMapping"); iter.hasNext();) {
                Row row = iter.next();
                JSONObject json = new JSONObject();
                String domainName = (String) row.get("DOMAIN_NAME");
                // Duplicates are found by exact name through the list. The same name fills both
                // DOMAIN_NAME and DOMAIN_FLAT_NAME.
                if (!nameList.contains(domainName)) {
                    nameList.add(domainName);
                    json.put("DOMAIN_ID", row.get("SYNCED_DOMAIN_ID"));
                    json.put("DOMAIN_NAME", domainName);
                    json.put("DOMAIN_FLAT_NAME", domainName);
                    json.put("DEFAULT_NAMING_CONTEXT", row.get("DEFAULT_NAMING_CONTEXT"));
                    retArr.put(json);
                }
            }
        }
        return retArr;
    }
}
