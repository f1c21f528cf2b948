/*
 * Lists the NetApp collector rows that match one NETAPP_FILE_SERVER_ID, with each collector's
 * server details, agent data and one combined status, and counts those rows. getNetappCriteria
 * turns the optional "netapp_id" input into the filter both methods use. getData joins each
 * collector to its DspServerConfig row and fills in domain, GUID and ids from FileServerManager.
 * It reads the agent state from AgentManager and ranks agent and collector states to pick one
 * localized message and severity. getCount counts collector rows directly, without the join.
 */
package com.calvodex.dsp.fileaudit.objects.embertable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.objects.agent.AgentStatus;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NetappCollectorEmberTable implements DefaultEmberTable {
    /**
     * Created on the first getInstance call and shared; volatile so the double-checked locking
     * gives other threads a fully built object.
     */
    private volatile static NetappCollectorEmberTable instance = null;
    private static Logger logger = Logger.getLogger(NetappCollectorEmberTable.class.getName());

    public static NetappCollectorEmberTable getInstance() {
        if(instance == null) {
            synchronized (NetappCollectorEmberTable.class) {
                if( instance == null ) {
                    instance = new NetappCollectorEmberTable();
                }
            }
        }
        return instance;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        ArrayList<HashMap<String, Object>> collectorList = new ArrayList<HashMap<String, Object>>();
        Criteria criteria = getNetappCriteria(emberTable);
        SelectQuery selectQuery = new SelectQueryImpl(new Table("DspNetappCollectorDetails"));
        // Links COLLECTOR_FILE_SERVER_ID to DspServerConfig.FILE_SERVER_ID with join type 2, so
        // the DataObject also holds the server rows the loop reads.
        Join join = new Join("DspNetappCollectorDetails", "DspServerConfig", new String[]{"COLLECTOR_FILE_SERVER_ID"}, new String[]{"FILE_SERVER_ID"}, 2);
        selectQuery.addJoin(join);
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
        if(!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DspNetappCollectorDetails");
            while(iter.hasNext()) {
                Row row = (Row) iter.next();
                // Finds this collector's server row in the DataObject already fetched instead of
                // querying again. fileServerRow is used without a null check, so each collector
                // row needs a matching server row.
                Criteria serverCriteria = new Criteria(Column.getColumn("DspServerConfig", "FILE_SERVER_ID"), row.get("COLLECTOR_FILE_SERVER_ID"), 0);
                Row fileServerRow = dObj.getRow("DspServerConfig", serverCriteria);
                HashMap<String, Object> collectorDetailsMap = new HashMap<String, Object>();
                // The server's domain, GUID, audit server id and source id come from this object
                // rather than from the joined row.
                AuditServerObject serverObject = FileServerManager.getInstance().getAuditComputerObject(fileServerRow.getLong("FILE_SERVER_ID"));
                collectorDetailsMap.put("SERVER_NAME", fileServerRow.get("SERVER_NAME"));
                collectorDetailsMap.put("DOMAIN_NAME", serverObject.getDomainName());
                collectorDetailsMap.put("IP_ADDRESS", row.get("COLLECTOR_IP"));
                collectorDetailsMap.put("PORT", row.get("COLLECTOR_PORT"));
                collectorDetailsMap.put("AGENT_ID", fileServerRow.get("FILE_SERVER_ID"));
                // The raw STATUS stored here is replaced below by the localized message.
                collectorDetailsMap.put("AGENT_INFO", row.get("STATUS"));
                collectorDetailsMap.put("OBJECT_GUID", serverObject.getObjectGUID());
                collectorDetailsMap.put("COLLECTOR_FILE_SERVER_ID", serverObject.getAuditServerID());
                collectorDetailsMap.put("COLLECTOR_SOURCE_ID", serverObject.getSourceID());
                AgentObject agentObject = AgentManager.getInstance().getAgentObject(serverObject.getAuditServerID());
                AgentStatus agentStatus = agentObject.getStatus();
                String collectorStatus = (String) row.get("STATUS");
                String status = "";
                // These starting values are replaced in every branch below.
                Integer severity = 2;
                // The first match wins: agent severity 0, then the collector not-connected key
                // (severity 0), then agent severity 1, then the collector awaiting key (1), then
                // the collector connected key (2), and otherwise the agent's own status. For
                // example, agent severity 1 with the not-connected key gives the collector key and
                // severity 0, because the collector check comes before agent severity 1.
                if(agentStatus.getSeverity() == 0) {
                    status = agentStatus.getStatus();
                    severity = agentStatus.getSeverity();
                } else if(collectorStatus != null && collectorStatus.equals("dsp.fileaudit.netapp.netapp_not_connected_to_policy")) {
                	status = collectorStatus;
                    severity = 0;
                } else if(agentStatus.getSeverity() == 1) {
                    status = agentStatus.getStatus();
                    severity = agentStatus.getSeverity();
                } else if(collectorStatus != null && collectorStatus.equals("dsp.fileaudit.netapp.awaiting_netapp_server_response")) {
                	status = collectorStatus;
                    severity = 1;
                } else if(collectorStatus != null && collectorStatus.equals("dsp.fileaudit.netapp.netapp_connected_to_fpolicy")) {
                	status = collectorStatus;
                    severity = 2;
                } else {
                	status = agentStatus.getStatus();
                    severity = agentStatus.getSeverity();
                }
                // status is a resource key, taken from either the collector STATUS or the agent
                // status, and the bundle turns it into display text.
                collectorDetailsMap.put("AGENT_INFO", (String) rb.getObject(status));
                collectorDetailsMap.put("SEVERITY", severity);
                // Called after AGENT_INFO and SEVERITY are set, so the map already holds the final
                // status values when FileServerManager receives it.
                FileServerManager.getInstance().setServerStatusTableAction(collectorDetailsMap, agentObject, 17);
                collectorList.add(collectorDetailsMap);
            }
        }
        return collectorList;
    }

    @Override
    public int getCount(EmberTable emberTable) throws Exception {
        Criteria criteria = getNetappCriteria(emberTable);
        // Loads the matching collector rows and counts them, without joining DspServerConfig; a
        // negative size is reported as 0.
        DataObject dObj = CommonUtil.getPersistence().get("DspNetappCollectorDetails", criteria);
        int size = dObj.size("DspNetappCollectorDetails");
        return (size < 0) ? 0 : size;
    }

    private Criteria getNetappCriteria(EmberTable emberTable) throws Exception {
        JSONObject jsonData = emberTable.getClientInput();
        // A missing "netapp_id" gives a null value, so the criteria compares NETAPP_FILE_SERVER_ID
        // with null instead of throwing. The client input itself must not be null.
        Long serverID = (jsonData.has("netapp_id")) ? Long.valueOf(jsonData.getLong("netapp_id")) : null;
        return new Criteria(Column.getColumn("DspNetappCollectorDetails", "NETAPP_FILE_SERVER_ID"), serverID, 0);
    }
}
