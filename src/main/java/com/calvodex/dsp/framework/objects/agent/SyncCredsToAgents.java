/*
 * Background thread that pushes source credentials to agents registered for the FILE_ANALYSIS
 * module. It queries agent rows joined to their module mapping, optionally narrowed to one source,
 * then for each agent loads its source, adds the agent's UID to the encrypted credential JSON and
 * sends it as a USER_INFO message through FsRpcHandler.
 */
package com.calvodex.dsp.framework.objects.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.base.DspModules;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.objects.source.DspSource;
import com.calvodex.fap.common.server.rpc.FsRpcHandler;
import com.calvodex.fap.common.server.rpc.FsRpcMsgType;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SyncCredsToAgents extends Thread{

    private static Logger logger = Logger.getLogger(SyncCredsToAgents.class.getName());

    /**
     * Null means agents of every source are synced.
     */
    private Long sourceId;

    public SyncCredsToAgents(Long sourceId){
        this.sourceId = sourceId;
    }

    private void syncCredsForSource() {
        // One try covers the whole loop, so an exception for any agent skips the agents after it
        // and is logged as SEVERE.
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspAgentMSIDetails"));

            Join join = new Join("DspAgentMSIDetails", "DspAgentModuleMapping",new String[] {"AGENT_MSI_ID"},new String[] {"AGENT_MSI_ID"},2);
            // Filtering on the mapping's MODULE_ID keeps only agents mapped to FILE_ANALYSIS.
            Criteria criteria = new Criteria(Column.getColumn("DspAgentModuleMapping", "MODULE_ID"), DspModules.FILE_ANALYSIS.getModuleID(), QueryConstants.EQUAL);
            if(this.sourceId != null) {
                criteria=criteria.and(new Criteria(Column.getColumn("DspAgentMSIDetails","SOURCE_ID"),this.sourceId,QueryConstants.EQUAL));
            }
            selectQuery.addJoin(join);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
            if(!dObj.isEmpty()) {
                Iterator rows = dObj.getRows("DspAgentMSIDetails");
                while(rows.hasNext()) {
                    Row agentRow = (Row) rows.next();
                    if(agentRow != null) {
                        // Source comes from each row, not the field, so with a null sourceId each
                        // agent gets its own source's credentials.
                        Long sourceId = (Long) agentRow.getLong("SOURCE_ID");
                        Long agentId = (Long) agentRow.getLong("AGENT_MSI_ID");
                        String agentName = (String) agentRow.getString("AGENT_NAME");

                        DspSource source = DspSourceManager.getInstance().getSource(sourceId);
                        JSONObject userDetails = source.getEncryptedCredential();
                        userDetails.put("AGENT_UID",agentRow.get("AGENT_UID"));

                        Boolean isSuccess = FsRpcHandler.notifyAgent(agentId,agentName,source.getUserName(),source.getPassword(),source.getSourceName(),FsRpcMsgType.USER_INFO,userDetails.toString(),true);
                        // The result is only logged; a false status does not stop later agents.
                        logger.info("credential sync to agent:"+agentName+" agentId:"+agentId+" sourceId:"+sourceId+" status:"+isSuccess);
                    }
                }

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in creds sync to agent",e);
        }
    }

    @Override
    public void run() {
        syncCredsForSource();
    }
}
