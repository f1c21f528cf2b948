/*
 * Static helpers that store and read NetApp audit settings through the persistence layer from
 * CommonUtil, and build request bodies for NetApp FPolicy calls. The save methods upsert a
 * server's management settings and its collector mappings, and replace its list of enabled
 * file-operation sets. The readers follow the DspNetappCollectorDetails mapping in either
 * direction and join the operation and filter tables to resolve the names in a set. The JSON
 * builders combine a NetappCollector with that stored set data into engine, event, policy and
 * enable bodies. saveFileOperationSetsForServer looks up the configuration ID of the server's
 * DspNetappConfiguration row, so saveManagementDetails must have saved that row first.
 */
package com.calvodex.dsp.fileaudit.component.netapp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.fileaudit.objects.netapp.NetappCollector;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObjectUtil;
import com.calvodex.dsp.framework.objects.remcom.RemComHandler;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetappUtil {

    private static Logger logger = Logger.getLogger(NetappUtil.class.getName());
    /**
     * Upper bound used by canAddCollector: once a NetApp server has this many collector mappings,
     * no more are allowed.
     */
    private static final int MAX_COLLECTOR_COUNT = 2;
    /**
     * Windows command line in which ${port} is replaced by the port number, e.g. port 445 gives
     * "netstat -ano | find \":445 \"". The colon and the trailing space make find match the port
     * only as a whole number at the end of an address, so ":80 " does not match ":8080 ".
     */
    private static final String PORT_QUERY_TEMPLATE="\"netstat -ano | find \\\":${port} \\\"\"";

    /**
     * Adds a DSP server row for the JSON's OBJECT_ID and a file-server config row of type 13
     * carrying OBJECT_NAME and the source ID, and returns the config row. Both JSON keys are
     * required, since org.json getString throws when a key is missing.
     */
    protected static Row getNetappServerRow(Long sourceID, JSONObject serverObject) throws DataAccessException {
        String objectGUID = serverObject.getString("OBJECT_ID");
        String serverName = serverObject.getString("OBJECT_NAME");
        Row fapServersRow = AuditServerObjectUtil.addDspServerRow(objectGUID);
        // 13: NetApp file server type
        Row fsConfigRow = AuditServerObjectUtil.addFAPServerConfigRow(fapServersRow, serverName, 13, sourceID);
        return fsConfigRow;
    }

    /**
     * Same as getNetappServerRow, but tags the config row with type 17 so that it is recorded as a
     * collector rather than a NetApp server.
     */
    protected static Row getNetappCollectorRow(Long sourceID, JSONObject collectorObject) throws DataAccessException {
        String objectGUID = collectorObject.getString("OBJECT_ID");
        String serverName = collectorObject.getString("OBJECT_NAME");
        Row fapServersRow = AuditServerObjectUtil.addDspServerRow(objectGUID);
        // 17: NetApp collector server type
        Row fsConfigRow = AuditServerObjectUtil.addFAPServerConfigRow(fapServersRow, serverName, 17, sourceID);
        return fsConfigRow;
    }

    /**
     * Upserts the DspNetappConfiguration row keyed by FILE_SERVER_ID. If the lookup returns
     * several rows, only the first is rewritten. Every JSON key read here is required except
     * vserverUUID; when that key is absent on an update, the stored UUID is left as it was.
     */
    protected static void saveManagementDetails(Long netappServerID, JSONObject jsonData) throws Exception {
        DataObject dObj = CommonUtil.getPersistence().get("DspNetappConfiguration", new Criteria(Column.getColumn("DspNetappConfiguration", "FILE_SERVER_ID"), netappServerID, QueryConstants.EQUAL));
        Row configurationRow = null;
        if (dObj.isEmpty()) {
            configurationRow = new Row("DspNetappConfiguration");
        } else {
            configurationRow = dObj.getFirstRow("DspNetappConfiguration");
        }
        configurationRow.set("FILE_SERVER_ID", netappServerID);
        configurationRow.set("USER_NAME", jsonData.getString("username"));
        configurationRow.set("MANAGEMENT_IP", jsonData.getString("managementIP"));
        configurationRow.set("MANAGEMENT_IP_TYPE", jsonData.getString("managementIPType"));
        configurationRow.set("PASSWORD", jsonData.getString("password"));
        configurationRow.set("PROTOCOL", jsonData.getString("protocol"));
        configurationRow.set("PORT", jsonData.getInt("port"));
        configurationRow.set("VSERVER_NAME", jsonData.getString("vserverName"));
        if (jsonData.has("vserverUUID")) {
            configurationRow.set("VSERVER_UUID", jsonData.getString("vserverUUID"));
        }
        // dObj is still empty only if the lookup found nothing, because the new row has not been
        // added yet. That decides whether the row is inserted or updated.
        if (dObj.isEmpty()) {
            dObj.addRow(configurationRow);
            CommonUtil.getPersistence().add(dObj);
        } else {
            dObj.updateRow(configurationRow);
            CommonUtil.getPersistence().update(dObj);
        }
    }

    /**
     * Upserts the mapping row for one (NetApp server, collector) pair. Each save marks the
     * collector as primary, so when two collectors are mapped to one server, both rows carry
     * IS_PRIMARY_SERVER true. collectorPort, collectorIP and collectorServerName must all be
     * present in the JSON.
     */
    protected static void saveCollectorMappingForServer(Long netappServerID, Long collectorServerID, JSONObject jsonData) throws Exception {
        Criteria netappCriteria = new Criteria(Column.getColumn("DspNetappCollectorDetails", "NETAPP_FILE_SERVER_ID"), netappServerID, QueryConstants.EQUAL);
        Criteria collectorCriteria = new Criteria(Column.getColumn("DspNetappCollectorDetails", "COLLECTOR_FILE_SERVER_ID"), collectorServerID, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("DspNetappCollectorDetails", netappCriteria.and(collectorCriteria));
        Row configurationRow = null;
        if (dObj.isEmpty()) {
            configurationRow = new Row("DspNetappCollectorDetails");
        } else {
            configurationRow = dObj.getFirstRow("DspNetappCollectorDetails");
        }
        configurationRow.set("NETAPP_FILE_SERVER_ID", netappServerID);
        configurationRow.set("COLLECTOR_FILE_SERVER_ID", collectorServerID);
        configurationRow.set("IS_PRIMARY_SERVER", true);
        configurationRow.set("COLLECTOR_PORT", jsonData.getInt("collectorPort"));
        configurationRow.set("COLLECTOR_IP", jsonData.getString("collectorIP"));
        configurationRow.set("COLLECTOR_SERVER_NAME", jsonData.getString("collectorServerName"));
        if (dObj.isEmpty()) {
            dObj.addRow(configurationRow);
            CommonUtil.getPersistence().add(dObj);
        } else {
            dObj.updateRow(configurationRow);
            CommonUtil.getPersistence().update(dObj);
        }
    }

    /**
     * Changes only COLLECTOR_PORT on an existing mapping. Unlike saveCollectorMappingForServer, it
     * never creates a row, and it throws an exception naming both IDs when the pair is not mapped.
     */
    protected static void updateCollectorServerPort(Long netappServerID, Long collectorServerID, Integer portNo) throws Exception {
        Criteria netappCriteria = new Criteria(Column.getColumn("DspNetappCollectorDetails", "NETAPP_FILE_SERVER_ID"), netappServerID, QueryConstants.EQUAL);
        Criteria collectorCriteria = new Criteria(Column.getColumn("DspNetappCollectorDetails", "COLLECTOR_FILE_SERVER_ID"), collectorServerID, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("DspNetappCollectorDetails", netappCriteria.and(collectorCriteria));
        Row configurationRow = null;
        if (dObj.isEmpty()) {
            throw new Exception("Collector server -" + collectorServerID + " for netapp server -" + netappServerID + " not present");
        }
        configurationRow = dObj.getFirstRow("DspNetappCollectorDetails");
        configurationRow.set("COLLECTOR_PORT", portNo);

        dObj.updateRow(configurationRow);
        CommonUtil.getPersistence().update(dObj);

    }

    /**
     * Replaces all set links of the server's configuration: it deletes the old links, then inserts
     * one row per currently enabled set. If no set is enabled, or that lookup fails and is logged,
     * the configuration ends up with no links.
     */
    protected static void saveFileOperationSetsForServer(Long netappServerID) throws Exception {
        Long configurationId = getNetappServerConfigurationId(netappServerID);
        ArrayList<Long> setIds = getNetappFileOperationSetIds();
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("DspNetappServerFileOperations", "NETAPP_CONFIGURATION_ID"), configurationId, QueryConstants.EQUAL));
        DataObject dObj = new WritableDataObject();
        Row row;
        for (Long setId : setIds) {
            row = new Row("DspNetappServerFileOperations");
            row.set("FILE_OPERATION_SET_ID", setId);
            row.set("NETAPP_CONFIGURATION_ID", configurationId);
            dObj.addRow(row);
        }
        CommonUtil.getPersistence().add(dObj);
    }

    /**
     * Removes the collector's mappings to every NetApp server. It returns true whenever no
     * DataAccessException is thrown, even if nothing matched.
     */
    public static Boolean deleteCollectorConfiguration(Long collectorServerID) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("DspNetappCollectorDetails", "COLLECTOR_FILE_SERVER_ID"), collectorServerID, QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(criteria);
        return true;
    }

    /**
     * Removes only the one mapping between this collector and this NetApp server, leaving the
     * collector's other mappings intact.
     */
    public static Boolean deleteCollectorConfiguration(Long collectorServerID, Long netappServerID) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("DspNetappCollectorDetails", "COLLECTOR_FILE_SERVER_ID"), collectorServerID, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("DspNetappCollectorDetails", "NETAPP_FILE_SERVER_ID"), netappServerID, QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(criteria);
        return true;
    }

    /**
     * Lists the NetApp servers mapped to a collector. Any exception is logged and the list
     * gathered so far is returned, so callers see an empty list both for "none mapped" and for a
     * failed read.
     */
    public static ArrayList<Long> getNetappServerIds(Long collectorServerID) {
        ArrayList<Long> serverIDs = new ArrayList<Long>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("DspNetappCollectorDetails", "COLLECTOR_FILE_SERVER_ID"), collectorServerID, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("DspNetappCollectorDetails", criteria);
            if (!dObj.isEmpty()) {
                Iterator<Row> iter = dObj.getRows("DspNetappCollectorDetails");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    serverIDs.add(row.getLong("NETAPP_FILE_SERVER_ID"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while getting server IDs for netapp collector", ex);
        }
        return serverIDs;
    }

    /**
     * Reverse lookup of getNetappServerIds: lists the collectors mapped to a NetApp server. It has
     * the same log-and-return behaviour on errors.
     */
    public static ArrayList<Long> getNetappCollectorServerIds(Long netappServerID) {
        ArrayList<Long> serverIDs = new ArrayList<Long>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("DspNetappCollectorDetails", "NETAPP_FILE_SERVER_ID"), netappServerID, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("DspNetappCollectorDetails", criteria);
            if (!dObj.isEmpty()) {
                Iterator<Row> iter = dObj.getRows("DspNetappCollectorDetails");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    serverIDs.add(row.getLong("COLLECTOR_FILE_SERVER_ID"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while getting server IDs for netapp collector", ex);
        }
        return serverIDs;
    }

    /**
     * Returns the NAME of each operation in a set, by inner-joining the operations table with the
     * set-mapping table on FILE_OPERATION_ID and filtering on the set ID. An unknown set gives an
     * empty list.
     */
    public static ArrayList<String> getFileOperation(Long fileSetId) throws Exception {
        ArrayList<String> fileOperation = new ArrayList<String>();
        Join join = new Join("DspNetappFileOperations", "DspNetappFileOperationsSetMapping", new String[]{"FILE_OPERATION_ID"}, new String[]{"FILE_OPERATION_ID"}, Join.INNER_JOIN);
        Criteria criteria = new Criteria(Column.getColumn("DspNetappFileOperationsSetMapping", "FILE_OPERATION_SET_ID"), fileSetId, QueryConstants.EQUAL);
        // A null table with "*" selects every column of the joined tables, so whole
        // DspNetappFileOperations rows are available in the DataObject below.
        Column column = new Column(null, "*");
        SelectQuery query = new SelectQueryImpl(new Table("DspNetappFileOperations"));
        query.addJoin(join);
        query.setCriteria(criteria);
        query.addSelectColumn(column);
        DataObject dObj = CommonUtil.getPersistence().get(query);
        if (!dObj.isEmpty()) {
            Iterator<Row> iter = dObj.getRows("DspNetappFileOperations");
            while (iter.hasNext()) {
                Row row = iter.next();
                fileOperation.add(row.getString("NAME"));
            }
        }
        return fileOperation;
    }

    /**
     * Mirrors getFileOperation for filters: it joins on FILTER_ID and returns the FILTER_NAME of
     * each filter that belongs to the set.
     */
    public static ArrayList<String> getFileOperationFilters(Long fileSetId) throws Exception {
        ArrayList<String> filter = new ArrayList<String>();
        Join join = new Join("DspNetappFileOperationFilters", "DspNetappFileOperationFiltersSetMapping", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN);
        Criteria criteria = new Criteria(Column.getColumn("DspNetappFileOperationFiltersSetMapping", "FILE_OPERATION_SET_ID"), fileSetId, QueryConstants.EQUAL);
        Column column = new Column(null, "*");
        SelectQuery query = new SelectQueryImpl(new Table("DspNetappFileOperationFilters"));
        query.addJoin(join);
        query.setCriteria(criteria);
        query.addSelectColumn(column);
        DataObject dObj = CommonUtil.getPersistence().get(query);
        if (!dObj.isEmpty()) {
            Iterator<Row> iter = dObj.getRows("DspNetappFileOperationFilters");
            while (iter.hasNext()) {
                Row row = iter.next();
                filter.add(row.getString("FILTER_NAME"));
            }
        }
        return filter;
    }

    /**
     * Lists the sets linked to a configuration, each as a map holding only FILE_OPERATION_SET_ID
     * and SET_NAME.
     */
    public static ArrayList<HashMap<String, Object>> getServerFileOperation(Long netappConfigurationID) throws Exception {
        ArrayList<HashMap<String, Object>> serverFileOperation = new ArrayList<HashMap<String, Object>>();
        Join join = new Join("DspNetappFileOperationsSet", "DspNetappServerFileOperations", new String[]{"FILE_OPERATION_SET_ID"}, new String[]{"FILE_OPERATION_SET_ID"}, Join.INNER_JOIN);
        Criteria criteria = new Criteria(Column.getColumn("DspNetappServerFileOperations", "NETAPP_CONFIGURATION_ID"), netappConfigurationID, QueryConstants.EQUAL);
        Column column = new Column(null, "*");
        SelectQuery query = new SelectQueryImpl(new Table("DspNetappFileOperationsSet"));
        query.addJoin(join);
        query.setCriteria(criteria);
        query.addSelectColumn(column);
        DataObject dObj = CommonUtil.getPersistence().get(query);
        if (!dObj.isEmpty()) {
            Iterator<Row> iter = dObj.getRows("DspNetappFileOperationsSet");
            while (iter.hasNext()) {
                Row row = iter.next();
                HashMap<String, Object> fileOperationDetail = new HashMap<String, Object>();
                fileOperationDetail.put("FILE_OPERATION_SET_ID", row.get("FILE_OPERATION_SET_ID"));
                fileOperationDetail.put("SET_NAME", row.get("SET_NAME"));
                serverFileOperation.add(fileOperationDetail);
            }
        }
        return serverFileOperation;
    }

    /**
     * Returns null when the server has no DspNetappConfiguration row. A caller such as
     * saveFileOperationSetsForServer would then run with a null ID.
     */
    public static Long getNetappServerConfigurationId(Long netappServerId) throws Exception {
        Long configurationId = null;
        DataObject dObj = CommonUtil.getPersistence().get("DspNetappConfiguration", new Criteria(Column.getColumn("DspNetappConfiguration", "FILE_SERVER_ID"), netappServerId, QueryConstants.EQUAL));
        if (!dObj.isEmpty()) {
            Row row = dObj.getFirstRow("DspNetappConfiguration");
            configurationId = row.getLong("NETAPP_CONFIGURATION_ID");
        }
        return configurationId;
    }

    /**
     * Returns the server's DspNetappConfiguration row, or null both when none exists and when the
     * read fails; the failure is only logged.
     */
    public static Row getNetappcollectorRow(Long cifsServerId) {
        Criteria criteria = new Criteria(Column.getColumn("DspNetappConfiguration", "FILE_SERVER_ID"), cifsServerId, QueryConstants.EQUAL);
        try {
            DataObject dObj = CommonUtil.getPersistence().get("DspNetappConfiguration", criteria);
            if (dObj.isEmpty()) {
                return null;
            }
            return dObj.getFirstRow("DspNetappConfiguration");
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Netapp configuration not present for server -" + cifsServerId, ex);
            return null;
        }
    }

    /**
     * Collects the IDs of sets whose IS_ENABLED flag is true. A DataAccessException is logged and
     * yields whatever IDs were read, usually none.
     */
    private static ArrayList<Long> getNetappFileOperationSetIds() throws Exception {
        ArrayList<Long> setIds = new ArrayList<Long>();
        Criteria criteria = new Criteria(Column.getColumn("DspNetappFileOperationsSet", "IS_ENABLED"), true, QueryConstants.EQUAL);
        try {
            DataObject dObj = CommonUtil.getPersistence().get("DspNetappFileOperationsSet", criteria);
            if (!dObj.isEmpty()) {
                Iterator<Row> iter = dObj.getRows("DspNetappFileOperationsSet");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    setIds.add(row.getLong("FILE_OPERATION_SET_ID"));
                }
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Exception occured while getting netapp file operation sets", ex);
        }
        return setIds;
    }

    /**
     * Counts the existing mappings for the server against MAX_COLLECTOR_COUNT: with one mapping it
     * returns true, with two or more it returns false.
     */
    public static boolean canAddCollector(Long netappServerID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DspNetappCollectorDetails", "NETAPP_FILE_SERVER_ID"), netappServerID, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("DspNetappCollectorDetails", criteria);
        if (dObj.size("DspNetappCollectorDetails") >= MAX_COLLECTOR_COUNT) {
            return false;
        }
        return true;
    }

    /**
     * Runs the netstat query on the collector host through RemComHandler: it takes the handler's
     * prefix command list, appends the query, closes the IPC and admin-share connections, then
     * runs the list. It returns true when netstat reports the port in a local address, that is,
     * when something on the host already uses the port.
     */
    public static Boolean isPortAvailable(Long domainId, String collectorServerName, Integer port) throws Exception{
        String query = PORT_QUERY_TEMPLATE.replace("${port}",port.toString());
        RemComHandler remcomHandler = new RemComHandler(domainId, collectorServerName);
        ArrayList<String> prefixQuery = remcomHandler.getPrefixQuery();
        prefixQuery.add(query);
        remcomHandler.closeConnectionsToIpcAndAdminShare();
        HashMap<String, String> outputMap = RemComHandler.runCommand(prefixQuery);
        String output = outputMap.get("OutputStream");
        // Parsing happens only when the output carries both markers of a completed remote run. Any
        // other output, such as a failed connection, falls through to false.
        if (output.contains("Ok..") && output.contains("Remote command returned")) {
            output = output.split("Ok..")[1];
            // Text after the first "Ok.." is split on ".." into chunks; the netstat lines are
            // expected among them.
            String[] commands = output.split("\\.\\.");
            for(int index=0; index< commands.length; index++){
                String result = commands[index].trim();
                if (result.contains(port.toString())) {
                    String[] fields = result.split("\\s+");
                    if(fields[1].contains(port.toString())){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks up the computer record whose NAME equals the vserver and returns its OPERATING_SYSTEM
     * value with the first "NetApp Release".length() (14) characters cut off and the rest trimmed,
     * e.g. "NetApp Release 9.10.1" gives "9.10.1". It assumes the value starts with that prefix,
     * and returns null when there is no record, no value or a read error.
     */
    public static String getVServerVersion(String vServer) {
        Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "NAME"), vServer, QueryConstants.EQUAL);
        try {
            DataObject dObj = CommonUtil.getPersistence().get("DspComputerGeneralDetails", criteria);
            if (dObj.isEmpty()) {
                return null;
            } else {
                Row row = dObj.getFirstRow("DspComputerGeneralDetails");
                if (row.getString("OPERATING_SYSTEM") == null) {
                    logger.log(Level.WARNING, "Netapp version is not present in DB.");
                    return null;
                }
                return row.getString("OPERATING_SYSTEM").substring("NetApp Release".length()).trim();
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Netapp version is not present - " + vServer, ex);
            return null;
        }
    }

    /**
     * Builds the external-engine body: port, a primary_servers array holding the collector's
     * single IP, and type asynchronous. The engine name is added only when isCreate is true, so
     * the same body serves both create and modify calls.
     */
    public static String getFpolicyExternalEngineInfo(NetappCollector collector, Boolean isCreate) {
        JSONObject json = new JSONObject();
        if (isCreate) {
            json.put("name", collector.getEngineName());
        }
        json.put("port", collector.getPort());
        JSONArray jaArray = new JSONArray();
        jaArray.put(collector.getIp());
        json. put("primary_servers", jaArray);
        json.put("type", "asynchronous");
        return json.toString();
    }

    /**
     * Builds the policy-event body: file_operations maps every operation in the table to whether
     * the set contains it, and filters does the same for every filter, so operations and filters
     * outside the set are sent as false. A DataAccessException is logged and the body is still
     * returned with whatever was filled in. Other exceptions from the set lookups propagate.
     */
    public static String getFpolicyPolicyEventInfo(Long setID, Boolean isCreate, String eventName) throws Exception {
        JSONObject jsonBody = new JSONObject();
        JSONObject fileOperations = new JSONObject();
        JSONObject fileFilters = new JSONObject();
        try {
            DataObject FileOperDataObject = CommonUtil.getPersistence().get("DspNetappFileOperations", (Criteria) null);
            if (!FileOperDataObject.isEmpty()) {
                Iterator<Row> iter = FileOperDataObject.getRows("DspNetappFileOperations");
                ArrayList<String> fileOpeArrayList = NetappUtil.getFileOperation(setID);
                while (iter.hasNext()) {
                    Row row = iter.next();
                    fileOperations.put(row.getString("NAME"), fileOpeArrayList.contains(row.getString("NAME")));
                }
            }
            DataObject FilterDataObject = CommonUtil.getPersistence().get("DspNetappFileOperationFilters", (Criteria) null);
            if (!FilterDataObject.isEmpty()) {
                Iterator<Row> iter = FilterDataObject.getRows("DspNetappFileOperationFilters");
                ArrayList<String> filterArrayList = NetappUtil.getFileOperationFilters(setID);
                while (iter.hasNext()) {
                    Row row = iter.next();
                    // Hyphens in a filter name become underscores only in the JSON key, e.g. "a-b"
                    // becomes "a_b". Set membership is still checked against the original name.
                    fileFilters.put(row.getString("FILTER_NAME").replace("-", "_"), filterArrayList.contains(row.getString("FILTER_NAME")));
                }
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Exception occured while getting netapp file operation sets", ex);
        }
        jsonBody.put("file_operations", fileOperations);
        jsonBody.put("filters", fileFilters);
        if (isCreate) {
            jsonBody.put("name", eventName);
        }
        jsonBody.put("protocol", "cifs");
        jsonBody.put("volume_monitoring", false);
        return jsonBody.toString();
    }

    /**
     * Builds the policy body: it refers to the engine by the collector's engine name, lists the
     * given event names, sets mandatory false, and scopes the policy to all volumes through
     * include_volumes ["*"]. sequenceNo becomes the priority; the policy name is included only on
     * create.
     */
    public static String getFpolicyPolicyInfo(NetappCollector collector, Boolean isCreate, ArrayList<String> policyEventName, int sequenceNo) {
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("engine", new JSONObject().put("name", collector.getEngineName()));
        jsonBody.put("events", policyEventName);
        jsonBody.put("mandatory", false);
        if (isCreate) {
            jsonBody.put("name", collector.getPolicyName());
        }
        jsonBody.put("priority", sequenceNo);
        JSONArray jaArray = new JSONArray();
        jaArray.put("*");
        jsonBody.put("scope", new JSONObject().put("include_volumes", jaArray));
        return jsonBody.toString();
    }

    /**
     * Body that enables a policy at the given priority. It is expected to match the sequenceNo
     * passed to getFpolicyPolicyInfo.
     */
    public static String getFpolicyEnableInfo(int sequenceNo) {
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("enabled", true);
        jsonBody.put("priority", sequenceNo);
        return jsonBody.toString();
    }

    /**
     * Compares dotted version strings numerically, segment by segment, and returns -1, 0 or 1. For
     * example, "9.8" against "9.10" gives -1, because 8 < 10 as numbers, although "8" > "1" as
     * text. A segment that is not a plain integer, such as "8P1", throws NumberFormatException.
     */
    public static int compareVersion(String version1, String version2) {
        String[] arr1 = version1.split("\\.");
        String[] arr2 = version2.split("\\.");

        int i = 0;
        while (i < arr1.length || i < arr2.length) {
            if (i < arr1.length && i < arr2.length) {
                if (Integer.parseInt(arr1[i]) < Integer.parseInt(arr2[i])) {
                    return -1;
                } else if (Integer.parseInt(arr1[i]) > Integer.parseInt(arr2[i])) {
                    return 1;
                }
            } else if (i < arr1.length) {
                if(Integer.parseInt(arr1[i])!=0)
				return 1;
            } else if (i < arr2.length) {
                if(Integer.parseInt(arr2[i])!=0)
				return -1;
            }

            i++;
        }
        return 0;
    }
}
