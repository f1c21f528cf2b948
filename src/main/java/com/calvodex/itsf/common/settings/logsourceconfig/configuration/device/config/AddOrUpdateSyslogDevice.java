/*
 * Registers syslog devices and keeps their stored details in step. On the non-discovery path,
 * addSysLogHostWithoutDiscovery maps each device's vendor string to a category with
 * updateDeviceDetails and fills the collector's default syslog port and protocol into the request.
 * It then hands devices one at a time to addValidDevice and gathers host IDs for UNIX devices
 * through findID. The discovery and forwarder paths pass straight to the post-actions
 * implementation. updateSyslogDeviceTable inserts or updates one device's ZA_SYSLOG_DEVICES row,
 * and getModifiedSyslogUpdateRequest assembles an update request from stored device data plus
 * request values.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.portconfig.ManageSyslogListenerPort;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddOrUpdateSyslogDevice
{
    private static final Logger LOGGER = Logger.getLogger(AddOrUpdateSyslogDevice.class.getName());

    /**
     *
     *To add Syslog Host by discovery way
     * @param deviceDetails
     * @param reqJsonObject
     * @param responseBuilder
     * @param accessControl
     * @return BOOLEAN
     */
    public static boolean addSysLogHostAfterDiscovery (JSONArray deviceDetails, JSONObject reqJsonObject, ResponseBuilder responseBuilder, UserAccessResource accessControl) {
        // Delegates the whole discovery-path add to the post-actions implementation from
        // ImplProvider and returns its result.
        return ImplProvider.getPostActionsImpl().addSyslogHostAfterDiscovery(deviceDetails, reqJsonObject, responseBuilder, accessControl);
    }

    /**
     * Adds each selected device separately
     * @param selectedDevices
     * @param hostListJsonObject
     * @param responseBuilder
     * @param accessControl
     * @return true only if every device was added
     * @throws Exception
     */
    public static boolean addValidDevice (JSONArray selectedDevices, JSONObject hostListJsonObject, ResponseBuilder responseBuilder, UserAccessResource accessControl) throws Exception {
        // Starts true, so an empty selectedDevices array returns true. The &= lets later devices
        // still be tried after one fails, and the result is false if any add failed.
        boolean status = true;
        for (int i = 0; i < selectedDevices.length(); i++) {
            JSONObject device = selectedDevices.getJSONObject(i);//Getting selected Device details
            DeviceCategory category = null;
            // A device with no DEVICE_CATEGORY key is treated as UNIX. When the key exists, its
            // string goes to DeviceCategory.getCategory.
            if (device.has("DEVICE_CATEGORY")) {
                category = DeviceCategory.getCategory(device.optString("DEVICE_CATEGORY", null));
            } else {
                category = DeviceCategory.UNIX;
            }
            JSONArray deviceList = new JSONArray();
            deviceList.put(device);
            // hostListJsonObject is shared across iterations, and LOGSOURCE_INFO is overwritten
            // each time with a one-element array. Each addNewDevices call therefore sees only the
            // current device, and after the loop the object still holds the last device.
            hostListJsonObject.put("LOGSOURCE_INFO", deviceList);
            status &= DeviceAPIClientAdapter.addNewDevices(hostListJsonObject, responseBuilder, category, accessControl);
        }
        return status;
    }

    /**
     *
     *To update Syslog forwarder
     * @param reqJsonObject
     * @param responseBuilder
     * @return BOOLEAN
     */
    public static boolean updateSysLogHostList (JSONObject reqJsonObject, ResponseBuilder responseBuilder) {
        return ImplProvider.getPostActionsImpl().configureLogFwdSyslog(reqJsonObject, responseBuilder);
    }

    /**
     *<b>Add or update syslog device list to ZA_SYSLOG_DEVICES table</b>
     * @param deviceDetail
     */
    public static void updateSyslogDeviceTable (final JSONObject deviceDetail) {
        try {
            // The cast needs deviceID held as a Long. Any other type throws ClassCastException,
            // which the catch below prints, leaving the table unchanged.
            final long deviceId = (long) deviceDetail.get("deviceID");
            final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZA_SYSLOG_DEVICES"));
            sql.addSelectColumn(Column.getColumn("ZA_SYSLOG_DEVICES", "*"));
            final Criteria crit = new Criteria(Column.getColumn("ZA_SYSLOG_DEVICES", "DEVICE_ID"), deviceId, 0);
            sql.setCriteria(crit);
            final DataObject dObj = PersistenceHandler.getPersistence().get(sql);
            // No row for this DEVICE_ID means insert: a new row with name, SSH and syslog settings
            // and credentials is added through the lite persistence.
            if (dObj.isEmpty()) {
                final Row newRow = new Row("ZA_SYSLOG_DEVICES");
                newRow.set("DEVICE_ID", Long.valueOf(deviceId));
                newRow.set("DEVICE_NAME", deviceDetail.get("deviceName"));
                newRow.set("SSH_PORT", deviceDetail.get("sshPort"));
                newRow.set("USERNAME", deviceDetail.get("username"));
                newRow.set("PASSWORD", deviceDetail.get("password"));
                newRow.set("SYSLOG_PORT", deviceDetail.get("syslogPort"));
                newRow.set("SYSLOG_PROTOCOL", deviceDetail.get("syslogProtocol"));
                final DataObject dataObject = PersistenceHandler.getPersistenceLite().constructDataObject();
                dataObject.addRow(newRow);
                PersistenceHandler.getPersistenceLite().add(dataObject);
            } else {
                // An existing row is updated in place. DEVICE_NAME is not set on this branch, so
                // the stored name stays as first inserted.
                final Row updateRow = dObj.getFirstRow("ZA_SYSLOG_DEVICES");
                updateRow.set("SSH_PORT", deviceDetail.get("sshPort"));
                updateRow.set("USERNAME", deviceDetail.get("username"));
                updateRow.set("PASSWORD", deviceDetail.get("password"));
                updateRow.set("SYSLOG_PORT", deviceDetail.get("syslogPort"));
                updateRow.set("SYSLOG_PROTOCOL", deviceDetail.get("syslogProtocol"));
                dObj.updateRow(updateRow);
                PersistenceHandler.getPersistence().update(dObj);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     *<b>To get hostID of device</b>
     * @param displayName
     * @return String
     */
    public static String findID (final String displayName) {
        // Keeps its initial value when an exception is caught below, and that value is what the
        // caller then receives.
        String result = "";
        final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Hosts"));
        sql.addSelectColumn(Column.getColumn("Hosts", "*"));
        Criteria crit = new Criteria(Column.getColumn("Hosts", "HOST_IPADDRESS"), displayName, 0);
        sql.setCriteria(crit);
        try {
            DataObject dataObject = PersistenceHandler.getPersistence().get(sql);
            if (dataObject.isEmpty()) {
                sql.setCriteria((Criteria) null);
                crit = new Criteria(Column.getColumn("Hosts", "DISPLAY_NAME"), displayName, 0);
                crit = crit.or(new Criteria(Column.getColumn("Hosts", "DNS_FULLNAME"), displayName, 0));
                sql.setCriteria(crit);
                dataObject = PersistenceHandler.getPersistence().get(sql);
                final Row row = dataObject.getFirstRow("Hosts");
                // HOST_ID is cast to long and turned into its decimal string, so 301 becomes
                // "301".
                result = Long.toString((long) row.get("HOST_ID"));
            }
            else {
                final Row row = dataObject.getFirstRow("Hosts");
                result = Long.toString((long) row.get("HOST_ID"));
            }
        }
        catch (Exception ex) {
            LOGGER.info("Exception occurred while getting HOSTID , exception details : " + ex.getMessage());
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * To add Syslog device to ITSF in normal way
     * @param deviceDetails : List of ips to be added as SyslogDeviceList
     * @param reqJsonObject : Request parameters
     * @param responseBuilder : To hold the api response
     * @param accessControl : To check user access
     * @return boolean
     */
    public static boolean addSysLogHostWithoutDiscovery (JSONArray deviceDetails, JSONObject reqJsonObject, ResponseBuilder responseBuilder, UserAccessResource accessControl) {
        boolean status = false;
        JSONArray unixids = new JSONArray();
        try {
            // Must run before addValidDevice. It sets DEVICE_CATEGORY on every device and removes
            // DEVICEVENDOR and DEVICETYPE, so addValidDevice and the UNIX filter below see the
            // mapped category.
            updateDeviceDetails(deviceDetails);//update deviceCategory based on deviceVendor
            //Retrieving selected collector port pair
            reqJsonObject.put("SYSLOG_PORT", ManageSyslogListenerPort.getDefaultPortPair(reqJsonObject.optLong("COLLECTOR_ID", -1L)).getPort());
            reqJsonObject.put("SYSLOG_PROTOCOL", ManageSyslogListenerPort.getDefaultPortPair(reqJsonObject.optLong("COLLECTOR_ID", -1L)).getProtocol());
            status = addValidDevice(deviceDetails, reqJsonObject, responseBuilder, accessControl);
            for (Object deviceDetail : deviceDetails) {
                JSONObject device = (JSONObject) deviceDetail;
                // updateDeviceDetails always sets DEVICE_CATEGORY, so this keeps only devices
                // whose category equals UNIX's name, ignoring case. Their NAME is then resolved to
                // a host ID.
                if (device.has("DEVICE_CATEGORY") && !((String) device.get("DEVICE_CATEGORY")).equalsIgnoreCase(DeviceCategory.UNIX.getCategoryName())) {
                    continue;
                }
                unixids.put(findID(device.optString("NAME", null)));
            }
            responseBuilder.addKeyPair("unixIds", (Object) unixids);
        }
        catch (Exception e) {
            // An exception after addValidDevice returned keeps its status but may leave unixIds
            // unset. An exception before that point returns false.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return status;
    }

    /**
     * To update the deviceCategory value
     * @param deviceDetails
     */
    public static void updateDeviceDetails (JSONArray deviceDetails) throws JSONException {
        for (Object deviceDetail : deviceDetails) {
            JSONObject device = (JSONObject) deviceDetail;
            // Checks run in order on the lower-cased vendor, and the first substring match wins.
            // "Cisco Firepower" therefore maps to CISCO and never reaches the firepower check.
            // Palo Alto needs both words, as in "Palo Alto Networks". Vendors that match nothing
            // fall to UNIX.
            if (device.has("DEVICEVENDOR")) {
                String vendor = device.getString("DEVICEVENDOR");
                if (vendor.toLowerCase().contains("cisco")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.CISCO.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("hypervisor")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.ESXI.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("syslog")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.SYSLOG.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("palo") && vendor.toLowerCase().contains("alto")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.PALOALTO.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("sonicwall")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.SONICWALL.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("fortinet")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.FORTINET.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("juniper")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.JUNIPER.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("checkpoint")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.CHECKPOINT.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("netscreen")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.NETSCREEN.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("watchguard")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.WATCHGUARD.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("cyberoam") || vendor.toLowerCase().contains("sophos")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.SOPHOS.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("barracuda")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.BARRACUDA.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("huawei")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.HUAWEI.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("meraki")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.MERAKI.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("hewlett")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.HP.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("firepower")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.FIREPOWER.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("pfsense")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.PFSENSE.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("h3c")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.H3C.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("f5")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.F5.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("arista")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.ARISTA.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("dell")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.DELL.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("forcepoint")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.FORCEPOINT.getCategoryName());
                }
                else if (vendor.toLowerCase().contains("stormshield")) {
                    device.put("DEVICE_CATEGORY", DeviceCategory.STORMSHIELD.getCategoryName());
                }
                else {
                    device.put("DEVICE_CATEGORY", DeviceCategory.UNIX.getCategoryName());
                }
            }
            else {
                device.put("DEVICE_CATEGORY", DeviceCategory.UNIX.getCategoryName());//If DEVICEVENDOR is not present
            }
            // Both keys are removed whether or not a vendor was present, which leaves
            // DEVICE_CATEGORY as the device's only classification.
            device.remove("DEVICETYPE");
            device.remove("DEVICEVENDOR");
        }
    }

    /**
     * This method will return the modified details required for Update Webclient API
     * 
     * @param reqJsonObject Syslog Webclient api request details
     * @param deviceID Syslog deviceID
     * @return modifiedRequest
     * @throws JSONException
     * @throws DataAccessException
     */
    public static JSONObject getModifiedSyslogUpdateRequest(final JSONObject reqJsonObject,String deviceID) throws JSONException, DataAccessException {
        final JSONObject modifiedRequest = new JSONObject();
        // deviceID must parse as a long, or NumberFormatException reaches the caller. The original
        // string, not the parsed value, is what goes into DEVICE_ID.
        Long deviceId = Long.parseLong(deviceID);
        final DataObject dataObject = DeviceUtil.getDeviceDetailsDO(deviceId);
        // NAME and TYPE come from stored device data in the ELANetworkNodeInfo and HostDetails
        // rows, not from the request.
        modifiedRequest.put("NAME", dataObject.getFirstValue("ELANetworkNodeInfo", "NAME"));
        modifiedRequest.put("TYPE", dataObject.getFirstValue("HostDetails", "TYPE"));
        // get throws JSONException when SYSLOG_PORT or SYSLOG_PROTOCOL is missing, so the request
        // must carry both.
        modifiedRequest.put("SYSLOG_PORT", reqJsonObject.get("SYSLOG_PORT"));
        modifiedRequest.put("SYSLOG_PROTOCOL", reqJsonObject.get("SYSLOG_PROTOCOL"));
        modifiedRequest.put("DEVICE_ID", deviceID);
        // Credentials are copied only when USERNAME is present. In that case PASSWORD must be
        // present too, or get throws.
        if(reqJsonObject.has("USERNAME")) {
            modifiedRequest.put("USERNAME", reqJsonObject.get("USERNAME"));
            modifiedRequest.put("PASSWORD", reqJsonObject.get("PASSWORD"));
        }
        return modifiedRequest;
    }
}
