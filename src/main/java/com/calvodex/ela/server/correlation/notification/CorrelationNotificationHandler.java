/*
 * Builds and fills in mail content for correlation rule notifications. getDefaultCorrEmailMessage
 * loads a template and, through createTable and appendActionTable, renders up to five of the
 * rule's actions into %RULE_CONTENT%, leaving placeholders of the form %<actionConfigId>_<FIELD>%
 * in it. replaceFields later resolves such placeholders against a triggered alert's JSON, using
 * its FIELD_VALUES map keyed by action ID. reconfigureAlertMailContent writes regenerated HTML and
 * plain content back to NotfnConfiguration and then refreshes the notifier, while
 * isCorrelationProfile and getAllCorrNotifIds only query the notification tables.
 */
package com.calvodex.ela.server.correlation.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.nf.NewHTMLTemplate;
import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ela.server.correlation.auditdata.CorrNosqlIndexHandler;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrelationNotificationHandler {

	public static CorrelationNotificationHandler instance = null;

	private final static Logger LOGGER = Logger.getLogger(CorrelationNotificationHandler.class.getName());
	
	public static final String FIELD_VALUES_KEY = "FIELD_VALUES";
	
	/**
	 * Only fields whose FIELD_INDEX_NAME is in this list appear in the default mail table.
	 */
	public static final List<String> IMPORTANT_FIELDS = Arrays.asList("USERNAME", "HOSTNAME","REMOTEHOST", "DOMAIN", "SOURCE_IP", "CALLER", "LOG_EVENT_NAME", "SOURCE");
	private static final List<String> DEFAULT_MSG_FIELDS = Arrays.asList(ElasticUtils.DEFAULT_MESSAGE_FIELDS);
	/**
	 * %RULE_NAME% and %TRIGGERED_TIME% are replaced directly from top-level keys of the log JSON.
	 */
	private static final List<String> DEFAULT_FIELDS = Arrays.asList("RULE_NAME","TRIGGERED_TIME");

	private CorrelationNotificationHandler() {

	}

	public static CorrelationNotificationHandler getInstance() {
		if (instance == null) {
			instance = new CorrelationNotificationHandler();
		}
		return instance;
	}

	/**
	 * Expects log to hold, under FIELD_VALUES, a map from action config ID to a LinkedHashMap
	 * whose first entry's value is a field map. Any exception is logged and the text as last
	 * assigned is returned.
	 */
	public String replaceFields(String text, JSONObject log, boolean forSubject) {
		HashMap<Long, LinkedHashMap<String, Object>> fieldValues = (HashMap<Long, LinkedHashMap<String, Object>>) log
				.opt(FIELD_VALUES_KEY);
		// Matches tokens such as %12_USERNAME%: group 1 is the action ID digits, group 2 the field
		// name.
		Pattern actionFieldsPattern = Pattern.compile("\\%(\\d+)_(\\w+)\\%");
		Matcher actionFieldsMatcher = actionFieldsPattern.matcher(text);
		StringBuffer sb = new StringBuffer();
		try {
			while (actionFieldsMatcher.find()) {
			
				String macrosActionId = actionFieldsMatcher.group(1);
				String macrosField = actionFieldsMatcher.group(2);
				// ACTNDESC is filled from the action's description and needs no field values.
				if(macrosField.equals("ACTNDESC"))
				{
					actionFieldsMatcher.appendReplacement(sb, Matcher.quoteReplacement(CorrelationUtil.getActionDescription(Long.parseLong(macrosActionId))));
					continue;
				}
				// Only the first entry of the action's map is read, so values come from a single
				// field map.
				Iterator<Map.Entry<String, Object>> iterator = fieldValues.get(Long.parseLong(macrosActionId)).entrySet().iterator();
				
				String result = "";
				Map<String, Object>	value =(Map<String, Object>) iterator.next().getValue();
				
				String val;
				// For default message fields the subject gets a single space, which later counts
				// as non-empty and is kept.
				if(DEFAULT_MSG_FIELDS.contains(macrosField))
				{
					// message fields are left blank in the subject
					val = forSubject ? " " : CorrNosqlIndexHandler.getMessageField(value);
				}
				else
				{
					val= (String) value.get(macrosField);

				}
				
				// When the direct value is missing or empty, the action's associated fields are
				// tried in order and the first non-empty one wins.
				if(val == null || val.isEmpty()) {
					List<String> assFields = CorrelationUtil.getAssociatedFields(Long.parseLong(macrosActionId), macrosField);
					for(String field : assFields) {
						val = (String) value.get(field);
						if(val != null && !val.isEmpty()) {
							result = val;
							break;
						}
					}
				}
				else {
				result = val;
				}
				// A placeholder that resolves to nothing is written as "-".
				if(result.length() != 0) {
					actionFieldsMatcher.appendReplacement(sb, Matcher.quoteReplacement(result));
				} else {
					actionFieldsMatcher.appendReplacement(sb, "-");
				}
			}
			actionFieldsMatcher.appendTail(sb);
			text = sb.toString();
			
			for(int i= 0;i< DEFAULT_FIELDS.size();i++) {
				// quoteReplacement makes any $ or \ in the values literal instead of group
				// references.
				text = text.replaceAll("\\%"+DEFAULT_FIELDS.get(i)+"\\%", Matcher.quoteReplacement(log.optString(DEFAULT_FIELDS.get(i), null)));
			}
			// %ALERTNAME% takes the rule name, or "-" when the log has no RULE_NAME.
			text=text.replaceAll("\\%ALERTNAME\\%", Matcher.quoteReplacement(log.optString("RULE_NAME", "-")));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, e.getMessage(), e);
		}
		return text;
	}

	/**
	 * True only when the TYPE stored for this ID equals -1002; a missing row or any failure gives
	 * false.
	 */
	public boolean isCorrelationProfile(Long notifId) {
		boolean result = false;

		try {
			SelectQueryImpl query = new SelectQueryImpl(new Table("NotificationType"));
			query.addSelectColumn(Column.getColumn("NotificationType", "NOTIFID"));
			query.addSelectColumn(Column.getColumn("NotificationType", "TYPE"));
			Criteria crit = new Criteria(Column.getColumn("NotificationType", "NOTIFID"), notifId, 0);
			query.setCriteria(crit);
			DataObject dObj = PersistenceDBUtil.getPersistence().get(query);

			Long type = (Long) dObj.getFirstValue("NotificationType", "TYPE");

			if (type != null && type == -1002L) {
				result = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Picks the HTML or plain template by format; with a null ruleId no action table is built. On
	 * failure the stack trace is printed and the template is returned as replaced so far.
	 */
	public String getDefaultCorrEmailMessage(Long ruleId, boolean isHTMLFormat) {

		NewHTMLTemplate nht;
		if (isHTMLFormat) {
			nht = new NewHTMLTemplate("CorrAlertMailContent.html", null, true);
		} else {
			nht = new NewHTMLTemplate("CorrAlertMailContentPlain.txt", null, false);
		}
		String message = nht.getContent();
		ProductBundle rb = ProductBundle.getInstance();
		try {

			StringBuilder messageBuilder = new StringBuilder();
			if (ruleId != null) {

				JSONArray ruleActions = CorrelationUtil.getActionsAndFields(ruleId);
				createTable(messageBuilder, ruleActions, rb, isHTMLFormat);
			}
			// The inserted content keeps its %<actionConfigId>_<FIELD>% placeholders for
			// replaceFields to resolve.
			message = message.replaceAll("\\%RULE_CONTENT\\%", Matcher.quoteReplacement(messageBuilder.toString()));
			message = message.replaceAll("\\%RULE_NAME\\%", Matcher.quoteReplacement(CorrelationUtil.getRuleName(ruleId)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}

	/**
	 * Collects the NOTIFID of every NotfnConfiguration row joined to a CorrNotificationMapping; on
	 * failure the IDs gathered so far are returned.
	 */
	public static List<Long> getAllCorrNotifIds() {

		List<Long> notifIds = new ArrayList<>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrNotificationMapping"));
			selectQuery.addJoin(new Join("CorrNotificationMapping", "NotfnConfiguration", new String[] { "NOTIFID" },
					new String[] { "NOTIFID" }, 2));
			selectQuery.addSelectColumn(Column.getColumn("CorrNotificationMapping", "*"));
			selectQuery.addSelectColumn(Column.getColumn("NotfnConfiguration", "NOTIFID"));
			DataObject notifs = DataAccess.get(selectQuery);

			Iterator<?> itr = notifs.getRows("NotfnConfiguration");
			while (itr.hasNext()) {
				Row r = (Row) itr.next();
				notifIds.add(Long.parseLong(r.get("NOTIFID").toString()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return notifIds;

	}

	/**
	 * The heading, and in HTML the outer table, are written once, on the first action that has
	 * important fields, and the table is closed only if it was opened. Example: if only actions 0
	 * and 2 have such fields, one heading and two action blocks are written.
	 */
	private void createTable(StringBuilder builder, JSONArray actions, ProductBundle rb, boolean isHTMLFormat) {
		try {
			boolean tableFlag = false;
			boolean plainTableFlag = false;

			// At most the first five actions are considered, in array order; actions without
			// important fields are skipped but still count toward the five.
			for (int i = 0; i < 5 && i < actions.length(); i++) {
				JSONObject action = actions.getJSONObject(i);
				JSONArray fields = action.getJSONArray("FIELDS");

				List<JSONObject> availableFields = new ArrayList<>();
				for (int j = 0; j < fields.length(); j++) {
					JSONObject field = fields.getJSONObject(j);
					if (IMPORTANT_FIELDS.contains(field.optString("FIELD_INDEX_NAME",null))) {
						availableFields.add(field);
					}
				}

				if (availableFields.size() > 0) {
					if (isHTMLFormat && tableFlag == false) {
						builder.append(
								"<div style=\"font-family:Gotham, 'Verdana',Helvetica Neue, Helvetica, Arial, sans-serif;font-size:11px;line-height:30px;color:#585858;margin-top:10px;\">")
								.append(rb.getString("AlertMailNewHead6")).append("<br></div>");
						builder.append(
								"<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border:1px solid #e4e4e4\">");
						tableFlag = true;
					} else if(isHTMLFormat == false && plainTableFlag == false){
						builder.append("\n").append(rb.getString("AlertMailNewHead6"));
						plainTableFlag = true;
					}
					appendActionTable(builder, action, availableFields, rb, isHTMLFormat);
				}
			}
			if (isHTMLFormat && tableFlag) {
				builder.append("</table>");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void appendActionTable(StringBuilder builder, JSONObject action, List<JSONObject> availableFields,
			ProductBundle rb, boolean isHTMLFormat) throws JSONException {
		// A repeat count is folded into the description: HITS 3 and "Login failed." become "Login
		// failed 3 " plus the bundle's "times" text and a period.
		int occurance = action.getInt("HITS");
		String desc = action.optString("DESCRIPTION",null);
		String actionConfigId = action.optString("ACTION_CONFIG_ID",null);
		if (occurance > 1) {
			if (desc.endsWith(".")) {
				desc = desc.substring(0, desc.length() - 1);
			}
			desc = desc.concat(" " + occurance + " " + ProductBundle.getInstance().getString("EditAlert.times") + ".");
		}
		if (isHTMLFormat) {
			builder.append("<tr valign=\"top\">");
			// The time cell holds %<id>_ACTNTIME% and %<id>_ACTNDATE% placeholders, to be filled
			// by replaceFields.
			builder.append("<td  style=\"font-family:Gotham, 'Verdana',Helvetica Neue, Helvetica, Arial, sans-serif;font-size:10px;line-height:22px;background-color:#fafafa;border-right:1px solid #e4e4e4;text-align:right;padding-right:10px;padding-top:5px;border-bottom:1px solid #e4e4e4;\">%")
					.append(actionConfigId).append("_")
					.append("ACTNTIME%<div style=\"color:#585858;line-height:14px;\">&nbsp;%").append(actionConfigId).append("_")
					.append("ACTNDATE%</div></td>");
			builder.append("<td  style=\"padding:5px;border-bottom:1px solid #e4e4e4;\">");
			builder.append(
					"<div style=\"font-family:Gotham, 'Verdana',Helvetica Neue, Helvetica, Arial, sans-serif;font-size:11px;line-height:22px;padding-left:10px;\"><p><span style=\"color:#000;font-weight:bold;\">");
			builder.append(desc).append("</p></span></div>");
			builder.append(
					"<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"color: #444;\">");

			for (JSONObject field : availableFields) {
				builder.append("<tr>");
				builder.append("<td  style=\"font-family:Gotham, 'Verdana',Helvetica Neue, Helvetica, Arial, sans-serif;font-size:11px;line-height:22px;padding-left:10px;color:#000;\">")
						.append(field.optString("NAME",null)).append("</td>");
				// The value cell is a placeholder such as %12_USERNAME%, built from the action ID
				// and the field's FIELD_INDEX_NAME.
				builder.append(
						"<td  style=\"font-family:Gotham, 'Verdana',Helvetica Neue, Helvetica, Arial, sans-serif;font-size:11px;line-height:22px;padding-left:5px;\">: %")
						.append(actionConfigId).append("_").append(field.optString("FIELD_INDEX_NAME",null)).append("%")
						.append("</td>");
				builder.append("</tr>");
			}
			builder.append("</table></td></tr>");
		} else {
			// Plain layout: a time and date line with the description, then one "name :
			// placeholder" line per field.
			builder.append("\n\n%").append(actionConfigId).append("_").append("ACTNTIME%").append(" %").append(actionConfigId).append("_")
					.append("ACTNDATE%").append(" : ");
			builder.append(desc);
			builder.append("\n");
			for (JSONObject field : availableFields) {
				builder.append("\n");
				builder.append(field.optString("NAME",null)).append(" : ");
				builder.append("%").append(actionConfigId).append("_").append(field.optString("FIELD_INDEX_NAME",null)).append("%");
			}
		}

	}
	
	
	/*
	 * Regenerates the default mail content of the rule's notification profile.
	 * */
	public void reconfigureAlertMailContent(Long ruleId) {
		try {
			List<String> tableList = Arrays.asList("CorrNotificationMapping", "NotificationType", "NotfnConfiguration");
			Criteria criteria = new Criteria(Column.getColumn("CorrNotificationMapping", "RULE_ID"), ruleId,
					0);
			// Reads the rule's mapping, notification type and configuration rows in a single call.
			DataObject dataObject = PersistenceDBUtil.getPersistence().get(tableList, criteria);
			if (dataObject != null && dataObject.containsTable("NotfnConfiguration")) {
				// Only the first mapping and the first configuration row are used.
				Long notifId = (Long) dataObject.getFirstValue("CorrNotificationMapping", "NOTIFID");
				Row row = dataObject.getFirstRow("NotfnConfiguration");
				row.set("MAIL_CONTENT", getDefaultCorrEmailMessage(ruleId, true));
				row.set("MAIL_CONTENT_PLAIN", getDefaultCorrEmailMessage(ruleId, false));
				dataObject.updateRow(row);
				PersistenceDBUtil.getPersistence().update(dataObject);
				// Called only after the new content has been persisted.
				NotificationManager.getInstance().refreshNotifier(notifId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
