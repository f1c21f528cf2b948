/*
 * Adjusts the log collector table definition and builds its filter panel from the platform named
 * in the request. handleStructureModifications drops the COUNT column when the platform resolves
 * to Linux. retrieveTableFilter fills the FILTER key with a status group, domain and workgroup
 * groups for Windows platforms, and a device group. getStatusFilter is public and static, so the
 * status group it builds can be requested on its own as well as through retrieveTableFilter.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.logcollector.structure;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.client.structure.BaseTableStructure;
import com.calvodex.ela.server.common.client.structure.TableUniqueIdentifier;
import com.calvodex.ela.webclient.ember.common.util.DeviceTableFilterUtil;
import com.calvodex.ela.webclient.ember.common.util.TableFilterUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogCollectorTableStructure extends BaseTableStructure {

    @Override
    public JSONObject handleStructureModifications(TableUniqueIdentifier identifier, JSONObject structure) throws BaseStatusCode {
              
        // The request JSON carries the PLATFORM parameter that both methods in this class branch
        // on.
        JSONObject request = identifier.getRequest();
                
        try
        {
            String platform = request.optString("PLATFORM", null);
            // The raw PLATFORM string is mapped to an LCPlatforms constant; only the LINUX
            // constant changes the structure, and any other result returns it as given.
            LCPlatforms lcPlatform = LCPlatforms.getPlatform(platform);

            if(lcPlatform == LCPlatforms.LINUX) {
                JSONArray columnDefinition = structure.getJSONArray("COLUMNDEFINITION");
                // A fresh array is filled instead of removing entries from the original, so
                // indexes do not shift while the loop walks columnDefinition; for example, columns
                // NAME, COUNT, STATUS yield NAME, STATUS.
                JSONArray modifiedColumnDefinition = new JSONArray();

                for(int i=0;i<columnDefinition.length();i++) {
                    if(!columnDefinition.getJSONObject(i).optString("COLUMNNAME", null).equals("COUNT")) {
                        modifiedColumnDefinition.put(columnDefinition.getJSONObject(i));
                    }
                }

                // The column list is replaced on the same structure object that is returned, so
                // the caller's object is changed as well.
                structure.put("COLUMNDEFINITION", modifiedColumnDefinition);
            }
            
            return structure;
        }
        catch(JSONException e){
            // Any JSON read or write failure, such as a missing COLUMNDEFINITION array, is
            // reported as status code 7427 rather than as a JSONException.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    @Override
    public void retrieveTableFilter(TableUniqueIdentifier identifier, JSONObject structure) throws BaseStatusCode{
        
        try {
            JSONArray filters = new JSONArray();
            
            // Groups are appended in display order: status first, then the Windows groups, then
            // device groups.
            JSONUtil.putOpt(filters, getStatusFilter());
            
            // This is a substring test on the upper-cased platform, so any value containing
            // WINDOWS in any letter case adds the domain and workgroup groups.
            if(identifier.getRequest().optString("PLATFORM", null).toUpperCase().contains("WINDOWS")){
                JSONUtil.putOpt(filters, DeviceTableFilterUtil.getDomainFilter());
                JSONUtil.putOpt(filters, DeviceTableFilterUtil.getWorkgroupFilter());
            }
            
            JSONUtil.putOpt(filters, DeviceTableFilterUtil.getDeviceGroupFilter(identifier));
            // FILTER is written only after every group is built; a failure earlier leaves
            // structure without a FILTER key, because the exception is printed and not rethrown.
            structure.put("FILTER", filters);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static JSONObject getStatusFilter() {

        JSONObject statusFilter = new JSONObject();

        try{
            ResourceBundle bundle = ProductBundle.getInstance().getBundle();

            JSONArray filters = new JSONArray();
            
            // Each item pairs an LCStatus numeric value with its localized label from the product
            // bundle.
            filters.put(TableFilterUtil.getFilterItem(LCStatus.RUNNING.getStatus(), bundle.getString("ela.table.filter.running")));
            filters.put(TableFilterUtil.getFilterItem(LCStatus.STOPPED.getStatus(), bundle.getString("ela.table.filter.stopped")));
            filters.put(TableFilterUtil.getFilterItem(LCStatus.NEEDSYNC.getStatus(), bundle.getString("ela.table.filter.needs_sync")));
            filters.put(TableFilterUtil.getFilterItem(LCStatus.INSTALLFAILED.getStatus(), bundle.getString("ela.table.filter.installation_failed")));
            // The last item uses the literal value 5 instead of an LCStatus constant.
            filters.put(TableFilterUtil.getFilterItem((long) 5, bundle.getString("ela.table.filter.other_failure")));
            
            statusFilter.put("GROUPNAME", bundle.getString("STATUS"));
            // GROUPID stays the fixed key STATUS, while GROUPNAME is the localized text looked up
            // under that key.
            statusFilter.put("GROUPID", "STATUS");
            statusFilter.put("FILTERS", filters);

            return statusFilter;
        }
        catch(Exception e){
            e.printStackTrace();

            // Callers get null instead of an exception when the bundle or any label lookup fails.
            return null;
        }
    }
}
