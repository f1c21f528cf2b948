/*
 * Maps each application log-source category to a device group, a logo image, a category name and a
 * log format name and group, and parses a category name back into a constant. Each lookup is a
 * switch over the constant followed by a fallback. Windows constants share Windows values, Linux
 * constants share Unix values, and any constant missing from a switch takes that fallback. A name
 * round trip does not always return the same constant: LINUXPMP gives "Unknown", which parses back
 * to UNKNOWN.
 */
package com.calvodex.ela.server.common.logsource.constants;

import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

public enum ApplicationCategory {
    WINDOWSMSSQL, 
    WINDOWSPRINTSERVER, 
    WINDOWSTERMINALSERVER, 
    WINDOWSIISCONFIGURATIONSERVER, 
    WINDOWSORACLE, 
    WINDOWSPMP, 
    WINDOWSOPM, 
    LINUXORACLE, 
    LINUXPMP, 
    LINUXOPM, 
    UNKNOWN;

    /**
     * UNKNOWN is the only constant that reaches the fallback, which asks DeviceGroupUtil for its
     * general default group.
     */
    public long getDefaultGrouID() {
            switch (this) {
                case WINDOWSMSSQL:
                case WINDOWSPRINTSERVER:
                case WINDOWSTERMINALSERVER:
                case WINDOWSIISCONFIGURATIONSERVER:
                case WINDOWSORACLE:
                case WINDOWSPMP:
                case WINDOWSOPM:
                    return DeviceCategory.WINDOWS.getDefaultGroupID();

                case LINUXORACLE:
                case LINUXPMP:
                case LINUXOPM:
                    return DeviceCategory.UNIX.getDefaultGroupID();
            }
        return DeviceGroupUtil.getDefaultGroupID();
    }

    /**
     * UNKNOWN is the only constant that falls through to the unknown logo.
     */
    public String getImage() {
        switch (this) {
            case WINDOWSMSSQL:
            case WINDOWSPRINTSERVER:
            case WINDOWSTERMINALSERVER:
            case WINDOWSIISCONFIGURATIONSERVER:
            case WINDOWSORACLE:
            case WINDOWSPMP:
            case WINDOWSOPM:
                return "images/logo_winapp.gif";

            case LINUXORACLE:
            case LINUXPMP:
            case LINUXOPM:
                return "images/logo_linuxapp.gif";
        }
        return "images/logo_unknown.gif";
    }

    /**
     * Only six constants have their own name. WINDOWSPMP, WINDOWSOPM, LINUXPMP, LINUXOPM and
     * UNKNOWN all return "Unknown".
     */
    public String getCategoryName() {
        switch (this) {
            case WINDOWSMSSQL:
                return "WindowsMSSQLApplication";
            case WINDOWSPRINTSERVER:
                return "WindowsPSApplication";
            case WINDOWSTERMINALSERVER:
                return "WindowsTERMINALApplication";
            case WINDOWSIISCONFIGURATIONSERVER:
                return "WindowsIISCONFIGURATIONApplication";
            case WINDOWSORACLE:
                return "WindowsORACLEApplication";
            case LINUXORACLE:
                return "LinuxORACLEApplication";
                
        }
        return "Unknown";
    }

    /**
     * Switching on a null osName throws NullPointerException. "LinuxApplication" and every
     * unmatched name, including the "LinuxORACLEApplication" returned by getCategoryName, yield
     * LINUXORACLE.
     */
    public static ApplicationCategory getCategory(String osName) {
        switch (osName) {
            case "WindowsMSSQLApplication":
                return WINDOWSMSSQL;
            case "WindowsPSApplication":
                return WINDOWSPRINTSERVER;
            case "WindowsTERMINALApplication":
                return WINDOWSTERMINALSERVER;
            case "WindowsIISCONFIGURATIONApplication":
                return WINDOWSIISCONFIGURATIONSERVER;
            case "WindowsORACLEApplication":
                return WINDOWSORACLE;
            case "LinuxApplication":
                return LINUXORACLE;
            case "Unknown":
                return UNKNOWN;
             
        }
        return LINUXORACLE;
    }
    
    /**
     * Returns null for LINUXPMP, LINUXOPM and UNKNOWN, so callers must handle a missing format.
     * Both Oracle constants share "oracleLogs".
     */
    public String getFormatName() {
            switch (this) {
                case WINDOWSMSSQL:
                    return "mssqlauditLogs";                  
                case WINDOWSPRINTSERVER:
                    return "printerLogs";                  
                case WINDOWSTERMINALSERVER:
                    return "TerminalLogs";                 
                case WINDOWSIISCONFIGURATIONSERVER:
                    return "iis_w3cweb";                  
                case WINDOWSORACLE:           
                case LINUXORACLE:
                    return "oracleLogs";
                case WINDOWSPMP:
                    return "PMP";
                case WINDOWSOPM:
                    return "OPM";
            }
        return null;
    }
    
    /**
     * Unlike getFormatName, WINDOWSIISCONFIGURATIONSERVER has no case here, so it returns null
     * along with LINUXPMP, LINUXOPM and UNKNOWN.
     */
    public String getFormatGroup() {
            switch (this) {
                case WINDOWSMSSQL:
                    return "MSSQL";
                case WINDOWSPRINTSERVER:
                    return "PrintServer";
                case WINDOWSTERMINALSERVER:
                    return "Terminal";
                case WINDOWSORACLE:
                case LINUXORACLE:
                    return "Oracle";
                case WINDOWSPMP:
                    return "PMP";
                case WINDOWSOPM:
                    return "OPM";
            }
        return null;
    }
}
