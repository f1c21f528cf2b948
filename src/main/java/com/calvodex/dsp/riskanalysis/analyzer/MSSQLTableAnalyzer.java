/*
 * Scores a table against each policy held by the policy broker and saves one incident record for
 * each policy the table violates. processTableEntity reads per-rule violation counts from the
 * broker and sums the counts that fall within each rule's occurrence range. It turns that sum into
 * a risk score through the policy analyzer and the inherited violation scorer, then saves the
 * record through inherited helpers, timing each phase on inherited watches.
 */
package com.calvodex.dsp.riskanalysis.analyzer;

import com.calvodex.dsp.riskanalysis.analyzer.policy.RAPolicyAnalyzer;
import com.calvodex.dsp.riskanalysis.server.dlp.Rule;
import com.calvodex.fap.common.server.dlp.Policy;
import com.calvodex.fap.common.server.dlp.PolicyBroker;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MSSQLTableAnalyzer extends RAEntityAnalyzer {
	private static Logger logger = Logger.getLogger(MSSQLTableAnalyzer.class.getName());
	public MSSQLTableAnalyzer(PolicyBroker policyBrokerObject,
			HashMap<Long, HashMap<String, Long>> policyViolationStats) {
		super(policyBrokerObject, policyViolationStats);
		this.entityType = "-";
	}

	@Override
	public void alertResponse(Long incidentId, Policy policy) throws Exception {

	}

	@Override
	public void getEntityProperties() throws Exception {
	}

	@Override
	protected JSONObject getPermissionRiskScore() throws JSONException {
		return null;
	}

	@Override
	protected Integer getOwnershipRiskScore() {
		return 0;
	}

	public Integer processTableEntity() {
		try {
			boolean isViolated = false;
			boolean isIncidentRaisedForFile = false;
			boolean isRiskyTable = false;
			for (Policy policy : policyBrokerObject.getPolicies()) {
				// The broker is pointed at this policy before its violation counts, incident id
				// and confidence details are read.
				policyBrokerObject.setCurrentPolicyId(policy.getId());
				Integer noOfOccurrences = 0; 
				JSONObject ruleDetails = new JSONObject();
				for (Rule rule : policy.getRules()) {
					// a rule counts only when its violation count lies within its occurrence range (-1 = no upper bound)
					Integer size = policyBrokerObject.getViolatonCount(policy.getId(), rule.getId());
						if(size != null && size >= rule.getOccurencesFrom()&& (rule.getOccurencesTo() == -1 || size <= rule.getOccurencesTo())){
						// Example: with a range of 2 to 5, a count of 3 is added and a count of 7
						// is skipped; with an upper bound of -1, the 7 would be added.
						noOfOccurrences += size;
						ruleDetails.put(rule.getId().toString(), size);
					}
				}
				if (noOfOccurrences > 0) {
					isViolated = true;
					// noOfViolations is an inherited field, so it accumulates across policies, and
					// its final value is the method's result.
					noOfViolations += noOfOccurrences;
					startWatch(entityAnalysisWatch);
					Integer policyScore = RAPolicyAnalyzer.getInstance(policy).getRiskScore(policy, policyBrokerObject);
					Integer violationScore = getViolationRiskScore(noOfOccurrences, policy);
					suspendWatch(entityAnalysisWatch);
					// Only the policy and violation components feed the score; the other three
					// components are passed as zero.
					RiskScore riskScoreObj = new RiskScore(policyScore, violationScore, 0, 0, 0);
					if (isRiskyTable == false && riskScoreObj.getRiskScore() > 70) {
						isRiskyTable = true;
					}
					
					try {
						Long incidentId=policyBrokerObject.getIncidentId();
						Long currentTime=policyBrokerObject.getCurrentTime();
						logger.log(Level.INFO,"table: "+policyBrokerObject.getFilename()+" noOfOccurrences: "+noOfOccurrences+" incident ID: "+incidentId);
						boolean isIncidentRaised=false;
						startWatch(dataStoreExecWatch);
						saveIncidentRecord(constructIncidentRecord(incidentId.toString(), policy, riskScoreObj, noOfOccurrences,
								currentTime, isIncidentRaised, ruleDetails, policyBrokerObject.getConfidenceDetails()));
						suspendWatch(dataStoreExecWatch);
					} catch (Exception e) {
						e.printStackTrace();
					}			
				}
			}
			startWatch(dataStoreExecWatch);
			suspendWatch(dataStoreExecWatch);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return noOfViolations;
	}

}
