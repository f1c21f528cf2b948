/*
 * Checks NetApp audit configuration input sent as JSON and answers with a JSONObject carrying a
 * message key and a numeric status, where 0 rejects, 1 accepts and 2 marks a partial or soft
 * failure. Each validator first checks for required keys in a fixed order and returns at the first
 * one missing. It then checks the values against persistence tables looked up through
 * CommonUtil.getPersistence(). validateCollector runs validateCollectorInternal once per entry and
 * folds the results into one verdict. The methods share no state beyond the static logger.
 */
package com.calvodex.dsp.fileaudit.component.netapp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.netapp.NetappVserver;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObjectUtil;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.net.InetAddress;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetappValidatorUtil {

    /**
     * Shared by every call; only the SVM and collector checks write to it.
     */
    private static Logger logger = Logger.getLogger(NetappValidatorUtil.class.getName());

    /**
     * Validates a Netapp server based on the provided JSON data.
     *
     * @param jsonData The JSON data containing Netapp server details.
     * @return A JSONObject with the validation result and related information.
     * @throws Exception if any error occurs during the validation process.
     */
    public static JSONObject validateNetappCifsServer(JSONObject jsonData) throws Exception {
        // Resolves the selected CIFS server against DspComputerGeneralDetails within the given
        // source. On success it returns the GUID and name stored in the row, not the values the
        // caller sent.
        JSONObject returnObj = new JSONObject();
        // Missing keys are checked in order: sourceID, then netappServer, then OBJECT_NAME. The
        // first gap decides the message, so a request lacking all three reports the missing
        // domain.
        if (!jsonData.has("sourceID")) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.no_domain_selected");
            returnObj.put("status", 0);
            return returnObj;
        }
        if (!jsonData.has("netappServer")) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.no_server_selected");
            returnObj.put("status", 0);
            return returnObj;
        }
        JSONObject serverObject = jsonData.getJSONObject("netappServer");
        if (!serverObject.has("OBJECT_NAME")) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.no_server_selected");
            returnObj.put("status", 0);
            return returnObj;
        }
        String objectName = serverObject.getString("OBJECT_NAME");
        Long sourceID = jsonData.getLong("sourceID");
        Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "SOURCE_ID"), sourceID, 0);
        // A GUID, when given, takes priority over the name; OBJECT_NAME is still required above
        // even though it is unused in the GUID path.
        if (serverObject.has("OBJECT_ID")) {
            criteria = criteria.and(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), serverObject.getString("OBJECT_ID"), 0);
        } else {
            criteria = criteria.and(Column.getColumn("DspComputerGeneralDetails", "NAME"), objectName, 0);
        }
        DataObject dObj = CommonUtil.getPersistence().get("DspComputerGeneralDetails", criteria);
        if (dObj.isEmpty()) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.netapp_id_not_found");
            returnObj.put("status", 0);
        } else {
            // If several rows match, as can happen with a name lookup, only the first row is used.
            Row row = dObj.getFirstRow("DspComputerGeneralDetails");
            JSONObject selectedServer = new JSONObject();
            selectedServer.put("OBJECT_ID", row.getString("OBJECT_GUID"));
            selectedServer.put("OBJECT_NAME", row.getString("NAME"));
            returnObj.put("netappServer", selectedServer);
            returnObj.put("message", "dsp.fileaudit.config.netapp.valid_server_selected");
            returnObj.put("status", 1);
        }
        return returnObj;
    }

    /**
     * Validates a list of shares associated with a Netapp server.
     *
     * @param jsonData The JSON data containing server details and share information.
     * @return A JSONObject with the validation result and related information.
     * @throws Exception if any error occurs during the validation process.
     */
    public static JSONObject validateShare(JSONObject jsonData) throws Exception {
        // Confirms that every requested share ID belongs to the chosen server by looking up
        // DspShareGeneralDetails on HOST_COMPUTER plus the listed SHARE_IDs.
        JSONObject returnObj = new JSONObject();
        if (!jsonData.has("netappServer") && !jsonData.has("netapp_id")) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.no_server_selected");
            returnObj.put("status", 0);
            return returnObj;
        }
        String serverName = "";
        if (jsonData.has("netappServer")) {
            JSONObject serverObject = jsonData.getJSONObject("netappServer");
            if (!serverObject.has("OBJECT_NAME")) {
                returnObj.put("message", "dsp.fileaudit.config.netapp.no_server_selected");
                returnObj.put("status", 0);
                return returnObj;
            }
            serverName = serverObject.getString("OBJECT_NAME");
        }
        // This runs after the netappServer branch, so when both keys are present the name from the
        // audit server object for netapp_id replaces OBJECT_NAME.
        if (jsonData.has("netapp_id")) {
            AuditServerObject serverObj = FileServerManager.getInstance().getAuditComputerObject(jsonData.getLong("netapp_id"));
            serverName = serverObj.getAuditServerName();
        }
        if (!jsonData.has("shareList")) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.no_share_selected");
            returnObj.put("status", 0);
            return returnObj;
        }
        JSONArray shareList = jsonData.getJSONArray("shareList");
        // The JSON array is turned into a plain list, so its values go into the criteria as an
        // Object array.
        List<Object> shareIds = shareList.toList();
        Criteria criteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"), serverName, 0);
        criteria = criteria.and(Column.getColumn("DspShareGeneralDetails", "SHARE_ID"), shareIds.toArray(), 8);
        DataObject dObj = CommonUtil.getPersistence().get("DspShareGeneralDetails", criteria);
        if (dObj.isEmpty()) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.invalid_share");
            returnObj.put("status", 0);
        } else if (dObj.size("DspShareGeneralDetails") != shareList.length()) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.some_share_are_invalid_share");
            returnObj.put("status", 2);
        } else {
            returnObj.put("message", "dsp.fileaudit.config.netapp.valid_share");
            returnObj.put("status", 1);
        }
        return returnObj;
    }

    /**
     * Validates details of a specific SVM associated with a Netapp server.
     *
     * @param jsonData The JSON data containing server details and SVM information.
     * @return A JSONObject with the validation result and related information.
     * @throws Exception if any error occurs during the validation process.
     */
    public static JSONObject validateSVM(JSONObject jsonData) throws Exception {
        // Only the presence of each SVM field is checked here, not its value. The actual verdict
        // comes from building a NetappVserver and reading its name.
        JSONObject returnObj = new JSONObject();
        if (!jsonData.has("netappServer") && !jsonData.has("netapp_id")) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.no_server_selected");
            returnObj.put("status", 0);
            return returnObj;
        }
        // netappServer is optional when netapp_id is given, but if it is present it must carry
        // OBJECT_NAME.
        if (jsonData.has("netappServer")) {
            JSONObject serverObject = jsonData.getJSONObject("netappServer");
            if (!serverObject.has("OBJECT_NAME")) {
                returnObj.put("message", "dsp.fileaudit.config.netapp.no_server_selected");
                returnObj.put("status", 0);
                return returnObj;
            }
        }
        if (!jsonData.has("svmDetail")) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.svm_detail_not_present");
            returnObj.put("status", 0);
            return returnObj;
        }
        JSONObject svmObject = jsonData.getJSONObject("svmDetail");
        // The six svmDetail keys are checked in a fixed order, so only the first missing one is
        // reported.
        if (!svmObject.has("managementIP")) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.management_ip_empty");
            returnObj.put("status", 0);
            return returnObj;
        }
        if (!svmObject.has("username")) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.user_name_empty");
            returnObj.put("status", 0);
            return returnObj;
        }
        if (!svmObject.has("port")) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.port_empty");
            returnObj.put("status", 0);
            return returnObj;
        }
        if (!svmObject.has("protocol")) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.protocol_empty");
            returnObj.put("status", 0);
            return returnObj;
        }
        if (!svmObject.has("password")) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.password_empty");
            returnObj.put("status", 0);
            return returnObj;
        }
        if (!svmObject.has("managementIPType")) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.management_ip_type_empty");
            returnObj.put("status", 0);
            return returnObj;
        }
        // The whole request is passed in, not just svmObject, so NetappVserver sees the server
        // keys as well as svmDetail.
        NetappVserver vserverObject = new NetappVserver(jsonData);
        try {
            // Status 1 is written only when a name comes back. Any exception while getting the
            // name or UUID is logged and turned into status 0 with the invalid-SVM message,
            // instead of propagating to the caller.
            if (vserverObject.getVserverName() != null) {
                returnObj.put("message", "dsp.fileaudit.config.netapp.svm_detail_valid");
                returnObj.put("status", 1);
                returnObj.put("vserverName", vserverObject.getVserverName());
                returnObj.put("vserverUUID", vserverObject.getVserverUUID());
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error while getting Netapp Vserver Name", ex);
            returnObj.put("message", "dsp.fileaudit.config.netapp.svm_detail_invalid");
            returnObj.put("status", 0);
        }
        return returnObj;
    }

    /**
     * Validates a list of Netapp collector details from the provided JSON data.
     *
     * @param jsonData The JSON data containing a list of collector details.
     * @return A JSONObject with the validation result and related information.
     * @throws Exception if any error occurs during the validation process.
     */
    public static JSONObject validateCollector(JSONObject jsonData) throws Exception {
        // Aggregates per-collector results into one verdict plus an errorList. The errorList holds
        // the result object for every entry, passing ones included, in input order.
        JSONObject returnObj = new JSONObject();
        if (!jsonData.has("collectorList")) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.no_collector_list_found");
            returnObj.put("status", 0);
            return returnObj;
        }

        Boolean hasFailure = false;
        JSONArray collectorArray = jsonData.getJSONArray("collectorList");

        JSONArray resultArray = new JSONArray();
        // An empty collectorList yields no failures and so reports all collectors valid with an
        // empty errorList.
        for (int index = 0; index < collectorArray.length(); index++) {

            JSONObject result = validateCollectorInternal(collectorArray.getJSONObject(index));
            // Only status 0 counts as failure. A collector that is unreachable (status 2) does not
            // stop the overall status from being 1. Exceptions from validateCollectorInternal are
            // not caught here and abort the whole loop.
            if (result.getInt("status") == 0) {
                hasFailure = Boolean.TRUE;
            }
            resultArray.put(result);
        }
        if (hasFailure) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.invalid_collector_present");
            returnObj.put("status", 0);
        } else {
            returnObj.put("message", "dsp.fileaudit.config.netapp.all_valid_collector");
            returnObj.put("status", 1);
        }
        returnObj.put("errorList", resultArray);
        return returnObj;
    }

    /**
     * Internally validates the details of a Netapp collector from the provided JSON data.
     *
     * @param jsonData The JSON data containing collector details.
     * @return A JSONObject with the validation result and related information.
     * @throws Exception if any error occurs during the validation process.
     */
    public static JSONObject validateCollectorInternal(JSONObject jsonData) throws Exception {
        // Checks one collector in this order: source, port range, collector server identity,
        // conflicts with existing collector rows, port availability, and, for servers given as
        // objects, membership in the source and network reachability. Every return path sets both
        // message and status, which validateCollector relies on.
        JSONObject returnObj = new JSONObject();
        Long collectorServerId = null;
        String collectorServerName = null;
        Long sourceID = null;
        Integer collectorPort = 0;

        if (!jsonData.has("collectorSourceID")) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.no_domain_selected");
            returnObj.put("status", 0);
            return returnObj;
        }
        sourceID = jsonData.getLong("collectorSourceID");

        if (!jsonData.has("collectorPort")) {
            returnObj.put("message", "dsp.fileaudit.netapp.collector_port_not_entered");
            returnObj.put("status", 0);
            return returnObj;
        }
        collectorPort = jsonData.getInt("collectorPort");
        // Only 1 to 65535 inclusive passes, so 0 and 70000 are rejected while 65535 is accepted. A
        // non-numeric value makes getInt throw before this check.
        if (!(collectorPort >= 1 && collectorPort <= 65535)) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.collector_port_out_of_range");
            returnObj.put("status", 0);
            return returnObj;
        }
        if (!jsonData.has("collectorServer") && !jsonData.has("collectorServerID")) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.no_collector_server_selected");
            returnObj.put("status", 0);
            return returnObj;
        }

        JSONObject collectorServerObject = null;
        // In the object form, the server ID is looked up by GUID in DspServers. If no row exists,
        // collectorServerId stays null for the collector queries below.
        if (jsonData.has("collectorServer")) {
            collectorServerObject = jsonData.getJSONObject("collectorServer");
            if (!collectorServerObject.has("OBJECT_NAME") || !collectorServerObject.has("OBJECT_ID")) {
                returnObj.put("message", "dsp.fileaudit.config.netapp.no_collector_server_selected");
                returnObj.put("status", 0);
                return returnObj;
            }
            collectorServerName = collectorServerObject.getString("OBJECT_NAME");
            String objectGuid = collectorServerObject.getString("OBJECT_ID");
            Criteria criteria = new Criteria(Column.getColumn("DspServers", "OBJECT_GUID"), objectGuid, 0);
            DataObject serversObj = CommonUtil.getPersistence().get("DspServers", criteria);
            if (!serversObj.isEmpty()) {
                Row serverRow = serversObj.getRow("DspServers");
                collectorServerId = (Long) serverRow.get("SERVER_ID");
            }
        }
        // The numeric ID form overrides the object form when both are sent, replacing both the ID
        // and the name.
        if (jsonData.has("collectorServerID")) {
            collectorServerId = jsonData.getLong("collectorServerID");
            AuditServerObject serverObject = FileServerManager.getInstance().getAuditComputerObject(collectorServerId);
            collectorServerName = serverObject.getAuditServerName();
        }

        // Same collector server and port already used by another Netapp server
        Criteria collectorCriteria = new Criteria(Column.getColumn("DspNetappCollectorDetails", "COLLECTOR_FILE_SERVER_ID"), collectorServerId, 0);
        collectorCriteria = collectorCriteria.and(Column.getColumn("DspNetappCollectorDetails", "COLLECTOR_PORT"), collectorPort, 0);
        // This query differs from the next one only in the comparison code applied to
        // NETAPP_FILE_SERVER_ID. Without netapp_id, any existing row with this server and port is
        // treated as a conflict, and the second query is then never reached with a match.
        if (jsonData.has("netapp_id")) {
            collectorCriteria = collectorCriteria.and(Column.getColumn("DspNetappCollectorDetails", "NETAPP_FILE_SERVER_ID"), jsonData.getLong("netapp_id"), 1);
        }
        DataObject colectorDObj = CommonUtil.getPersistence().get("DspNetappCollectorDetails", collectorCriteria);
        if (!colectorDObj.isEmpty()) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.collector_with_same_port_error");
            returnObj.put("status", 0);
            return returnObj;
        }
        // Same collector server and port already configured for this Netapp server
        collectorCriteria = new Criteria(Column.getColumn("DspNetappCollectorDetails", "COLLECTOR_FILE_SERVER_ID"), collectorServerId, 0);
        collectorCriteria = collectorCriteria.and(Column.getColumn("DspNetappCollectorDetails", "COLLECTOR_PORT"), collectorPort, 0);
        if (jsonData.has("netapp_id")) {
            collectorCriteria = collectorCriteria.and(Column.getColumn("DspNetappCollectorDetails", "NETAPP_FILE_SERVER_ID"), jsonData.getLong("netapp_id"), 0);
        }
        colectorDObj = CommonUtil.getPersistence().get("DspNetappCollectorDetails", collectorCriteria);
        // Finding the exact same server, port and NetApp row accepts the collector at once,
        // skipping the port and reachability checks.
        if (!colectorDObj.isEmpty()) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.valid_collector_detail");
            returnObj.put("status", 1);
            return returnObj;
        }
        // A true result from isPortAvailable is treated as the port being taken and rejects the
        // collector.
        if (NetappUtil.isPortAvailable(sourceID, collectorServerName, collectorPort)) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.port_already_in_use");
            returnObj.put("status", 0);
            return returnObj;
        }
        // Collectors given by server ID are accepted here without the source-membership and
        // reachability checks that follow.
        if(jsonData.has("collectorServerID")){
            returnObj.put("message", "dsp.fileaudit.config.netapp.valid_collector_detail");
            returnObj.put("status", 1);
            return returnObj;
        }
        // collectorServerObject cannot be null at this point: collectorServerID is absent, so the
        // earlier key check guarantees collectorServer was present and carried both OBJECT_ID and
        // OBJECT_NAME.
        String objectGUID = collectorServerObject.getString("OBJECT_ID");
        collectorServerName = collectorServerObject.getString("OBJECT_NAME");
        sourceID = jsonData.getLong("collectorSourceID");
        Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), objectGUID, 0);
        criteria = criteria.and(Column.getColumn("DspComputerGeneralDetails", "SOURCE_ID"), sourceID, 0);
        DataObject dObj = CommonUtil.getPersistence().get("DspComputerGeneralDetails", criteria);
        // The collector must be a computer in the chosen source. A GUID known in DspServers but
        // under another source fails here.
        if (dObj.isEmpty()) {
            returnObj.put("message", "dsp.fileaudit.config.netapp.invalid_collector_server_selected");
            returnObj.put("status", 0);
            return returnObj;
        }
        boolean reachable = Boolean.FALSE;
        try {
            String reachableServerName = null;
            // isReachable waits at most 500 ms. If the short name is not reachable, the FQDN
            // stored for the GUID is tried next with the same timeout.
            reachable = InetAddress.getByName(collectorServerName).isReachable(500);
            logger.log(Level.INFO, "server Name isReachable status" + reachable);
            if (!reachable) {
                String serverFqdn = AuditServerObjectUtil.getServerFQDN(objectGUID);
                if (serverFqdn != null) {
                    reachable = InetAddress.getByName(serverFqdn).isReachable(500);
                    logger.log(Level.INFO, "serverFQDN Name isReachable Status " + reachable);
                    if (reachable) {
                        reachableServerName = serverFqdn;
                    }
                }
            } else if (reachable) {
                reachableServerName = collectorServerName;
            }
            String ipAddress = null;
            // A server reachable by neither name gets status 2, a soft failure that
            // validateCollector does not count as invalid.
            if (reachableServerName == null) {
                returnObj.put("message", "dsp.fileaudit.config.netapp.collector_server_not_reachable");
                returnObj.put("status", 2);
            } else {
                // The reported IP is resolved from the original collector name even when only the
                // FQDN proved reachable.
                InetAddress inetaddress = InetAddress.getByName(collectorServerName);
                ipAddress = inetaddress.getHostAddress();
                returnObj.put("message", "dsp.fileaudit.config.netapp.collector_server_reachable");
                returnObj.put("status", 1);
                returnObj.put("collectorIP", ipAddress);
            }
            // When the server is unreachable, ipAddress is still null and is logged as such.
            logger.log(Level.INFO, "Ip Address fo the server {0} is - {1}", new String[]{collectorServerName, ipAddress});
        } catch (Exception ex) {
            // Any exception here, including a failed DNS lookup, marks the collector invalid with
            // status 0 and is logged as severe.
            returnObj.put("message", "dsp.fileaudit.config.netapp.collector_server_not_reachable");
            returnObj.put("status", 0);
            logger.log(Level.SEVERE, "Exception while checking collector ip", ex);
        }
        return returnObj;
    }
}
