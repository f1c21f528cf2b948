package com.calvodex.ela.server.customparser;

import java.util.HashMap;
import java.util.Map;

/**
 * Formats name in ADS and ELA not same. So, this is for mapping ADS format names to ELA format name.
 * If ADS logtype name is not available in this map, we consider ads logtype name as ELA format name.
 */
@Deprecated
public class FormatMapping {
    private static final Map<String, String> LOG_FORMAT_TO_FORMAT_DETAILS_MAP = new HashMap<>();

    static {
        LOG_FORMAT_TO_FORMAT_DETAILS_MAP.put("oracle","oracleLogs");
        LOG_FORMAT_TO_FORMAT_DETAILS_MAP.put("printserver","printerLogs");
        LOG_FORMAT_TO_FORMAT_DETAILS_MAP.put("terminal","TerminalLogs");
        LOG_FORMAT_TO_FORMAT_DETAILS_MAP.put("mssql","mssqlauditLogs");
    }

    /**
     * Unmapped names come back unchanged, e.g. "oracle" gives "oracleLogs" while "syslog" stays
     * "syslog".
     */
    public static String getFormatDetailsName(String adsLogTypeName){
        return LOG_FORMAT_TO_FORMAT_DETAILS_MAP.getOrDefault(adsLogTypeName,adsLogTypeName);
    }
}
