package com.calvodex.itsf.common.settings.agentadministration.agentsync;

import java.util.UUID;

/**
 * This is a lazily created singleton. getInstance is synchronized, so concurrent first calls share
 * one instance.
 */
public class LCUUIDGenerator {
	private static LCUUIDGenerator instance = null;

	/**
	 * \param FORMAT  - UUID final form which is required
	 */
	protected static final String FORMAT = "%s-%s-%s-%d"; 
	
	private LCUUIDGenerator() { }

	/**
	 * \desc To get the UUID instance . If UUID is null the new instance will be created
	 */
	public static synchronized LCUUIDGenerator getInstance() {
		if (instance == null) {
			instance = new LCUUIDGenerator();
		}
		return instance;
	}
	/**
	 * \desc To generate the UUID
	 */
	public String get() {
		// The result looks like "ELA-COLLECTOR-<random UUID>-<nanoTime>". The UUID has its own
		// hyphens, so splitting on '-' gives more than four parts.
		return String.format(FORMAT,"ELA","COLLECTOR",UUID.randomUUID(),System.nanoTime());
	}
	/**
	 * \desc To generate a public key
	 */
	public String getPublicKey() {
		return String.format(FORMAT,"KEY","COLLECTOR",UUID.randomUUID(),System.nanoTime());
	}
	/**
	 * \desc To generate a zip password
	 */
	public String getZipPassword() {
		return String.format(FORMAT,"ZIP-PASSWORD","COLLECTOR",UUID.randomUUID(),System.nanoTime());
	}
}
