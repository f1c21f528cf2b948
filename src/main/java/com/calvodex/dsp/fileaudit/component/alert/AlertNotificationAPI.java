/*
 * A lazily created singleton builds the body of an alert e-mail from an event row and an alert
 * configuration row. getAlertMessage reads the mail API's content-type flag. It then produces
 * either an HTML page or tab-separated plain text with the same content. The HTML page has a box
 * with the alert message and severity, followed by a two-column event-details table. Event fields
 * are taken in the order of AlertMailColumnConfiguration's priority-sorted list; each value is
 * converted by parseValue and labelled through the resource bundle. getSeverity maps the severity
 * number to a localized label, and escapeHtml is applied to the message and values only in the
 * HTML form.
 */
package com.calvodex.dsp.fileaudit.component.alert;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.mail.SendMailAPI;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

//handle alert notification
public class AlertNotificationAPI {
	
	/**
	 * Volatile together with the double-checked locking in getInstance, so another thread never
	 * sees a partly built instance.
	 */
	private static volatile AlertNotificationAPI notificationAPI = null;
	/**
	 * The same list object that AlertMailColumnConfiguration holds; touching it here triggers
	 * loading of the column definitions.
	 */
	private static ArrayList<AlertMailColumnConfiguration> columnList = AlertMailColumnConfiguration.getColumnList();
	
	private AlertNotificationAPI() {
		
	}
	
	public static AlertNotificationAPI getInstance() {
		if (notificationAPI == null) {
			synchronized (AlertNotificationAPI.class) {
				if (notificationAPI == null) {
					notificationAPI = new AlertNotificationAPI();
				}
			}
		}
		return notificationAPI;
	}
	/**
	 * message is assigned only after the whole body is built, so any exception during building
	 * returns an empty string.
	 */
	public String getAlertMessage(Row eventDetails, Row alertCOnfigRow) {
		String message = "";
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try{
			boolean isContentTypePlain = SendMailAPI.getInstance().getIsContentTypePlain();
			String alertMessage = (String) eventDetails.get("MESSAGE");
			Object severityOb = alertCOnfigRow.get("SEVERITY");
			// An unknown or missing severity gives an empty label.
			String severityStr = getSeverity(severityOb);
			if (!isContentTypePlain) {
				// The message is escaped because it is placed inside HTML markup, so characters
				// like < appear as text.
				alertMessage = escapeHtml(alertMessage);
				String alertMessageTab = "<table width = \"70%\" align =\"center\" cellpadding=\"2\" cellspacing=\"3\" Style=\"border:1px dashed #FF0000;\">" + "<tr><td><table width = \"100%\" align = \"center\" cellpadding=\"2\" cellspacing=\"3\" Style=\"border:1px solid #FF0000;\">" + "<tr><td width=\"15%\" align=\"right\"><span style = \"color:#000000;font-family:Verdana,Arial,Helvetica,sans-serif;font-size:10px;font-weight:bold;text-decoration:none;\" >" + rb.getString("fap.alerts.alert_message") + ":</span></td><td>" + "<span style = \"font-family: Verdana,Arial,Helvetica,sans-serif;font-size:11px;color:#000000;text-decoration:none;\">" + alertMessage + "</span></td></tr>" + "<tr><td width=\"15%\" align=\"right\"><span style = \"color:#000000;font-family:Verdana,Arial,Helvetica,sans-serif;font-size:10px;font-weight:bold;text-decoration:none;\">" + rb.getString("fap.alerts.severity") + ":</span></td><td>" + "<span style = \"font-family: Verdana,Arial,Helvetica,sans-serif;font-size:11px;color:#000000;text-decoration:none;\">" + severityStr + "</span></td></tr>";
				alertMessageTab += "</table></td></tr></table>";
				StringBuffer messageBuffer = new StringBuffer();
				messageBuffer.append("<html><head><meta content=\"text/plain; charset=UTF-8\" http-equiv=\"Content-Type\">" + "<style type=\"text/css\">.style1 {font-family: Arial, Helvetica, sans-serif;\tfont-size: 12px;} .rowtable2 {font-family:Verdana,Arial,Helvetica,sans-serif;font-size:10px;font-weight:normal;text-decoration:none;} .adminselected1 {background-color:#BABDFF;background-position:right top;color:#000000;font-size:10px;font-weight:bold;height:26px;}</style></head>");
				messageBuffer.append("&nbsp;&nbsp;<body>"); messageBuffer.append(alertMessageTab);
				messageBuffer.append("<br><br><table width=\"70%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"1\" bgcolor=\"#E8E8E8\"> <tr colspan = 2 height = 24 bgcolor = \"#efefef\">" + "<td ><span style = \"color:#000000;font-family:Verdana,Arial,Helvetica,sans-serif;font-size:10px;font-weight:bold;text-decoration:none;\" >" + rb.getString("fap.alerts.event_details") + "</span></td></tr>");
				eventDetails.getColumns(); messageBuffer.append(" ");
				// k counts only emitted rows, so skipped columns do not break the white/grey
				// alternation; for example, the first shown row gets #FFFFFF and the second gets
				// #F9F9F9.
				int k = 0; String action = "";
				Iterator<AlertMailColumnConfiguration> keySetIt = columnList.iterator();
				while (keySetIt.hasNext()) {
					AlertMailColumnConfiguration columnConf = (AlertMailColumnConfiguration) keySetIt.next();
					String key = columnConf.getDisplayName();
					Object value = eventDetails.get(columnConf.getColumnName());
					// Fields that are null or JSONObject.NULL are left out entirely.
					if (value != null && !value.equals(JSONObject.NULL)) {
						value = columnConf.parseValue(value);
						// action holds the converted action name, so it affects only the columns
						// that come after ACTION_ID in priority order; earlier columns are checked
						// against an empty action.
						if (columnConf.getColumnName().equals("ACTION_ID")) action = value.toString();
						// For rename or move actions the single file-name row is dropped. For any
						// other action, including before action is known, the old and new
						// file-name rows are dropped. The keys compared are display-name resource
						// keys.
						if ((action.equals(rb.getString("fap.actions.file_folder_renamed")) || action.equals(rb.getString("fap.actions.file_folder_moved"))) ? (key.equals("fap.fileaudit.alert.message.file_name"))
								: (key.equals("fap.reports.oldfilename") || key.equals("fap.reports.newfilename")))
							continue;
						if ((k % 2) == 0) {
							messageBuffer.append("<tr style =\"font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 10px;font-weight: normal;text-decoration: none;background-color: #FFFFFF;border-bottom: 1px solid #E8E8E8;height: 25px;\"><td width=\"100\">" + "<span style = \"color:#000000;font-family:Verdana,Arial,Helvetica,sans-serif;font-size:10px;font-weight:bold;text-decoration:none;\" >");
							// The display name is a resource key, resolved here to the localized
							// label.
							messageBuffer.append(rb.getString(key));
							messageBuffer.append("</span></td><td width = \"150\"> <span style = \"font-family: Verdana,Arial,Helvetica,sans-serif;font-size:11px;color:#000000;text-decoration:none;\">&nbsp;&nbsp;");
							messageBuffer.append(escapeHtml(value));
							messageBuffer.append("</td></tr>");
						} else {
							messageBuffer.append("<tr style =\"font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 10px;font-weight: normal;text-decoration: none;background-color: #F9F9F9;border-bottom: 1px solid #E8E8E8;border-right:1px solid #E8E8E8;height: 25px;\"><td width=\"100\">" + "<span style = \"color:#000000;font-family:Verdana,Arial,Helvetica,sans-serif;font-size:10px;font-weight:bold;text-decoration:none;\" >");
							messageBuffer.append(rb.getString(key));
							messageBuffer.append("</span></td><td width = \"150\"> <span style = \"font-family: Verdana,Arial,Helvetica,sans-serif;font-size:11px;color:#000000;text-decoration:none;\">&nbsp;&nbsp;");
							messageBuffer.append(escapeHtml(value));
							messageBuffer.append("</td></tr>");
						}
						k++;
					}
				}
				// Closes the details table opened above, then the body and the page.
				messageBuffer.append("</table></body></html>");
				message = messageBuffer.toString();
			} else {
				// In the plain form each line reads "label<TAB>:<TAB>value".
				String alertMessageTab = "\n" + rb.getString("fap.alerts.alert_message") + "\t:\t" + alertMessage + "\n" + rb.getString("fap.alerts.severity") + "\t:\t" + severityStr + "\n";
				StringBuffer messageBuffer = new StringBuffer();
				messageBuffer.append("\n");
				messageBuffer.append(alertMessageTab); messageBuffer.append("\n");
				messageBuffer.append(rb.getString("fap.alerts.event_details")); messageBuffer.append("\n");
				eventDetails.getColumns(); messageBuffer.append(" ");
				String action = "";
				Iterator<AlertMailColumnConfiguration> keySetIt = columnList.iterator();
				while (keySetIt.hasNext()) {
					AlertMailColumnConfiguration columnConf = (AlertMailColumnConfiguration) keySetIt.next();
					String key = columnConf.getDisplayName();
					Object value = eventDetails.get(columnConf.getColumnName());
					if (value != null && !value.equals(JSONObject.NULL)) {
						value = columnConf.parseValue(value);
						if (columnConf.getColumnName().equals("ACTION_ID")) {
							action = value.toString();
						}
						// The same file-name filter as in the HTML branch, driven by the action
						// seen so far.
						if ((action.equals(rb.getString("fap.actions.file_folder_renamed")) || action.equals(rb.getString("fap.actions.file_folder_moved"))) ? (key.equals("fap.fileaudit.alert.message.file_name")) : (key.equals("fap.reports.oldfilename") || key.equals("fap.reports.newfilename"))) {
							continue;
						}
						messageBuffer.append("");
						messageBuffer.append(rb.getString(key));
						messageBuffer.append("\t:\t");
						// The value is appended unescaped because the body is plain text.
						messageBuffer.append(value);
						messageBuffer.append("\n");
					}
				}
				messageBuffer.append("\n");
				message = messageBuffer.toString();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}

	/**
	 * Replaces the five HTML-special characters with entities; for example, a<b becomes a&lt;b. A
	 * null value becomes the text "null".
	 */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * 1 maps to attention, 2 to trouble and 3 to critical. null, any other number or non-numeric
	 * input (whose parse failure is caught) returns an empty string.
	 */
	public String getSeverity(Object severityOb) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		String severityStr = "";
		try {
			if (severityOb != null) {
				int severityId = Integer.parseInt(severityOb.toString());
				if (severityId == 1)
				{
					severityStr = rb.getString("fap.common.attention");
				}
				if (severityId == 2)
				{
					severityStr = rb.getString("fap.common.trouble");
				}
				if (severityId == 3)
				{
					severityStr = rb.getString("fap.common.critical");
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return severityStr;
	}
}
