/*
 * Adjusts the log collector table layout per platform and builds the status filter group that
 * LCDataModel.getFilterCriteria later reads back from FILTER_ID. For the Linux platform the COUNT
 * column is dropped from the column definitions. getStatusFilter lists five status choices whose
 * ids are the values addStatusFilterCriteria switches on.
 */
package com.calvodex.itsf.common.settings.agentadministration.table.model;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureProviderImpl;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.table.util.TableFilterUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCTableStructure extends ClientTableStructureProviderImpl {

    private static final Logger LOGGER = Logger.getLogger(LCTableStructure.class.getName());

    /**
     * A JSONException while rewriting the structure is reported as status code 7427.
     */
    @Override
    public JSONObject handleStructureModifications(TableUniqueIdentifier uniqueIdentifier, JSONObject structure) throws BaseStatusCode {
        JSONObject request = uniqueIdentifier.getRequest();
        try {
            String platform = request.optString("PLATFORM",null);
            // The PLATFORM request parameter is read with a null default before the platform
            // lookup.
            LCPlatforms linux = LCPlatforms.getPlatform(platform);
            if(linux == LCPlatforms.LINUX){
                JSONArray columnDefinition = structure.getJSONArray("COLUMNDEFINITION");
                JSONArray modifiedColumnDefinition = new JSONArray();
                // Builds a new array with every column except the one named COUNT, keeping the
                // original order. It then replaces COLUMNDEFINITION with it.
                for(int i=0 ; i<columnDefinition.length();i++){
                    if(!columnDefinition.getJSONObject(i).optString("COLUMNNAME",null).equals("COUNT")){
                        modifiedColumnDefinition.put(columnDefinition.getJSONObject(i));
                    }
                }
                structure.put("COLUMNDEFINITION",modifiedColumnDefinition);
            }
        } catch (JSONException e) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return structure;
    }
    
    /**
     * The group id is "STATUS", the key addStatusFilterCriteria looks for. On any exception the
     * error is logged and null is returned instead of a partial group.
     */
    public static JSONObject getStatusFilter(){
        JSONObject statusFilter =new JSONObject();
        try {
            ADSResourceBundle bundle = I18N.getInstance().getBundle();
            JSONArray filters = new JSONArray();
            filters.put(TableFilterUtil.getFilterItem(Long.valueOf(LCStatus.RUNNING.getStatus()),bundle.getString("itsf.table.filter.running")));
            filters.put(TableFilterUtil.getFilterItem(Long.valueOf(LCStatus.STOPPED.getStatus()),bundle.getString("itsf.table.filter.stopped")));
            filters.put(TableFilterUtil.getFilterItem(Long.valueOf(LCStatus.NEEDSYNC.getStatus()),bundle.getString("itsf.table.filter.needs_sync")));
            filters.put(TableFilterUtil.getFilterItem(Long.valueOf(LCStatus.INSTALLFAILED.getStatus()),bundle.getString("itsf.table.filter.installation_failed")));
            // This entry uses LCDataModel.OTHERFAILURE instead of an LCStatus value, so selecting
            // it hits the group case in addStatusFilterCriteria and matches the whole
            // other-failure status group.
            filters.put(TableFilterUtil.getFilterItem(Long.valueOf(LCDataModel.OTHERFAILURE),bundle.getString("itsf.table.filter.other_failure")));
            statusFilter.put("GROUPNAME", bundle.getString("STATUS"));
            statusFilter.put("GROUPID", "STATUS");
            statusFilter.put("FILTERS", filters);
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,e.getMessage(),e);
            return null;
        }
        return statusFilter;
    }
}
