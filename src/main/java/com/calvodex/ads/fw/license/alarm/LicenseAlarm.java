/*
 * Decides whether a licence expiry mail is due and sends it. evaluateTask reads the licence
 * details and goes on only for the type codes T and R. It mails when the licence has expired or
 * when the days left match an enabled ADSLicenseExpiration row, which isReminderDay looks up.
 * notifyAdmin builds a JavaMail session from the stored mail settings and sends one plain-text
 * message to the administrator address, and evaluateTask logs any failure at INFO level without
 * passing it on.
 */
package com.calvodex.ads.fw.license.alarm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;

/**
 * Licence expiry reminder: on a day that is one of the enabled reminder days before expiry
 * (ADSLicenseExpiration), or once the licence has expired, the administrator is mailed.
 */
public class LicenseAlarm {

	private static final Logger LOGGER = Logger.getLogger(LicenseAlarm.class.getName());

	public static void evaluateTask() {
		try {
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			// Any other type code, or none at all, returns without sending mail.
			if (!"T".equals(licenseDetails.optString("LICENSE_TYPE_CODE")) && !"R".equals(licenseDetails.optString("LICENSE_TYPE_CODE"))) {
				return;
			}
			// A missing DAYS_TO_EXPIRE reads as -1, which the next line treats as expired.
			long daysToExpire = licenseDetails.optLong("DAYS_TO_EXPIRE", -1L);
			if (daysToExpire < 0 || isReminderDay(daysToExpire)) {
				notifyAdmin(licenseDetails, daysToExpire);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "License expiry check failed", e);
		}
	}

	/**
	 * True when an enabled row's DAYS equals the days left: with rows 30, 15 and 7, 15 days left
	 * matches and 14 does not. Rows with no DAYS are skipped, and values are compared as long
	 * whatever numeric type the column returns.
	 */
	private static boolean isReminderDay(long daysToExpire) throws Exception {
		DataObject expiryDO = CommonUtil.getPersistence().get("ADSLicenseExpiration", new Criteria(Column.getColumn("ADSLicenseExpiration", "IS_ENABLED"), true, 0));
		Iterator<?> rows = expiryDO.getRows("ADSLicenseExpiration");
		while (rows.hasNext()) {
			Object days = ((Row) rows.next()).get("DAYS");
			if (days != null && ((Number) days).longValue() == daysToExpire) {
				return true;
			}
		}
		return false;
	}

	private static void notifyAdmin(JSONObject licenseDetails, long daysToExpire) throws Exception {
		JSONObject mailSettings = MailHandler.getMailSettings();
		// optString with a null default returns null when the key is missing, so a missing address
		// or server only logs the days left and sends nothing.
		String to = mailSettings.optString("ADMIN_MAIL_ID", null);
		String host = mailSettings.optString("SERVER_NAME", null);
		if (to == null || host == null) {
			LOGGER.log(Level.INFO, "License expires in {0} day(s); no mail server to notify", daysToExpire);
			return;
		}
		Properties properties = new Properties();
		properties.put("mail.smtp.host", host);
		properties.put("mail.smtp.port", mailSettings.optString("PORT", "25"));
		final String user = mailSettings.optString("USER_NAME", "");
		final String password = mailSettings.optString("PASSWORD", "");
		Session session;
		// An empty user name sends without SMTP authentication; otherwise the authenticator
		// supplies the stored user name and password.
		if (!user.isEmpty()) {
			properties.put("mail.smtp.auth", "true");
			session = Session.getInstance(properties, new javax.mail.Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password);
				}
			});
		} else {
			session = Session.getInstance(properties);
		}
		MimeMessage message = new MimeMessage(session);
		// The sender falls back to the administrator address when FROM_MAIL_ID is absent.
		message.setFrom(new InternetAddress(mailSettings.optString("FROM_MAIL_ID", to)));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		String product = CommonUtil.getProductName();
		message.setSubject(daysToExpire < 0 ? product + " license has expired" : product + " license expires in " + daysToExpire + " day(s)");
		message.setText("The " + product + " license (" + licenseDetails.optString("LICENSE_TYPE") + ", licensed to " + licenseDetails.optString("LICENSE_TO") + ") "
				+ (daysToExpire < 0 ? "has expired." : "expires on " + licenseDetails.optString("EXPIRY_DATE") + "."));
		Transport.send(message);
	}
}
