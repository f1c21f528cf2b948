/*
 * Handles a request to switch a host between the inherited and the local form, reading host,
 * domain, machine type and remote enabled and licensed counts from request parameters. switchHost
 * maps MACHINE_TYPE to the SERVER or WORKSTATION code and picks one of two flows: the prioritized
 * flow whenever MACHINE_TYPE_PRIORITIZED is present, otherwise the existing flow driven by
 * CHANGETO_INHERITED. Both flows weigh the remote counts against local license figures from
 * LicenseHandler or HostDBHandler, call InheritedDeviceHandler to convert the host, and then write
 * the outcome into the caller's JSONObject through loadResultData. No state is kept between calls.
 */
package com.calvodex.ela.server.dbsync.device;

import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ela.server.common.license.LicenseHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class InheritedDeviceUtil {

    private static final int ENABLED               = 1;
    /**
     * DISABLED is passed to the conversion calls as the status argument; every other conversion in
     * this class passes null there instead.
     */
    private static final int DISABLED              = 0;
    /**
     * SERVER and WORKSTATION are the type codes switchHost derives, and they are also the argument
     * given to HostDBHandler.getEnabledWindowsDeviceCount.
     */
    private static final int SERVER                = 1;
    private static final int WORKSTATION           = 2;
    /**
     * These two MACHINE_TYPE values are the only ones mapped to WORKSTATION; any other value,
     * including a missing parameter, is treated as SERVER.
     */
    private static final String ADAP_WORKSTATION_ENABLED = "4096";
    private static final String ADAP_WORKSTATION_DISABLED = "8192";
    private static final String DC                 = "1";
    private static final Logger LOGGER = Logger.getLogger(
            InheritedDeviceUtil.class.getName());
    
    /**
     * Gathers details such as device type (MS/WS) and domain controller status from the request packet
     * and converts the device to an inherited or local device accordingly.
     *
     * @param responseBuilder JSONObject - to fill the success /failure result.
     * @param request HttpServletRequest - request packet.
     */
    public static void switchHost(JSONObject responseBuilder, HttpServletRequest request) {
        // CHANGETO_INHERITED is read only by the existing flow, which compares it
        // case-insensitively with TRUE and FALSE.
        String is_inherited = request.getParameter("CHANGETO_INHERITED");
        String machineType = request.getParameter("MACHINE_TYPE");
        String machineTypePrioritized = request.getParameter("MACHINE_TYPE_PRIORITIZED");
        boolean dcStatus = false;
        // Domain controller status is read only when MACHINE_TYPE is 1, and then DEVICE_STATUS
        // must be present; for every other type dcStatus stays false.
        if("1".equalsIgnoreCase(machineType))
        {
            dcStatus = request.getParameter("DEVICE_STATUS").equalsIgnoreCase("true");
        }
        // Example: MACHINE_TYPE 4096 or 8192 gives 2 (WORKSTATION), while 1 or null gives 1
        // (SERVER); the literals match the SERVER and WORKSTATION constants.
        int type = (machineType != null && (machineType.equals(ADAP_WORKSTATION_ENABLED) || machineType.equals(ADAP_WORKSTATION_DISABLED))) ? 2 : 1;
        // Only presence matters: any non-null value selects the prioritized flow, and the method
        // returns so the existing flow never runs as well.
        if (machineTypePrioritized!=null) {
            switchMachineTypePrioritized(request, responseBuilder, type, dcStatus);
            return;
        }
        switchWithExistingFlow(request, is_inherited, type, responseBuilder);
    }

    /**
     * Order of preference: a free remote license or a domain controller makes an enabled inherited
     * device; failing that, a free local license makes an enabled local device; failing that, a
     * server becomes a disabled inherited device and a workstation a disabled local device.
     */
    private static void switchMachineTypePrioritized(HttpServletRequest request, JSONObject responseObj, int type, boolean dcStatus) {
        
        String hostName = request.getParameter("HOST_NAME");
        String domainName = request.getParameter("DOMAIN_NAME");
        // Integer.parseInt throws NumberFormatException on a missing or non-numeric count, and
        // nothing here catches it.
        int remote_enabled_count = Integer.parseInt(request.getParameter("CURRENT_ENABLED_COUNT"));
        int remote_licensed_count = Integer.parseInt(request.getParameter("CURRENT_LICENSED_COUNT"));
        String reqSource_seqNumber = request.getParameter("SEQUENCE_ID");
        // Example: licensed 10 and enabled 9 leaves a remote slot; licensed 9 and enabled 9 falls
        // through to the local check unless dcStatus is true.
        if(remote_licensed_count > remote_enabled_count || dcStatus)
        {
            LOGGER.log(Level.INFO, "remote license available for {0}. Hence converting to enabled inherited host", hostName);
            InheritedDeviceHandler.convertToInheritedHost(hostName, domainName, reqSource_seqNumber, null);
            // Success is reported without looking at the boolean returned by
            // convertToInheritedHost.
            loadResultData(responseObj, true);
        }
        else
        {
            int localEnabledCount;
            int localLicenseCount;
            if(type == SERVER) {
                localEnabledCount = LicenseHandler.getInstance().getConfiguredELAWindowsServerDevices();
                localLicenseCount = LicenseHandler.getInstance().getnoOfWindowsServerDevicesForADAP();
            } else {
                localEnabledCount = LicenseHandler.getInstance().getConfiguredELAWindowsWorkstations();
                localLicenseCount = LicenseHandler.getInstance().getnoOfWindowsWorkstationDevicesForADAP();
            }
            LOGGER.log(Level.INFO,"Machine Type - {0}; Local license count - {1}; Enabled Count - {2}",new Object[]{type,localLicenseCount,localEnabledCount});
            // Example: local license 5 and enabled 5 leaves 0, so a server goes to the disabled
            // inherited branch.
            if(localLicenseCount - localEnabledCount > 0)
            {
                LOGGER.log(Level.INFO,"License count available in ELA hence converting to enabled local host - ",hostName);
                InheritedDeviceHandler.convertToLocalHost(hostName, domainName, null);
            }else if(type == SERVER) {
                LOGGER.log(Level.INFO,"Member server license count not available in both ELA / ADAP, converting to disabled inherited device - ",hostName);
                InheritedDeviceHandler.convertToInheritedHost(hostName, domainName, reqSource_seqNumber, DISABLED);
            }
            else {
                LOGGER.log(Level.INFO,"Workstation license count not available in both ELA / ADAP, converting to disabled local device - ",hostName);
                InheritedDeviceHandler.convertToLocalHost(hostName, domainName, DISABLED);
            }
            // All three local-side outcomes report FAILED, including the enabled local conversion.
            loadResultData(responseObj, false);
        }
    }

    /**
     * TRUE converts to inherited with no license check; FALSE tries local first, then inherited
     * when a remote slot is free, else rejects. Any other value writes nothing into responseObj,
     * and a null is_inherited throws.
     */
    private static void switchWithExistingFlow(HttpServletRequest request, String is_inherited, int type, JSONObject responseObj) {
        
        String hostName = request.getParameter("HOST_NAME");
        String domainName = request.getParameter("DOMAIN_NAME");
        int remote_enabled_count = Integer.parseInt(request.getParameter("CURRENT_ENABLED_COUNT"));
        int remote_licensed_count = Integer.parseInt(request.getParameter("CURRENT_LICENSED_COUNT"));
        String reqSource_seqNumber = request.getParameter("SEQUENCE_ID");
        if (is_inherited.equalsIgnoreCase("TRUE")) {
            LOGGER.log(Level.INFO,"Request based on old ADAP. Update ADAP to latest. "
                    + "Received from  : {0} to convert {1} host to inherited device",new Object[]{reqSource_seqNumber,hostName});
            boolean status = InheritedDeviceHandler.convertToInheritedHost(hostName, domainName, reqSource_seqNumber, null);
            loadResultData(responseObj, status);
        }
        if (is_inherited.equalsIgnoreCase("FALSE")) {
            LOGGER.log(Level.INFO,"Request based on old ADAP. Update ADAP to latest."
                    + " Received from  : {0}  to convert {1} host to Local device",new Object[]{reqSource_seqNumber,hostName});
            boolean status = false;
            int licensedhostCount;
            int totalHostCount;            
            if(type == WORKSTATION) {
                licensedhostCount = LicenseHandler.getInstance().getnoOfWindowsWorkstationDevicesForADAP();
                // This flow counts enabled devices of the type in the local database, not the
                // LicenseHandler configured count used by the prioritized flow.
                totalHostCount = HostDBHandler.getEnabledWindowsDeviceCount(WORKSTATION);
            }else{
                licensedhostCount = LicenseHandler.getInstance().getnoOfWindowsServerDevicesForADAP();
                totalHostCount = HostDBHandler.getEnabledWindowsDeviceCount(SERVER);
            }
            String requestInitiatedBy = request.getParameter("ADD_REQUEST_INITIATED_BY");
            String deviceStatus = request.getParameter("DEVICE_STATUS");
            // When this server's current sequence number equals ADD_REQUEST_INITIATED_BY and
            // DEVICE_STATUS parses as true, one is taken off the enabled count. Example: licensed
            // 10 and enabled 10 then compares 10 > 9 and allows the local conversion. A null
            // DEVICE_STATUS parses as false.
            if(requestInitiatedBy != null && requestInitiatedBy.equals(ProductUniqueSeqGenerator.getCurrentSeqNumber()) && Boolean.valueOf(deviceStatus)){
                LOGGER.log(Level.INFO, "Request initiated from local device");
                totalHostCount--;
            }
            // The comparison is strict: licensed 10 against 10 enabled moves on to the remote
            // check.
            if (licensedhostCount > totalHostCount) {
                status = InheritedDeviceHandler.convertToLocalHost(hostName, domainName, null);
            } else if (remote_enabled_count < remote_licensed_count) {
                LOGGER.log(Level.INFO, "current_enabled_count - {0} , current_licensed_count - {1}", new Object[]{remote_enabled_count,remote_licensed_count});
                InheritedDeviceHandler.convertToInheritedHost(hostName, domainName, reqSource_seqNumber,null);
                LOGGER.log(Level.INFO,"License count condn not satisfied, Based on remote device licened count local device is converted to synced device");
            } else {
                LOGGER.log(Level.INFO,"License limit Reached , raised request was rejected "
                        + "[new parameters are not recived - current_ENABLED_count ]");
            }
            // status is true only when the local conversion ran and returned true; the inherited
            // and rejected branches both report FAILED.
            loadResultData(responseObj, status);
        }
    }

    /**
     * Loads the success / failure status into the response object.
     *
     * @param responseObj JSONObject - response to be filled
     * @param status result of the operation
     */
    private static void loadResultData(JSONObject responseObj, boolean status) {
        
        // Success and failure use different keys, sSTATUS and eSTATUS, so callers must check which
        // key is present; an exception from put is logged and swallowed.
        try {
            if (status) {
                responseObj.put("sSTATUS", "SUCCESS");
            } else {
                responseObj.put("eSTATUS", "FAILED");
            }
        } catch (Exception exp) {
            LOGGER.log(Level.INFO,"Exception while loading result - ",exp.getMessage());
        }
    }
}
