/*
 * Reads and saves the outgoing mail server settings and the notification settings, sends a test
 * mail to check a mail configuration, and turns mail sending failures into status text and
 * troubleshooting steps. setMailSettings saves a changed configuration only after sendTestMail
 * succeeds. On failure, sendTestMail records each recipient with the status from
 * handleSendFailedException and then rethrows. getNotificationSettings and setNotificationSettings
 * read and write alarm, license-expiry, secondary-notification and instant-notification options,
 * which live in scheduler task statuses, SyM parameters and alarm handlers. getServerResponse
 * pulls an SMTP reply code out of an exception and lets setTrobleShootingSteps look up matching
 * descriptions and steps in the database.
 */
package com.calvodex.adssp.server.mail;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.instanotification.InstaNotificationHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.alarm.LicenseUsageHandler;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.alarm.DownTimeAlarm;
import com.calvodex.ads.fw.onpremise.alarm.ServerUpTimeAlarm;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.configuration.EnrollmentNotifyHandler;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerUtil;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.JSONUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class handles all operations related to mail settings for e.g, get and set mail settings, send mail and most importantly, to handle 
 * exceptions that may occur while sending mail.
 */
public class MailServerHandler
{
	/**
	 * The single shared instance, created lazily by getInstance. It is volatile so that the
	 * double-checked locking there never lets another thread see a half-built object.
	 */
	private static volatile MailServerHandler instance = null;
	private static final Logger LOGGER = Logger.getLogger(MailServerHandler.class.getName());

	/**
	 * Checks once without the lock for the common case, then checks again inside the class lock so
	 * that two threads racing here create only one instance. Every other member is static, so the
	 * instance holds no state.
	 */
	public static MailServerHandler getInstance()
	{
		if (instance == null)
		{
			synchronized (MailServerHandler.class)
			{
				if (instance == null)
				{
					instance = new MailServerHandler();
				}
			}
		}
		return instance;
	}

	private MailServerHandler()
	{

	}

	/**
	 * The order matters. getMailSettings pairs these keys by index with its seven default values,
	 * and checkForChanges compares exactly these keys to decide whether a new configuration must
	 * be tested and saved.
	 */
	public static final String[] MAIL_PARAMS = { "SERVER_NAME", "PORT", "FROM_MAIL_ID", "USER_NAME", "PASSWORD", "CONNECTION_SECURITY_ID",
			"ADMIN_MAIL_ID" };

	/**
	 * Returns the stored settings when a server name is configured. Otherwise it returns defaults
	 * seeded from the first known exchange server. On any exception it logs and returns whatever
	 * object it had built so far.
	 */
	public static JSONObject getMailSettings()
	{
		JSONObject mailSettings = new JSONObject();
		try
		{
			mailSettings = MailHandler.getSettings();
			if (mailSettings.has("SERVER_NAME") && mailSettings.get("SERVER_NAME") != null)
			{
				// The stored password is never sent back to the caller. A blank password coming
				// back later is refilled from the saved settings by sendTestMail.
				if (mailSettings.has("PASSWORD"))
				{
					mailSettings.put("PASSWORD", "");
				}
				// Settings saved without a security choice are reported as no connection security,
				// ID 0.
				if (!mailSettings.has("CONNECTION_SECURITY_ID"))
				{
					mailSettings.put("CONNECTION_SECURITY_ID", 0);
					mailSettings.put("CONNECTION_SECURITY", "NONE");
				}
			}
			else
			{
				String mailServer = "";
				DataObject o = CommonUtil.getPersistence().get("ADSMExchangeServers",(Criteria) null);
				if (!o.isEmpty())
				{
					Row r = o.getFirstRow("ADSMExchangeServers");
					mailServer = (String) r.get("SERVER_NAME");
					// The slash must be at index 1 or later. The server name is then cut to what
					// follows the last slash, for example "a/b/srv" becomes "srv". A name that
					// only starts with a slash is kept whole.
					if (mailServer.indexOf("/") > 0)
					{
						mailServer = mailServer.substring(mailServer.lastIndexOf("/") + 1);
					}
				}
				// These defaults line up index by index with MAIL_PARAMS: the server name, port
				// 25, and empty values for the other five keys.
				String[] ar = { mailServer, "25", "", "", "", "", "" };
				for (int i = 0; i < MAIL_PARAMS.length; i++)
				{
					mailSettings.put(MAIL_PARAMS[i], ar[i]);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, ":: Exception in the getMailSettings::" + e.getMessage(), e);
		}
		return mailSettings;
	}

	/**
	 * Gathers every notification option into one object for display. A failure part way through is
	 * logged, and the keys already filled are still returned.
	 */
	public static JSONObject getNotificationSettings()
	{
		JSONObject notificationSettings = new JSONObject();
		try
		{
			notificationSettings.put("ENABLE_UP_AND_DOWNTIME_ALARM", isUpAndDowntimeAlarmEnabled("MAIL"));
			notificationSettings.put("ENABLE_UP_AND_DOWNTIME_ALARM_SMS", isUpAndDowntimeAlarmEnabled("SMS"));
			// A scheduler task status of 3 means the task is enabled. setNotificationSettings
			// writes 3 for on and 4 for off.
			notificationSettings.put("ENABLE_LICENSE_EXPIRY",SchedulerUtil.getTaskInputAdminStatus("LicenseExpirySchedule") == 3);
			notificationSettings.put("ENABLE_NOTIFY_SECONDARY",Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("NOTIFY_SECONDARY")));
			notificationSettings.put("ENABLE_NOTIFY_SECONDARY_MOBILE",Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("NOTIFY_SECONDARY_MOBILE")));
			notificationSettings.put("ADMIN_MOBILE_NO",ADSSPPersUtil.getSyMParameter("ADMIN_MOBILE_NO"));
			JSONObject usageCount = LicenseUsageHandler.getUsageCount("DomainUsers");
			// When no usage count is stored for domain users, the limit is reported as [-1].
			// setNotificationSettings also writes [-1] when it turns the license notices off.
			JSONArray notifyUnusedLicLimit = ((usageCount != null) && (usageCount.has("DomainUsers"))) ? usageCount.getJSONArray("DomainUsers") : new JSONArray("[-1]");
			notificationSettings.put("NOTIFY_UNUSED_LICENSE_LIMIT", notifyUnusedLicLimit);
			notificationSettings.put("NOTIFY_LIC_EXPIRY_DAYS", getNotifyDaysJSON());
			notificationSettings.put("PURCHASED_LICENSE_COUNT", LicenseUtil.getPurchasedUserCountForSSPR());
			setInstaNotificationSettings(notificationSettings);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, ":: Exception in the getNotificationSettings::" + e.getMessage(), e);
		}
		return notificationSettings;
	}

	/**
	 * Changes are detected against the saved settings. If nothing is saved yet, the new settings
	 * always count as changed. Identical settings are neither tested nor saved.
	 */
	public static void setMailSettings(Locale locale, JSONObject mailSettings) throws Exception
	{
		JSONObject savedMailSettings = MailHandler.getMailSettings();
		Boolean isChanged = savedMailSettings.length() > 0 ? checkForChanges(savedMailSettings, mailSettings) : true;
		if (isChanged)
		{
			// Any open SMTP connection is closed before the test mail, so the test uses the new
			// settings. sendTestMail throws on failure, which skips the save below.
			SendMailAPI.getInstance().stopSMTPConnection();
			sendTestMail(locale, mailSettings);
			// USER_NAME and PASSWORD are stored as empty strings rather than left out when the
			// caller omits them.
			if (!mailSettings.has("PASSWORD"))
			{
				mailSettings.put("PASSWORD", "");
			}
			if(!mailSettings.has("USER_NAME"))
			{
				mailSettings.put("USER_NAME", "");
			}
			MailHandler.setMailSettings(mailSettings);
		}
	}

	/**
	 * Fields are read with optString and parsed with Boolean.parseBoolean, so a missing or
	 * non-"true" value counts as false. Each option is written to its own store, in the order
	 * below.
	 */
	public static void setNotificationSettings(JSONObject notificationSettings) throws Exception
	{
		String adminMobileNo = notificationSettings.optString("ADMIN_MOBILE_NO", null);
		boolean enableUpAndDownTimeAlarm = Boolean.parseBoolean(notificationSettings.optString("ENABLE_UP_AND_DOWNTIME_ALARM", null));
		boolean downtimeAlarmSms = Boolean.parseBoolean(notificationSettings.optString("ENABLE_UP_AND_DOWNTIME_ALARM_SMS", null));
		// Turning on SMS alarms requires an admin mobile number. Without one, this throws an
		// exception whose message is a resource key. A number that fails MOBILE_REGEX is silently
		// not stored, and the alarm is still enabled.
		if(downtimeAlarmSms)
		{
			if(StringUtil.isEmpty(adminMobileNo))
			{
				throw new Exception("adssp.admin.notification_settings.adminmobile_empty");
			}
			if(EnrollmentNotifyHandler.MOBILE_REGEX.matches(adminMobileNo))
			{
				ADSSPPersUtil.updateSyMParameter("ADMIN_MOBILE_NO", adminMobileNo);
			}
		}
		// Each mode is updated in two places: the up-time and down-time alarm handlers, and the
		// crash mail configuration. The crash configuration gets the raw string, defaulting to
		// "false".
		updateUpAndDowntimeAlarm("MAIL",enableUpAndDownTimeAlarm);
		DownTimeAlarm.setCrashMailConfig("IS_MAIL_ENABLED", notificationSettings.optString("ENABLE_UP_AND_DOWNTIME_ALARM", "false"));
		updateUpAndDowntimeAlarm("SMS",downtimeAlarmSms);
		DownTimeAlarm.setCrashMailConfig("IS_SMS_ENABLED", notificationSettings.optString("ENABLE_UP_AND_DOWNTIME_ALARM_SMS", "false"));
		// Only these three keys are handed to updateInstaNotificationSettings. It reads both
		// statuses and the per-type map under INSTA_NOTIFICATION_TYPES_STATUS.
		String[] instantNotificationKeys = {"INSTANT_NOTIFICATION_STATUS","INSTA_NOTIFICATION_TYPES_STATUS","EVENT_NOTIFICATION_STATUS"};
		JSONObject instantNotificationSettings = JSONUtil.filterKeysFromJsonObject(notificationSettings, instantNotificationKeys);
		updateInstaNotificationSettings(instantNotificationSettings);
		boolean shouldNotifyLicenseExpiry = notificationSettings.optString("ENABLE_LICENSE_EXPIRY", "").equals("true");
		// The license expiry scheduler task is set to 3 when the notice is on and 4 when it is
		// off.
		SchedulerUtil.setTaskInputAdminStatus("LicenseExpirySchedule", shouldNotifyLicenseExpiry ? 3 : 4);
		if(shouldNotifyLicenseExpiry)
		{
			if(notificationSettings.has("NOTIFY_LIC_EXPIRY_DAYS"))
			{
				// The days arrive as a comma-separated string and are wrapped in brackets to parse
				// as a JSON array, so "30,15,7" becomes [30,15,7].
				JSONArray licenseExpiryDays = new JSONArray("["+notificationSettings.getString("NOTIFY_LIC_EXPIRY_DAYS")+"]");
				LicenseManager.setLicenseExpiryDays(licenseExpiryDays);
			}
			// A blank limit leaves the stored usage count unchanged. Otherwise the trimmed comma
			// list is parsed the same way as the expiry days and stored under DomainUsers.
			if(notificationSettings.has("NOTIFY_UNUSED_LICENSE_LIMIT") && !notificationSettings.getString("NOTIFY_UNUSED_LICENSE_LIMIT").equals(""))
			{
				JSONArray usageCount = new JSONArray("["+notificationSettings.getString("NOTIFY_UNUSED_LICENSE_LIMIT").trim()+"]");
				JSONObject usageJson = new JSONObject();
				usageJson.put("DomainUsers",usageCount);
				LicenseUsageHandler.setUsageCount(usageJson);
			}
		}
		else
		{
			// Turning off the license notices also resets the unused-license limit to [-1], the
			// same marker getNotificationSettings reports when none is stored.
			LicenseUsageHandler.setUsageCount(new JSONObject("{\"DomainUsers\":[-1]}"));
		}
		ADSSPPersUtil.updateSyMParameter("NOTIFY_SECONDARY",String.valueOf(Boolean.parseBoolean(notificationSettings.optString("ENABLE_NOTIFY_SECONDARY",null))));
		ADSSPPersUtil.updateSyMParameter("NOTIFY_SECONDARY_MOBILE",String.valueOf(Boolean.parseBoolean(notificationSettings.optString("ENABLE_NOTIFY_SECONDARY_MOBILE",null))));
	}

	/**
	 * Sends a mail to the configured admin addresses with the given settings, and records one
	 * delivery entry per address. On failure it throws an exception whose message is a JSON string
	 * holding the original error under responseMsg.
	 */
	public static void sendTestMail(Locale locale, JSONObject mailSettings) throws Exception
	{
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		// A user name with an empty password means the caller kept the password that
		// getMailSettings blanked out. The saved password is copied into mailSettings, which also
		// changes the object setMailSettings saves afterwards.
		if(mailSettings.optString("USER_NAME").length()>0 && mailSettings.optString("PASSWORD").length()==0)
		{
			JSONObject savedMailSettings = MailHandler.getMailSettings();
			if(savedMailSettings.has("PASSWORD")){
				mailSettings.put("PASSWORD", savedMailSettings.optString("PASSWORD"));
			}
		}
		String adminMailIds = mailSettings.optString("ADMIN_MAIL_ID", null);
		// ADMIN_MAIL_ID may hold several comma-separated addresses. The whole string goes into
		// TO_ADDRESSES, and the split list is used only for the per-address audit entries.
		String[] mailIds = adminMailIds.split(",");
		try
		{
			JSONObject testMailProps = new JSONObject();
			testMailProps.put("TO_ADDRESSES",mailSettings.optString("ADMIN_MAIL_ID", null));
			testMailProps.put("SUBJECT",rb.getString("adssp.admin.server_settings.mail_settings.subject"));
			// When the IS_TEST_MAIL flag is present, the test message text is used. Otherwise the
			// settings-confirmation message is used.
			testMailProps.put("MESSAGE", mailSettings.has("IS_TEST_MAIL") ? rb.getString("adssp.admin.server_settings.mail_settings.test_message") : rb
					.getString("adssp.admin.server_settings.mail_settings.message"));
			testMailProps.put("ENABLE_HTML_FORMAT",true);			
			// In development mode nothing is sent and nothing is audited, so the method returns as
			// if the test had succeeded.
			if (!com.calvodex.adssp.server.util.CommonUtil.isDevelopmentMode())
			{
				MailAction.sendMail(testMailProps, mailSettings);
				for(int i=0;i<mailIds.length;i++)
				{
					String mailId = mailIds[i];
					AuditAPI.notifyDeliveryReport(mailId, "ADSelfService Plus Authentication", "", "adssp.admin.server_settings.test_mail_notification", "adssp.reports.audit_report.notification_delivery_report.category.admin",
							"adssp.reports.audit_report.notification_delivery_report.mail", "adssp.common.text.success", mailId);
				}
			}
			return;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, ":: Exception in the sendTestMail::" + e.getMessage(), e);
			// The returned text is either the status chosen by handleSendFailedException or one of
			// its fixed error codes. That text becomes the result recorded for every recipient.
			String response = handleSendFailedException(e);
			for(String mailId : mailIds)
			{
				AuditAPI.notifyDeliveryReport(mailId, "ADSelfService Plus Authentication", "", "adssp.admin.server_settings.test_mail_notification", "adssp.reports.audit_report.notification_delivery_report.category.admin",
						"adssp.reports.audit_report.notification_delivery_report.mail", response, mailId);

			}
			JSONObject serverResponse = new JSONObject();
			serverResponse.put("responseMsg", e.getMessage());
			throw new Exception(serverResponse.toString());
		}
	}

	/**
	 * Compares each MAIL_PARAMS key as a string, where missing keys read as "". Returns true at
	 * the first difference. If an exception occurs, it returns false.
	 */
	public static Boolean checkForChanges(JSONObject savedMailSettings, JSONObject newMailSettings)
	{
		Boolean changedConfig = false;
		try
		{
			for(int i = 0; i < MAIL_PARAMS.length; i++)
			{
				String key = MAIL_PARAMS[i];
				if(!savedMailSettings.optString(key).equals(newMailSettings.optString(key)))
				{
					changedConfig = true;
					return changedConfig;
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, ":: Exception in the checkForChanges::" + e.getMessage(), e);
		}
		return changedConfig;
	}

	/**
	 * Reports an alarm mode as on only when both the down-time and the up-time settings exist and
	 * have IS_ENABLED true. Any failure, such as a missing IS_ENABLED key, is logged and reported
	 * as false.
	 */
	public static Boolean isUpAndDowntimeAlarmEnabled(String notificationMode)
	{
		try
		{
		// This uses the fully qualified alarm DownTimeAlarm class, which is not the imported
		// DownTimeAlarm that setNotificationSettings uses for the crash mail configuration.
		JSONObject downTimeSettings = com.calvodex.ads.fw.alarm.DownTimeAlarm.getDownTimeSettings(CommonUtil.getProductName(), notificationMode);
		JSONObject upTimeSettings = ServerUpTimeAlarm.getUpTimeSettings(CommonUtil.getProductName(), notificationMode);
		
		return downTimeSettings != null && downTimeSettings.getBoolean("IS_ENABLED") && upTimeSettings!=null && upTimeSettings.getBoolean("IS_ENABLED");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, ":: Exception in the isUpAndDowntimeAlarmEnabled::" + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * The same settings object, holding the flag, product name and mode, is written to both the
	 * down-time and up-time handlers. A failure is only logged, so the two may end up disagreeing.
	 */
	public static void updateUpAndDowntimeAlarm(String notificationMode, boolean isEnabled)
	{
		try
		{
		JSONObject notificationSettings = new JSONObject();
		notificationSettings.put("IS_ENABLED", isEnabled);
		notificationSettings.put("PRODUCT_NAME", CommonUtil.getProductName());
		notificationSettings.put("NOTIFICATION_MODE", notificationMode);
		com.calvodex.ads.fw.alarm.DownTimeAlarm.updateDownTimeSettings(notificationSettings,notificationMode);
		ServerUpTimeAlarm.updateServerUpTimeSettings(notificationSettings,notificationMode);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, ":: Exception in the updateUpAndDowntimeAlarm::" + e.getMessage(), e);
		}
	}

	/**
	 * Collects the DAYS value of each license-expiration row whose IS_ENABLED column matches true,
	 * in the order the persistence layer returns them. On failure it returns the days gathered so
	 * far.
	 */
	public static JSONArray getNotifyDaysJSON()
	{
		JSONArray jArr = new JSONArray();
		try
		{
		Criteria cri = new Criteria(Column.getColumn("ADSLicenseExpiration", "IS_ENABLED"), true, 0);
		DataObject obj = CommonUtil.getPersistence().get("ADSLicenseExpiration", cri);
		java.util.Iterator it = obj.getRows("ADSLicenseExpiration");
		while (it.hasNext())
		{
			Row r = (Row) it.next();
			jArr.put(r.get("DAYS"));
		}
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, ":: Exception in the getNotifyDaysJSON::" + e.getMessage(), e);
		}
		return jArr;
	}

	/**
	 * Fills serverSettings with the current instant and event notification types, mapping each ID
	 * to its enabled flag, and with the overall status of each group. It mutates its argument and
	 * returns nothing.
	 */
	public static void setInstaNotificationSettings(JSONObject serverSettings)
	{
		try
		{
			JSONArray allNotifyTypes = InstaNotificationHandler.getAllNotificationTypes();
			JSONObject instantNotifyTypes = new JSONObject();
			JSONObject eventNotifyTypes = new JSONObject();
			boolean isInstantNotifyEnabled = false;
			boolean isEventNotifyEnabled = false;
			JSONObject notifyObj = new JSONObject();
			JSONArray events = new JSONArray();
			for (int i = 0; i < allNotifyTypes.length(); i++)
			{
				notifyObj = allNotifyTypes.getJSONObject(i);
				// Types without a parent name are left out of every map. A parent named "Event
				// Notification", in any letter case, goes to the event group. Every other parent
				// goes to the instant group.
				if (notifyObj.has("NOTIFICATION_PARENT_NAME"))
				{
					if (notifyObj.optString("NOTIFICATION_PARENT_NAME", null).equalsIgnoreCase("Event Notification"))
					{
						if (notifyObj.getBoolean("IS_ENABLED"))
						{
							isEventNotifyEnabled = true;
						}
						eventNotifyTypes.put(notifyObj.optString("ID", null), notifyObj.getBoolean("IS_ENABLED"));
					}
					else
					{
						if (notifyObj.getBoolean("IS_ENABLED"))
						{
							isInstantNotifyEnabled = true;
						}
						instantNotifyTypes.put(notifyObj.optString("ID", null), notifyObj.getBoolean("IS_ENABLED"));
					}
				}

			}
			// A group's status is true only when the InstaNotification scheduler task has status 3
			// and at least one type in that group is enabled.
			boolean isScheduleEnabled = SchedulerHandler.getTaskInputAdminStatus("InstaNotification") == 3;
			serverSettings.put("EVENT_NOTIFICATION_TYPES", eventNotifyTypes);
			serverSettings.put("INSTANT_NOTIFICATION_TYPES", instantNotifyTypes);
			serverSettings.put("EVENT_NOTIFICATION_STATUS", isScheduleEnabled && isEventNotifyEnabled);
			serverSettings.put("INSTANT_NOTIFICATION_STATUS", isScheduleEnabled && isInstantNotifyEnabled);
			// The combined map of all type IDs is what updateInstaNotificationSettings compares
			// against. The instant map is passed as a fresh copy parsed from its string form, so
			// the object stored under INSTANT_NOTIFICATION_TYPES is not the one handed to the
			// merge.
			serverSettings.put("INSTA_NOTIFICATION_TYPES_STATUS",JSONUtil.mergeJSON(eventNotifyTypes, new JSONObject(instantNotifyTypes+ ""),
					false));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, ":: Exception in the setInstaNotificationSettings::" + e.getMessage(), e);
		}
	}

	/**
	 * The scheduler task is enabled when either group's status is true. The current per-type map
	 * is then rebuilt through setInstaNotificationSettings and compared with the submitted one.
	 */
	public static void updateInstaNotificationSettings(JSONObject serverSettings)
	{
		try
		{
		boolean isScheduleEnabled =	serverSettings.optBoolean("INSTANT_NOTIFICATION_STATUS") || serverSettings.optBoolean("EVENT_NOTIFICATION_STATUS");
		SchedulerHandler.setTaskInputAdminStatus("InstaNotification", isScheduleEnabled?3:4 );
		
		JSONObject instaNotifySettings = new JSONObject();
		setInstaNotificationSettings(instaNotifySettings);
		
		JSONObject oldNotifyStatus = instaNotifySettings.getJSONObject("INSTA_NOTIFICATION_TYPES_STATUS");
		JSONObject updatedNotifyStatus = serverSettings.getJSONObject("INSTA_NOTIFICATION_TYPES_STATUS");
		
		// Every currently known type ID must be present in the submitted map. Otherwise getBoolean
		// throws, and the exception is logged with nothing written. At the first differing flag,
		// the whole submitted map is stored once and the method returns. If no flag differs,
		// nothing is stored.
		Iterator<String> it = oldNotifyStatus.keys();
		while (it.hasNext())
		{
			String notifyId = it.next();
			boolean oldNotifyValue = oldNotifyStatus.getBoolean(notifyId);
			boolean updatedNotifyValue = updatedNotifyStatus.getBoolean(notifyId);
			if (oldNotifyValue != updatedNotifyValue)
			{
				InstaNotificationHandler.updateNotificationTypeDetails(updatedNotifyStatus);
				return;
			}
		}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, ":: Exception in the updateInstaNotificationSettings::" + e.getMessage(), e);
		}
	}

	/**
	 * Builds a failure response for the UI. A non-empty message replaces the exception's own
	 * message. The code then looks for an SMTP reply code, first in that text and then in the
	 * cause's message.
	 */
	public static JSONObject getServerResponse(Exception e,String message)
	{
		JSONObject serverResponse = new JSONObject();
		try
		{
		serverResponse.put("isResponseFailure", true);
		serverResponse.put("isTroubleShooingExists", false);
		Throwable cause = e.getCause() ;
		String errorMessage  = e.getMessage();
		if(message !=null && !message.equals("")) {
			errorMessage = message;
		}
		String errorCauseMsg = (cause == null || cause.getMessage() == null) ? "" : cause.getMessage();
		
		// Matches a three-digit reply code followed by an enhanced status code, for example "535
		// 5.7.3" or "550 5.7.10".
		Pattern errCodePtn = Pattern.compile("[0-9]{3}\\s\\d\\.\\d\\.\\d\\d?");
		Matcher matcher = errCodePtn.matcher(errorMessage);
		String errorCode = "";
		String responseMsg = "";
		if(matcher.find()) {
			errorCode = matcher.group();
			// Cuts off the first ten characters and the last character. For "550 5.7.1 Relay
			// denied." this removes the code with its trailing space and the final period, leaving
			// "Relay denied".
			errorMessage = errorMessage.substring(10,errorMessage.length()-1);
			setTrobleShootingSteps(errorCode, errorMessage, serverResponse);
		}else if(!errorCauseMsg.equals("")) {
			matcher = errCodePtn.matcher(errorCauseMsg);
			if(matcher.find()) {
				errorCauseMsg = errorCauseMsg.substring(10,errorCauseMsg.length()-1);
				errorCode = matcher.group();
				setTrobleShootingSteps(errorCode, errorCauseMsg, serverResponse);
			}
		}
		// When neither text holds a code, the whole error message is used as the lookup key and
		// the cause's message as the text to match.
		if(errorCode.equals("")) {
			setTrobleShootingSteps(errorMessage, errorCauseMsg, serverResponse);
		}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, ":: Exception in the getServerResponse::" + e.getMessage(), e);
		}
		return serverResponse;
	}

	/**
	 * Finds error details rows for MAIL whose SERVER_ERROR_CODE is a prefix of error. It tries
	 * three searches in turn and stops at the first that returns rows. If none does, it falls back
	 * to the code alone. It adds one troubleshooting block per matched row to serverResponse.
	 */
	public static void setTrobleShootingSteps(String error,String message,JSONObject serverResponse) {
		JSONArray troubleShootingsSteps = new JSONArray();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		RelationalAPI relationalAPI = null;
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			boolean hasErrorInDB =false;
			troubleShootingsSteps = new JSONArray();
			// The column and the parameter are swapped in the LIKE here. A row matches when the
			// given error starts with its stored SERVER_ERROR_CODE, so the stored "535" matches
			// "535 5.7.3".
			String errorCodeQuery = "select * from SSPErrorCodeDetails where '"+StringUtil.queryEscape(error)+"' like CONCAT(SERVER_ERROR_CODE,'%') and NOTIFICATION_TYPE='MAIL'"; 
			// The first search narrows to rows whose stored message contains the given message.
			// The second search, below, reverses this and matches rows whose stored message
			// appears inside the given message.
			String finalCrit = errorCodeQuery+ " and SERVER_ERROR_MESSAGE like '%"+StringUtil.queryEscape(message)+"%'";
			conn = ((RelationalAPI) RelationalAPI.getInstance()).getConnection();
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			rs = QueryUtil.executeQuery("Searching ERROR Code along with ERROR Message in DataBase ", stmt, finalCrit);
			if (!rs.next())
			{
				finalCrit = errorCodeQuery+" and '"+StringUtil.queryEscape(message)+"' like CONCAT('%',SERVER_ERROR_MESSAGE,'%')";
				rs = QueryUtil.executeQuery("Searching ERROR Code along with ERROR Message in DataBase ", stmt, finalCrit);
				if (!rs.next())
				{
					rs = QueryUtil.executeQuery("Searching ERROR Code alone in DataBase ", stmt, errorCodeQuery);
				}
				else
				{
					// The query is run again because rs.next() above already consumed the first
					// row. Re-running it lets the loop below start from the first match.
					rs = QueryUtil.executeQuery("Searching ERROR Code along with ERROR Message in DataBase ", stmt, finalCrit);
				}
			}
			else
			{
				rs = QueryUtil.executeQuery("Searching ERROR Code along with ERROR Message in DataBase ", stmt, finalCrit);
			}
			
			while(rs.next()) {
				hasErrorInDB = true;
				String errorDes = rs.getString("ERROR_DESCRIPTION");
				// Only the first matched row's description becomes responseMsg, and only if
				// getServerResponse or an earlier row has not set one already.
				if(!serverResponse.has("responseMsg")) {
						serverResponse.put("responseMsg",errorDes);
				}
				String providerType = rs.getString("PROVIDER_TYPE");
				JSONObject tB = new JSONObject();
				tB.put("tBHeader", providerType);
				tB.put("tBHeaderMsg", StringUtil.encodeURIComponent(message.replaceAll("\n", " ")));
				tB.put("tBMsg", errorDes);
				JSONArray tbSteps = new JSONArray();
				String sspErrorCode = rs.getString("SSP_ERROR_CODE");
				SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("SSPErrorTrobleshootingStep"));
				query.addSelectColumn(Column.getColumn("SSPErrorTrobleshootingStep", "ERROR_CODE"));
				query.addSelectColumn(Column.getColumn("SSPErrorTrobleshootingStep", "STEPS_ID"));
				query.addSelectColumn(Column.getColumn("SSPErrorTrobleshootingStep", "TROUBLESHOOTING_STEP"));
				// Steps are sorted by STEPS_ID ascending so they show in their stored order. Each
				// stored step is a resource key resolved through the bundle.
				SortColumn sortCol= new SortColumn(Column.getColumn("SSPErrorTrobleshootingStep","STEPS_ID"),true);
				query.addSortColumn(sortCol);
				Criteria errorCodeCrit = new Criteria(Column.getColumn("SSPErrorTrobleshootingStep", "ERROR_CODE"),sspErrorCode ,0,false);
				query.setCriteria(errorCodeCrit);
				DataObject obj = CommonUtil.getPersistence().get(query);
				if(!obj.isEmpty())
				{
					Iterator it = obj.getRows("SSPErrorTrobleshootingStep");
					while (it.hasNext()) {
						Row r= (Row) it.next();
						String tb = (String) r.get("TROUBLESHOOTING_STEP");
						tbSteps.put(rb.getString(tb));
					}
				}else {
					// A matched error with no stored steps still gets one step that shows the raw
					// error code.
					tbSteps.put("SMTP Error Code : "+error);
				}
				tB.put("tbSteps", tbSteps);
				troubleShootingsSteps.put(tB);
			}
			if(hasErrorInDB) {
				serverResponse.put("isTroubleShooingExists",hasErrorInDB);
				serverResponse.put("troubleShootingsSteps", troubleShootingsSteps);
			}else {
				serverResponse.put("isTroubleShooingExists",hasErrorInDB);
				serverResponse.put("responseMsg",error);
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, ":: Exception in the setTrobleShootingSteps::" + e.getMessage(), e);
		}
		finally
		{
				QueryUtil.safeClose(rs, stmt, conn);
		}
	}
	
	/**
	 * Classifies a send failure and returns the text recorded as its delivery status. A fixed
	 * error code is returned instead of the status only for unknown-host and refused-connection
	 * causes. The loop body runs once and ends at the break.
	 */
	private static String handleSendFailedException(Exception mex) throws Exception
	{
		Hashtable auditProps = new Hashtable();
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		LOGGER.log(Level.SEVERE, "The Error occurs in the SendFailedException.");
		Exception ex = mex;
		boolean resend = false;
		String errorCode = null;
		while (true)
		{
			// The branch order matters. In JavaMail, SendFailedException and
			// AuthenticationFailedException are both subclasses of MessagingException, so they
			// must be tested before the general MessagingException branch.
			if (ex instanceof SendFailedException)
			{
				StringBuffer sb = new StringBuffer();
				SendFailedException sfex = ((SendFailedException) ex);
				Address[] invalid = sfex.getInvalidAddresses();
				// When the exception lists invalid addresses, the status is always the
				// invalid-address text, whatever the message says.
				if (invalid != null)
				{
					auditProps.put("STATUS", rb.getString("adssp.reports.ste_delivery_rep_invalid_email_id"));
					LOGGER.log(Level.SEVERE, "InvalidAddresses :: " + invalid);
				}
				else
				{
					Address[] validUnsent = sfex.getValidUnsentAddresses();
					if (validUnsent != null)
					{
						LOGGER.log(Level.INFO, "ValidUnsentAddresses :: " + validUnsent);

						if (!resend)
						{
							if (validUnsent.length > 0)
							{
								LOGGER.log(Level.INFO, "Resending in Valid Unsent Address");
								resend = true;
							}
						}
					}
					Address[] validSent = sfex.getValidSentAddresses();
					if (validSent != null)
					{
						LOGGER.log(Level.INFO, "ValidSentAddresses :: " + validSent);
					}

					// Without any address lists, the exception's message text decides the status.
					// The first substring that matches in this chain wins.
					if (validUnsent == null && validSent == null && invalid == null && sfex.getMessage().indexOf("Could not connect to SMTP host") != -1)
					{
						auditProps.put("STATUS", rb.getString("adssp.reports.ste_delivery_rep_could_not_connect_smtp_host"));/* NO I18N*/
						if (!resend)
						{
							LOGGER.log(Level.SEVERE, "Resending in Could not connect to SMTP host " + ex.getMessage(), ex);
							resend = true;
						}
						LOGGER.log(Level.SEVERE, "Could not connect to SMTP host error occurs" + ex.getMessage(), ex);
					}
					else if (ex.getMessage().contains("Unknown SMTP host"))
					{
						auditProps.put("STATUS", rb.getString("adssp.reports.ste_delivery_rep_network_failure"));/* NO i18N */// No I18N
						LOGGER.log(Level.SEVERE, "Network Failure or Mail Server Down " + ex.getMessage(), ex);
						if (!resend)
						{
							LOGGER.log(Level.SEVERE, "Resending in Network Failure " + ex.getMessage(), ex);
							resend = true;
						}
					}
					else if (ex.getMessage().contains("AuthenticationFailedException"))
					{
						auditProps.put("STATUS", rb.getString("adssp.admin.productsettings.serversettings.wrong_authentication"));/* NO I18N */// No I18N
						LOGGER.log(Level.SEVERE, "Authentication given is mismatch with mail server " + ex.getMessage(), ex);
					}
					else if (ex.getMessage().contains("Unrecognized SSL message"))
					{
						auditProps.put("STATUS", rb.getString("adssp.admin.productsettings.serversettings.secure_connection"));/* NO I18N */// No I18N
						LOGGER.log(Level.SEVERE, "Secure Connection enabled" + ex.getMessage(), ex);
					}
					else if (ex.getMessage().contains("Invalid domain name"))/*NO i18N*/
					{
						auditProps.put("STATUS", rb.getString("adssp.reports.ste_delivery_rep_invalid_domain_name"));/*No i18N*/
						LOGGER.log(Level.SEVERE, "Sending mail failed : " + ex.getMessage(), ex);
					}
					else if (ex.getMessage().contains("Must issue a STARTTLS command first"))/*NO i18N*/
					{
						auditProps.put("STATUS", rb.getString("adssp.admin.server_settings.mail.start_tls"));/*No i18N*/
						LOGGER.log(Level.SEVERE, "Must issue a STARTTLS command first : " + ex.getMessage(), ex);
					}
					else if (ex.getMessage().contains("SendAsDenied"))/*NO i18N*/
					{
						auditProps.put("STATUS", rb.getString("adssp.admin.server_settings.mail.send_as_denied"));/*No i18N*/
						LOGGER.log(Level.SEVERE, "Sending mail from address failed: : " + ex.getMessage(), ex);
					}
					else if (ex.getMessage().contains("Authentication Required"))/*NO i18N*/
					{
						auditProps.put("STATUS", rb.getString("adssp.admin.server_settings.mailsettings.error_description25"));/*No i18N*/
						LOGGER.log(Level.SEVERE, "Authentication Required : " + ex.getMessage(), ex);
					}
					else if (ex.getMessage() != null)
					{
						auditProps.put("STATUS", rb.getString("ads.common.text.unexpected_error"));
						LOGGER.log(Level.SEVERE, "Unknown exception occured : " + ex.getMessage(), ex);
					}
					else if (ex != null)
					{
						continue;
					}
				}
			}
			else if (ex instanceof IOException)
			{
				// For an IOException, the status is the network-failure text followed by the
				// exception message in brackets.
				auditProps.put("STATUS", rb.getString("adssp.reports.ste_delivery_rep_network_failure") + " : [" + ex.getMessage() + "]");
				LOGGER.log(Level.SEVERE, "Network Failure or Mail Server Down " + ex.getMessage(), ex);
				if (!resend)
				{
					LOGGER.log(Level.SEVERE, "Resending in Network Failure " + ex.getMessage(), ex);
					resend = true;
				}
			}
			else if (ex instanceof AuthenticationFailedException)
			{
				String errorMessage = "adssp.admin.server_settings.mail.username_pwd";
				// The more specific messages override the generic user-name and password text. If
				// both phrases appear, the last check, about SMTP client authentication, wins.
				if (ex.getMessage().contains("basic authentication is disabled"))
				{
					errorMessage = "adssp.admin.server_settings.mail.basic_auth_disable";
				}
				if (ex.getMessage().contains("SmtpClientAuthentication is disabled for the Mailbox"))
				{
					errorMessage = "adssp.admin.server_settings.mail.smtp_authentication_disabled";
				}
				auditProps.put("STATUS", rb.getString(errorMessage));
				LOGGER.log(Level.SEVERE, "Authentication Failed : " + ex.getMessage(), ex);
			}
			else if (ex instanceof MessagingException)
			{
				Throwable cause = ((MessagingException) ex).getCause();
				// A "response: -1" reply and a connect timeout both map to the text saying the
				// server or port is not an SMTP server.
				if (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("response: -1"))
				{
					auditProps.put("STATUS", rb.getString("adssp.admin.server_settings.server_or_port_not_smtp"));/*No i18N*/
				}
				else if (cause != null && cause.getMessage() != null && cause.getMessage().contains("Connection timed out: connect"))
				{
					auditProps.put("STATUS", rb.getString("adssp.admin.server_settings.server_or_port_not_smtp"));/*No i18N*/
				}
				else if (cause != null
						&& cause.getMessage() != null
						&& cause.getMessage().contains(
								"sun.security.provider.certpath.SunCertPathBuilderException: unable to find valid certification path to requested target"))
				{
					auditProps.put("STATUS", rb.getString("adssp.admin.server_settings.not_trusted_smtp_cert"));/*No i18N*/
				}
				else if (cause != null && (cause instanceof SSLHandshakeException || cause instanceof SSLException))
				{
					auditProps.put("STATUS", rb.getString("adssp.admin.mailserver.sslhandshakeerror"));/*No i18N*/
				}
				else if (cause != null && cause instanceof SocketTimeoutException)
				{
					auditProps.put("STATUS", rb.getString("adssp.admin.mailserver.sockettimeout"));/*No i18N*/
				}
				else if (cause != null && cause instanceof UnknownHostException)
				{
					// For an unknown host or a refused connection, the cause's message is stored
					// as the status, but the fixed errorCode set here is what the method returns.
					auditProps.put("STATUS", cause.getMessage());
					errorCode = "Unknown SMTP host";/*No I18N*/
				}
				else if (cause != null && (cause instanceof ConnectException && cause.getMessage().contains("Connection refused: connect")))
				{
					auditProps.put("STATUS", cause.getMessage());/*No i18N*/
					errorCode = "Connection refused: connect";/*No I18N*/
				}
				else if (cause != null && cause.getMessage() != null)
				{
					auditProps.put("STATUS", cause.getMessage());
				}
				else
				{
					auditProps.put("STATUS", ex.getMessage());
				}
				LOGGER.log(Level.SEVERE, "The exception is :" + ex.getMessage(), ex);
			}
			else
			{
				auditProps.put("STATUS", rb.getString("ads.common.text.unexpected_error"));
				LOGGER.log(Level.SEVERE, "The exception is :" + ex.getMessage(), ex);
			}
			break;
		}
		// Returns errorCode when one of the two cause branches above set it. Otherwise it returns
		// the STATUS text. When no branch stored a status, the result is null.
		return errorCode != null ? errorCode : (String) auditProps.get("STATUS");
	}
}
