/*
 * Maps numeric operator codes to operators and renders one condition as Java source text over
 * arg[index], the array of field values that the generated filter method fills. String forms place
 * the value in quotes inside an equalsIgnoreCase, startsWith, contains or endsWith call. Number
 * forms wrap both sides in Long.parseLong, so parsing happens only when the generated code runs.
 * Every renderer returns null for an operator it does not handle or when building the text throws.
 */
package com.calvodex.ela.server.common.log.filter.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum CriteriaOperator {
	                                         
	/**
	 * Codes 6 and 7 are not used. The filter data identifies operators by these numbers, not by
	 * their ordinals.
	 */
	EQUALS(1),
	NOT_EQUALS(2),
	STARTS_WITH(3),
	CONTAINS(4),
	BETWEEN(5),
	NOT_STARTS(8),
	NOT_CONTAINS(9),
	NOT_BETWEEN(10),
	LESS_THAN(11),
	GREATER_THAN(12),
	MATCHES(13),
	NOT_MATCHES(14),
	ENDS_WITH(15),
	NOT_ENDS(16); 
	
	private Integer operator = null;
		
	CriteriaOperator(Integer operator) {
		this.operator = operator;
	}
	
	public Integer getOperator() {
		return this.operator;
	}
	
	/**
	 * Filled in the static block, which runs after all constants exist, so the map holds every
	 * code.
	 */
	private static final Map<Integer, CriteriaOperator> OPERATOR_MAP = new HashMap<Integer, CriteriaOperator>();
	
	static {
		for (CriteriaOperator operatorVal : CriteriaOperator.values()) {
			OPERATOR_MAP.put(operatorVal.operator, operatorVal);
		}
	}
	
	/**
	 * Overloads Enum.valueOf(String) by taking a numeric code instead. An unknown code such as 6
	 * returns null; CriteriaGenerator then fails on the next method call and yields null.
	 */
	public static CriteriaOperator valueOf(Integer operator) {
		return OPERATOR_MAP.get(operator);
	}
	
	public String generateCondition(int argumentIndex, String criteriaValue)
	{
		try {
			switch(this) {
				case EQUALS:
					return "arg["+argumentIndex+"].equalsIgnoreCase(\""+criteriaValue+"\")";
	
				case NOT_EQUALS:
					return "!arg["+argumentIndex+"].equalsIgnoreCase(\""+criteriaValue+"\")";
	
				case STARTS_WITH:
					return "arg["+argumentIndex+"].startsWith(\""+criteriaValue+"\")";
	
				case CONTAINS:
					return "arg["+argumentIndex+"].contains(\""+criteriaValue+"\")";
	
				case NOT_STARTS:
					return "!arg["+argumentIndex+"].startsWith(\""+criteriaValue+"\")";
	
				case NOT_CONTAINS:
					return "!arg["+argumentIndex+"].contains(\""+criteriaValue+"\")";
	
				case LESS_THAN:
					// LESS_THAN and GREATER_THAN compare numerically even on this string path.
					return "Long.parseLong(arg["+argumentIndex+"]) < Long.parseLong(\""+criteriaValue+"\")";
	
				case GREATER_THAN:
					return "Long.parseLong(arg["+argumentIndex+"]) > Long.parseLong(\""+criteriaValue+"\")";

				case ENDS_WITH:
					return "arg["+argumentIndex+"].endsWith(\""+criteriaValue+"\")";

				case NOT_ENDS:
					return "!arg["+argumentIndex+"].endsWith(\""+criteriaValue+"\")";

				default:
					return null;
			}
		} catch(Exception exception) {
			return null;
		}
		
	}

	public String generateNumberCondition(int argumentIndex, String criteriaValue) {
		try {
			switch(this) {
				case EQUALS:
					return "Long.parseLong(arg["+argumentIndex+"]) == Long.parseLong(\""+criteriaValue+"\")";

				case NOT_EQUALS:
					return "Long.parseLong(arg["+argumentIndex+"]) != Long.parseLong(\""+criteriaValue+"\")";

				case LESS_THAN:
					return "Long.parseLong(arg["+argumentIndex+"]) < Long.parseLong(\""+criteriaValue+"\")";

				case GREATER_THAN:
					return "Long.parseLong(arg["+argumentIndex+"]) > Long.parseLong(\""+criteriaValue+"\")";

				default:
					return null;
			}
		} catch(Exception exception) {
			return null;
		}

	}

	public String generateNumberCondition(int argumentIndex, String criteriaValue1, String criteriaValue2) {
		try {
			switch(this) {
				case BETWEEN:
					// Both bounds are inclusive: with bounds 10 and 20, the values 10 and 20 pass
					// BETWEEN and fail NOT_BETWEEN.
					return "Long.parseLong(\""+criteriaValue1+"\") <= Long.parseLong(arg["+argumentIndex+"]) && " +
                            "Long.parseLong(arg["+argumentIndex+"]) <= Long.parseLong(\""+criteriaValue2+"\")";

				case NOT_BETWEEN:
					return "!(Long.parseLong(\""+criteriaValue1+"\") <= Long.parseLong(arg["+argumentIndex+"]) && " +
							"Long.parseLong(arg["+argumentIndex+"]) <= Long.parseLong(\""+criteriaValue2+"\"))";
				default:
					return null;
			}
		} catch(Exception exception) {
			return null;
		}

	}

	/**
	 * Example: EQUALS at index 2 with [x, y] gives (arg[2].equalsIgnoreCase("x") ||
	 * arg[2].equalsIgnoreCase("y")). NOT_EQUALS gives the same text with a leading !, so it passes
	 * only when no value matches. An empty list makes get(0) throw, so the result is null.
	 */
	public String generateCondition(int argumentIndex, List<String> criteriaList)
	{
		try {
			switch(this) {
				case EQUALS:
					String result = "(arg["+argumentIndex+"].equalsIgnoreCase(\"" + criteriaList.get(0) + "\")";
					for(int index = 1; index < criteriaList.size(); index++) {
						result += " || arg["+argumentIndex+"].equalsIgnoreCase(\"" + criteriaList.get(index) + "\")";
					}
					result += ")";
					return result;

				case NOT_EQUALS:
					String nResult = "!(arg["+argumentIndex+"].equalsIgnoreCase(\"" + criteriaList.get(0) + "\")";
					for(int index = 1; index < criteriaList.size(); index++) {
						nResult += " || arg["+argumentIndex+"].equalsIgnoreCase(\"" + criteriaList.get(index) + "\")";
					}
					nResult += ")";
					return nResult;
				default:
					return null;
			}
		} catch(Exception exception) {
			return null;
		}

	}
}
