/*
 * Reads a domain id from the discoverydomaindetails entry of a field map, accepting either a
 * JSONObject or any object whose text form parses as JSON.
 */
package com.calvodex.itsf.common.settings.domainconfig.domains.util;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This is impl class for field transformation on windows configuration object
 */
public class WindowsDomainDefaultValuesImpl {

    private static final Logger LOGGER = Logger.getLogger(WindowsDomainDefaultValuesImpl.class.getName());

    /**
     * Returns DOMAIN_ID as a Long, or null when the entry is absent, the text does not parse, or
     * the key is missing or not numeric. Such failures are only logged at fine level.
     */
    public Object getDomainID(Object data, Map<String, Object> value, Map<Object, Object> additionalArgs){

        Object instance = value.get("discoverydomaindetails");
        try{
            if (instance == null)
                return null;

            else if (instance instanceof  JSONObject){
                JSONObject json = (JSONObject)instance;
                return json.getLong("DOMAIN_ID");
            }
            else {
                JSONObject json = new JSONObject(instance.toString());
                return json.getLong("DOMAIN_ID");
            }

        }
        catch (Exception exp){
            LOGGER.fine("Exception while windows field tranform : "+exp.getMessage());
        }
        return null;
    }
}
