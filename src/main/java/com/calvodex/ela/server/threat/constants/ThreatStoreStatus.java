package com.calvodex.ela.server.threat.constants;

/**
 * Each value reports an outcome of choosing between MapDB and JVM threat storage.
 */
public enum ThreatStoreStatus {
	/*
	 * Switching from MapDB to JVM storage is recommended */
	RECOMMEND_SWITCHING_TO_JVM,
	/*
	 * Storage was downgraded to MapDB */
    DOWNGRADED_TO_MAPDB;

}
