package com.calvodex.ela.server.common.discovery.windows;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ela.server.common.discovery.listener.ObjectDiscoveryListener;
import com.calvodex.ela.server.common.jni.windows.ELANativeHandler;
import com.calvodex.itsf.common.discovery.DiscoveryParameters;
import com.calvodex.itsf.common.discovery.windows.ldap.BasicLdapQuery;
import com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers.WorkgroupHandler;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * DataCollector.java <br>
 * <p>
 * This utility class used to fetch the objects from AD ConNection .
 */
public class DataCollector {

    private static final Logger LOGGER = Logger.getLogger(DataCollector.class.getName());

    /**
     * This Method Used to Collect the AD Discovery Objects Based on the Discovery Type
     *
     * @param discoveryParameters parameters that are needed to collect data based on the discovery type
     * @return ADSADErrorHandler value
     * @throws Exception exception
     */
    public static ADSADErrorHandler getObjectsBasedOnFlag(DiscoveryParameters discoveryParameters) throws Exception {

        // Only discovery types 1 (domain) and 2 (workgroup) are handled. Any other type falls
        // through and returns null, so the caller sees no error status.
        switch (discoveryParameters.getDiscoveryType()) {
            // domain discovery
            case 1:
                String domainName = discoveryParameters.getDomainName();
                ArrayList<String> dAttributeList = discoveryParameters.getAttriubuteList();
                BasicLdapQuery query = discoveryParameters.getLdapQuery();
                // A domain discovery without an LDAP query is rejected with status 7427 before any
                // lookup. collectAllDomainObjectsWithListner reads the query without a null check.
                if (query == null) {
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
                // The listener must implement ObjectDiscoveryListener, otherwise this cast throws
                // ClassCastException.
                return collectAllDomainObjectsWithListner(domainName, dAttributeList, query,
                        (ObjectDiscoveryListener) discoveryParameters.getListner());
            // workgroup discovery
            case 2:
                // Workgroup discovery reads its workgroup name from the domain-name field.
                String workgroupName = discoveryParameters.getDomainName();
                ArrayList<String> wAttributeList = discoveryParameters.getAttriubuteList();
                // This path always yields null, because the workgroup collector never returns an
                // error handler.
                return collectAllWorkgroupObjectsWithListner(workgroupName, wAttributeList, (ObjectDiscoveryListener) discoveryParameters.getListner());
        }
        return null;
    }

    /**
     * This Method Used to Collect the Workgroup Discovery Objects Based on the Discovery Type
     *
     * @param workGroupName Name of the WorkGroup name
     * @param attributes    attributes of the workgroup
     * @param listner       ListNer
     * @throws Exception If Exception occured
     */
    public static ADSADErrorHandler collectAllWorkgroupObjectsWithListner(String workGroupName, ArrayList<String> attributes, ObjectDiscoveryListener listner) throws Exception {
        Properties workGroupDetails = null;

        // Null or empty details are only logged and nothing is collected. This method returns null
        // in every case, so callers cannot tell a missing workgroup from a successful run.
        workGroupDetails = WorkgroupHandler.getWorkGroupDetails(workGroupName);

        if ((workGroupDetails != null) && (!workGroupDetails.isEmpty())) {
            // Only the "Computer" object query is run for workgroups.
            collectWorkGroupObjects(workGroupDetails, "Computer", attributes, listner);
        } else {
            LOGGER.info("Invalid WorkGroup details found");
        }
        return null;
    }

    /**
     * This Method Used to Collect the Domain Discovery Objects Based on the Discovery Type
     *
     * @param domainName  Name of the domain name
     * @param attributes  attributes of the domain
     * @param listner     ListNer
     * @return ADSADErrorHandler value
     * @throws Exception If Exception occured
     */
    public static ADSADErrorHandler collectAllDomainObjectsWithListner(String domainName, ArrayList<String> attributes, BasicLdapQuery query, ObjectDiscoveryListener listner) throws Exception {
        ADSADErrorHandler adsh = null;
        Properties domainDetails = null;
        // Null or empty domain details are logged and give a null result. A null return can
        // therefore mean missing details as well as a null from the native collector.
        domainDetails = ADSDomainHandler.getDomainCredentialValues(domainName);
        if ((domainDetails != null) && (!domainDetails.isEmpty())) {
            String distiguishedName = null;
            // A base context set on the query replaces the domain's DEFAULT_NAMING_CONTEXT as the
            // search root.
            if (query.getBaseContext() != null) {
                distiguishedName = query.getBaseContext();
            } else {
                distiguishedName = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
            }

            adsh = collectObjects(domainDetails, query.getQueryString(), attributes, distiguishedName, listner);

        } else {
            LOGGER.info("Invalid Domain details");
        }
        return adsh;
    }

    /**
     * This Method Used to Collect the Domain Discovery Objects Based on the Discovery Type
     *
     * @param domainName    Name of the domain name
     * @param attributes    attributes of the domain
     * @param query         query
     * @return ArrayList
     * @throws Exception If Exception occured
     */
    public static ArrayList<?> collectAllDomainObjectsWithoutListner(String domainName, ArrayList<String> attributes, BasicLdapQuery query) throws Exception {
        ArrayList<?> adsObjects = null;
        Properties domainDetails = null;
        domainDetails = ADSDomainHandler.getDomainCredentialValues(domainName);
        if ((domainDetails != null) && (!domainDetails.isEmpty())) {
            String distiguishedName = null;
            // Search-root rule is the same as for the listener path. Results come back as a list
            // here instead of being pushed to a listener.
            if (query.getBaseContext() != null) {
                distiguishedName = query.getBaseContext();
            } else {
                distiguishedName = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
            }
            adsObjects = collectObjectsWithoutListner(domainDetails, query.getQueryString(), attributes, distiguishedName);
        } else {
            LOGGER.info("Invalid Domain details");
        }
        return adsObjects;
    }

    /**
     * This Method Used to Collect the Objects From AD Based on the Distiguished Name and Attribute Name
     *
     * @param domainDetails Domain Details
     * @param attributes    attributes of the objects
     * @param query         query
     * @param ouDN          ouDN
     * @return List of Collected Objects
     * @throws Exception If Exception occured
     */
    public static ArrayList<?> collectObjectsWithoutListner(Properties domainDetails, String query, ArrayList<String> attributes, String ouDN) throws Exception {
        ArrayList<?> object = null;
        // The native call takes ouDN before attributes and the query last. This method's own
        // parameters put the query before attributes, so keep that mapping when editing.
        object = ADSNativeHandler.getObjectsWithOutListener(domainDetails, ouDN, attributes, query);
        return object;

    }

    /**
     * This Method Used to Collect the Objects From AD Based on the Distiguished Name and Attribute Name
     *
     * @param domainDetail Objects Properties
     * @param attributeNames    attributes of the objects
     * @param query         query
     * @param ouDN          ouDN
     * @param listner       Listner
     * @return Collected ADS Error Hanlder Objects
     * @throws Exception If Exception occured
     */
    public static ADSADErrorHandler collectObjects(Properties domainDetail, String query, ArrayList<String> attributeNames, String ouDN, ObjectDiscoveryListener listner) throws Exception {

        // The argument order is the same as in collectObjectsWithoutListner. The listener is
        // passed last and receives the objects.
        return ADSNativeHandler.getObjects(domainDetail, ouDN, attributeNames, query, listner);
    }

    /**
     * This Method Used to Collect the Objects From WorkGroup Based on the Object Class and Attribute Name
     *
     * @param workgroupDetails Workgroup Details
     * @param objectquery      object class of the objects
     * @param attributeNames   attributes of the objects
     * @param listner          Listner
     * @throws Exception If Exception occured
     */
    public static void collectWorkGroupObjects(Properties workgroupDetails, String objectquery, ArrayList<String> attributeNames, ObjectDiscoveryListener listner) throws Exception {
        ELANativeHandler.getWorkGroupObjects(workgroupDetails, objectquery, attributeNames, listner);
    }
}
