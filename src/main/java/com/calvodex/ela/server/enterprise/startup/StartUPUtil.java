/*
 * Decides at startup whether this server runs as a managed server ("DS") or an admin server
 * ("AS"), then does the matching setup. The server type comes from the database when one is stored
 * (a warm start); otherwise it comes from the enterprise properties, and after a successful first
 * start it is written back to the database. For a managed server, the code disables handshakes for
 * two dashboard APIs, registers with the admin server, asks the parent product to drop its
 * integration and records the start ID. For an admin server, it sets system properties and may
 * configure an HTTP proxy.
 */
package com.calvodex.ela.server.enterprise.startup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.distributed.DistributedStartUpUtil;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.calvodex.ela.server.distributed.DistributedSystemException;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;
import com.calvodex.ela.server.enterprise.AdminServerUtil;
import com.calvodex.ela.server.enterprise.EnterpriseException;
import com.calvodex.ela.server.enterprise.HTTPUtil;
import com.calvodex.ela.server.enterprise.dc.DataHandlerUtil;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

public class StartUPUtil {
    private static final Logger LOGGER = Logger.getLogger(StartUPUtil.class.getName());
    private static StartUPUtil sUtil = null;
    private StartUPUtil(){

    }
    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized StartUPUtil getInstance(){
        if(sUtil == null){
            sUtil = new StartUPUtil();
        }
        return sUtil;
    }
    public void initialize() throws DistributedSystemException.DistributedException, EnterpriseException, IOException {
        Properties enterpriseProperties = DistributedSystemProperties.getInstance().getEnterpriseProperties();
        String serverTypeFromDB = DistributedSystemUtil.getServerTypeFromDB();

        // On a warm start the type stored in the database wins, and server.type in the properties
        // is ignored.
        boolean isWarmStart = serverTypeFromDB != null;
        String serverType = isWarmStart ? serverTypeFromDB : enterpriseProperties
                .getProperty("server.type");

        if ("DS".equals(serverType)) {
            DistributedSystemUtil.ManagedServerUtil.bindDeleteUpdateNotificationListener();
            try {
                // A failure here is only printed, and startup goes on to registration.
                disableHandshakeInManagedServers();
            } catch (Exception e) {
                e.printStackTrace();
            }
            boolean isConverted = DistributedSystemUtil.ManagedServerUtil.isConverted();
            String startID = String.valueOf(DistributedSystemProperties.getInstance().getStartID());
            boolean registerStatus = DistributedStartUpUtil.registerWithAdminServer(startID, isConverted, null);

            // Runs before the registration result is checked, so the integration removal is
            // attempted even when registration failed.
            removeIntegrationWithLog360();
            if(!registerStatus){
                throw new DistributedSystemException.DistributedException(
                        "Error occured while registering with Admin Server !!");
            }
            // First start only: stores the start ID as server.startidrange and deletes the
            // isConverted key from the enterprise file.
            if (!isWarmStart) {
                DistributedSystemUtil.updateEnterpriseProperties("server.startidrange",
                        String.valueOf(DistributedSystemProperties.getInstance().getStartID()));
                DistributedSystemUtil.deleteKeyFromEnterpriseProperties(DistributedSystemConstants.Files.Enterprise.PATH,
                        "isConverted");
            }
            System.setProperty("server.type", "DS");
            DistributedSystemUtil.ManagedServerUtil.startUp();
            DataHandlerUtil.getInstance();
        } else if ("AS".equals(serverType)) {
            System.setProperty("server.type", "AS");
            System.setProperty("isAdminServer", "true");
            AdminServerUtil.getInstance();
            String proxyHost = enterpriseProperties.getProperty("proxy.host");
            // The proxy is set up only when proxy.host is present and non-empty, for example ""
            // leaves the admin server without proxy config.
            if (proxyHost != null && !"".equals(proxyHost)) {
                HTTPUtil.getInstance().init(enterpriseProperties);
                AdminServerUtil.getInstance().setAdminProxyConfig(true);
            }
        } else {
            // Any other value ends startup, including null when neither the database nor the
            // properties supply a type.
            throw new DistributedSystemException.DistributedException(
                    "Invalid Server Type value encountered, hence quitting.");
        }
        // Reached only when the chosen branch finished without throwing, so a failed first start
        // is not recorded and the next start again reads the properties.
        if (!isWarmStart) {
            DistributedSystemUtil.updateServerTypeInDB(serverType);
        }
    }
    /**
     * Sets IS_HS_REQUIRED to false on the ADSProductAPIs rows for the two listed API names, joined
     * on PRODUCT_ID so only rows of the product named below are changed.
     */
    private static void disableHandshakeInManagedServers() throws Exception {
        String[] handshakeDisabledAPIs = { "LOAD_DASHBOARD_CONTAINERS",
                "LOAD_DASHBOARD_COMPONENT" };
        String ADS_PRODUCT_NAME_ELA = "CalvoDex EventLog Analyzer";
        UpdateQuery updateQuery = new UpdateQueryImpl("ADSProductAPIs");
        updateQuery.addJoin(new Join("ADSProductAPIs", "ADSProducts", new String[] { "PRODUCT_ID" },
                new String[] { "PRODUCT_ID" }, 2));
        // comparators: 8 is IN, 0 is EQUAL
        updateQuery.setCriteria(
                new Criteria(Column.getColumn("ADSProductAPIs", "API_NAME"), handshakeDisabledAPIs, 8)
                        .and(new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), ADS_PRODUCT_NAME_ELA,
                                0)));
        updateQuery.setUpdateColumn("IS_HS_REQUIRED", false);

        DataAccess.update(updateQuery);
    }
    /**
     * Returns PARAM_VALUE from the first ADSProductParams row whose PARAM_NAME is
     * PARENT_APP_SEQNO, or null when no row matches.
     */
    public static Object getParentProductSeqNumber() throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), "PARENT_APP_SEQNO", 0);
        DataObject dobj = CommonUtil.getPersistence().get("ADSProductParams", crit);
        if (!dobj.isEmpty()) {
            return dobj.getFirstValue("ADSProductParams", "PARAM_VALUE");
        }
        return null;
    }

    /**
     * Looks up the parent product's details by the sequence number from getParentProductSeqNumber.
     * When a row is found, it calls that product's REMOVE_INTEGRATION API with this product's
     * name. Every failure is printed rather than thrown, so startup is never stopped here.
     */
    private static void removeIntegrationWithLog360()
    {
        Object parentProduct = null;
        try {
            parentProduct = getParentProductSeqNumber();
            Criteria crit = new Criteria(Column.getColumn("ADSProductDetails", "SEQUENCE_ID"),parentProduct, 0);
            // Reads through a persistence obtained with a true flag, unlike the default one used
            // in getParentProductSeqNumber.
            Persistence persistenceLite = CommonUtil.getPersistence(new boolean [] {true});
            DataObject dobj = persistenceLite.get("ADSProductDetails", crit);
            if (!dobj.isEmpty()) {
                Properties params = new Properties();
                params.setProperty("PRODUCT_NAME", CommonUtil.getProductName());
                params.setProperty("NOTIFY_FOR_MANAGED_SERVER_REMOVAL", "true");
                RestAPI api = new RestAPI();
                // PRODUCT_ID is cast to Long; a value of another type throws ClassCastException,
                // which the generic catch below absorbs.
                api.execute(RestAPIUtil.getAPIId((Long) dobj.getFirstValue("ADSProductDetails", "PRODUCT_ID"),
                                "REMOVE_INTEGRATION"), params);
                LOGGER.info("Response from Log360 for removing DS ELA is :" + api.getResponseText());
            }
        }
        catch(DataAccessException e)
        {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

}
