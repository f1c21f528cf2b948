/*
 * Carries what one event-rate measurement needs for a single device: its name, GUID and optional
 * credentials, plus its domain's id, expected device count and the key of the domain-level
 * flow-rate row that results are added to. getDomainDeviceDetailsJson turns the device part into
 * the JSON request, adding credentials only when both user name and password are set.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator.Monitor;

import com.adventnet.ds.query.Criteria;

import org.json.JSONObject;

public class DomainDeviceDetails {
    private String deviceName;
    private String domainName;
    /**
     * userName and password start as null, and getDomainDeviceDetailsJson treats a null in either
     * one as "no credentials".
     */
    private String userName = null;
    private String password = null;
    private Long domainId;
    private String guid;
    /**
     * Key of the DomainLogFlowRate row that addDomainLogFlowData creates; each device result is
     * stored under it and its EPS is added to that row.
     */
    private Long domainEpsId;
    /**
     * Number of devices expected for the domain; updateDomainEPS marks the domain row complete
     * once this many results have been counted.
     */
    private int domainDeviceCount;
    private Criteria domainCriteria;
    /**
     * Comma-separated channel list sent unchanged as CHANNELS in every device request.
     */
    public static final String EVENT_SOURCE_FILES = "Application,Security,Setup,System";

    public void setDomainEpsId(Long domainEpsId) {
        this.domainEpsId = domainEpsId;
    }

    public Long getDomainEpsId() {
        return domainEpsId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setDomainCriteria(Criteria domainCriteria) {
        this.domainCriteria = domainCriteria;
    }

    public void setDomainDeviceCount(int domainDeviceCount) {
        this.domainDeviceCount = domainDeviceCount;
    }

    /**
     * @return the deviceName.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * @return the domainName.
     */
    public String getDomainName() {
        return domainName;
    }

    /**
     * @return the userName.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @return the password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * @return the domainId.
     */
    public Long getDomainId() {
        return domainId;
    }

    /**
     * @return the guid.
     */
    public String getGuid() {
        return guid;
    }

    /**
     * @return the domainCriteria.
     */
    public Criteria getDomainCriteria() {
        return domainCriteria;
    }

    /**
     * @return the domainDeviceCount.
     */
    public int getDomainDeviceCount() {
        return domainDeviceCount;
    }

    /**
     * Builds the request. With user and password both set it has five keys; if either is null only
     * DEVICE_NAME and CHANNELS are put, so DOMAIN_NAME is left out too.
     */
    public JSONObject getDomainDeviceDetailsJson() {
        JSONObject deviceJson = new JSONObject();
        deviceJson.put("DEVICE_NAME", deviceName);
        if (userName != null && password != null) {
            deviceJson.put("USER_NAME", userName);
            deviceJson.put("PASSWORD", password);
            deviceJson.put("DOMAIN_NAME", domainName);
        }
        deviceJson.put("CHANNELS", EVENT_SOURCE_FILES);
        return deviceJson;
    }
}
