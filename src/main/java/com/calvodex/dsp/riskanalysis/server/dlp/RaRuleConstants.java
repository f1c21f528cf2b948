/*
 * Keys of the map returned for a rule's details; the Rule constructor reads the rule name, the
 * occurrence bounds and the pattern list through them. FinderMapKeys names the keys of a map
 * holding a pattern id list and an object.
 */
package com.calvodex.dsp.riskanalysis.server.dlp;

public class RaRuleConstants
{
	public static final String RULE_ID = "ruleId";
	public static final String RULE_NAME = "ruleName";
	public static final String OCCURENCE_FROM = "occurenceFrom";
 	public static final String OCCURENCE_TO = "occurenceTo";
	public static final String IS_ENABLED = "isEnabled";
	public static final String IS_CUSTOM = "isCustom";
	public static final String RULE_PATTERN_LIST = "rulePatternsList";
	public static final String PROXIMITY_SIZE = "proximitySize";
	
	public static class FinderMapKeys
	{
		public static final String PATTER_ID_LIST = "patternIdList";
		public static final String OBJECT = "object";
	}
}
