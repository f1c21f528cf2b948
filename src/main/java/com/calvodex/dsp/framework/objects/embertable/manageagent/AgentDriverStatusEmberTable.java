/*
 * Reports two rows, agent service and driver service, for the agent given by AGENT_ID. Unlike the
 * sibling tables, the rows are built inside getCount and stored in the agentData field, and
 * getData just returns that field. So getCount must run before getData for each request, and both
 * calls go through the one shared instance and its field.
 */
package com.calvodex.dsp.framework.objects.embertable.manageagent;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentAndDriverStatus;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AgentDriverStatusEmberTable implements DefaultEmberTable
{
    private static volatile AgentDriverStatusEmberTable    instance  = null;
    /**
     * Holds the rows from the latest getCount; each call swaps in a new list rather than changing
     * the old one.
     */
    private ArrayList<HashMap<String, Object>>             agentData = new ArrayList<HashMap<String, Object>>();

    public static AgentDriverStatusEmberTable getInstance()
    {
        if (instance == null) {
            synchronized (AgentDriverStatusEmberTable.class) {
                if (instance == null) {
                    instance = new AgentDriverStatusEmberTable();
                }
            }
        }
        return instance;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception
    {
        // Returns whatever the latest getCount built; before any getCount this is the empty list
        // from the field initializer.
        return agentData;
    }

    @Override
    public int getCount(EmberTable emberTable) throws Exception
    {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject jsonData = emberTable.getClientInput();
        Long agentID = Long.parseLong(jsonData.get("AGENT_ID").toString());

        AgentObject agentObj = AgentManager.getInstance().getAgentObject(agentID);
        // A fresh list instead of clear(), so a list already handed out by getData keeps its old
        // rows.
        agentData = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> tableRow = new HashMap<String, Object>();
        tableRow.put("SERVICE_NAME", rb.getObject("fap.config.manage_agent.agent_service"));
        tableRow.put("STATUS", rb.getObject("fap.config.manage_agent.agent.running"));
        tableRow.put("IS_SUCCESS", true);
        // Not installed wins over the running check, which applies only to installed agents; an
        // installed agent whose status string differs from AGENT_RUNNING's value shows
        // installed_notRunning with IS_SUCCESS false.
        if (!agentObj.getIsAgentInstalled()) {
            tableRow.put("STATUS", rb.getObject("fap.config.manage_agent.not_installed"));
            tableRow.put("IS_SUCCESS", false);
        }
        else if (!agentObj.getAgentStatus().equals(AgentAndDriverStatus.AGENT_RUNNING.toValue().toString())) {
            tableRow.put("STATUS", rb.getObject("fap.config.manage_agent.installed_notRunning"));
            tableRow.put("IS_SUCCESS", false);
        }
        // Only the agent-service row carries DROPDOWN.
        tableRow.put("DROPDOWN", true);
        agentData.add(tableRow);

        tableRow = new HashMap<String, Object>();
        tableRow.put("SERVICE_NAME", rb.getObject("fap.config.manage_agent.driver_service"));
        tableRow.put("STATUS", rb.getObject("fap.config.manage_agent.agent.running"));
        tableRow.put("IS_SUCCESS", true);
        // Same rules as the agent row, but the running check compares getDriverStatus with
        // DRIVER_RUNNING.
        if (!agentObj.getIsAgentInstalled()) {
            tableRow.put("STATUS", rb.getObject("fap.config.manage_agent.not_installed"));
            tableRow.put("IS_SUCCESS", false);
        }
        else if (!agentObj.getDriverStatus().equals(AgentAndDriverStatus.DRIVER_RUNNING.toValue().toString())) {
            tableRow.put("STATUS", rb.getObject("fap.config.manage_agent.installed_notRunning"));
            tableRow.put("IS_SUCCESS", false);
        }
        agentData.add(tableRow);

        // Always 2, as two rows are added above.
        return agentData.size();
    }
}
