/*
 * Holds the integer codes and JSON property names shared by CriteriaRow, CriteriaGroup and
 * CriteriaHandler when they write and read criteria JSON. The integers are condition, logic (AND
 * 111, OR 100) and field-type codes. The strings are the keys those classes put and read.
 */
package com.calvodex.ela.server.adsreports.criteria;

public class CriteriaConstants {
 /**
	 * Condition constants for the criteria build using CriteriaJSON
	 */
	public static final int AND = 111;
	public static final int OR =100;
	
	public static final int EQUALS=1;
	public static final int NOT_EQUALS=2;
	public static final int STARTS=3;
	public static final int CONTAINS=4;
	public static final int BETWEEN=5;
	public static final int PARTIAL_EQUALS=6;
	public static final int PARTIAL_CONTAINS=7;
	public static final int NOT_STARTS=8;
	public static final int NOT_CONTAINS=9;
	public static final int NOT_BETWEEN=10;
	public static final int LESS_THAN=11;
	public static final int GREATER_THAN=12;
	public static final int MATCHES =13;
	public static final int NOT_MATCHES=14;
	public static final int ENDS=15;
	public static final int NOT_ENDS=16;
	
	// Type of fields such as number or string or select ..
	public static final int NUMBER=101;
	public static final int STRING=102;
	public static final int SELECT=103;
	/**
	 * Each getJSON writes these keys and each populate reads them, so renaming one stops JSON
	 * written with the old name from being read.
	 */
	public static final String CONDITION = "condi";
	public static final String FIELD = "key";
	public static final String VALUE = "value";
	public static final String LOGIC = "logic";
	public static final String ISARRAY = "isArr";
	public static final String GROUP = "crit";
	public static final String TYPE = "type";
	public static final String VALUE1 = "value1";
	public static final String VALUE2 = "value2";

}
