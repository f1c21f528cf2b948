/*
 * Holds well-known Windows security identifiers and seeds a table of foreign security principals
 * read from Active Directory. addWellKnownSIDs first calls getWellKnownSIDsCount and continues
 * only when the DspWellKnownSIDDetails table holds no rows. It then loads the domain's configured
 * connection values, searches the directory for foreignSecurityPrincipal objects with the
 * attributes named in attributes, and writes a DataObject through the persistence service.
 */
package com.calvodex.dsp.fileaudit.component.server.monitor;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.dsp.framework.component.domain.DomainHandler;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.fap.common.server.ADHandler;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WellKnownSIDsHandler {

    private static Logger logger = Logger.getLogger(WellKnownSIDsHandler.class.getName());
    // wellknown SIDs
    public static final String ADMINISTRATORS = "S-1-5-32-544";
    public static final String ADMINISTRATOR = "500";
    public static final String GUEST = "501";
    public static final String KRBTGT = "502";
    public static final String DOMAIN_ADMINS = "512";
    public static final String DOMAIN_USERS = "513";
    public static final String DOMAIN_GUESTS = "514";
    public static final String DOMAIN_COMPUTERS = "515";
    public static final String DOMAIN_CONTROLLERS = "516";
    public static final String CERT_PUBLISHERS = "517";
    public static final String GROUP_POLICY_CREATOR_OWNERS = "520";
    public static final String RAS_AND_IAS_SERVERS = "533";
    public static final String SCHEMA_ADMINS = "518";
    public static final String ENTERPRISE_ADMINS = "519";
    // AD attributes fetched for each foreign security principal, with their table columns
    public static String[] attributes = {"canonicalName", "cn", "name", "distinguishedName", "objectSID", "objectGUID"};
    /**
     * Parallel to attributes by index, so both arrays must keep the same length and order.
     */
    public static String[] attributeColumnNames = {"CANONICAL_NAME", "COMMON_NAME", "NAME", "DISTINGUISHED_NAME", "SID_STRING", "OBJECT_GUID"};

    /**
     * Counts every row in the table regardless of sourceID, which is only logged; a query failure
     * is printed and leaves the count at 0.
     */
    public static int getWellKnownSIDsCount(Long sourceID) {
        int count = 0;
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("DspWellKnownSIDDetails", (Criteria)null);
            count = dataObject.size("DspWellKnownSIDDetails");
            logger.log(Level.FINE,"count of Well known SIDs for domain {0} is {1}:", new Object[]{sourceID, count});
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return count;
    }

    public static void addWellKnownSIDs(Long sourceID) throws Exception {

        // Any existing rows, from any domain, stop the seeding.
        if (getWellKnownSIDsCount(sourceID) <= 0) {

            Properties domainDetails = (Properties) DomainHandler.getConfiguredValues(sourceID, 1L);

            ArrayList attributeList = new ArrayList();
            for (String attribute : attributes) {
                attributeList.add(attribute);
            }

            // Searches beneath the configuration naming context; each result is a Properties
            // object whose attribute values are lists.
            ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, (String) domainDetails.getProperty("CONFIGURATION_NAMING_CONTEXT"), attributeList, "(objectClass=foreignSecurityPrincipal)");
            logger.log(Level.FINE, "List of WellKnown SIDs :" + list);
            
            
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            for (Object object : list) {
                Properties properties = (Properties) object;
                for (int i = 0; i < attributes.length; i++) {
                    ArrayList arrayList = (ArrayList) properties.get(attributes[i]);
                    if (arrayList != null && !arrayList.isEmpty()) {
                    }
                }
            }
            CommonUtil.getPersistence().update(dataObject);
        }
    }
}
