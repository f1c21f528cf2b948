/*
 * Supplies the file analysis module's answers to the notification framework: a fixed module ID and
 * name, and a JSON list of file servers whose configuration row is disabled.
 * getDisbaledServerDetails maps each matching row to an agentName/agentID pair and wraps the array
 * under SERVER_LIST.
 */
package com.calvodex.dsp.fileanalysis.component.base;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.dsp.framework.component.notification.NotificationListener;
import com.calvodex.dsp.framework.utils.CommonDBUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notification listener for the file analysis module.
 *
 */
public class FileAnalysisProductNotification implements NotificationListener{

    /**
     * Declared volatile so a thread that sees it non-null also sees a fully built object in the
     * double-checked getInstance.
     */
    private static volatile FileAnalysisProductNotification instance = null;
    
    public static FileAnalysisProductNotification getInstance() {
        if(instance == null ) {
            synchronized (FileAnalysisProductNotification.class) {
                if(instance == null) {
                    instance = new FileAnalysisProductNotification();
                }
            }
        }
        return instance;
    }

    @Override
    public JSONObject getDisbaledServerDetails() throws Exception {
        // Selects only rows whose IS_ENABLED column matches false; no matching rows yields an
        // empty SERVER_LIST array.
        Criteria enabledCri = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "IS_ENABLED"), false, 0);
        ArrayList<HashMap<String, Object>> serverList = CommonDBUtils.getTableValues("DspFileAnalysisServerConfig", enabledCri);

        JSONArray serverArray = new JSONArray();
        for(HashMap<String, Object> serverMap : serverList) {
            JSONObject serverObj = new JSONObject();
            // org.json drops a key whose value is null, so a row lacking SERVER_NAME or
            // FILE_SERVER_ID gives an object without that field.
            serverObj.put("agentName", serverMap.get("SERVER_NAME"));
            serverObj.put("agentID", serverMap.get("FILE_SERVER_ID"));
            serverArray.put(serverObj);
        }

        JSONObject result = new JSONObject();
        result.put("SERVER_LIST" , serverArray);
        return result;
    }

    @Override
    public Long getModuleId() {
        return 2L;
    }

    @Override
    public String getModuleName() {
        return "fap.FAPTotalTabs.FileAnalysis";
    }
    
}
