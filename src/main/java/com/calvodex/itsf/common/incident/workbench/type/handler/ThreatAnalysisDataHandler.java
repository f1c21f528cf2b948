/*
 * Handles threat analyses. Criteria are built under THREAT_SOURCE, and the stored type ID is
 * redirected to the analysis type mapped from that indicator.
 */
package com.calvodex.itsf.common.incident.workbench.type.handler;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDBDataHandler;
import com.calvodex.itsf.common.incident.workbench.type.AnalysisDataHandlerInterface;
import com.calvodex.itsf.common.incident.workbench.type.util.AnalysisTypeDataHandlerUtils;
import com.calvodex.itsf.common.threat.util.ITSFThreatUtil;

import org.json.JSONObject;

public class ThreatAnalysisDataHandler implements AnalysisDataHandlerInterface {
    @Override
    public JSONObject getAnalysisCriteria(JSONObject analysisCriteria) {
        return AnalysisTypeDataHandlerUtils.buildSimpleCriteriaObject(analysisCriteria, "THREAT_SOURCE");
    }

    @Override
    public Long getResolvedAnalysisTypeID(Long analysisTypeID, String analysisName, JSONObject analysisCriteria) throws BaseStatusCode, DataAccessException {
        // A lookup result of -1 means no type matched, so the requested ID is kept, while a lookup
        // returning 7 yields 7. optString reads an absent THREAT_SOURCE as an empty string.
        Long resolvedAnalysisID = -1l;
        String threatSource = analysisCriteria.optString("THREAT_SOURCE");
        String analysisType = ITSFThreatUtil.getAnalysisTypeForIndicator(threatSource);
        resolvedAnalysisID = AnalysisDBDataHandler.getAnalysisTypeID(analysisType);
        return resolvedAnalysisID != -1l ? resolvedAnalysisID : analysisTypeID ;
    }
}
