package com.calvodex.dsp.fileanalysis.objects.datacollection;

import com.adventnet.persistence.Row;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.lucene.queryparser.classic.QueryParser;
import org.json.JSONObject;

/**
 * Handles incremental change data from an agent: after base processing, each incoming row is
 * flagged IS_INCREMENTAL and its NODE_UNIQUE_KEY collected, then every entry in the collector's
 * data repository with one of those keys is deleted through a single Lucene query.
 * parseCommaToLogicalOperator builds the OR-joined, escaped key list that fills the query
 * template.
 */
public class USNJournalCollector extends AgentDataCollector {

    /**
     * The placeholder is replaced by the joined keys: keys a1 and b 2 give (NODE_UNIQUE_KEY:(a1 OR
     * b\ 2)).
     */
    private static final String DE_DELETE_QUERY = "(NODE_UNIQUE_KEY:($(node_index)))";

    public USNJournalCollector(USNJournalCollector defaultCollector) {
        super(defaultCollector);
    }

    public USNJournalCollector(Long serverId, Row collectorRow, Long reportGenerationId) {
        super(serverId, collectorRow, reportGenerationId);
    }

    public USNJournalCollector(Long serverId, Row collectorRow) {
        super(serverId, collectorRow);
    }
  
    
	@Override
	public Boolean process(ArrayList<Row> dataList, JSONObject metaData) {
		Boolean status = super.process(dataList, metaData);
		List<String> fileIdList = new ArrayList<String>();
		try{
		for (Row row : dataList) {
			// A row without this column throws here, and the outer catch then returns false.
			String fileId =  row.get("NODE_UNIQUE_KEY").toString();
			fileIdList.add(fileId);
			row.set("IS_INCREMENTAL", Boolean.TRUE);
	    }
        if (!fileIdList.isEmpty()) {
        	String deleteCriteria = parseCommaToLogicalOperator(fileIdList, "OR", false);
        	CtlrDataRepository dataRepo = DE.DR().getDataRepository(getTableName());
            JSONObject jResp = null;
            String query = DE_DELETE_QUERY.replace("$(node_index)", deleteCriteria);
            logger.log(Level.INFO, "Query is " + query);
            try {
	            // A failed delete is only logged; the status from base processing is still
	            // returned.
	            jResp = DE.DR().nodeActions().deleteData(dataRepo, query);
	            logger.log(Level.INFO, "Delete old file info reports Response is ->" + jResp.toString());
            }
            catch(Exception ex) {
            	ex.printStackTrace();
            	logger.log(Level.SEVERE, "Exception while deleting old file info reports " + query, ex);
            }
    	}
		}catch(Exception e){
			e.printStackTrace();
			status = Boolean.FALSE;
		}
		return status;
	}
	
	/**
	 * Null or blank values are skipped, the rest trimmed, optionally stripped of one pair of
	 * surrounding single quotes, escaped for Lucene and given backslash-escaped spaces, then
	 * joined with the operator padded by spaces; an empty or all-blank list yields an empty
	 * string.
	 */
	public String parseCommaToLogicalOperator(List<String> values, String logicalOper, boolean replaceSingleQuote) {
		String retStr = "";
		int len = values.size();
		for (int i = 0; i < len; i++) {
			if (values.get(i) == null || values.get(i).trim().isEmpty()) {
				continue;
			}
			String value = values.get(i).trim();
			if (replaceSingleQuote && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1);
			}
			value = QueryParser.escape(value);
			value = value.contains(" ") ? value.replaceAll(" ", "\\\\ ") : value;
			if (retStr.equals("")) {
				retStr = value;
			} else {
				retStr = retStr + " " + logicalOper + " " + value;
			}
		}
		return retStr;
	}

	@Override
	public boolean isIncrementalScan() {
		return true;
	}

}
