package com.calvodex.dsp.client.api.handler.reports;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.config.duplicatefilesconfig.DuplicateFilesConfigManager;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * 
 * Class to handle the data and implement the related method for invoking them in rest service
 *
 */
public class DuplicateFilesConfigHandler {

    /**
     * volatile is needed for the double-checked locking below.
     */
    private static volatile DuplicateFilesConfigHandler instance = null;

    /**
     * Multiple threads can hold the instance at the same time and use this object
     *
     */
    public static DuplicateFilesConfigHandler getInstance() {
        if (instance == null) {
            synchronized (DuplicateFilesConfigHandler.class) {
                if (instance == null) {
                    instance = new DuplicateFilesConfigHandler();
                }
            }
        }
        return instance;
    }

    /**
     * This method is used to delete the duplicate files values of a schedule
     * @param request - DATA_OBJECT with SCHEDULE_ID
     *
     */
    public void deleteValue(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        // getLong throws if SCHEDULE_ID is absent or not numeric, so nothing is deleted on bad
        // input.
        JSONObject responseJSON = DuplicateFilesConfigManager.getInstance().deleteDuplicateFileValues(requestJSON.getLong("SCHEDULE_ID"));
        JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
    }

    /**
     * This method is used to send the table details, navigation object and actions list of the duplicate files of a collector
     * Sends TABLE_CONFIG_LIST, TABLE_METHOD, NavigationObject, TABLE_ACTIONS_LIST and TABLE_DATA_LIST
     *
     */
    @SuppressWarnings("unchecked")
    public void showTable(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap responseJSON = new HashMap();
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        ArrayList arr = DuplicateFilesConfigManager.getInstance().duplicateFileDetails(requestJSON.getLong("COLLECTOR_ID"));

        // All table metadata (columns, actions, navigation) comes from this one stored table ID.
        Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:ANI_1");
        Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
        // The total row count comes from the list size, so paging always covers every duplicate
        // entry returned.
        Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, null, arr.size());
        ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
        responseJSON.put("TABLE_CONFIG_LIST", tableConfigList);
        responseJSON.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));

        responseJSON.put("NavigationObject", navigationProp);

        responseJSON.put("TABLE_ACTIONS_LIST", FrameworkTableUtil.getDataActionsList(tableID));

        // The table row must carry SELECTCOLUMN; a missing value fails here, after the config was
        // fetched but before anything is sent.
        responseJSON.put("TABLE_DATA_LIST", FrameworkTableUtil.getConfiguredDataList(tableConfigList, arr, tableRow.get("SELECTCOLUMN").toString()));

        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(responseJSON));
    }
    /**
     * This method is used to send the collector ids for the given report
     * Sends COLLECTOR_CATEGORIES
     * 
     */
    @SuppressWarnings("unchecked")
    public void getCollectorId(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	HashMap responseJSON = new HashMap();
    	JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
    	// reportID is passed as the raw JSON value without type conversion, and a missing key
    	// throws.
    	ArrayList arr=DuplicateFilesConfigManager.getInstance().collectorID(requestJSON.get("reportID"));
    	responseJSON.put("COLLECTOR_CATEGORIES",arr);
    	JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(responseJSON));
    }
    
    
}
