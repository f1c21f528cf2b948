/*
 * Integer codes used by correlation criteria: string comparators (0 to 4), AND/OR joiners (0 and
 * 1), the IS_MALICIOUS group (7 to 10) and the linked operators (101 to 104). Groups reuse the
 * same values, so a code means something only within its group.
 */
package com.calvodex.ela.server.correlation.core.constants;

public final class CriteriaConstants {

	public static final int EQUAL	= 0;
	public static final int NOTEQUAL =1;
	public static final int CONTAINS = 2;
	public static final int STARTSWITH =3;
	public static final int ENDSWITH = 4;
	
	public static final int AND = 0;
	public static final int OR = 1;
	
	public static final int IS_MALICIOUS = 7;
	public static final int IS_VULNERABLE =8;
	public static final int VULNERABLE_TO =9;
	public static final int MISCONFIGURED_FOR =10;
	
	/**
	 * IS_CONSTANT (102) and LINKED_NOT_EQUAL (103) hold the same numbers as
	 * UniqueFieldChain.UNIQUE and NOT_UNIQUE.
	 */
	public static final int LINKED_EQUAL = 101;
	public static final int IS_CONSTANT	= 102;
	public static final int LINKED_NOT_EQUAL = 103;
	public static final int IS_NOT_CONSTANT  = 104;
	
	
}
