/*
 * Gives static entry points for reading alert details, further details, category-based counts,
 * threshold data and field settings. Each one passes its arguments unchanged to a single adapter
 * and returns that adapter's result or exception. The adapter is looked up once, when the class is
 * initialised, from the object factory under the key ALERT_ADAPTER_IMPL_CLASS. Every call in this
 * class then shares that adapter.
 */
package com.calvodex.itsf.common.alert.data.provider;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.alert.adapter.AlertAdapter;

import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertInformationDataRetriever
{
	private static final Logger LOGGER = Logger.getLogger(AlertInformationDataRetriever.class.getName());
	/**
	 * Set only by the static initialiser below and shared by every method here.
	 */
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

	public static JSONObject getAlert(String uniqueId, Long start, Long end, Locale locale, TimeZone timeZone, String dateFormat, HashMap<String, Object> additionalParams) throws Exception {
		return ALERT_ADAPTER.getAlert(uniqueId, start, end, locale, timeZone, dateFormat, additionalParams);
	}

	public static JSONObject getMoreDetails(JSONObject requestJsonObject, String uniqueId, Long incidentId, String log_obtained_from, Long start, Long end, Locale locale, TimeZone timeZone, String dateFormat, HashMap<String, Object> additionalParams) throws Exception {
		return ALERT_ADAPTER.getMoreDetails(requestJsonObject, uniqueId, incidentId, log_obtained_from, start, end, locale, timeZone, dateFormat, additionalParams);
	}

	public static JSONArray getCategoryBasedCount(String criteria, Long startTime, Long endTime, TimeZone timeZone, Long userId, HashMap<String, Object> additionalParams) throws Exception{
		return ALERT_ADAPTER.getCategoryBasedCount(criteria, startTime, endTime, timeZone, userId, additionalParams);
	}

	public static JSONObject getThresholdData(JSONObject requestJsonObject, Long userId, TimeZone timeZone, Locale locale, String dateFormat) throws Exception{
		return ALERT_ADAPTER.getThresholdData(requestJsonObject, userId, timeZone, locale, dateFormat);
	}

	public static Integer getMaxThresholdCount(){
		return ALERT_ADAPTER.getMaxThresholdCount();
	}

	public static String[] getAlertIgnoredFields(){
		return  ALERT_ADAPTER.getAlertIgnoredFields();
	}
}
