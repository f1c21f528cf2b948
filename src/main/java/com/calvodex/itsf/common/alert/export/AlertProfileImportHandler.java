/*
 * Imports alert profiles from an XML stream whose root is Alerts, turning each Alert element's
 * attributes and child tags into an AlertProfile and then persisting them. The caller may pass a
 * comma-separated list of names from an earlier failed import. Existing profiles with those names
 * are deleted first so they can be imported again. The result is a JSONObject whose "status" and
 * flags report the outcome. Nothing is persisted until every Alert is read, so an invalid name or
 * a duplicate returns early without saving anything, though deletions already made stay done.
 */
package com.calvodex.itsf.common.alert.export;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.alert.configuration.AlertProfile;
import com.calvodex.itsf.common.alert.constant.AlertType;
import com.calvodex.itsf.common.alert.data.provider.AlertInformationDataRetriever;
import com.calvodex.itsf.common.alert.data.provider.AlertProfileDataRetriever;
import com.calvodex.itsf.common.alert.handler.AlertProfileDBHandler;
import com.calvodex.itsf.common.alert.util.AlertUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.StringUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AlertProfileImportHandler {
    /**
     * Any single character from this class anywhere in the name makes it invalid, because find()
     * is used rather than matches().
     */
    private static final Pattern ALERT_NAME_CHECK_PATTERN = Pattern.compile("[@#*()&=+}|><\\\\$-/:-?{-~!\"^_`\\[\\]]");
    private static final int ALERT_PROFILE_NAME_LENGTH = 250;

    private static final Logger LOGGER = Logger.getLogger(AlertProfileImportHandler.class.getName());

    /**
     * Returns status "invalidname" or "duplicate" with nothing persisted, "knownError" if some
     * profiles failed to persist, otherwise "true". Flags such as invalidAlerts and
     * userAccessDenied can sit alongside any status. A root other than Alerts skips all processing
     * and still ends with status "true".
     */
    public static JSONObject importAlertProfile(InputStream stream, long userId, String failedImportedAlertProfiles) throws Exception {
        JSONObject returnObj = new JSONObject();
        List<String> failedReports = new ArrayList<>();
        if (StringUtil.isNotNullAndNotEmpty(failedImportedAlertProfiles)) {
            failedImportedAlertProfiles = failedImportedAlertProfiles.trim();
            // Only the whole string is trimmed, not each entry, so "a, b" gives "a" and " b", and
            // " b" will not match an Alert named "b".
            String fr[] = failedImportedAlertProfiles.split(",");
            for (int frLen = 0; frLen < fr.length; frLen++) {
                failedReports.add(fr[frLen]);
            }
        }

        // Admin rights decide both whether deleteAlert may remove another user's profile and how a
        // failed delete is reported below.
        boolean isAlertAdmin = AlertProfileDataRetriever.getAlertAdapter().isAlertAdmin(userId);
        // Starts as "false" so that the end of the method can tell that no other status was set
        // and turn it into "true".
        returnObj.put("status", "false");
        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            // Refusing DOCTYPE declarations blocks external entities and entity expansion; if the
            // parser rejects any of these settings, the method returns status "false" before
            // reading the stream.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            documentBuilderFactory.setXIncludeAware(false);
            documentBuilderFactory.setExpandEntityReferences(false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while preventing external entity : ", e);
            return returnObj;
        }
        final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

        Document document = documentBuilder.parse(stream);
        // Merging adjacent text nodes lets getFirstChild return a tag's whole text value further
        // down.
        document.getDocumentElement().normalize();
        String rootNode = document.getDocumentElement().getNodeName();

        if ("Alerts".equals(rootNode)) {
            JSONArray missedAlerts = new JSONArray();
            // Matches Alert elements at any depth, in document order, not only direct children of
            // the root.
            NodeList alertList = document.getElementsByTagName("Alert");

            int alertCount = alertList.getLength();
            String name = "";
            String status = "";
            String type = "";
            String criticality = "";
            // Declared outside the loop, so if parsing fails for one Alert, the values from the
            // previous Alert are kept for it.
            int thresholdCount = 0;
            int thresholdInterval = 0;

            ArrayList<AlertProfile> alertProfileArrayList = new ArrayList<>();
            for (int i = 0; i < alertCount; i++) {
                Node alertNode = alertList.item(i);
                if (alertNode.getNodeType() == Node.ELEMENT_NODE) {
                    NamedNodeMap alertAttr = alertNode.getAttributes();
                    // The Name, STATUS, TYPE and CRITICALITY attributes must exist; getNamedItem
                    // returns null for a missing one and the chained call then throws.
                    name = alertAttr.getNamedItem("Name").getNodeValue();
                    if (isNotValidAlertName(name)){
                        JSONObject retObj = new JSONObject();
                        retObj.put("status", "invalidname");
                        return retObj;
                    }
                    status = alertAttr.getNamedItem("STATUS").getNodeValue();
                    type = alertAttr.getNamedItem("TYPE").getNodeValue();
                    criticality = alertAttr.getNamedItem("CRITICALITY").getNodeValue();
                    try {
                         thresholdCount = new Integer(alertAttr.getNamedItem("NOOFOCCURRENCE").getNodeValue());
                        thresholdInterval = new Integer(alertAttr.getNamedItem("NOTIFINTERVAL").getNodeValue());
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Exception faced when converting threshold count and interval : ", ex);
                    }

                    // A non-null id means a profile with this name already exists.
                    Long alertProfileId = AlertUtil.getAlertProfileId(name);
                    boolean delAlert = false;

                    //Delete the existing alert if it is listed among previously failed imports.
                    if (failedReports != null && failedReports.contains(name)) {
                        // Built-in and correlation profiles are never deleted or re-imported; the
                        // Alert is skipped and invalidAlerts is flagged.
                        if (AlertUtil.isDefaultThreat(alertProfileId) || AlertUtil.isCorrelationProfile(alertProfileId) || AlertUtil.isDefaultAlertProfile(alertProfileId) || AlertUtil.isCorrelationActionProfile(alertProfileId)) {
                            returnObj.put("invalidAlerts", true);
                            continue;
                        } else {
                            boolean isDeleted = AlertProfileDBHandler.getInstance().deleteAlert(alertProfileId.toString(), userId, isAlertAdmin);
                            // A non-admin who cannot delete the profile is reported and skipped.
                            // An admin whose delete fails keeps the non-null id, so the Alert is
                            // treated as existing and quietly not imported.
                            if (!isDeleted && !isAlertAdmin) {
                                returnObj.put("userAccessDenied", true);
                                continue;
                            }
                            if (isDeleted) {
                                alertProfileId = null;
                            }
                            // Marks that this name came from the failed list, so an existing
                            // profile left behind is not counted as a duplicate.
                            delAlert = true;
                        }
                    }

                    boolean isAlertProfileExists = false;
                    if (alertProfileId != null) {
                        isAlertProfileExists = true;
                    }

                    if (!isAlertProfileExists) {
                        JSONObject alertDetails = new JSONObject();
                        alertDetails.put("ALERT_PROFILE_NAME", name.trim());
                        alertDetails.put("ALERT_SEVERITY", criticality);
                        alertDetails.put("ALERT_TYPE", type);
                        alertDetails.put("IS_ENABLED", Boolean.valueOf(status));
                        alertDetails.put("IS_IMPORT_REQUEST", Boolean.TRUE);

                        NodeList alertChildList = alertNode.getChildNodes();
                        int alertChildListLength = alertChildList.getLength();
                        for (int j = 0; j < alertChildListLength; j++) {
                            Node alertTag = alertChildList.item(j);
                            if (alertTag.getNodeType() == Node.ELEMENT_NODE) {
                                String tagName = alertTag.getNodeName();
                                String nodeValue = null;
                                // A child tag with no content keeps nodeValue null and is still
                                // handled, which Mail needs because it reads attributes. Empty
                                // text or "{}" skips the tag entirely.
                                if (alertTag.hasChildNodes()) {
                                    nodeValue = alertTag.getFirstChild().getNodeValue();
                                    if (nodeValue == null || nodeValue.isEmpty() || nodeValue.equalsIgnoreCase("{}")) {
                                        continue;
                                    }
                                }
                                //This is where other Additional configuration are saved.
                                JSONObject additionalConfiguration = new JSONObject();
                                // additionalConfiguration is new for each tag and only
                                // FormatMessage fills it, so a later FormatMessage tag overwrites
                                // ADDITIONAL_CONFIGURATIONS.
                                if (tagName.equals("jsonAlertCustomCriteria")) {
                                    alertDetails.put("ALERT_CUSTOM_CRITERIA", nodeValue);
                                } else if (tagName.equals("jsonAlertCriteria")) {
                                    alertDetails.put("ALERT_CRITERIA", nodeValue);
                                } else if (tagName.equals("jsonAlertText")) {
                                    alertDetails.put("ALERT_CRITERIA_TEXT", nodeValue);
                                } else if (tagName.equals("jsonSigmaCriteria")) {
                                    alertDetails.put("sigmaCriteria", nodeValue);
                                } else if(tagName.equals("sigmaLogTypes")) {
                                    alertDetails.put("sigmaLogTypes", nodeValue);
                                } else if(tagName.equals("sigmaRuleName")) {
                                    alertDetails.put("sigmaRuleName", nodeValue);
                                } else if (tagName.equalsIgnoreCase("FormatMessage")) {
                                    additionalConfiguration.put("formatMessage", nodeValue);
                                } else if (tagName.equals("Mail")) {
                                    NamedNodeMap mailSettings = alertTag.getAttributes();
                                    // All four mail attributes must be present; empty values are
                                    // left out of the notification details.
                                    String toAddress = mailSettings.getNamedItem("TO_MAIL_ADDRESS").getNodeValue();
                                    String subject = mailSettings.getNamedItem("MAIL_SUBJECT").getNodeValue();
                                    String content = mailSettings.getNamedItem("MAIL_CONTENT").getNodeValue();
                                    String contentPlain = mailSettings.getNamedItem("MAIL_CONTENT_PLAIN").getNodeValue();
                                    JSONObject notificationDetails = new JSONObject();
                                    notificationDetails.put("NOTIFICATION_TYPE", "MAIL");
                                    if (toAddress != null && !toAddress.isEmpty()) {
                                        notificationDetails.put("TO_MAIL_ADDRESS", toAddress);
                                    }
                                    if (subject != null && !subject.isEmpty()) {
                                        notificationDetails.put("MAIL_SUBJECT", subject);
                                    }
                                    if (content != null && !content.isEmpty()) {
                                        notificationDetails.put("MAIL_CONTENT", content);
                                    }
                                    if (contentPlain != null && !contentPlain.isEmpty()) {
                                        notificationDetails.put("MAIL_CONTENT_PLAIN", contentPlain);
                                    }

                                    JSONArray notificationArray = new JSONArray();
                                    notificationArray.put(notificationDetails);
                                    // Stored as a JSON string holding a one-element array, so a
                                    // second Mail tag replaces the first.
                                    alertDetails.put("NOTIFICATION_DETAILS", notificationArray.toString());
                                } else if (tagName.equals("Sources")) {
                                    // A null value or the placeholder prompt text gives an empty
                                    // array, and then no source key is stored.
                                    JSONArray sources = getSourcesArray(nodeValue);
                                    if (sources.length() > 0) {
                                        alertDetails.put("SELECTED_SOURCES", sources.toString());
                                    }

                                } else if (tagName.equals("SourceGroups")) {
                                    JSONArray sourceGroups = getSourcesArray(nodeValue);
                                    if (sourceGroups.length() > 0) {
                                        alertDetails.put("SELECTED_SOURCE_GROUPS", sourceGroups.toString());
                                    }
                                }
                                if (additionalConfiguration.length() > 0) {
                                    alertDetails.put("ADDITIONAL_CONFIGURATIONS", additionalConfiguration.toString());
                                }
                            }
                        }
                        // Runs after the child tags, so a CUSTOM alert always ends with "{}"
                        // criteria even if jsonAlertCriteria was supplied.
                        if (AlertType.getAlertType(type).equals(AlertType.CUSTOM)) {
                            alertDetails.put("ALERT_CRITERIA", "{}");
                            alertDetails.put("ALERT_CRITERIA_TEXT", "{}");
                        }

                        // Thresholds are kept only when both values are positive, the count is
                        // within the retrieved maximum and the interval is below 100; for example
                        // count 5 and interval 10 passes, while interval 100 drops both.
                        if (thresholdCount > 0 && thresholdInterval > 0 && thresholdCount <= AlertInformationDataRetriever.getMaxThresholdCount() && thresholdInterval < 100) {
                            alertDetails.put("IS_THRESHOLD_CONFIGURED", true);
                            alertDetails.put("THRESHOLD_INTERVAL", thresholdInterval);
                            alertDetails.put("THRESHOLD_OCCURRENCE", thresholdCount);
                        }
                        alertProfileArrayList.add(new AlertProfile(alertDetails, userId));
                    } else {
                        // Only a plain import, with no failed list and no deletion, reports an
                        // existing name as a duplicate; with a failed list, existing names not on
                        // it are skipped without notice.
                        if (failedReports.isEmpty() && !delAlert) {
                                missedAlerts.put(name);
                            }
                        }
                    }
                }

                // Any duplicate stops the import before the persist loop, so no profile in the
                // file is saved.
                if (missedAlerts != null && missedAlerts.length() > 0) {
                    returnObj.put("status", "duplicate");
                    returnObj.put("duplicateAlerts", missedAlerts);
                    return returnObj;
                }
                Persistence persistence = DBHandler.getPersistenceObject();
                JSONArray missedToImportProfiles = new JSONArray();
                // Each profile gets its own DataObject, and a failure on one does not stop the
                // profiles after it.
                for (AlertProfile alertProfile : alertProfileArrayList) {
                    DataObject newDataObject = persistence.constructDataObject();
                    try {
                        // Profiles that fail this check are skipped without being reported in the
                        // result.
                        if (AlertUtil.isValidAlertProfile(alertProfile)) {
                            AlertProfileDBHandler.getInstance().createNewAlertProfile(alertProfile, newDataObject);
                            // Hands the feature key, a count of 1 and the reflected
                            // Persistence.add method with this DataObject as its argument to the
                            // feature adapter.
                            ObjectFactory.getInstance().getFeatureAdapter().validateFeatureLimitAndPersist("ALERT_PROFILES", true, 1L, Persistence.class.getMethod("add", DataObject.class), persistence, new Object[]{newDataObject});
                        }
                    } catch (NoSuchMethodException | BaseStatusCode bsc) {
                        missedToImportProfiles.put(alertProfile.getAlertProfileName());
                        returnObj.put("status", "knownError");
                        returnObj.put("responseError", bsc);
                        returnObj.put("failedProfiles", missedToImportProfiles);

                    }
                }

            }
            // A knownError status is kept; only the starting "false" becomes "true".
            if (returnObj.getString("status").equalsIgnoreCase("false")) {
                returnObj.put("status", "true");
            }
            return returnObj;
        }

    private static boolean isNotValidAlertName(String name){
        // Null, empty, or 250 or more characters is invalid, so a 249-character name can still
        // pass if it holds no listed character.
        if( StringUtil.isNullOrEmpty(name) || name.length()>=ALERT_PROFILE_NAME_LENGTH){
            return true;
        }
        Matcher matcher = ALERT_NAME_CHECK_PATTERN.matcher(name);
        return matcher.find();
    }

    private static JSONArray getSourcesArray(String sourceValue) {
        if (sourceValue != null && !sourceValue.equalsIgnoreCase("Enter Source Names Here separated by comma") && !sourceValue.equalsIgnoreCase("Enter Source Group Names Here separated by comma")) {
            // Splitting on commas with any whitespace around them turns "a , b" into "a" and "b";
            // whitespace at the very start or end of the whole value is kept.
            String[] sources = sourceValue.split("\\s*,\\s*");
            return JSONUtil.stringArrayToJSONArray(sources);
        }
        return new JSONArray();
    }
}
