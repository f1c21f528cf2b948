/*
 * Emails one user audit notification, described by a UserAuditNotificationProperties, and can run
 * as a task through run. auditNotify takes the subject from the properties and the body from the
 * bundle key audit_notification_email_body, resolves their macros, puts the body into the HTML
 * mail cover and sends only when mail is configured and the daily email limit has not been
 * reached. Once the limit is reached, the admin is alerted once by push and by mail, tracked
 * through flags in NotifierUtil.
 */
package com.calvodex.ela.server.technician.audit.notification;

import com.adventnet.la.LaUtil;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.Mailer;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.nf.NewHTMLTemplate;
import com.adventnet.sa.server.nf.NotifierUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.notification.MailLimitReachedNotifier;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserAuditEmailNotifier implements UserAuditNotifier {
	private UserAuditNotificationProperties auditData = null;
	private static final Logger LOGGER = Logger.getLogger(UserAuditEmailNotifier.class.getName());

	public UserAuditEmailNotifier(UserAuditNotificationProperties auditData) {
		this.auditData = auditData;
	}

	/**
	 * Returns true when the daily limit has been reached, and the caller then skips sending. The
	 * skip message is logged and the limit alert is sent only while their NotifierUtil flags are
	 * still false, and each flag is set afterwards. The locale falls back to en_US when the server
	 * bundle has none.
	 */
	public boolean isDailyMailLimitReached(Map<String, String> inlineImages) throws IOException {
		NotifierUtil notifier = NotifierUtil.getInstance();
		if (notifier.isDailyEmailLimitReached()) {
			if (!NotifierUtil.isLoggerPrintedForMailLimitExceed()) {
				LOGGER.info("DailyLimit Exceeded so skiping the AuditMail sending...");
				NotifierUtil.setLoggerPrintedForMailLimitExceed(true);
			}
			if (!notifier.getIsMailLimitNotificationSent()) {
				ProductBundle instance = ProductBundle.getInstance();
				Locale locale = instance.getServerBundle().getLocale();
				if (locale == null || locale.toString().length() == 0) {
					locale = new Locale("en", "US");
				}
				MailLimitReachedNotifier.getInstance().sendPushNotification();
				String message = instance.getString(locale, "DailyEmailLimitReached.message");
				String subject = instance.getString(locale, "DailyEmailLimitReached.subject");
				String mailId = LaUtil.getInstance().getUserMailId(TechnicianUtil.getMickeyAdminID());

				String mailBody = new NewHTMLTemplate("ELAMailCover.html", null, true).getContent();
				mailBody = mailBody.replaceAll("\\%MAIL_CONTENT\\%", Matcher.quoteReplacement(message));

				Mailer mailer = new Mailer(mailId, subject, mailBody, true);
				mailer.addInlineImages(inlineImages);
				mailer.sendMail();

				notifier.setIsMailLimitNotificationSent(true);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean auditNotify(UserAuditNotificationProperties auditData) throws DataAccessException, IOException {
		ResourceBundle rb = ProductBundle.getInstance().getBundle(ResourceBundleMgr.getInstance().getLocale());
		String subject = resolveMacros(auditData.getSubject(), false);
		String message = resolveMacros(rb.getString("audit_notification_email_body"), true);
		// One pass of replaceAll("  ", " ") halves runs of spaces, so three spaces become two.
		// Both the platform separator and a bare "\n" are replaced so either kind of line ending
		// is covered.
		subject = subject.replaceAll("  ", " ").replaceAll(System.lineSeparator(), " ").replaceAll("\n", " ");

		message = message.replaceAll("  ", " ").replaceAll(System.lineSeparator(), "<br>").replaceAll("\n", "<br>");
		Map<String, String> inlineImages = new HashMap<>();
		inlineImages.put("product_logo", AlertUtil.getAlertMailLogoPath());

		String mailBody = new String();
		mailBody = new NewHTMLTemplate("ELAMailCover.html", null, true).getContent();
		mailBody = mailBody.replaceAll("\\%MAIL_CONTENT\\%", Matcher.quoteReplacement(message));

		boolean response = false;
		try {
			if (MailHandler.isMailConfigured()) {
				response = true;
				// This overwrites the true from the line above, so response is false whenever the
				// limit has been reached.
				response = !isDailyMailLimitReached(inlineImages);
				if (response) {
					Mailer mailer = new Mailer(auditData.getEmailId(), subject, mailBody, true);
					mailer.addInlineImages(inlineImages);
					response = mailer.sendMail();
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "", e);
		}
		if (response) {
			LOGGER.log(Level.INFO, "Notification Sent");
			NotifierUtil.updateSentEmailCount(1);
		}
		return response;
	}

	/**
	 * Each match replaces every occurrence of that macro in message. The scan runs on a trimmed
	 * copy, but the replacements go into the untrimmed message, which is returned untrimmed.
	 * Values come from the properties held by the instance. Unknown macros stay as written.
	 */
	public String resolveMacros(String message, boolean isMailBody) {
		Pattern pattern = Pattern.compile("\\%(\\w*)\\%");
		Matcher matcher = pattern.matcher(message.trim());
		while (matcher.find()) {
			String sub = matcher.group(1);
			if (sub.equalsIgnoreCase("TECHNICIANNAME")) {
				message = message.replaceAll("\\%" + sub + "\\%", auditData.getTechnicianName());
			} else if (sub.equalsIgnoreCase("TECHNICIANROLE")) {
				message = message.replaceAll("\\%" + sub + "\\%", RoleInfoUtil.getTranslatedText(auditData.getRoleName(),
						ResourceBundleMgr.getInstance().getLocale()));
			} else if (sub.equalsIgnoreCase("RESOURCENAME")) {
				message = message.replaceAll("\\%" + sub + "\\%", Matcher.quoteReplacement(auditData.getResourceName()));
			} else if (sub.equalsIgnoreCase("ACTION")) {
				// The order depends on the target. With action "Modified" and module "Policy" the
				// body reads "Modified Policy" and the subject reads "Policy Modified".
				if (isMailBody) {
					message = message.replaceAll("\\%" + sub + "\\%",
							auditData.getActionName() + " " + auditData.getModuleName());
				} else {
					message = message.replaceAll("\\%" + sub + "\\%",
							auditData.getModuleName() + " " + auditData.getActionName());
				}
			} else if (sub.equalsIgnoreCase("TIME")) {
				message = message.replaceAll("\\%" + sub + "\\%", auditData.getTime());
			}
		}
		return message;

	}

	@Override
	public void run() {
		// Without properties nothing is sent. Checked failures are printed to standard error.
		if (auditData != null) {
			try {
				auditNotify(auditData);
			} catch (DataAccessException | IOException e) {
				e.printStackTrace();
			}
		}
	}
}
