/*
 * Returns the product and agent version strings and build numbers. Each value is read once from
 * CommonUtil when the class is initialized and returned unchanged afterwards.
 */
package com.calvodex.dsp.framework;

import com.calvodex.dsp.framework.utils.CommonUtil;

public class ProductVersion {

	public static String getLatestProductVersion() {
			return LATEST_PRODUCT_VERSION;
	}

	public static String getLatestProductBuildNumber() {
			return LATEST_PRODUCT_BUILD_NUMBER;
	}
	
	public static String getLatestAgentVersion() {
		return LATEST_AGENT_VERSION;
	}

	public static String getLatestAgentBuildNumber() {
			return LATEST_AGENT_BUILD_NUMBER;
	}
	
	/**
	 * Static initializers run when the class is loaded, before any getter can execute, so
	 * declaring these below the getters has no effect on what they return.
	 */
	private static final String LATEST_PRODUCT_VERSION = CommonUtil.getProductVersion();
	private static final String LATEST_PRODUCT_BUILD_NUMBER = CommonUtil.getBuildNumber();
	private static final String LATEST_AGENT_VERSION = CommonUtil.getAgentVerstion();
	private static final String LATEST_AGENT_BUILD_NUMBER = CommonUtil.getAgentBuildNumber();	  
	
}
