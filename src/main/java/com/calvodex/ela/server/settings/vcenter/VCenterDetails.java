/*
 * Holds vCenter connection settings read once from a JSON object, plus fixed API folder, type,
 * image and log-collection values; device, IP address and associated device ID stay mutable for
 * later assignment.
 */
package com.calvodex.ela.server.settings.vcenter;

import org.json.JSONObject;

public class VCenterDetails {

    private final String loginName;
    private final String password;
    private final String protocol;
    private final Long port;
    private final Long vcenterID;
    private final Long monitorInterval;
    /**
     * Returned unchanged by getApiFPIFolder for every instance.
     */
    private static final String APIFOLDER = "sdk";
    private static final String TYPE = "vCenter";
    private static final String IMAGE = "images/logo_vCenter.gif";
    /**
     * Constant 1, returned by getLogCollectionStatus whatever the JSON input holds.
     */
    private static final Long LOG_COLLECTION_STATUS = 1L;
    /**
     * Public so other code can use the same key the constructor reads the password from.
     */
    public static final String VCENTER_PASSWORD_STRING = "VCENTER_PASSWORD";
    private String device;
    private String ipAddress;
    private Long associatedDeviceID;

    /**
     * optString and optLong give an empty string or 0 for a missing key instead of throwing;
     * ipAddress and associatedDeviceID are not read here and stay null until their setters run.
     */
    public VCenterDetails(JSONObject vcenterDetails) {
        device = vcenterDetails.optString("VCENTER_DEVICE");
        protocol = vcenterDetails.optString("VCENTER_PROTOCOL");
        // optLong returns a primitive long that autoboxes into the final Long field, so port, ID
        // and interval are never null.
        port = vcenterDetails.optLong("VCENTER_PORT");
        vcenterID = vcenterDetails.optLong("VCENTER_ID");
        monitorInterval = vcenterDetails.optLong("VCENTER_MONITOR_INTERVAL");
        loginName = vcenterDetails.optString("VCENTER_LOGIN_NAME");
        password = vcenterDetails.optString(VCENTER_PASSWORD_STRING);
    }

    public String getLoginName() {
        return loginName;
    }

    public String getPassword() {
        return password;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getDevice() {
        return device;
    }

    public Long getPort() {
        return port;
    }

    public String getApiFPIFolder(){
        return APIFOLDER;
    }

    public Long getVcenterID() {
        return vcenterID;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public Long getAssociatedDeviceID() {
        return associatedDeviceID;
    }

    public void setAssociatedDeviceID(Long associatedDeviceID) {
        this.associatedDeviceID = associatedDeviceID;
    }

    public Long getMonitorInterval() {
        return monitorInterval;
    }

    public String getTYPE() {
        return TYPE;
    }

    public String getIMAGE() {
        return IMAGE;
    }

    public Long getLogCollectionStatus() {
        return LOG_COLLECTION_STATUS;
    }
}
