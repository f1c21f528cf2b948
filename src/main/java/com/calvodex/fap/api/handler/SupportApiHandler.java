/*
 * Answers support-page requests. One method reports the server directory, the build and version
 * numbers, whether premium support is in force and the licence country. The other returns a thread
 * dump of the running server. Both use the single instance from getInstance and reply through
 * JsonResponse with a JSON map.
 */
package com.calvodex.fap.api.handler;

import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.dsp.framework.utils.CreateThreadDump;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SupportApiHandler {
	private static Logger logger = Logger.getLogger(SupportApiHandler.class.getName());
	private static volatile SupportApiHandler instance = null;
	public static SupportApiHandler  getInstance() {
		if (instance == null) {
			synchronized(SupportApiHandler.class) {
				if (instance == null) {
					instance = new SupportApiHandler();
				}
			}
		}
		return instance;
	}
	/**
	 * Exceptions from the build and version lookups are not caught here and pass to the caller.
	 * Only the licence checks have their own catch.
	 */
	public void getSupportInfoParams(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		HashMap messageMap = new HashMap();
		// String.replace removes every occurrence of the literal "\bin", so a working directory
		// such as C:\App\bin is reported as C:\App.
		messageMap.put("serverDir",System.getProperty("user.dir").replace("\\bin", ""));
		messageMap.put("buildNumber",CommonUtil.getBuildNumber());
		messageMap.put("versionNumber",CommonUtil.getProductVersion());
		// Premium support is valid only until its expiry date
		boolean hasPremiumSupport = false;
		String country = "";
		try {
			String supportType = LicenseManager.getPropertyValue("SupportType", "Type");
			hasPremiumSupport = (supportType != null && supportType.equals("Premium"));
			String expiryDateStr = LicenseManager.getPropertyValue("SupportType", "Expiry");

			// A premium licence with no Expiry value stays premium. With an expiry date, the date
			// parses to midnight at the start of that day, so on the expiry day itself any later
			// time compares greater and the result becomes false.
			if (hasPremiumSupport && expiryDateStr != null) {
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date expiryDate = dateFormat.parse(expiryDateStr);
				hasPremiumSupport = expiryDate.compareTo(new Date()) >= 0;
			}
			country = LicenseManager.getPropertyValue("LicenseDetails", "country");
		}catch(Exception e) {
			// An exception leaves both values as they were last set. A Premium type whose expiry
			// fails to parse is therefore still reported as true, and the country stays empty.
			logger.log(Level.SEVERE," Exception while checking license contains premium support or not : "+e.toString());
		}
		messageMap.put("hasPremiumSupport", hasPremiumSupport);
		messageMap.put("country", country);
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(messageMap));
	}

	public void createThreadDump(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// CreateThreadDump is not wrapped in a try, so a failure while taking the dump goes to the
		// caller instead of into the JSON reply.
		HashMap messageMap = new HashMap();
		CreateThreadDump threadDump = new CreateThreadDump();
		messageMap.put("message",threadDump.getThreadDump());
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(messageMap));
	}

}
