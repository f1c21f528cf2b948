/*
 * Holds per-scan state for one entity checked against a list of policies, and turns reported
 * matches into violation rows. Subclasses supply the content feed (updateContents, checkContent,
 * processLastSet) and the entity details, and Policy calls updateViolationEntry for each match.
 * Matches are counted per policyId_ruleId key and buffered until a rule's occurrence threshold is
 * reached. They are then written as JSON arrays to violationArray, which is handed to the
 * violations cacher once it grows past the configured limit. Incident ids and confidence tallies
 * are kept per current policy, so setCurrentPolicyId must be called before violations are stored.
 */
package com.calvodex.fap.common.server.dlp;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.dsp.riskanalysis.RaParams;
import com.calvodex.dsp.riskanalysis.component.eventprocess.RAViolationsEventProcessing;
import com.calvodex.dsp.riskanalysis.server.dlp.Rule;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

import org.apache.commons.lang3.time.StopWatch;
import org.json.JSONArray;

public abstract class PolicyBroker {
	private static Logger logger = Logger.getLogger("PolicyBroker");	
	Long size = 0L;
	String fileName;
	String sharePath;
	String serverName;
	StopWatch patternMatchWatch;
	StopWatch networkIOAndParsingWatch;
	/**
	 * Both maps are keyed by policyId + "_" + ruleId. Neither is created in this class, and
	 * storeViolatedText reads both, so they must be assigned before updateViolationEntry is
	 * called.
	 */
	HashMap<String,Integer> violationCount;
	HashMap<String,ViolationRecordsSet> violationMap;
	protected JSONArray violationArray = new JSONArray();
	ArrayList<Policy> policies;
	int dataSource;
	int maxCharCount = 2000;
	/**
	 * Maps each policy id to one incident id, generated lazily by getIncidentId.
	 */
	public HashMap<Long,Long> policyIncidentMapping  = new HashMap<Long,Long>();
	Long currentTime = null;
	Long currentPolicyId = null;
	/**
	 * Per policy id, the counts of high, medium and low confidence violations at indexes 0, 1 and
	 * 2.
	 */
	protected HashMap<Long,int[]> policyConfidenceMapping = new HashMap<Long,int[]>();
	Object lock = new Object();
	Timestamp executionStartTime = null;
	
	
	public Long getSize() {
		return size;
	}

	/**
	 * Non-positive lengths are ignored, so the previous size is kept.
	 */
	public void setSize(Long length) {
		if(length>0){
			size = length;
		}
	}

	public abstract String getFileOwner();

	public abstract void setFileOwner(String fileOwner);

	public String getFilename() {
		return fileName;
	}

	public String getSharePath() {
		return sharePath;
	}

	public String getServerName() {
		return serverName;
	}

	public abstract String getFileType();

	public int getDataSource() {
		return dataSource;
	}
	public abstract String getFullEntityName();
	public abstract Long getDomainId();
	public abstract void setDomainId(Long domainId);
	public abstract void setInstanceId(Long instanceId);
	public abstract Long getOnedriveId();
	public abstract void setOnedriveId(Long onedriveId);
	public abstract String getEntityId();
	public abstract void setEntityId(String entityId);

	/**
	 * The first call for a policy generates INCIDENT_ID through DataAccess.generateValues on a
	 * fresh RAIncidents row and caches it, so all violations of that policy in this broker share
	 * one incident.
	 */
	public Long getIncidentId() throws Exception{
		Long incidentId = null;
		if(policyIncidentMapping.containsKey(getCurrentPolicyId())){
			incidentId = policyIncidentMapping.get(getCurrentPolicyId());
		} else {
			Row incidentsRow = new Row("RAIncidents");
			DataAccess.generateValues(incidentsRow);	
			incidentId = (Long)incidentsRow.get("INCIDENT_ID");
			policyIncidentMapping.put(getCurrentPolicyId(),incidentId);
		}
		return incidentId;
	}

	/**
	 * Returns the live array stored for the current policy, so callers can increment its entries
	 * in place; it is created as all zeros on first use.
	 */
	public int[] getConfidenceDetails() throws Exception{
		int[] confidenceDetails = new int[3];
		if(policyConfidenceMapping.containsKey(getCurrentPolicyId())){
			confidenceDetails = policyConfidenceMapping.get(getCurrentPolicyId());
		} else {
			confidenceDetails[0] = 0;
			confidenceDetails[1] = 0;
			confidenceDetails[2] = 0;
			policyConfidenceMapping.put(getCurrentPolicyId(),confidenceDetails);
		}
		return confidenceDetails;
	}

	/**
	 * Seconds since the epoch, fixed at the first call, so every violation row of this broker
	 * carries the same time.
	 */
	public Long getCurrentTime() {
		if(currentTime == null){
			currentTime = System.currentTimeMillis()/1000;
		}
		return currentTime;
	}


	/**
	 * Unboxes currentPolicyId, so it throws NullPointerException if called before
	 * setCurrentPolicyId.
	 */
	public long getCurrentPolicyId() {
		return currentPolicyId;
	}

	public void setCurrentPolicyId(long policyId) {
		this.currentPolicyId = policyId;
	}

	public void setPatternMatchWatch(StopWatch patternMatchWatch) {
		this.patternMatchWatch = patternMatchWatch;
	}

	public void setNetworkIOWatch(StopWatch watch) {
		this.networkIOAndParsingWatch = watch;
	}

	/**
	 * Uses resume, which a commons-lang StopWatch allows only when it is suspended, so the watch
	 * must have been started and suspended beforehand; a null watch is skipped.
	 */
	public void startWatch(StopWatch watch) {
		if(watch != null){
			watch.resume();
		}
	}

	public void suspendWatch(StopWatch watch) {
		if(watch != null){
			watch.suspend();
		}
	}

	public abstract void updateContents(char[] buffer,int offset,int length) throws ExclusionSatisfiedException;
	public abstract void updateContents(String word)throws ExclusionSatisfiedException;
	public abstract void processLastSet() throws ExclusionSatisfiedException;

	/**
	 * Failures are printed rather than thrown, so one bad record does not stop the other rules.
	 */
	public synchronized void updateViolationEntry(Long policyId,Rule rule,String violationText, String displayTextFront, String displayTextBack,Integer confidenceLevel){//synchronized because rules are checked in a parallel stream
		try {
			storeViolatedText(policyId,rule,violationText,displayTextFront,displayTextBack,confidenceLevel);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Violations below the configured confidence level are dropped without being counted. Example
	 * with getOccurencesFrom 3: the first two matches are buffered in violationMap, the third
	 * flushes both buffered records to violationArray and then appends itself, and later matches
	 * are appended directly. Each row holds incident id, time, rule id, rule name, violation text,
	 * front text, confidence and back text, in that order.
	 */
	private void storeViolatedText(Long policyId,Rule rule,String violationText, String displayTextFront, String displayTextBack,Integer confidenceLevel) throws Exception {
		if(confidenceLevel < RaParams.getSelectConfidenceLevel() ){
			return ;
		}
		Integer count = violationCount.get(policyId+"_"+rule.getId());
		if(count == null){
			count = 1;
			violationCount.put(policyId+"_"+rule.getId(), count);
		}else{
			count+=1;
			violationCount.put(policyId+"_"+rule.getId(), count);
		}
		if(count < rule.getOccurencesFrom()){
			ViolationRecordsSet recordsSet = violationMap.get(policyId+"_"+rule.getId());
			if(recordsSet == null){
				recordsSet = new ViolationRecordsSet();
				violationMap.put(policyId+"_"+rule.getId(), recordsSet);
			}
			recordsSet.addViolationRecord(violationText, displayTextFront, displayTextBack, confidenceLevel);
		}else{
			// Only the call that reaches the threshold flushes the buffer; with a threshold of 1
			// or less nothing was buffered and recordsSet is null.
			if(count.equals(rule.getOccurencesFrom())){
				ViolationRecordsSet recordsSet = violationMap.get(policyId+"_"+rule.getId());
				if(recordsSet != null){
					ArrayList<ViolationRecordsSet.ViolationRecord> records = recordsSet.getRecords();
					for(ViolationRecordsSet.ViolationRecord violationRecord : records){
						JSONArray violationData = new JSONArray();
						violationData.put(getIncidentId());
						violationData.put(getCurrentTime());
						violationData.put(rule.getId());
						violationData.put(rule.getName());
						violationData.put(violationRecord.violationText);
						violationData.put(violationRecord.displayTextFront);
						violationData.put(violationRecord.confidenceLevel);
						violationData.put(violationRecord.displayTextBack);
						violationArray.put(violationData);
					}
					violationMap.remove(policyId+"_"+rule.getId());
				}
			}if(count>= rule.getOccurencesFrom() ){
				JSONArray violationData = new JSONArray();
				violationData.put(getIncidentId());
				violationData.put(getCurrentTime());
				violationData.put(rule.getId());
				violationData.put(rule.getName());
				violationData.put(violationText);
				violationData.put(displayTextFront);
				violationData.put(confidenceLevel);
				violationData.put(displayTextBack);
				violationArray.put(violationData);
			}
			// The size check runs only once the threshold has been reached; after the array is
			// handed off, a new one is started.
			if(violationArray.length() > RaParams.getViolationSizeLimitInJava()){
				RAViolationsEventProcessing.getInstance().getViolationCacher().addEvent(violationArray); 
				violationArray = new JSONArray();
			} 
		}

		// Every accepted violation is tallied by confidence band, including ones still buffered
		// below the threshold.
		if(confidenceLevel >=RAConstants.ConfidenceLevel.HIGH_START){
			getConfidenceDetails()[0]++;
		} else if(confidenceLevel >=RAConstants.ConfidenceLevel.MEDIUM_START){
			getConfidenceDetails()[1]++;
		} else {
			getConfidenceDetails()[2]++;
		}
	}

	/**
	 * Returns null for a policy and rule pair that has no stored violation yet.
	 */
	public Integer getViolatonCount(Long policyId,Long ruleId) {
		return violationCount.get(policyId+"_"+ruleId);
	}

	public ArrayList<Policy> getPolicies() {
		return policies;
	}

	public abstract void checkContent(String content,int defaultCharCount,int defaultDataCount) throws ExclusionSatisfiedException;

	/**
	 * Records the wall-clock start time that getExecutionStartTime later returns.
	 */
	public void performExecutionStartActions(){
		executionStartTime = new Timestamp(new Date().getTime());
	}

	public Timestamp getExecutionStartTime() {
		return executionStartTime;
	}
	
	public abstract Timestamp getFirstTikaParseTime();
	
	public abstract Integer getDataSetCount();
	
}
