/*
 * Runs one directory synchronization. synchronizeData initializes the sink with every controller,
 * opens an LDAP context on one controller at a time, and runs a paged subtree search for each
 * filter. search turns each result into Properties of value lists and passes it to addRow.
 * waitForCompletion is called only after all filters succeed on one controller.
 */
package com.calvodex.ads.fw.adsync;

import com.calvodex.ads.fw.discovery.ad.domain.DomainNativeImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * Reads the objects matching LDAP filters from a domain's directory, page by page, and hands
 * each to a {@link ADSyncDefaultImpl}.
 */
public class ADSyncHandler {

    private static final Logger LOGGER = Logger.getLogger(ADSyncHandler.class.getName());
    /**
     * This is the most entries the server is asked for per page, and each further page is
     * requested with the returned cookie.
     */
    private static final int PAGE_SIZE = 500;

    private ADSyncHandler() {
    }

    /**
     * Searches the domain (its Properties as the domain handler gives them) under its naming
     * context for each filter, on the first controller that answers. A failure on a controller is
     * given to handleError; the next controller is tried when it returns true.
     */
    public static boolean synchronizeData(Properties domainDetails, String[] filters, boolean isUserInitiated, boolean isFullSync, ADSyncDefaultImpl syncImpl) {
        String domainName = domainDetails.getProperty("DOMAIN_NAME");
        List<String> controllers = DomainNativeImpl.getControllers(domainDetails);
        // initialize gets a copy of the controller list, so changes it makes do not affect the
        // loop below.
        syncImpl.initialize(domainName, new ArrayList<String>(controllers), isUserInitiated);
        for (String controller : controllers) {
            LdapContext context = null;
            try {
                context = DomainNativeImpl.getDirContext(domainDetails, controller);
                // A configured naming context is used as it is. Otherwise it is read from the
                // controller's root DSE, which is the empty name.
                String baseDN = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
                if (baseDN == null) {
                    baseDN = (String) context.getAttributes("", new String[]{"defaultNamingContext"}).get("defaultNamingContext").get();
                }
                for (String filter : filters) {
                    search(context, baseDN, filter, syncImpl);
                }
                // The method returns as soon as one controller completes every filter, so later
                // controllers are not tried.
                syncImpl.waitForCompletion();
                return true;
            } catch (NamingException | java.io.IOException e) {
                LOGGER.log(Level.WARNING, "Directory search on " + controller + " failed", e);
                Properties error = new Properties();
                error.put("DOMAIN_CONTROLLER", controller);
                error.put("ERROR_MESSAGE", String.valueOf(e.getMessage()));
                // When handleError returns false, the sync ends at once with false. When it
                // returns true, the next controller is tried.
                if (!syncImpl.handleError(error)) {
                    return false;
                }
            } finally {
                if (context != null) {
                    try {
                        context.close();
                    } catch (NamingException e) {
                        LOGGER.log(Level.FINE, "Close failed", e);
                    }
                }
            }
        }
        // Reached when there are no controllers, or when every one failed and handleError returned
        // true.
        return false;
    }

    private static void search(LdapContext context, String baseDN, String filter, ADSyncDefaultImpl syncImpl) throws NamingException, java.io.IOException {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        byte[] cookie = null;
        do {
            // The request starts with a null cookie and then sends the server's cookie. The
            // control is critical, so a server without paging fails the search instead of
            // returning unpaged results.
            context.setRequestControls(new Control[]{new PagedResultsControl(PAGE_SIZE, cookie, Control.CRITICAL)});
            // A bare object class (the callers' "computer", "organizationalUnit") selects the objects of that class.
            String ldapFilter = filter.startsWith("(") ? filter : "(objectClass=" + filter + ")";
            NamingEnumeration<SearchResult> results = context.search(baseDN, ldapFilter, controls);
            while (results.hasMore()) {
                SearchResult result = results.next();
                Properties object = new Properties();
                // The DN is a one-element list like other attributes. An attribute with the ID
                // distinguishedName later replaces it.
                object.put("distinguishedName", new ArrayList<Object>(Collections.singletonList(result.getNameInNamespace())));
                NamingEnumeration<? extends Attribute> attributes = result.getAttributes().getAll();
                while (attributes.hasMore()) {
                    Attribute attribute = attributes.next();
                    if (attribute.size() == 0 || attribute.get() == null) {
                        continue;
                    }
                    ArrayList<Object> values = new ArrayList<Object>();
                    for (int i = 0; i < attribute.size(); i++) {
                        values.add(attribute.get(i));
                    }
                    // Binary GUID and SID values become single text values, the SID under the key
                    // objectSID. A non-binary value falls through to the plain branch under its
                    // own ID.
                    if ("objectGUID".equalsIgnoreCase(attribute.getID()) && attribute.get() instanceof byte[]) {
                        object.put("objectGUID", new ArrayList<Object>(Collections.singletonList(toGuid((byte[]) attribute.get()))));
                    } else if ("objectSid".equalsIgnoreCase(attribute.getID()) && attribute.get() instanceof byte[]) {
                        object.put("objectSID", new ArrayList<Object>(Collections.singletonList(toSid((byte[]) attribute.get()))));
                    } else {
                        object.put(attribute.getID(), values);
                    }
                }
                syncImpl.addRow(object);
            }
            // The reset makes a reply without a paged response control, or with an empty cookie,
            // end the loop instead of repeating the last page.
            cookie = null;
            Control[] responseControls = context.getResponseControls();
            for (int i = 0; responseControls != null && i < responseControls.length; i++) {
                if (responseControls[i] instanceof PagedResultsResponseControl) {
                    cookie = ((PagedResultsResponseControl) responseControls[i]).getCookie();
                }
            }
        } while (cookie != null && cookie.length > 0);
    }

    /** The SID in its text form, S-1-authority-subauthorities. */
    static String toSid(byte[] bytes) {
        // Byte 0 is the revision, byte 1 the subauthority count, and bytes 2 to 7 the big-endian
        // authority.
        long authority = 0;
        for (int i = 2; i < 8; i++) {
            authority = (authority << 8) | (bytes[i] & 0xff);
        }
        StringBuilder sid = new StringBuilder("S-").append(bytes[0] & 0xff).append('-').append(authority);
        for (int i = 0; i < (bytes[1] & 0xff) && 8 + 4 * i + 3 < bytes.length; i++) {
            int at = 8 + 4 * i;
            // Each subauthority is four little-endian bytes from offset 8, masked to stay
            // unsigned. For example, 15 00 00 00 gives 21.
            long sub = (bytes[at] & 0xffL) | (bytes[at + 1] & 0xffL) << 8 | (bytes[at + 2] & 0xffL) << 16 | (bytes[at + 3] & 0xffL) << 24;
            sid.append('-').append(sub);
        }
        return sid.toString();
    }

    /** The GUID in its usual text form (the first three fields byte-swapped). */
    static String toGuid(byte[] bytes) {
        int[] order = {3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15};
        StringBuilder guid = new StringBuilder();
        // The order reverses bytes 0 to 3, swaps 4-5 and 6-7, and keeps 8 to 15. Dashes give
        // 8-4-4-4-12 hex digits, and a short array yields a shorter string.
        for (int i = 0; i < order.length && order[i] < bytes.length; i++) {
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                guid.append('-');
            }
            guid.append(String.format("%02x", bytes[order[i]] & 0xff));
        }
        return guid.toString();
    }
}
