/*
 * Declares a single method that fills a ResponseBuilder with home page details for a locale and
 * request, returning an int.
 */
package com.calvodex.itsf.common.settings;

import com.calvodex.ads.fw.common.response.ResponseBuilder;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public interface SettingsManager {

	public int getHomePageDetails(final ResponseBuilder response, final Locale locale, final HttpServletRequest request)
			throws Exception;

}
