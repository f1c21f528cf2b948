/*
 * Discovers a cluster's details, nodes and resources through ADHandler, using the
 * MSCluster_Cluster, MSCluster_Node and MSCluster_Resource classes, and stores them through
 * ClusterUtil. Callers can then configure, review, delete and sync the cluster's nodes and CAPs.
 * The count methods double as refresh points: when nothing is stored yet, or when the request asks
 * for a refresh, they fetch live data, store it and count again. addClusterConfig turns the stored
 * rows into configured entries. The delete methods remove the linked audit servers and then call
 * FileServerManager.initialize once, so its in-memory server list matches the database.
 */
package com.calvodex.dsp.fileaudit.component.cluster;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditConfigurationSyncQuery;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.DBObjectsManager;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.TableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClusterManager {
    private static Logger logger = Logger.getLogger(ClusterManager.class.getName());


    public static  ArrayList<HashMap<String,Object>> getAllClusterInfo(Long domainID){
        return null;
    }

    /**
     * Returns a map with a "status" flag and a "MESSAGE" key. A cluster already configured for
     * this source gives false at once. Otherwise the cluster is queried live, and a found cluster
     * is stored; its new id, name and domain are added under "clusterID", "clusterName" and
     * "DOMAIN_ID". If the query returns no rows, status is still true but the map has no
     * "clusterID".
     */
    public static HashMap<Object,Object> validateClusterName(String clusterName,Long sourceID) throws Exception {
        HashMap<Object,Object> returnListMap=new HashMap<Object, Object>();
        boolean status=  ClusterUtil.isClusterConfigured(clusterName,sourceID);

        if(status){
            returnListMap.put("status",Boolean.FALSE);
            returnListMap.put("MESSAGE","fap.config.cluster.already_configured");
        }
        else{
            try {
                ArrayList clusterNameDetails=ADHandler.getClusterInfo(sourceID,clusterName,"MSCluster_Cluster");
                returnListMap.put("status", Boolean.TRUE);
                returnListMap.put("MESSAGE", "fap.config.cluster.available");
                if(clusterNameDetails!=null && clusterNameDetails.size()>0 && !clusterNameDetails.isEmpty()){
                    // Only the first returned row is stored; any further rows are ignored.
                    Properties clusterNameProperty = (Properties)clusterNameDetails.get(0);
                    Long clusterId= ClusterUtil.addClusterDetails(sourceID,clusterName,clusterNameProperty);
                    returnListMap.put("clusterID",clusterId);
                    returnListMap.put("clusterName",clusterName);
                    returnListMap.put("DOMAIN_ID",sourceID);
                }
            }catch(Exception e){
                returnListMap.put("status", Boolean.FALSE);
                // The exception text is checked for each substring in turn, and the first match
                // picks the message key. Any failure that matches none falls back to the generic
                // not_available key.
                if(e.getMessage().contains("800706ba")){
                    returnListMap.put("MESSAGE", "fap.agent.status.rpc_unavailable");
                }else if(e.getMessage().contains("80070005")){
                    returnListMap.put("MESSAGE", "fap.agent.status.access_denied");
                }else if(e.getMessage().contains("authentication missing")){
                    returnListMap.put("MESSAGE","fap.native_error.DomainUtil.Username_Password_is_wrong_or_some_authentication_missing");
                }else{
                    returnListMap.put("MESSAGE", "fap.config.cluster.not_available");
                }

                logger.log(Level.SEVERE,"Error while getting cluster name",e);
            }
        }
        return returnListMap;
    }

    /**
     * Counts stored node rows and may repopulate them from the live cluster first. jsonData must
     * carry "isRefresh", and on refresh also "DOMAIN_ID" and "clusterName"; a missing key throws
     * JSONException, which is logged and rethrown.
     */
    public static int getClusterNodeDetailsCount(Long clusterID, JSONObject jsonData, Criteria searchCriteria) throws Exception {
        int  count = ClusterUtil.getClusterNodeDetailsCount(clusterID,searchCriteria);
        try{
            Boolean isRefresh=jsonData.getBoolean("isRefresh");
            // Because && binds tighter than ||, this reads (count == 0 && no criteria) ||
            // isRefresh. A search filter that matches nothing therefore gives 0 without a live
            // fetch, while an unfiltered empty table or an explicit refresh always fetches.
            if(count==0 && searchCriteria == null || isRefresh){
                Long sourceID=jsonData.getLong("DOMAIN_ID");
                String clusterName = jsonData.get("clusterName").toString();
                ArrayList<Properties> clusterNodeListNative=ADHandler.getClusterInfo(sourceID, clusterName , "MSCluster_Node");

                if(clusterNodeListNative!=null && clusterNodeListNative.size()>0){
                    // Nodes whose GUID cannot be resolved are dropped here, so the stored node
                    // count can be smaller than the live one.
                    ArrayList<Properties> clusterNodeProcessedList=getClusterNodeGuid(sourceID, clusterName, clusterNodeListNative);
                    logger.log(Level.INFO,"clusterNodeList after got GUID"+clusterNodeProcessedList);
                    ClusterUtil.updateClusterNodes(sourceID,clusterID, clusterNodeProcessedList);
                    // The count is taken again with the same criteria, so the returned number
                    // reflects the rows just written.
                    count = ClusterUtil.getClusterNodeDetailsCount(clusterID,searchCriteria);
                }
            }
        }catch (Exception e){
            logger.log(Level.SEVERE,"error while refreshing node details",e);
            throw e;
        }
        return count;
    }

    /**
     * Turns live node rows into rows ready to store. Each row's "Name" is looked up with
     * ClusterUtil.getNodeGuid, and only nodes whose lookup returns both a name and a GUID are
     * kept. For example, with three live nodes where one lookup returns null, a list of two rows
     * comes back, each holding CLUSTER_NAME, CLUSTER_NODE_NAME and OBJECT_GUID.
     */
    private static ArrayList<Properties> getClusterNodeGuid(Long sourceID, String clusterName, ArrayList clusterNodeList) throws Exception {
        Properties clusterNodeProp = null;
        ArrayList<Properties>clusterNodeDetails=new ArrayList<Properties>();
        for(int i=0;i<clusterNodeList.size();i++) {
            Properties clusterNodeTempProp = (Properties) clusterNodeList.get(i);
            String netBiosName = (String) clusterNodeTempProp.get("Name");
            Properties nodeProps = ClusterUtil.getNodeGuid(sourceID, netBiosName);

            if (nodeProps != null && nodeProps.getProperty("nodeName") != null && nodeProps.getProperty("nodeGUID") != null) {
                clusterNodeProp = new Properties();
                clusterNodeProp.put("CLUSTER_NAME", clusterName);
                clusterNodeProp.put("CLUSTER_NODE_NAME", nodeProps.getProperty("nodeName"));
                clusterNodeProp.put("OBJECT_GUID", nodeProps.getProperty("nodeGUID"));
                clusterNodeDetails.add(clusterNodeProp);
            }

        }
        return clusterNodeDetails;

    }

    /**
     * Reads stored node rows only, with no refresh. It returns null when data access fails, so
     * callers must allow for null.
     */
    public static ArrayList<HashMap<String, Object>> getClusterNodeDetails(Long clusterID, JSONObject jsonData, Criteria searchCriteria) {
        try {
            return ClusterUtil.getClusterNodeDetails(clusterID,searchCriteria);
        }catch(DataAccessException e){
            logger.log(Level.SEVERE,"error while getting node details",e);
        }
        return null;
    }

    /**
     * Reads stored CAP rows; as with node details, a data access failure gives null rather than an
     * exception.
     */
    public static ArrayList<HashMap<String, Object>> getClusterCAPDetails(Long clusterID, JSONObject jsonData, Criteria searchCriteria) {
        try{
            return ClusterUtil.getClusterCAPDetails(clusterID,searchCriteria);
        }catch(DataAccessException e){
            logger.log(Level.SEVERE,"error while getting node details",e);

        }
        return null;
    }

    /**
     * Uses the same refresh rule as the node count, but the live resource rows are passed to
     * updateClusterResources as they come, with no GUID step.
     */
    public static int getClusterCAPDetailsCount(Long clusterID, JSONObject jsonData, Criteria searchCriteria) throws Exception {
        int count = ClusterUtil.getClusterCAPDetailsCount(clusterID,searchCriteria);
        try{
            Boolean isRefresh=jsonData.getBoolean("isRefresh");
            if(count==0 && searchCriteria == null || isRefresh){
                Long sourceID=jsonData.getLong("DOMAIN_ID");
                String clusterName = jsonData.get("clusterName").toString();

                ArrayList<Properties> clusterCAPListNative=ADHandler.getClusterInfo(sourceID, clusterName,"MSCluster_Resource");

                if(clusterCAPListNative!=null && clusterCAPListNative.size()>0){
                    logger.log(Level.INFO,"clusterResourceList "+ clusterCAPListNative);
                    ClusterUtil.updateClusterResources(sourceID,clusterID, clusterCAPListNative);
                    count = ClusterUtil.getClusterCAPDetailsCount(clusterID,searchCriteria);
                }
            }
        }catch (Exception e){
            logger.log(Level.SEVERE,"error while refreshing node details",e);
            throw e;
        }
        return count;
    }

    /**
     * Needs "clusterID" and "DOMAIN_ID". It marks the cluster row configured, then the chosen CAP,
     * then each listed node id.
     */
    public static void addClusterConfig(JSONObject jsonData) throws Exception {
        Long clusterID=jsonData.getLong("clusterID");
        Long sourceID=jsonData.getLong("DOMAIN_ID");

        ClusterUtil.configureClusterRow(clusterID);
        if(jsonData.has("clusterCAPList")){
            JSONArray capArray=jsonData.getJSONArray("clusterCAPList");
            // Only the first element of clusterCAPList is configured; an empty array makes
            // getJSONObject(0) throw and stops before any node is configured.
            ClusterUtil.configureClusterCAP(sourceID,clusterID,capArray.getJSONObject(0));
        }

        if(jsonData.has("clusterNodeList")){
            JSONArray nodeArray=jsonData.getJSONArray("clusterNodeList");
            int nodeLength=nodeArray.length();
            for(int i=0;i<nodeLength;i++){
                Long nodeID=nodeArray.getLong(i);
                // reload the server list before configuring each further node
                if(i>0){
                    FileServerManager.getInstance().initialize();
                }
                ClusterUtil.configureClusterNode(sourceID,clusterID, nodeID);
            }
        }

    }

    public static int getConfiguredCAPCount(Long clusterID) {
        return ClusterUtil.getConfiguredCAPCount(clusterID);
    }

    /**
     * Returns null after printing the stack trace when the read fails.
     */
    public static ArrayList<HashMap<String, Object>> getConfiguredCAPInfo(Long clusterID, SortColumn sortColumn) {
        try {
            return ClusterUtil.getConfiguredCAPInfo(clusterID,sortColumn);
        }catch(DataAccessException e){
            e.printStackTrace();
        }
        return null;
    }

    public static int getConfiguredNodeCount(Long clusterID) {
        return ClusterUtil.getConfiguredNodeCount(clusterID);
    }

    /**
     * Any exception, not only a data access one, is printed and turned into a null result.
     */
    public static ArrayList<HashMap<String, Object>> getConfiguredNodeInfo(Long clusterID, SortColumn sortColumn) {
        try{
            return ClusterUtil.getConfiguredNodeInfo(clusterID,sortColumn);
        }catch(DataAccessException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts the stored cluster rows for a source into JSON; any failure is logged and gives
     * null.
     */
    public static JSONArray getClusterDetailsList(Long sourceID) {
        try {
            return ServerUtil.getInstance().listToJSONArray(ClusterUtil.getClusterDetails(sourceID));
        }catch (Exception e){
            logger.log(Level.SEVERE,"error while getting cluster details",e);
            return null;
        }
    }

    /**
     * The ids are copied into a Long[] outside the try, so a non-numeric entry throws
     * JSONException to the caller. A failure inside the review itself is logged and gives null
     * instead.
     */
    public static JSONArray getClusterNodeReviewInfo(Long clusterID, JSONArray nodeListJSONArray) throws JSONException {
        int size=nodeListJSONArray.length();
        Long[] nodeListArray=new Long[size];
        for (int i = 0; i < size; i++) {
            nodeListArray[i] = nodeListJSONArray.getLong(i);
        }

        try {
            return ClusterUtil.reviewClusterNodeInfo(clusterID,nodeListArray);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"cluster review details",e);
            return null;
        }
    }

    /**
     * capInfo must hold "clusterCAPID" and a "clusterCAPShares" array of share ids. Those ids are
     * resolved to id/name pairs and attached as "clusterCAPSharesInfo". On failure the object is
     * returned as far as it got: empty if the review call failed, or without the shares info if a
     * later step failed.
     */
    public static JSONObject getClusterCAPReviewInfo(Long clusterID, JSONObject capInfo) throws JSONException {
        JSONObject capObject=new JSONObject();
        try {
            capObject = ClusterUtil.reviewClusterCAPInfo(clusterID,capInfo.getLong("clusterCAPID"));
            JSONArray capShareArray =capInfo.getJSONArray("clusterCAPShares");
            int size=capShareArray.length();
            ArrayList<Long> shareList =new ArrayList<Long>();
            for(int i=0;i<size;i++){
                shareList.add(capShareArray.getLong(i));
            }
            ArrayList<HashMap<String,Object>> shareArrayList= DBObjectsManager.getInstance().getObjectsIDName(shareList,"shareid");
            capObject.put("clusterCAPSharesInfo",ServerUtil.getInstance().listToJSONArray(shareArrayList));
        } catch (Exception e) {
            logger.log(Level.SEVERE,"cluster review details",e);
        }
        return capObject;
    }

    /**
     * Returns null on any failure after logging it.
     */
    public static HashMap<String, Object> getClusterInfo(Long clusterID) {
        try {
            return ClusterUtil.getClusterInfo(clusterID);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"error while getting cluster info details",e);
            return null;
        }
    }

    /**
     * The success status is set before any deletion runs. Each entry must parse as a long; a
     * NumberFormatException propagates after earlier servers are already deleted and before
     * initialize runs.
     */
    public static JSONObject deleteClusterCAP(List<String> list) throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("status", Boolean.TRUE);
        jObj.put("MESSAGE", "fap.cluster.config.cluster_cap_deleted_successfully");
        for (String serveridString : list) {
            // 5: cluster CAP server type
            FileServerManager.getInstance().deleteAuditServer(Long.parseLong(serveridString), 5);
        }

        // The server list is reloaded once, after all deletions, rather than once per server.
        FileServerManager.getInstance().initialize();
        return jObj;
    }

    public static JSONObject deleteClusterNode(List<String> list) throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("status", Boolean.TRUE);
        jObj.put("MESSAGE","fap.cluster.config.cluster_node_deleted_successfully");
        for (String serveridString : list) {
            // 3: cluster node server type
            FileServerManager.getInstance().deleteAuditServer(Long.parseLong(serveridString), 3);
        }
        FileServerManager.getInstance().initialize();
        return jObj;
    }

    /**
     * Deletes node servers (type 3), then CAP servers (type 5), then the DspClusterConfiguration
     * row, and reloads the server list last. The server ids are looked up by clusterID before the
     * cluster row is removed.
     */
    public static JSONObject deleteCluster(Long clusterID) throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("status", Boolean.TRUE);
        jObj.put("MESSAGE","fap.cluster.config.cluster_deleted_successfully");

        ArrayList<Long> nodeServerIDList=ClusterUtil.getNodeServersFromClusterID(clusterID);
        for (Long nodeServerID : nodeServerIDList) {
            FileServerManager.getInstance().deleteAuditServer(nodeServerID, 3);
        }

        ArrayList<Long> clusterCAPList=ClusterUtil.getCAPServersFromClusterID(clusterID);
        for (Long capServerID : clusterCAPList) {
            FileServerManager.getInstance().deleteAuditServer(capServerID, 5);
        }

        TableUtil.deleteRowFromTable("DspClusterConfiguration","CLUSTER_ID",clusterID);
        FileServerManager.getInstance().initialize();

        return jObj;
    }

    /**
     * Pushes audit profile, alert profile, share list and server info to the agent of each node
     * server of the cluster; CAP servers are not synced here. Node ids without a loaded
     * AuditServerObject are skipped.
     */
    public static void syncClusterConfiguration(Long clusterID){
       ArrayList<Long> nodeServerList=ClusterUtil.getNodeServersFromClusterID(clusterID);
        for (Long nodeServeID : nodeServerList) {
            AuditServerObject cObj = FileServerManager.getInstance().getAuditComputerObject(nodeServeID);
            if (cObj != null) {
                try{
                    AuditConfigurationSyncQuery syncQuery = AuditConfigurationSyncQuery.builder(nodeServeID)
                            .auditProfile(true).alertProfile(true).shareList(true).serverInfo(true).build();
                cObj.syncAgent(syncQuery);
                }catch(Exception e){
                    logger.log(Level.SEVERE, "error while syncing cluster configuration when configuring cluster : "+e.getMessage());
                }
            }
        }
    }

}
