/*
 * Reads the Exchange servers of a domain and their mailbox stores from the directory by searching
 * below a base DN with an object-category filter. Both public methods load the domain's configured
 * connection details and pass them to search. On any failure they log at INFO level and return an
 * empty list. search turns each object it finds into a name and a distinguished name, kept in two
 * parallel lists.
 */
package com.calvodex.adssp.server.util;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.adssp.server.domain.DomainHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Exchange servers and mailbox stores of a domain's forest, read from the directory's
 * configuration partition. Each list comes as a pair: index 0 the names, index 1 the
 * distinguished names, in the same order; empty when none is found.
 */
public class ExchangeUtil {

    private static final Logger LOGGER = Logger.getLogger(ExchangeUtil.class.getName());

    public static ArrayList getExchangeServers(String domainName) {
        try {
            Properties domainDetails = DomainHandler.getConfiguredValues(domainName, 1L);
            // Uses the forest root's naming context when one is configured. Otherwise it falls
            // back to the domain's own context, and the configuration partition is searched under
            // that.
            String root = domainDetails.getProperty("ROOT_DOMAIN_NAMING_CONTEXT", domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"));
            return search(domainDetails, "CN=Configuration," + root, "(objectCategory=msExchExchangeServer)");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exchange servers of " + domainName + " not read: " + e);
            return new ArrayList();
        }
    }

    /** The mailbox stores (msExchPrivateMDB) below the server. */
    public static ArrayList getMailBoxStores(String domainName, String serverDN) {
        try {
            return search(DomainHandler.getConfiguredValues(domainName, 1L), serverDN, "(objectCategory=msExchPrivateMDB)");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Mailbox stores of " + serverDN + " not read: " + e);
            return new ArrayList();
        }
    }

    private static ArrayList search(Properties domainDetails, String baseDN, String filter) throws Exception {
        ArrayList objects = ADHandler.getObjectsWithOutListener(domainDetails, baseDN, new ArrayList(Arrays.asList("name", "distinguishedName")), filter);
        ArrayList result = new ArrayList();
        // When nothing is found, the result is an empty list, not a pair of empty lists, so
        // callers must check its size before reading index 0 or 1.
        if (objects.isEmpty()) {
            return result;
        }
        ArrayList names = new ArrayList();
        ArrayList dns = new ArrayList();
        for (Object object : objects) {
            List name = (List) ((Properties) object).get("name");
            List dn = (List) ((Properties) object).get("distinguishedName");
            // An object without a distinguished name is left out of both lists, which keeps the
            // lists aligned. A missing name falls back to the DN, so an object that has only
            // CN=EX1,... shows that DN in both lists.
            if (dn != null && !dn.isEmpty()) {
                dns.add(dn.get(0));
                names.add(name == null || name.isEmpty() ? dn.get(0) : name.get(0));
            }
        }
        result.add(names);
        result.add(dns);
        return result;
    }
}
