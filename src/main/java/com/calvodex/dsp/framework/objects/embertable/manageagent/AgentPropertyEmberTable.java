/*
 * Compares agent properties as held on the server with the values the agent reported. getData
 * parses AGENT_ID and delegates to getAgentRegEditData, which loads DspAgentRegEditKey rows joined
 * with this agent's DspAgentRegEditKeyValue rows. For each key it reads the server value by
 * reflection through the getter named in METHOD_NAME and marks whether the two values match
 * ignoring case. getCount returns a fixed 9 instead of counting rows.
 */
package com.calvodex.dsp.framework.objects.embertable.manageagent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AgentPropertyEmberTable implements DefaultEmberTable {
    private static volatile AgentPropertyEmberTable instance = null;
    private static Logger logger = Logger.getLogger(AgentPropertyEmberTable.class.getName());

    public static AgentPropertyEmberTable getInstance() {
        if (instance == null) {
            synchronized (AgentPropertyEmberTable.class) {
                if (instance == null) {
                    instance = new AgentPropertyEmberTable();
                }
            }
        }
        return instance;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception {
        JSONObject jsonData = emberTable.getClientInput();
        Long agentID = Long.parseLong(jsonData.get("AGENT_ID").toString());

        ArrayList<HashMap<String, Object>> agentProperty = getAgentRegEditData(agentID);

        return agentProperty;
    }

    @Override
    public int getCount(EmberTable emberTable) throws Exception {
        JSONObject jsonData = emberTable.getClientInput();
        Long agentID = Long.parseLong(jsonData.get("AGENT_ID").toString());

        // Fixed at 9 whatever number of key rows getData produces.
        return 9;
    }

    /**
     * Builds one map per key row with PROPERTY_NAME (localized from KEY_DISPLAY_NAME), IN_AGENT,
     * IN_SERVER and BOOLEAN; the list is empty when the query returns nothing.
     */
    private ArrayList<HashMap<String, Object>> getAgentRegEditData(Long agentID) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        ArrayList<HashMap<String, Object>> agentProperty = new ArrayList<HashMap<String, Object>>();

        AgentObject agentObj = AgentManager.getInstance().getAgentObject(agentID);

        // The agent filter is set on the join rather than on the query, limiting which value rows
        // are joined in; a key left without a value row for this agent is shown below as "-".
        Criteria criteria = new Criteria(Column.getColumn("DspAgentRegEditKeyValue", "AGENT_MSI_ID"), agentID,
                0);

        Join join = new Join("DspAgentRegEditKey", "DspAgentRegEditKeyValue", new String[]
        { "KEY_ID" }, new String[]
        { "KEY_ID" }, 1);

        join.setCriteria(criteria);

        SelectQuery selectQuery = new SelectQueryImpl(new Table("DspAgentRegEditKey"));
        selectQuery.addJoin(join);
        // Selecting "*" puts the rows of both joined tables into the DataObject, so the value rows
        // can be read later without another query.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dObj = CommonUtil.getPersistence().get(selectQuery);

        if (!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DspAgentRegEditKey");
            while (iter.hasNext()) {
                HashMap<String, Object> agentInfo = new HashMap<String, Object>();
                Row row = (Row) iter.next();
                agentInfo.put("PROPERTY_NAME", rb.getString((String) row.get("KEY_DISPLAY_NAME")));
                // Default for keys the agent has no value row for.
                agentInfo.put("IN_AGENT", "-");

                // The server-side value is read by invoking the getter named in METHOD_NAME
                if (agentObj != null) {
                    // getMethod with no parameter types means METHOD_NAME must name a public
                    // no-argument method on the agent object's class; otherwise
                    // NoSuchMethodException leaves getData. When agentObj is null, IN_SERVER is
                    // never put.
                    Method method = (agentObj.getClass()).getMethod((String) row.get("METHOD_NAME"));
                    Object value = method.invoke(agentObj);
                    agentInfo.put("IN_SERVER", value);
                }
                // Stays false unless a value row is found and matches.
                agentInfo.put("BOOLEAN", Boolean.FALSE);

                // Looks up the value row for this key inside the already fetched DataObject, not
                // in the database.
                criteria = new Criteria(Column.getColumn("DspAgentRegEditKeyValue", "KEY_ID"), row.get("KEY_ID"),
                        0);

                Row referenceRow = dObj.getRow("DspAgentRegEditKeyValue", criteria);
                if (referenceRow != null) {
                    agentInfo.put("IN_AGENT", referenceRow.get("VALUE"));

                    // Both sides go through String.valueOf and lowercase, so server Boolean true
                    // and agent "TRUE" both become "true" and give TRUE; a missing IN_SERVER
                    // becomes "null" and matches only an agent value that also prints "null".
                    agentInfo.put(
                            "BOOLEAN",
                            String.valueOf(agentInfo.get("IN_SERVER")).toLowerCase()
                                    .equals(String.valueOf(agentInfo.get("IN_AGENT")).toLowerCase()) ? Boolean.TRUE
                                    : Boolean.FALSE);
                }

                agentProperty.add(agentInfo);
            }
        }
        logger.log(Level.SEVERE, "^^^^^^^^^^^^^^^^^^^^^^^");
        logger.log(Level.SEVERE, "" + agentProperty);
        return agentProperty;
    }
}
