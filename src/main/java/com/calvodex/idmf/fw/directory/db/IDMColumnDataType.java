/*
 * Maps the integer codes of column data types to enum constants and back. The codes are grouped by
 * thousands: 1xxx, 2xxx, 3xxx, 4xxx, 5xxx and 6xxx. A lookup map is filled once when the class
 * loads. A separate set of valid codes is built lazily on the first validity check.
 */
package com.calvodex.idmf.fw.directory.db;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public enum IDMColumnDataType {

	BIGINT(1000),
	INTEGER(1001),
	DAYS_COUNT(1002),
	O365_DOMAIN_ID(1003),

	CHAR(2000),
	JSONArray(2301),
	JSONObject(2302),
	JSONArray_TO_STRING(2303),
	JSONObject_TO_STRING(2304),
	JSONArray_TO_COMMA_STRING(2305),

	BOOLEAN(3000),
	PWD_NEVER_EXPIRES(3001),
	STRONG_PWD_REQUIRED(3002),

	DATE_STRING_TO_MILLISECONDS(4000),
	GMT_DATE(4001),
	PWD_EXPIRY_DATE(4002),
	BLOB(4102),

	IS_DELETED_BY_ATTR(5001),
	IS_DELETED_BY_TIME(5002),

	AZURE_USER_UPN(6000),
	IS_AZURE_DOMAIN_VERIFIED(6001)
	
	;

	/**
	 * Filled by the static block below, so lookups by code never need to scan the enum values.
	 */
	private static final Map<Integer, IDMColumnDataType> LOOKUP = new HashMap<Integer,IDMColumnDataType>();

	static {
		for (IDMColumnDataType s : IDMColumnDataType.values()) 
		{
			LOOKUP.put(s.getColumnDataType(), s);
		}
	}

	int type;
	
	IDMColumnDataType(int columnDataType)
	{
		this.type  = columnDataType;
	}
	
	public static IDMColumnDataType getColumnDataType(int columnDataType)
	{
		// Returns null for a code that has no constant, such as 1999.
		return LOOKUP.get(columnDataType);
	}
	
	public static IDMColumnDataType getColumnDataType(Long columnDataType)
	{
		// intValue keeps only the low 32 bits, so 4294968296L resolves to BIGINT (1000). A null
		// Long throws NullPointerException.
		return LOOKUP.get(columnDataType.intValue());
	}
	
	public int getColumnDataType()
	{
		return type;
	}

	private static volatile HashSet<Integer> enums;

	public static boolean isValidEnum(String type)
	{
		// valueOf throws IllegalArgumentException for a name that is not a declared constant.
		return isValidEnum(IDMColumnDataType.valueOf(type).getColumnDataType());
	}

	public static boolean isValidEnum(Long type)
	{
		return isValidEnum(type.intValue());
	}

	public static boolean isValidEnum(int enumValue)
	{
		// Double-checked locking on the volatile field means the set is built once and other
		// threads see it only after it is filled.
		if(enums == null)
		{
			synchronized (IDMColumnDataType.class) 
			{
				if(enums == null)
				{
					enums = new HashSet<Integer>();
					IDMColumnDataType[] vals = IDMColumnDataType.values();
					for (IDMColumnDataType val : vals) 
					{
						enums.add(val.getColumnDataType());
					}
				}
			}
		}

		return enums.contains(enumValue);
	}
}
