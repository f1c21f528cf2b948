/*
 * Gives static access to alert profile setup data: default notification settings, report
 * categories and groups, log types, compliance policies and alert fields. Each call delegates to
 * one adapter, which is looked up from the object factory when the class is initialised.
 * getAlertAdapter hands out that same adapter to callers that need methods not wrapped here.
 */
package com.calvodex.itsf.common.alert.data.provider;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.alert.adapter.AlertAdapter;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertProfileDataRetriever {

	private static final Logger LOGGER = Logger.getLogger(AlertProfileDataRetriever.class.getName());
	private static final AlertAdapter ALERT_ADAPTER;

	static{
		AlertAdapter alertAdapter = null;

		try{
			alertAdapter = (AlertAdapter) ObjectFactory.getInstance().getImpl("ALERT_ADAPTER_IMPL_CLASS");
		}
		catch(Exception e){
			LOGGER.log(Level.INFO, "Exception while getting alert adapter : ", e);
		}

		finally{
			ALERT_ADAPTER = alertAdapter;
		}
	}

	public static AlertAdapter getAlertAdapter(){
		return ALERT_ADAPTER;
	}

	public static JSONObject getDefaultNotificationData(Locale locale) throws Exception{
		return ALERT_ADAPTER.getDefaultNotificationData(locale);
	}

	public static JSONArray getPredefinedReportCategories(Locale locale) throws Exception{
		return ALERT_ADAPTER.getPredefinedReportCategories(locale);
	}

	public static JSONArray getLogTypes(Locale locale) throws Exception{
		return ALERT_ADAPTER.getLogTypes(locale);
	}

	public static JSONArray getPredefinedReportGroups(Long reportCategoryId, Locale locale) throws Exception{
		return ALERT_ADAPTER.getPredefinedReportGroups(reportCategoryId, locale);
	}

	public static JSONArray getComplianceAlertPolicies(Locale locale) throws Exception{
		return ALERT_ADAPTER.getComplianceAlertPolicies(locale);
	}

	public static JSONArray getAllAlertFields(Locale locale) throws Exception{
		return ALERT_ADAPTER.getAllAlertFields(locale);
	}

	public static JSONArray getCategorisedAlertFields(Locale locale, Long categoryId) throws Exception{
		return ALERT_ADAPTER.getCategorisedAlertFields(locale, categoryId);
	}

	public static JSONArray getCustomFields(Locale locale) throws Exception{
		return ALERT_ADAPTER.getCustomFields(locale);
	}

	public static JSONArray getLogTypeList(Locale locale) throws Exception{
		return ALERT_ADAPTER.getLogTypeList(locale);
	}

}
