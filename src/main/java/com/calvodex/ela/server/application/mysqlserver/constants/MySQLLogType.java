/*
 * Identifies the two MySQL log kinds by integer code, and getLogType maps a code back to its
 * constant's name.
 */
package com.calvodex.ela.server.application.mysqlserver.constants;

/**
 * Enum for MySQL log type
 */
public enum MySQLLogType {

	ERROR_LOG(1), GENERAL_LOG(2);

	private int value;

	private MySQLLogType(int value) {
		this.value = value;
	}

	/**
	 * Any code other than 1 or 2 falls out of the switch and throws IllegalArgumentException.
	 */
	public static String getLogType(int value) {
		switch (value) {
			case 1:
				return "ERROR_LOG";
			case 2:
				return "GENERAL_LOG";
		}
		throw new IllegalArgumentException();
	}

	public int getValue() {
		return this.value;
	}

}
