/*
 * Lists the status of each component service for the agent given by AGENT_ID. getData reads this
 * agent's DspAgentComponentStatusValue rows and, for each one, queries DspAgentComponentStatus by
 * SERVICE_ID to get the localized display name, pairing it with the row's STATUS. getCount runs
 * the same first query and returns its row count, so it matches the number of rows getData builds
 * from the same data.
 */
package com.calvodex.dsp.framework.objects.embertable.manageagent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ComponentStatusEmberTable implements DefaultEmberTable
{
    private static volatile ComponentStatusEmberTable instance = null;

    public static ComponentStatusEmberTable getInstance()
    {
        if (instance == null) {
            synchronized (ComponentStatusEmberTable.class) {
                if (instance == null) {
                    instance = new ComponentStatusEmberTable();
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
        Long agentID = Long.parseLong(jsonData.get("AGENT_ID").toString());

        ArrayList<HashMap<String, Object>> componentStatus = new ArrayList<HashMap<String, Object>>();

        // Filters the status-value rows on AGENT_MSI_ID with this agent's id.
        Criteria criteria = new Criteria(Column.getColumn("DspAgentComponentStatusValue", "AGENT_MSI_ID"), agentID, 0);
        DataObject dataObject = CommonUtil.getPersistence().get("DspAgentComponentStatusValue", criteria);

        // No status rows for the agent gives an empty list.
        if (!dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("DspAgentComponentStatusValue");
            while (iterator.hasNext()) {
                HashMap<String, Object> data = new HashMap<String, Object>();
                Row row = (Row) iterator.next();

                // One extra query per status row, so n status rows cost n + 1 queries.
                Criteria c = new Criteria(Column.getColumn("DspAgentComponentStatus", "SERVICE_ID"), row.get("SERVICE_ID"),
                        0);
                DataObject dObj = CommonUtil.getPersistence().get("DspAgentComponentStatus", c);
                // Only the first matching service row supplies the display name.
                Row componentStatusRow = dObj.getFirstRow("DspAgentComponentStatus");

                // SERVICE_DISPLAY_NAME holds a resource-bundle key, resolved here to text.
                data.put("SERVICE_NAME", rb.getString((String) componentStatusRow.get("SERVICE_DISPLAY_NAME")));
                data.put("STATUS", row.get("STATUS"));
                componentStatus.add(data);
            }
        }
        return componentStatus;
    }

    @Override
    public int getCount(EmberTable emberTable) throws Exception
    {
        JSONObject jsonData = emberTable.getClientInput();
        Long agentID = Long.parseLong(jsonData.get("AGENT_ID").toString());
        Criteria criteria = new Criteria(Column.getColumn("DspAgentComponentStatusValue", "AGENT_MSI_ID"), agentID, 0);
        DataObject dataObject = CommonUtil.getPersistence().get("DspAgentComponentStatusValue", criteria);
        // Counts the DspAgentComponentStatusValue rows fetched with the same criteria getData
        // uses.
        return dataObject.size("DspAgentComponentStatusValue");
    }
}
