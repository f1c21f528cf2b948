/*
 * Base for the UEM helpers: subclasses supply the base URL and the data util, while this class
 * joins the base URL with a relative path and keeps a per-instance count of missing resources.
 */
package com.calvodex.itsf.common.data.collection.uem;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class UEMCommonUtil {

    private static final Logger LOGGER = Logger.getLogger(UEMCommonUtil.class.getName());

    /**
     * Atomic so that concurrent collectors can count without locking.
     */
    private final AtomicInteger missingResourcesCount = new AtomicInteger(0);

    public abstract String getBaseURLAsString() throws Exception;

    public abstract  UEMCommonDataUtil getDataUtil();

    /**
     * Plain concatenation with no separator added, so the slash between base and uri must come
     * from one of them; any failure while getting the base URL becomes status 65535.
     */
    public String getCompleteURI(String uri) throws BaseStatusCode {

        try {
            String uemURI = getBaseURLAsString() + uri;
            return uemURI;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while constructing URI ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    public int getMissingResourcesCount() {
        return this.missingResourcesCount.get();
    }

    public void incrementMissingResourceCount() {
        this.missingResourcesCount.incrementAndGet();
    }
}
