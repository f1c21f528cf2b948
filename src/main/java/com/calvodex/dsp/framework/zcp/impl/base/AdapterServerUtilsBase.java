/*
 * Base for server utilities that implementations fill in: port and protocol, key generation,
 * site-keyed properties, demo-mode checks and report id lookup.
 */
package com.calvodex.dsp.framework.zcp.impl.base;

import com.adventnet.persistence.DataAccessException;

import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class AdapterServerUtilsBase {
	private static final Logger LOGGER = Logger.getLogger(AdapterServerUtilsBase.class.getName());

	public abstract JSONObject getPortAndProtocol();
	public abstract String generateDSPKey();
	public abstract String regenerateDSPKey(String key);
	public abstract String generateEncApiKey(String siteId, String key);
	public abstract String getProperty(String siteid_key);
	public abstract String getProperty(String siteid_key, String propVal);
	public abstract Boolean isDemo();
	/**
	 * These two lookups can throw DataAccessException from the persistence layer, unlike the other
	 * methods here.
	 */
	public abstract String demoDataMapping(String value) throws DataAccessException;
	public abstract Long queryIdWithReportName(String reportName) throws DataAccessException;
}
