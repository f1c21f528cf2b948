/*
 * Imports alert profiles from an XML file whose root is "Alerts", turning each "Alert" element
 * into notification rows (criteria, notification type, configuration, expressions, host and group
 * mappings) that are persisted one alert at a time. importAlertProfile drives the whole flow. It
 * parses the file, reads the shared CommonData, picks a ProfileImport instance for each alert's
 * TYPE, backs up and overwrites selected existing profiles, and walks each alert's child tags into
 * rows on one DataObject per alert. The private helpers build criteria JSON, look up existing
 * profile ids, add unknown log types, drop hosts already covered by a group, and rewrite
 * compliance data. The static fields persistence, userID and isAdmin are set at the start of every
 * import and read by the helpers, while updatedHosts collects host and group names across imports.
 */
package com.calvodex.ela.server.common.exportimporthandler.importprofile.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.la.LaUtil;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ela.server.common.alerts.AlertProfileActionHandler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.exportimporthandler.ProfileExportImportObjectFactory;
import com.calvodex.ela.server.common.exportimporthandler.importprofile.ProfileImport;
import com.calvodex.ela.server.compliance.util.ComplianceUtil;
import com.calvodex.ela.server.security.wrapper.XMLDocumentBuilderWrapper;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.io.file.FileHandler;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class AlertProfileImportActionHandler
{
	public static final Logger LOGGER = Logger.getLogger(AlertProfileImportActionHandler.class.getName());
	/**
	 * Set by importAlertProfile before any helper runs; removeGroupHosts reads it, so the helpers
	 * depend on an import having started.
	 */
	private static Persistence persistence = null;
	/**
	 * Overwritten on every import; when it is null the UserToNotificationType row is not added for
	 * the alert.
	 */
	private static Long userID = null;
	private static boolean isAdmin = false;
	/**
	 * Tag names listed here keep their case when stored as an expression COLUMN_NAME in
	 * addAlertConstraint, and every other tag name is upper-cased: "eventid" becomes "EVENTID",
	 * while "JSONAlertFormat" stays as written.
	 */
	private static List<String> unmodifiableAlertColumns = Arrays.asList(new String[]{"AlertMsgType", "JSONAlertCrit", "JSONAlertTxtVal", "JSONAlertFormat", "CustomTriggerStartEnd"});
	/**
	 * Names of hosts and host groups that received a notification mapping; each name is added at
	 * most once, and this class does not clear the list.
	 */
	private static List<String> updatedHosts = new ArrayList<String>();
	
	/**
	 * The returned "status" is invalidprofile, failed, existingprofile, duplicate, invalidAlerts,
	 * incidentwfskipped or success, or the non-success status from an instance's doImport. Alerts
	 * are persisted one by one, so an early return or a failure part-way leaves the alerts already
	 * stored in this loop in place. The input file is deleted and an audit entry written only when
	 * the final status is success.
	 */
	public static JSONObject importAlertProfile(Long userid, Long clientViewid, boolean admin, String path, JSONObject requestObject) throws ParserConfigurationException, JSONException, IOException
	{
		userID = userid;
		isAdmin = admin;
		ArrayList<String> auditProfileNameList = new ArrayList<String>();
		JSONObject returnObject = new JSONObject();
		// Hold the id and name of the profile currently backed up for overwrite; -1 and empty mean
		// no backup. They are reset after each alert is saved or restored, so the catch block only
		// restores the one in progress.
		Long backupProfileId = -1L;
		String backupProfileName = "";

		// SELECTEDALERTS is a comma-separated list of alert names chosen for overwrite; the pieces
		// are split on commas without trimming each one, so "A, B" yields "A" and " B".
		String failedReports_str = requestObject.optString("SELECTEDALERTS", null);
		String INPUTFILE = path;
		List<String> failedReports = new ArrayList<String>();
		
		if(failedReports_str != null && !"".equals(failedReports_str))
		{
			failedReports_str = failedReports_str.trim();
		}
		if(failedReports_str != null && !"".equals(failedReports_str))
		{
			String[] fr = failedReports_str.split(",");
			for(int frLen=0; frLen<fr.length; frLen++)
			{
				failedReports.add(fr[frLen]);
			}
		}
		persistence = PersistenceDBUtil.getPersistence();
		// A parse error from this builder surfaces as SAXParseException and ends in status
		// invalidprofile without running instance cleanup.
		DocumentBuilder docBuilder = XMLDocumentBuilderWrapper.getSecuredDocumentBuilder();
		Map<String, Object> commonData = new HashMap<String, Object>();
		ProfileImport alertProfileInstance = null;
		HashSet<ProfileImport> alertInstances = new HashSet<ProfileImport>();

		JSONObject result = null;
		try
		{
			Document doc = docBuilder.parse(new File(INPUTFILE.trim()));
			// normalize text representation
			doc.getDocumentElement().normalize();
			String root_node_value = doc.getDocumentElement().getNodeName();
			if("Alerts".equals(root_node_value))
			{
				// Only the first CommonData element is read; each child element's name maps to its
				// text. This map is shared with every instance's doImport and doCleanUp, and it
				// also receives alertName for each alert.
				NodeList commonDataNode = doc.getElementsByTagName("CommonData");
				if(commonDataNode.getLength() != 0){
					NodeList commonElements = commonDataNode.item(0).getChildNodes();
					for (int i = 0; i < commonElements.getLength(); i++) {
						Node commonElement = commonElements.item(i);
						if(commonElement.getNodeType() == Node.ELEMENT_NODE){
							commonData.put(commonElement.getNodeName(),commonElement.getTextContent());
						}
					}
				}
				
				JSONArray missedAlerts = new JSONArray();
				// getElementsByTagName matches Alert elements at any depth in document order, not
				// only direct children of the root.
				NodeList list_Of_Alerts = doc.getElementsByTagName("Alert");
				int total_Alerts = list_Of_Alerts.getLength();
				
				if(total_Alerts < 1)
				{
					returnObject.put("status", "invalidprofile");
					return returnObject;
				}

				// These values live outside the loop. alert_triggertime starts at "0" and keeps
				// the previous alert's value when a later alert has no TRIGGERTIME, and
				// isWFSkipped and hasinvalidAlerts stay set once any alert sets them.
				String alert_name = "";
				String alert_status = "";
				String alert_type = "";
				String alert_criticality = "";
				String alert_noofoccurrence = "";
				String alert_notifinterval = "";
				String alert_triggertime = "0";
				String alert_notifName = "";
				Boolean isWFSkipped = false;
				Boolean hasinvalidAlerts = false;
				
				for (int alertIndex = 0; alertIndex < total_Alerts; alertIndex++)
				{
					// Reset for each alert so that the catch block restores and cleans up using
					// the alert in progress.
					result = null;
					alertProfileInstance = null;
					
					Node alert_Node = list_Of_Alerts.item(alertIndex);
					Node alertProfileTag = null;
					
					if (alert_Node.getNodeType() == Node.ELEMENT_NODE)
					{
						NamedNodeMap alert_Attribute = alert_Node.getAttributes();
						// A missing ISRESOLVENEEDED counts as false. When it is true, notifName is
						// a resource key: the stored NOTIFNAME is the key, while alert_name, used
						// for lookups and duplicate checks, is its resolved text.
						boolean isResolveNeeded = Boolean.parseBoolean(alert_Attribute.getNamedItem("ISRESOLVENEEDED") == null ? "false" : alert_Attribute.getNamedItem("ISRESOLVENEEDED").getNodeValue());
						if(isResolveNeeded)
						{
							alert_notifName = alert_Attribute.getNamedItem("notifName").getNodeValue();
							ProductBundle i18n = ProductBundle.getInstance();
							alert_name = i18n.getString(alert_notifName);
						}
						else
						{
							alert_name = alert_notifName = alert_Attribute.getNamedItem("Name").getNodeValue();
						}
						alert_status = alert_Attribute.getNamedItem("STATUS").getNodeValue();
						alert_type = alert_Attribute.getNamedItem("TYPE").getNodeValue();
						alert_criticality = alert_Attribute.getNamedItem("CRITICALITY").getNodeValue();
						alert_noofoccurrence = alert_Attribute.getNamedItem("NOOFOCCURRENCE").getNodeValue();
						alert_notifinterval = alert_Attribute.getNamedItem("NOTIFINTERVAL").getNodeValue();
						
						// The instance is chosen from TYPE before the source check. A type -1002
						// alert is refused when IMPORTSOURCE is AlertProfileImport, and any other
						// type is refused when it is CorrelationRuleImport; both cases return
						// failed with differentimportsource.
						alertProfileInstance = ProfileExportImportObjectFactory.getImportInstance(Long.valueOf(alert_type));
						if(Long.valueOf(alert_type) == -1002L && requestObject.optString("IMPORTSOURCE", null).equals("AlertProfileImport")){
							returnObject.put("status", "failed");
							returnObject.put("differentimportsource", true);
							return returnObject;
						} 
						else if(Long.valueOf(alert_type) != -1002L && requestObject.optString("IMPORTSOURCE", null).equals("CorrelationRuleImport")){
							returnObject.put("status", "failed");
							returnObject.put("differentimportsource", true);
							return returnObject;
						}
						
						alertProfileInstance.init(userid, isAdmin, clientViewid);
						// Every initialised instance is kept so that its doCleanUp runs at normal
						// completion, on an existing-profile return, or in the catch block.
						alertInstances.add(alertProfileInstance);
						
						JSONObject instanceData = alertProfileInstance.dataInstance.getData();
						if(alert_Node instanceof Element)
						{
							Element alertElement = (Element) alert_Node;
							// The first descendant carrying the instance's tag name holds the
							// instance-specific payload passed to doImport; the child loop below
							// skips that same tag.
							alertProfileTag = (Node) alertElement.getElementsByTagName(alertProfileInstance.dataInstance.getTagName()).item(0);
						}
						
						// On an existing profile, all instances seen so far are cleaned up and the
						// method returns existingprofile at once; alerts already persisted earlier
						// in this loop remain.
						if(alertProfileInstance.checkExistingProfile(alert_name))
						{
							for(ProfileImport instance : alertInstances){
								instance.doCleanUp(null,commonData);
							}
							
							JSONObject retObj = new JSONObject();
							retObj.put("status", "existingprofile");
							return retObj;
						}
						
						if(alert_Attribute.getNamedItem("TRIGGERTIME") !=null)
						{
							alert_triggertime = alert_Attribute.getNamedItem("TRIGGERTIME").getNodeValue();
						}

						JSONObject advNotif = null;
						boolean delAlert = false;
						// Overwrite path: the current profile with this name is backed up first.
						// If getReportId finds none (-1) or the backup fails, the alert is skipped
						// and the result later reports invalidAlerts.
						if(failedReports != null && failedReports.contains(alert_name)) //if it is overwritten
						{
							backupProfileId = getReportId(alert_name);
							backupProfileName = alert_name;
							if(backupProfileId == -1)
							{
								hasinvalidAlerts = true;
								returnObject.put("invalidAlerts", true);
								continue;
							}
							if(!alertProfileInstance.createBackUpProfile(backupProfileId))
							{
								hasinvalidAlerts = true;
								backupProfileId = -1L;
								backupProfileName = "";
								returnObject.put("invalidAlerts", true);
								continue;
							}
							delAlert = true;
						}

						// The alert is imported only when checkBeforeSave returns false; otherwise
						// it may be reported as a duplicate in the else branch at the end.
						boolean available_alert = AlertProfileActionHandler.checkBeforeSave(alert_name,ResourceBundleMgr.getInstance().getLocale());
						
						if (!available_alert)
						{
							commonData.put("alertName", alert_name);
							// One DataObject collects every row for this alert, so a single update
							// writes them together.
							DataObject db = persistence.constructDataObject();
							
							// For instances that need handling, doImport runs before any row is
							// built. A non-success result restores the backup taken above and
							// becomes the method's return value, and a successful result's
							// corr_rule_id is read later for Correlation profiles.
							if(instanceData.getBoolean("isHandlingNeeded")){
								result = alertProfileInstance.doImport(alertProfileTag.getTextContent(),commonData);
								if(result != null && !"success".equals(result.optString("status",null))) {
									alertProfileInstance.restoreBackUpProfile(backupProfileId, backupProfileName);
									backupProfileId = -1L;
									backupProfileName = "";
									return result;
								}
							}

							// The CRIT_ID of this LACriteria row is copied as NOTIFID or CRIT_ID
							// onto every other row of this alert, which ties them together in the
							// single persistence.update.
							Row lcRow = new Row("LACriteria");
							lcRow.set("CRITERIA_NAME", alert_name);
							db.addRow(lcRow);

							Row ntRow = new Row("NotificationType");
							ntRow.set("NOTIFID", lcRow.get("CRIT_ID"));
							ntRow.set("NOTIFNAME", alert_notifName);
							// Numeric attributes are parsed here, so a non-numeric TYPE,
							// NOOFOCCURRENCE, NOTIFINTERVAL, STATUS or TRIGGERTIME throws and ends
							// in status failed via the catch block.
							ntRow.set("TYPE", new Long(alert_type));
							ntRow.set("NOOFOCCURRENCE", new Integer(alert_noofoccurrence));
							ntRow.set("NOTIFINTERVAL", new Integer(alert_notifinterval));
							ntRow.set("CRITICALITY", alert_criticality);
							ntRow.set("STATUS", new Integer(alert_status));
							ntRow.set("TRIGGERTIME", Integer.valueOf(alert_triggertime));
							ntRow.set("ISRESOLVENEEDED", isResolveNeeded);
							
							db.addRow(ntRow);
							// Correlation profiles also get a mapping row to the rule id returned
							// by doImport, so this relies on result having been set by the
							// doImport call above.
							if("Correlation".equals(alertProfileInstance.dataInstance.getTagName())){
								Row mappingRow = new Row("CorrNotificationMapping");
								mappingRow.set("NOTIFID",ntRow.get("NOTIFID"));
								mappingRow.set("RULE_ID",result.getLong("corr_rule_id"));
								db.addRow(mappingRow);
							}
							
							Row userTonf = new Row("UserToNotificationType");
							userTonf.set("NOTIFID", ntRow.get("NOTIFID"));
							if(userID != null){
								userTonf.set("USER_ID", userID);
								db.addRow(userTonf);
							}

							// Each element child of the Alert becomes rows on db according to its
							// tag name, and text nodes such as whitespace are skipped. For type
							// 255, tabName keeps the last SEVERITY element name and otherwise
							// stays EventLog.
							NodeList alert_childs = alert_Node.getChildNodes();
							int alert_childs_length = alert_childs.getLength();
							boolean mailAndSms = false;
							Row nctRow = null;
							String[] hostNames = null;
							String[] groupNames = null;
							JSONArray jsonCritArr = new JSONArray();				
							String tabName = "EventLog";
							

							for (int i = 0; i < alert_childs_length; i++)
							{
								Node alert_tag = alert_childs.item(i);
								if (alert_tag.getNodeType() == Node.ELEMENT_NODE)
								{
									String tag_name = alert_tag.getNodeName();

									// The NotfnConfigType row starts as POPUP and is created only
									// when child index 1 is an element. With indented XML that is
									// the first element after the leading whitespace text node;
									// the Mail and SMS branches update this same row.
									if(i == 1)
									{
										nctRow = new Row("NotfnConfigType");
										nctRow.set("NOTIFID",lcRow.get("CRIT_ID"));
										nctRow.set("NOTIFTYPE", "POPUP");
										db.addRow(nctRow);
									}

									if(!tag_name.equals(alertProfileInstance.dataInstance.getTagName()))
									{
										if ("LogType".equals(tag_name))
										{
											NamedNodeMap log_type_Attr = alert_tag.getAttributes();
											String alert_log_type = log_type_Attr.getNamedItem("TYPE").getNodeValue();
											String alert_log_value = log_type_Attr.getNamedItem("VALUE").getNodeValue();
											CheckAndAddNewLogType(alert_log_type,alert_log_value);
										}
										else if ("Mail".equals(tag_name))
										{
											NamedNodeMap mail_Attribute = alert_tag.getAttributes();
											String toAddress = mail_Attribute.getNamedItem("MAILID").getNodeValue();
											String subject = mail_Attribute.getNamedItem("MAIL_SUBJECT").getNodeValue();
											String mailDesc = mail_Attribute.getNamedItem("MAIL_DESCRIPTION").getNodeValue();
											String mailContent = (mail_Attribute.getNamedItem("MAIL_CONTENT") == null) ? "" : mail_Attribute.getNamedItem("MAIL_CONTENT").getNodeValue();
											String mailContentPlain = (mail_Attribute.getNamedItem("MAIL_CONTENT_PLAIN") == null) ? "" : mail_Attribute.getNamedItem("MAIL_CONTENT_PLAIN").getNodeValue();

											Row ncRow = new Row("NotfnConfiguration");
											ncRow.set("NOTIFID", lcRow.get("CRIT_ID"));
											ncRow.set("MAILID", toAddress);
											ncRow.set("MAIL_SUBJECT", subject);
											ncRow.set("MAIL_DESCRIPTION", mailDesc);
											ncRow.set("MAIL_CONTENT", mailContent);
											ncRow.set("MAIL_CONTENT_PLAIN", mailContentPlain);
											db.addRow(ncRow);

											// Mail switches the type to MAIL and sets mailAndSms,
											// so a later SMS tag produces "MAIL,SMS". An SMS tag
											// before Mail ends as MAIL, because Mail overwrites
											// the value.
											nctRow.set("NOTIFTYPE", "MAIL");
											db.updateRow(nctRow);
											mailAndSms = true;
										}
										else if ("SMS".equals(tag_name))
										{
											NamedNodeMap sms_Attribute = alert_tag.getAttributes();
											String toNumber = sms_Attribute.getNamedItem("TO").getNodeValue();
											String smsDesc = sms_Attribute.getNamedItem("MESSAGE").getNodeValue();

											Row ncRow = new Row("NotfnConfigurationSms");
											ncRow.set("NOTIFID",lcRow.get("CRIT_ID"));
											ncRow.set("SMSID",toNumber);
											ncRow.set("SMS_DESCRIPTION",smsDesc);
											db.addRow(ncRow);

											String notifType = "SMS";
											if(mailAndSms)
											{
												notifType = "MAIL,SMS";
											}

											nctRow.set("NOTIFTYPE", notifType);
											db.updateRow(nctRow);
										}
										else if ("RunScript".equals(tag_name))
										{
											NamedNodeMap script_Attribute = alert_tag.getAttributes();
											String scriptLocation = script_Attribute.getNamedItem("LOCATION").getNodeValue();
											String scriptArgs = script_Attribute.getNamedItem("ARGUMENTS").getNodeValue();

											Row trRow = new Row("ScriptDetails");
											trRow.set("NOTIFID", lcRow.get("CRIT_ID"));
											trRow.set("LOCATION", scriptLocation);
											trRow.set("ARGUMENTS", scriptArgs);
											db.addRow(trRow);
										}
										else if ("IncidentWorkflow".equals(tag_name))
										{
											NamedNodeMap workflow_Attribute = alert_tag.getAttributes();
											String templateId = workflow_Attribute.getNamedItem("TEMPLATE_ID").getNodeValue();
											String wfInput = workflow_Attribute.getNamedItem("WF_INPUT").getNodeValue();	

											JSONArray wfInputArr = new JSONArray(wfInput);

											// Workflow rows are added only when IMUtil accepts the
											// template with these inputs. Otherwise the alert is
											// still imported, and the final status becomes
											// incidentwfskipped unless a higher-ranked status
											// applies.
											if (IMUtil.checkTemplateExists(Long.parseLong(templateId), wfInputArr))
											{
												Row trRow = new Row("ELAIncidentWFDetails");
												trRow.set("NOTIFID", lcRow.get("CRIT_ID"));
												trRow.set("IM_WF_TEMPLATE_ID", Long.parseLong(templateId));
												db.addRow(trRow);

												// One ELAIncidentWFInputs row is added per input
												// object; DATA_BLOCK_ID and INPUT_TYPE_ID are parsed
												// through toString, so both JSON numbers and numeric
												// strings are accepted.
												for (int ind = 0; ind < wfInputArr.length(); ind++)
												{
													JSONObject wfInpObj = wfInputArr.getJSONObject(ind);
													Row wfInpRow = new Row("ELAIncidentWFInputs");
													wfInpRow.set("NOTIFID", lcRow.get("CRIT_ID"));
													wfInpRow.set("IM_WF_TEMPLATE_ID", Long.parseLong(templateId));
													wfInpRow.set("DATA_BLOCK_ID", Long.parseLong(wfInpObj.get("DATA_BLOCK_ID").toString()));
													wfInpRow.set("INPUT_TYPE_ID", Long.parseLong(wfInpObj.get("INPUT_TYPE_ID").toString()));
													wfInpRow.set("ATTRIB_VALUE", wfInpObj.get("ATTRIB_VALUE"));
													db.addRow(wfInpRow);
												}
											}
											else
											{
												LOGGER.log(Level.INFO, "WF skipped, templateId does not exist :: " + templateId);
												isWFSkipped = true;
											}

										}
										else if ("MESSAGE".equals(tag_name))
										{
											NodeList msg_childs = alert_tag.getChildNodes(); //Include & Exclude
											int msg_childs_length = msg_childs.getLength();
											// For type 255, each Include or Exclude child becomes
											// one criteria entry: Include uses condition 4 and any
											// other child name uses 9, with type 101 for a value
											// that parses as a long and 102 otherwise.
											if(alert_type.equalsIgnoreCase("255")){
												for (int x = 0; x < msg_childs_length; x++)
												{
													Node type = msg_childs.item(x);
													if (type.getNodeType() == Node.ELEMENT_NODE)
													{
														String condition = type.getNodeName();
														int condi = (condition.equalsIgnoreCase("Include") ? 4 : 9);
														String value = type.getFirstChild().getNodeValue();
														jsonCritArr.put(prepareJSONObject(tag_name, value, condi, getCriteriaType(value)));
													}
												}								
											}else{
												// For other types, Include and Exclude merge into
												// one MESSAGE expression value: include "a" with no
												// exclude gives "a", include "a,b" with no exclude
												// gives "a,b|", and include "a" with exclude "c"
												// gives "a|c".
												String include = "";
												String exclude = "";
												String message = "";
												String includeBool = "";
												String excludeBool = "";

												for (int j = 0; j < msg_childs_length; j++)
												{
													Node type = msg_childs.item(j);
													if (type.getNodeType() == Node.ELEMENT_NODE)
													{
														String columnType = type.getNodeName();
														String columnSev = type.getFirstChild().getNodeValue();
														if ("Include".equals(columnType)) {
															NamedNodeMap include_boolean = type.getAttributes();
															includeBool = include_boolean.getNamedItem("Boolean").getNodeValue();
															include = columnSev;
														}
														else if ("Exclude".equals(columnType)) {
															NamedNodeMap exclude_boolean = type.getAttributes();
															excludeBool = exclude_boolean.getNamedItem("Boolean").getNodeValue();
															exclude = columnSev;
														}
													}
												}

												if(include != null){
													if(include.indexOf(",") == -1 && "".equals(exclude)) {
														message = include;
													}
													else {
														message = include +"|"+ exclude;
													}
												}
												if((include == null) && (exclude!= null)){
													message = "|"+ exclude;
												}
												// The comparator comes from the Boolean attributes
												// of Include and Exclude: OR/AND gives "2", AND/OR
												// gives "3", AND with anything else gives "4", and
												// every other pairing keeps "1".
												String comparator = "1";

												if("OR".equals(includeBool) && "AND".equals(excludeBool)) {
													comparator = "2";
												}
												else if(includeBool.equals("AND")){
													if(excludeBool.equals("OR")){
														comparator = "3";
													}
													else {
														comparator = "4";
													}
												}
												Row expRow2 = new Row("LAExpression");
												expRow2.set("TABLE_NAME", "EventLog");
												expRow2.set("COLUMN_NAME", "MESSAGE");
												expRow2.set("COMPARATOR", comparator);
												expRow2.set("VALUE", message);
												db.addRow(expRow2);

												Row c2eRow2 = new Row("LACriteria2Expressions");
												c2eRow2.set("CRIT_ID", lcRow.get("CRIT_ID"));
												c2eRow2.set("EXP_ID", expRow2.get("EXP_ID"));
												c2eRow2.set("MATCH_ALL", Boolean.TRUE);
												db.addRow(c2eRow2);
											}																				
										}
										else if ("SEVERITY".equals(tag_name))
										{
											NodeList sev_childs = alert_tag.getChildNodes();
											int sev_childs_length = sev_childs.getLength();
											// For type 255, each SEVERITY child adds a criteria
											// entry with the lower-cased value unless it is "Any",
											// and its element name becomes tabName for the
											// combined expression.
											if(alert_type.equalsIgnoreCase("255")){
												for (int j = 0; j < sev_childs_length; j++)
												{
													String columnSev = "";
													Node type = sev_childs.item(j);
													if (type.getNodeType() == Node.ELEMENT_NODE)
													{
														tabName = type.getNodeName();
														columnSev = type.getFirstChild().getNodeValue().toLowerCase();

														if(!columnSev.equalsIgnoreCase("Any")){
															jsonCritArr.put(prepareJSONObject(tag_name, columnSev, 1, getCriteriaType(columnSev)));
														}
													}
												}								
											}
											else
											{							
												// Otherwise each comma-separated severity becomes
												// its own equality expression. Empty pieces are
												// skipped, which also covers text nodes, whose
												// columnSev stays empty.
												for (int j = 0; j < sev_childs_length; j++)
												{
													String columnSev = "";
													String[] sev = null;
													Node type = sev_childs.item(j);
													if (type.getNodeType() == Node.ELEMENT_NODE)
													{
														columnSev = type.getFirstChild().getNodeValue();
													}
													sev = columnSev.split(",");
													for(int sevIndex=0; sevIndex<sev.length; sevIndex++){
														if(!sev[sevIndex].equals("")){
															Row expRow = new Row("LAExpression");
															expRow.set("TABLE_NAME", "EventLog");
															expRow.set("COLUMN_NAME", "SEVERITY");
															expRow.set("COMPARATOR", "=");
															expRow.set("VALUE", sev[sevIndex]);
															db.addRow(expRow);

															Row c2eRow = new Row("LACriteria2Expressions");
															c2eRow.set("CRIT_ID", lcRow.get("CRIT_ID"));
															c2eRow.set("EXP_ID", expRow.get("EXP_ID"));
															// MATCH_ALL is TRUE only for expressions from the
															// last child node. With children [whitespace,
															// element, whitespace] of length 3, the element at
															// j=1 gets FALSE because 1 < 2.
															c2eRow.set("MATCH_ALL", ((j < (sev_childs_length - 1)) ? Boolean.FALSE : Boolean.TRUE));
															db.addRow(c2eRow);
														}
													}
												}
											}
										}
										else if ("Hosts".equals(tag_name))
										{
											// Hosts and HostGroup take a comma-separated list; the
											// placeholder texts "Enter HostNames Here" and "Enter
											// HostGroupNames Here" leave the arrays null, so no
											// mapping rows are made.
											String hostName = alert_tag.getFirstChild().getNodeValue();
											if (!(hostName.equals("Enter HostNames Here")))
											{
												if (hostName.indexOf(",") != -1)
												{
													hostNames = hostName.split(",");
												}
												else
												{
													hostNames = new String[] { hostName };
												}
											}
										}
										else if ("HostGroup".equals(tag_name))
										{
											String groupName = alert_tag.getFirstChild().getNodeValue();
											if (!(groupName.equals("Enter HostGroupNames Here")))
											{
												if (groupName.indexOf(",") != -1)
												{
													groupNames = groupName.split(",");
												}
												else
												{
													groupNames = new String[] { groupName };
												}
											}
										}								
										else if("JSONNotifTimer".equals(tag_name))
										{
											// The parsed JSON is kept in advNotif for
											// NotificationManager.addProfile after saving.
											// JSONAlertCrit also assigns advNotif, so whichever of
											// the two tags comes later in the alert wins.
											String advalertNotif = alert_tag.getFirstChild().getNodeValue();
											advNotif = new JSONObject(advalertNotif);

											Row exprow = new Row("LAExpression");
											exprow.set("TABLE_NAME", "EventLog");
											exprow.set("COLUMN_NAME", "JSONNotifTimer");
											exprow.set("COMPARATOR", "=");
											exprow.set("VALUE", advalertNotif);
											db.addRow(exprow);

											Row criter2Exprow = new Row("LACriteria2Expressions");
											criter2Exprow.set("CRIT_ID", lcRow.get("CRIT_ID"));
											criter2Exprow.set("EXP_ID", exprow.get("EXP_ID"));
											criter2Exprow.set("MATCH_ALL", Boolean.TRUE);
											db.addRow(criter2Exprow);
										}
										else if("JSONAlertCritCustom".equals(tag_name))
										{
											// JSONAlertCritCustom, JSONAlertCrit, SigmaCriteria,
											// sigmaLogTypes and SigmaRuleName are each stored
											// verbatim as an equality expression on EventLog under
											// the tag's own name as column, linked with MATCH_ALL
											// true.
											String customCrit = alert_tag.getFirstChild().getNodeValue();
											Row exprow = new Row("LAExpression");
											exprow.set("TABLE_NAME", "EventLog");
											exprow.set("COLUMN_NAME", "JSONAlertCritCustom");
											exprow.set("COMPARATOR", "=");
											exprow.set("VALUE", customCrit);
											db.addRow(exprow);

											Row criter2Exprow = new Row("LACriteria2Expressions");
											criter2Exprow.set("CRIT_ID", lcRow.get("CRIT_ID"));
											criter2Exprow.set("EXP_ID", exprow.get("EXP_ID"));
											criter2Exprow.set("MATCH_ALL", Boolean.TRUE);
											db.addRow(criter2Exprow);	

										}
										else if("JSONAlertCrit".equals(tag_name))
										{

											String advalertNotif = alert_tag.getFirstChild().getNodeValue();
											advNotif = new JSONObject(advalertNotif);

											Row exprow = new Row("LAExpression");
											exprow.set("TABLE_NAME", "EventLog");
											exprow.set("COLUMN_NAME", "JSONAlertCrit");
											exprow.set("COMPARATOR", "=");
											exprow.set("VALUE", advalertNotif);
											db.addRow(exprow);

											Row criter2Exprow = new Row("LACriteria2Expressions");
											criter2Exprow.set("CRIT_ID", lcRow.get("CRIT_ID"));
											criter2Exprow.set("EXP_ID", exprow.get("EXP_ID"));
											criter2Exprow.set("MATCH_ALL", Boolean.TRUE);
											db.addRow(criter2Exprow);	

										}
										else if("SigmaCriteria".equals(tag_name))
										{
											String sigmaCriteria = alert_tag.getFirstChild().getNodeValue();
											Row exprow = new Row("LAExpression");
											exprow.set("TABLE_NAME", "EventLog");
											exprow.set("COLUMN_NAME", "SigmaCriteria");
											exprow.set("COMPARATOR", "=");
											exprow.set("VALUE", sigmaCriteria);
											db.addRow(exprow);

											Row criter2Exprow = new Row("LACriteria2Expressions");
											criter2Exprow.set("CRIT_ID", lcRow.get("CRIT_ID"));
											criter2Exprow.set("EXP_ID", exprow.get("EXP_ID"));
											criter2Exprow.set("MATCH_ALL", Boolean.TRUE);
											db.addRow(criter2Exprow);
										}
										else if ("sigmaLogTypes".equals(tag_name))
										{
											String sigmaLogTypes = alert_tag.getFirstChild().getNodeValue();
											Row exprow = new Row("LAExpression");
											exprow.set("TABLE_NAME", "EventLog");
											exprow.set("COLUMN_NAME", "sigmaLogTypes");
											exprow.set("COMPARATOR", "=");
											exprow.set("VALUE", sigmaLogTypes);
											db.addRow(exprow);

											Row criter2Exprow = new Row("LACriteria2Expressions");
											criter2Exprow.set("CRIT_ID", lcRow.get("CRIT_ID"));
											criter2Exprow.set("EXP_ID", exprow.get("EXP_ID"));
											criter2Exprow.set("MATCH_ALL", Boolean.TRUE);
											db.addRow(criter2Exprow);
										}
										else if ("SigmaRuleName".equals(tag_name))
										{
											String sigmaRuleName = alert_tag.getFirstChild().getNodeValue();
											Row exprow = new Row("LAExpression");
											exprow.set("TABLE_NAME", "EventLog");
											exprow.set("COLUMN_NAME", "SigmaRuleName");
											exprow.set("COMPARATOR", "=");
											exprow.set("VALUE", sigmaRuleName);
											db.addRow(exprow);

											Row criter2Exprow = new Row("LACriteria2Expressions");
											criter2Exprow.set("CRIT_ID", lcRow.get("CRIT_ID"));
											criter2Exprow.set("EXP_ID", exprow.get("EXP_ID"));
											criter2Exprow.set("MATCH_ALL", Boolean.TRUE);
											db.addRow(criter2Exprow);
										}
										else if ("FormatMessage".equals(tag_name))
										{
											// FormatMessage is stored in
											// AlertProfileAdditionalOptions rather than as an
											// expression.
											String formatMessage = alert_tag.getFirstChild().getNodeValue();
											Row row = new Row("AlertProfileAdditionalOptions");
											row.set("NOTIFID", lcRow.get("CRIT_ID"));
											row.set("FORMAT_MESSAGE", formatMessage);
											db.addRow(row);
										}
										else if(alert_type.equalsIgnoreCase("255"))
										{
											if (tag_name.equalsIgnoreCase("EVENTID") || tag_name.equalsIgnoreCase("SOURCE") || tag_name.equalsIgnoreCase("USERNAME"))
											{
												NodeList eve_childs = alert_tag.getChildNodes();
												String columnSev = eve_childs.item(0).getNodeValue();
												// EVENTID is always criteria type 101, while SOURCE
												// and USERNAME are typed by whether the value parses
												// as a long; EXCLUDEEVENTID is stored under the key
												// EVENTID with condition 2.
												int critType = (tag_name.equalsIgnoreCase("EVENTID") ? 101 : getCriteriaType(columnSev));
												jsonCritArr.put(prepareJSONObject(tag_name, columnSev, 1, critType));
											}
											if (tag_name.equalsIgnoreCase("EXCLUDEEVENTID"))
											{
												NodeList eve_childs = alert_tag.getChildNodes();
												String columnSev = eve_childs.item(0).getNodeValue();				
												jsonCritArr.put(prepareJSONObject("EVENTID", columnSev, 2, 101));
											}						
										}
										else if (alert_type.equalsIgnoreCase( String.valueOf(1)) && "JSONAlertTxtVal".equalsIgnoreCase(tag_name)){
											// changesInJSONAlertTxtVal adds complianceID to the
											// stored JSON and replaces the names in impIdList with
											// IMPID values, and those values drive the
											// EventLogReports lookup below.
											String alertTxtVal = alert_tag.getFirstChild().getNodeValue();
											JSONObject jsonObject = new JSONObject(alertTxtVal);
											jsonObject = changesInJSONAlertTxtVal(jsonObject);

											Row exprow = new Row("LAExpression");
											exprow.set("TABLE_NAME", "EventLog");
											exprow.set("COLUMN_NAME", "JSONAlertTxtVal");
											exprow.set("COMPARATOR", "=");
											exprow.set("VALUE", jsonObject);
											db.addRow(exprow);

											Row criter2Exprow = new Row("LACriteria2Expressions");
											criter2Exprow.set("CRIT_ID", lcRow.get("CRIT_ID"));
											criter2Exprow.set("EXP_ID", exprow.get("EXP_ID"));
											criter2Exprow.set("MATCH_ALL", Boolean.TRUE);
											db.addRow(criter2Exprow);
											JSONArray impReportsList = jsonObject.getJSONArray("impIdList");
									    	SelectQuery query = new SelectQueryImpl(new Table("EventLogReports"));
											query.addSelectColumn(new Column("EventLogReports", "*"));
											Criteria crit = new Criteria(new Column("EventLogReports", "IMPID"), JSONUtil.toStringArray(impReportsList), 8);
											query.setCriteria(crit);
											DataObject doo = DataAccess.get(query);
											Iterator iterator = doo.getRows("EventLogReports");
											// Each EventLogReports row returned adds a further
											// JSONAlertCrit expression built by AlertUtil from
											// that row's IMPID.
											while (iterator.hasNext()) {
												Row row = (Row) iterator.next();
												 exprow = new Row("LAExpression");
												exprow.set("TABLE_NAME", "EventLog");
												exprow.set("COLUMN_NAME", "JSONAlertCrit");
												exprow.set("COMPARATOR", "=");
												exprow.set("VALUE", AlertUtil.getAlertCriteriaFromReports(String.valueOf(row.get("IMPID"))));
												db.addRow(exprow);

												 criter2Exprow = new Row("LACriteria2Expressions");
												criter2Exprow.set("CRIT_ID", lcRow.get("CRIT_ID"));
												criter2Exprow.set("EXP_ID", exprow.get("EXP_ID"));
												criter2Exprow.set("MATCH_ALL", Boolean.TRUE);
												db.addRow(criter2Exprow);
											}
										}
										else if (Long.valueOf(alert_type) == 256L)
										{
											db = addAlertConstraint(db, lcRow, tag_name, alert_tag.getFirstChild().getNodeValue(), "FIM");
										}
										else
										{	
											db = addAlertConstraint(db, lcRow, tag_name, alert_tag.getFirstChild().getNodeValue(), "EventLog");
										}
									}
								}
							}							
							
							// For type 255, the collected entries go into one JSONAlertCrit
							// expression on tabName with logic 111. The TYPE on ntRow, already
							// added to db, is then changed to -1 before persistence.update runs.
							if(alert_type.equalsIgnoreCase("255") ){
								JSONObject job = new JSONObject();
								job.put("isArr", true);
								job.put("crit", jsonCritArr);		
								job.put("logic", 111);
								job.put("sameGroup", false);
								
								Row exprow = new Row("LAExpression");
								exprow.set("TABLE_NAME", tabName);
								exprow.set("COLUMN_NAME", "JSONAlertCrit");
								exprow.set("COMPARATOR", "=");
								exprow.set("VALUE", job);
								db.addRow(exprow);

								Row criter2Exprow = new Row("LACriteria2Expressions");
								criter2Exprow.set("CRIT_ID", lcRow.get("CRIT_ID"));
								criter2Exprow.set("EXP_ID", exprow.get("EXP_ID"));
								criter2Exprow.set("MATCH_ALL", Boolean.TRUE);
								db.addRow(criter2Exprow);
								
								alert_type = "-1";
								ntRow.set("TYPE", new Long(alert_type));
							}
							
							// When both hosts and groups are given, hosts that already belong to
							// one of the groups are dropped, so they are mapped only through their
							// group.
							if(groupNames != null && hostNames != null){
								List<String> grplist = Arrays.asList(groupNames);
								List<String> hstlist = new ArrayList<String>();
								hstlist.addAll(Arrays.asList(hostNames));
								hstlist = removeGroupHosts(hstlist,grplist);
								hostNames = hstlist.toArray(new String[hstlist.size()]);
							}
							
							if(hostNames != null){
								for (int hostIndex = 0; hostIndex < hostNames.length; hostIndex++)
								{
									try
									{
										// A host or group name that cannot be resolved is logged
										// and skipped without failing the alert.
										Long longId = LaUtil.getHostID(hostNames[hostIndex]);

										Row hnRow = new Row("HostNotification");
										hnRow.set("HOSTID", longId);
										hnRow.set("NOTIFID", lcRow.get("CRIT_ID"));
										db.addRow(hnRow);
										if(!updatedHosts.contains(hostNames[hostIndex]))
											updatedHosts.add(hostNames[hostIndex]);
									}
									catch(Exception e)
									{
										LOGGER.log(Level.INFO, "Alerts , Host is not Available " + hostNames[hostIndex] );
									}
								}
							}
							if(groupNames != null)
							{
								for (int groupIndex = 0; groupIndex < groupNames.length; groupIndex++)
								{
									try {
										Long gId = LaUtil.getHostGroupID(groupNames[groupIndex]);

										Row hgnRow = new Row("HostGroupNotification");
										hgnRow.set("GROUPID", gId);
										hgnRow.set("NOTIFID", lcRow.get("CRIT_ID"));
										db.addRow(hgnRow);
										if(!updatedHosts.contains(groupNames[groupIndex]))
											updatedHosts.add(groupNames[groupIndex]);
									}
									catch (Exception e) 
									{
										LOGGER.log(Level.INFO, "Alerts , Group is not Available "+groupNames[groupIndex] );
									}
								}
							}
							// All rows for this alert are written in one update, and the backup of
							// an overwritten profile is deleted only after that update returns.
							persistence.update(db);
							
							if(backupProfileId != -1)
								alertProfileInstance.deleteBackupProfile(backupProfileId);
							backupProfileId = -1L;
							backupProfileName = "";

							// Looks up in the saved db the EXP_ID of the JSONNotifTimer expression
							// and hands it to NotificationManager together with the new CRIT_ID
							// and advNotif.
							Criteria jsonAlertCrit = new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "JSONNotifTimer", 0);
							Long expid = (Long)db.getValue("LAExpression", "EXP_ID", jsonAlertCrit);
							NotificationManager.getInstance().addProfile((Long) lcRow.get("CRIT_ID"),expid,advNotif);
							NotificationManager.getInstance().addCustomAlertProfile(db,ntRow);
							// Names that need resolving are audited as their key with an "<i18N>"
							// prefix.
							auditProfileNameList.add(isResolveNeeded ? "<i18N>"+alert_notifName : alert_notifName);
						}
						else
						{
							// A rejected name counts as a duplicate only when no overwrite list
							// was given and this alert was not being overwritten.
							if(failedReports.isEmpty() && !delAlert)
								missedAlerts.put(IAMEncoder.encodeHTML(alert_name));
						}
					}
				}

				// Status precedence: duplicate wins over invalidAlerts, which wins over
				// incidentwfskipped, and only then is success reported; the duplicate result also
				// carries the file path and the HTML-encoded names.
				if(missedAlerts != null && missedAlerts.length() > 0){
					returnObject.put("status", "duplicate");
					returnObject.put("filePath", INPUTFILE);
					returnObject.put("duplicateAlerts", missedAlerts);
					INPUTFILE = INPUTFILE.replaceAll("\\\\", "/");
				}
				else if(hasinvalidAlerts)
				{
					returnObject.put("status", "invalidAlerts");
				}
				else if(isWFSkipped)
				{
					returnObject.put("status", "incidentwfskipped");
				}
				else{
					returnObject.put("status", "success");
				}
			}
			else
			{
				returnObject.put("status", "invalidprofile");
			}

			// Normal completion cleans up every instance with a null result.
			for(ProfileImport instance : alertInstances){
				instance.doCleanUp(null,commonData);
			}
		}
		catch (SAXParseException ex) {
			returnObject.put("status", "invalidprofile");
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occured while importing profiles {0} ", e.toString());
			if(alertProfileInstance != null)
				alertProfileInstance.restoreBackUpProfile(backupProfileId, backupProfileName);
			for(ProfileImport instance : alertInstances){
				try {
					instance.doCleanUp(result,commonData);
				}catch(Exception ex){
					LOGGER.log(Level.INFO, "Exception occured while clearing instance data {0} ", ex.toString());
				}
			}
			returnObject.put("status", "failed");
		}
		finally {
			// The uploaded file is removed and the audit entry committed only on full success,
			// listing every imported profile name joined by commas.
			if("success".equals(returnObject.optString("status"))){
				FileHandler.deleteFile(path);
				new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.ALERT_PROFILE, ELATechnicianAuditEntry.AuditActions.IMPORT, "AUDIT_IMPORT_ALERT_PROFILE", String.join(",", auditProfileNameList),"ads.technician_audit.success.message").commitEntry();
			}
		}

		return returnObject;
	 }
	
	/**
	 * Builds one criteria entry of the form {isArr:false, key, value, condi, type}; a JSON error
	 * is printed and the partly filled object is returned.
	 */
	private static JSONObject prepareJSONObject(String key, String val, int condition, int critType){
		JSONObject obj = new JSONObject();
		try{
			obj.put("isArr", false);
			obj.put("key", key).put("value", val).put("condi", condition).put("type", critType);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Returns 101 when the value parses as a long and 102 otherwise: "4624" gives 101, "Security"
	 * gives 102, and an empty string gives 102.
	 */
	private static int getCriteriaType(String val){
		try{Long.parseLong(val); return 101;}catch(NumberFormatException nfe){return 102;}
	}

	/**
	 * Finds the NOTIFID of a NotificationType row with exactly this NOTIFNAME, under a further
	 * TYPE condition against -1001. It takes the first row when several match and returns -1 when
	 * none does.
	 */
	private static Long getReportId(String reportName) throws DataAccessException 
	{
		long[] typesToExclude = { -1001 };
		Table table = new Table("NotificationType");
		SelectQueryImpl seql = new SelectQueryImpl(table);
		Criteria crt = new Criteria(new Column("NotificationType", "NOTIFNAME"), reportName, 0);
		crt = crt.and(new Criteria(Column.getColumn("NotificationType", "TYPE"), typesToExclude, 9));
		seql.setCriteria(crt);	
		seql.addSelectColumn(new Column("NotificationType","*"));
		DataObject doo = DataAccess.get(seql);
		if (doo.isEmpty()) {	
			return -1L;
		}
		Long reportID = (Long) doo.getFirstValue("NotificationType", "NOTIFID");
		return reportID;
	}
	
	/**
	 * Returns true when the name contains at least one of the listed characters: "a,b" and "x<y"
	 * give true, while "Logon Alert" gives false.
	 */
	private static boolean checkValidAlertName( String alertName) throws Exception
	{
		Pattern regex = Pattern.compile("[$<>\\[\\]\"'&+,\\\\:;=!%*()?@#|]");
		Matcher matcher = regex.matcher(alertName);
		if(matcher.find())
			return true;
		else
			return false;
	}
	
	/**
	 * type and value are parallel comma-separated lists paired by index. Each type not found among
	 * the fixed syslog-style names or LaUtil's Windows log types gets a LogTypeMapping row, added
	 * on its own through DataAccess.add outside the alert's DataObject.
	 */
	private static void CheckAndAddNewLogType(String type,String value) throws Exception
	{		
		String unixreports[]={"Kernel","User","Mail","Daemon","Auth","Syslog","Lpr","News","UUCP","Clock","Authpriv","Ftp","Ntp","LogAudit","LogAlert","Cron","Local0","Local1","Local2","Local3","Local4","Local5","Local6","Local7"};

		HashMap logMap = LaUtil.getWindowsLogTypes();
		ArrayList winType = (ArrayList)logMap.get("winType");
		ArrayList typeList = new ArrayList();
		
		for(int x=0;x<unixreports.length;x++){
			typeList.add(unixreports[x]);
		}
		for(int x=0;x<winType.size();x++){
			typeList.add(winType.get(x));
		}
		
		LOGGER.log(Level.FINER,"LogType from XML is ::::: "+type);
		LOGGER.log(Level.FINER,"LogType from DB is ::::: "+typeList);

		String[] logTypeList = type.split(",");
		String[] logTypeVal = value.split(",");
		
		for(int i=0;i<logTypeList.length;i++)
		{
			if(!typeList.contains(logTypeList[i]))
			{
				LOGGER.log(Level.INFO,"Going to add New LogType ::::: "+logTypeList[i]);
				
				DataObject doo=DataAccess.constructDataObject();
				Row ltypeMap = new Row("LogTypeMapping");
				ltypeMap.set("LTYPE",logTypeList[i]);
				ltypeMap.set("LVALUE",logTypeVal[i]);
				doo.addRow(ltypeMap);
				DataAccess.add(doo);
			}	
		}		
	}

	/**
	 * Adds one equality expression on tableName and links it to the alert's criteria with
	 * MATCH_ALL true; the same db is returned so the caller can reassign it.
	 */
	private static DataObject addAlertConstraint(DataObject db, Row lcRow, String constraintName, String constraintValue, String tableName) throws Exception 
	{
		constraintName = unmodifiableAlertColumns.contains(constraintName) ? constraintName : constraintName.toUpperCase();
		Row expRow = new Row("LAExpression");
		expRow.set("TABLE_NAME",tableName);
		expRow.set("COLUMN_NAME",constraintName);
		expRow.set("COMPARATOR","=");
		expRow.set("VALUE",constraintValue);
		db.addRow(expRow);
		Row c2eRow = new Row("LACriteria2Expressions");
		c2eRow.set("CRIT_ID",lcRow.get("CRIT_ID"));	
		c2eRow.set("EXP_ID",expRow.get("EXP_ID"));
		c2eRow.set("MATCH_ALL",Boolean.TRUE);
		db.addRow(c2eRow);
		return db;
	}
	
	/**
	 * For each group name, queries the hosts mapped to that group and removes any of their names
	 * from hosts. The list passed in is changed in place and returned, and on an exception the
	 * stack trace is printed and the list is returned as filtered so far.
	 */
	private static List<String> removeGroupHosts(List<String> hosts, List<String> groups){ 
		try {
			// Drops from the host list every host that already belongs to one of the given groups
			Table hstTbl = Table.getTable("HostGroup");
			SelectQueryImpl sql = new SelectQueryImpl(hstTbl);
			Column col = Column.getColumn("HostGroup","NAME");
			Join adj = new Join(hstTbl, Table.getTable("HostGroupMapping"),new String[] { "ID" },new String[] { "GROUPID" }, 1);
			Join adj2 = new Join(Table.getTable("HostGroupMapping"), Table.getTable("Hosts"),new String[] { "HOSTID" }, new String[] { "HOST_ID" }, 1);
			
			Iterator grpitr = groups.iterator();
			Criteria cri = null;
			DataObject doo = null;
			while(grpitr.hasNext())
			{
				String check = grpitr.next().toString();
				cri = new Criteria(col, check, 0);
				sql.setCriteria(cri);
				sql.addSelectColumn(Column.getColumn("Hosts", "*"));
				sql.addJoin(adj);
				sql.addJoin(adj2);
				doo = persistence.get(sql);
				
				// Rebuilt for every group because hosts shrinks as matches are removed.
				String[] hostarray = new String[hosts.size()];  
				for (int ix = 0; ix < hosts.size(); ix++) {  
					hostarray[ix] = hosts.get(ix).toString();  
				}
				
				Iterator sqitr = doo.getRows("Hosts", new Criteria(Column.getColumn("Hosts", "HOST_NAME"), hostarray, 8));
				while(sqitr.hasNext()) 
				{
					Row hostrow = (Row)sqitr.next();
					hosts.remove(hostrow.get("HOST_NAME"));
				}
			}
		} 
		catch (Exception ex){
			ex.printStackTrace();
		}
		return hosts;
	}


	/**
	 * Adds complianceID looked up from complianceName and replaces the names in impIdList with
	 * IMPIDs; complianceName is written back exactly as it was read.
	 */
	private static JSONObject changesInJSONAlertTxtVal(JSONObject jsonAlertTxtVal) throws Exception{
		String complianceName = jsonAlertTxtVal.optString("complianceName", null);
		String complianceID = ComplianceUtil.getPolicyDetail(complianceName, "ADSLayout", "LAYOUT_NAME", "CompliancePolicy", "POLICY_ID");
		JSONArray impReportsList = jsonAlertTxtVal.getJSONArray("impIdList");
    	impReportsList = getImpIdList(impReportsList);
		jsonAlertTxtVal.put("complianceID", complianceID);
		jsonAlertTxtVal.put("impIdList", impReportsList);
		jsonAlertTxtVal.put("complianceName", complianceName);
		return jsonAlertTxtVal;
	}
	/**
	 * Returns the IMPID of each EventLogAlerts row matched by NAME against the given names, in the
	 * order the rows are returned; names with no matching row contribute nothing.
	 */
	private static JSONArray getImpIdList(JSONArray impReportsList) throws DataAccessException, JSONException{
		JSONArray impIdList = new JSONArray();
    	DataObject doo = PersistenceDBUtil.getPersistence().get("EventLogAlerts", new Criteria(new Column("EventLogAlerts", "NAME"), JSONUtil.toStringArray(impReportsList), 8));
		Iterator iterator = doo.getRows("EventLogAlerts");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			impIdList.put(row.get("IMPID"));
		}
		return impIdList;
	}	
}
