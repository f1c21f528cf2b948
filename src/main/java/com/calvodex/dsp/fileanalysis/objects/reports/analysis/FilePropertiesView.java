/*
 * Builds query criteria for one entry of the DspFANMetadataReport data and turns that row into
 * display-ready properties. constructCriteriaFromJSON adds the table list, the latest generation
 * ID and an optional criterion from updateCriteriaToDiscardCurrentlyRunningSchedule to the
 * parent's criteria. getPlainData fetches the table data, takes the first row, and adds a
 * formatted size, a shortened name and a stale flag. It then calls the two convert methods, which
 * rewrite time and boolean columns in place. The stale flag must be set before
 * convertBooleanValuesToReadable runs, because that method is what turns IS_STALE into localised
 * text.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager;
import com.calvodex.dsp.fileanalysis.objects.dashboard.FileAnalysisDashboardUtil;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.fileanalysis.objects.reports.FileAnalysisViewUtil;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.DataTableUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FilePropertiesView extends AnalysisReportView {

    public FilePropertiesView(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    /**
     * The method will construct the criteria details, with passed input parameters
     * @param  inputParamsJSON The Input parameters passed from the client
     * @return customQueryHashMap HashMap The criteria details will be passed
     */

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        // The parent's criteria form the base, and any key set below replaces the parent's value
        // under the same name.
        HashMap<String, Object> customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);

        if (inputParamsJSON.has("NODE_INDEX")) {
            customQueryHashMap.put("NODE_INDEX", inputParamsJSON.get("NODE_INDEX"));
        }
        // The request's plain "DRIVE_LETTER" key is stored under the "${DRIVE_LETTER}" placeholder
        // key, converted to a string.
        if (inputParamsJSON.has("DRIVE_LETTER")) {
            customQueryHashMap.put("${DRIVE_LETTER}", (inputParamsJSON.get("DRIVE_LETTER").toString()));
        }
        customQueryHashMap.put("TABLE_LIST", DataTableUtil.getDataTableList(null, null, serverID, "DspFANMetadataReport"));
        Long lastGenId = ScheduleStatusManager.getLastGenerationID(serverID,"DspFANMetadataReport");

        //If data is not imported yet the lastGenId will be 0 , For this case setting value as far for select query not to remove its effect
        //in where clause
        if(lastGenId.equals(0L)){
            lastGenId = 932150112850000000L;
        }
        // The generation ID is stored here as a bare Long, whereas FileInfoReportView wraps it in
        // a map with HANDLE_INCREMENTAL.
        customQueryHashMap.put("${GENERATION_ID_CRITERIA}", lastGenId);

        ArrayList<HashMap<String, Object>> criteriaList = new ArrayList<>();
        // When the helper returns null, no list is stored, so any "${CUSTOM_CRITERIA}" value from
        // the parent stays as it was.
        HashMap<String, Object> criteria = updateCriteriaToDiscardCurrentlyRunningSchedule(lastGenId, "DspFANMetadataReport");
        if (criteria != null) {
            criteriaList.add(criteria);
        }
        if (criteriaList.size() > 0) {
            customQueryHashMap.put("${CUSTOM_CRITERIA}", criteriaList);
        }
        return customQueryHashMap;
    }
    /**
     * The method will fetch the view data from the database
     * @param  jsonData JSONObject that holds the view data
     * @param  isRaw Is used to get the response in specific format
     * @return fileProperties JSONObject The file properties will be returned
     */

    @Override
    protected JSONObject getPlainData(JSONObject jsonData,Boolean isRaw) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject data = getTableData(jsonData, true);

        ArrayList<Object> reportList = ServerUtil.getInstance().jsonArrayToArrayList(data.getJSONArray("reportList"));
        // Only the first row is used, and an empty reportList makes get(0) throw
        // IndexOutOfBoundsException.
        JSONObject fileProperties = (JSONObject)reportList.get(0);
        // The size column's name comes from the request's "${SUM_REPLACE_CRITERIA}" value, and
        // org.json's get throws JSONException if that key is absent. The raw size stays in place,
        // with formattedSize added beside it.
        String sizeStr = (String)(jsonData.get("${SUM_REPLACE_CRITERIA}"));
        if (fileProperties.has(sizeStr)){
            fileProperties.put("formattedSize", FileAnalysisDashboardUtil.format(fileProperties.getLong(sizeStr), "SIZE"));
        }
        if(fileProperties.has("FILE_FOLDER_NAME")){
            // The name is passed to the helper with a length limit of 60, and the full name stays
            // under FILE_FOLDER_NAME.
            fileProperties.put("formattedFileName", FileAnalysisViewUtil.getLengthReducedFileName(fileProperties.get("FILE_FOLDER_NAME").toString(),60));
        }
        if (fileProperties.has("FILETYPE_EXTENSION_CATEGORY")){
            // StringUtils.isBlank also treats whitespace-only text as blank, so such a category
            // shows the localised "undetected" text.
            if(StringUtils.isBlank(fileProperties.get("FILETYPE_EXTENSION_CATEGORY").toString())){
                fileProperties.put("FILETYPE_EXTENSION_CATEGORY", rb.getString("dsp.reports.undetected"));
            }
        }
        if(fileProperties.has("LAST_ACCESS_TIME")){
            // The access time is compared with the threshold as a raw number, without the
            // seconds-to-milliseconds scaling used in convertTimeValuesToReadable, so both values
            // must be in the same unit.
            long staleThreshHold = FileAnalysisViewUtil.getConfiguredStaleThreshold();
            long lastAccessTime = Long.parseLong(fileProperties.get("LAST_ACCESS_TIME").toString());
            // stored as a boolean string, converted to readable text below
            if(lastAccessTime < staleThreshHold ){
                fileProperties.put("IS_STALE", "true");
            }else{
                fileProperties.put("IS_STALE", "false");
            }
        }
        // Time conversion runs first and boolean conversion second, and only the second call turns
        // the "true"/"false" stale string into localised yes/no text.
        convertTimeValuesToReadable(fileProperties);
        convertBooleanValuesToReadable(fileProperties);
        return fileProperties;
    }
    /**
     * The method will convert the time values to Required Format
     * @param  fileProperties JSONObject holding the file properties
     */

    protected void convertTimeValuesToReadable( JSONObject fileProperties) throws JSONException {
        // Each of the three timestamp columns keeps its raw value and gains a parallel
        // "formatted…" key.
        if (fileProperties.has("CREATION_TIME")){
            long timeInMillis = Long.parseLong(fileProperties.get("CREATION_TIME").toString());
            // A value with fewer than 13 digits is taken as seconds: "1600000000" (10 digits)
            // becomes 1600000000000 ms, while a 13-digit value is used as it stands.
            if(fileProperties.get("CREATION_TIME").toString().length() < 13){
                timeInMillis = timeInMillis * 1000L;
            }
            fileProperties.put("formattedCreationTime", TimeUtil.formatDate(timeInMillis));
        }
        if(fileProperties.has("LAST_ACCESS_TIME")){
            long timeInMillis = Long.parseLong(fileProperties.get("LAST_ACCESS_TIME").toString());
            if(fileProperties.get("LAST_ACCESS_TIME").toString().length() < 13){
                timeInMillis = timeInMillis * 1000L;
            }
            fileProperties.put("formattedLastAccessTime", TimeUtil.formatDate(timeInMillis));
        }
        if(fileProperties.has("LAST_WRITE_TIME")){
            long timeInMillis =  Long.parseLong(fileProperties.get("LAST_WRITE_TIME").toString());
            if(fileProperties.get("LAST_WRITE_TIME").toString().length() < 13){
                timeInMillis = timeInMillis * 1000L;
            }
            fileProperties.put("formattedLastWriteTime", TimeUtil.formatDate(timeInMillis));
        }
    }
    /**
     * The method will convert the Boolean values to Readable formst
     * @param  fileProperties JSONObject holding the file properties
     */

    protected void convertBooleanValuesToReadable(JSONObject fileProperties) throws JSONException {
        // Each flag is overwritten in place with yes/no text, so this method must run once per
        // row, after IS_STALE has been set.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        if(fileProperties.has("IS_HIDDEN")){
            // Boolean.parseBoolean is true only for "true" in any letter case, so values such as
            // "1" or "yes" show as no.
            boolean isHidden = Boolean.parseBoolean(fileProperties.get("IS_HIDDEN").toString());
            if(isHidden){
                fileProperties.put("IS_HIDDEN", rb.getString("dsp.fileanalysis.yes"));
            }else{
                fileProperties.put("IS_HIDDEN", rb.getString("dsp.fileanalysis.no"));
            }
        }
        if(fileProperties.has("NON_BUSINESS_FILE")){
            boolean nonBusiness = Boolean.parseBoolean(fileProperties.get("NON_BUSINESS_FILE").toString());
            if(nonBusiness){
                fileProperties.put("NON_BUSINESS_FILE", rb.getString("dsp.fileanalysis.yes"));
            }else{
                fileProperties.put("NON_BUSINESS_FILE", rb.getString("dsp.fileanalysis.no"));
            }
        }
        if(fileProperties.has("IS_STALE")){
            boolean isStale = Boolean.parseBoolean(fileProperties.get("IS_STALE").toString());
            if(isStale){
                fileProperties.put("IS_STALE", rb.getString("dsp.fileanalysis.yes"));
            }else{
                fileProperties.put("IS_STALE", rb.getString("dsp.fileanalysis.no"));
            }
        }
        if(fileProperties.has("IS_EXCESSIVE")){
            boolean isExcessive = Boolean.parseBoolean(fileProperties.get("IS_EXCESSIVE").toString());
            if(isExcessive){
                fileProperties.put("IS_EXCESSIVE", rb.getString("dsp.fileanalysis.yes"));
            }else{
                fileProperties.put("IS_EXCESSIVE", rb.getString("dsp.fileanalysis.no"));
            }
        }
        if(fileProperties.has("BLOCKED_INHERITANCE")){
            boolean blockedInheritance = Boolean.parseBoolean(fileProperties.get("BLOCKED_INHERITANCE").toString());
            if(blockedInheritance){
                fileProperties.put("BLOCKED_INHERITANCE", rb.getString("dsp.fileanalysis.yes"));
            }else{
                fileProperties.put("BLOCKED_INHERITANCE", rb.getString("dsp.fileanalysis.no"));
            }
        }
    }
}
