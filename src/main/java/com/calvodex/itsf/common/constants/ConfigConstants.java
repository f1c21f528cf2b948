package com.calvodex.itsf.common.constants;

import com.calvodex.itsf.common.util.ITSFCommonUtil;

/**
 * Settings of the common modules, read from SystemConfigurations when first used. A missing or
 * unreadable value gives the default.
 */
public final class ConfigConstants {

    private static final int DEFAULT_ROW_MAXCACHE_SIZE = 1000;
    private static final long DEFAULT_COLD_PROCESSING_PERIOD = 3000L;

    private ConfigConstants() {
    }

    /**
     * Rows a batch processor holds before it writes them.
     */
    public static int getResult_dispatcher_row_maxcache_size() {
        return (int) getLong("DEFAULT_CORR_RESULTDISPATCHER_MAXCACHE_SIZE", DEFAULT_ROW_MAXCACHE_SIZE); //No I18N
    }

    /**
     * Milliseconds between two writes of a batch processor's held rows.
     */
    public static long getResult_dispatcher_cold_processing_period() {
        return getLong("DEFAULT_CORR_RESULTDISPATCHER_COLD_PROCESSING_PERIOD", DEFAULT_COLD_PROCESSING_PERIOD); //No I18N
    }

    private static long getLong(String confName, long defaultValue) {
        Object value = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", confName); //No I18N
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException exp) {
            return defaultValue;
        }
    }
}
