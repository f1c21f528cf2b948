/*
 * Stores the watched locations an agent reports in FIM_AgentRequest, one row per include path,
 * with child rows in FIM_AgentExclude for paths to skip inside it. handleLocations replaces the
 * agent's set: it deletes the agent's request rows and then adds each location. Each location gets
 * its own DataObject, so its request row and excludes are persisted by a single add.
 * Include/exclude type filters are folded into two columns, ISINCLUDE and FILETYPE.
 * deleteAllAgentRow clears the set, and updateLocation with updateLocationRow rewrites one
 * location in place by its LOC_ID.
 */
package com.calvodex.ela.server.fim.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.fim.util.FIMDBUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FIMDeviceConfigHandler {
    private static final Logger LOGGER = Logger.getLogger(FIMDeviceConfigHandler.class.getName());

    /**
     * Locations are applied in order. An exception on one, such as a location without an "include"
     * key, which makes org.json get throw, is logged, and the remaining locations are skipped; the
     * delete and earlier adds are not undone here.
     */
    public static void handleLocations(long slid, JSONArray locations, String platform) {
        try {
            LOGGER.log(Level.FINE, "HandleLocations:: " + locations);
            // Clearing first makes this a replace rather than a merge of the agent's locations.
            FIMDBUtil.deleteFIMRow(slid, "FIM_AgentRequest", "AGENT_ID");
            for (int index = 0; index < locations.length(); index++) {
                JSONObject location = locations.getJSONObject(index);
                addLocation(slid, location, platform);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while handling FIM locations" + e);
        }
    }

    /**
     * This method is used to update the newer locations received through device agent information
     *
     * @param slid
     * @param location
     * @throws Exception
     */
    private static void updateLocation(long slid, JSONObject location, String platform) throws Exception {
        // Unlike addLocation, the row is found by its include path and overwritten. Excludes are
        // rewritten only when the "exclude" key is present, so a location without it keeps its old
        // exclude rows.
        String include = (String) location.get("include");
        if (include != null) {
            int user = JSONUtil.getBooleanAsInt(location, "username");
            boolean isIncl = false;
            String fileType = null;
            // "excludetypes" wins over "includetypes":
            // {"includetypes":["conf"],"excludetypes":["log"]} gives ISINCLUDE false with FILETYPE
            // built from ["log"]. With neither key, ISINCLUDE is true and FILETYPE is null.
            if (location.has("excludetypes")) {
                isIncl = false;
                fileType = JSONUtil.jsonArrayToString((JSONArray) location.get("excludetypes"));
            } else {
                if (location.has("includetypes")) {
                    isIncl = true;
                    fileType = JSONUtil.jsonArrayToString((JSONArray) location.get("includetypes"));
                } else {
                    isIncl = true;
                    fileType = null;
                }
            }
            Long reqLocId = FIMDBUtil.getReqIdFromFIM(include, slid, platform, "FIM_AgentRequest", "INCL_LOC", "AGENT_ID", "LOC_ID");
            updateLocationRow(reqLocId, slid, include, false, user, isIncl, fileType);
            if (location.has("exclude")) {
                // Old exclude rows for this LOC_ID are deleted right away, while the new ones are
                // collected in doo and written by one add after the loop.
                DataObject doo = PersistenceHandler.getPersistence().constructDataObject();
                FIMDBUtil.deleteFIMRow(reqLocId, "FIM_AgentExclude", "LOC_ID");
                JSONArray excludeArr = location.getJSONArray("exclude");
                for (int excludeEle = 0; excludeEle < excludeArr.length(); excludeEle++) {
                    String excludeLoc = (String) excludeArr.get(excludeEle);
                    addAgentExcludeRow(doo, reqLocId, excludeLoc, platform);
                }
                PersistenceHandler.getPersistence().add(doo);
            }
        }
    }

    /**
     * This method is used to add the locations received through device agent information
     *
     * @param slid
     * @param location
     * @throws Exception
     */
    private static void addLocation(long slid, JSONObject location, String platform) throws Exception {
        String include = (String) location.get("include");
        if (include != null) {
            int user = JSONUtil.getBooleanAsInt(location, "username");
            boolean isIncl = false;
            String fileType = null;
            // Same type selection as in updateLocation: excludetypes first, then includetypes,
            // else include with no FILETYPE.
            if (location.has("excludetypes")) {
                isIncl = false;
                fileType = JSONUtil.jsonArrayToString((JSONArray) location.get("excludetypes"));
            } else {
                if (location.has("includetypes")) {
                    isIncl = true;
                    fileType = JSONUtil.jsonArrayToString((JSONArray) location.get("includetypes"));
                } else {
                    isIncl = true;
                    fileType = null;
                }
            }
            // One DataObject holds the request row and all its exclude rows so that the single add
            // below persists them together.
            DataObject doo = PersistenceDBUtil.getPersistence().constructDataObject();
            // If this include path already has a row for the agent, as when the same path appears
            // twice in one call, the existing LOC_ID is returned and the new excludes attach to
            // it. The repeated location's username and type settings are not stored.
            Long locId = addLocationRow(doo, slid, include, false, user, isIncl, fileType, platform);
            if (location.has("exclude")) {
                JSONArray excludeArr = location.getJSONArray("exclude");
                for (int excludeEle = 0; excludeEle < excludeArr.length(); excludeEle++) {
                    String excludeLoc = (String) excludeArr.get(excludeEle);
                    addAgentExcludeRow(doo, locId, excludeLoc, platform);
                }
            }
            PersistenceDBUtil.getPersistence().add(doo);
        }
    }

    /**
     * The only caller passes checksum as false.
     */
    private static Long addLocationRow(DataObject doo, Long slid, String location, boolean checksum, int user, boolean isIncl, String fileType, String platform) throws Exception {
        Long locId = FIMDBUtil.getReqIdFromFIM(location, slid, platform, "FIM_AgentRequest", "INCL_LOC", "AGENT_ID", "LOC_ID");
        if (locId == null) {
        	 Row locationRow = new Row("FIM_AgentRequest");
             locationRow.set("AGENT_ID", slid);
             locationRow.set("INCL_LOC", location);
             locationRow.set("CHECKSUM", checksum);
             locationRow.set("USERNAME", user);
             locationRow.set("ISINCLUDE", isIncl);
             locationRow.set("FILETYPE", fileType);
             doo.addRow(locationRow);
             // generateValues fills LOC_ID before the row is persisted, so exclude rows queued in
             // the same DataObject can reference it.
             DataAccess.generateValues(locationRow);
             locId = (Long) locationRow.get("LOC_ID");
        } else {
        	LOGGER.log(Level.INFO, "Already the location exists in Fim_agentrequest::" + locId + " Location::" + location);
        }
        return locId;
    }

    /**
     * This method is used to insert rows into the Fim Agent Exclude Request table
     *
     * @param locId
     * @param excloc
     * @throws Exception
     */
    private static void addAgentExcludeRow(DataObject doo, long locId, String excloc, String platform) throws Exception {
        Long fimId = FIMDBUtil.getReqIdFromFIM(excloc, locId, platform, "FIM_AgentExclude", "EXCL_LOC", "LOC_ID", "FIM_ID");
        if (fimId == null || excloc.equalsIgnoreCase("*")) {
        	Row agentExcludeRow = new Row("FIM_AgentExclude");
            agentExcludeRow.set("LOC_ID", locId);
            agentExcludeRow.set("EXCL_LOC", excloc);
            doo.addRow(agentExcludeRow);
        } else {
            LOGGER.log(Level.INFO, "Already the exclude location is present for this agent::FIM_ID" + fimId + " Location::" + excloc);
        }
    }

    /**
     * All six columns are set on the row filtered by LOC_ID, so a null fileType clears an existing
     * FILETYPE value and AGENT_ID is rewritten to slid.
     */
    private static void updateLocationRow(Long locId, Long slid, String location, boolean checksum, int user, boolean isIncl, String fileType) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("FIM_AgentRequest");
        Criteria criteria = new Criteria(Column.getColumn("FIM_AgentRequest", "LOC_ID"), locId, 2);
        updateQuery.setCriteria(criteria);// where clause
        updateQuery.setUpdateColumn("AGENT_ID", slid);
        updateQuery.setUpdateColumn("INCL_LOC", location);
        updateQuery.setUpdateColumn("CHECKSUM", checksum);
        updateQuery.setUpdateColumn("USERNAME", user);
        updateQuery.setUpdateColumn("ISINCLUDE", isIncl);
        updateQuery.setUpdateColumn("FILETYPE", fileType);
        PersistenceDBUtil.getPersistence().update(updateQuery);
    }

    /**
     * This method is used to delete all the locations registered with this agent
     *
     * @param slid
     * @throws Exception
     */

    public static void deleteAllAgentRow(long slid) throws Exception {
        // Removes every FIM_AgentRequest row whose AGENT_ID equals slid; this query itself does
        // not touch FIM_AgentExclude.
        Criteria agentIdCri = new Criteria(Column.getColumn("FIM_AgentRequest", "AGENT_ID"), slid, 2);
        DeleteQueryImpl deleteQuery = new DeleteQueryImpl("FIM_AgentRequest");
        deleteQuery.setCriteria(agentIdCri);
        PersistenceDBUtil.getPersistence().delete(deleteQuery);
    }
}
