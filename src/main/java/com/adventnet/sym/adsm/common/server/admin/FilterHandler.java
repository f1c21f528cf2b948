package com.adventnet.sym.adsm.common.server.admin;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The NTLM single sign-on services of the request filter, one per domain (by NetBIOS name).
 */
public class FilterHandler {

    private static final FilterHandler INSTANCE = new FilterHandler();
    private final ConcurrentHashMap<String, Object> ntlmServices = new ConcurrentHashMap<String, Object>();

    public static FilterHandler getInstance() {
        return INSTANCE;
    }

    /** Sets up (or, with a null service, resets to be read again from the SSO configuration) the domain's service. */
    public void setNTLMService(String domainFlatName, Object service) {
        if (domainFlatName == null) {
            return;
        }
        if (service == null) {
            ntlmServices.remove(domainFlatName.toUpperCase());
        } else {
            ntlmServices.put(domainFlatName.toUpperCase(), service);
        }
    }

    public Object getNTLMService(String domainFlatName) {
        return domainFlatName == null ? null : ntlmServices.get(domainFlatName.toUpperCase());
    }
}
