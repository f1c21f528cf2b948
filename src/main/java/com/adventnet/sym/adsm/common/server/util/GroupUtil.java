package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.adssp.server.domain.DomainHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Group utilities of the older library; group lookups in the database are those of the
 * self-service part's GroupUtil.
 */
public class GroupUtil extends com.calvodex.adssp.server.util.GroupUtil {

    private static final Logger LOGGER = Logger.getLogger(GroupUtil.class.getName());

    /** LDAP_MATCHING_RULE_IN_CHAIN: membership through nested groups too. */
    static final String IN_CHAIN = ":1.2.840.113556.1.4.1941:=";

    /**
     * The DNs of every group the user (by object GUID) belongs to, directly or through nested
     * groups, with its primary group first when it has one.
     */
    public static ArrayList getAllGroupsOfUser(String domainName, String userGuid, String primaryGroupId) {
        ArrayList groups = new ArrayList();
        try {
            Properties domainDetails = DomainHandler.getConfiguredValues(domainName, 1L);
            ArrayList attrs = new ArrayList();
            attrs.add("distinguishedName");
            Properties user = ADHandler.getObjectFromGUID(domainDetails, userGuid, attrs, true);
            String userDN = (String) ((List) user.get("distinguishedName")).get(0);
            if (primaryGroupId != null && !primaryGroupId.isEmpty() && !"-".equals(primaryGroupId)) {
                String primary = getPrimaryGroup(domainName, primaryGroupId);
                if (primary != null) {
                    groups.add(primary);
                }
            }
            String filter = "(&(objectClass=group)(member" + IN_CHAIN + ADHandler.escapeFilterValue(userDN) + "))";
            for (Object o : ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attrs, filter)) {
                String dn = (String) ((List) ((Properties) o).get("distinguishedName")).get(0);
                if (!groups.contains(dn)) {
                    groups.add(dn);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Groups of " + userGuid + " not read", e);
        }
        return groups;
    }

    /** The group's attributes, each as its first value. */
    public static Properties getGroupPropsFromDN(String groupDN, String domainName, String[] attributes) {
        Properties p = new Properties();
        try {
            ArrayList attrs = new ArrayList();
            for (String a : attributes) {
                attrs.add(a);
            }
            Properties group = ADHandler.getObjectProperties(domainName, 1L, groupDN, attrs);
            for (String a : attributes) {
                List values = (List) group.get(a);
                if (values != null && !values.isEmpty() && values.get(0) != null) {
                    p.put(a, values.get(0).toString());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Group " + groupDN + " not read", e);
        }
        return p;
    }
}
