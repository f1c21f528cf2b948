/*
 * Reads a domain's identity from its directory through JNDI. lookupControllers finds controller
 * hosts in DNS, and getControllers picks the hosts to try from a details Properties.
 * getDomainDetails then opens a connection with getDirContext to each host in turn until one
 * answers. It reads the root DSE and the Partitions container and returns a copy of the details
 * with the names added. Each connection is closed in a finally block before the next host is tried
 * or the result is returned.
 */
package com.calvodex.ads.fw.discovery.ad.domain;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Reads a domain's identity from its directory over LDAP: the default naming context from the
 * root DSE, the DNS name made from it and the NetBIOS (flat) name from the partition's crossRef.
 */
public class DomainNativeImpl {

    private static final Logger LOGGER = Logger.getLogger(DomainNativeImpl.class.getName());

    /**
     * A directory connection to the controller with the domain's account (USER_DISTINGUISHED_NAME
     * or USER_NAME, and PASSWORD) when IS_AUTHENTICATION_REQUIRED is "true", else anonymous; over
     * SSL (port 636) when IS_SSL_ENABLED is "true".
     */
    public static LdapContext getDirContext(Properties domainDetails, String controller) throws NamingException {
        // A missing value, or any text other than true ignoring case, means plain LDAP.
        boolean useSSL = Boolean.parseBoolean(domainDetails.getProperty("IS_SSL_ENABLED", "false"));
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // A controller given with its own port, such as "dc1:3268", is used as is; otherwise the
        // standard port of the chosen scheme is appended.
        env.put(Context.PROVIDER_URL, (useSSL ? "ldaps://" : "ldap://") + controller + (controller.contains(":") ? "" : useSSL ? ":636" : ":389"));
        // Milliseconds: 15 seconds to connect and 60 to wait for a reply, so an unreachable
        // controller fails and the loop in getDomainDetails moves on.
        env.put("com.sun.jndi.ldap.connect.timeout", "15000");
        env.put("com.sun.jndi.ldap.read.timeout", "60000");
        // These two attributes come back as byte arrays instead of strings.
        env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid");
        // Referrals are ignored, so only the named controller is asked.
        env.put(Context.REFERRAL, "ignore");
        if (Boolean.parseBoolean(domainDetails.getProperty("IS_AUTHENTICATION_REQUIRED", "false"))) {
            // The distinguished name is preferred over the plain user name; with neither set the
            // bind uses an empty principal.
            String user = domainDetails.getProperty("USER_DISTINGUISHED_NAME", "");
            if (user.isEmpty()) {
                user = domainDetails.getProperty("USER_NAME", "");
            }
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, user);
            env.put(Context.SECURITY_CREDENTIALS, domainDetails.getProperty("PASSWORD", ""));
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        return new InitialLdapContext(env, null);
    }

    /** The controllers to try: DOMAIN_CONTROLLER_LIST, else the domain name itself. */
    @SuppressWarnings("unchecked")
    public static List<String> getControllers(Properties domainDetails) {
        List<String> controllers = new ArrayList<String>();
        Object list = domainDetails.get("DOMAIN_CONTROLLER_LIST");
        if (list instanceof List) {
            // Entries may be plain names or Properties holding DOMAIN_CONTROLLER_NAME, the two
            // forms ADSDomainHandler.saveControllers accepts; anything else becomes text through
            // String.valueOf.
            for (Object controller : (List<Object>) list) {
                controllers.add(controller instanceof Properties ? ((Properties) controller).getProperty("DOMAIN_CONTROLLER_NAME") : String.valueOf(controller));
            }
        }
        // With neither a list nor a DOMAIN_NAME the result is empty, and getDomainDetails then
        // throws "No domain controller given".
        if (controllers.isEmpty() && domainDetails.getProperty("DOMAIN_NAME") != null) {
            controllers.add(domainDetails.getProperty("DOMAIN_NAME"));
        }
        return controllers;
    }

    /**
     * The details with DEFAULT_NAMING_CONTEXT, DOMAIN_DNS_NAME and DOMAIN_FLAT_NAME added, read
     * from the first controller that answers; throws with the last controller's error when none
     * does.
     */
    public Properties getDomainDetails(Properties domainDetails) throws Exception {
        NamingException lastError = null;
        for (String controller : getControllers(domainDetails)) {
            LdapContext context = null;
            try {
                context = getDirContext(domainDetails, controller);
                // The empty name addresses the server's root DSE. defaultNamingContext is
                // required, and configurationNamingContext only feeds the NetBIOS search.
                Attributes rootDSE = context.getAttributes("", new String[]{"defaultNamingContext", "configurationNamingContext", "dnsHostName"});
                String namingContext = getValue(rootDSE, "defaultNamingContext");
                if (namingContext == null) {
                    throw new NamingException("No default naming context at " + controller);
                }
                // Works on a clone, so a controller that fails halfway leaves no partial values
                // and the caller's Properties stays as it was.
                Properties result = (Properties) domainDetails.clone();
                result.put("DEFAULT_NAMING_CONTEXT", namingContext);
                result.put("DOMAIN_DNS_NAME", toDnsName(namingContext));
                String flatName = findFlatName(context, getValue(rootDSE, "configurationNamingContext"), namingContext);
                // Without a NetBIOS name the first DNS label is upper-cased:
                // "DC=corp,DC=example,DC=com" gives "CORP".
                result.put("DOMAIN_FLAT_NAME", flatName != null ? flatName : toDnsName(namingContext).split("\\.")[0].toUpperCase());
                return result;
            } catch (NamingException e) {
                LOGGER.log(Level.INFO, "Domain controller " + controller + " not usable", e);
                lastError = e;
            } finally {
                if (context != null) {
                    context.close();
                }
            }
        }
        // lastError is null only when the controller list was empty.
        throw lastError != null ? lastError : new NamingException("No domain controller given");
    }

    private static String findFlatName(DirContext context, String configurationContext, String namingContext) {
        if (configurationContext == null) {
            return null;
        }
        try {
            // Searches one level below CN=Partitions with no count or time limit, returning only
            // nETBIOSName and no objects.
            SearchControls controls = new SearchControls(SearchControls.ONELEVEL_SCOPE, 0, 0, new String[]{"nETBIOSName"}, false, false);
            // The naming context is passed as filter argument {0}, so JNDI escapes its special
            // characters instead of pasting it into the filter text.
            NamingEnumeration<SearchResult> results = context.search("CN=Partitions," + configurationContext, "(&(objectClass=crossRef)(nCName={0}))",
                    new Object[]{namingContext}, controls);
            // The first crossRef carrying a NetBIOS name is used.
            while (results.hasMore()) {
                String name = getValue(results.next().getAttributes(), "nETBIOSName");
                if (name != null) {
                    return name;
                }
            }
        } catch (NamingException e) {
            LOGGER.log(Level.FINE, "No NetBIOS name readable", e);
        }
        return null;
    }

    /** "DC=corp,DC=example,DC=com" gives "corp.example.com". */
    public static String toDnsName(String namingContext) {
        StringBuilder dns = new StringBuilder();
        // Example: "DC=corp, dc=Example,OU=x,DC=com" gives "corp.Example.com". Parts are trimmed,
        // the DC= prefix is matched ignoring case, other parts are skipped and values keep their
        // case; input without DC= parts gives "".
        for (String part : namingContext.split(",")) {
            String trimmed = part.trim();
            if (trimmed.regionMatches(true, 0, "DC=", 0, 3)) {
                if (dns.length() > 0) {
                    dns.append('.');
                }
                dns.append(trimmed.substring(3));
            }
        }
        return dns.toString();
    }

    static String getValue(Attributes attributes, String name) throws NamingException {
        Attribute attribute = attributes.get(name);
        // Returns only the first value of a multi-valued attribute; a missing attribute or null
        // value gives null.
        return attribute == null || attribute.get() == null ? null : attribute.get().toString();
    }

    /** The controllers of the DNS domain from its _ldap._tcp.dc._msdcs service records. */
    public static List<String> lookupControllers(String dnsDomain) {
        List<String> controllers = new ArrayList<String>();
        try {
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
            DirContext dns = new InitialDirContext(env);
            // The DNS provider returns each SRV record as the text "priority weight port target".
            Attribute records = dns.getAttributes("_ldap._tcp.dc._msdcs." + dnsDomain, new String[]{"SRV"}).get("SRV");
            for (int i = 0; records != null && i < records.size(); i++) {
                String[] parts = records.get(i).toString().split(" ");
                // The target is the last field, and its trailing root dot is dropped, so
                // "dc1.corp.example.com." becomes "dc1.corp.example.com". Hosts keep the order DNS
                // returned them in and are not sorted by priority or weight.
                String host = parts[parts.length - 1];
                controllers.add(host.endsWith(".") ? host.substring(0, host.length() - 1) : host);
            }
            dns.close();
        } catch (NamingException e) {
            LOGGER.log(Level.INFO, "No domain controllers found for " + dnsDomain, e);
        }
        return controllers;
    }
}
