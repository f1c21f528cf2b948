/*
 * Handles URL analyses. Criteria are built by the shared helper under URL, and the name and type
 * ID come from the interface defaults, which return their inputs unchanged.
 */
package com.calvodex.itsf.common.incident.workbench.type.handler;

import com.calvodex.itsf.common.incident.workbench.type.AnalysisDataHandlerInterface;
import com.calvodex.itsf.common.incident.workbench.type.util.AnalysisTypeDataHandlerUtils;

import org.json.JSONObject;

public class URLAnalysisDataHandler implements AnalysisDataHandlerInterface {
    @Override
    public JSONObject getAnalysisCriteria(JSONObject analysisCriteria) {
        return AnalysisTypeDataHandlerUtils.buildSimpleCriteriaObject(analysisCriteria, "URL");
    }
}
