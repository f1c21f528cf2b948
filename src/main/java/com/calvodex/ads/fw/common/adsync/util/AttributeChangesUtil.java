package com.calvodex.ads.fw.common.adsync.util;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

/**
 * Helpers for the attributes of directory objects.
 */
public class AttributeChangesUtil {

    private AttributeChangesUtil() {
    }

    /**
     * The distinguished name of the container that holds the object, for example
     * "OU=Sales,DC=corp,DC=local" for "CN=Ann,OU=Sales,DC=corp,DC=local"; the name itself when it
     * has no parent, null for null.
     */
    public static String getContainerDNFromDN(String distinguishedName) {
        if (distinguishedName == null) {
            return null;
        }
        try {
            LdapName name = new LdapName(distinguishedName);
            if (name.size() <= 1) {
                return distinguishedName;
            }
            return name.getPrefix(name.size() - 1).toString();
        } catch (InvalidNameException e) {
            int comma = distinguishedName.indexOf(',');
            while (comma > 0 && distinguishedName.charAt(comma - 1) == '\\') {
                comma = distinguishedName.indexOf(',', comma + 1);
            }
            return comma < 0 ? distinguishedName : distinguishedName.substring(comma + 1);
        }
    }
}
