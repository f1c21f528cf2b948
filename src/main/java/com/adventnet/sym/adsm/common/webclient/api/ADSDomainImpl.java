/*
 * Turns the domain handler's configured list for a login into a JSON array with one object per
 * domain. Only a fixed set of keys is copied, plus the service account's DN as USER_NAME when
 * credentials are asked for.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.calvodex.adssp.server.domain.DomainHandler;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configured domains for integrated products.
 */
public class ADSDomainImpl {

    /**
     * Every configured domain (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME,
     * DEFAULT_NAMING_CONTEXT, IS_DEFAULT_DOMAIN, DOMAIN_CONTROLLER_NAME); with credentials the
     * service account too.
     */
    public JSONArray getAllDomainDetails(Long loginId, boolean withCredentials) throws Exception {
        JSONArray domains = new JSONArray();
        // A null login id is replaced by 1 before the lookup. Each list element is cast to
        // Properties, so an element of another type throws ClassCastException.
        ArrayList list = DomainHandler.getConfiguredList(loginId == null ? Long.valueOf(1L) : loginId);
        for (Object o : list) {
            Properties p = (Properties) o;
            JSONObject d = new JSONObject();
            for (String key : new String[]{"DOMAIN_NAME", "DOMAIN_DNS_NAME", "DOMAIN_FLAT_NAME", "DEFAULT_NAMING_CONTEXT", "IS_DEFAULT_DOMAIN", "DOMAIN_CONTROLLER_NAME"}) {
                // Keys absent from the Properties are left out rather than written as null, so
                // readers must use has or opt on them.
                if (p.get(key) != null) {
                    d.put(key, p.get(key));
                }
            }
            // USER_NAME takes the value of USER_DISTINGUISHED_NAME, and only when credentials were
            // requested and that DN is set.
            if (withCredentials && p.get("USER_DISTINGUISHED_NAME") != null) {
                d.put("USER_NAME", p.get("USER_DISTINGUISHED_NAME"));
            }
            domains.put(d);
        }
        return domains;
    }
}
