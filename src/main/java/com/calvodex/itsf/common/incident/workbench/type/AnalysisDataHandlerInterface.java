package com.calvodex.itsf.common.incident.workbench.type;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import org.json.JSONObject;

/**
 * Contract for each analysis type. It shapes the stored criteria and can adjust the name and type
 * ID used when the analysis is persisted.
 */
public interface AnalysisDataHandlerInterface {

    /**
     *
     * @param analysisCriteria - hold the analysis criteria an JSON format
     * @return - JSONObject
     * @throws Exception - if generated throws error
     */
    JSONObject getAnalysisCriteria(JSONObject analysisCriteria)throws Exception;

    /**
     * Get the analysis name for particular analysis type
     */
    default String getAnalysisName(String analysisName,JSONObject analysisCriteria){
        // By default the given name is kept unchanged.
        return analysisName;
    }

    /**
     *  Get the resolved analysis type id for the analysis
     *
     * @param analysisTypeID - Intended analysis type ID
     * @param analysisName - Intended analysis name
     * @param analysisCriteria - Criteria value
     *
     * @return - return The actual analysis type to persist
     * @throws BaseStatusCode - ads default exception
     * @throws DataAccessException - if while fetching data throws error
     */
    default Long getResolvedAnalysisTypeID(Long analysisTypeID,String analysisName,JSONObject analysisCriteria)throws BaseStatusCode, DataAccessException {
        // By default the requested type ID is persisted as is. Implementations may substitute
        // another type.
        return analysisTypeID;
    }

}
