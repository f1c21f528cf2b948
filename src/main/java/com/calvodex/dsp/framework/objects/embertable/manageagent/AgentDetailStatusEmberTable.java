/*
 * Builds a one-row table saying whether automatic install is on for the agent whose id the client
 * sends as AGENT_ID. getData looks the agent up through AgentManager and fills the row with
 * localized status and toggle-link text. getCount reports the single row without reading any
 * input.
 */
package com.calvodex.dsp.framework.objects.embertable.manageagent;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AgentDetailStatusEmberTable implements DefaultEmberTable
{
    /**
     * Created lazily and shared by all callers; volatile so the double-checked lock in getInstance
     * hands out only a fully built object.
     */
    private static volatile AgentDetailStatusEmberTable instance = null;

    public static AgentDetailStatusEmberTable getInstance()
    {
        if (instance == null) {
            synchronized (AgentDetailStatusEmberTable.class) {
                if (instance == null) {
                    instance = new AgentDetailStatusEmberTable();
                }
            }
        }
        return instance;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception
    {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject jsonData = emberTable.getClientInput();
        // AGENT_ID goes through toString before parsing, so a JSON number and a numeric string
        // both work; a non-numeric value throws NumberFormatException.
        Long agentID = Long.parseLong(jsonData.get("AGENT_ID").toString());

        AgentObject agentObj = AgentManager.getInstance().getAgentObject(agentID);

        ArrayList<HashMap<String, Object>> agentDetailStatus = new ArrayList<HashMap<String, Object>>();
        // The row starts with the enabled values and only the three state-dependent keys are
        // overwritten when auto install is off, so the row always carries the same five keys and
        // BRACKETLINK stays true.
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("DETAIL_NAME", rb.getString("fap.config.manage_agent.auto_install"));
        data.put("STATUS", rb.getString("ads.common.text.enabled"));
        data.put("IS_SUCCESS", true);
        data.put("BRACKETLINK", true);
        data.put("TEXT", rb.getString("fap.config.manage_agent.disable_auto_install"));

        if (!agentObj.getIsAutoInstallEnabled()) {
            data.put("STATUS", rb.getString("ads.common.text.disabled"));
            data.put("IS_SUCCESS", false);
            data.put("TEXT", rb.getString("fap.config.manage_agent.enable_auto_install"));
        }
        agentDetailStatus.add(data);

        return agentDetailStatus;
    }

    @Override
    public int getCount(EmberTable emberTable) throws Exception
    {
        // Agrees with getData, which always returns exactly one row.
        return 1;
    }
}
