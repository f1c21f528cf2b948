/*
 * Fetches the FIM locations configured directly for a device through its collection configuration,
 * with their excludes attached. The query is built from the device's associated config ID and run
 * against persistence. FIMUtil.getLocations then turns the rows into a JSON array for the device's
 * platform name.
 */
package com.calvodex.itsf.common.settings.fim.providers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.fim.constants.FIMPlatforms;
import com.calvodex.itsf.common.settings.fim.util.FIMUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class FIMDeviceDataProvider {

    private static final Logger LOGGER = Logger.getLogger(FIMDeviceDataProvider.class.getName());

    /**
     * The left join keeps request rows that have no FIM_AgentExclude row, so locations without
     * excludes are still returned.
     */
    private static SelectQuery getDirectLocationsQuery(long configId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("FIM_AgentRequest"));
        query.addSelectColumn(Column.getColumn("FIM_AgentRequest", "*"));
        query.addSelectColumn(Column.getColumn("FIM_AgentExclude", "*"));
        query.addJoin(new Join("FIM_AgentRequest", "FIM_AgentExclude", new String[]{"LOC_ID"}, new String[]{"LOC_ID"}, Join.LEFT_JOIN));
        Criteria agentIdCriteria = new Criteria(Column.getColumn("FIM_AgentRequest", "COLLECTION_CONFIG_ID"), configId, QueryConstants.EQUAL);
        query.setCriteria(agentIdCriteria);
        return query;
    }

    public static JSONArray getDirectLocations(long deviceId) {
        long configId = ITSFLogCollectorUtil.getAssociatedConfigID(deviceId);
        SelectQuery query = getDirectLocationsQuery(configId);
        JSONArray directLocations = new JSONArray();
        try {
            long platformID = FIMUtil.getFIMPlatFormID(deviceId);
            DataObject fimDo = PersistenceHandler.getPersistence().get(query);
            // The table names tell FIMUtil.getLocations which rows are locations and which are
            // excludes; a database failure leaves the empty array.
            directLocations = FIMUtil.getLocations(fimDo, "FIM_AgentRequest", "FIM_AgentExclude", null, FIMPlatforms.getFIMPlatform(platformID).getPlatFormName());
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception in FIMDeviceDataProvider getDirectLocations: " + e);
        }
        return directLocations;
    }
}
