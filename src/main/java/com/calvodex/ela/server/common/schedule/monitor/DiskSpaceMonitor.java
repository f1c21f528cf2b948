/*
 * Checks free disk space from the stored disk-utilization trend rows, and can pause log processing
 * or send alert mails when space runs low. handleDiskSpaceConditions runs three steps in order. It
 * first sets the shared static flag from the product directory's free space. It then stops or
 * restarts the log threads from that flag and mails a default alert. Last, it builds a
 * per-location report for the configurable low-disk notification. The JVM system property
 * diskAlertStatus carries state between runs, so the custom alert mail goes out only once until a
 * scan finds every location back above its threshold.
 */
package com.calvodex.ela.server.common.schedule.monitor;

import com.adventnet.la.util.Mailer;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.EAService;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ela.server.settings.client.ProductNotificationManager;
import com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.util.ELADUUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.modules.ELAModule;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiskSpaceMonitor {

	private static final Logger LOGGER = Logger.getLogger(DiskSpaceMonitor.class.getName());

	/**
	 * Set only by setIsFreeSpaceAvailable and read by checkMinDiskSpace and
	 * isDefaultMinDiskSpaceAvailable. It starts as true, so callers see space as available until
	 * the first check has run.
	 */
	private static boolean isFreeSpaceAvailable = true;

	public static boolean isDefaultMinDiskSpaceAvailable() {

		return isFreeSpaceAvailable;
	}

	/**
	 * Goes through every key of locationObj, and every object in that key's array, and joins the
	 * HTML blocks from getDiskSpaceAlert. Each key is also used as a bundle key for the location's
	 * display name. An empty string means no location is below the threshold, and
	 * checkCustomMinDiskSpace treats that as "no alert".
	 */
	public static String diskSpaceAlertNotification(DataObject dao, JSONObject locationObj, long entryTime) {

		StringBuilder message = new StringBuilder();

		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss");
		Date resultDate = new Date(entryTime);

		// The threshold comes from the EC_diskSpace property in GB and is converted to bytes. The
		// default 5 gives 5 * 1024^3 = 5368709120. The long result of parseLong keeps the
		// multiplication in long arithmetic.
		Long minDiskSpace = (Long.parseLong(System.getProperty("EC_diskSpace", "5"))) * 1024 * 1024 * 1024;

		for (String key : locationObj.keySet()) {

			JSONArray location = locationObj.getJSONArray(key);

			for (int index = 0; index < location.length(); index++) {

				JSONObject arrVal = (JSONObject) location.get(index);

				String msg = getDiskSpaceAlert(dao, key, arrVal, minDiskSpace);

				if (msg != null) {
					message.append(msg);
				}
			}
		}

		// The scan-time footer is added only when at least one location produced text, so a result
		// with no alerts stays empty.
		if (message.length() != 0) {
			message.append(ProductBundle.getInstance().getString("LowDisk.scantime") + " : "
					+ sdf.format(resultDate));
		}

		return message.toString();
	}

	/**
	 * Reads the LOCATION_SPACE and FREE_SPACE trend values for one server and location. When free
	 * bytes are below minDiskSpace, it returns an HTML block with the server, location name, drive
	 * and both sizes in GB; otherwise it returns null.
	 */
	public static String getDiskSpaceAlert(DataObject dao, String key, JSONObject value, long minDiskSpace) {

		ProductBundle bundle = ProductBundle.getInstance();

		DecimalFormat format = new DecimalFormat(".##");

		StringBuilder message = new StringBuilder();

		long locSpace = (long) ELADUUtil
				.getDUTrendRow(dao, value.getString("SERVER_NAME"), value.getString("LOCATION"), "LOCATION_SPACE")
				.get("VALUE");
		long freeSpace = (long) ELADUUtil
				.getDUTrendRow(dao, value.getString("SERVER_NAME"), value.getString("LOCATION"), "FREE_SPACE")
				.get("VALUE");

		// For example, with the 5 GB threshold and 3221225472 bytes (3 GB) free, the block is
		// built. With exactly 5368709120 bytes free, it is not.
		if (minDiskSpace > freeSpace) {

			message.append(
					bundle.getString("S_COMPUTERNAME") + " : " + value.getString("SERVER_NAME") + "<br /><br />");
			message.append(bundle.getString("hostdetails.Name") + " : " + bundle.getString(key) + "<br />");
			message.append(bundle.getString("LowDisk.Drive") + " : " + value.getString("LOCATION") + "<br />");

			message.append(bundle.getString("LowDisk.used") + " : "
					+ checkAndReturndouble(locSpace, format) + bundle.getString("elaconfig.lowdiskGB")
					+ "<br />");
			message.append(bundle.getString("LowDisk.avail") + " "
					+ checkAndReturndouble(freeSpace, format) + bundle.getString("elaconfig.lowdiskGB")
					+ "<br /><br />");
		}

		return message.length() != 0 ? message.toString() : null;
	}

	public static void handleDiskSpaceConditions() {
		// This must run first, because checkMinDiskSpace decides what to do from the flag it sets.
		setIsFreeSpaceAvailable();
		checkMinDiskSpace();
		checkCustomMinDiskSpace();
	}

	// Converts bytes to GB; falls back to 10 when no value is present
	private static double checkAndReturndouble(Long value, DecimalFormat resultFormat) {

		double result = 10;

		if (value != null) {
			// Divides the byte count by 1024 three times and rounds to two decimals through the
			// ".##" format before parsing it back. For example, 1610612736 bytes becomes 1.5.
			result = Double.parseDouble(resultFormat.format(((long) value / 1024.0 / 1024.0 / 1024.0)));
		}

		return result;
	}

	/**
	 * Looks up the FREE_SPACE row for the server.dir location, using the server resolved from that
	 * path. It compares that value with the minDiskSpace property, given in GB with a default of
	 * 5.
	 */
	private static void setIsFreeSpaceAvailable() {
		
		DataObject dao = ELADUUtil.getDiskSpaceDetails();

		Row row = ELADUUtil.getDUTrendRow(dao, ELAModule.getServerFromLocation(
				System.getProperty("server.dir")), System.getProperty("server.dir"), "FREE_SPACE");

		Long defaultMinSpace = (Long.parseLong(System.getProperty("minDiskSpace", "5"))) * 1024 * 1024 * 1024;
		Long productAvailableSpace = (Long) row.get("VALUE");

		// The comparison is strict, so free space exactly equal to the threshold counts as not
		// available.
		isFreeSpaceAvailable = productAvailableSpace > defaultMinSpace;

		LOGGER.info("Product directory free space: " + productAvailableSpace + ", setting isFreeSpaceAvailable: " + isFreeSpaceAvailable);
	}

	/**
	 * Stops the log threads and mails an alert when space is short and the threads are still
	 * running. Restarts the threads when space is back and they are stopped. The other two
	 * combinations do nothing.
	 */
	private static void checkMinDiskSpace() {

		if ((!isFreeSpaceAvailable) && (!EAService.isLogThreadStopped())) {

			DecimalFormat format = new DecimalFormat(".##");

			DataObject dao = ELADUUtil.getDiskSpaceDetails();

			Row row = ELADUUtil.getDUTrendRow(dao, ELAModule.getServerFromLocation(
					System.getProperty("server.dir")), System.getProperty("server.dir"), "FREE_SPACE");

			// The minimumDiskSpace property (GB, default 2.0) only feeds the shortfall figure in
			// the mail; it does not affect the stop decision. For example, 2.0 - 1.5 gives 0.5.
			double defaultMinSpace = Double.parseDouble(System.getProperty("minimumDiskSpace", "2.0"));
			double productAvailableSpace = checkAndReturndouble((Long) row.get("VALUE"), format);
			try {
				// A failure to stop the threads is only logged, and the mail is still attempted.
				EAService.stopELALogThreads();
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception in isDefaultMinDiskSpaceAvailable while executing EAService.stopELALogThreads()");
				e.printStackTrace();
			}

			try {

				// The mail is sent if either mail setup reports itself configured. Recipients are
				// the notification list plus the LAlertMail setting.
				if (CommonUtil.isMailServerConfigured() || MailHandler.isMailConfigured()) {

					String to = getToAddress();

					ProductBundle bundle = ProductBundle.getInstance();

					String message = bundle.getString("DefaultDiskSpaceAlert.Message1") + productAvailableSpace
							+ bundle.getString("DefaultDiskSpaceAlert.Message2")
							+ (defaultMinSpace - productAvailableSpace)
							+ bundle.getString("DefaultDiskSpaceAlert.Message3");

					String subject = bundle.getString("DefaultDiskSpaceAlert.subject");

					sendMailNotification(message, to, subject);
				}

			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception occurred in checkMinDiskSpace ", e);
			}
		}

		else if (isFreeSpaceAvailable && EAService.isLogThreadStopped()) {
			EAService.startELALogThread();
		}
	}

	/**
	 * Returns the LowDisk.alert text when the notification is enabled and some location is low;
	 * otherwise returns "-".
	 */
	public static String checkCustomMinDiskSpace() {

		ProductBundle bundle = ProductBundle.getInstance();

		String lowDiskAlert = ProductNotificationManager.getProductNotificationDetail("LowDiskSpaceNotification",
				"IS_ENABLED");

		// Read once, before any send, so this run uses the state left by earlier runs.
		String diskAlertStatus = System.getProperty("diskAlertStatus", "false");

		if ("true".equals(lowDiskAlert))
		{

			DataObject dao = ELADUUtil.getDiskSpaceDetails();

			JSONObject locationObj = ELADUUtil.getDiskSpaceLocations();

			String message = diskSpaceAlertNotification(dao, locationObj, ELADUUtil.lastDUScanTime);

			if (message.length() != 0) {

				LOGGER.info("Low Disk space alert notification criteria matched");

				String to = "";
				String subject = "";

				try {
					to = ProductNotificationManager.getMailIdsforNotification("LowDiskSpaceNotification");
					subject = ProductNotificationManager.getProductNotificationDetail("LowDiskSpaceNotification", "MAIL_SUBJECT");
					// The stored subject is a resource key and is resolved here. If any of these
					// lookups throws, the values set so far remain; a subject that stays empty
					// blocks the send below.
					subject = I18N.getInstance().getBundle().getString(subject);
				} catch (Exception e) {
					e.printStackTrace();
				}

				StringBuilder mailMsg = new StringBuilder();

				mailMsg.append(bundle.getString("DiskSpaceAlert.Message1") + " <br />");

				mailMsg.append(bundle.getString("DiskSpaceAlert.Message2") + " <br /><br />");

				mailMsg.append(message);

				LOGGER.info("diskAlertStatus for Low Disk space alert notification is : " + diskAlertStatus);

				// Only one alert mail is sent until the disk space recovers
				if (diskAlertStatus.equals("false") && to != null && !to.equals("")
						&& !subject.equals("")) {

					// The flag is set only after a successful send, so a failed mail is tried
					// again on the next run.
					if (sendMailNotification(mailMsg.toString(), to, subject)) {
						System.setProperty("diskAlertStatus", "true");
					}

				}

				return bundle.getString("LowDisk.alert");
			}

			// Reached only when the notification is enabled and no location is low. This re-arms
			// the alert for the next shortage.
			System.setProperty("diskAlertStatus", "false");
		}

		return "-";
	}

	/**
	 * Returns the path length when the path has at most one '/'; otherwise returns the index of
	 * the first '/' found from position 1. For example, "/opt/x" gives 4 and "/opt" gives 4.
	 */
	private static int getIndexPosition(String path) {
		int indexPosition = 0;
		int firstIndex = path.indexOf('/');
		int lastIndex = path.lastIndexOf('/');
		if (firstIndex == lastIndex) {
			indexPosition = path.length();
		} else {
			indexPosition = path.indexOf('/', 1);
		}

		return indexPosition;
	}

	private static boolean sendMailNotification(String message, String toAddresse, String subject) {

		LOGGER.info("Low Disk space alert mail called with message : " + message);

		boolean mailSent = false;

		// sendMail's result is returned to callers that decide from it, such as the
		// diskAlertStatus update.
		Mailer mailer = new Mailer(toAddresse, subject, message, true);

		mailSent = mailer.sendMail();

		if (mailSent) {
			LOGGER.log(Level.INFO, "mail sent:\n" + subject + "\n" + toAddresse + "\n" + message);
		} else {
			LOGGER.log(Level.INFO, "Unable to send disk space alert email");
		}

		return mailSent;
	}

	/**
	 * Joins the notification recipients and the LAlertMail configuration value with a comma,
	 * skipping either when null. The result is an empty string when both are null.
	 */
	private static String getToAddress() throws Exception {

		StringBuilder toaddress = new StringBuilder();
		String tempMail = ProductNotificationManager.getMailIdsforNotification("LowDiskSpaceNotification");
		if (tempMail != null) {
			toaddress.append(tempMail);
		}
		tempMail = (String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations",
				"LAlertMail");
		if (tempMail != null) {
			if (toaddress.length() > 0) {
				toaddress.append(",");
			}
			toaddress.append(tempMail);
		}

		return toaddress.toString();
	}
}
