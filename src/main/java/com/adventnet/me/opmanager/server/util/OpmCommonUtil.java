/*
 * Tells whether the active database is PostgreSQL by comparing its name; a null or any other name
 * gives false.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.la.util.DBServerStatusUtil;

/**
 * Common helpers of the network monitoring part.
 */
public class OpmCommonUtil {

    private static final OpmCommonUtil INSTANCE = new OpmCommonUtil();

    public static OpmCommonUtil getInstance() {
        return INSTANCE;
    }

    public boolean isPgsqlDB() {
        return "postgres".equals(DBServerStatusUtil.getActiveDatabaseName());
    }
}
