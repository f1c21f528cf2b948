/*
 * Loads data collection schedules from the DataCollectionSchedules table through the persistence
 * layer and turns each row into an AgentSchedule. One method fetches a single schedule by ID; the
 * other builds the map of schedules that the sync payload carries for an agent.
 */
package com.calvodex.dsp.fileanalysis.config.agent.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONObject;

public class AgentScheduleManager {

    private static volatile AgentScheduleManager agentScheduleManager = null;

    public static AgentScheduleManager getInstance() {
        if (agentScheduleManager == null) {
            synchronized (AgentScheduleManager.class) {
                if (agentScheduleManager == null) {
                    agentScheduleManager = new AgentScheduleManager();
                }
            }
        }
        return agentScheduleManager;
    }

    /**
     * Returns null when no row has the ID or when the query fails, since the exception is
     * swallowed; the agent ID passed on is null, so no scan check runs.
     */
    public AgentSchedule getAgentSchedule(Long scheduleId) {
        AgentSchedule agentSchedule = null;
        try {
            Table.getTable("DataCollectionSchedules");
            // comparator 0: equal
            Criteria criteria = new Criteria(Column.getColumn("DataCollectionSchedules", "SCHEDULE_ID"), scheduleId, 0);
            SelectQuery squery = new SelectQueryImpl(Table.getTable("DataCollectionSchedules"));
            squery.addSelectColumn(Column.getColumn(null, "*"));

            squery.setCriteria(criteria);
            DataObject dataObj = CommonUtil.getPersistence().get(squery);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("DataCollectionSchedules");
                agentSchedule = new AgentSchedule(row, null);

            }
        } catch (Exception e) {
        }

        return agentSchedule;
    }

    public JSONObject getAgentSchedulesInfo(Long agentId) {
        JSONObject jObj = new JSONObject();
        try {
            // The null criteria reads every schedule row, not only this agent's; the agent ID is
            // used only for each row's scan check.
            DataObject dObj = CommonUtil.getPersistence().get("DataCollectionSchedules", (Criteria) null);
            Iterator<Row> iter = dObj.getRows("DataCollectionSchedules");
            while (iter.hasNext()) {
                Row row = iter.next();
                AgentSchedule agentSchedule = new AgentSchedule(row, agentId);
                // Keys are schedule IDs as strings and values are JSON text rather than nested
                // objects, e.g. {"5":"{\"SCHEDULE_ID\":5,...}"}. A row with a null schedule ID
                // throws here and ends the loop, returning the entries added so far.
                jObj.put(agentSchedule.agentScheduleID.toString(), agentSchedule.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jObj;
    }
}
