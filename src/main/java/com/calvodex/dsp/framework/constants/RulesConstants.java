/*
 * Collects the string keys for rule sets, conditions, variables and query tokens, and the numeric
 * codes for AND/OR links and report-input conditions, grouped by where they are used. Values are
 * matched as written, so changing one breaks any data or lookup that uses that literal.
 */
package com.calvodex.dsp.framework.constants;

public class RulesConstants {

	
	
	public class General {
		
		public static final String CONDITIONS = "CONDITIONS";
		public static final String DEFAULT_CONDITION = "DEFAULT_CONDITION";
		public static final String OBJECT_ID = "OBJECT_ID";
		
	}
	
	/**
	 * Keys here are lower camel case, and DEFAULT_CONDITIONS and DEFAULT_CONDITION_ID hold the
	 * spelling "Condtion", which any map keyed by them must use exactly.
	 */
	public class UI {
		
		public static final String VARIABLE_NAME = "variableName";
		public static final String VARIABLE_ID = "variableID";
		public static final String VARIABLE_DISPLAY_NAME = "variableDisplayName";
		public static final String DEFAULT_CONDITIONS = "defaultCondtions";
		public static final String DEFAULT_CONDITION_ID  = "defaultCondtionId";
		public static final String INPUT_TYPE = "inputType";
		public static final String DEFAULT_VALUES = "defaultValues";
		public static final String RULE_VARIABLE_LIST = "ruleVariableList";
		public static final String RULE_VARIABLES_DETAIL = "ruleVariablesDetail";
		public static final String DEFAULT_VARIABLE_LIST = "defaultVariableList";
		public static final String RULE_SET = "ruleSet";
		/**
		 * This value is "andOrConditions", while Rule.AND_OR_CONDITIONS is "andOrConditionList",
		 * so the two keys are not interchangeable.
		 */
		public static final String INTER_RULE_CONDITIONS = "andOrConditions";
		public static final String IS_MANDATORY_RULESET = "isMandatoryRuleSet";
		public static final String IS_MANDATORY_RULEFIELD = "isMandatoryRuleField";
		
	}
	
	/**
	 * INPUT_TYPE, VARIABLE_ID, DEFAULT_VALUES and both IS_MANDATORY keys hold the same strings as
	 * their UI counterparts.
	 */
	public class Rule {
		
		public static final String CONDITON_ID = "conditionId";
		public static final String VALUES = "values";
		public static final String INPUT_TYPE = "inputType";
		public static final String VARIABLE_ID = "variableID";
		public static final String DEFAULT_VALUES = "defaultValues";
		public static final String CONDITIONS = "conditions";
		public static final String INTER_RULE_CONDITION = "interRuleCondition";
		public static final String AND_OR_CONDITIONS = "andOrConditionList";
		public static final String PRIORITY = "priority";
		public static final String IS_MANDATORY_RULESET = "isMandatoryRuleSet";
		public static final String IS_MANDATORY_RULEFIELD= "isMandatoryRuleField";
	}
	
	/**
	 * The three tokens use the $(name) form. Code that replaces them must search for these exact
	 * strings, including "condtionName".
	 */
	public class Query {
		
		public static final String CONDITION_NAME="$(condtionName)";
		public static final String CONDITION_VALUE="$(conditionValue)";
		public static final String CONDITION_VALUE_2="$(conditionValue2)";
		
		public static final String LOGICAL_OPERATOR_ID="logicalOperatorID";
	}
	
	/**
	 * Unlike the UI and Rule keys, these values are upper case.
	 */
	public class InputWithDropdown {
		public static final String INPUT = "INPUT";
		public static final String DROPDOWNVALUE = "DROPDOWNVALUE";
		public static final String INPUT_TYPE = "INPUT_TYPE";
		public static final String OBJECT_VALUE = "OBJECT_VALUE";
		public static final String OBJECT_ID = "OBJECT_ID";
		public static final String VALUE = "VALUE";
		public static final String PERIOD = "PERIOD";
	}
	
	/**
	 * OBJECT_ID and OBJECT_NAME match General.OBJECT_ID and the literal keys in
	 * RegistryErrorStatus.getFilterMap, so maps built by either can be read with these constants.
	 */
	public class Condition {
		public static final String OBJECT_ID = "OBJECT_ID";
		public static final String OBJECT_NAME = "OBJECT_NAME";
		public static final String IS_INVERSE = "IS_INVERSE";
		public static final String VARIABLE_CONDITION_ID = "VARIABLE_CONDITION_ID";
	}
	
	public class Variable {
		public static final String OBJECT_ID = "OBJECT_ID";
		public static final String OBJECT_NAME = "OBJECT_NAME";
		/**
		 * The value is "RULE_VARIABLE_NAME", not the constant's name.
		 */
		public static final String AGENT_VARIABLE_NAME = "RULE_VARIABLE_NAME";
	}
	
	/**
	 * Most values are lower camel case, but FILE_COPY_RULE is "FileCopyRule" with a capital F.
	 */
	public class RuleValueType{
		public static final String COMPUTER_OBJECT = "computerObject";
		public static final String ACTION_LIST = "actionsList";
		public static final String SHARE_LIST = "sharesList";
		public static final String FILE_TYPE_OBJECT = "fileTypeObject";
		public static final String FILE_NAME_OBJECT = "fileNameObject";
		public static final String USER_OBJECT = "userObject";
		public static final String GROUP_OBJECT = "groupObject";
		public static final String OU_OBJECT = "oUObject";
		public static final String SERVER_NAME = "serverName";
		public static final String FILE_CATEGORY = "fileCategoriesList";
		public static final String RA_POLICY = "raPolicy";
		public static final String RA_RULE = "raRule";
		public static final String FILE_COPY_RULE = "FileCopyRule";
		public static final String DROPDOWN_CHECKBOX_LIST = "dropDownCheckboxList";
	}
	
	public class Agent{
		public static final String VALUE = "value";
		public static final String CONDITION = "condition";
		public static final String RULE = "rule";
	}

	/**
	 * Codes for how a rule joins the next one: 0 for no link, 1 for OR and 2 for AND.
	 */
	public class InterRuleCondition {
		public static final int NOT_APPLICABLE = 0;
		public static final int OR = 1;
		public static final int AND = 2;
	}
	/**
	 * Fixed condition ids 18, 19 and 20, held as primitive longs so they compare with ==.
	 */
	public class ReportInputConditionMapping{
		public static final long TIMEPERIOD_BETWEEN = 18L;
		public static final long IN_CONTAINS_JSON = 19L;
		public static final long NOT_IN_CONTAINS_JSON = 20L;
	}

}
