/*
 * Pushes pending device changes from the DeviceStatus table to managed servers, but only when this
 * server is the admin server. run calls three handlers in order: add, convert-to-inherited, then
 * update/delete. Each handler loads matching DeviceStatus rows into one DataObject and groups them
 * per category type, first DOMAIN and then WORKGROUP, keyed by CID and then by category ID.
 * sendOperationsToMS posts one request per (CID, category) pair, and processResponse writes the
 * outcome back into that DataObject, which is persisted after each category type. The scheduler is
 * shut down only when every handler reports it found no rows.
 */
package com.calvodex.ela.server.distributed.device;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.handlers.workgroup.WorkgroupHandler;
import com.calvodex.ela.server.dbsync.device.InheritedDeviceHandler;
import com.calvodex.ela.server.dbsync.domain.DomainSyncHandler;
import com.calvodex.ela.server.distributed.DistributedSystemServletHandler;
import com.calvodex.ela.server.distributed.SyncScheduler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance keeps the four category caches below for as long as it lives. A reused instance
 * therefore serves details fetched in earlier runs, while a new one starts empty.
 */
public class DeviceManagementSynchronizer implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(DeviceManagementSynchronizer.class.getName());

    /**
     * Caches domain details by category ID alone. Whichever details are fetched first for an ID
     * are reused for every CID, including those filled by fillRemoteDeviceCountDetailsMap with a
     * null CID.
     */
    private final HashMap<Long, JSONObject> domainDetailsMap = new HashMap<>();
    /**
     * Filled by fillRemoteDeviceCountDetailsMap and read by sendOperationsToMS for "updateDevice"
     * requests. It must therefore be filled before those requests are built.
     */
    private final HashMap<Long, JSONObject> domainRemoteDeviceCountMap = new HashMap<>();
    /**
     * Workgroup counterpart of domainDetailsMap, filled from WorkgroupHandler and also keyed only
     * by category ID.
     */
    private final HashMap<Long, JSONObject> wkgDetailsMap = new HashMap<>();
    private final HashMap<Long, JSONObject> wkgRemoteDeviceCountMap = new HashMap<>();

    @Override
    public void run() {
        try {
            LOGGER.log(Level.INFO, "DeviceManagementSynchronizer::starting");
            boolean closeScheduler = true;
            // On a server that is not the admin server, no handler runs and closeScheduler stays
            // true, so the scheduler is closed straight away.
            if(ServerDetailsBean.getInstance().isAdminServer()) {
                closeScheduler = handleAddOperations();
                // The non-short-circuit & makes each handler run even after an earlier one
                // returned false. The scheduler closes only if all three return true, meaning none
                // of them found pending rows.
                closeScheduler = closeScheduler & handleConvertToInheritedDevices();
                closeScheduler = closeScheduler & handleUpdateAndDeleteOperations();
            }
            // A handler that hit a failure returns false, which keeps the scheduler alive so the
            // rows can be retried on a later run.
            if(closeScheduler) {
                LOGGER.log(Level.INFO, "DeviceManagementSynchronizer::closing scheduler");
                SyncScheduler.getInstance().cancelScheduledTask();
                SyncScheduler.getInstance().closeScheduler();
                LOGGER.log(Level.INFO, "DeviceManagementSynchronizer::scheduler closed");
            }
            LOGGER.log(Level.INFO, "DeviceManagementSynchronizer::ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends queued additions as "addDevice" requests paired with operation code 4. Returns true
     * only when the query finds no rows. A failure returns false after the util marks the rows as
     * failed.
     */
    private boolean handleAddOperations() throws DataAccessException {
        LOGGER.log(Level.INFO, "handleAddOperations::starts");
        boolean closeScheduler = false;
        DataObject dao = null;
        try {
            // The filter matches rows on MS_SYNCED_STATUS against {2, 0}, on LAST_SYNC_OPERATION
            // against 4, and on CID against null. The other two handlers differ only in the
            // LAST_SYNC_OPERATION value.
            Criteria cri = new Criteria(Column.getColumn("DeviceStatus", "MS_SYNCED_STATUS"), new Integer[]{2, 0}, 8);
            cri = cri.and(new Criteria(Column.getColumn("DeviceStatus", "LAST_SYNC_OPERATION"), 4, 0));
            cri = cri.and(new Criteria(Column.getColumn("DeviceStatus", "CID"), null, 1));
            dao = PersistenceDBUtil.getPersistence().get("DeviceStatus", cri);
            if (dao.size("DeviceStatus") > 0) {
                String[] categoryTypeArr = {"DOMAIN", "WORKGROUP"};
                for (String categoryType : categoryTypeArr) {
                    Criteria catTypeCri = new Criteria(Column.getColumn("DeviceStatus", "CATEGORY_TYPE"), categoryType, 0, false);
                    Map<Long, HashMap<Long, JSONArray>> operationDetails = new HashMap<>();
                    // Passes 3 for the category's rows before sending, the same value
                    // updateFailedSyncStatus later selects on. Rows that no response updates are
                    // therefore caught by that later step.
                    Log360DeviceManagementUtil.updateDeviceSyncStatus(dao, catTypeCri, 3, null);
                    Iterator<Row> iter = dao.getRows("DeviceStatus", catTypeCri);
                    while (iter.hasNext()) {
                        Row row = iter.next();
                        // Builds CID → category ID → device list. For example, rows (CID 1,
                        // category 7), (1, 7) and (1, 9) give {1: {7: [d1, d2], 9: [d3]}}, which
                        // means two requests.
                        Long categoryId = (Long) row.get("CATEGORY_ID");
                        Long cId = (Long) row.get("CID");
                        HashMap<Long, JSONArray> categoryDetails = operationDetails.get(cId);
                        if (categoryDetails == null) {
                            categoryDetails = new HashMap<Long, JSONArray>();
                        }
                        JSONArray deviceList = categoryDetails.get(categoryId);
                        if (deviceList == null) {
                            deviceList = new JSONArray();
                        }
                        deviceList.put(Log360DeviceManagementUtil.getDeviceStatus(row));
                        categoryDetails.put(categoryId, deviceList);
                        operationDetails.put(cId, categoryDetails);
                    }
                    // If a response throws here, the loop stops. The WORKGROUP pass is then
                    // skipped for this run, and control jumps to the catch blocks.
                    sendOperationsToMS(dao, categoryType, operationDetails, "addDevice", 4);
                    // Runs after sending, so rows still carrying the value 3 are the ones no
                    // response dealt with.
                    updateFailedSyncStatus(dao);
                    // Persists after each category type, so DOMAIN results are saved even if the
                    // WORKGROUP pass later fails.
                    PersistenceDBUtil.getPersistence().update(dao);
                }
            } else {
                closeScheduler = true;
            }
        } catch (BaseStatusCode bsc) {
            Log360DeviceManagementUtil.updateFailedDeviceSyncStatus(dao, bsc.getOrgStatusCode());
            bsc.printStackTrace();
        } catch (Exception ex) {
            Log360DeviceManagementUtil.updateFailedDeviceSyncStatus(dao, CommonUtil.getErrorCode(ex, true));
            ex.printStackTrace();
        } finally {
            if (dao != null) {
                PersistenceDBUtil.getPersistence().update(dao);
            }
        }
        LOGGER.log(Level.INFO, "handleAddOperations::ends: closeScheduler:"+closeScheduler);
        return closeScheduler;
    }

    /**
     * Handles queued updates and deletes in one pass over rows whose LAST_SYNC_OPERATION matches
     * {2, 3}. It sends updates before deletes for each category type and returns true only when no
     * rows are found.
     */
    private boolean handleUpdateAndDeleteOperations() throws DataAccessException {
        LOGGER.log(Level.INFO, "handleUpdateAndDeleteOperations::starts");
        boolean closeScheduler = false;
        DataObject dao = null;
        try {
            HashMap<Long, HashMap<Long, JSONArray>> updateOperations = new HashMap<>();
            HashMap<Long, HashMap<Long, JSONArray>> deleteOperations = new HashMap<>();
            HashMap<Long, HashMap<String, JSONArray>> tempRemoteDeviceMap = new HashMap<>();
            Criteria cri = new Criteria(Column.getColumn("DeviceStatus", "MS_SYNCED_STATUS"), new Integer[]{2, 0}, 8);
            cri = cri.and(new Criteria(Column.getColumn("DeviceStatus", "LAST_SYNC_OPERATION"), new Integer[]{2, 3}, 8));
            cri = cri.and(new Criteria(Column.getColumn("DeviceStatus", "CID"), null, 1));
            dao = PersistenceDBUtil.getPersistence().get("DeviceStatus", cri);
            if (!dao.isEmpty()) {
                String[] categoryTypeArr = {"DOMAIN", "WORKGROUP"};
                for (String categoryType : categoryTypeArr) {
                    // operations collected for one category type must not be resent for the next one
                    updateOperations.clear();
                    deleteOperations.clear();
                    tempRemoteDeviceMap.clear();
                    Criteria catTypeCri = new Criteria(Column.getColumn("DeviceStatus", "CATEGORY_TYPE"), categoryType, 0, false);
                    Log360DeviceManagementUtil.updateDeviceSyncStatus(dao, catTypeCri, 3, null);
                    Iterator<Row> iter = dao.getRows("DeviceStatus", catTypeCri);
                    while (iter.hasNext()) {
                        Row row = iter.next();
                        // Value 2 queues an update and value 3 queues a delete. Any other value is
                        // skipped and so is never sent.
                        int operation = (Integer) row.get("LAST_SYNC_OPERATION");
                        Long categoryId = (Long) row.get("CATEGORY_ID");
                        Long cId = (Long) row.get("CID");
                        JSONObject deviceDetails = Log360DeviceManagementUtil.getDeviceStatus(row);
                        if (operation == 2) {
                            HashMap<Long, JSONArray> map = updateOperations.get(cId);
                            if (map == null) {
                                map = new HashMap<>();
                                // A new CID entry starts with its first device already in place.
                                // An existing one appends to the category's array, or creates it.
                                map.put(categoryId, new JSONArray().put(deviceDetails));
                            } else {
                                JSONArray jarr = map.getOrDefault(categoryId, new JSONArray());
                                jarr.put(deviceDetails);
                                map.put(categoryId, jarr);
                            }
                            updateOperations.put(cId, map);
                            // Only updates feed tempRemoteDeviceMap, as category ID →
                            // PRODUCT_SEQ_NUMBER → device names. For example, two rows in category
                            // 7 with product "P1" named "a" and "b" give {7: {"P1": ["a", "b"]}}.
                            HashMap<String, JSONArray> map2 = tempRemoteDeviceMap.get(categoryId);
                            if (map2 == null) {
                                map2 = new HashMap<>();
                            }
                            JSONArray jarr = map2.getOrDefault(deviceDetails.optString("PRODUCT_SEQ_NUMBER"), new JSONArray());
                            jarr.put(deviceDetails.optString("NAME"));
                            map2.put(deviceDetails.optString("PRODUCT_SEQ_NUMBER"), jarr);
                            tempRemoteDeviceMap.put(categoryId, map2);
                        } else if (operation == 3) {
                            HashMap<Long, JSONArray> map = deleteOperations.get(cId);
                            if (map == null) {
                                map = new HashMap<>();
                                map.put(categoryId, new JSONArray().put(deviceDetails));
                            } else {
                                JSONArray jarr = map.getOrDefault(categoryId, new JSONArray());
                                jarr.put(deviceDetails);
                                map.put(categoryId, jarr);
                            }
                            deleteOperations.put(cId, map);
                        }
                    }
                    // Must run before the update requests are sent, because sendOperationsToMS
                    // reads the count maps it fills. Deletes do not use those maps.
                    fillRemoteDeviceCountDetailsMap(categoryType, tempRemoteDeviceMap);
                    sendOperationsToMS(dao, categoryType, updateOperations, "updateDevice", 2);
                    sendOperationsToMS(dao, categoryType, deleteOperations, "deleteDevice", 3);
                    updateFailedSyncStatus(dao);
                    PersistenceDBUtil.getPersistence().update(dao);
                }
            } else {
                closeScheduler = true;
            }
        } catch (BaseStatusCode bsc) {
            Log360DeviceManagementUtil.updateFailedDeviceSyncStatus(dao, bsc.getOrgStatusCode());
            bsc.printStackTrace();
        } catch (Exception ex) {
            Log360DeviceManagementUtil.updateFailedDeviceSyncStatus(dao, CommonUtil.getErrorCode(ex, true));
            ex.printStackTrace();
        } finally {
            if (dao != null) {
                PersistenceDBUtil.getPersistence().update(dao);
            }
        }
        LOGGER.log(Level.INFO, "handleUpdateAndDeleteOperations::ends: closeScheduler:"+closeScheduler);
        return closeScheduler;
    }

    /**
     * Sends rows with LAST_SYNC_OPERATION 5 as "convertToInheritedDevice" requests. The grouping,
     * failure handling and return value follow handleAddOperations.
     */
    private boolean handleConvertToInheritedDevices() throws DataAccessException {
        LOGGER.log(Level.INFO, "handleConvertToInheritedDevices::starts");
        boolean closeScheduler = false;
        DataObject dao = null;
        try {
            Criteria cri = new Criteria(Column.getColumn("DeviceStatus", "MS_SYNCED_STATUS"), new Integer[]{2, 0}, 8);
            cri = cri.and(new Criteria(Column.getColumn("DeviceStatus", "LAST_SYNC_OPERATION"), 5, 0));
            cri = cri.and(new Criteria(Column.getColumn("DeviceStatus", "CID"), null, 1));
            dao = PersistenceDBUtil.getPersistence().get("DeviceStatus", cri);
            if (dao.size("DeviceStatus") > 0) {
                String[] categoryTypeArr = {"DOMAIN", "WORKGROUP"};
                for (String categoryType : categoryTypeArr) {
                    Criteria catTypeCri = new Criteria(Column.getColumn("DeviceStatus", "CATEGORY_TYPE"), categoryType, 0, false);
                    Log360DeviceManagementUtil.updateDeviceSyncStatus(dao, catTypeCri, 3, null);
                    Map<Long, HashMap<Long, JSONArray>> operationDetails = new HashMap<>(); //CID -> (CATEGORY_ID -> DEVICE_LIST)
                    Iterator<Row> iter = dao.getRows("DeviceStatus", catTypeCri);
                    while (iter.hasNext()) {
                        Row row = iter.next();
                        Long categoryId = (Long) row.get("CATEGORY_ID");
                        Long cId = (Long) row.get("CID");
                        // computeIfAbsent already stores the new inner map and array, so the two
                        // put calls below only write back the same objects.
                        HashMap<Long, JSONArray> categoryDetails = operationDetails.computeIfAbsent(cId, k -> new HashMap<>());
                        JSONArray deviceList = categoryDetails.computeIfAbsent(categoryId, k -> new JSONArray());
                        deviceList.put(Log360DeviceManagementUtil.getDeviceStatus(row));
                        categoryDetails.put(categoryId, deviceList);
                        operationDetails.put(cId, categoryDetails);
                    }
                    sendOperationsToMS(dao, categoryType, operationDetails, "convertToInheritedDevice", 5);
                    updateFailedSyncStatus(dao);
                    PersistenceDBUtil.getPersistence().update(dao);
                }
            } else {
                closeScheduler = true;
            }
        } catch (BaseStatusCode bsc) {
            Log360DeviceManagementUtil.updateFailedDeviceSyncStatus(dao, bsc.getOrgStatusCode());
            bsc.printStackTrace();
        } catch (Exception ex) {
            Log360DeviceManagementUtil.updateFailedDeviceSyncStatus(dao, CommonUtil.getErrorCode(ex, true));
            ex.printStackTrace();
        } finally {
            if (dao != null) {
                PersistenceDBUtil.getPersistence().update(dao);
            }
        }
        LOGGER.log(Level.INFO, "handleConvertToInheritedDevices::ends: closeScheduler:"+closeScheduler);
        return closeScheduler;
    }

    /**
     * Issues one POST per (CID, category ID) pair and processes each response before the next
     * request. A thrown status error stops the remaining pairs. Returns at once for a null or
     * empty map.
     */
    private void sendOperationsToMS(DataObject dao, String categoryType, Map<Long, HashMap<Long, JSONArray>> operationDetails, String operationStr, int operation) throws Exception {
        LOGGER.log(Level.INFO, "sendOperationsToMS::starts: operationStr:"+operationStr+" | operation:"+operation);
        if(operationDetails == null || operationDetails.isEmpty()) {
            LOGGER.log(Level.INFO, "sendOperationsToMS::no operation to send, returning");
            return;
        }
        for (Map.Entry<Long, HashMap<Long, JSONArray>> entity : operationDetails.entrySet()) {
            Long cId = entity.getKey();
            HashMap<Long, JSONArray> domainDeviceListMap = entity.getValue();
            for (Map.Entry<Long, JSONArray> entity2 : domainDeviceListMap.entrySet()) {
                Long categoryId = entity2.getKey();
                JSONArray deviceDetails = entity2.getValue();
                JSONObject categoryDetails;
                // Any categoryType other than "DOMAIN", matched case-insensitively, is treated as
                // a workgroup. Details are fetched only on a cache miss.
                if ("DOMAIN".equalsIgnoreCase(categoryType)) { //No I18N
                    categoryDetails = domainDetailsMap.get(categoryId);
                    if(categoryDetails == null) {
                        categoryDetails = DomainSyncHandler.getMSDomainDetails(cId, categoryId);
                        domainDetailsMap.put(categoryId, categoryDetails);
                    }
                } else {
                    categoryDetails = wkgDetailsMap.get(categoryId);
                    if(categoryDetails == null) {
                        categoryDetails = WorkgroupHandler.getWorkgroupDetails(categoryId, cId);
                        wkgDetailsMap.put(categoryId, categoryDetails);
                    }
                }
                JSONObject requestJson = new JSONObject();
                // Only update requests carry REMOTE_DEVICE_DETAILS. The value may be absent if
                // fillRemoteDeviceCountDetailsMap did not fill that category or failed partway.
                if ("updateDevice".equalsIgnoreCase(operationStr)) { //No I18N
                    requestJson.put("REMOTE_DEVICE_DETAILS", "DOMAIN".equalsIgnoreCase(categoryType) ? domainRemoteDeviceCountMap.get(categoryId) : wkgRemoteDeviceCountMap.get(categoryId));
                }
                requestJson.put("CATEGORY_TYPE", categoryType); //No I18N
                requestJson.put("CATEGORY_DETAILS", categoryDetails); //No I18N
                requestJson.put("DEVICE_LIST", deviceDetails); //No I18N
                LOGGER.log(Level.INFO, "sendOperationsToMS::sending operations to cId:"+ cId+" | operation:"+operation+" | categoryType:"+categoryType);
                // The request body holds CATEGORY_TYPE, CATEGORY_DETAILS and DEVICE_LIST, and the
                // operation name travels alongside it.
                JSONObject responseJson = DistributedSystemServletHandler.managedServerPostRequest(cId, "/syncDeviceToMS", operationStr, requestJson); //No I18N
                processResponse(cId, dao, responseJson, operation);
            }
        }
        LOGGER.log(Level.INFO, "sendOperationsToMS::ends: operationStr:"+operationStr+" | operation:"+operation);
    }

    /**
     * Checks the managed server's STATUS_CODE and, on success, passes the device results to the
     * util. Any failure is thrown as a BaseStatusCode.
     */
    private void processResponse(Long cId, DataObject dao, JSONObject responseJson, int operation) throws JSONException, DataAccessException, BaseStatusCode {
        LOGGER.log(Level.INFO, "processResponse::starts: cId:"+cId+" | operation:"+operation);
        // A null response is ignored rather than treated as an error. Its rows keep the value set
        // before sending, and updateFailedSyncStatus reverts them afterwards.
        if(responseJson == null) {
            LOGGER.log(Level.INFO, "processResponse::response is empty");
            return;
        }
        // A response with no STATUS_CODE at all is reported with status 65535.
        if (!responseJson.has("STATUS_CODE")) {
            throw BaseStatusCode.getBaseStatusCode(65535);
        } else if (!responseJson.optString("STATUS_CODE", null).equalsIgnoreCase("0")) {
            // Any code other than "0" is read as unsigned hexadecimal. For example, "1A" is parsed
            // to 26 and thrown as that status.
            throw BaseStatusCode.getBaseStatusCode(Long.valueOf(Long.parseUnsignedLong(responseJson.optString("STATUS_CODE", null), 16)));
        }
        JSONObject resp = responseJson.getJSONObject("response");
        // The device results may be nested under DEVICE_SYNC_RESPONSE. If that key is absent, the
        // whole response object is used.
        JSONObject deviceResponse = resp.has("DEVICE_SYNC_RESPONSE") ? resp.getJSONObject("DEVICE_SYNC_RESPONSE") : resp;
        Log360DeviceManagementUtil.updateDeviceStatus(cId, dao, deviceResponse, operation);
        LOGGER.log(Level.INFO, "processResponse::ends: cId:"+cId+" | operation:"+operation);
    }

    /**
     * Resets every row still at MS_SYNCED_STATUS 3 to 2. Because the handler's query includes 2,
     * these rows are selected again on the next run.
     */
    private void updateFailedSyncStatus(DataObject dao) throws DataAccessException {
        LOGGER.log(Level.INFO, "updateFailedSyncStatus::starts");
        Criteria cri = new Criteria(Column.getColumn("DeviceStatus", "MS_SYNCED_STATUS"), 3, 0);
        Iterator<Row> iter = dao.getRows("DeviceStatus", cri);
        while (iter.hasNext()) {
            Row row = iter.next();
            row.set("MS_SYNCED_STATUS", 2);
            if ((long) row.get("STATUS_CODE") == 1) { //No I18N
                row.set("STATUS_CODE", 1);
            }
            dao.updateRow(row);
        }
        LOGGER.log(Level.INFO, "updateFailedSyncStatus::ends");
    }

    /**
     * For each updated category, builds a JSON object keyed by product sequence number. Each entry
     * holds the util's remote-device count under the category name, plus the enabled inherited
     * server and workstation counts for that product.
     */
    private void fillRemoteDeviceCountDetailsMap(String categoryType, HashMap<Long, HashMap<String, JSONArray>> tempRemoteDeviceMap) {
        LOGGER.log(Level.INFO, "fillRemoteDeviceCountDetailsMap::starts");
        try{
            if (tempRemoteDeviceMap == null || tempRemoteDeviceMap.isEmpty()) {
                LOGGER.log(Level.INFO, "fillRemoteDeviceCountDetailsMap::tempRemoteDeviceMap is empty, returning");
                return;
            }
            for (Map.Entry<Long, HashMap<String, JSONArray>> entry1 : tempRemoteDeviceMap.entrySet()) {
                Long categoryId = entry1.getKey();
                HashMap<String, JSONArray> map = entry1.getValue();
                // Workgroups all share the literal name "WorkGroup", while domains use their
                // DOMAIN_NAME.
                String categoryName = "WorkGroup";
                if ("DOMAIN".equalsIgnoreCase(categoryType)) {
                    JSONObject domainDetails = domainDetailsMap.get(categoryId);
                    if(domainDetails == null) {
                        // Fetches with a null CID. Because the result is cached,
                        // sendOperationsToMS then reuses these details rather than fetching them
                        // with the row's CID.
                        domainDetails = DomainSyncHandler.getMSDomainDetails(null, categoryId);
                        domainDetailsMap.put(categoryId, domainDetails);
                    }
                    categoryName = domainDetails.optString("DOMAIN_NAME");
                }
                JSONObject productRemoteDeviceJson = new JSONObject();
                for (Map.Entry<String, JSONArray> entry2 : map.entrySet()) {
                    String productSeq = entry2.getKey();
                    JSONArray deviceNames = entry2.getValue();
                    // The boolean selects server (true) or workstation (false) counts for the
                    // product.
                    Integer inheritedServerDeviceCount = InheritedDeviceHandler.getEnabledInheritedHostCount(productSeq, true);
                    Integer inheritedWksDeviceCount = InheritedDeviceHandler.getEnabledInheritedHostCount(productSeq, false);
                    JSONObject result = Log360DeviceManagementUtil.getRemoteDeviceCount(productSeq, categoryName, deviceNames, inheritedServerDeviceCount, inheritedWksDeviceCount);
                    JSONObject dJson = productRemoteDeviceJson.optJSONObject(productSeq);
                    if (dJson == null) {
                        dJson = new JSONObject();
                    }
                    dJson.put(categoryName, result);
                    dJson.put("INHERITED_SERVER_DEVICE_COUNT", inheritedServerDeviceCount);
                    dJson.put("INHERITED_WKS_DEVICE_COUNT", inheritedWksDeviceCount);
                    productRemoteDeviceJson.put(productSeq, dJson);
                }
                // Replaces any earlier entry for the category, so every run sends counts computed
                // from that run's rows only.
                if ("DOMAIN".equalsIgnoreCase(categoryType)) {
                    domainRemoteDeviceCountMap.put(categoryId, productRemoteDeviceJson);
                } else {
                    wkgRemoteDeviceCountMap.put(categoryId, productRemoteDeviceJson);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LOGGER.log(Level.INFO, "fillRemoteDeviceCountDetailsMap::ends");
    }
}
