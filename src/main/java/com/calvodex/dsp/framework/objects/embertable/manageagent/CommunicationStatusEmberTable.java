/*
 * Builds two rows, RPC and HTTPS communication, from the health-status maps the agent object
 * holds. Each row copies the map's attempt_time, time and status values into STATUS,
 * LAST_SUCCESSFUL_COMMUNICATION and IS_SUCCESS. Only the RPC row has ACTION set to true. getCount
 * reports the fixed two rows.
 */
package com.calvodex.dsp.framework.objects.embertable.manageagent;

import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class CommunicationStatusEmberTable implements DefaultEmberTable
{

    private static volatile CommunicationStatusEmberTable instance = null;

    public static CommunicationStatusEmberTable getInstance()
    {
        if (instance == null) {
            synchronized (CommunicationStatusEmberTable.class) {
                if (instance == null) {
                    instance = new CommunicationStatusEmberTable();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private CommunicationStatusEmberTable()
    {
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception
    {
        // Localized names here come from I18NUtils rather than the ResourceBundleMgr bundle the
        // sibling tables use.
        AdapterI18NBase rb = I18NUtils.getInstance();
        JSONObject jsonData = emberTable.getClientInput();
        Long agentID = Long.parseLong(jsonData.get("AGENT_ID").toString());

        AgentObject agentObj = AgentManager.getInstance().getAgentObject(agentID);

        ArrayList<HashMap<String, Object>> communicationData = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> tableRow = new HashMap<String, Object>();

        // A key missing from the map just puts null into the matching column.
        HashMap<Object, Object> rpcHealthStatus = agentObj.getRpcHealthStatus();
        tableRow.put("NAME", rb.getObject("fap.config.manage_agent.rpc_communication"));
        // The STATUS column shows the attempt time, not a status flag; the success flag goes into
        // IS_SUCCESS.
        tableRow.put("STATUS", rpcHealthStatus.get("attempt_time"));
        tableRow.put("LAST_SUCCESSFUL_COMMUNICATION", rpcHealthStatus.get("time"));
        tableRow.put("IS_SUCCESS", rpcHealthStatus.get("status"));
        tableRow.put("ACTION", true);
        communicationData.add(tableRow);

        tableRow = new HashMap<String, Object>();
        HashMap<Object, Object> httpHealthStatus = agentObj.getHttpHealthStatus();
        tableRow.put("NAME", rb.getObject("fap.config.manage-agent.https_communication"));
        tableRow.put("STATUS", httpHealthStatus.get("attempt_time"));
        tableRow.put("LAST_SUCCESSFUL_COMMUNICATION", httpHealthStatus.get("time"));
        tableRow.put("IS_SUCCESS", httpHealthStatus.get("status"));
        // Only the RPC row offers an action.
        tableRow.put("ACTION", false);
        communicationData.add(tableRow);

        return communicationData;
    }

    @Override
    public int getCount(EmberTable emberTable) throws Exception
    {
        // Agrees with getData, which always returns two rows.
        return 2;
    }
}
