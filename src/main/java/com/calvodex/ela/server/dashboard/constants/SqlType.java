/*
 * Pairs each query source with a numeric code from 1 to 4. getSqlType() returns a constant's code,
 * and getSqlType(int) turns a code back into its constant, throwing for unknown codes.
 */
package com.calvodex.ela.server.dashboard.constants;

public enum SqlType {
	
	DB(1),
	ES(2),
	ESWITHOUTREPORT(3),
	ESREPORTWITHAGGREGATION(4)
	
	;

	private int sqlType;

	private SqlType(int sqlType) {
		this.sqlType = sqlType;
	}

	/**
	 * 1 - query from db, 2 - query from ES
	 */
	public int getSqlType() {
		return this.sqlType;
	}
	
	public static SqlType getSqlType(int type) {
		for(SqlType sqlType : SqlType.class.getEnumConstants()) {
			if(sqlType.getSqlType()==type) {
				return sqlType;
			}
		}
		throw new IllegalArgumentException("Invalid sql type");
	}

}
