/*
 * Handles the cluster CAP machine type: at construction it resolves the cluster from this server's
 * ID and loads that cluster's node servers. The CAP itself is the only audit server ID, while the
 * node servers act as its agents. Shares come from the clusterCAPShares array, server and global
 * excludes are skipped, and delete clears server-based configurations before the shared delete.
 */
package com.calvodex.dsp.fileaudit.objects.server;

import com.calvodex.dsp.fileaudit.component.cluster.ClusterUtil;
import com.calvodex.dsp.fileaudit.component.server.shares.FAPSharesHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONObject;

public class WinClusterCAPServer extends MachineTypeObject{

    Long clusterID = null;
    ArrayList<Long> nodeServerList = new ArrayList<Long> ();
    public WinClusterCAPServer(AuditServerObject auditServerObj) {
        super(auditServerObj);
        // The cluster ID must be found first because the node lookup is keyed on it; the node list
        // is a snapshot taken here and is not refreshed later.
        clusterID = ClusterUtil.getClusterIDFromCAPServerID(auditServerObject.getAuditServerID());
        nodeServerList = ClusterUtil.getNodeServersFromClusterID(clusterID);
    }
    
    public Long[] getNodeServerList(){
        Long []arr = null;
        // Each call copies the list into a new array, so callers can't change nodeServerList
        // through the result.
        arr = new Long[nodeServerList.size()]; 
        nodeServerList.toArray(arr);
        return arr;
    }

    @Override
    protected HashMap<Object, Object> addShares(JSONObject jsonData)throws Exception{
        logger.log(Level.INFO,"[ADD-SHARE] - Started"); // NO I18N
        HashMap<Object, Object> returnList = new HashMap<Object, Object> ();
        // A status of 1 maps to the success message key and any other value to the warning key;
        // the keys are returned, not resolved text.
        int status = FAPSharesHandler.addServerShares(auditServerObject.getAuditServerID(), jsonData.getJSONArray("clusterCAPShares"),null); // NO I18N
        if(status==1){
            returnList.put("SUCCESS_MESSAGE", "fap.server.shares.server_share_configured_successfully");
        } else{
            returnList.put("WARNING_MESSAGE", "fap.server.shares.server_share_not_configured_properly");
        }
        return returnList;
    }
    
    @Override
    protected void createServerAndGlobalExclude() throws Exception{
        logger.log(Level.INFO,"[CREATE-SERVE-GLOBAL-EXCLUDE] - Started"); // NO I18N
        logger.log(Level.INFO, "Server and global excludes not added for cluster cap"); // NO I18N
    }
    
    @Override
    public int getMachineType() {
        return 5;
    }
    
    @Override
    public Long[] getAuditServerIDs() {
        return new Long[]{auditServerObject.getAuditServerID()};
    }

    @Override
    public Long[] getAgentIDs() {
        Long[] arr = null;
        arr = new Long[nodeServerList.size()];
        nodeServerList.toArray(arr);
        return arr;
    }
    
    @Override
    public int delete() throws Exception{
        deleteServerBasedConfigurations();
        return super.delete();
    }
}
