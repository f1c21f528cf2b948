/*
 * Collects resolved log documents for each correlation action and then queues a rule-alert
 * notification. The constructor counts the expected documents across all actions. Each
 * setResolvedValues call stamps a document with ACTNDATE and ACTNTIME, files it under its action
 * and lowers the count until isEverythingIndexed reports zero. callBack then packs the rule, the
 * time range, the history ID and the collected documents into a log for NotificationHandler.
 */
package com.calvodex.ela.server.correlation.callback;

import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.sa.server.nf.NotificationHandler;
import com.calvodex.ela.server.common.callback.DocIdsResolvedCallBack;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.itsf.common.callback.CallBackArguments;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CorrAuditHistoryResolvedCallBack implements DocIdsResolvedCallBack {
	
	private Long ruleId, startTime, endTime, notifId;
	private HashMap<Long, LinkedHashMap<String, Object>> docIds = new HashMap<>();
	private long remainingCount = 0;
	
	/**
	 * The given map is stored by reference and filled in place. remainingCount starts as the total
	 * number of document IDs over all actions, so an empty map counts as fully resolved at once.
	 */
	public CorrAuditHistoryResolvedCallBack(Long ruleId, Long notifId, Long startTime, Long endTime, HashMap<Long, LinkedHashMap<String, Object>> actionIdsTodocIds) {
		this.ruleId= ruleId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.notifId = notifId;
		this.docIds = actionIdsTodocIds;
		docIds.entrySet().forEach(entry -> {
			remainingCount+=entry.getValue().size();
		});
	}

	@Override
	public void setResolvedValues(Long actionId, String indexName, String docId, Object resolvedValues) {
		if (resolvedValues != null) {
			// TIME must hold epoch milliseconds. The date and time strings use the configured
			// display patterns.
			long time = Long.parseLong(((Map) resolvedValues).get("TIME").toString());
			Date date = new Date(time);
			JSONObject dateAndTimeFormat = DateFormatUtil.getDateAndTimeFormats();
			try {
				SimpleDateFormat timeFormat = new SimpleDateFormat((String) dateAndTimeFormat.get("time"));
				SimpleDateFormat dateFormat = new SimpleDateFormat((String) dateAndTimeFormat.get("date"));
				((Map) resolvedValues).put("ACTNDATE", dateFormat.format(date));
				((Map) resolvedValues).put("ACTNTIME", timeFormat.format(date));
				// The resolved map is stored under its docId. If docId is already a key, the
				// LinkedHashMap keeps its original position.
				docIds.get(actionId).put(docId, (Map) resolvedValues);
				remainingCount -= 1;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public Map<Long, LinkedHashMap<String, Object>> getDocDetails() {
		return docIds;
	}
	
	public Long getRuleId() { return this.ruleId; }
	
	public Long getStartTime() { return this.startTime; }
	
	public Long getEndTime() { return this.endTime; }
	
	public Long getNotifId() { return this.notifId; }

    @Override
    public void callBack(CallBackArguments arguments) {
        try {
        	// Hashtable rejects null values, so a null rule name or history ID makes put throw.
        	// The catch below then skips the notification.
        	Hashtable<Object, Object> log = new Hashtable<>();
        	SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
        	ProductBundle instance = ProductBundle.getInstance();
        	String commonMessage = instance.getString("ela.correlation.notif.alert.description");
        	String ruleName = CorrelationUtil.getRuleName(ruleId);
        	log.put("DISPLAY_NAME", "-");
        	log.put("SOURCE", instance.getString("Correlation.Title"));
        	log.put("MESSAGE", MessageFormat.format(commonMessage, ruleName));
        	log.put("NOTIFID", notifId.toString());
        	log.put("RULE_ID", ruleId);
        	log.put("RULE_NAME", ruleName);
        	log.put("START_TIME", dateFormat.format(new Date(this.startTime)));
        	log.put("TRIGGERED_TIME", dateFormat.format(new Date(this.endTime)));
        	log.put("TIME", endTime);
        	// successHistoryID is put into the arguments by
        	// CorrelationSuccessHistoryResolvedCallBack.callBack.
        	log.put("HISTORY_ID", arguments.get("successHistoryID"));
        	log.put("FIELD_VALUES", this.docIds);
            NotificationHandler.getInstance();
            NotificationHandler.addLogIntoQueue(log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * True only when the count of outstanding documents is exactly zero.
	 */
	@Override
	public boolean isEverythingIndexed() {
		return this.remainingCount == 0;
	}
}
