/*
 * Builds query criteria for alert reports on top of the shared report view, and runs an alert
 * count. Both criteria paths add a TABLE_LIST derived from the FROM and TO of the time period.
 * They also add a filter that keeps displayable alerts of the set profiles, which the JSON path
 * replaces with a tuid value when the input carries one. getAlertCount chains
 * constructCriteriaFromJSON and constructCriteriaForTable and asks the custom query for a row
 * count. The profile ids and severity are read by these methods, so they must be set first.
 */
package com.calvodex.dsp.fileaudit.objects.reports.alert;

import com.calvodex.dsp.fileaudit.objects.reports.DspReportView;
import com.calvodex.dsp.framework.component.datatable.query.DataTableQueryManager;
import com.calvodex.dsp.framework.objects.datatable.query.DataTableQuery;
import com.calvodex.fap.common.server.util.DataTableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AlertReportView extends DspReportView{
    
    protected static Logger logger = Logger.getLogger(AlertReportView.class.getName());
    /**
     * Null or empty means no profile filter is added; getAlertCount also reads the first element.
     */
    private ArrayList<Long> profileIds = null;
    private Integer serverityId = null;

    public AlertReportView(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    public ArrayList<Long> getProfileIds() {
        return profileIds;
    }

    public void setProfileId( ArrayList<Long> profileIds) {
        this.profileIds = profileIds;
    }

    public Integer getServerityId() {
        return serverityId;
    }

    public void setServerityId(Integer serverityId) {
        this.serverityId = serverityId;
    }
    
    /**
     * Joins the ids into an IN fragment, e.g. [5, 9] gives " AND PROFILE_ID in (5,9)"; null or
     * empty gives "", leaving only the display condition.
     */
    private String getProfileIdsCriteria() {
        ArrayList<Long> profileIds = getProfileIds();
        if(profileIds !=null && profileIds.size() > 0) {
            String result =  " AND PROFILE_ID in (";
            String values = profileIds.get(0).toString();
            for(int index=1; index< profileIds.size(); index++) {
                values +=  ","+ profileIds.get(index).toString();
            }
            result +=  values+")";
            return result;
        }
        return "";
    }
    
    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception{
        HashMap<String, Object> customQueryHashMap = new HashMap<>();
        customQueryHashMap =super.constructCriteriaFromJSON(inputParamsJSON);
        if(customQueryHashMap.get("${TIME_GENERATED}") != null){
            
            HashMap timePeriodMap = (HashMap)customQueryHashMap.get("${TIME_GENERATED}");
            // FROM and TO are parsed from their string form, so a missing key or non-numeric value
            // throws here.
            customQueryHashMap.put("TABLE_LIST", DataTableUtil.getDataTableList(Long.valueOf(Long.parseLong(timePeriodMap.get("FROM").toString())),
                    Long.valueOf(Long.parseLong(timePeriodMap.get("TO").toString())), serverID, "FapAlertReport"));
        }
        // A tuid takes the place of the display and profile filter, which is not set in that case.
        if(inputParamsJSON.has("tuid")){
            customQueryHashMap.put("${tuidCriteria}", Long.toString(inputParamsJSON.getLong("tuid")));
        }else{
            customQueryHashMap.put("${alertCriteria}", "(ALERT_DISPLAY=true OR ALERT_DISPLAY is NULL) "+ getProfileIdsCriteria());
        }
        
        return customQueryHashMap;
    }
    
    @Override
    protected HashMap<String, Object>  constructCriteriaForGraph(HashMap<String, Object> criteriaHM) throws Exception{
        super.constructCriteriaForGraph(criteriaHM);

        if(criteriaHM.get("${TIME_GENERATED}") != null){
            HashMap timePeriodMap = (HashMap)criteriaHM.get("${TIME_GENERATED}");
            criteriaHM.put("TABLE_LIST", DataTableUtil.getDataTableList(Long.valueOf(Long.parseLong(timePeriodMap.get("FROM").toString())),
                    Long.valueOf(Long.parseLong(timePeriodMap.get("TO").toString())), serverID, "FapAlertReport"));
        }
        // Unlike the JSON path, graphs always get the display and profile filter, with no tuid
        // case.
        criteriaHM.put("${alertCriteria}", "(ALERT_DISPLAY=true OR ALERT_DISPLAY is NULL) "+ getProfileIdsCriteria());
        return criteriaHM;
    }
    public HashMap<String, Object> getAlertCount(JSONObject inputParamsJSON) throws Exception{
        // Round-trips through a string so removing SEARCH_DATA leaves the caller's object
        // untouched.
        JSONObject jsonObject = new JSONObject(inputParamsJSON.toString());
        if(jsonObject.has("SEARCH_DATA")){
            jsonObject.remove("SEARCH_DATA");
        }
        HashMap<String, Object> customQueryHashMap = constructCriteriaFromJSON(jsonObject);
        DataTableQuery cv = DataTableQueryManager.getInstance().getCustomQuery(getCvID());
        HashMap<String, Object> returnHashMap = null;
        HashMap<String, Object> criteriaHM = constructCriteriaForTable(customQueryHashMap);
        criteriaHM.remove("${COLUMNS}");
        try {

            // Created before the count, so if a later step throws, the map is still returned with
            // whatever was put before the failure.
            returnHashMap = new HashMap<>();
            int count = 0;
            count = cv.getTableCount(criteriaHM);
            returnHashMap.put("fapcount", count);
            returnHashMap.put("severity", getServerityId());
            // With null or empty profile ids this throws; the catch logs it and the map comes back
            // without profile_id.
            returnHashMap.put("profile_id", getProfileIds().get(0));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot construct alert report count cvid=" + getCvID() + "HashMap -- > " + criteriaHM, e);
        }
        return returnHashMap;
    }

}
