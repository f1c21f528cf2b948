/*
 * Exports technician audit records read from Elasticsearch "techaudit_" indices as a bilinear
 * table. init must run first: it sets up the design, lets the parent initialise, then sets the
 * output file name and the user's resource bundle, which later methods use. addCriteriaForTable
 * applies the sort, the time range, the index list and the filters to the ES adapter.
 * getTotalCount and getResultArray return empty results when no index falls in range.
 * getIndexParams adds summary rows for the selected technicians and the search terms, and
 * customizeSearchResults turns each row's old and new value JSON into readable text.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.export.technician.audit;

import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.export.itext.design.DefaultITextDesign;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.technician.audit.util.ELATechnicianAuditUtil;
import com.calvodex.ela.webclient.ember.servlet.data.table.adstableexport.ClientTableESExportData;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableESDataAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.model.technician.audit.TechnicianAuditTableHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.request.handler.ClientTableESRequestHandler;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELATechnicianAuditExportData extends ClientTableESExportData {
    private static final Logger LOGGER = Logger.getLogger(ELATechnicianAuditExportData.class.getName());
    /**
     * Passed to the design in init so that empty OLD_VALUE and NEW_VALUE fields can be skipped.
     */
    private final List<String> skippableEmptyFields = new ArrayList<>(Arrays.asList(new String[]{"OLD_VALUE", "NEW_VALUE"}));
    /**
     * Stays null until init runs; getIndexParams, getSearchCriteria and transformAuditData all
     * read it.
     */
    private ADSResourceBundle resourceBundle;
    @Override
    public void init(Long exportId, JSONObject exportData) throws Exception {
        ((DefaultITextDesign)getDesign()).setBreakBilinearCellOnLimitExceed(Boolean.TRUE);
        ((DefaultITextDesign)getDesign()).addSkippableEmptyFields(skippableEmptyFields);
        // Set before super.init so the parent's initialisation receives the enquote flag along
        // with the rest of the export data.
        exportData.put("enquote", true);
        super.init(exportId, exportData);
        setOutFileName(getFileName());
        resourceBundle = I18N.getInstance().getBundle(getUserId());
    }

    @Override
    public JSONObject getIndexParams() throws Exception {
        JSONObject indexParams = super.getIndexParams();
        JSONArray tableValues = indexParams.optJSONArray("tableValues");
        // Defaults used when FILTER_CRITERIA is absent or its lists are empty: the localized "all
        // technicians" text and "-".
        String selectedTechnicians = resourceBundle.getString("ads.technician_audit.all_technicians");
        String searchCriteria = "-";
        JSONObject filterCriteria = getExportDetails().optJSONObject("FILTER_CRITERIA");
        if(filterCriteria != null) {
            JSONArray selectedUserIds = filterCriteria.optJSONArray("selectedUserIds");
            if(selectedUserIds != null && !selectedUserIds.isEmpty()) {
                selectedTechnicians = getSelectedTechnicians(selectedUserIds);
            }
            JSONArray searchData = filterCriteria.optJSONArray("searchData");
            if(searchData != null && !searchData.isEmpty()) {
                searchCriteria = getSearchCriteria(searchData, resourceBundle);
            }

        }
        // Each summary row is a single-key object that maps a localized label to its text,
        // appended after whatever rows the parent already supplied.
        tableValues.put(new JSONObject().put(resourceBundle.getString("ads.technician_audit.selected_technicians"), selectedTechnicians));
        tableValues.put(new JSONObject().put(resourceBundle.getString("ads.technician_audit.searchCriteria"), searchCriteria));
        indexParams.put("tableValues", tableValues);
        return indexParams;
    }

    private String getSearchCriteria(JSONArray searchData, ResourceBundle bundle) {
        // Turns the column structure into a lookup from column ID to display key. Collectors.toMap
        // throws IllegalStateException if two entries share an ID.
        Map<String, String> structure = this.structure.stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        StringBuilder searchCriteria = new StringBuilder();
        for(int i=0;i<searchData.length();i++) {
            JSONObject data = searchData.getJSONObject(i);
            // The display key is used twice: as a bundle key for the column label, and lower-cased
            // as part of the per-value bundle key.
            String searchColumn = structure.get(data.getString("ID"));
            // Each array value becomes "ads.technician_audit.<column>.<value>" in lower case. Once
            // the running text passes 30 characters, "...," is appended and the remaining values
            // are dropped.
            if(data.get("VALUE") instanceof JSONArray && !data.getJSONArray("VALUE").isEmpty()) {
                String critValues = bundle.getString(searchColumn).concat(" : ");
                for(Object val : data.getJSONArray("VALUE")) {
                    critValues = critValues.concat(bundle.getString("ads.technician_audit." + searchColumn.toLowerCase() + "." + val.toString().toLowerCase())).concat(",");
                    if(critValues.length() > 30) {
                        critValues = critValues.concat("...,");
                        break;
                    }
                }
                searchCriteria.append(critValues);
            } else if(data.get("VALUE") instanceof String && !data.getString("VALUE").isEmpty()) {
                String critValues = bundle.getString(searchColumn).concat(" : ").concat(data.getString("VALUE").concat(","));
                searchCriteria.append(critValues);
            }
            // Total cap: after the first entry that pushes the text past 100 characters, "...." is
            // added and later entries are ignored.
            if(searchCriteria.length() > 100) {
                searchCriteria.append("....");
                break;
            }
        }
        if(searchCriteria.length() == 0) {
            return "-";
        }
        // Drops the last character. That is usually the trailing comma, e.g. "Action : Login,"
        // becomes "Action : Login". After truncation it is one dot, so "...." ends up as "...".
        return searchCriteria.substring(0, searchCriteria.length()-1);
    }

    /**
     * Callers pass only a non-empty array; an empty one would leave the builder empty and make
     * substring(0, -1) throw.
     */
    private String getSelectedTechnicians(JSONArray selectedUserIds) {
        StringBuilder selectedTechnicians = new StringBuilder();
        for(int i=0;i<selectedUserIds.length();i++) {
            String userName = TechnicianUtil.getUserName(selectedUserIds.getInt(i));
            // A name is added only if the current length plus the name length stays under 100.
            // Otherwise "...." ends the list, and the final substring trims it to "...".
            if(selectedTechnicians.length()+userName.length() < 100) {
                selectedTechnicians.append(userName).append(",");
            } else {
                selectedTechnicians.append("....");
                break;
            }
        }
        return selectedTechnicians.substring(0, selectedTechnicians.length()-1);
    }

    /**
     * Keeps only exportable columns, keyed as COLUMN_TABLENAME + "_" + COLUMNNAME and mapped to
     * DISPLAY_KEY.
     */
    public List<Map.Entry<String, String>> formatStructure(JSONArray arr) throws JSONException {
        List<Map.Entry<String,String>> structure = new LinkedList<>();
        for(int i=0;i<arr.length();i++) {
            JSONObject obj = arr.getJSONObject(i);
            if(obj.getBoolean("IS_EXPORTABLE")) {
                structure.add(new AbstractMap.SimpleEntry<>(obj.getString("COLUMN_TABLENAME") + "_" + obj.getString("COLUMNNAME"), obj.getString("DISPLAY_KEY")));
            }
        }
        // List.sort is stable, and false sorts before true, so each pass moves one key to the end
        // and keeps the others in order. After the three passes the list ends with MESSAGE,
        // OLDVALUE, NEWVALUE.
        structure.sort(Comparator.comparing(entry -> entry.getKey().equals("TECHNICIAN_AUDIT_MESSAGE")));
        structure.sort(Comparator.comparing(entry -> entry.getKey().equals("TECHNICIAN_AUDIT_OLDVALUE")));
        structure.sort(Comparator.comparing(entry -> entry.getKey().equals("TECHNICIAN_AUDIT_NEWVALUE")));
        return structure;
    }

    @Override
    public JSONObject getExportHeaders() throws Exception {
        JSONObject params = super.getExportHeaders();
        // Matches the bilinear cell handling switched on for the design in init.
        params.put("tableType", "bilinear");
        return params;
    }

    public void setInterval() {
        // A missing startTime becomes 0 through optLong. A missing endTime throws from getLong,
        // which is logged, and by then the start time has already been set.
        try {
            setStartTime(getDateInfo().optLong("startTime"));
            setEndTime(getDateInfo().getLong("endTime"));
        } catch (JSONException e) {
            LOGGER.log(Level.WARNING, "Error occurred while setting time range for Technician Audit export", e);
        }

    }

    @Override
    public void addCriteriaForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientDataAdapter, ResponseBuilder responsebuilder) throws JSONException, BaseStatusCode {
        ClientTableESRequestHandler esRequestHandler = (ClientTableESRequestHandler) baseClientTableRequestHandler;
        ClientTableESDataAdapter esDataAdapter = (ClientTableESDataAdapter) clientDataAdapter;
        // Setting Sort Column
        String sortField = esRequestHandler.getOptString("SORTBY", "TIME");
        // SORTTYPE 0 means ascending. Any other value, and a missing or unreadable one (which
        // falls back to 1), means descending.
        int sortType;
        try{
            sortType = esRequestHandler.getInt("SORTTYPE");
        }catch (Exception ex){
            sortType = 1;
        }
        boolean isAscending = sortType==0;
        esDataAdapter.addSort(sortField, isAscending);
        // Setting time range
        Long startTime = esDataAdapter.getStartTime();
        Long endTime = esDataAdapter.getEndTime();
        esDataAdapter.setTimeRange(startTime, endTime);
        // Setting Start Time at month level
        startTime = ElasticUtils.getMonthlyIndexStartDateInMillis(startTime);
        // Seconds calculation because getIndicesInRange expects seconds
        HashSet<String> indicesInRange = LogSearchUtils.getIndicesInRange(ElasticUtils.getIndicesSet(Node.getClient(), "techaudit_"), startTime / 1000, endTime / 1000);
        // An empty set gives a zero-length index array, which getTotalCount and getResultArray
        // check before querying.
        esDataAdapter.setIndices(indicesInRange.toArray(new String[indicesInRange.size()]));
        // Adding filter criteria
        JSONObject filterCriteria = (JSONObject) baseClientTableRequestHandler.getOptObject("FILTER_CRITERIA", null);
        if(filterCriteria != null) {
            // The filter criteria are applied only when the request carries them.
            TechnicianAuditTableHandler.addFilterCriteria(filterCriteria, null, esDataAdapter);
        }
    }

    @Override
    public long getTotalCount() {
        ClientTableESDataAdapter esDataAdapter = (ClientTableESDataAdapter) tableDataAdapter;
        // Returns 0 without calling the parent's count when no audit index falls in the time
        // range.
        if(esDataAdapter.getIndices().length < 1) {
            return 0;
        }
        return super.getTotalCount();
    }

    @Override
    protected JSONArray getResultArray(int operationType) {
        ClientTableESDataAdapter esDataAdapter = (ClientTableESDataAdapter) tableDataAdapter;
        if(esDataAdapter.getIndices().length < 1) {
            return new JSONArray();
        }
        return super.getResultArray(operationType);
    }

    @Override
    public JSONArray customizeSearchResults(JSONArray resultJsonArray) {
        // Rows are rewritten in place and the same array is returned; a null array passes through
        // unchanged.
        if(resultJsonArray != null) {
            for(int i=0;i<resultJsonArray.length();i++) {
                JSONObject row = resultJsonArray.getJSONObject(i);
                Object oldValue = row.opt("TECHNICIAN_AUDIT_OLDVALUE");
                Object newValue = row.opt("TECHNICIAN_AUDIT_NEWVALUE");
                Map<Object, Object> additionalArgs = new HashMap<>();
                additionalArgs.put("USERNAME", row.opt("TECHNICIAN_AUDIT_USERNAME"));
                // Each value is parsed as JSON array text and replaced by its formatted string. A
                // missing key leaves the row as it is.
                if(oldValue != null) {
                    row.put("TECHNICIAN_AUDIT_OLDVALUE", transformAuditData(new JSONArray(oldValue.toString()), additionalArgs));
                }
                if(newValue != null) {
                    row.put("TECHNICIAN_AUDIT_NEWVALUE", transformAuditData(new JSONArray(newValue.toString()), additionalArgs));
                }
            }
        }
        return resultJsonArray;
    }

    /**
     * Joins the entries from ELATechnicianAuditUtil.formatChangeLogAudit as "KEY : VALUE", using
     * "-" for a missing part. The final delete removes the trailing " , ", so two entries give "A
     * : 1 , B : 2". Exceptions are logged and rethrown.
     */
    private String transformAuditData(JSONArray valueArr, Map<Object, Object> additionalArgs) {
        StringBuilder resultSB= new StringBuilder();
        try{
            JSONArray resultArray = ELATechnicianAuditUtil.formatChangeLogAudit(valueArr, resourceBundle, getTimeZone(), additionalArgs);
            for (Object o : resultArray) {
                JSONObject jsonObject = (JSONObject) o;
                resultSB.append(jsonObject.optString("KEY", "-"))
                        .append(" : ")
                        .append(jsonObject.optString("VALUE", "-"))
                        .append(" , ");
            }
            if(resultSB.length()>0){
                resultSB.delete(resultSB.length()-3,resultSB.length());
            }
        }
        catch (Exception ex){
            LOGGER.log(Level.SEVERE,"Exception occurred while transforming Audit Data",ex);
            throw ex;
        }
        return resultSB.toString();
    }
    private String getFileName() {
        String exportFileName;
        // A password-protected CSV export is named with .zip, e.g. "audit.zip". Every other case
        // uses the type as the extension, e.g. "audit.pdf".
        if("csv".equals(getType()) && isPasswordProtected()) {
            exportFileName = getExportFileName() + ".zip";
        } else {
            exportFileName = getExportFileName() + "." + getType();
        }
        return exportFileName;
    }
}
