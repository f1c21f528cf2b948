/*
 * Holds the string keys that name the CASB caches; the private constructor keeps the class from
 * being instantiated.
 */
package com.calvodex.dsp.casb.constants;

public class CasbCacheNames {

    public static final String CASB_DATA_LAST_UPDATE_TIME = "CasbUpdateLastDataTime";
    public static final String CASB_CRUNCH_STATUS = "CasbCrunchStatus";
    public static final String CASB_REVIEW_DOMAIN_NAMES = "CasbReviewDomains";

    private CasbCacheNames() {
    }
}
