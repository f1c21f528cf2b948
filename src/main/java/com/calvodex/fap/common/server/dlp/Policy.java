/*
 * Evaluates text against a policy made of pattern rules loaded from the database. The constructor
 * reads the policy's include rules and its localized name. checkViolation runs every rule's
 * pattern objects over one block of text in parallel, and passes each match, with its surrounding
 * context, to the PolicyBroker, which counts and stores it. checkPolicy drives several policies
 * over the same text and tells the broker which policy is current before each one. getFileDetails
 * is a separate helper that splits a backslash path into file, share, type and server parts.
 */
package com.calvodex.fap.common.server.dlp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.riskanalysis.RaParams;
import com.calvodex.dsp.riskanalysis.pattern.CustomMatcher;
import com.calvodex.dsp.riskanalysis.pattern.Finder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;
import com.calvodex.dsp.riskanalysis.server.dlp.Rule;
import com.calvodex.dsp.riskanalysis.server.dlp.RuleCheckObject;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

public class Policy {

	private Long policyId;
	private String policyName;
	private ArrayList<Rule> rules;
	/**
	 * Rules keyed by rule id; checkandUpdateViolation uses it to find the Rule for a matched
	 * pattern object.
	 */
	private HashMap<Long,Rule> ruleObj;
	/**
	 * Pattern objects of all rules, flattened in rule order.
	 */
	private ArrayList<RuleCheckObject> rulePatternObject;
	public static final String POLICY_TABLE_NAME = "RAPolicies";


	
	/**
	 * Loads only rules mapped with IS_INCLUDE_RULE true, then fills ruleObj and rulePatternObject
	 * from them. A missing RAPolicies row gives an empty name; a database error while reading the
	 * name is printed and leaves policyName null.
	 */
	public Policy(Long policyId) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		this.policyId = policyId;
		rules = getRulesListFromDB(policyId);
		rulePatternObject = new ArrayList<RuleCheckObject>();
		ruleObj = new HashMap<Long,Rule>();
		for(Rule rule : rules){
			ruleObj.put(rule.getId(), rule);
			rulePatternObject.addAll(rule.getRulePatternObjectList());
		}
		try {
			DataObject policyDO = CommonUtil.getPersistence().get(POLICY_TABLE_NAME, new Criteria(Column.getColumn(POLICY_TABLE_NAME, "POLICY_ID"), policyId, 0));
			if(!policyDO.isEmpty()){
				Row policyRow = policyDO.getFirstRow(POLICY_TABLE_NAME);
				// POLICY_NAME is used as a resource-bundle key, so the stored value is translated
				// before it is kept.
				policyName = rb.getString((String)policyRow.get("POLICY_NAME"));
			}else{
				policyName = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Long getId() {
		return policyId;
	}

	public String getName() {
		return policyName;
	}

	public ArrayList<Rule> getRules() {
		return rules;
	}
	
	/**
	 * Each rule yields 1 if any of its pattern objects reported a violation, and the policy is
	 * violated when at least one rule yields 1. Every pattern object of a rule is run even after a
	 * hit, so each match reaches the broker. The stream lambda cannot throw the checked
	 * ExclusionSatisfiedException, so the first one is parked in thrownException and rethrown once
	 * the stream has finished; later complete calls have no effect, and other rules keep running
	 * meanwhile.
	 */
	public boolean checkViolation(PolicyBroker policyBrokerObject, String text) throws ExclusionSatisfiedException {
		boolean isViolated = false;

		final CompletableFuture<ExclusionSatisfiedException> thrownException = new CompletableFuture<>();
		long isViolatedResult = 
				rules
				.parallelStream().parallel()
				.map(includeRule -> {
					try {
						// Optional per-rule pause in milliseconds to throttle scanning; an
						// interrupt is printed and the rule is still checked.
						if(RaParams.getFileScanThreadSleepTime() > 0){
							try {
								Thread.sleep(RaParams.getFileScanThreadSleepTime());
							} catch (InterruptedException e) {
								e.printStackTrace();
							}//milli seconds
						}
						int result = 0;
						for(RuleCheckObject obj: includeRule.getRulePatternObjectList()){
							if(checkandUpdateViolation(obj,policyBrokerObject,text)){
								result = 1;
							}
						}
						return result;
					} catch (ExclusionSatisfiedException e) {
						thrownException.complete(e);
						return 0;
					}
				})
				.filter(x -> x == 1)
				.count();
		// A parked exclusion takes precedence over any violations counted, so the caller sees the
		// exception rather than true.
		if(thrownException.isDone()){
			throw thrownException.getNow(null);
		}else{
			if(isViolatedResult > 0){
				isViolated = Boolean.TRUE;
			}
		}
		return isViolated;
	}

	public boolean checkFileTypeViolation(Properties fileProperties) {
		return false;
	}

	/**
	 * Checks every policy even after one is violated, and returns true if any was. The current
	 * policy id is set first so the broker's incident and confidence lookups are keyed to that
	 * policy; an ExclusionSatisfiedException from any policy ends the loop.
	 */
	public static boolean checkPolicy(ArrayList<Policy> policyList,PolicyBroker policyBrokerObject, String text) throws ExclusionSatisfiedException {
		boolean isViolated = false;
		for(Policy policy : policyList){
			policyBrokerObject.setCurrentPolicyId(policy.getId());
			if(policy.checkViolation(policyBrokerObject,text) == true){
				isViolated = true;
			}
		}
		return isViolated;
	}

	public boolean isExcludedFileType(String fileType) {
		return false;
	}

	/**
	 * Returns every rule id mapped to the policy, include and non-include alike; on a database
	 * error it returns the ids read so far.
	 */
	public static ArrayList<Long> getRulesIDsFromDB(Long policyId) {
		ArrayList<Long> rulesIdList = new ArrayList<Long>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("RAPolicyToRulesMapping", "POLICY_ID"), policyId, 0);
			DataObject sharesDO = CommonUtil.getPersistence().get("RAPolicyToRulesMapping", criteria);
			Iterator iter = sharesDO.getRows("RAPolicyToRulesMapping");
			while(iter.hasNext()) {
				Row eachRow = (Row)iter.next();
				Long ruleId = (Long)eachRow.get("RULE_ID");
				rulesIdList.add(ruleId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rulesIdList;
	}

	/**
	 * Unlike getRulesIDsFromDB, keeps only include rules, builds each Rule at the configured
	 * confidence level and drops rules whose isEmpty is true; on a database error the rules built
	 * so far are returned.
	 */
	public static ArrayList<Rule> getRulesListFromDB(Long policyId){
		ArrayList<Rule> rulesList = new ArrayList<Rule>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("RAPolicyToRulesMapping", "POLICY_ID"), policyId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("RAPolicyToRulesMapping", "IS_INCLUDE_RULE"), true, 0));
			DataObject sharesDO = CommonUtil.getPersistence().get("RAPolicyToRulesMapping", criteria);
			Iterator iter = sharesDO.getRows("RAPolicyToRulesMapping");
			while(iter.hasNext()) {
				Row eachRow = (Row)iter.next();
				Long ruleId = (Long)eachRow.get("RULE_ID");
				Rule rule = new Rule(ruleId,RaParams.getSelectConfidenceLevel());
				if(!(rule.isEmpty())){
					rulesList.add(rule);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rulesList;
	}

	/**
	 * Splits a backslash path: for \\srv\share\a.txt it gives fileName a.txt, sharePath
	 * \\srv\share\, fileType txt and serverName srv. Each part keeps its empty default if its own
	 * substring throws.
	 */
	public static HashMap<String,String> getFileDetails(String entityname){
		HashMap<String,String> resultMap = new HashMap<String,String>();
		resultMap.put("fileName","");
		resultMap.put("sharePath","");
		resultMap.put("fileType","");
		resultMap.put("serverName","");
		// With no backslash, idx is 0, so fileName is the whole string and sharePath is empty.
		Integer idx = entityname.lastIndexOf("\\")+1;
		try{
			String filename = entityname.substring(idx);
			resultMap.put("fileName",filename);
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			String sharePath= entityname.substring(0,idx);
			resultMap.put("sharePath",sharePath);
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			// With no dot, dotIdx is 0 and fileType is the whole string.
			Integer dotIdx = entityname.lastIndexOf(".")+1;
			String fileType= entityname.substring(dotIdx);
			resultMap.put("fileType",fileType);
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			// Without a leading double backslash, indexOf returns -1 and shareIdx becomes 1; if no
			// backslash follows, shareIdx2 is -1, substring throws and serverName stays empty.
			Integer shareIdx = entityname.indexOf("\\\\")+2;
			Integer shareIdx2 = entityname.indexOf("\\",shareIdx);
			String serverName= entityname.substring(shareIdx,shareIdx2);
			resultMap.put("serverName",serverName);
		}catch(Exception e){
			e.printStackTrace();
		}
		return resultMap;
	}
	
	/**
	 * Collects every match of the primary finder and returns postValidation's verdict; unlike
	 * checkandUpdateViolation, it reports nothing to the broker.
	 */
	public boolean checkViolation(RuleCheckObject obj,PolicyBroker policyBrokerObject, String text) {
		Finder finder = obj.getPrimaryFinder();
		char[] arr = text.toCharArray();
		CustomMatcher matcher = finder.getCustomMatcher(arr);
		ArrayList<ViolationResult> resultList =  new ArrayList<ViolationResult>();
		while (matcher.find()) {
			resultList.add(matcher.getViolationResult());
		}
		return obj.postValidation(resultList);
	}

	/**
	 * Reports to the broker every entry in resultList after postValidation has run on it, and
	 * returns true if there was at least one.
	 */
	public boolean checkandUpdateViolation(RuleCheckObject obj,PolicyBroker policyBrokerObject, String text) throws ExclusionSatisfiedException {
		boolean isViolated = false;
		Finder finder = obj.getPrimaryFinder();
		char[] arr = text.toCharArray();
		ArrayList<ViolationResult> resultList =  new ArrayList<ViolationResult>();
		CustomMatcher matcher = finder.getCustomMatcher(arr);
		while (matcher.find()) {
			resultList.add(matcher.getViolationResult());
		}
		obj.postValidation(resultList);
		for(ViolationResult result : resultList){
			int startViolation = 0;
			int endViolation = 0;
			String violationText;
			// When violation text is skipped, startViolation and endViolation stay 0, so the
			// display context below is taken around index 0: front is "." and back is the first
			// five characters.
			if(RaParams.isSkipViolationTextEnabled()){
				violationText = "-";	
			}else{
				startViolation = result.getPatternStartIndex();
				endViolation = result.getPatternEndIndex();
				violationText = new String(arr,startViolation,endViolation - startViolation);
				// Stored violation text is capped at 200 characters.
				if(violationText.length() > 200){
					violationText = violationText.substring(0, 200);
				}
			}
			String displayTextFront;
			String displayTextBack;
			if(RaParams.isSkipDisplayTextEnabled()){
				displayTextFront = "-";
				displayTextBack = "-";
			}else{
				// Context is up to five characters on each side, clamped to the text. Example: a
				// 20-character text with a match at 2..6 gives startDisplay 0, so front is
				// arr[0..2); endDisplay is 11, so back is arr[6..11). An empty side becomes ".".
				int startDisplay = 0;
				int endDisplay = 0;
				startDisplay = startViolation - 5;
				endDisplay = endViolation + 5; 
				if(startDisplay < 0){
					startDisplay = 0;
				}
				if(startViolation - startDisplay >0){
					displayTextFront = new String(arr,startDisplay,startViolation - startDisplay);
				}else{
					displayTextFront = ".";
				}
				if(endDisplay > arr.length ){
					endDisplay = arr.length;
				}
				if(endDisplay - endViolation > 0){
					displayTextBack = new String(arr,endViolation,endDisplay - endViolation);
				}else{
					displayTextBack = ".";
				}
			}
			// The Rule is taken from ruleObj by obj.getId(). This call runs on parallel stream
			// threads, which is why updateViolationEntry is synchronized.
			policyBrokerObject.updateViolationEntry(policyId, ruleObj.get(obj.getId()),violationText,displayTextFront,displayTextBack,result.getConfidenceLevel());
			isViolated = true;
		}
		return isViolated;
	}

}
