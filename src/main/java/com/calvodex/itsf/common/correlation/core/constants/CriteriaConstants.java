/*
 * Defines integer codes for field comparators and for connectors between criteria.
 */
package com.calvodex.itsf.common.correlation.core.constants;

public final class CriteriaConstants {
	
	public static final int EQUAL  = 0;
	public static final int NOTEQUAL  = 1;
	public static final int CONTAINS  = 2;
	public static final int STARTSWITH  = 3;
	public static final int ENDSWITH  = 4;
	
	/**
	 * AND and OR reuse 0 and 1, the same values as EQUAL and NOTEQUAL, so context decides meaning.
	 */
	public static final int AND  = 0;
	public static final int OR  = 1;
	public static final int LINKED_EQUAL = 101;
	public static final int IS_CONSTANT = 102;
	public static final int LINKED_NOT_EQUAL = 103;
	public static final int IS_NOT_CONSTANT = 104;
	

}
