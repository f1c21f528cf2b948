/*
 * Sends notification mail through the email notification adapter obtained from ImplProvider. The
 * plain overloads all end in one call that wraps the body in an HTML template, applies macros and
 * translation, and removes duplicate To and Cc entries. The template overload first adds
 * recipients from ITSFProductUserNotificationsTemplateVsUser rows and from role macros. The HTML
 * template is read from a file under server.home on first use, formatted by the adapter and kept
 * in a static field for all later calls.
 */
package com.calvodex.itsf.common.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplate;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailUtils {


	private static final Logger LOGGER = Logger.getLogger(MailUtils.class.getName());
	/**
	 * Holds the formatted template; it stays null until getHtmlTemplate succeeds once, and is
	 * never reloaded after that.
	 */
	private static String htmlTemplate	= 	null;

	public static JSONObject sendMail(String subject, String content, JSONArray to, JSONArray cc, boolean htmlWrapNeeded) throws Exception {
		// Null macros means only the {{body}} placeholder and the adapter's custom macros are
		// substituted.
		return  sendMail(subject, content, to, cc, htmlWrapNeeded, null);
	}

	public static JSONObject sendMail(String subject, String content, JSONArray to, JSONArray cc, boolean htmlWrapNeeded, HashMap<String, String> macros) throws Exception {
		return  ImplProvider.getEmailNotificationAdapter().sendMail(subject,  getHtmlBody(content,  htmlWrapNeeded, macros), JSONUtil.removeDuplicateEntries(to), JSONUtil.removeDuplicateEntries(cc));
	}

	public static JSONObject sendMail(NotificationTemplate notificationTemplate, boolean includeCurrentUser) throws Exception{

		// Fetches every user mapping row for this template id; when there are none, the template's
		// own To and Cc lists are sent unchanged.
		DataObject notificationDO = DBHandler.getPersistenceObject().get("ITSFProductUserNotificationsTemplateVsUser", new Criteria(Column.getColumn("ITSFProductUserNotificationsTemplateVsUser", "NOTIFICATION_TEMPLATE_ID"), notificationTemplate.getTemplateId(), QueryConstants.EQUAL));

		if(!notificationDO.isEmpty()){
			Iterator<Row> rows = notificationDO.getRows("ITSFProductUserNotificationsTemplateVsUser", new Criteria(Column.getColumn("ITSFProductUserNotificationsTemplateVsUser", "TYPE"),  new Object[]{"MAIL_TO", "MAIL_CC"}, QueryConstants.IN));
			List <Long> toUsers = new ArrayList<Long>();
			List <Long> ccUsers = new ArrayList<Long>();
			while(rows.hasNext()){
				Row row = rows.next();
				Long userId = (Long) row.get("USER_ID");
				int type = (Integer) row.get("TYPE");
				// 1 = user added in To, 2 = user added in Cc
				switch (type) {
				case 1:
					toUsers.add(userId);
					break;
				case 2:
					ccUsers.add(userId);
					break;

				default:
					break;
				}
			}

			// To recipients are concatenated in this order: addresses for roles named in the To
			// macros, then addresses of directly mapped To users, then the template's existing To
			// addresses. Cc is built the same way below.
			JSONArray mailIds=com.calvodex.ads.fw.common.util.JSONUtil.concatJSONArray(getMailIdsBasedOnRoles(NotificationUtils.getRolesList(notificationTemplate.getToMacros()), includeCurrentUser),getUserMailIds(toUsers));
			notificationTemplate.setToMailIds(com.calvodex.ads.fw.common.util.JSONUtil.concatJSONArray(mailIds, notificationTemplate.getToMailIds()));

			mailIds=com.calvodex.ads.fw.common.util.JSONUtil.concatJSONArray(getMailIdsBasedOnRoles(NotificationUtils.getRolesList(notificationTemplate.getCcMacros()), includeCurrentUser),getUserMailIds(ccUsers));
			notificationTemplate.setCcMailIds(com.calvodex.ads.fw.common.util.JSONUtil.concatJSONArray(mailIds, notificationTemplate.getCcMailIds()));
		}

		// Passing true makes the content get wrapped in the HTML template.
		return sendMail(notificationTemplate.getMailSubject(), notificationTemplate.getMailContent(), notificationTemplate.getToMailIds(), notificationTemplate.getCcMailIds(), true);
	}

	public static String getHtmlBody(String message, boolean htmlWrapNeeded,HashMap<String, String> macros ) {

		try {
			if (!htmlWrapNeeded) {
				return message;
			} else {
				// Substitution order: {{body}} first, then each macro key, then adapter custom
				// macros, then I18N translation. Because the body goes in first, macro keys
				// written inside the message are replaced too, e.g. with a macro "{{name}}" to
				// "Admin", every "{{name}}" in body or template becomes "Admin".
				String htmlBody=getHtmlTemplate();
				htmlBody=htmlBody.replace("{{body}}", message);

				if(macros != null){
					for(Iterator<String> keys =macros.keySet().iterator();keys.hasNext();){
						String replaceKey=(String)keys.next();
						String replaceValue=(String)macros.get(replaceKey);
						// String.replace is literal and replaces every occurrence, so macro keys
						// need no regex escaping.
						htmlBody=htmlBody.replace(replaceKey, replaceValue);
					}
				}
				htmlBody=ImplProvider.getEmailNotificationAdapter().handleCustomMacros(htmlBody);
				return NotificationUtils.translateI18N(htmlBody);
			}
		} catch (Exception e) {
			// After any failure the method returns the cached template field instead, which is
			// null if the template was never loaded.
			LOGGER.log(Level.SEVERE, "Exception while getting html body",e);
		}
		return htmlTemplate;
	}

	public static String getHtmlTemplate() throws Exception {

		if(htmlTemplate == null){
			StringBuffer buffer = new StringBuffer();
			// Path is server.home plus a relative path from the service property, defaulting to
			// conf/itsf/common/notifications/NotificationMailTemplate.html.
			String templateFile = System.getProperty("server.home") + File.separator + ObjectFactory.getServiceProperty("its.notification.mail_template.file_name", "conf"+File.separator+"itsf"+File.separator+"common"+File.separator+"notifications"+File.separator+"NotificationMailTemplate.html");
			BufferedReader reader =  null;
			// Opened outside the try, so a missing file throws here before the finally block
			// exists and leaves the cache null.
			reader = new BufferedReader(new FileReader(templateFile));
			try {
				String templateString;
				while( (templateString=reader.readLine())!=null ){
					buffer.append(templateString);
					// readLine strips line terminators, so every line is rejoined with "\n",
					// including the last.
					buffer.append("\n");
				}
			} finally {
				reader.close();
			}
			htmlTemplate=buffer.toString();
			// Only the adapter-formatted text is cached, so later calls skip both the file read
			// and the formatting.
			htmlTemplate=ImplProvider.getEmailNotificationAdapter().formatMailTemplate(htmlTemplate);
		}
		return htmlTemplate;
	}


	public static  JSONArray getMailIdsBasedOnRoles(List<String> roles,boolean includeCurrentUser) throws Exception {
		return ImplProvider.getEmailNotificationAdapter().getMailIdsBasedOnRoles(roles,includeCurrentUser);
	}

	public static JSONArray getUserMailIds(List<Long> userId) throws Exception{
		return ImplProvider.getEmailNotificationAdapter().getUserMailIds(userId);
	}
}
