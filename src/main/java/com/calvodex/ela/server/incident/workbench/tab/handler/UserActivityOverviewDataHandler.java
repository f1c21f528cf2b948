/*
 * Overrides the base handler's tab criteria so drill-down gets two conditions. The first matches
 * the user name, and the second matches the domain or, when none is given, the host name.
 */
package com.calvodex.ela.server.incident.workbench.tab.handler;

import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDBDataHandler;
import com.calvodex.itsf.common.incident.workbench.tab.handler.ITSUserActivityOverviewDataHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the drill-down criteria from the user name and the domain or host name.
 */
public class UserActivityOverviewDataHandler extends ITSUserActivityOverviewDataHandler {

    @Override
    public JSONObject processTabCriteria(Long tabID,
                                         String tabName,
                                         JSONObject tabCriteria,
                                         JSONObject criteria) throws Exception {
        JSONArray drillDownCriteria = new JSONArray();
        JSONObject temp = new JSONObject();
        // The stored field names decide the user key: several names are passed as an array,
        // exactly one as a plain string, and with no configured fields the key defaults to
        // USERNAME.
        JSONArray fieldNameList = AnalysisDBDataHandler.getAnalysisCriteriaFieldNames(tabID);
        if (fieldNameList != null) {
            if (fieldNameList.length() > 1) {
                temp.put("KEY", fieldNameList);
            } else {
                temp.put("KEY", fieldNameList.optString(0));
            }
        } else {
            temp.put("KEY", "USERNAME");
        }
        temp.put("VALUE", criteria.optString("USERNAME"));
        drillDownCriteria.put(temp);

        String domain = criteria.optString("DOMAIN");
        temp = new JSONObject();
        // A domain made only of whitespace counts as absent, so the host name is used instead.
        if (domain != null && domain.trim().length() > 0) {
            temp.put("KEY", "DOMAIN");
            temp.put("VALUE", domain);
        } else {
            temp.put("KEY", "HOSTNAME");
            temp.put("VALUE", criteria.optString("HOSTNAME"));
        }

        drillDownCriteria.put(temp);
        // The result is written into tabCriteria and returned; the incoming criteria object is
        // only read.
        tabCriteria.put("DRILL_DOWN_CRITERIA", drillDownCriteria);
        return tabCriteria;
    }
}
