/*
 * Supplies search-screen customization: export and paging limits come from SearchUtil, and this
 * class decides which fields count as view fields, which log types are shown and how text fields
 * are typed in predefined field options.
 */
package com.calvodex.ela.server.search.implementations;

import com.adventnet.sa.server.lc.FieldRepository;
import com.calvodex.ads.fw.common.search.adapters.SearchCustomizationAdapter;
import com.calvodex.ela.server.search.util.LogTypesUtil;
import com.calvodex.ela.server.search.util.SearchUtil;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchProductCustomizationImpl implements SearchCustomizationAdapter {
    /**
     * Built on the first isViewField call and then cached for this instance: all indexed fields
     * minus SearchUtil's criteria-builder excluded fields.
     */
    private List<String> viewFields = null;
    private List<String> viewLogTypes = null;
    private final List<String> excludeFormats = Arrays.asList("printerLogs","ibm_as400");
    private final List<String> excludeLogType = Arrays.asList("aws alb", "aws nlb", "Threat Analytics", "sys_archive", "win_archive");

    public long getNumOFEntriesToBeExported() throws Exception {
        return SearchUtil.getNumOFEntriesToBeExported();
    }

    public String getRowsPerPage() throws Exception {
        return SearchUtil.getRowsPerPage();
    }

    public Long getTopNRowsRange() throws Exception {
        return SearchUtil.getTopNRowsRange();
    }

    public boolean isViewField(String fieldName) throws Exception {
        if(viewFields == null) {
            viewFields = new ArrayList<>() ;
            ArrayList<String> allFields = (ArrayList) FieldRepository.get_instance().getAllIndexedFields(false);
            allFields.removeAll(com.calvodex.ads.fw.common.search.util.SearchUtil.CRITERIABUILDER_EXCLUDED_FIELDS);
            viewFields.addAll(allFields);
        }
        return viewFields.contains(fieldName);
    }

    public boolean showLogtype(String logTypeName) throws Exception {
        // The match is exact and case-sensitive against excludeLogType.
        if(excludeLogType.contains(logTypeName)){
            return false;
        }
        return true;
    }

    @Override
    public void formatSearchResponse(JSONArray logFieldsArray, JSONObject log) throws Exception {
        
    }

    /**
     * Takes the keys of the log-types map in their order, appends excludeFormats, then removes
     * every excluded log type.
     */
    private List<String> getViewLogTypes() {
        LinkedHashMap logTypes = (LinkedHashMap) LogTypesUtil.getLogTypes();
        List<String> viewLogtypes = new ArrayList<>();
        for (Object logtype : logTypes.keySet()) {
            viewLogtypes.add(logtype.toString());
        }
        viewLogtypes.addAll(excludeFormats);
        viewLogtypes.removeAll(excludeLogType);
        return viewLogtypes;
    }

    /**
     * Every option whose id is a text field gets type and runTimeType 108. Every text field is
     * also set to 108 in fieldVsType, whether or not it appears in options.
     */
    public void postProcessPredefinedFields(JSONArray options,JSONObject criteriaFields,JSONObject fieldVsType){
        List<String> textFields = ElasticUtils.getTextFields();
        for(int i=0;i<options.length();i++){
            if(textFields.contains(options.getJSONObject(i).get("id"))){
                options.getJSONObject(i).put("type", 108);
                options.getJSONObject(i).put("runTimeType", 108);
            }
        }
        for(String textField : textFields){
            fieldVsType.put(textField,108);
        }
    }
}
