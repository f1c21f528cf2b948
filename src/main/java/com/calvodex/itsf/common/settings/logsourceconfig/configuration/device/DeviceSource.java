/*
 * Integer codes for device sources, numbered 1 to 12 with no gaps and set apart from the catch-all
 * value 100. Each code is a distinct compile-time constant, so callers can compare or switch on
 * them directly.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.device;

public class DeviceSource {

    public static final int AUTOCONFIG_SYSEVTCOL = 1;
    public static final int AUTOCONFIG_DISCOVERY = 2;
    public static final int USER_SELECTION_DISCOVERD = 3;
    public static final int USER_SELECTION_NOTDISCOVERED = 4;
    public static final int USER_SELECTION_CUSTOMDEVICE = 5;
    public static final int USER_SELECTION_BACKENDCONFIG = 6;
    public static final int ADAUDITPLUS_SYNCED_DEVICE = 7;
    public static final int USER_SELECTION_CLIENT_ADDCALL = 8;
    public static final int DISCOVER_AND_ADD_SYSLOG = 9;
    public static final int ADD_DISCOVERED_SYSLOG = 10;
    public static final int LOG360_USER_SELECTION_DISCOVERED = 11;
    public static final int LOG360_AUTO_ALLOCATION = 12;


    //Non specific value
    public static final int OTHERS = 100;
}
