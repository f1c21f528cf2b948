/*
 * Implements DeviceManagementInterface by working directly on local host tables, discovery data
 * and the device API adapter. addDevices and addDevice turn discovered or synced hosts into
 * LOGSOURCE_INFO JSON and pass it to DeviceAPIClientAdapter.addNewDevices. The conversion and
 * update methods edit HostDetails columns (ISINHERITED, SOURCE_PRODUCT, LOG_COLLECTION_STATUS) and
 * notify LCUpdateRequestManager so log collectors pick up the change. getAllocatedDevices pages
 * through a joined host query for display. The only shared state is the static logger, so calls
 * need no particular order.
 */
package com.calvodex.ela.server.distributed.device;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.handlers.domain.DomainHandler;
import com.calvodex.ela.server.common.handlers.workgroup.WorkgroupHandler;
import com.calvodex.ela.server.common.util.ServerUtil;
import com.calvodex.ela.server.dbsync.device.InheritedDeviceHandler;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.logcollection.logcollector.request.LCUpdateRequestManager;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private, so it is reached only through DeviceManagementInterface from code in this
 * package.
 */
class DeviceManagementSA implements DeviceManagementInterface {

    private static final Logger LOGGER = Logger.getLogger(DeviceManagementSA.class.getName());

    /**
     * Adds the selected discovered hosts of one domain or workgroup in a single adapter call. It
     * never throws: any failure is turned into a localized error status JSON.
     */
    @Override
    public JSONObject addDevices(String categoryType, Long categoryId, String categoryName, String[] idList, Integer deviceSourceId, Long cId, Locale locale) {
        LOGGER.log(Level.INFO, "addDevicesInSA: adding device for category type:" + categoryType + " | categoryId:" + categoryId + " | categoryName:" + categoryName);
        JSONObject retJson;
        try {
            DataObject dao;
            boolean isWkg = false;
            String tableName;
            // Only "DOMAIN", in any case, selects the domain path; every other value is treated as
            // a workgroup. A null categoryType throws NullPointerException here, which the catch
            // turns into an error status.
            if (categoryType.equalsIgnoreCase("DOMAIN")) {
                dao = DomainHandler.getDomainDiscoveredDevicesDO(idList, categoryId);
                tableName = "ELADomainComputerDetails";
            } else {
                dao = WorkgroupHandler.getWkgDiscoveredHostsDO(idList, categoryId, null);
                tableName = "ELAWorkgroupComputerDetails";
                isWkg = true;
            }
            JSONArray deviceArr = new JSONArray();
            // Rows are read from the table that matches the chosen branch. Workgroup hosts are
            // identified by IPADDRESS and domain hosts by OBJECT_GUID, so each entry carries only
            // one of the two.
            Iterator<Row> iter = dao.getRows(tableName);
            while (iter.hasNext()) {
                Row row = iter.next();
                JSONObject details = new JSONObject();
                details.put("NAME", row.get("NAME"));
                if (isWkg) {
                    details.put("IPADDRESS", row.get("IPADDRESS"));
                } else {
                    details.put("OBJECT_GUID", row.get("OBJECT_GUID"));
                }

                deviceArr.put(details);
            }
            LOGGER.log(Level.INFO, "addDevicesInSA::devices:" + deviceArr);
            ResponseBuilder response = new ResponseBuilder();
            JSONObject json = new JSONObject();
            json.put("LOGSOURCE_INFO", deviceArr);
            json.put("USE_PERSISTENCELITE", false);
            json.put("DEVICE_SOURCE_ID", deviceSourceId);
            // Exactly one of WORKGROUP_ID or DOMAIN_ID is sent, mirroring the identifier chosen
            // per row above.
            if (isWkg) {
                json.put("WORKGROUP_ID", categoryId);
            } else {
                json.put("DOMAIN_ID", categoryId);
            }
            // The default admin user ID is passed to the adapter together with the collected hosts
            // and the Windows category.
            DeviceAPIClientAdapter.addNewDevices(json, response, DeviceCategory.WINDOWS, Long.valueOf(TechnicianUtil.getDefaultAdminUserID()));
            LOGGER.log(Level.INFO, "addDevicesInSA::response:" + response.getResponse());
            // The raw adapter response is converted into a localized status message for the
            // caller.
            retJson = Log360DeviceManagementUtil.formStatusMessage(response.getResponseJson(), locale);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "addDevicesInSA: unable to add device");
            ex.printStackTrace();
            retJson = CommonUtil.setErrorStatusMessage(ex, false, locale);
        }
        return retJson;
    }

    /**
     * Adds one synced device. A null domainID selects the workgroup path. First a status update
     * with code 1 is sent through the device-management util, and its boolean result, held in
     * flag, is passed to the workgroup handler and sent as USE_PERSISTENCELITE. If the add then
     * fails, the finally block sends code 3 to undo it.
     */
    @Override
    public boolean addDevice(String name, String dnsName, Long domainID, String seqNumber, String os, int deviceStatus, boolean isInherited, int deviceSourceId, Properties params) throws Exception {
        boolean flag = false;
        boolean status = false;
        try {
            flag = Log360DeviceManagementUtil.updateDeviceStatusInLog360(1, name, dnsName, domainID, params.getProperty("DOMAIN_NAME"), "DOMAIN");
            if (domainID == null) {
                LOGGER.log(Level.INFO, "Identified as workgroup server");
                status = WorkgroupHandler.addWorkgroupServer(params, name, seqNumber, isInherited, flag);
            } else {
                JSONObject deviceDetails = new JSONObject();
                deviceDetails.put("NAME", InetAddressHandler.getNameFromFQDN(name)); //Converting to only name without domain name. this for log collector to identify with only name.
                deviceDetails.put("FQDN", dnsName);
                deviceDetails.put("DOMAIN_ID", domainID);
                deviceDetails.put("OS", os);
                // The same optional GUID is added both to the per-device entry and to the request
                // properties.
                if (params.getProperty("OBJECT_GUID") != null) { //OBJECT_GUID may be absent
                    deviceDetails.put("OBJECT_GUID", params.getProperty("OBJECT_GUID"));
                }
                JSONArray array = new JSONArray().put(deviceDetails);
                JSONObject properties = new JSONObject();
                properties.put("SOURCE_PRODUCT", seqNumber);
                properties.put("IS_SYNCEDDEVICE", isInherited);
                properties.put("DEVICE_SOURCE_ID", 7);
                properties.put("LOGSOURCE_INFO", array);
                properties.put("USE_PERSISTENCELITE", flag);
                // deviceStatus is sent as the initial STATUS of the new device.
                properties.put("STATUS", deviceStatus);
                if (params.getProperty("OBJECT_GUID") != null) {
                    properties.put("OBJECT_GUID", params.getProperty("OBJECT_GUID"));
                }
                ResponseBuilder response = new ResponseBuilder();
                status = DeviceAPIClientAdapter.addNewDevices(properties, response, DeviceCategory.WINDOWS);
                LOGGER.log(Level.SEVERE, "status:" + status + " | response:" + response.getResponse());
            }
        } catch (Exception ex) {
            // Exceptions are swallowed and status stays false. As a result, the finally block
            // still performs the rollback whenever flag was set.
            ex.printStackTrace();
        } finally {
            // Example: the code-1 update returns true but addNewDevices throws, so the code-3
            // update runs. Its result only replaces flag for logging; the method still returns
            // false.
            if (flag && !status) { //if the device could not be added, revert the status set in log360
                LOGGER.log(Level.SEVERE, "addDevice::failed to add inherited device, removing status from log360");
                flag = Log360DeviceManagementUtil.updateDeviceStatusInLog360(3, name, dnsName, domainID, params.getProperty("DOMAIN_NAME"), "DOMAIN");
                LOGGER.log(Level.SEVERE, "addDevice::removing status from log360, status:" + flag);
            }
        }
        return status;
    }

    /**
     * While updating host database, this API either convert inherited device to
     * local or to specific log collection status
     *
     * @throws DataAccessException
     */
    @Override
    public boolean convertDeviceToLocalOrInherited(DataObject dao, String sourceProduct, Long syncedDomainId, String domainName, int isInherited, Integer status)
            throws DataAccessException {
        // Only the first HostDetails row of dao is changed, and the change is saved through
        // ITSFDBUtil.updateDataObject.
        boolean retVal = false;
        Row row = dao.getFirstRow("HostDetails");
        // Converting to local (isInherited == 0) is allowed for any device type. Making a device
        // inherited requires TYPE to match the Windows category name, ignoring case. A null row
        // falls to the else branch and is logged as null.
        if ((row != null) && ((DeviceCategory.WINDOWS.getCategoryName().equalsIgnoreCase(row.get("TYPE").toString())) || isInherited == 0)) {
            row.set("SOURCE_PRODUCT", sourceProduct);
            // A null status leaves LOG_COLLECTION_STATUS untouched and sends no collector
            // notification.
            if (status != null) {
                row.set("LOG_COLLECTION_STATUS", status);
                try {
                    LCUpdateRequestManager.getInstance().handleUpdateRequest((Long) row.get("HOST_ID"), LCModifiedOperation.UPDATE, LCModifiedCategory.DEVICE);
                } catch (Exception e) {
                    LOGGER.info("Exception occurred while in LCUpdateRequestManager.getInstance() - " + e);
                }
            }
            row.set("ISINHERITED", isInherited);
            dao.updateRow(row);
            // A single flag is passed that is true when this server is not a managed server.
            ITSFDBUtil.updateDataObject(dao, new boolean[]{!DistributedSystemProperties.getInstance().isManagedServer()});
            retVal = true;
        } else {
            LOGGER.log(Level.INFO, "Non windows device cannot be converted to inherited device. {0}", row);
        }
        return retVal;
    }

    @Override
    public boolean convertAllInheritedDevicesToLocal(boolean disableDevices) {
        boolean status = false;

        LOGGER.log(Level.INFO, "convertAllInheritedDevicesToLocal starts");
        try {
            Criteria cri = new Criteria(Column.getColumn("HostDetails", "ISINHERITED"), 1, 0);
            // The rows are fetched first to test for emptiness and to list host IDs for
            // notifications. The write itself is one bulk UpdateQuery that uses the same criteria.
            DataObject dataObject = PersistenceDBUtil.getPersistence().get("HostDetails", cri);
            if (!dataObject.isEmpty()) {
                UpdateQuery updateQuery = new UpdateQueryImpl("HostDetails");
                updateQuery.setUpdateColumn("ISINHERITED", 0);
                updateQuery.setUpdateColumn("SOURCE_PRODUCT", ProductUniqueSeqGenerator.getCurrentSeqNumber());
                if (disableDevices) {
                    LOGGER.log(Level.INFO, "Disabling {0} inherited devices", dataObject.size("HostDetails"));
                    Iterator iterator = dataObject.getRows("HostDetails");
                    // Notifications are sent before the bulk update runs. If one throws, the
                    // update is skipped and the method returns false.
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        LCUpdateRequestManager.getInstance().handleUpdateRequest((Long) row.get("HOST_ID"), LCModifiedOperation.UPDATE, LCModifiedCategory.DEVICE);
                    }
                    updateQuery.setUpdateColumn("LOG_COLLECTION_STATUS", LogCollectionStatus.DISABLED.getStatus());
                }
                updateQuery.setCriteria(cri);
                // The read goes through getPersistence while the write goes through
                // getPersistenceLite.
                PersistenceDBUtil.getPersistenceLite().update(updateQuery);
                status = true;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception occurred while converting devices to local - {0}", ex);
        }
        LOGGER.log(Level.INFO, "convertAllInheritedDevicesToLocal ends, status:" + status);
        return status;
    }

    @Override
    public JSONObject deleteDevice(JSONObject params, ResourceBundle rb, Locale locale) throws Exception {
        JSONObject retJson = new JSONObject();
        try {
            JSONArray deviceIdJArr = params.getJSONArray("deviceIds");
            LOGGER.log(Level.INFO, "deleteDevice: deleting devicesId:" + deviceIdJArr);
            Long[] deviceIds = JSONUtil.toLongArray(deviceIdJArr);
            JSONObject status = MSDeviceManagementHandler.deleteDevices(deviceIds, params.optBoolean("forceDeleteInheritedDevice"), locale);
            retJson.put("STATUS", status);
            LOGGER.log(Level.INFO, "deleteDevice: device delete status:" + status);
        } catch (BaseStatusCode bsc) {
            LOGGER.log(Level.INFO, "deleteDevice: device delete failed");
            retJson = CommonUtil.setErrorStatusMessage(bsc, true, locale);
        }
        return retJson;
    }

    @Override
    public boolean deleteDevice(Properties deviceProperties) throws Exception {

        boolean result = false;
        String deviceName = deviceProperties.getProperty("NAME");
        String categoryName = deviceProperties.getProperty("DOMAIN_NAME");
        String sourceProduct = deviceProperties.getProperty("PRODUCT_SEQ_NUMBER");
        LOGGER.log(Level.INFO, "deleteDevice::deviceName:" + deviceName + ", domain:" + categoryName);

        if ((deviceName != null) && (categoryName != null)) {
            // A DOMAIN_NAME of "WorkGroup", in any case, marks a workgroup server; every other
            // name is handled as a domain device.
            if (categoryName.equalsIgnoreCase("WorkGroup")) {
                result = WorkgroupHandler.deleteWorkgroupServer(deviceProperties);
            } else {
                result = HostDBHandler.deleteSyncedDevice(deviceProperties);
            }
        } else {
            LOGGER.log(Level.FINE, "Missing Device info - {0}", deviceProperties.toString());
        }
        // A host database synchronization is started only after a successful delete.
        if (result) {
            HostDBHandler.synchronizeNow("Syncing deleted inherited device");
        }
        return result;
    }

    @Override
    public boolean updateInheritedDevice(Properties deviceProperties) throws Exception {
        int status = InheritedDeviceHandler.getInheritedHostStatus(deviceProperties);
        String deviceName = deviceProperties.getProperty("NAME");
        String sourceProduct = deviceProperties.getProperty("PRODUCT_SEQ_NUMBER");
        String domainName = deviceProperties.getProperty("DOMAIN_NAME");

        LOGGER.log(Level.INFO, "Inside Update Inherited Device - device name - {0} ; Domain Name - {1} ; Status - {2}", new Object[]{deviceName, domainName, status});

        if ((deviceName != null) && (domainName != null)) {
            DataObject doo;
            if ("WorkGroup".equalsIgnoreCase(domainName)) {
                // If the workgroup update reports false, the host is added as a new inherited
                // host. The method then returns immediately, skipping the HostDetails checks
                // below.
                if (WorkgroupHandler.updateWorkgroupServer(deviceProperties) == false) {
                    InheritedDeviceHandler.addInheritedHost(deviceProperties);
                    return true;
                }
                doo = HostDBHandler.getHostDetailsDO(HostDBHandler.getWorkGroupHostId(deviceName));
            } else {
                doo = HostDBHandler.getDeviceDO(deviceName, domainName);
            }
            if (!doo.isEmpty()) {
                Row deviceDetails = doo.getFirstRow("HostDetails");
                String syslog_port = (String) deviceDetails.get("SYSLOG_PORT");

                // Example: a Windows host whose SYSLOG_PORT is "514" is rejected, just like any
                // non-Windows host. An empty or null port lets a Windows host through.
                if ((!DeviceCategory.WINDOWS.getCategoryName().equalsIgnoreCase(deviceDetails.get("TYPE").toString())) || (syslog_port != null && !"".equals(syslog_port))) {
                    LOGGER.log(Level.INFO, "Non windows device cannot be updated - {0}", deviceName);
                    return false;
                } else {
                    // A request without PRODUCT_SEQ_NUMBER is treated as the old request format,
                    // and only the log collection status is updated.
                    if (sourceProduct == null) {
                        LOGGER.log(Level.WARNING, "WARNING : Request processed based on Old ADAP request  updateInheritedDevice");
                        InheritedDeviceHandler.updateLogCollectionStatus(doo, status);
                    } else if (InheritedDeviceHandler.validateInheritedHost(deviceDetails, sourceProduct)) {
                        String oldSeqNumber = (String) deviceDetails.get("SOURCE_PRODUCT");
                        // A matching request for a host that has no stored SOURCE_PRODUCT also
                        // falls back to the status-only update. Otherwise the batch update is
                        // used.
                        if (oldSeqNumber == null) {
                            LOGGER.log(Level.WARNING, "WARNING : Request processed based on Old ADAP request  updateInheritedDevice");
                            InheritedDeviceHandler.updateLogCollectionStatus(doo, status);
                        } else {
                            InheritedDeviceHandler.inheritedHostBatchupdate(doo, status);
                        }
                    } else {
                        LOGGER.log(Level.WARNING, "Source Product Not matching for device : " + deviceName + "  sourceProduct : " + sourceProduct);
                        return false;
                    }
                }
            } else {
                // A missing device is only logged, and the method still returns true.
                LOGGER.log(Level.INFO, "Target device not found - {0} : {1}", new Object[]{deviceName, domainName});
            }
            return true;
        }
        LOGGER.log(Level.WARNING, "updateInheritedDevice::returning false since, deviceName: {0} ; domain : {1}", new Object[]{deviceName, domainName});
        return false;
    }

    @Override
    public JSONObject retryAddDevice(Long statusId, Locale locale) {
        return null;
    }

    @Override
    public JSONObject getAllocatedDevices(String categoryName, String categoryType, JSONObject searchQuery, JSONArray selStatusFilter, Locale locale, String deviceType, long startFrom, long limit) {
        LOGGER.log(Level.FINER, "getAllocatedDevicesSA: getting allocated devices for category:" + categoryName);
        JSONObject retJson = new JSONObject();
        JSONArray jarr = new JSONArray();
        try {
            ProductBundle bundle=ProductBundle.getInstance();
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
            sql.addSelectColumns(DBUtil.getSelectColumnListWithAlias("ELANetworkNodeInfo", new String[]{"NODE_INFO_ID", "NAME", "DISPLAYNAME", "IPADDRESS", "FQDN", "DOMAIN_ID", "WORKGROUP_ID"}));
            sql.addSelectColumns(DBUtil.getSelectColumnListWithAlias("Hosts", new String[]{"HOST_ID", "HOST_IPADDRESS", "HOST_NAME", "DISPLAY_NAME", "DNS_NAME", "DNS_FULLNAME", "NODE_INFO_ID"}));
            sql.addSelectColumns(DBUtil.getSelectColumnListWithAlias("HostDetails", new String[]{"HOST_ID", "ISINHERITED","SOURCE_PRODUCT","LOG_COLLECTION_STATUS"}));
            sql.addJoin(new Join("ELANetworkNodeInfo", "Hosts", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
            sql.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));

            List<String> filterList = JSONUtil.toList(selStatusFilter);
            Criteria finalCri = Log360DeviceManagementUtil.getCategoryCriteria(categoryName, categoryType);

            // The device type filter is added only when deviceType is given.
            if (deviceType != null) {
                Criteria htCri = new Criteria(Column.getColumn("HostDetails", "TYPE"), deviceType, 0, false);
                finalCri = (finalCri != null) ? finalCri.and(htCri) : htCri;
            }

            Criteria filterCri = Log360DeviceManagementUtil.getFilterCriteria(filterList, finalCri);
            // The two criteria are combined so that null is tolerated. If both exist they are
            // ANDed; if only one exists it is used alone; if neither exists the result is null and
            // the query is unfiltered.
            finalCri = (filterCri != null && finalCri != null) ? finalCri.and(filterCri) : finalCri != null ? finalCri : filterCri;

            // Search criteria, when present, are ANDed in front of everything else.
            Criteria searchCri = Log360DeviceManagementUtil.getSearchCriteria(searchQuery, false);
            finalCri = (searchCri != null) ? searchCri.and(finalCri) : finalCri;

            sql.setCriteria(finalCri);
            sql.addSortColumn(new SortColumn("Hosts", "DISPLAY_NAME", true));

            // The count is taken before setRange, so totalCount covers every match, not just the
            // current page.
            int totalCount = com.adventnet.sa.server.util.DBUtil.getTotalIntCount(sql);
            // startFrom and limit are narrowed to int. Values above Integer.MAX_VALUE wrap instead
            // of failing.
            sql.setRange(new Range((int) startFrom, (int) limit));

            DataObject deviceDO = DeviceManagementConstants.PERSISTENCE.get(sql);
            if (!deviceDO.isEmpty()) {
                Iterator<Row> iter = deviceDO.getRows("Hosts");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    JSONObject json = new JSONObject();
                    // One JSON entry is built per Hosts row. The matching HostDetails row is found
                    // in the same DataObject by HOST_ID.
                    Long hostId = (Long) row.get("HOST_ID");
                    json.put("Devices_DEVICE_ID", hostId);
                    json.put("Devices_DEVICE_NAME", row.get("DISPLAY_NAME"));
                    Row hostDetailsRow = HostDBHandler.getHostDetailsRow(deviceDO, hostId);
                    boolean isInherited=((Integer) hostDetailsRow.get("ISINHERITED"))!=0;
                    json.put("Devices_IS_INHERITED",isInherited);
                    // Inherited rows get a title resource key and an icon class for the UI; local
                    // rows get neither.
                    if(isInherited){
                        json.put("Devices_INHERITED_DEVICE_TITLE", "ads.admin.device_allocation.synced_from_adap");
                        json.put("Devices_INHERITED_DEVICE_ICON", "icn-allocate-plus");
                    }
                    Integer logCollectionStatus = (Integer) hostDetailsRow.get("LOG_COLLECTION_STATUS");
                    // The Integer is null-checked first, so the == comparisons unbox safely. A
                    // host counts as disabled if its status equals the DISABLED status or the
                    // literal 1017970.
                    boolean isDisabled = (logCollectionStatus != null) && (logCollectionStatus == LogCollectionStatus.DISABLED.getStatus() || logCollectionStatus == 1017970);
                    String status="ela.statuscode.displaytext.allocated";
                    if(isDisabled){
                        json.put("Devices_CLASS","log360-lighter-text");
                        status="ela.statuscode.displaytext.threat.status.disabled";
                    }
                    json.put("Devices_SEVERITY","info");
                    // The status text is resolved from the bundle for the caller's locale.
                    // Disabled rows also receive a lighter text CSS class, while severity is
                    // "info" for every row.
                    json.put("Devices_STATUS",bundle.getString(locale,status));
                    jarr.put(json);
                }
            }
            retJson.put("tableData", jarr);
            retJson.put("totalCount", totalCount);
        } catch (Exception ex) {
            // On failure the partly built retJson is returned, which may lack tableData and
            // totalCount.
            ex.printStackTrace();
        }
        return retJson;
    }

    @Override
    public JSONArray getStatusFilterJSON(ProductBundle bundle, Locale locale) throws JSONException {
        return Log360DeviceManagementUtil.getPredefinedStatusValues(bundle, locale);
    }

    @Override
    public JSONObject getServerDetails(Long cId, String operation, Locale locale) {
        LOGGER.log(Level.INFO, "getServerDetails: getting details from collector:" + cId);
        JSONObject retJson = new JSONObject();
        try {
            retJson.put(cId.toString(), ServerUtil.getServerDetails(operation));
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "getServerDetails: failed for collector:" + cId);
            com.calvodex.ads.fw.common.util.JSONUtil.safePut(retJson, cId != null ? cId.toString() : "-1", CommonUtil.setErrorStatusMessage(ex, true, locale));
        }
        return retJson;
    }

    @Override
    public JSONArray getDomainNames() throws DataAccessException, JSONException {
        JSONArray retArr = new JSONArray();
        DataObject dao = DeviceManagementConstants.PERSISTENCE.get("ADSDomainConfiguration", (Criteria) null);
        if (!dao.isEmpty()) {
            Iterator<Row> iter = dao.getRows("ADSDomainConfiguration");
            while (iter.hasNext()) {
                Row row = iter.next();
                JSONObject json = new JSONObject();
                json.put("DOMAIN_ID", row.get("DOMAIN_ID"));
                json.put("DOMAIN_NAME", row.get("DOMAIN_NAME"));
                json.put("DOMAIN_FLAT_NAME", row.get("DOMAIN_FLAT_NAME"));
                json.put("DEFAULT_NAMING_CONTEXT", row.get("DEFAULT_NAMING_CONTEXT"));
                retArr.put(json);
            }
        }
        return retArr;
    }
}
