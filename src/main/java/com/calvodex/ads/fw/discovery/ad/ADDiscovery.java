/*
 * Works out the machine's DNS domain and, unless it is stored already, stores it. The domain comes
 * from the USERDNSDOMAIN environment variable, else from the canonical host name. Controllers are
 * then found through DNS, the directory is read anonymously through DomainNativeImpl, and the
 * result goes to ADSDomainHandler before ADDiscoveryModuleHandler. That order matters because the
 * module step finds the domain by name in the store.
 */
package com.calvodex.ads.fw.discovery.ad;

import com.calvodex.ads.fw.discovery.ad.domain.DomainNativeImpl;
import com.calvodex.ads.fw.domain.ADSDomainHandler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds the domain the server's machine belongs to (its DNS suffix) and, when the directory
 * answers, configures it with its controllers.
 */
public class ADDiscovery {

    private static final Logger LOGGER = Logger.getLogger(ADDiscovery.class.getName());

    private ADDiscovery() {
    }

    /** Returns the name of the domain configured, null when none was found. */
    public static String startDomainDiscovery() {
        String dnsDomain = getMachineDomain();
        if (dnsDomain == null) {
            LOGGER.info("The server's machine is in no DNS domain");
            return null;
        }
        if (ADSDomainHandler.checkDomainExists(dnsDomain)) {
            return dnsDomain;
        }
        // An empty list means the service-record lookup failed or found nothing, and discovery
        // stops there without trying the domain name itself as a host.
        List<String> controllers = DomainNativeImpl.lookupControllers(dnsDomain);
        if (controllers.isEmpty()) {
            return null;
        }
        Properties details = new Properties();
        details.put("DOMAIN_NAME", dnsDomain);
        details.put("DOMAIN_CONTROLLER_LIST", new ArrayList<String>(controllers));
        // Discovery has no account, so the directory is read anonymously, and the stored domain
        // gets no CREDENTIAL_ID.
        details.put("IS_AUTHENTICATION_REQUIRED", "false");
        try {
            Properties found = new DomainNativeImpl().getDomainDetails(details);
            ADSDomainHandler.addDomainDetails(found);
            // false keeps the enabled state of any modules the domain already has.
            ADDiscoveryModuleHandler.updateDomainModules(found, false);
            return dnsDomain;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Domain " + dnsDomain + " not configured", e);
            return null;
        }
    }

    private static String getMachineDomain() {
        String domain = System.getenv("USERDNSDOMAIN");
        if (domain != null && !domain.isEmpty()) {
            return domain.toLowerCase();
        }
        try {
            String host = InetAddress.getLocalHost().getCanonicalHostName();
            int dot = host.indexOf('.');
            return dot > 0 && !host.matches("[0-9.]+") ? host.substring(dot + 1).toLowerCase() : null;
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Host name unknown", e);
            return null;
        }
    }
}
