/*
 * Reads the FIM locations configured directly on one agent, whose AGENT_ID equals slid, together
 * with their exclusions, and converts them to JSON through FIMUtil.getLocations. The agent's
 * platform name is passed along with the rows. The group form wraps the same list under
 * "locations". A database error is printed, and an empty array is returned.
 */
package com.calvodex.ela.server.fim.providers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sa.server.agent.AgentUtil;
import com.calvodex.ela.server.fim.util.FIMUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FIMDeviceDataProvider {
    private static final Logger LOGGER = Logger.getLogger(FIMDeviceDataProvider.class.getName());

    private static SelectQuery getDirectLocationsQuery(long slid) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("FIM_AgentRequest"));
        query.addSelectColumn(Column.getColumn("FIM_AgentRequest", "*"));
        query.addSelectColumn(Column.getColumn("FIM_AgentExclude", "*"));
        // Exclude rows are joined on LOC_ID, so each request row and its exclusions arrive in one
        // DataObject.
        query.addJoin(new Join("FIM_AgentRequest", "FIM_AgentExclude", new String[] { "LOC_ID" }, new String[] { "LOC_ID" }, 1));

        Criteria agentIdCriteria = new Criteria(Column.getColumn("FIM_AgentRequest", "AGENT_ID"), slid, QueryConstants.EQUAL);
        query.setCriteria(agentIdCriteria);
        return query;
    }

    public static JSONArray getDirectLocations(long slid) {
        // The single-argument form always uses the non-agent-request conversion.
        return getDirectLocations(slid, false);
    }

    public static JSONArray getDirectLocations(long slid, boolean isAgentRequest) {
        SelectQuery query = getDirectLocationsQuery(slid);
        JSONArray directLocations = new JSONArray();
        try {
            // The platform is read before the query runs, and getPlatform turns it into the
            // platform name passed to FIMUtil.
            String platform = AgentUtil.getAgentPlatform(slid);
            DataObject fimDo = PersistenceDBUtil.getPersistence().get(query);
            directLocations = FIMUtil.getLocations(fimDo, "FIM_AgentRequest", "FIM_AgentExclude", null, LCPlatforms.getPlatform(platform).getPlatFormName(), isAgentRequest);
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
        return directLocations;
    }

    public static JSONObject getDirectLocationGroup(long slid) {
        JSONObject directLocationGroup = new JSONObject();
        // Uses the non-agent-request conversion; FIMDataProvider.getLocationGroups appends this
        // group after the template groups.
        JSONArray directLocations = getDirectLocations(slid);
        try {
            directLocationGroup.put("locations", directLocations);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return directLocationGroup;
    }

}
