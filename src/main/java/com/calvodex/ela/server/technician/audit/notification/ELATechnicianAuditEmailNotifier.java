/*
 * Emails technician audit events. For each event JSON it first checks whether the acting user
 * holds a delegated role for which the event's operation is enabled for notification. If so, it
 * fills %NAME% placeholders in the subject and message templates, puts the message into the HTML
 * mail cover and mails each comma-separated recipient. Recipients and templates are fixed per
 * instance by the constructor. sendNotification never throws: failures are logged and it returns
 * false.
 */
package com.calvodex.ela.server.technician.audit.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.Mailer;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.nf.NewHTMLTemplate;
import com.adventnet.sa.server.nf.NotifierUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.technician.audit.util.ELATechnicianAuditUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONObject;

public class ELATechnicianAuditEmailNotifier implements TechnicianAuditNotifier {
	private static final Logger LOGGER = Logger.getLogger(ELATechnicianAuditEmailNotifier.class.getName());
	/**
	 * Group 1 is the word between percent signs. "%%" also matches with an empty name, which goes
	 * to the generic key lookup and so becomes "-".
	 */
	private static final Pattern FIND_PATTERN = Pattern.compile("%(\\w*)%");

	private String toAddress;
	private String subjectPattern;
	private String messagePattern;

	public ELATechnicianAuditEmailNotifier(String toAddress, String subjectPattern, String messagePattern)
			throws DataAccessException {
		this.toAddress = toAddress;
		this.subjectPattern = subjectPattern;
		this.messagePattern = messagePattern;
	}

	/**
	 * Joins the enabled actions to action names, to roles and to the technicians delegated those
	 * roles, then returns true if any row matches both the user id and the OPERATION name. A
	 * missing OPERATION throws. A missing USERID becomes 0 through optLong.
	 */
	private boolean isNotificationNeeded(JSONObject auditData) throws DataAccessException {
		String auditAction = auditData.getString("OPERATION");
		Long userId = auditData.optLong("USERID");

		boolean isNotificationNeeded = Boolean.FALSE;

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NotificationEnabledAuditActions"));
		selectQuery.addJoin(
				new Join("NotificationEnabledAuditActions", "ADSActions", new String[] { "MAPPING_ID" }, new String[] { "ACTION_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(
				new Join("NotificationEnabledAuditActions", "ADSRoles", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(
				new Join("ADSRoles", "ADSTechnicianDelegatedRoles", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), auditAction, QueryConstants.EQUAL)));
		// Selecting all columns puts NotificationEnabledAuditActions rows in the DataObject, and
		// the check below reads them.
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));

		DataObject mailNotifierCheckDO = CommonUtil.getPersistence().get(selectQuery);
		Row notificationRow = mailNotifierCheckDO.getRow("NotificationEnabledAuditActions");

		if (notificationRow != null) {
			isNotificationNeeded = Boolean.TRUE;
		}
		return isNotificationNeeded;
	}

	@Override
	public boolean sendNotification(JSONObject auditData) {
		String error = null;
		boolean response = Boolean.FALSE;
		try {
			// Templates are resolved and mail is built only when the permission check passes.
			if (isNotificationNeeded(auditData)) {
				String subject = resolveMacros(auditData, subjectPattern, false);
				String message = resolveMacros(auditData, messagePattern, true);

				Map<String, String> inlineImages = new HashMap<>();
				inlineImages.put("product_logo", AlertUtil.getAlertMailLogoPath());

				String mailBody = new NewHTMLTemplate("ELAMailCover.html", null, true).getContent();
				// quoteReplacement keeps any $ or backslash in the message as literal text instead
				// of group references.
				mailBody = mailBody.replaceAll("%MAIL_CONTENT%", Matcher.quoteReplacement(message));

				// The split drops spaces around commas, so "first , second" sends two separate
				// mails with the same subject and body.
				for (String mailId : toAddress.split("\\s*,\\s*")) {
					Mailer mailer = new Mailer(mailId, subject, mailBody, true);
					mailer.addInlineImages(inlineImages);
					// Only the result of the last recipient's send is kept, and it overwrites
					// earlier results.
					response = mailer.sendMail();
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while checking and sending Technician Audit notification", e);
		}
		if (response && error == null) {
			LOGGER.log(Level.INFO, "Technician audit changes mail sent successfully");
			// Adds one to the sent email count per call, whatever the number of recipients.
			NotifierUtil.updateSentEmailCount(1);
		} else if (error != null) {
			response = Boolean.FALSE;
			LOGGER.log(Level.SEVERE, "Error occurred while sending mail for Technician Audit changes: {0}", error);
		}
		return response;
	}

	/**
	 * Scans the trimmed template and builds the output with appendReplacement, so substituted text
	 * is never scanned again. Known macro names match in any case, and any other name is looked up
	 * as a key in auditData. For example, "%action% on %Module%" with ACTION "Edit" and no MODULE
	 * gives "Edit on -".
	 */
	public String resolveMacros(JSONObject auditData, String message, boolean isMailBody) throws Exception {
		StringBuffer result = new StringBuffer();
		Matcher matcher = FIND_PATTERN.matcher(message.trim());
		ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();

		while (matcher.find()) {
			String toBeReplaced = matcher.group(1);
			Object replacement = null;

			if (toBeReplaced.equalsIgnoreCase("TECHNICIANNAME")) {
				replacement = auditData.opt("USERNAME");
			} else if (toBeReplaced.equalsIgnoreCase("RESOURCENAME")) {
				replacement = ELATechnicianAuditUtil.getResolvedAuditResourceName(auditData.optString("RESOURCE_NAME"), adsResourceBundle);
			} else if (toBeReplaced.equalsIgnoreCase("TECHNICIANROLE")) {
				// Uses the first ADSRoles row among the user's delegated roles. ROLE_NAME is a
				// resource bundle key. A lookup failure is only logged, so the macro becomes "-".
				Long userId = auditData.optLong("USERID");

				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTechnicianDelegatedRoles"));

				selectQuery.addJoin(
						new Join("ADSTechnicianDelegatedRoles", "ADSRoles", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
				selectQuery.setCriteria(
						new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, QueryConstants.EQUAL));
				selectQuery.addSelectColumn(Column.getColumn(null, "*"));

				try {
					DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
					if (dataObject != null && !dataObject.isEmpty()) {
						Row roleRow = dataObject.getRow("ADSRoles");
						if (roleRow != null) {
							replacement = adsResourceBundle.getString((String) roleRow.get("ROLE_NAME"));
						}
					}
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Error occurred while getting role name", e);
				}
			} else if (toBeReplaced.equalsIgnoreCase("ACTION")) {
				replacement = auditData.optString("ACTION");
			} else if (toBeReplaced.equalsIgnoreCase("MODULE")) {
				replacement = auditData.optString("MODULE");
			} else if (toBeReplaced.equalsIgnoreCase("TIME")) {
				replacement = auditData.opt("TIME");
				// FastDateFormat takes a Date, a Calendar or a Long of milliseconds. Any other
				// TIME value throws, and that exception leaves this method.
				replacement = FastDateFormat.getInstance(DateFormatUtil.getDisplayDateformat()).format(replacement);
			} else {
				replacement = auditData.opt(toBeReplaced);
			}

			if (replacement == null || replacement.toString().isEmpty()) {
				replacement = "-";
			}
			// quoteReplacement keeps $ and backslashes in the values literal.
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement.toString()));
		}
		matcher.appendTail(result);
		// Line separators become <br> in a mail body and spaces in a subject.
		if (isMailBody) {
			return result.toString().trim().replaceAll(System.lineSeparator(), "<br>");
		} else {
			return result.toString().trim().replaceAll(System.lineSeparator(), " ");
		}
	}
}
