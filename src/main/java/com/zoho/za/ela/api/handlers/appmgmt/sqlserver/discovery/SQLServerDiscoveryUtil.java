package com.zoho.za.ela.api.handlers.appmgmt.sqlserver.discovery;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

/**
 * State of the SQL Server discovery, kept as SQL_Discovery in SystemConfigurations: 1 running,
 * 3 waiting for the server start, 2 done.
 */
public class SQLServerDiscoveryUtil {

    /** Discovery runs. */
    public static final long STATUS_RUNNING = 470L;
    /** Discovery waits for the next start of the server. */
    public static final long STATUS_PENDING = 471L;

    public static BaseStatusCode getSQLServerDiscoveryStatus() {
        Object status = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "SQL_Discovery");
        if ("1".equals(String.valueOf(status))) {
            return BaseStatusCode.getBaseStatusCode(STATUS_RUNNING);
        }
        if ("3".equals(String.valueOf(status))) {
            return BaseStatusCode.getBaseStatusCode(STATUS_PENDING);
        }
        return BaseStatusCode.getBaseStatusCode(0);
    }
}
