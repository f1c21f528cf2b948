package com.calvodex.itsf.common.correlation.core.callback;

import com.calvodex.itsf.common.correlation.core.data.ResponseContainer;

import java.util.Map;

/**
 * Receives the ID of the matched rule and its links once a correlation task ends; implementations
 * may throw any exception.
 */
public interface CorrelationCallBack {

	/**
	 * Call back after a correlation task is done.
	 * 
	 * @param ruleID
	 *            -- ID of rule that matches.
	 * @param links
	 *            -- Map containing input ID as key and the Object that matches the input policy as value for correlation.
	 */
	void callBack(Long ruleID, Map<Long, ResponseContainer> links) throws Exception;

}
