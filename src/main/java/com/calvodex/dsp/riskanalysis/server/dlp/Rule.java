/*
 * Loads one rule's details once, in the constructor, and exposes them through getters. A rule
 * whose lookup finds nothing is flagged empty, and its other getters then return null, so check
 * isEmpty first.
 */
package com.calvodex.dsp.riskanalysis.server.dlp;

import com.calvodex.dsp.riskanalysis.RaParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class Rule
{
	private static Logger logger = Logger.getLogger(Rule.class.getName());

	// Default rule property
	private Long ruleId;
	private String ruleName;
	private Integer proximitySize;
	/**
	 * True only when the details lookup returned null or an empty map. If the lookup throws, the
	 * exception is printed and this stays false while the remaining fields stay null.
	 */
	private boolean isEmptyRule;
	private ArrayList<RuleCheckObject> rulePatternObjectList = null;
	private Integer violationOccurenceFrom;
	private Integer violationOccurenceTo;

	public Rule(Long ruleId)
	{
		// Delegates with a minimum confidence level of 0, which is passed unchanged to the details
		// lookup.
		this(ruleId, 0);
	}

	public Rule(Long ruleId, int minConfidenceLevel)
	{
		this.ruleId = ruleId;
		try
		{
			HashMap<Object, Object> ruleObj = RuleUtil.getRuleDetails(ruleId, minConfidenceLevel);
			if (ruleObj == null || ruleObj.isEmpty())
			{
				isEmptyRule = true;
			}
			else
			{
				this.ruleName = ruleObj.get(RaRuleConstants.RULE_NAME).toString();
				// The proximity size is taken from RaParams for every rule, not from the details
				// map.
				this.proximitySize = RaParams.getProximitySize();
				this.violationOccurenceFrom = (Integer) ruleObj.get(RaRuleConstants.OCCURENCE_FROM);
				this.violationOccurenceTo = (Integer) ruleObj.get(RaRuleConstants.OCCURENCE_TO);
				this.rulePatternObjectList = (ArrayList) ruleObj.get(RaRuleConstants.RULE_PATTERN_LIST);
				this.isEmptyRule = false;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public Integer getOccurencesFrom()
	{
		return this.violationOccurenceFrom;
	}

	public Integer getOccurencesTo()
	{
		return this.violationOccurenceTo;
	}

	public Long getId()
	{
		return this.ruleId;
	}

	public String getName()
	{
		return this.ruleName;
	}

	public ArrayList<RuleCheckObject> getRulePatternObjectList()
	{
		return this.rulePatternObjectList;
	}

	public Integer getProximitySize()
	{
		return this.proximitySize;
	}
	
	public boolean isExcludedFileType(String fileType)
	{
		return false;
	}

	public boolean isEmpty()
	{
		return this.isEmptyRule;
	}
}
