/*
 * Splits a criteria object in place: the ANALYSIS_CRITERIA value moves under the analysis type
 * key, LOG_UUID is dropped, and the remaining entries go under ANALYSIS_TAB_CRITERIA.
 */
package com.calvodex.itsf.common.incident.workbench.type.util;

import org.json.JSONObject;

public class AnalysisTypeDataHandlerUtils {
    
    public static JSONObject buildSimpleCriteriaObject(JSONObject analysisCriteria, String analysisType){
        JSONObject criteria = new JSONObject();
        
        String value = (String) analysisCriteria.remove("ANALYSIS_CRITERIA");
        analysisCriteria.remove("LOG_UUID");

        criteria.put(analysisType, value);
        criteria.put("ANALYSIS_TAB_CRITERIA", analysisCriteria);

        return criteria;
    }
    
}
