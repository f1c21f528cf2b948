/*
 * Carries the outcome of one license check: the action, an optional server name and result, the
 * requested size and, for size-based licenses, free and total licensed space. Each constructor
 * reads the license mode from the FileAnalysisLicenseNotifier singleton and then calls updateInfo,
 * so the space figures are a snapshot taken at construction. Callers such as
 * checkFileServerLicense fill the public fields afterwards, and getMap flattens them into a
 * HashMap.
 */
package com.calvodex.dsp.fileanalysis.component.base;

import java.util.HashMap;

import org.json.JSONObject;

public class FANLicenseVerification {
    private LicenseAction licenseAction;
    public boolean isSizeBased = false;
    public Long totalSpace;
    public Long requestedDataSize;
    public JSONObject drives;
    public String serverName;
    public Long availableFreeSpace;
    public Object actionSpecificResult;
    public LicenseSpecificResult result;

    public FANLicenseVerification (LicenseAction t) {
        licenseAction = t;
        isSizeBased = FileAnalysisLicenseNotifier.getInstance().isSizeBasedLicense();
        updateInfo();
    }

    public FANLicenseVerification (LicenseAction t, String server_Name) {
        licenseAction = t;
        serverName = server_Name;
        isSizeBased = FileAnalysisLicenseNotifier.getInstance().isSizeBasedLicense();
        updateInfo();
    }

    public FANLicenseVerification (LicenseAction t, String server_Name, LicenseSpecificResult specificResult) {
        licenseAction = t;
        serverName = server_Name;
        isSizeBased = FileAnalysisLicenseNotifier.getInstance().isSizeBasedLicense();
        this.result = specificResult;
        updateInfo();
    }

    public LicenseAction getType() {
        return licenseAction;
    }

    /**
     * Optional fields that are null are left out. licenseAction, isSizeBased and
     * actionSpecificResult are always put, and actionSpecificResult is put even when it is null.
     */
    public HashMap<String, Object> getMap() {
        HashMap<String, Object> returnMap = new HashMap<String, Object>();
        returnMap.put("licenseAction", licenseAction.toString());
        if (this.result != null) {
            returnMap.put("limitSpecificResult", this.result.toString());
        }
        if (this.requestedDataSize != null) {
            returnMap.put("requestedDataSize", this.requestedDataSize);
        }
        if (this.drives != null) {
            returnMap.put("drives", this.drives);
        }
        if (this.serverName != null) {
            returnMap.put("serverName", this.serverName);
        }
        if (this.availableFreeSpace != null) {
            returnMap.put("availableFreeSpace", this.availableFreeSpace);
        }
        if (this.totalSpace != null) {
            returnMap.put("totalSpace", this.totalSpace);
        }
        returnMap.put("isSizeBased", this.isSizeBased);
        returnMap.put("actionSpecificResult", this.actionSpecificResult);
        return returnMap;
    }

    /**
     * Under a count-based license the space fields stay null and so drop out of getMap. Calling
     * this again refreshes them after the configured size changes.
     */
    public void updateInfo() {
        if (isSizeBased) {
            availableFreeSpace = FileAnalysisLicenseNotifier.getInstance().getFreeLicensedSpace();
            totalSpace = FileAnalysisLicenseNotifier.getInstance().getLicensedDataSize();
        }
    }
}
