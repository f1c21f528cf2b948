/*
 * Holds one lazily created shared instance for TAXII 2.1 responses; it adds nothing, so parsing
 * works exactly as in TAXII2ResponseUtil.
 */
package com.calvodex.ela.server.threat.util.taxii2;

public class TAXII21ResponseUtil extends TAXII2ResponseUtil {

    private TAXII21ResponseUtil() {
    }

    public static TAXII21ResponseUtil getInstance() {
        return TAXII21ResponseUtil.SingletonHelper.INSTANCE;
    }

    private static class SingletonHelper {
        private static final TAXII21ResponseUtil INSTANCE = new TAXII21ResponseUtil();
    }
}
