/*
 * Lists configuration-sync entries for the agent given by AGENT_ID, with last sync time and
 * status. getSyncDetails queries DspAgentConfigurationSync joined to module mapping and per-agent
 * sync details, sorted by SYNC_ID. For each sync row it then looks up this agent's detail row in
 * the fetched DataObject. getCount returns a fixed 5 rather than the number of rows.
 */
package com.calvodex.dsp.framework.objects.embertable.manageagent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AgentSyncEmberTable implements DefaultEmberTable {
    private static volatile AgentSyncEmberTable instance = null;
    private static Logger logger = Logger.getLogger(AgentSyncEmberTable.class.getName());

    public static AgentSyncEmberTable getInstance() {
        if (instance == null) {
            synchronized (AgentSyncEmberTable.class) {
                if (instance == null) {
                    instance = new AgentSyncEmberTable();
                }
            }
        }
        return instance;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception {
        JSONObject jsonData = emberTable.getClientInput();
        Long agentID = Long.parseLong(jsonData.get("AGENT_ID").toString());

        ArrayList<HashMap<String, Object>> syncDetails = getSyncDetails(agentID);

        return syncDetails;
    }

    @Override
    public int getCount(EmberTable emberTable) throws Exception {
        // Fixed at 5 whatever the number of rows getSyncDetails returns.
        return 5;
    }

    private ArrayList<HashMap<String, Object>> getSyncDetails(Long agentID) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        ArrayList<HashMap<String, Object>> syncDetails = new ArrayList<HashMap<String, Object>>();
        Criteria criteria;

        // join_1 links sync entries to their module through MODULE_ID, and join_2 links them to
        // per-agent details through SYNC_ID.
        Join join_1 = new Join("DspAgentConfigurationSync", "DspAgentModuleMapping", new String[]
        { "MODULE_ID" }, new String[]
        { "MODULE_ID" }, 1);

        Join join_2 = new Join("DspAgentConfigurationSync", "DspAgentConfigurationSyncDetails",
                new String[]
                { "SYNC_ID" }, new String[]
                { "SYNC_ID" }, 1);

        SelectQuery selectQuery = new SelectQueryImpl(new Table("DspAgentConfigurationSync"));

        // criteria_1 takes mapping rows keyed on this agent's AGENT_MSI_ID, or keyed on null but
        // only for the sync whose id is AgentObject.GENERAL_CONF_SYNC_ID, so the general
        // configuration sync can appear without an agent-specific mapping.
        Criteria criteria_1 = new Criteria(Column.getColumn("DspAgentModuleMapping", "AGENT_MSI_ID"), agentID, 0);
        Criteria moduleCriteria_1 = new Criteria(Column.getColumn("DspAgentModuleMapping", "AGENT_MSI_ID"), null, 0);

        moduleCriteria_1 = moduleCriteria_1.and(new Criteria(Column.getColumn("DspAgentConfigurationSync", "SYNC_ID"),
                AgentObject.GENERAL_CONF_SYNC_ID, 0));

        criteria_1 = criteria_1.or(moduleCriteria_1);

        // criteria_2 has the same shape as criteria_1 but on the details table's AGENT_MSI_ID.
        Criteria criteria_2 = new Criteria(Column.getColumn("DspAgentConfigurationSyncDetails", "AGENT_MSI_ID"), agentID,
                0);

        Criteria moduleCriteria_2 = new Criteria(Column.getColumn("DspAgentConfigurationSyncDetails", "AGENT_MSI_ID"), null,
                0);

        moduleCriteria_2 = moduleCriteria_2.and(new Criteria(Column.getColumn("DspAgentConfigurationSync", "SYNC_ID"),
                AgentObject.GENERAL_CONF_SYNC_ID, 0));

        criteria_2 = criteria_2.or(moduleCriteria_2);

        criteria = criteria_1.and(criteria_2);

        SortColumn sortcolumn = new SortColumn(Column.getColumn("DspAgentConfigurationSync", "SYNC_ID"), Boolean.TRUE.booleanValue());

        selectQuery.addJoin(join_1);
        selectQuery.addJoin(join_2);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        // Only criteria_1 filters the query; detail rows are matched to this agent one by one in
        // the loop below.
        selectQuery.setCriteria(criteria_1);
        // Rows come back ordered by SYNC_ID.
        selectQuery.addSortColumn(sortcolumn);

        DataObject dObj = CommonUtil.getPersistence().get(selectQuery);

        // An empty result gives an empty list.
        if (!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DspAgentConfigurationSync");
            while (iter.hasNext()) {
                HashMap<String, Object> syncInfo = new HashMap<String, Object>();
                Row row = (Row) iter.next();
                // ACTIONS carries the raw SYNC_ID so the client can act on that sync entry.
                syncInfo.put("ACTIONS", row.get("SYNC_ID"));
                syncInfo.put("SYNC_DISPLAY_NAME", rb.getString((String) row.get("SYNC_DISPLAY_NAME")));

                // Defaults kept when this agent has no detail row for the sync entry.
                syncInfo.put("LAST_SYNC_TIME", null);
                syncInfo.put("STATUS", Boolean.FALSE);

                // Needing both SYNC_ID and agentID picks this agent's own detail row out of
                // whatever detail rows the query joined in; getRow returns null when none matches.
                criteria = new Criteria(Column.getColumn("DspAgentConfigurationSyncDetails", "SYNC_ID"), row.get("SYNC_ID"),
                        0);
                criteria = criteria.and(new Criteria(Column.getColumn("DspAgentConfigurationSyncDetails", "AGENT_MSI_ID"), agentID,
                        0));

                Row referenceRow = dObj.getRow("DspAgentConfigurationSyncDetails", criteria);
                if (referenceRow != null) {
                    syncInfo.put("LAST_SYNC_TIME", referenceRow.get("LAST_SYNC_TIME"));
                    syncInfo.put("STATUS", referenceRow.get("STATUS"));
                }

                syncDetails.add(syncInfo);
            }
        }

        return syncDetails;
    }

    /**
     * Returns a fixed 5, the same figure getCount reports.
     */
    private int getSyncCount(Long agentID) {
        int count = 5;
        return count;
    }
}
