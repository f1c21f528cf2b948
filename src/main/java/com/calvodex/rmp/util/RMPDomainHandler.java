/*
 * Converts a domain's details into Properties, with every value as text.
 */
package com.calvodex.rmp.util;

import com.calvodex.ads.fw.domain.ADSDomainHandler;

import java.util.Properties;

import org.json.JSONObject;

public class RMPDomainHandler {

    /**
     * The domain's ADSDomainConfiguration columns (DOMAIN_NAME, ...); empty for an unknown id.
     */
    public static Properties getDomainDetailsById(long domainId) {
        Properties properties = new Properties();
        JSONObject details = ADSDomainHandler.getDomainDetails(domainId);
        if (details != null) {
            for (String key : details.keySet()) {
                // Null-valued keys are skipped because Properties cannot hold null values, and
                // null details give an empty result.
                if (!details.isNull(key)) {
                    properties.setProperty(key, details.get(key).toString());
                }
            }
        }
        return properties;
    }
}
