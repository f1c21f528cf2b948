/*
 * Stores an agent's FIM monitored locations as FIM_AgentRequest rows keyed by collection config
 * ID, with their exclusions as FIM_AgentExclude rows keyed by LOC_ID. handleLocations clears a
 * config's request rows and rebuilds them from a JSON array, calling addLocation for each entry.
 * Each addLocation builds its request row and exclude rows in one DataObject and persists them
 * together. updateLocation instead rewrites an existing row by LOC_ID and replaces its exclusions.
 * deleteAllAgentRow clears a config.
 */
package com.calvodex.itsf.common.settings.fim.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.settings.fim.util.FIMDBUtil;
import com.calvodex.itsf.common.settings.fim.util.FIMUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FIMDeviceConfigHandler {

    private static final Logger LOGGER = Logger.getLogger(FIMDeviceConfigHandler.class.getName());

    /**
     * Any exception ends the loop and is only logged, not rethrown. Entries persisted before the
     * failure stay stored and later entries are dropped.
     */
    public static void handleLocations(long configID,JSONArray locations, String platform){
        try{
            LOGGER.log(Level.FINE,"HandleLocations:: "+locations);
            // The delete runs before the adds, so locations left out of the request disappear. It
            // also means addLocationRow's existing-row lookup can only match an earlier entry of
            // this same array.
            FIMDBUtil.deleteFIMRow(configID,"FIM_AgentRequest","COLLECTION_CONFIG_ID");
            for(int index=0;index<locations.length();index++){
                JSONObject location = locations.getJSONObject(index);
                addLocation(configID,location, platform);
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while handling FIM locations"+e);
        }
    }

    /**
     * Unlike addLocation, this rewrites the existing row found for the include path. It replaces
     * exclusions only when an "exclude" key is present; without that key the old exclusions are
     * kept.
     */
    private static void updateLocation(long configID,JSONObject location, String platform) throws Exception{
        String include=(String) location.get("include");
        // An entry whose include path is not valid for the platform is skipped silently, with
        // nothing stored or logged.
        if(include==null || !FIMUtil.isValidLocation(include, platform))
        {
            return;
        }
        int user = JSONUtil.getBooleanAsInt(location, "username");
        boolean isIncl;
        String fileType;
        // excludetypes takes priority over includetypes. With neither key, the row is stored as
        // include with a null FILETYPE. For example, {"include":"/var/log","includetypes":["log"]}
        // gives ISINCLUDE true and FILETYPE set to the joined includetypes array.
        if(location.has("excludetypes"))
        {
            isIncl=false;
            fileType= JSONUtil.jsonArrayToString((JSONArray) location.get("excludetypes"));
        }
        else if(location.has("includetypes"))
        {
            isIncl=true;
            fileType= JSONUtil.jsonArrayToString((JSONArray) location.get("includetypes"));
        }
        else
        {
            isIncl=true;
            fileType=null;
        }
        Long reqLocId = FIMDBUtil.getReqIdFromFIM(include, configID, platform, "FIM_AgentRequest", "INCL_LOC", "COLLECTION_CONFIG_ID", "LOC_ID");
        updateLocationRow(reqLocId, configID, include, false, user, isIncl, fileType);
        if(location.has("exclude"))
        {
            DataObject doo = PersistenceHandler.getPersistence().constructDataObject();
            // Clears old exclusions first, so the new list fully replaces them rather than adding
            // to them.
            FIMDBUtil.deleteFIMRow(reqLocId,"FIM_AgentExclude","LOC_ID");
            JSONArray excludeArr = location.getJSONArray("exclude");
            for(int excludeEle=0;excludeEle<excludeArr.length();excludeEle++)
            {
                String excludeLoc = (String) excludeArr.get(excludeEle);
                // "*" is accepted without the platform path check. Any other exclusion that fails
                // the check is dropped.
                if(excludeLoc.equalsIgnoreCase("*") || FIMUtil.isValidLocation(excludeLoc, platform)){
                    addAgentExcludeRow(doo, reqLocId, excludeLoc, platform);
                }
            }
            PersistenceHandler.getPersistence().add(doo);
        }
    }
    private static void addLocation(long configID,JSONObject location, String platform) throws Exception {
        String include=(String) location.get("include");
        if(include==null || !FIMUtil.isValidLocation(include, platform))
        {
            return;
        }
        int user = JSONUtil.getBooleanAsInt(location, "username");
        boolean isIncl;
        String fileType;
        if(location.has("excludetypes"))
        {
            isIncl=false;
            fileType= JSONUtil.jsonArrayToString((JSONArray) location.get("excludetypes"));
        }
        else if(location.has("includetypes"))
        {
            isIncl=true;
            fileType= JSONUtil.jsonArrayToString((JSONArray) location.get("includetypes"));
        }
        else
        {
            isIncl=true;
            fileType=null;
        }
        // The request row and its exclude rows share this DataObject, so they are persisted in a
        // single add call at the end.
        DataObject doo= PersistenceHandler.getPersistence().constructDataObject();
        Long locId = addLocationRow(doo, configID, include, false, user, isIncl, fileType, platform);
        if(location.has("exclude"))
        {
            JSONArray excludeArr = location.getJSONArray("exclude");
            for(int excludeEle=0;excludeEle<excludeArr.length();excludeEle++)
            {
                String excludeLoc = (String) excludeArr.get(excludeEle);
                if(excludeLoc.equalsIgnoreCase("*") || FIMUtil.isValidLocation(excludeLoc, platform)){
                    addAgentExcludeRow(doo, locId, excludeLoc, platform);
                }
            }
        }
        PersistenceHandler.getPersistence().add(doo);
    }
    /**
     * If a row with the same path already exists for the config, its LOC_ID is returned and
     * nothing new is added. The new username and file-type values are then not applied. For
     * example, two entries with the same include path produce one row, and both entries'
     * exclusions attach to it. slid receives the collection config ID.
     */
    private static Long addLocationRow(DataObject doo,Long slid,String location,boolean checksum,int user,boolean isIncl,String filetype, String platform)throws Exception {
        Long locId = FIMDBUtil.getReqIdFromFIM(location, slid, platform, "FIM_AgentRequest", "INCL_LOC", "COLLECTION_CONFIG_ID", "LOC_ID");
        if(locId==null) {
            Row locationRow = new Row("FIM_AgentRequest");
            locationRow.set("COLLECTION_CONFIG_ID", slid);
            locationRow.set("INCL_LOC", location);
            locationRow.set("CHECKSUM", checksum);
            locationRow.set("USERNAME", user);
            locationRow.set("ISINCLUDE", isIncl);
            locationRow.set("FILETYPE", filetype);
            doo.addRow(locationRow);
            // Assigns LOC_ID before the row is persisted, so exclude rows in the same DataObject
            // can reference it.
            DataAccess.generateValues(locationRow);
            locId = (Long) locationRow.get("LOC_ID");
        }
        else {
            LOGGER.log(Level.INFO,"Already the location exists in Fim_agentrequest::"+locId+" Location::"+location);
        }
        return locId;
    }

    private static void addAgentExcludeRow(DataObject doo,long locId,String excloc, String platform)throws Exception{
        Long fimId = FIMDBUtil.getReqIdFromFIM(excloc, locId, platform, "FIM_AgentExclude", "EXCL_LOC", "LOC_ID", "FIM_ID");
        // An existing exclusion with the same path is skipped unless the path is "*". A "*"
        // exclusion is always added.
        if(fimId!=null && !excloc.equalsIgnoreCase("*")){
            LOGGER.log(Level.INFO,"Already the exclude location is present for this agent::FIM_ID"+fimId+" Location::"+excloc);
        }
        else {
            Row agentExcludeRow = new Row("FIM_AgentExclude");
            agentExcludeRow.set("LOC_ID", locId);
            agentExcludeRow.set("EXCL_LOC", excloc);
            doo.addRow(agentExcludeRow);
        }
    }

    /**
     * Overwrites every stored column of the row matching locId, including COLLECTION_CONFIG_ID and
     * INCL_LOC.
     */
    private static void updateLocationRow(Long locId, Long slid,String location,boolean checksum,int user,boolean isIncl,String filetype)throws Exception {

        UpdateQuery updateQuery = new UpdateQueryImpl("FIM_AgentRequest");
        Criteria criteria = new Criteria(Column.getColumn("FIM_AgentRequest", "LOC_ID"), locId, 0);
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("COLLECTION_CONFIG_ID",slid);
        updateQuery.setUpdateColumn("INCL_LOC",location);
        updateQuery.setUpdateColumn("CHECKSUM",checksum);
        updateQuery.setUpdateColumn("USERNAME",user);
        updateQuery.setUpdateColumn("ISINCLUDE",isIncl);
        updateQuery.setUpdateColumn("FILETYPE",filetype);
        PersistenceHandler.getPersistence().update(updateQuery);
    }

    /**
     * Exceptions propagate. In handleAgentJSON they reach its generic catch and are logged there.
     */
    public static void deleteAllAgentRow(long configID)throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("FIM_AgentRequest","COLLECTION_CONFIG_ID"), configID, 0);
        DeleteQueryImpl deleteQuery = new DeleteQueryImpl("FIM_AgentRequest");
        deleteQuery.setCriteria(criteria);
        PersistenceHandler.getPersistence().delete(deleteQuery);
    }

}
