/*
 * Handles a cluster node: at construction it loads the CAP servers this node belongs to. Its agent
 * is the node itself, but its audit server IDs are those CAPs. File server initialization always
 * throws for this type. getSyncDetails builds cluster configuration for the agent from the CAPs,
 * and delete only runs the shared delete once no CAP remains linked.
 */
package com.calvodex.dsp.fileaudit.objects.server;

import com.calvodex.dsp.fileaudit.component.cluster.ClusterUtil;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditConfigurationSyncQuery;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WinClusterNode extends MachineTypeObject{
    ArrayList<Long> clusterCAPServerIDList = null;
    public WinClusterNode(AuditServerObject auditServerObj) {
        super(auditServerObj);
        clusterCAPServerIDList = ClusterUtil.getClusterCAPsFromNodeServerID(auditServerObject.getAuditServerID());
    }

    @Override
    public HashMap<Object, Object> initializeFileServer(JSONObject jsonData) throws Exception{
        throw new Exception("File server initialization not applicable for cluster node server"); // NO I18N
    }
    
    @Override
    public int getMachineType() {
        return 3;
    }

    @Override
    public int delete() throws Exception{
        int status = 1;
        // The node's cluster configuration is removed first, then the CAP list is reloaded so the
        // check below sees the state after that removal.
        ClusterUtil.deleteClusterNodeConfigurationForCluster(auditServerObject.getAuditServerID());
        clusterCAPServerIDList = ClusterUtil.getClusterCAPsFromNodeServerID(auditServerObject.getAuditServerID());
        // If any CAP still lists this node, return 1 and keep the server; only with an empty list
        // does the shared delete run.
        if(clusterCAPServerIDList.size()>0){
            return status;
        }
        return super.delete();
    }
    
    @Override
    public Long[] getAuditServerIDs() {
        Long []arr = null;
        arr = new Long[clusterCAPServerIDList.size()]; 
        clusterCAPServerIDList.toArray(arr);
        return arr;
    }

    @Override
    public Long[] getAgentIDs() {
        return new Long[]{auditServerObject.getAuditServerID()};
    }
    
    @Override
    public JSONObject getSyncDetails(AuditConfigurationSyncQuery syncInfo) throws Exception{
        JSONObject syncDetail = new JSONObject();
        if(auditServerObject.isEnabled()){
            JSONArray clusterConfParams = new JSONArray();
            for(Long serverID:clusterCAPServerIDList){
                AuditServerObject obj = FileServerManager.getInstance().getAuditComputerObject(serverID);
                // CAP IDs that no longer resolve to an object, or whose object lacks machine type
                // 5 (the value WinClusterCAPServer reports), are left out of clusterConf.
                if(obj!=null && obj.checkMachineType(5)){
                    clusterConfParams.put(AuditServerObjectUtil.getClusterConf(obj.getSourceID(), obj.getAuditServerID(), obj.isEnabled()));
                }
            }
            syncDetail.put("clusterCAPInfo", AuditServerObjectUtil.getClusterCAPDetails(auditServerObject.getAuditServerID()));
            syncDetail.put("clusterConf", clusterConfParams);
            JSONObject serverInfo = new JSONObject();
            serverInfo.put("IS_ENABLED", auditServerObject.isEnabled());
            syncDetail.put("serverInfo", serverInfo);
        }else{
            syncDetail.put("clusterCAPInfo", new JSONArray());
            syncDetail.put("clusterConf", new JSONArray());
        }
        return syncDetail;
    }
}
