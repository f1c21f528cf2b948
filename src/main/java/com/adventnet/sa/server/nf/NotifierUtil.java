/*
 * Enforces daily limits on the number of mails and SMS messages sent. The counts live in static
 * atomic counters. init seeds them from system properties, and every update stores them through
 * ProductConfigurationManager under EC_dailyMailSent and EC_dailySMSSent. Each limit check first
 * calls checkAndResetValues, which zeroes both counts when the day of year changes, so callers
 * check the limit, send, then report the number sent. setNotifStatusToLog separately sorts
 * recipients into success and failure lists on a log object.
 */
package com.adventnet.sa.server.nf;

import com.calvodex.ela.server.settings.client.ProductConfigurationManager;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifierUtil {

	private static final Logger LOGGER = Logger.getLogger(NotifierUtil.class.getName());
	/**
	 * A value of -1, set by init when mailLimitStatus is disableComplete, means no mail limit; the
	 * SMS limit has no such value.
	 */
	public static int dailyMailLimit = 500;
	public static int dailySmsLimit = 50;
	private static AtomicInteger numMailsSentToday = new AtomicInteger(0);
	private static AtomicInteger numSmsSentToday = new AtomicInteger(0);
	/**
	 * Instance flags on the singleton; either limit check clears both when a new day starts.
	 */
	private boolean isSMSLimitNotificationSent = false;
	private boolean isMailLimitNotificationSent = false;
	/**
	 * Shared day marker that checkAndResetValues replaces when the day of year differs.
	 */
	public static Calendar currentDay = Calendar.getInstance();
	private static boolean isLoggerPrintedForMailLimitExceed = false;
	private static volatile NotifierUtil instance = null;

	/**
	 * Should run before the limit checks. Until it runs, the limits keep their defaults and the
	 * counters start at zero instead of the EC_dailyMailSent and EC_dailySMSSent values. A
	 * non-numeric property throws NumberFormatException.
	 */
	public static void init() {
		dailySmsLimit = Integer.parseInt(System.getProperty("EC_dailySMSLimit",
				"50"));
		if ("disableComplete".equalsIgnoreCase(System.getProperty(
				"mailLimitStatus", "disable"))) {
			dailyMailLimit = -1;
		} else {
			dailyMailLimit = Integer.parseInt(System.getProperty(
					"EC_dailyMailLimit", "500"));
		}
		numSmsSentToday.set(Integer.parseInt(System.getProperty(
				"EC_dailySMSSent", "0")));
		numMailsSentToday.set(Integer.parseInt(System.getProperty(
				"EC_dailyMailSent", "0")));
		LOGGER.log(Level.INFO, "Sms limit set to: {0}  mail limit  and set to {1}",
				new Object[]{dailySmsLimit, dailyMailLimit});
	}

	public boolean isDailyEmailLimitReached() {
		boolean returnValue = Boolean.FALSE;
		if (checkAndResetValues()) {
			setIsSMSLimitNotificationSent(Boolean.FALSE);
			setIsMailLimitNotificationSent(Boolean.FALSE);
		}
		// With a limit of 500, a count of 499 passes and 500 reports the limit reached; a limit of
		// -1 skips the comparison.
		if (dailyMailLimit!=-1 && numMailsSentToday.get() >= dailyMailLimit) {
			LOGGER.fine("Daily Email Limit reached. ");
			returnValue = Boolean.TRUE;
		}
		return returnValue;
	}

	public boolean isDailySmsLimitReached() {
		// Both flags are reset here too, so whichever check first sees the new day clears the mail
		// and SMS flags together.
		if (checkAndResetValues()) {
			setIsSMSLimitNotificationSent(Boolean.FALSE);
			setIsMailLimitNotificationSent(Boolean.FALSE);
		}
		return (numSmsSentToday.get() >= dailySmsLimit) ? true : false;
	}

	public void setIsSMSLimitNotificationSent(boolean isSMSLimitNotificationSent) {
		this.isSMSLimitNotificationSent = isSMSLimitNotificationSent;
	}

	public boolean getIsSMSLimitNotificationSent() {
		return this.isSMSLimitNotificationSent;
	}

	public void setIsMailLimitNotificationSent(
			boolean isMailLimitNotificationSent) {
		this.isMailLimitNotificationSent = isMailLimitNotificationSent;
	}

	public boolean getIsMailLimitNotificationSent() {
		return this.isMailLimitNotificationSent;
	}

	/**
	 * Only the day-of-year field is compared. Only the first caller after a day change sees true,
	 * because currentDay is replaced right away. The zeroed counts are stored so the configuration
	 * values match.
	 */
	private static boolean checkAndResetValues() {
		boolean returnValue = Boolean.FALSE;
		Calendar today = Calendar.getInstance();
		if (today.get(Calendar.DAY_OF_YEAR) != currentDay
				.get(Calendar.DAY_OF_YEAR)) {
			LOGGER.log(Level.INFO, "Day changed. resetting mail/sms count and current day: {0}",
					today);
			currentDay = today;
			isLoggerPrintedForMailLimitExceed = false;
			numMailsSentToday.set(0);
			ProductConfigurationManager.setProductConfiguration("EC_dailyMailSent",
					Integer.toString(numMailsSentToday.get()));
			numSmsSentToday.set(0);
			ProductConfigurationManager.setProductConfiguration("EC_dailySMSSent",
					Integer.toString(numSmsSentToday.get()));
			returnValue = Boolean.TRUE;
		}
		return returnValue;
	}

	/**
	 * Adds the given number and stores the new total under EC_dailyMailSent, the same name init
	 * reads as a system property.
	 */
	public static void updateSentEmailCount(int mailsent) {
		numMailsSentToday.addAndGet(mailsent);
		ProductConfigurationManager.setProductConfiguration("EC_dailyMailSent",
				Integer.toString(numMailsSentToday.get()));
	}

	public static void updateSentSmsCount(int smssent) {
		numSmsSentToday.addAndGet(smssent);
		ProductConfigurationManager.setProductConfiguration("EC_dailySMSSent",
				Integer.toString(numSmsSentToday.get()));
	}

	/**
	 * @return the isLoggerPrintedForMailLimitExceed
	 */
	public static boolean isLoggerPrintedForMailLimitExceed() {
		return isLoggerPrintedForMailLimitExceed;
	}

	/**
	 * @param isLoggerPrintedForMailLimitExceed
	 *            the isLoggerPrintedForMailLimitExceed to set
	 */
	public static void setLoggerPrintedForMailLimitExceed(
			boolean isLoggerPrintedForMailLimitExceed) {
		NotifierUtil.isLoggerPrintedForMailLimitExceed = isLoggerPrintedForMailLimitExceed;
	}
	
	/**
	 * Sorts recipients into SUCCESS and FAILURE arrays and stores them as a JSON string under
	 * NOTIFICATION_STATUS in log. A STATUS_CODE of 0 counts as success, and so does a missing one,
	 * because optInt returns 0.
	 */
	public static void setNotifStatusToLog(String[] recipients, JSONObject statusJSON, JSONObject log) {
		JSONArray successArr = new JSONArray();
		JSONArray failureArr = new JSONArray();
		
		// An SMS_STATUS array carries one result per recipient; without it, the whole recipients
		// array is classed by the single top-level STATUS_CODE.
		JSONArray SMSStatus = statusJSON.optJSONArray("SMS_STATUS");
		if(SMSStatus != null) {
		for(int status = 0 ; status < SMSStatus.length(); status++){
			JSONObject statusMessage = SMSStatus.optJSONObject(status);
			String number = statusMessage.optString("RECIPIENT");
			if(statusMessage.optInt("STATUS_CODE")==0) {
				successArr.put(number);
			}
			else {
				failureArr.put(number);
			}
		}
		}
		else {
			if(statusJSON.optInt("STATUS_CODE")==0) {
				successArr = JSONUtil.stringArrayToJSONArray(recipients);
			}
			else {
				failureArr = JSONUtil.stringArrayToJSONArray(recipients);
			}
		}
		
		JSONObject numObj = new JSONObject();
		try {
			numObj.put("FAILURE", failureArr);
			numObj.put("SUCCESS", successArr);
			// An existing status is parsed from its string form, and each of its arrays is passed
			// to JSONUtil.mergeJsonArray with the new array and then written back; otherwise the
			// new object is stored as it is.
			Object notificationStatus = log.opt("NOTIFICATION_STATUS");
			if (notificationStatus != null) {
				JSONObject topObj = new JSONObject(
						notificationStatus.toString());

				JSONArray success = topObj.optJSONArray("SUCCESS");
				JSONArray failure = topObj.optJSONArray("FAILURE");

				JSONUtil.mergeJsonArray(success, successArr);
				JSONUtil.mergeJsonArray(failure, failureArr);

				topObj.put("SUCCESS", success);
				topObj.put("FAILURE", failure);
				log.put("NOTIFICATION_STATUS", topObj.toString());
			} else {
				log.put("NOTIFICATION_STATUS", numObj.toString());
			}
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Exception while setting notif status in log : ", e);
		}
	}
	
	/**
	 * Double-checked locking; the volatile field keeps another thread from seeing a half-built
	 * instance.
	 */
	public static NotifierUtil getInstance(){
		if(instance==null){
			synchronized (NotifierUtil.class){
				if(instance==null){
					instance= new NotifierUtil();
				}
			}
		}
		return instance;
	}

}
