/*
 * Turns email analysis input into criteria: ANALYSIS_CRITERIA becomes EMAIL and LOG_UUID is
 * dropped. The caller's object is changed in place, and what remains of it is nested under
 * ANALYSIS_TAB_CRITERIA.
 */
package com.calvodex.itsf.common.incident.workbench.type.handler;

import com.calvodex.itsf.common.incident.workbench.type.AnalysisDataHandlerInterface;

import org.json.JSONObject;

public class EmailAnalysisDataHandler implements AnalysisDataHandlerInterface {
    @Override
    public JSONObject getAnalysisCriteria(JSONObject analysisCriteria) throws Exception {
        JSONObject criteria = new JSONObject();
        String email = (String) analysisCriteria.remove("ANALYSIS_CRITERIA");
        analysisCriteria.remove("LOG_UUID");
        criteria.put("EMAIL", email);
        criteria.put("ANALYSIS_TAB_CRITERIA", analysisCriteria);
        return criteria;
    }
}
