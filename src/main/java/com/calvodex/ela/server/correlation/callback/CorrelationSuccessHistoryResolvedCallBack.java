/*
 * Turns the resolved documents of a successful correlation into rule logs and indexes one
 * success-history entry for them. Each non-null resolution adds one log and lowers the count that
 * the constructor set from the total document IDs. callBack then creates a new history ID, shares
 * it through the arguments and indexes the entry.
 */
package com.calvodex.ela.server.correlation.callback;

import com.adventnet.logsearch.index.api.UniqueIdGenerator;
import com.calvodex.ela.server.common.callback.DocIdsResolvedCallBack;
import com.calvodex.ela.server.correlation.auditdata.CorrNosqlIndexHandler;
import com.calvodex.itsf.common.callback.CallBackArguments;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

public class CorrelationSuccessHistoryResolvedCallBack implements DocIdsResolvedCallBack {
	
	private Long ruleId, startTime, endTime;
	private HashMap<Long, LinkedHashMap<String, Object>> docIds = new HashMap<>();
	private long remainingCount = 0;
	private JSONArray rules = new JSONArray();
	
	public CorrelationSuccessHistoryResolvedCallBack(Long ruleId, Long startTime, Long endTime, HashMap<Long, LinkedHashMap<String, Object>> actionIdsTodocIds) {
		this.ruleId= ruleId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.docIds = actionIdsTodocIds;
		docIds.entrySet().forEach(entry -> {
			remainingCount+=entry.getValue().size();
		});
	}

	@Override
	public void setResolvedValues(Long actionId, String indexName, String docId, Object resolvedValues) {
		// Resolutions that arrive after the count reaches zero are dropped, so rules holds at most
		// as many logs as document IDs counted at construction.
		if (resolvedValues != null && !isEverythingIndexed()) {
			rules.put(CorrNosqlIndexHandler.getRuleLogForIndexing(resolvedValues, actionId, ruleId));
			remainingCount -= 1;
		}
	}

	@Override
	public Map<Long, LinkedHashMap<String, Object>> getDocDetails() {
		return docIds;
	}
	
	public Long getRuleId() { return this.ruleId; }
	
	public Long getStartTime() { return this.startTime; }
	
	public Long getEndTime() { return this.endTime; }
	
    @Override
    public void callBack(CallBackArguments arguments) {
        try {
        	String successHistoryID = UniqueIdGenerator.getInstance().getNextId();
        	// Stored in the arguments so CorrAuditHistoryResolvedCallBack can record the same
        	// history ID.
        	arguments.put("successHistoryID", successHistoryID);
        	CorrNosqlIndexHandler.indexCorrelationSuccessEntry(ruleId, successHistoryID, startTime, endTime, rules);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public boolean isEverythingIndexed() {
		return this.remainingCount <= 0;
	}
}
