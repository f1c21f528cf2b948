/*
 * Status tracker for SQL Server sources: it reports no initial entities and a fixed total size of
 * 10000, and tags itself with the SQL Server id after the base constructor has restored the
 * counters.
 */
package com.calvodex.dsp.riskanalysis.schedule.status;

import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.dsp.riskanalysis.schedule.RAExecutionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSSQLStatus extends DataSourceStatusObject {
    private static Logger logger = Logger.getLogger("RiskAnalysisLogger");
    
    public MSSQLStatus(JSONObject sourceDetails, RAExecutionHandler executionHandler) {
        super(sourceDetails, executionHandler);
        // Assigned after super returns, so while the base constructor runs dataSourceId is still
        // null.
        dataSourceId = RAConstants.DataSource.MS_SQL_SERVER;
    }
    
    
   @Override
    protected ArrayList<HashMap<String, String>> getInitialEntityList() {
        ArrayList<HashMap<String, String>> resultList = new ArrayList<>();
        return resultList;
    }
   
    
    @Override
    protected Long getTotalSize() {
        Long totalSize = 10000L;
        return totalSize;
    }
   
}
