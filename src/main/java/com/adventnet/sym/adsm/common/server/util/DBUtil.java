package com.adventnet.sym.adsm.common.server.util;

import java.sql.Timestamp;
import java.util.Locale;

/**
 * Database helpers of the older library; connection handling is that of the self-service part's
 * DBUtil.
 */
public class DBUtil extends com.calvodex.adssp.server.db.util.DBUtil {

    /**
     * The text value as the column type (platform type names: CHAR, NCHAR, INTEGER, BIGINT,
     * BOOLEAN, DOUBLE, FLOAT, TIMESTAMP, DATETIME) takes it; null and unknown types stay text.
     */
    public static Object convert(String value, String columnType) {
        if (value == null || columnType == null) {
            return value;
        }
        String type = columnType.toUpperCase(Locale.ENGLISH);
        if (value.isEmpty() && !type.contains("CHAR")) {
            return null;
        }
        if (type.equals("INTEGER") || type.equals("TINYINT") || type.equals("SMALLINT")) {
            return Integer.valueOf(value.trim());
        }
        if (type.equals("BIGINT")) {
            return Long.valueOf(value.trim());
        }
        if (type.equals("BOOLEAN")) {
            return Boolean.valueOf("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
        }
        if (type.equals("DOUBLE") || type.equals("DECIMAL")) {
            return Double.valueOf(value.trim());
        }
        if (type.equals("FLOAT")) {
            return Float.valueOf(value.trim());
        }
        if (type.equals("TIMESTAMP") || type.equals("DATETIME")) {
            return value.trim().matches("-?\\d+") ? new Timestamp(Long.parseLong(value.trim())) : Timestamp.valueOf(value.trim());
        }
        return value;
    }
}
