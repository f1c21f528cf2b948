/*
 * Offers a standalone report view holding a server ID and name. It is built from a HashMap rather
 * than JSON and passes a null JSONObject to the framework ReportView. Its export override adds the
 * stored server name as a header, while the export-map override only delegates.
 */
package com.calvodex.dsp.fileanalysis.objects.reports;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.objects.datatable.export.ExportParams;
import com.calvodex.dsp.framework.objects.reports.view.ReportView;

import java.util.HashMap;

import org.json.JSONObject;

public class FAReportView extends ReportView{
    protected Long serverID =null;
    protected String serverName = null;
    
    public FAReportView(HashMap<String, Object> dataMap) throws Exception {
        super((JSONObject) null);
        // SERVER_ID must be a Long or absent; any other type causes ClassCastException, and a null
        // dataMap throws.
        setServerID((Long) dataMap.get("SERVER_ID"));
    }
    
    public Long getServerID() {
        return serverID;
    }
    
    public void setServerID(Long serverID) {
        this.serverID = serverID;
    }
    
    public String getServerName() {
        if(serverName == null)
        {
        }
        // Returns whatever setServerName stored, or null.
        return serverName;
    }
    
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
    
    @Override
    protected ExportParams getExportParams(HashMap<String, Object> exportParamsMap, Long userID) throws Exception {
        
        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        ExportParams exportParams = super.getExportParams(exportParamsMap, userID);
        
        HashMap<String, Object> additioalHeader = exportParams.getAdditionalHeaders();
        // The header is added even when the name is null.
        additioalHeader.put(RB.getString("dsp.export_as.server_name"), getServerName());
        
        exportParams.setAdditionalHeaders(additioalHeader);
        
        return exportParams;
    }
    
    @Override
    protected HashMap<String, Object> setExportParamsMap(HashMap<String, Object> exportParamsMap, JSONObject jsonData, long userID) throws Exception {
        
        exportParamsMap = super.setExportParamsMap(exportParamsMap,jsonData,userID);
        return exportParamsMap;
    }
}
