/*
 * Builds an XML document that describes the chosen alert profiles and writes it to the caller's
 * stream. The whole request is rejected first if any id is of a blocked kind. All profiles are
 * then loaded with one query, and the code walks the ids in order, building one Alert element per
 * profile from that in-memory result. Each Alert holds its mandatory attributes, its criteria and
 * additional settings as child elements, Mail elements and placeholder source lists. The finished
 * document is written out with indentation.
 */
package com.calvodex.itsf.common.alert.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.alert.util.AlertUtil;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AlertProfileExportHandler {

	public static void exportAlertProfile(JSONArray alertProfiles, ByteArrayOutputStream outputStream, Long userId, Locale locale) throws Exception{
		//For internationalization
		ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);

		// Runs before any query or output, so one blocked id stops the export and nothing is
		// written to the stream.
		checkProfilesBeforeExport(alertProfiles);
		int alertProfileCount = alertProfiles.length();
		// Copies the ids into a Long array so one criterion can match all of them in a single
		// query. For input [5, 9], both profiles are loaded, and their Alert elements appear in
		// that order.
		Long alertProfileArr[] = new Long[alertProfiles.length()];

		for (int i = 0; i < alertProfiles.length(); i++) {
			alertProfileArr[i] = alertProfiles.getLong(i);
		}
		Document xmlDoc = getXmlDocumentBuilder().newDocument();
		Element rootElement = xmlDoc.createElement("Alerts"); /*No I18N*/
		xmlDoc.appendChild(rootElement);

		// Adds a join to the notification types so that each notification mapping can be resolved
		// from the same result. All later lookups read from the loaded DataObject, with no query
		// per profile.
		SelectQuery alertXmlQuery = AlertUtil.getAlertTablesSelectQuery();
		alertXmlQuery.addJoin(new Join("ITSAlertToAvailableNotificationMapping", "ITSAvailableNotificationTypes", new String[] { "NOTIFICATION_TYPE_ID" }, new String[] { "NOTIFICATION_TYPE_ID" }, 1));/*No I18N*/
		alertXmlQuery.setCriteria(new Criteria(Column.getColumn("ITSAlertProfileConfigurations", "ALERT_PROFILE_ID"), (Object) alertProfileArr, 8));/*No I18N*/

		DataObject alertXmlObj = DBHandler.getPersistenceObject().get(alertXmlQuery);

		for (int i = 0; i < alertProfileCount; i++) {
			Long alertProfileId = alertProfileArr[i];

			Element alert = xmlDoc.createElement("Alert"); /*No I18N*/

			Criteria alertProfileCriteria = new Criteria(Column.getColumn("ITSAlertProfileConfigurations", "ALERT_PROFILE_ID"), (Object) alertProfileId, 0);/*No I18N*/
			Row profileConfigRow = alertXmlObj.getRow("ITSAlertProfileConfigurations", alertProfileCriteria);/*No I18N*/

			String alertName = profileConfigRow.get("ALERT_PROFILE_NAME").toString();

			// When this flag is set, the stored name is a resource key, and it is replaced by its
			// text in the requested locale.
			if ((Boolean) profileConfigRow.get("IS_TRANSLATION_NEEDED")) {
				alertName = resourceBundle.getString(alertName);
			}

			Object occ = profileConfigRow.get("NO_OF_OCCURRENCE");
			Object thr = profileConfigRow.get("THRESHOLD_INTERVAL");
			Object trig = profileConfigRow.get("TRIGGER_TIME_RANGE");

			/*-------------------Mandatory Format--------------------*/
			alert.setAttribute("Name", alertName);
			alert.setAttribute("TYPE", profileConfigRow.get("ALERT_TYPE").toString());
			// Occurrence count, notification interval and trigger time may be null in the row.
			// Each null is written as "0", so these attributes are always present.
			alert.setAttribute("NOOFOCCURRENCE", (occ != null) ? occ.toString() : "0");
			alert.setAttribute("NOTIFINTERVAL", (thr != null) ? thr.toString() : "0");
			alert.setAttribute("STATUS", profileConfigRow.get("IS_ENABLED").toString());
			alert.setAttribute("CRITICALITY", profileConfigRow.get("ALERT_SEVERITY").toString());
			alert.setAttribute("TRIGGERTIME", (trig != null) ? trig.toString() : "0");

			/*--------------------Criteria Format------------------*/
			rootElement.appendChild(alert);

			// Each expression linked to this profile becomes a child element named after
			// EXPRESSION_NAME, with EXPRESSION_VALUE as its text. A name that is not a valid XML
			// name makes createElement throw.
			Criteria expressionCriteria = new Criteria(Column.getColumn("ITSAlertVsCriteriaExpressionsMapping", "ALERT_PROFILE_ID"), (Object) alertProfileId, 0);/*No I18N*/
			Iterator criteriaIt = alertXmlObj.getRows("ITSAlertCriteriaExpressions", expressionCriteria);/*No I18N*/

			while (criteriaIt.hasNext()) {
				Row criteriaRow = (Row) criteriaIt.next();
				String criteriaName = criteriaRow.get("EXPRESSION_NAME").toString();
				String criteriaValue = criteriaRow.get("EXPRESSION_VALUE").toString();
				Element constraint = xmlDoc.createElement(criteriaName);
				constraint.appendChild(xmlDoc.createTextNode(criteriaValue));
				alert.appendChild(constraint);
			}

			/*--------------------Additional Config Format------------------*/

			Iterator addnlConf = alertXmlObj.getRows("ITSAlertProfileAdditionalConfigurations", alertProfileCriteria);/*No I18N*/

			// Additional settings follow the same pattern of one named element per row, selected
			// with the profile criterion.
			while (addnlConf.hasNext()) {
				Row addnlConfRow = (Row) addnlConf.next();
				String confName = addnlConfRow.get("CONFIGURATION_NAME").toString();
				String confValue = addnlConfRow.get("CONFIGURATION_VALUE").toString();
				Element constraint = xmlDoc.createElement(confName);
				constraint.appendChild(xmlDoc.createTextNode(confValue));
				alert.appendChild(constraint);
			}

			/*--------------------for Mail Format------------------*/
			Iterator nfMap = alertXmlObj.getRows("ITSAlertToAvailableNotificationMapping", alertProfileCriteria);/*No I18N*/

			// Each mapping is resolved to its notification type row. Only types equal to MAIL,
			// ignoring case, produce output.
			while (nfMap.hasNext()) {
				Row nfMapRow = (Row) nfMap.next();
				Criteria availableTypeCriteria = new Criteria(Column.getColumn("ITSAvailableNotificationTypes", "NOTIFICATION_TYPE_ID"), nfMapRow.get("NOTIFICATION_TYPE_ID"), 0);/*No I18N*/
				Row nfTypeRow = alertXmlObj.getRow("ITSAvailableNotificationTypes", availableTypeCriteria);/*No I18N*/

				// This criterion filters by profile only, so every notification configuration
				// value of the profile becomes an attribute of the Mail element. setAttribute
				// keeps only the last value when a name repeats.
				Criteria notfnCriteria = new Criteria(Column.getColumn("ITSAlertToAvailableNotificationMapping", "ALERT_PROFILE_ID"), (Object) alertProfileId, 0);/*No I18N*/

				if (nfTypeRow.get("NOTIFICATION_TYPE").toString().equalsIgnoreCase("MAIL")) {
					Iterator nfConf = alertXmlObj.getRows("ITSAlertNotificationConfigurationValues", notfnCriteria);/*No I18N*/

					Element mail = xmlDoc.createElement("Mail"); /*No I18N*/

					while (nfConf.hasNext()) {
						Row nfConfRow = (Row) nfConf.next();
						String confName = nfConfRow.get("CONFIGURATION_NAME").toString();
						String confValue = nfConfRow.get("CONFIGURATION_VALUE").toString();
						mail.setAttribute(confName, confValue);
					}

					alert.appendChild(mail);
				}
			}

			/*--------------------Source and Source Groups------------------*/

			Comment com1 = xmlDoc.createComment("Enter Source Names or Source Group Names here");
			// The Sources and SourceGroups elements hold instruction text, not data, so the source
			// lists are left for the user to fill in.
			alert.appendChild(com1);

			Element source = xmlDoc.createElement("Sources"); /*No I18N*/
			source.appendChild(xmlDoc.createTextNode("Enter Source Names Here separated by comma"));
			alert.appendChild(source);

			Element sourceGroup = xmlDoc.createElement("SourceGroups"); /*No I18N*/
			sourceGroup.appendChild(xmlDoc.createTextNode("Enter Source Group Names Here separated by comma"));
			alert.appendChild(sourceGroup);
		}

		// Writes to the caller's stream and leaves it open.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty("indent", "yes"); /*No I18N*/
		StreamResult result = new StreamResult(outputStream);
		DOMSource source = new DOMSource(xmlDoc);
		transformer.transform(source, result);
	}

	/**
	 * These factory settings only affect parsing. Here the builder just creates an empty document.
	 */
	private static DocumentBuilder getXmlDocumentBuilder() throws Exception {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setValidating(false);
		docFactory.setIgnoringElementContentWhitespace(true);
		docFactory.setNamespaceAware(true);
		docFactory.setIgnoringComments(false);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		return docBuilder;
	}

	/**
	 * Throws at the first blocked id. Correlation and correlation action profiles share one status
	 * code, while default alert profiles and default threats each get their own. A database error
	 * during a check is rethrown as a separate status code.
	 */
	private static void checkProfilesBeforeExport(JSONArray alertProfileArr) throws BaseStatusCode, JSONException {
		for (int i = 0; i < alertProfileArr.length(); i++) {
			try {
				if (AlertUtil.isCorrelationProfile(alertProfileArr.getLong(i))) {
					throw BaseStatusCode.getBaseStatusCode(1002000);
				} else if (AlertUtil.isCorrelationActionProfile(alertProfileArr.getLong(i))) {
					throw BaseStatusCode.getBaseStatusCode(1002000);
				} else if (AlertUtil.isDefaultAlertProfile(alertProfileArr.getLong(i))) {
					throw BaseStatusCode.getBaseStatusCode(1002001);
				} else if (AlertUtil.isDefaultThreat(alertProfileArr.getLong(i))) {
					throw BaseStatusCode.getBaseStatusCode(1002002);
				}
			} catch (DataAccessException dae) {
				throw BaseStatusCode.getBaseStatusCode(7429);
			}
		}
	}

}
