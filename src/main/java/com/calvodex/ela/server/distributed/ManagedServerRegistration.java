/*
 * Processes a managed server's registration request, which arrives as a JSON object. It enrolls
 * the server through AdminServerUtil, which returns a start-ID range. When centralized archiving
 * is on, it also makes an archive folder named after the collector. It then triggers a host sync
 * and returns a JSON reply whose REGISTER_RESPONSE is 1 on success or 0 with an "error" text when
 * enrollment throws EnterpriseException.
 */
package com.calvodex.ela.server.distributed;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.enterprise.AdminServerUtil;
import com.calvodex.ela.server.enterprise.EnterpriseException;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;

import java.io.File;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

class ManagedServerRegistration
{
    static JSONObject registerManagedServerDetails(JSONObject managedServerDetails) throws JSONException,
            DistributedSystemException.ManagedServerNotFoundException,
            DistributedSystemException.DistributedException, DataAccessException, MetaDataException {
        JSONObject registerResponse = new JSONObject();

        // get throws JSONException if a key is missing, and these casts need string values.
        // sequenceID alone is read with opt, so it may be null.
        String startID = (String) managedServerDetails.get("startID");
        String useHttps = (String) managedServerDetails.get("useHttps");
        String webServerPort = (String) managedServerDetails.get("webServer.port");
        String buildNumber = (String) managedServerDetails.get("buildNumber");
        // Reading isConverted through toString accepts either a JSON boolean or the strings "true"
        // and "false".
        boolean isConverted = Boolean.parseBoolean(managedServerDetails.get("isConverted").toString());
        String hostName = (String) managedServerDetails.get("hostName");
        String sequenceID = (String) managedServerDetails.opt("sequenceID");
        // buildNumber must parse as a long, or NumberFormatException is thrown before any
        // enrollment. Below build 12461 the sent sequence ID is replaced by a fixed marker string.
        if (Long.parseLong(buildNumber) < 12461) {
            sequenceID = "ELA_SEQUENCE_ID_DOES_NOT_EXIST_YET";
        }

        // The converted name is the one used for enrollment and in both log lines.
        hostName = InetAddressHandler.getNameFromFQDN(hostName);

        String hostIP = (String) managedServerDetails.get("remoteIP");
        String proxyConfig = (String) managedServerDetails.get("proxyConfig");

        try {
            // The returned range is placed in the reply as "server.startidrange" and is also used
            // to find the collector ID for the archive folder.
            long startIDRange = AdminServerUtil.getInstance().enrollServerDetails(hostName, hostIP, webServerPort,
                    buildNumber, proxyConfig, useHttps, isConverted, startID, sequenceID);

            DistributedSystemProperties.LOGGER.log(Level.INFO, "Register: Obtained the startIDRange for this server : " + startIDRange);

            registerResponse.put("server.startidrange", startIDRange);

            // The archive step has its own catch, so any failure in it is only logged and
            // registration still reports success. isCentralArchiveEnabled is added only when the
            // "Context" system property is "event" or is unset, since it defaults to "event".
            try {
                if (System.getProperty("Context", "event").equals("event")) {
                    boolean cenArchStatus = Container.getCentralizedConfig().isCentralizedArchivingEnabled();
                    registerResponse.put("isCentralArchiveEnabled", Boolean.toString(cenArchStatus));
                    if (cenArchStatus) {
                        // The folder is named by collector ID, so the start-ID range is mapped
                        // back to that ID first.
                        createArchiveDirectory(DistributedSystemUtil.AdminServerUtil.getCollectorIDFromStartID(startIDRange));
                    }
                }
            } catch(Exception e) {
                DistributedSystemUtil.log(e);
            }
            // This runs only after enrollment has succeeded.
            HostDBHandler.synchronizeNow("Syncing collectors to Log360");
            registerResponse.put("REGISTER_RESPONSE", 1);
            DistributedSystemProperties.LOGGER.log(Level.INFO, "Register: Completed sending data to distributed EventLogAnalyzer !!");
            DistributedSystemProperties.LOGGER.log(Level.INFO, "Register succeeded for Managed server HostName = {0}, startID = {1}", new Object[]
            {
                hostName, startID
            });

        } catch (EnterpriseException e) {
            DistributedSystemProperties.LOGGER.log(Level.SEVERE, "Register failed for Managed server HostName = {0}, startID = {1}", new Object[]
            {
                hostName, startID
            });
            registerResponse.put("error", "Unable to Register with Admin Server .......... 1) Due to duplicate StartID, Contact Support");
            registerResponse.put("REGISTER_RESPONSE", 0);
            DistributedSystemUtil.log(e);
        }

        return registerResponse;
    }

    /**
     * The folder is archiveHome plus the separator plus the ID, e.g. "/data/archive" and ID 301
     * give "/data/archive/301". It is created, with any missing parents, only when the path
     * matches a whitelisted path and does not already exist. Nothing is reported back otherwise.
     */
    private static void createArchiveDirectory(long collectorID){
        String archiveHome = Container.getCentralizedConfig().getArchiveLocation();
        String collectorFolder = archiveHome + File.separator + collectorID;

        if(SecurityFileUtil.isFilePathMatched(collectorFolder, Container.getWhitelistedPaths())){
            File collectorDir = new File(collectorFolder);

            if(!collectorDir.exists()) {
                DistributedSystemProperties.LOGGER.log(Level.INFO, "Creating Directory for the registered Collector ::::::: " + collectorDir);
                collectorDir.mkdirs();
            }
        }

    }
}
