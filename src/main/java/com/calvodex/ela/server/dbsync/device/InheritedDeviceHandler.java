/*
 * Brings hosts from a remote parent product into the local device tables. For each host it uses
 * remote license answers and local counts to decide whether the host is stored as inherited or
 * local, and whether it is enabled or disabled. Adds enter through addInheritedHost, which
 * resolves the domain, may convert an existing application device to Windows, and then hands off
 * to the license-based branch; that branch adds or converts the row and, if an add fails, asks the
 * remote side to revert. Batch status changes enter through inheritedHostBatchupdate, which groups
 * hosts by source product and domain and enables each one only while the remote answer or the
 * running counts allow it. Remote calls use REST API ids found through the parent product's
 * ADSProductDetails row, or go to the admin server from a non-admin distributed node, and a static
 * flag read at class load gates new additions.
 */
package com.calvodex.ela.server.dbsync.device;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.server.common.license.ProductsAndComponents;
import com.calvodex.ela.server.dbsync.domain.DomainSyncHandler;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.device.Log360DeviceManagementUtil;
import com.calvodex.ela.server.distributed.device.MSDeviceManagementHandler;
import com.calvodex.ela.server.logcollection.logcollector.request.LCUpdateRequestManager;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.domainconfig.domains.handlers.DomainHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreHandler;
import com.calvodex.itsf.common.util.ITSFDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Handles inherited hosts from ADS: adds, updates, deletes and validates inherited hosts.
 */

public class InheritedDeviceHandler {

    /**
     * REST API name passed, with the parent product id, to RestAPIUtil.getAPIId when
     * getResultFromRemoteHost asks the remote side for license and host-count details.
     */
    private static final String HOST_DETAILS_API = "GET_HOST_LICENSE_DETAILS";
    /**
     * API name used by switchHostAndInheritedHost to ask the remote side to flip a host between
     * local and inherited.
     */
    private static final String CONVERT_HOST_API = "CONVERT_HOST_AND_INHERITEDHOST";
    /**
     * Persistence fetched once at class load; used for the ADSProductDetails lookup in
     * getResultFromRemoteHost and for the write in updateNewSequenceNumber.
     */
    private static Persistence persistenceLite = PersistenceDBUtil.getPersistenceLite();
    private static final Logger LOGGER = Logger.getLogger(InheritedDeviceHandler.class.getName());
    /**
     * Values compared against the ADMIN_STATUS property in getInheritedHostStatus; any other value
     * leaves the default status in place.
     */
    private static final int DC_ENABLED = 0x0003;
    private static final int DC_DISABLED = 0x0004;
    /**
     * Values compared against MACHINE_TYPE_LONG in getInheritedHostStatus, for member servers and
     * workstations respectively.
     */
    private static final int MEMBER_SERVER_ENABLED = 0x0010;
    private static final int MEMBER_SERVER_DISABLED = 0x0020;
    private static final int WORK_STATION_ENABLED = 0x1000;
    private static final int WORK_STATION_DISABLED = 0x2000;
    /**
     * Host type codes read from HOST_TYPE by findHostType and mapped to type strings by
     * getHostType. FILESERVER appears only in that mapping, so it otherwise falls into the
     * unknown-type branch of handleInheritedHostBasedOnLicense.
     */
    private static final int DOMAIN_CONTROLLER = 101;
    private static final int MEMBER_SERVER = 201;
    private static final int WORKSTATION = 301;
    private static final int FILESERVER = 501;
    /**
     * Read once when the class loads. Boolean.parseBoolean gives false when the configuration
     * value is missing, so additions stay off until the setting is stored as true. The flag
     * changes only through updateInheritedDeviceSyncSettings, after the configuration write
     * succeeds.
     */
    private static final AtomicBoolean IS_INHERITED_DEVICE_SYNC_ENABLED = new AtomicBoolean(Boolean.parseBoolean((String) CommonUtil.getSysConfiguration("IS_INHERITED_DEVICE_SYNC_ENABLED")));

    /**
     * Add Inherited host from ADS to ELA Devices
     *
     * @hostProp Properties of Host
     * @throws Exception
     */
    public static boolean addInheritedHost(Properties hostProp) throws Exception {
        // A missing sequence number marks a request in the older format, which the simplified path
        // further down handles.
        String seqNumber = hostProp.getProperty("PRODUCT_SEQ_NUMBER");
        // The short host name is taken from a fully qualified NAME and stored back as HOST_NAME,
        // which the later helpers prefer over NAME.
        String name = InetAddressHandler.getNameFromFQDN(hostProp.getProperty("NAME"));
        hostProp.setProperty("HOST_NAME", name);
        String domainName = hostProp.getProperty("DOMAIN_NAME");
        LOGGER.log(Level.INFO, "AddInheritedHost hostname: {0}; Domain Name: {1}", new Object[]{name, domainName});

        // The sync switch is checked before any lookup, so a disabled sync returns false without
        // touching the database.
        if (!IS_INHERITED_DEVICE_SYNC_ENABLED.get()) {
            LOGGER.log(Level.INFO, "Skipping adding new inherited device, since inherited device sync is disabled, device name:" + name + " | domainName:" + domainName);
            return false;
        }
        if (name == null || domainName == null) {
            LOGGER.log(Level.INFO, "addInheritedHost:: returning, since device name:" + name + " | domainName:" + domainName);
            return false;
        } else {
            // An admin server resolves the name to its unique domain id and expands it to the
            // member-server domain ids, so the existing device can be found in any of them. Other
            // servers look up a single local domain id, and the last argument to
            // getDeviceDetailsDO differs between the two cases.
            Long domainID = ServerDetailsBean.getInstance().isAdminServer() ? DomainSyncHandler.getUniqueASDomainId(domainName) : DomainHandler.getDomainID(domainName);
            DataObject doo = null;
            if (domainID != null) {
                List<Long> domainIdList = ServerDetailsBean.getInstance().isAdminServer() ? DomainSyncHandler.getMSDomainIds(domainID) : Collections.singletonList(domainID);
                doo = ELADeviceUtil.getDeviceDetailsDO(domainIdList, name, !ServerDetailsBean.getInstance().isAdminServer());
            } else if ("WorkGroup".equalsIgnoreCase(domainName)) {
                try {
                    doo = HostDBHandler.getHostDetailsDO(HostDBHandler.getWorkGroupHostId(name));
                } catch (Exception e) {
                }
            } else {
                // Any other name that resolves to no domain id is rejected here. This guarantees
                // that domainID is non-null later for every host outside WorkGroup.
                LOGGER.log(Level.INFO, "Unknown inherited Host  Domain not Found in DomainConfiguration, domainName:" + domainName);
                return false;
            }
            Row row = null;

            // Only an existing HostDetails row drives the conversion check. For new hosts row
            // stays null, which tells the later steps to add rather than convert.
            if (doo != null && doo.containsTable("HostDetails")) {
                row = doo.getFirstRow("HostDetails");
                String syslog_port = (String) row.get("SYSLOG_PORT");
                String type = row.get("TYPE").toString();

                // A Windows row without a syslog port is already in the wanted form. Every other
                // existing device must be converted by convertDevice, which succeeds only for the
                // extended application Windows category, so other types end the request with
                // false.
                if (DeviceCategory.WINDOWS.getCategoryName().equalsIgnoreCase(type) &&
                        (syslog_port == null || "".equals(syslog_port))) {
                    //It is windows device, do nothing
                } else {
                    if (!convertDevice(name, type, domainID, doo)) {
                        LOGGER.log(Level.INFO, "Non windows device cannot be synced - {0}", name);
                        return false;
                    } else {
                        LOGGER.log(Level.INFO, "Application device converted to Windows device - {0}; domain name - {1}", new Object[]{name, domainName});
                    }
                }
            }

            // Old-format path: the status is derived from the properties and the host is added as
            // inherited with no DNS name, properties, sequence number or type. An existing host is
            // left untouched, and true is returned in both cases.
            if (seqNumber == null) {
                int hostStatus = getInheritedHostStatus(hostProp);
                LOGGER.info("WARNING : Request processed based on Old ADAP request  addInheritedHost");
                if (row == null) {
                    addNewDevice(domainID, name, null, null, null, null, hostStatus, true);
                } else {
                    LOGGER.info("Host Already exists");
                }
                return true;
            }

            // New-format path. The outcome of the license handling does not affect the return
            // value, which is true once this point is reached.
            handleInheritedHostBasedOnLicense(domainID, row, hostProp);

        }
        return true;
    }

    /**
     * Turns an existing extended-application Windows device into a plain Windows device by sending
     * an UPDATEDEVICE request, built from its Hosts and HostDetails rows, through
     * DeviceAPIClientAdapter. Any other type returns false at once. Any exception while reading
     * the rows, loading the credential or calling the adapter is logged and also returns false.
     */
    public static boolean convertDevice(String hostName, String type, Long domainID, DataObject dataObject) {

        LOGGER.log(Level.FINE, "Inside Convert Device - {0}", hostName);

        if (DeviceCategory.EXTENDED_APPL_WINDOWS.getCategoryName().equalsIgnoreCase(type)) {
            com.calvodex.ads.fw.common.response.ResponseBuilder responseBuilder = new com.calvodex.ads.fw.common.response.ResponseBuilder();
            JSONObject reqJSONObject = new JSONObject();

            try {
                // getRow with only a table name takes that table's row from dataObject, which here
                // holds a single device.
                Row deviceRow = dataObject.getRow("Hosts");
                Row deviceDetailsRow = dataObject.getRow("HostDetails");
                String displayName = (String) deviceRow.get("DISPLAY_NAME");
                String ip = (String) deviceRow.get("HOST_IPADDRESS");
                Long nodeId = (Long) deviceRow.get("NODE_INFO_ID");
                Long deviceId = (Long) deviceRow.get("HOST_ID");
                Long monitorInterval = (Long) deviceDetailsRow.get("MON_INTERVAL");
                Long credentialId = (Long) deviceDetailsRow.get("CREDENTIAL_ID");

                // Display name, IP and monitor interval are each sent under two key spellings. The
                // target category is set to Windows while the node and device ids stay the same.
                reqJSONObject.put("DISPLAYNAME", displayName);
                reqJSONObject.put("DOMAIN_ID", domainID);
                reqJSONObject.put("IPADDRESS", ip);
                reqJSONObject.put("DEVICE_IPADDRESS", ip);
                reqJSONObject.put("DISPLAY_NAME", displayName);
                reqJSONObject.put("NAME", hostName);

                // With no stored credential id the request asks for the default credential;
                // otherwise the stored user name with domain and the password are sent.
                if (credentialId == null) {
                    reqJSONObject.put("DEFAULT_CREDENTIAL", true);
                } else {
                    HostCredential credential = HostCredentialHandler.getDeviceCredential(credentialId);
                    reqJSONObject.put("USERNAME", credential.getUserNameWithDomain());
                    reqJSONObject.put("PASSWORD", credential.getPassword());
                }
                reqJSONObject.put("OPERATION", "UPDATEDEVICE");
                reqJSONObject.put("MON_INTERVAL", monitorInterval);
                reqJSONObject.put("MONITORINTERVAL", monitorInterval);
                reqJSONObject.put("DEVICE_CATEGORY", DeviceCategory.WINDOWS.getCategoryName());
                reqJSONObject.put("NODE_INFO_ID", nodeId);
                reqJSONObject.put("DEVICE_ID", deviceId);

                return DeviceAPIClientAdapter.updateDevice(reqJSONObject, responseBuilder, DeviceCategory.WINDOWS);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception in converting device into windows device - {0}", e);
            }
        }
        return false;

    }

    /**
     * Decides, per host type, whether a host from the remote side is added or converted as
     * inherited or local, and with which status, using local license counts and the remote switch
     * call. Workstations are refused outright when the server does not allow them from this
     * source. If a new host cannot be added, the remote side is told to make the host local again
     * so both sides agree.
     */
    private static void handleInheritedHostBasedOnLicense(Long domainID, Row row, Properties hostProp) throws Exception {

        String source_product = hostProp.getProperty("PRODUCT_SEQ_NUMBER");
        // Prefers the short HOST_NAME set by addInheritedHost and falls back to the raw NAME.
        String hostName = hostProp.containsKey("HOST_NAME") ? hostProp.getProperty("HOST_NAME") : hostProp.getProperty("NAME");
        String domainName = hostProp.getProperty("DOMAIN_NAME");
        Integer device_type = findHostType(hostProp);
        Integer currentStatus = null;
        int orgDeviceStatus = getInheritedHostStatus(hostProp);
        int enabled = LogCollectionStatus.ENABLED.getStatus();
        int disabled = LogCollectionStatus.DISABLED.getStatus();
        boolean isNewDevice = false;

        boolean deviceAdditionStatus;

        if (device_type == WORKSTATION && !ServerDetailsBean.getInstance().isWorkstationFormADAPallowed()) {
            LOGGER.info("ADAP Workstations are not allowed in EventlogAnalyzer");
            return;
        }

        // For a new host the domain id is put into the properties, because addOrConvertDevice
        // reads it back from DOMAIN_ID; WorkGroup hosts have a null id and skip this. For an
        // existing host its current status is kept and reused below.
        if (row == null) {
            isNewDevice = true;
            if (domainID != null) {
                hostProp.setProperty("DOMAIN_ID", domainID.toString());
            }
        } else {
            currentStatus = (Integer) row.get("LOG_COLLECTION_STATUS");
        }

        if (device_type == DOMAIN_CONTROLLER) {

            /**
             * From ADAP side using device type as 101 for DC and 201 for
             * Member server. No way to find whether this is DC or File server
             * from ADAP. Not checking with file server. Consider File server
             * instances as member server.
             */
            int licensedServerHostCount = LicenseHandler.getInstance().getnoOfWindowsServerDevicesForADAP();
            int totalServerHostCount = HostDBHandler.getEnabledWindowsDeviceCount(1);
            // Domain controllers are always stored as inherited. A new one is enabled when the
            // remote status is enabled or when the licensed server count exceeds the count from
            // getEnabledWindowsDeviceCount(1). Example: remote disabled with 10 licensed and 10
            // enabled gives disabled, while 12 licensed and 10 enabled gives enabled. An existing
            // one keeps its current status.
            int dcStatus = isNewDevice ? (orgDeviceStatus != enabled && licensedServerHostCount <= totalServerHostCount ? disabled : enabled) : currentStatus;
            LOGGER.log(Level.INFO, "Going to convert DC to inheritedHost {0} with status {1}", new Object[]{hostName, dcStatus});
            deviceAdditionStatus = addOrConvertDevice(isNewDevice, device_type, true, dcStatus, hostProp);

        } else if (device_type == MEMBER_SERVER) {
            // A member server already enabled remotely stays inherited. Otherwise the remote side
            // is asked to take it over as inherited there, which makes it local here. If that
            // request fails, it is stored as inherited with the remote status when new, or its
            // current status otherwise.
            Integer deviceStatus = isNewDevice ? orgDeviceStatus : currentStatus;
            if (orgDeviceStatus == enabled) {
                LOGGER.log(Level.INFO, "Member server already licensed from ADAP. Converting to Inherited enabled device - {0}", hostName);
                deviceAdditionStatus = addOrConvertDevice(isNewDevice, device_type, true, deviceStatus, hostProp);
            } else {
                if (switchHostAndInheritedHost(hostName, domainName, source_product, "TRUE", device_type, orgDeviceStatus)) {
                    LOGGER.log(Level.INFO, "Member server license used from ELA, switching to inherited device in ADAP successful. Converting to local enabled device - {0}", hostName);
                    deviceAdditionStatus = addOrConvertDevice(isNewDevice, device_type, false, deviceStatus, hostProp);
                } else {
                    LOGGER.log(Level.INFO, "Member server license not available in ELA / ADAP. Converting device as disabled inherited device in ELA - {0}", hostName);
                    deviceAdditionStatus = addOrConvertDevice(isNewDevice, device_type, true, deviceStatus, hostProp);
                }
            }
        } else if (device_type == WORKSTATION) {
            // A workstation is first offered to the remote switch so it can become local here. If
            // the switch fails, a remotely enabled workstation is stored as inherited and enabled.
            // A remotely disabled one is stored as local, disabled when new or at its current
            // status otherwise.
            Integer deviceStatus = isNewDevice ? enabled : currentStatus;
            if (switchHostAndInheritedHost(hostName, domainName, source_product, "TRUE", device_type, orgDeviceStatus)) {
                LOGGER.log(Level.INFO, "Workstation license used from ELA, switching to inherited device in ADAP successful. Converting to enabled local device - {0}", hostName);
                deviceAdditionStatus = addOrConvertDevice(isNewDevice, device_type, false, deviceStatus, hostProp);
            } else {
                if (orgDeviceStatus == enabled) {
                    LOGGER.log(Level.INFO, "Workstation license not available in ELA. Since status from ADAP is enabled, converting as enabled inherited device - {0}", hostName);
                    deviceAdditionStatus = addOrConvertDevice(isNewDevice, device_type, true, deviceStatus, hostProp);
                } else {
                    deviceStatus = isNewDevice ? disabled : currentStatus;
                    LOGGER.log(Level.INFO, "Workstation license not available in ELA / ADAP. Converting device as disabled local device - {0}", hostName);
                    deviceAdditionStatus = addOrConvertDevice(isNewDevice, device_type, false, deviceStatus, hostProp);
                }
            }

        } else {

            // Any other type code, including the file server code, is stored as inherited with the
            // status from the remote properties, even for an existing device.
            LOGGER.log(Level.INFO, "Unknown ADAP device. Converting to inherited host. Name : {0}; Status : {1}", new Object[]{hostName, orgDeviceStatus});
            deviceAdditionStatus = addOrConvertDevice(isNewDevice, device_type, true, orgDeviceStatus, hostProp);
        }

        // Only a failed add triggers the revert call with "FALSE". Failed conversions of existing
        // devices are not rolled back, and the revert's own result is ignored.
        if (isNewDevice && !deviceAdditionStatus) {
            LOGGER.log(Level.INFO, "Device addition failed in ELA, converting device back to local in ADAP to avoid deletion issue in ADAP. Hostname : {0}; Status : {1}", new Object[]{hostName, orgDeviceStatus});
            switchHostAndInheritedHost(hostName, domainName, source_product, "FALSE", device_type, orgDeviceStatus);
        }

    }

    /**
     * Routes to an add or a conversion. The sequence number recorded for the host is the remote
     * PRODUCT_SEQ_NUMBER when it is to be inherited, and this server's current sequence number
     * when it is to be local.
     */
    private static boolean addOrConvertDevice(Boolean isNewDevice, int device_type, boolean convertToInherited, Integer status, Properties hostProp) {
        boolean result = false;
        String hostName = hostProp.containsKey("HOST_NAME") ? hostProp.getProperty("HOST_NAME") : hostProp.getProperty("NAME");
        String domainName = hostProp.getProperty("DOMAIN_NAME");
        String sequenceNumber = ProductUniqueSeqGenerator.getCurrentSeqNumber();
        if (convertToInherited) {
            sequenceNumber = hostProp.getProperty("PRODUCT_SEQ_NUMBER");
        }

        if (isNewDevice) {
            LOGGER.log(Level.INFO, "Adding as new device");
            String dns_name = hostProp.getProperty("DNS_NAME");
            // handleInheritedHostBasedOnLicense set DOMAIN_ID for every new host outside
            // WorkGroup, so the parse has a value here; WorkGroup hosts get a null domain id.
            Long domainId = "WorkGroup".equalsIgnoreCase(domainName) ? null : Long.parseLong(hostProp.getProperty("DOMAIN_ID"));
            result = addNewDevice(domainId, hostName, dns_name, hostProp, sequenceNumber, getHostType(device_type), status, convertToInherited);
        } else {
            LOGGER.log(Level.INFO, "Device already present : {0}", hostName);
            if (convertToInherited) {
                result = convertToInheritedHost(hostName, domainName, sequenceNumber, status);
            } else {
                result = convertToLocalHost(hostName, domainName, status);
            }
        }
        return result;
    }

    /**
     * Wraps HostDBHandler.addNewEventlogHost and turns any exception into false after logging it.
     * The log text mentions workgroup servers, but every host takes this path.
     */
    private static boolean addNewDevice(Long domainId, String hostName, String dns_name,
                                        Properties params, String source_product, String device_type, int hostStatus, boolean isInherited) {
        try {
            return HostDBHandler.addNewEventlogHost(hostName, dns_name, domainId, source_product, device_type, hostStatus, isInherited, params);
        } catch (Exception e) {
            LOGGER.info("Exception in adding new workgroup server : " + e);
        }
        return false;
    }

    /**
     * Maps a host type code to the type string used when adding a device: 101 to domain
     * controller, 201 and 501 to member server, and 301 or any other value to the workstation
     * string. The workstation string is the only one containing "WKS", the substring this class
     * tests SUBTYPE against.
     */
    private static String getHostType(Integer host_type) {
        String host_string = null;
        switch (host_type) {
            case DOMAIN_CONTROLLER:
                host_string = "WINDOWS DOMAIN CONTROLLER";
                break;

            case MEMBER_SERVER:
            case FILESERVER:
                host_string = "WINDOWS MEMBER SERVER";
                break;
            case WORKSTATION:
            default:
                host_string = "WINDOWS WORKSTATION WKS";
                break;
        }

        return host_string;
    }

    /**
     * Reads HOST_TYPE as an integer. A missing key leaves the workstation code 301, and so does an
     * unparsable value, after a severe log entry.
     */
    private static Integer findHostType(Properties hostProp) {
        int host_type = WORKSTATION;
        try {
            if (hostProp.containsKey("HOST_TYPE")) {
                host_type = Integer.parseInt(hostProp.getProperty("HOST_TYPE"));
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "findHostType: exception occurred:" + exp.getMessage());
        }
        return host_type;
    }

    /**
     * Takes the log collection status from the first of HOST_STATUS, MACHINE_TYPE_LONG or
     * ADMIN_STATUS that is present, in that order. HOST_STATUS is used as given; the other two map
     * their enabled and disabled codes to LogCollectionStatus values. Any other code, or no key at
     * all, leaves the default 1, and a non-numeric value throws NumberFormatException to the
     * caller.
     */
    public static int getInheritedHostStatus(Properties hostProp) {
        int status = 1;
        int statusVal = 0;
        if (hostProp.containsKey("HOST_STATUS")) {
            status = Integer.parseInt(hostProp.getProperty("HOST_STATUS"));
        } else if (hostProp.containsKey("MACHINE_TYPE_LONG")) {
            statusVal = Integer.parseInt(hostProp.getProperty("MACHINE_TYPE_LONG"));
            if (statusVal == MEMBER_SERVER_ENABLED || statusVal == WORK_STATION_ENABLED) {
                status = LogCollectionStatus.ENABLED.getStatus();
            } else if (statusVal == MEMBER_SERVER_DISABLED || statusVal == WORK_STATION_DISABLED) {
                status = LogCollectionStatus.DISABLED.getStatus();
            }
        } else if (hostProp.containsKey("ADMIN_STATUS")) {
            statusVal = Integer.parseInt(hostProp.getProperty("ADMIN_STATUS"));
            if (statusVal == DC_ENABLED) {
                status = LogCollectionStatus.ENABLED.getStatus();
            } else if (statusVal == DC_DISABLED) {
                status = LogCollectionStatus.DISABLED.getStatus();
            }
        }
        return status;
    }

    /**
     * Update inherited host from ADS to ELA Devices
     *
     * @deviceProp Properties of Inherted Host
     * @throws Exception
     */
    public static boolean updateInheritedHost(Properties deviceProp) throws Exception {
        // Delegates the update to the device management instance.
        return Log360DeviceManagementUtil.getDeviceManagementInstance().updateInheritedDevice(deviceProp);
    }

    /**
     * batch update device from ADS to ELA Devices
     *
     * @doo DataObject of Hosts
     * @status log collection status
     * @throws Exception
     */
    public static String inheritedHostBatchupdate(DataObject doo, Integer status) throws Exception {
        // On a distributed node that is not the admin server, remote counts and per-domain results
        // for the grouped hosts are fetched from the admin server, so licensing uses its view.
        // Elsewhere null is passed and the counts are computed locally.
        JSONObject remoteDeviceDetails = null;
        if (ServerDetailsBean.getInstance().isDistributedSetup() && !ServerDetailsBean.getInstance().isAdminServer()) {
            remoteDeviceDetails = MSDeviceManagementHandler.getRemoteDetailsFromAdminServer(collectHostDetails(doo), "getRemoteDeviceDetails");
        }
        return inheritedHostBatchupdate(doo, status, remoteDeviceDetails);
    }

    /**
     * batch update device from ADS to ELA Devices
     *
     * @doo DataObject of Hosts
     * @status log collection status
     * @throws Exception
     */
    public static String inheritedHostBatchupdate(DataObject doo, Integer status, JSONObject remoteDeviceDetails) throws Exception {
        // Status 1 enables within license limits, and status 2 runs the two-pass update below. Any
        // other status is written to every HostDetails row without checks. The return is a message
        // key or text when something could not be enabled, else null.
        String error = null;
        if (status == 1) {
            error = enableHostBasedOnLicenseCount(doo, status, remoteDeviceDetails); // should the error be given due to inability to enable the hosts based on license count, even though the enabled hosts are synced up to remote?
        } else if (status == 2) {
            error = updateSacnNowBasedOnHostStatus(doo, status);
        } else {
            updateLogCollectionStatus(doo, status);
        }
        return error;
    }

    /**
     * Works in two passes over doo. First, HostDetails rows whose status is not 0 are set to the
     * new status directly. Then Hosts rows joined to HostDetails whose status is not 1 are grouped
     * and passed through the license check, and only this second pass can return a message.
     */
    private static String updateSacnNowBasedOnHostStatus(DataObject doo, Integer status) throws Exception {

        Criteria criteria = new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), 0, 1);

        Iterator<?> itr = doo.getRows("HostDetails", criteria);
        if (itr.hasNext()) {
            updateLogCollectionStatus(itr, doo, status, !DistributedSystemProperties.getInstance().isManagedServer());
        }

        criteria = new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), 1, 1);

        Join join = new Join("HostDetails", "Hosts", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 1);

        itr = doo.getRows("Hosts", criteria, join);

        if (itr.hasNext()) {
            JSONObject json = collectHostDetails(itr, doo);
            return enableHostBasedOnLicenseCount(doo, json, status);
        }

        return null;
    }

    /**
     * Applies the status to every HostDetails row in doo, with the flag derived from whether this
     * is a managed server.
     */
    public static void updateLogCollectionStatus(DataObject doo, Integer status) throws Exception {
        Iterator<?> itr = doo.getRows("HostDetails");
        updateLogCollectionStatus(itr, doo, status);
    }

    public static void updateLogCollectionStatus(Iterator<?> itr, DataObject doo, Integer status) throws Exception {
        updateLogCollectionStatus(itr, doo, status, !DistributedSystemProperties.getInstance().isManagedServer());
    }

    /**
     * Each row is written and persisted on its own through updateStatus, so an exception stops the
     * loop with earlier rows already saved.
     */
    public static void updateLogCollectionStatus(Iterator<?> itr, DataObject doo, Integer status, boolean... flag) throws Exception {
        while (itr.hasNext()) {
            Row hostDetails = (Row) itr.next(); // update status
            updateStatus(doo, hostDetails, status, flag);
        }
    }

    /**
     * The order matters. The row change is first recorded in doo, then the whole DataObject is
     * written to the database with the given flags, and only after that are the log store and the
     * log collector update queue told about the new status. The row must carry HOST_ID and TYPE.
     */
    public static void updateStatus(DataObject doo, Row hostdetails, Integer status, boolean... flag) throws Exception {
        hostdetails.set("LOG_COLLECTION_STATUS", status);
        doo.updateRow(hostdetails);   //update modification to DataObject
        ITSFDBUtil.updateDataObject(doo, flag); //update all modification in database

        LogStoreHandler.setLogCollectionStatus(new Long[]{(Long) hostdetails.get("HOST_ID")}, (String) hostdetails.get("TYPE"), status);
        LCUpdateRequestManager.getInstance().handleUpdateRequest((Long) hostdetails.get("HOST_ID"), LCModifiedOperation.UPDATE, LCModifiedCategory.DEVICE);
    }

    /**
     * Groups every Hosts row in doo by source product and domain before the license rules are
     * applied.
     */
    private static String enableHostBasedOnLicenseCount(DataObject doo, Integer status, JSONObject remoteDeviceDetails) throws Exception {
        JSONObject hostDetails = collectHostDetails(doo); // structure of hostDetails will be {source_product:{domain1:[host1,host2],domain2:[host3]}}
        return enableHostBasedOnLicenseCount(doo, hostDetails, status, remoteDeviceDetails);
    }

    private static String enableHostBasedOnLicenseCount(DataObject doo, JSONObject hostDetails, Integer status) throws Exception {
        return enableHostBasedOnLicenseCount(doo, hostDetails, status, null);
    }

    /**
     * Applies the per-domain license rules to each source product, passing that product's slice of
     * the remote details when present. When several products report a message, the last non-null
     * one is returned.
     */
    private static String enableHostBasedOnLicenseCount(DataObject doo, JSONObject hostDetails, Integer status, JSONObject remoteDeviceDetails) throws Exception {
        String response = null, message;
        for (Iterator<?> sourceProducts = hostDetails.keys(); sourceProducts.hasNext(); ) {
            String sourceProduct = (String) sourceProducts.next();
            JSONObject json = hostDetails.getJSONObject(sourceProduct);
            JSONObject srcProductDeviceDetails = remoteDeviceDetails != null ? remoteDeviceDetails.optJSONObject(sourceProduct) : null;
            message = handleWithMultipleDomains(doo, json, sourceProduct, status, srcProductDeviceDetails);
            if (message != null) {
                response = message;
            }
        }
        return response;
    }

    /**
     * Enables hosts of one source product, domain by domain, keeping running counts of enabled
     * inherited servers and workstations so each enablement uses up remote license room. The
     * counts start from the remote details when given, else from the local database.
     */
    private static String handleWithMultipleDomains(DataObject doo, JSONObject hostDetails,
                                                    String sourceProduct, Integer status, JSONObject remoteDeviceDetails) throws Exception {
        String response = null, hostType;
        Row hostdetails;
        JSONObject result;
        int workstationCount, server_Count;
        Integer inheritedServerDeviceCount, inheritedWksDeviceCount, totalHostCount;
        if (remoteDeviceDetails != null) {
            inheritedServerDeviceCount = remoteDeviceDetails.getInt("INHERITED_SERVER_DEVICE_COUNT");
            inheritedWksDeviceCount = remoteDeviceDetails.getInt("INHERITED_WKS_DEVICE_COUNT");
        } else {
            inheritedServerDeviceCount = getEnabledInheritedHostCount(sourceProduct, true); //count excluding inherited hosts that are disabled and converted into local
            inheritedWksDeviceCount = getEnabledInheritedHostCount(sourceProduct, false);
        }

        // The total grows only in the STATUS branch and the no-subtype branch below. It is the
        // number compared against the combined remote count for hosts without a subtype.
        totalHostCount = (inheritedServerDeviceCount + inheritedWksDeviceCount); // enabled inherited hosts
        for (Iterator<?> domains = hostDetails.keys(); domains.hasNext(); ) {
            String domain = (String) domains.next();
            JSONArray hostNames = hostDetails.getJSONArray(domain);
            // Uses a cached per-domain remote result when the admin server supplied one; otherwise
            // the remote product is asked directly, once per domain.
            if (remoteDeviceDetails != null && remoteDeviceDetails.has(domain) && remoteDeviceDetails.getJSONObject(domain).has("RESULT_FROM_REMOTE_DEVICE")) {
                result = remoteDeviceDetails.getJSONObject(domain).getJSONObject("RESULT_FROM_REMOTE_DEVICE");
            } else {
                result = getResultFromRemoteHost(sourceProduct);
            }
            workstationCount = result.has("WORKSTATION_HOST_COUNT") ? result.getInt("WORKSTATION_HOST_COUNT") : 0;
            server_Count = result.has("SERVER_HOST_COUNT") ? result.getInt("SERVER_HOST_COUNT") : 0;
            // An error message from the remote side stops processing of the remaining domains of
            // this product and leaves their hosts unchanged.
            if (result.has("eMESSAGE")) {
                response = result.optString("eMESSAGE", null);
                break;
            }

            for (int index = 0; index < hostNames.length(); index++) {
                hostdetails = HostDBHandler.getSyncedDeviceDetailsRow(doo, hostNames.optString(index, null));
                hostType = (String) hostdetails.get("SUBTYPE");
                // A STATUS answer allows every host. loadResultObject stores it as the string
                // "TRUE", which JSONObject.getBoolean accepts. The counts still rise so later
                // checks see the new hosts.
                if (result.has("STATUS") && result.getBoolean("STATUS")) {
                    updateHostRowAndSlid(doo, hostdetails, status);
                    if (hostType != null && hostType.toUpperCase().contains("WKS")) {
                        inheritedWksDeviceCount++;
                    } else {
                        inheritedServerDeviceCount++;
                    }
                    totalHostCount++;
                } else if (hostType == null) {
                    if ((workstationCount + server_Count) <= totalHostCount) {
                        return "eventlog.inheritedhost.status.message.license.limit";
                    }
                    updateHostRowAndSlid(doo, hostdetails, status);
                    totalHostCount++;
                } else if (hostType.toUpperCase().contains("WKS")) {
                    if (workstationCount > inheritedWksDeviceCount) {
                        updateHostRowAndSlid(doo, hostdetails, status);
                        inheritedWksDeviceCount++;
                    } else if (switchHostAndInheritedHost(hostNames.optString(index, null), domain, sourceProduct, status)) {
                        LOGGER.info("Converted inherited host to localhost on enable " + hostNames.optString(index, null) + " : " + domain);
                        convertToLocalHost(hostNames.optString(index, null), domain, status);
                        updateHostRowAndSlid(doo, hostdetails, status);
                    } else {
                        response = "eventlog.inheritedhost.status.message.license.limit"; // should we skip to the next host to update log collection based on license count of the other host is different from the current one in the list. this will take care of cases when licenses are available only for server device in remote but the hosts in the list are all of WKS type
                    }
                } else // windows server type
                {
                    // Example: with 3 server licenses and 2 enabled, the first server host is
                    // enabled and the count rises to 3. The next server host then fails the check
                    // and records the limit message.
                    if (server_Count > inheritedServerDeviceCount) {
                        updateHostRowAndSlid(doo, hostdetails, status);
                        inheritedServerDeviceCount++;
                    } else {
                        response = "eventlog.inheritedhost.status.message.license.limit";
                    }
                }
                LOGGER.info(" Host " + hostNames.optString(index, null) + "  Successfully processed");
            }
            LOGGER.info(domain + " Doamin Host Successfully processed");
        }
        return response;
    }


    /**
     * Shorthand used when enabling workstations. It always sends workstation type 301 and "TRUE",
     * and returns false on any exception.
     */
    public static boolean switchHostAndInheritedHost(String hostName, String domainName, String sourceproduct, int status) {
        try {
            return switchHostAndInheritedHost(hostName, domainName, sourceproduct, "TRUE", 301, status);
        } catch (Exception e) {
            LOGGER.info("Exception occured while switching inheritedjhost to localhost " + hostName + " : " + domainName + "Reason : " + e);
        }

        return false;
    }

    /**
     * Writes the status with the flag set when this is not a managed server, the same flag the
     * other batch paths use.
     */
    private static void updateHostRowAndSlid(DataObject doo, Row hostdetails, Integer status) throws Exception {
        updateStatus(doo, hostdetails, status, !DistributedSystemProperties.getInstance().isManagedServer());
    }

    private static JSONObject collectHostDetails(DataObject doo) throws DataAccessException, JSONException {
        Iterator<?> itr = doo.getRows("Hosts");
        return collectHostDetails(itr, doo);
    }

    // collects into a JSONObject like hostDetails={sourceProduct1:{domain1:[Host1,Host2,Host3]},sourceproduct2:{domain2:[Host1,Host2,Host3]}}
    private static JSONObject collectHostDetails(Iterator<?> itr, DataObject doo) throws DataAccessException, JSONException {
        JSONObject hostDetails = new JSONObject();     //key as sourceproduct and value as JSON(key: domain and value : JSONArray of hosts)
        Row row;
        Long deviceId, domainId;
        String hostName;

        while (itr.hasNext()) {
            row = (Row) itr.next();
            // The domain comes from the device id, and the matching HostDetails row then replaces
            // row, so the host name must be read from Hosts before that.
            deviceId = (Long) row.get("HOST_ID");
            domainId = DeviceUtil.getDomainIdFromDeviceId(deviceId);
            hostName = (String) row.get("HOST_NAME");
            Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), row.get("HOST_ID"), 0);
            row = doo.getRow("HostDetails", criteria);
            // A domain host needs its domain row present in doo under ADSDomainHandler.tableName
            // to supply the name. Hosts with no domain are grouped under WorkGroup only when they
            // are Windows devices; others are left out of the result.
            if (domainId != null) {
                Row domainDetails = doo.getRow(ADSDomainHandler.tableName, new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_ID"), domainId, 0));
                checkAndUpdateHostDetails((String) domainDetails.get("DOMAIN_NAME"), (String) row.get("SOURCE_PRODUCT"), hostName, hostDetails);
            } else if (row.get("TYPE").toString().equalsIgnoreCase(DeviceCategory.WINDOWS.getCategoryName())) {
                //work group condition
                checkAndUpdateHostDetails("WorkGroup", (String) row.get("SOURCE_PRODUCT"), hostName, hostDetails);
            }
        }
        return hostDetails;
    }

    /**
     *
     * @param domainName
     * @param source_product
     * @param hostName
     * @param hostDetails JSONObject "Host details is unordered."
     * @throws JSONException
     */
    private static boolean checkAndUpdateHostDetails(String domainName, String source_product, String hostName, JSONObject hostDetails) throws JSONException {
        // Appends hostName to the array for its product and domain, creating either level when
        // missing. Example: adding h1 then h2 for product P and domain D gives {P:{D:[h1,h2]}}. No
        // duplicate check is done, and a null product or domain skips the host and returns false.
        if (source_product != null && domainName != null) {

            if (hostDetails.has(source_product)) {
                JSONObject product = hostDetails.getJSONObject(source_product);
                if (product.has(domainName)) {
                    JSONArray array = product.getJSONArray(domainName);
                    array.put(hostName);
                } else {
                    JSONArray array = new JSONArray();
                    array.put(hostName);
                    product.put(domainName, array);
                }
            } else {
                JSONObject product = new JSONObject();
                JSONArray array = new JSONArray();
                array.put(hostName);
                product.put(domainName, array);
                hostDetails.put(source_product, product);
            }
        } else {
            LOGGER.info("Invalid details source_product or domainName becomes Null " + source_product + "  " + domainName);
            return false;
        }
        return true;
    }


    /**
     * Update inherited host from ADS to ELA Devices
     *
     * @hostId Long of hostid deviceid
     * @status int of Status
     * @doo DataObject
     * @throws Exception
     */
    @Deprecated
    public static String updateInheritedHost(DataObject doo, Long hostId, Integer status) throws Exception {
        // Older single-host path. It finds the host's rows by id; for an enable it asks the remote
        // side for license details and enables only on a positive answer, while any other status
        // is written without checks. It returns a message key or text on refusal, else null.
        String message = null;
        String source_product = null, domain;
        JSONArray hostnames = new JSONArray();
        Row hostDetails = null, host;

        // An empty DataObject is answered with a plain text message instead of a key.
        if (doo.isEmpty()) {
            return "Unable to find requested host";
        }

        Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), hostId, 0);
        hostDetails = doo.getRow("HostDetails", criteria);


        criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostId, 0);

        // A failure reading the Hosts row is printed and processing continues.
        try {
            host = doo.getRow("Hosts", criteria);
            if (host.get("HOST_NAME") != null) {
                hostnames.put((String) host.get("HOST_NAME"));
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        // DOMAIN_NAME is read here from HostDetails, unlike the other paths, which look the domain
        // up by id.
        source_product = (String) hostDetails.get("SOURCE_PRODUCT");
        domain = (String) hostDetails.get("DOMAIN_NAME");

        Integer workstation = getEnabledInheritedHostCount(source_product, false);
        Integer server = getEnabledInheritedHostCount(source_product, true);
        Integer inheritedHostCount = workstation + server;


        if (status == 1) {
            JSONObject result = getResultFromRemoteHost(source_product);
            // Remote error text is returned as is, and a STATUS answer enables the host. With no
            // STATUS, HOST_COUNT or message, the component-down key is returned.
            if (result.has("eMESSAGE")) {
                message = result.optString("eMESSAGE", null);

            } else if (result.has("STATUS") && result.getBoolean("STATUS")) {
                updateStatus(doo, hostDetails, status, true);
            } else if (result.has("HOST_COUNT")) {
                if (result.getInt("HOST_COUNT") < (inheritedHostCount)) {
                    updateStatus(doo, hostDetails, status, true);
                } else {
                    message = "eventlog.inheritedhost.status.message.license.limit";
                }
            } else {
                message = "eventlog.inheritedhost.status.message.component.down";
            }
        } else {
            // Statuses other than enable pass straight through, with the flag forced to true.
            updateStatus(doo, hostDetails, status, true);
        }
        return message;
    }


    /**
     * Delete Inherited host from ELA through webclient to  ELA and inherited host from ADAP
     *
     * @param hostProperties
     * @return checkAnddeleteHost
     * @throws Exception
     */
    public static boolean checkAnddeleteHost(Properties hostProperties) throws Exception {
        // Delegates deletion to the device management instance.
        return Log360DeviceManagementUtil.getDeviceManagementInstance().deleteDevice(hostProperties);
    }


    /**
     * Asks the remote side to switch a host between local and inherited; isInherited is the string
     * "TRUE" or "FALSE". Null names return false. On a distributed non-admin node the request is
     * forwarded to the admin server and its STATUS decides. Otherwise the current enabled and
     * licensed counts for the host's type go with the request, and only an sSTATUS of SUCCESS, in
     * any case, counts as done. Any exception is printed and gives false.
     */
    public static boolean switchHostAndInheritedHost(String hostName, String domainName, String source_product, String isInherited, int device_type, int status) throws Exception {
        try {
            if (domainName == null || hostName == null) {
                LOGGER.fine("Unable to process request hostname or domain name becomes null  : " + hostName + " , " + domainName);
                return false;
            }
            if (ServerDetailsBean.getInstance().isDistributedSetup() && !ServerDetailsBean.getInstance().isAdminServer()) {
                JSONObject req = new JSONObject();
                req.put("DEVICE_NAME", hostName);
                req.put("DOMAIN_NAME", domainName);
                req.put("SOURCE_PRODUCT", source_product);
                req.put("ISINHERITED", isInherited);
                req.put("DEVICE_TYPE", device_type);
                req.put("DEVICE_STATUS", status);
                JSONObject respJson = MSDeviceManagementHandler.getRemoteDetailsFromAdminServer(req, "switchLocalAndInheritedDevices");
                return respJson.optBoolean("STATUS");
            } else {
                Object parentProduct = HostDBHandler.getParentProductSeqNumber();
                Properties params = new Properties();
                params.setProperty("DOMAIN_NAME", domainName);
                params.setProperty("HOST_NAME", hostName);
                params.setProperty("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber());
                params.setProperty("DESTINATION_SEQUENCE_NUMBER", source_product);
                params.setProperty("CHANGETO_INHERITED", isInherited);
                params.setProperty("ADD_REQUEST_INITIATED_BY", source_product);
                // A status of 0 is sent as "false"; every other value is sent as "true".
                params.setProperty("DEVICE_STATUS", (status == 0 ? "false" : "true"));
                int enabledCount, licenseCount;
                // The workstation type sends workstation counts; every other type code sends the
                // server counts.
                if (device_type == WORKSTATION) {
                    enabledCount = LicenseHandler.getInstance().getConfiguredELAWindowsWorkstations();
                    licenseCount = LicenseHandler.getInstance().getnoOfWindowsWorkstationDevicesForADAP();
                } else {
                    enabledCount = LicenseHandler.getInstance().getConfiguredELAWindowsServerDevices();
                    licenseCount = LicenseHandler.getInstance().getnoOfWindowsServerDevicesForADAP();
                }
                params.setProperty("CURRENT_ENABLED_COUNT", "" + enabledCount);
                params.setProperty("CURRENT_LICENSED_COUNT", "" + licenseCount);
                params.setProperty("MACHINE_TYPE_PRIORITIZED", "true");
                Criteria crit = new Criteria(Column.getColumn("ADSProductDetails", "SEQUENCE_ID"), parentProduct, 0);
                DataObject dobj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADSProductDetails", crit);
                // Without a product details row for the parent sequence number there is no API id
                // to call, and the method falls through to false.
                if (!dobj.isEmpty()) {
                    RestAPI api = new RestAPI();
                    api.execute(RestAPIUtil.getAPIId((Long) dobj.getFirstValue("ADSProductDetails", "PRODUCT_ID"), CONVERT_HOST_API), params);
                    JSONObject responseResult = api.getResponseJSON();
                    LOGGER.info("responseResult in ADAP: " + responseResult);
                    if (responseResult != null && responseResult.has("sSTATUS") && responseResult.optString("sSTATUS", null).equalsIgnoreCase("SUCCESS")) {
                        return true;
                    } else {
                        LOGGER.info("Failed to Update Details in remote server for host  : " + hostName + " details : " + responseResult);
                        return false;
                    }
                } else {
                    LOGGER.info("Unable to Find product API");
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return false;
    }

    private static void updateNewSequenceNumber(String newSeqNumber, DataObject dobj) throws DataAccessException {
        boolean status = false;
        Row row = dobj.getFirstRow("HostDetails");
        String oldSeqNumber = (String) row.get("SOURCE_PRODUCT");

        if (oldSeqNumber == null) {
            status = true;
            row.set("SOURCE_PRODUCT", oldSeqNumber);
        } else if (newSeqNumber != null && !newSeqNumber.equals(oldSeqNumber)) {
            status = true;
            row.set("SOURCE_PRODUCT", newSeqNumber);
        }
        // The row is written back and persisted only when one of the branches above flagged a
        // change.
        if (status) {
            dobj.updateRow(row);
            persistenceLite.update(dobj);
        }
    }


    /**
     * @param devicename    String
     * @param domainName    String
     * @param source_product String
     * @param status Integer
     * @return convertToInheritedHost boolean
     */
    public static boolean convertToInheritedHost(String devicename, String domainName, String source_product, Integer status) {
        // WorkGroup hosts are found by their workgroup host id and keep a null category id. Others
        // are looked up by name and domain, with the unique domain id resolved from the name. A
        // null domain name or any lookup failure is printed and returns false.
        try {
            Long categoryId = null;
            DataObject doo;
            if (domainName.equalsIgnoreCase("WorkGroup")) {
                doo = HostDBHandler.getHostDetailsDO(HostDBHandler.getWorkGroupHostId(devicename));
            } else {
                categoryId = DomainSyncHandler.getUniqueASDomainId(domainName);
                doo = HostDBHandler.getDeviceDO(devicename, domainName);
            }
            return convertToInheritedHost(doo, source_product, status, categoryId, domainName);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return false;
    }

    /**
     * @param doo            DataObject
     * @param source_product String
     * @param domainId      Long
     * @param domainName      String
     * @param status     Integer
     * @return convertToInheritedHost
     * @throws DataAccessException
     */
    public static boolean convertToInheritedHost(DataObject doo, String source_product, Integer status, Long domainId, String domainName) throws DataAccessException {
        // The value 1 asks the device management instance for an inherited conversion, recording
        // source_product as the source; convertToLocalHost passes 0 instead.
        return Log360DeviceManagementUtil.getDeviceManagementInstance().convertDeviceToLocalOrInherited(doo, source_product, domainId, domainName, 1, status);
    }


    /**
     *
     * @param devicename String
     * @param domainName      String
     * @param status     Integer
     * @return convertToLocalHost
     */
    public static boolean convertToLocalHost(String devicename, String domainName, Integer status) {   //Here status is log collection status
        try {
            // Same lookup as convertToInheritedHost, except the domain id is resolved for
            // WorkGroup too. Exceptions are printed and return false.
            DataObject doo = domainName.equalsIgnoreCase("WorkGroup") ?
                    HostDBHandler.getHostDetailsDO(HostDBHandler.getWorkGroupHostId(devicename)) : HostDBHandler.getDeviceDO(devicename, domainName);
            return convertToLocalHost(doo, DomainSyncHandler.getUniqueASDomainId(domainName), domainName, status);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return false;
    }

    /**
     * @param doo        DataObject
     * @param domainId   Long
     * @param domainName String
     * @param status     Integer
     * @return convertToLocalHost
     * @throws DataAccessException
     */
    public static boolean convertToLocalHost(DataObject doo, Long domainId, String domainName, Integer status) throws DataAccessException {   //Here status is log collection status
        // A local conversion records this server's own current sequence number as the source
        // product.
        return Log360DeviceManagementUtil.getDeviceManagementInstance().convertDeviceToLocalOrInherited(doo, ProductUniqueSeqGenerator.getCurrentSeqNumber(), domainId, domainName, 0, status);
    }

    /**
     * Always returns an object: either a count or STATUS result built by loadResultObject, or an
     * eMESSAGE entry. A null source product, a missing parent product row or any failure ends in a
     * message. The first and last of these give a plain text message rather than a key.
     */
    public static JSONObject getResultFromRemoteHost(String sourceProduct) throws Exception {
        JSONObject responseResult = null;
        JSONObject resultObj = new JSONObject();
        try {
            Properties params = new Properties();
            if (sourceProduct == null) {
                throw new Exception("Unable to find Source Product");
            }
            params.setProperty("DESTINATION_SEQUENCE_NUMBER", sourceProduct);
            Object parentProduct = HostDBHandler.getParentProductSeqNumber();
            params.setProperty("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber());
            Criteria crit = new Criteria(Column.getColumn("ADSProductDetails", "SEQUENCE_ID"), parentProduct, 0);
            DataObject dobj = persistenceLite.get("ADSProductDetails", crit);
            if (!dobj.isEmpty()) {
                RestAPI api = new RestAPI();
                api.execute(RestAPIUtil.getAPIId((Long) dobj.getFirstValue("ADSProductDetails", "PRODUCT_ID"), HOST_DETAILS_API), params);
                responseResult = api.getResponseJSON();
            }
            LOGGER.info("Response From Remote Machine : " + responseResult);
            loadResultObject(responseResult, resultObj);
            LOGGER.info("Resolved Result  : " + resultObj);
        } catch (Exception exp) {
            resultObj.put("eMESSAGE", "Unable to Connect to remote Machine");
        }
        return resultObj;
    }

    /**
     * Normalises the remote reply into exactly one form: an eMESSAGE with the license-limit,
     * license-expired or component-down key, a STATUS of "TRUE", or copies of the count fields.
     * IS_VALID takes precedence over the expiry flag, which takes precedence over the counts. The
     * expiry key is used whenever IS_LICENSE_EXPIRED is present, whatever its value.
     */
    private static void loadResultObject(JSONObject responseResult, JSONObject resultObj) throws JSONException {
        if (responseResult != null) {

            if (responseResult.has("IS_VALID")) {
                if (!responseResult.getBoolean("IS_VALID")) {
                    resultObj.put("eMESSAGE", "eventlog.inheritedhost.status.message.license.limit");
                } else {
                    resultObj.put("STATUS", "TRUE");
                }
            } else if (responseResult.has("IS_LICENSE_EXPIRED")) {

                resultObj.put("eMESSAGE", "eventlog.inheritedhost.status.message.license.expired");
            } else if (responseResult.has("HOST_COUNT")
                    || responseResult.has("SERVER_HOST_COUNT")
                    || responseResult.has("WORKSTATION_HOST_COUNT")) {
                if (responseResult.has("HOST_COUNT")) {
                    resultObj.put("HOST_COUNT", responseResult.getInt("HOST_COUNT"));
                }
                if (responseResult.has("SERVER_HOST_COUNT")) {
                    resultObj.put("SERVER_HOST_COUNT", responseResult.getInt("SERVER_HOST_COUNT"));
                }
                if (responseResult.has("WORKSTATION_HOST_COUNT")) {
                    resultObj.put("WORKSTATION_HOST_COUNT", responseResult.getInt("WORKSTATION_HOST_COUNT"));
                }
            } else {
                resultObj.put("eMESSAGE", "eventlog.inheritedhost.status.message.component.down");
            }
        } else {
            resultObj.put("eMESSAGE", "eventlog.inheritedhost.status.message.component.down");
        }
    }

    /**
     * Counts HostDetails rows of the given source product that are inherited and have a log
     * collection status other than 0, split by SUBTYPE. Servers have a non-null subtype not
     * matching *WKS*, and workstations a non-null subtype matching it, so rows with a null subtype
     * count as neither. Returns null when no row comes back or the query fails.
     */
    public static Integer getEnabledInheritedHostCount(Object sourceProduct, boolean isServer) throws SQLException, QueryConstructionException {
        Integer count = null;
        Connection con = null;
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("HostDetails"));
            query.addSelectColumn(Column.getColumn(null, "*").count());
            Criteria crit = new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), 0, 1);
            crit = crit.and(new Criteria(Column.getColumn("HostDetails", "SOURCE_PRODUCT"), sourceProduct, 0));
            crit = crit.and(new Criteria(Column.getColumn("HostDetails", "ISINHERITED"), 1, 0));
            if (isServer) {
                crit = crit.and(new Criteria(Column.getColumn("HostDetails", "SUBTYPE"), null, 1));
                crit = crit.and(new Criteria(Column.getColumn("HostDetails", "SUBTYPE"), "*WKS*", 3));
            } else {
                crit = crit.and(new Criteria(Column.getColumn("HostDetails", "SUBTYPE"), null, 1)); //WKS Type
                crit = crit.and(new Criteria(Column.getColumn("HostDetails", "SUBTYPE"), "*WKS*", 2));
            }
            query.setCriteria(crit);
            RelationalAPI api = RelationalAPI.getInstance();
            con = api.getConnection();
            DataSet dataSet = api.executeQuery(query, con);
            // A count query yields one row; the loop keeps the value of the last row read.
            while (dataSet.next()) {
                count = (Integer) dataSet.getValue(1);
            }
            dataSet.close();
        } catch (Exception e) {
            return count;
        } finally {
            con.close();
        }

        return count;
    }


    /**
     * Converts all inherited devices to local devices.
     */
    public static void convertInheritedDevicesToLocal(boolean disableDevices) {
        // Any exception from the bulk conversion is only logged, so callers cannot tell whether it
        // ran.
        try {
            Log360DeviceManagementUtil.getDeviceManagementInstance().convertAllInheritedDevicesToLocal(disableDevices);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception caught inside convertDevicesToLocal isUpdate = " + disableDevices + " ; " + e);
        }
    }

    /**
     * Republishes host add/delete data and runs a host synchronisation on a new named thread, then
     * returns at once without waiting or reporting errors.
     */
    public static void updateDeviceStatusBasedOnLicense() {
        Thread t1 = new Thread(() -> {
            DBSyncModulesContainer.publishExistingData("HostAddDeleteSync");
            com.adventnet.sa.server.util.HostDBHandler.synchronizeNow("License update host sync");
        });
        t1.setName("LicenseUpdateDeviceSync");
        t1.start();
    }

    /**
     * The device is looked up by its short name. Any failure, including a missing row, is logged
     * and answered with false.
     */
    public static boolean validateInheritedHost(String devicename, String domainName, String source_product) throws DataAccessException {
        try {
            DataObject doo = HostDBHandler.getDeviceDO(InetAddressHandler.getNameFromFQDN(devicename), domainName);
            Row row = doo.getFirstRow("HostDetails");
            return validateInheritedHost(row, source_product);
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "validateInheritedHost:: error msg:" + exp.getMessage());
        }

        return false;
    }

    /**
     * True only for an inherited host whose stored source product is unset or equals
     * source_product; a null row gives false.
     */
    public static boolean validateInheritedHost(Row hostDetails, String source_product) throws DataAccessException {
        if (hostDetails == null) {
            return false;
        }
        String old_seqNumber = (String) hostDetails.get("SOURCE_PRODUCT");
        Integer isInherited = (Integer) hostDetails.get("ISINHERITED");
        if (isInherited == 1 && (old_seqNumber == null || ((source_product != null) && source_product.equals(old_seqNumber)))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends this server's current license code to the parent product. Returns false when the
     * product integration check fails, or when the call fails with either of two specific
     * exception messages. Every other failure, and a missing product row, still returns true.
     */
    public static boolean publishLicenseStatus() {
        boolean result = true;
        if(!com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(ProductsAndComponents.LOG360.getProductName())) {
            return false;
        }
        try {
            Object parentProduct = HostDBHandler.getParentProductSeqNumber();
            Criteria crit = new Criteria(Column.getColumn("ADSProductDetails", "SEQUENCE_ID"), parentProduct, 0);
            DataObject dobj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADSProductDetails", crit);
            if (!dobj.isEmpty()) {
                Properties params = new Properties();
                params.setProperty("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber());
                params.setProperty("LICENSE_CODE", LicenseHandler.getInstance().getLicenseType().getLicenseCode());
                RestAPI api = new RestAPI();
                api.execute(RestAPIUtil.getAPIId((Long) dobj.getFirstValue("ADSProductDetails", "PRODUCT_ID"), "UPDATE_HOST_LICENSE_STATUS"), params);
            }
        } catch (Exception exp){
            String message = exp.getMessage();
            if("00000002".equals(message) || "00000011".equals(message)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * The configuration is written first, and the in-memory flag changes only if that write
     * reports success, so a failed write leaves both as they were.
     */
    public static boolean updateInheritedDeviceSyncSettings(boolean enableSync) {
        LOGGER.log(Level.INFO, "updating inherited device sync: enableSync:" + enableSync);
        boolean status = CommonUtil.updateSysConfiguration("IS_INHERITED_DEVICE_SYNC_ENABLED", enableSync, true);
        if (status) {
            IS_INHERITED_DEVICE_SYNC_ENABLED.set(enableSync);
        }
        return status;
    }
    
    /**
     * Reads the in-memory flag, which holds the configuration value from class load or from the
     * last successful update.
     */
    public static boolean getInheritedDeviceSyncStatus() {
    	return IS_INHERITED_DEVICE_SYNC_ENABLED.get();
    }
}
