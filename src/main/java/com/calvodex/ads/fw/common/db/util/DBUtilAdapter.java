package com.calvodex.ads.fw.common.db.util;

/**
 * Type of the products' database helpers, configured as DBUTIL_IMPL.
 */
public interface DBUtilAdapter {
}
