package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

/**
 * The applications the mobile device management installed on enrolled devices
 * (ADSMPMInstalledApps) and its audit of device actions (ADSMPMAudit).
 */
public class ApplicationHandler {

    public static final String INSTALLED_APPS_TABLE = "ADSMPMInstalledApps";
    public static final String AUDIT_TABLE = "ADSMPMAudit";

    public static int getAppInstalledCount() {
        return DeviceHandler.getRecordCount(null, INSTALLED_APPS_TABLE);
    }

    public static int getTotalAudits() {
        return DeviceHandler.getRecordCount(null, AUDIT_TABLE);
    }
}
