/*
 * Names the three places a MySQL log can be read from, each tied to a fixed integer code.
 */
package com.calvodex.ela.server.application.mysqlserver.constants;

/**
 * Enum for MySQL log sources
 */
public enum MySQLLogSource {
	FILE(0), TABLE(1), SYSTEMLOG(2);
	private int value;
	private MySQLLogSource(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

}
