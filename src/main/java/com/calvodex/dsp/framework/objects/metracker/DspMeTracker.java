package com.calvodex.dsp.framework.objects.metracker;

import javax.servlet.http.HttpServletRequest;

public interface DspMeTracker
{
	/**
	 * Function to update the me tracker urls with the parameters of the given request
	 *
	 * @throws Exception
	 */
	void updateUrlsWithParams(HttpServletRequest request) throws Exception;
}
