/*
 * Reads and saves the recipient and parameter settings of one notification, and at class load
 * fills a name-to-component and name-to-header lookup from an XML file under the server's conf
 * directory. getConfigurations builds a JSON view from three sources: the notification's
 * DataObject, its template, and the users and roles supplied by the adapter registered as
 * NOTIFICATION_SETTINGS_IMPL. saveConfigurations takes an upper-case-keyed counterpart, validates
 * and normalises it, clears and rebuilds the template's recipient rows in that DataObject and
 * persists it with one update. updateNotificationDetails, getConfigurations, saveConfigurations,
 * getUsers and getContactSuggestion report DataAccessException as status code 7429 and other
 * failures as 65535.
 */
package com.calvodex.itsf.common.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplate;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.workinghours.AdvancedWorkingHour;
import com.calvodex.ads.fw.common.workinghours.util.AdvancedWorkingHourUtil;
import com.calvodex.itsf.common.notification.util.NotificationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NotificationSettingsHandler {

    private static Logger logger = Logger.getLogger(NotificationSettingsHandler.class.getName());

    /**
     * Filled once by the static block. getConfigurations reads it to return the COMPONENT for a
     * notification's name, so if the file failed to load, COMPONENT comes back null.
     */
    private static final HashMap<String, String> NOTIFICATION_VS_COMPONENTS = new HashMap<>();

    /**
     * Filled in the same pass as the component map, keyed by notification name; nothing in this
     * class reads it.
     */
    public static final HashMap<String, String> NOTIFICATION_VS_HEADERS = new HashMap<>();

    /**
     * Built from the server.home system property when the class loads, so the path stays fixed for
     * the life of the JVM.
     */
    private static final String NOTIFICATION_COMPONENTS_PATH = System.getProperty("server.home") + File.separator
            + "conf" + File.separator + "notifications" + File.separator + "notification-component.xml";

    private Long userID;

    /**
     * getConfigurations strips these keys from CUSTOM_PARAMETER, so a save built from that output
     * carries no new values for them.
     */
    private static final List<String> NON_CONFIGURABLE_PARAMS =
            Arrays.asList("RETRY_IF_NOTIFICATION_FAILS", "INCLUDE_CURRENT_USER");

    static {
        // Runs once per class load. Any parse or I/O failure is logged at INFO and swallowed, so
        // the class still loads with empty maps.
        File file = new File(NOTIFICATION_COMPONENTS_PATH);
        try {
            DocumentBuilderFactory dBuildFac = DocumentBuilderFactory.newInstance();
            // do not resolve external entities while parsing the configuration file
            dBuildFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dBuildFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dBuildFac.setExpandEntityReferences(false);
            DocumentBuilder dBuild = dBuildFac.newDocumentBuilder();
            Document doc = dBuild.parse(file);
            Node rootNode = doc.getDocumentElement();
            populateNotificationParams(rootNode);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while load notification components: ", e);
        }
    }

    private static void populateNotificationParams(Node element) {

        // getElementsByTagName matches Notification elements at any depth below the root, in
        // document order, not only direct children.
        NodeList notificationNodes = ((Element) element).getElementsByTagName("Notification");

        for (int index = 0; index < notificationNodes.getLength(); index++) {

            Element notificationNode = (Element) notificationNodes.item(index);

            // DOM getAttribute returns an empty string for a missing attribute, so every element
            // adds an entry to both maps. A later element with the same name overwrites an earlier
            // one.
            String notificationName = notificationNode.getAttribute("name");
            String component = notificationNode.getAttribute("component");
            String header = notificationNode.getAttribute("header");

            if (component != null) {
                NOTIFICATION_VS_COMPONENTS.put(notificationName, component);
            }

            if (header != null) {
                NOTIFICATION_VS_HEADERS.put(notificationName, header);
            }
        }
    }

    /**
     * Sets one column of the notification's row in ITSFProductUserNotifications to the given
     * value, then runs the adapter's update post-process hook. The column name goes straight into
     * the update query, so it must be a real column of that table.
     */
    public JSONObject updateNotificationDetails(String columnName, String value, long notificationId)
            throws BaseStatusCode {

        try {
            logger.log(Level.INFO, "Going to update notification details. column Name : {0}, value : {1}, notificationId : {2}", new Object[] {
                    columnName, value, notificationId
            });
            UpdateQuery updateQuery = new UpdateQueryImpl("ITSFProductUserNotifications");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ITSFProductUserNotifications", "NOTIFICATION_ID"),
                    notificationId, 0));
            updateQuery.setUpdateColumn(columnName, value);

            // The post-process hook runs only after the update returns without throwing; a failed
            // update skips it.
            DBHandler.getPersistenceObject().update(updateQuery);
            ((NotificationAdapter) ObjectFactory.getInstance().getImpl("NOTIFICATION_SETTINGS_IMPL")).handleUpdatePostProcess();


            // Echoes the request back, e.g. id 12, column ENABLED, value "false" gives
            // {"NOTIFICATION_ID":12,"COLUMN_NAME":"ENABLED","VALUE":"false"}.
            return new JSONObject().put("NOTIFICATION_ID", notificationId).put("COLUMN_NAME", columnName)
                    .put("VALUE", value);
        } catch (DataAccessException dae) {
            logger.log(Level.SEVERE, "DataAccessException occured while updating notification details.", dae);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occured while updating notification details.", exp);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    public JSONObject getConfigurations(Long notificationId) throws BaseStatusCode {
        return getConfigurations(notificationId, false);
    }

    /**
     * Builds the settings view. With isDataForClient true it skips the role/user catalogs and the
     * keys COMPONENT, availableUsers, allRoles, allUsersAndRoles, idVsTitle and id. It still
     * returns email, sms, CUSTOM_PARAMETER and, when a working-hour filter is set,
     * ALL_WORKING_HOURS.
     */
    public JSONObject getConfigurations(Long notificationId, boolean isDataForClient) throws BaseStatusCode {
        try {
            ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
            JSONObject configurations = new JSONObject();
            Notification notification = new Notification(notificationId);
            DataObject notificationDo = notification.getNotificationDO();

            // The role list is fetched once and reused. getAllUsers returns an object keyed by
            // role name whose arrays hold user objects read here by id, title and email.
            List<String> roles = ((NotificationAdapter) ObjectFactory.getInstance().getImpl("NOTIFICATION_SETTINGS_IMPL"))
                    .getAllRoles();

            JSONObject emailConfigurations = new JSONObject();
            List<Long> toUserArray = new ArrayList<>();
            List<Long> ccUserArray = new ArrayList<>();
            List<Long> sendToUserArray = new ArrayList<>();

            JSONArray availableRoles = new JSONArray();
            JSONArray allUsersAndRoles = new JSONArray();
            JSONObject idVsTitle = new JSONObject();

            JSONObject availableUsers = ((NotificationAdapter) ObjectFactory.getInstance()
                    .getImpl("NOTIFICATION_SETTINGS_IMPL")).getAllUsers(roles);

            if (!isDataForClient) {

                for (int index = 0; index < roles.size(); index++) {
                    String role = roles.get(index);

                    // Each role name doubles as its resource-bundle key, which gives the display
                    // title.
                    String roleDisplayName = I18N.getInstance().getBundle().getString(role);
                    availableRoles.put(new JSONObject().put("title", roleDisplayName).put("id", role));
                    allUsersAndRoles.put(new JSONObject().put("type", "role").put("title", roleDisplayName).put("id", role));
                    idVsTitle.put(role, adsResourceBundle.getString(role));

                    JSONArray userArray = availableUsers.optJSONArray(role);

                    if (userArray != null) {
                        for (int i = 0; i < userArray.length(); i++) {
                            JSONObject userObject = userArray.getJSONObject(i);

                            // Users are listed under the role they came from, titled "title
                            // (email)"; a user with title T and email E shows as "T (E)".
                            allUsersAndRoles
                                    .put(new JSONObject().put("type", "user")
                                            .put("title",
                                                    userObject.getString("title") + " (" + userObject.getString("email") + ")")
                                            .put("id", userObject.get("id")).put("email", userObject.getString("email"))
                                            .put("role", role));

                            // Role names and user ids share this one lookup, with user ids stored
                            // as their decimal string, e.g. 101 becomes "101".
                            idVsTitle.put(String.valueOf(userObject.getLong("id")),
                                    userObject.getString("title") + " (" + userObject.getString("email") + ")");
                        }
                    }

                }
            }
            // The TYPE values SMS_TO, MAIL_TO and MAIL_CC are the ones saveConfigurations writes
            // through formTempleVsUserRow. Rows of any other type are ignored.
            Iterator<?> emailIterator = notificationDo.getRows("ITSFProductUserNotificationsTemplateVsUser");
            while (emailIterator.hasNext()) {
                Row emailUserRow = (Row) emailIterator.next();
                if (("SMS_TO".equals(emailUserRow.get("TYPE")))) {
                    sendToUserArray.add((Long) emailUserRow.get("USER_ID"));
                } else if (("MAIL_TO".equals(emailUserRow.get("TYPE")))) {
                    toUserArray.add((Long) emailUserRow.get("USER_ID"));
                } else if (("MAIL_CC".equals(emailUserRow.get("TYPE")))) {
                    ccUserArray.add((Long) emailUserRow.get("USER_ID"));
                }
            }
            // The template lookup takes a list of ids; only the first result is used, and it must
            // exist.
            List<Long> templateIds = new ArrayList<>();
            templateIds.add(notification.getTemplateId());
            NotificationTemplate template = (NotificationTemplate) NotificationTemplateHandler.getInstance()
                    .getTemplatesProperties(templateIds, null).get(0);


            emailConfigurations.put("enabled", notification.isEmailEnabled());
            emailConfigurations.put("to", getContactObject(template.getToMacros(), toUserArray,
                    template.getToMailIds(), availableUsers));
            emailConfigurations.put("cc", getContactObject(template.getCcMacros(), ccUserArray,
                    template.getCcMailIds(), availableUsers));
            JSONObject params = new JSONObject();
            // Copies every stored parameter except the non-configurable ones, so removing keys
            // below does not touch the notification's own params object.
            JSONObject customParams = notification.getParams();
            Iterator<String> keys = customParams.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                if(!(NON_CONFIGURABLE_PARAMS.contains(key))){

                    params.put(key, customParams.get(key));
                }
            }

            // Null SMS macros or mobiles are replaced with empty arrays because getContactObject
            // loops over contacts without a null check.
            JSONObject smsConfiguration = getContactObject(
                    template.getToSmsMacros() == null ? new JSONArray() : template.getToSmsMacros(), sendToUserArray,
                    template.getToSmsMobiles() == null ? new JSONArray() : template.getToSmsMobiles(),
                    availableUsers);
            smsConfiguration.put("enabled", notification.isSmsEnabled());
            configurations.put("email", emailConfigurations);
            configurations.put("sms", smsConfiguration);
            boolean isWhFilterEnabled =
                    ObjectFactory.getInstance().getFeatureAdapter().isEnabled("NOTIFICATION_WH_FILTER");

            // When the NOTIFICATION_WH_FILTER feature is off, the three working-hour keys are
            // removed together. This also stops ALL_WORKING_HOURS from being added below.
            if(!isWhFilterEnabled && params.has("WH_FILTER_TYPE")){

                params.remove("WH_FILTER_TYPE");
                params.remove("CUSTOM_HOURS");
                params.remove("CUSTOM_DAYS");

            }
            configurations.put("CUSTOM_PARAMETER", params);
            // The full working-hour set is attached only when a filter type remains, so the view
            // can resolve whatever the filter refers to.
            if(params.has("WH_FILTER_TYPE")){
                JSONObject allWorkingHours = AdvancedWorkingHourUtil.getAllWorkingHours();
                configurations.put("ALL_WORKING_HOURS", allWorkingHours);
            }
            if (!isDataForClient) {
                configurations.put("COMPONENT", NOTIFICATION_VS_COMPONENTS.get(notification.getName()));
                configurations.put("availableUsers", availableUsers);
                configurations.put("allRoles", availableRoles);
                configurations.put("allUsersAndRoles", allUsersAndRoles);
                configurations.put("idVsTitle", idVsTitle);
                configurations.put("id", notificationId);
            }
            return configurations;
        } catch (BaseStatusCode bsc) {
            // Rethrown as is, so a specific status code raised inside is not replaced by the
            // generic 65535 from the Exception handler.
            throw bsc;
        } catch (DataAccessException dae) {
            logger.log(Level.SEVERE, "DataAccessException occured while getting notification details.", dae);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occured while Getting notification details.", exp);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Normalises CUSTOM_PARAMETER in place, changing the caller's JSON. With no WH_FILTER_TYPE it
     * does nothing. If the type matches the CUSTOM_HOURS ordinal, the CUSTOM_HOURS and CUSTOM_DAYS
     * strings are parsed as JSON arrays and replaced by the builder's output. Any other type sets
     * both to the string "[]".
     */
    private void alterConfiguration(JSONObject configuration) throws Exception {
        JSONObject configObject = configuration.getJSONObject("CUSTOM_PARAMETER");

        if(configObject.has("WH_FILTER_TYPE")){

            if (Integer.parseInt(configObject.getString("WH_FILTER_TYPE")) == AdvancedWorkingHourUtil.DATE_FILTER_TYPE.CUSTOM_HOURS.ordinal()){
                AdvancedWorkingHour.AdvancedWorkingHourBuilder hoursObjectBuilder = new AdvancedWorkingHour.AdvancedWorkingHourBuilder();
                hoursObjectBuilder.setWorkingHours(new JSONArray(configObject.getString("CUSTOM_HOURS")));
                hoursObjectBuilder.setWorkingDays(new JSONArray(configObject.getString("CUSTOM_DAYS")));
                // The optimisation flag comes from AdvancedWorkingHourUtil, so the stored hours
                // follow the global setting rather than anything in the request.
                hoursObjectBuilder.setIsOptimisationNeeded(AdvancedWorkingHourUtil.getIsOptimisationNeeded());
                AdvancedWorkingHour advancedWorkingHour = hoursObjectBuilder.build();
                configuration.getJSONObject("CUSTOM_PARAMETER").put("CUSTOM_HOURS", advancedWorkingHour.getWorkingHours());
                configuration.getJSONObject("CUSTOM_PARAMETER").put("CUSTOM_DAYS", advancedWorkingHour.getWorkingDays());

            }else {
                configuration.getJSONObject("CUSTOM_PARAMETER").put("CUSTOM_HOURS","[]");
                configuration.getJSONObject("CUSTOM_PARAMETER").put("CUSTOM_DAYS", "[]");
            }
        }
    }

    /**
     * Rejects edits to a disabled notification with 7432 and a localized message. If
     * CUSTOM_PARAMETER has THROTTLE, the method checks that its TIME block holds numeric DAYS,
     * HOURS and MINS strings forming a non-zero interval.
     */
    private void validateConfiguration(Notification notification, JSONObject configuration)
            throws BaseStatusCode {
        try {

            if (!notification.isEnabled()) {
                throw BaseStatusCode.getBaseStatusCode(7432,
                        I18N.getInstance().getBundle()
                                .getString("its.settings.notificationsettings.error_msg.edit_disabled"));
            }

            JSONObject configObject = configuration.getJSONObject("CUSTOM_PARAMETER");

            if (configObject.has("THROTTLE")) {

                Boolean isValidThrottle = false;
                JSONObject throttleObject = configObject.getJSONObject("THROTTLE");
                int days = Integer.parseInt(throttleObject.getJSONObject("TIME").getString("DAYS"));
                int hours = Integer.parseInt(throttleObject.getJSONObject("TIME").getString("HOURS"));
                int mins = Integer.parseInt(throttleObject.getJSONObject("TIME").getString("MINS"));

                // DAYS must be 0 to 30, HOURS 0 to 23 and MINS 0 to 59, with at least one above
                // zero. 0/2/30 passes, while 0/0/0 and 31/0/0 both give 7427.
                if (days >=0 && hours >=0 && mins >=0 && days <= 30 && hours <= 23 && mins <= 59) {
                    if (days > 0 || hours > 0 || mins > 0){
                        isValidThrottle = true;
                    }
                }

                if(!isValidThrottle) {
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
            }

        } catch (BaseStatusCode bsc) {
            throw bsc;
        } catch (Exception e) {
            // A non-numeric or missing throttle field lands here and becomes 65535; the cause is
            // not passed to the logger.
            logger.log(Level.SEVERE, "Exception while validating configuration");
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Expects configuration keys EMAIL and SMS, each with ENABLED; SMS with CONTACTS, ROLES and
     * USERS; EMAIL with TO and CC blocks holding USERS, ROLES and CONTACTS; and a CUSTOM_PARAMETER
     * object. All changes go into the notification's DataObject and reach the database only in the
     * single update at the end, so an exception before that leaves stored data unchanged.
     */
    public void saveConfigurations(Long notificationId, JSONObject configuration) throws BaseStatusCode {
        try {
            Notification notification = new Notification(notificationId);

            // Validation runs before alterConfiguration, so a rejected request is not normalised.
            // Normalisation must precede the custom-parameter loop below, which stores the altered
            // values.
            validateConfiguration(notification, configuration);
            alterConfiguration(configuration);

            long templateId = notification.getTemplateId();
            DataObject notificationDO = notification.getNotificationDO();

            // The MAIL and SMS type ids are read from rows loaded with the notification, then used
            // to pick that notification's mode rows.
            Long mailModeId =
                    (Long) notificationDO
                            .getRow("ITSAvailableNotificationTypes",
                                    new Criteria(Column.getColumn("ITSAvailableNotificationTypes",
                                            "NOTIFICATION_TYPE"), "MAIL", 0))
                            .get("NOTIFICATION_TYPE_ID");

            Long smsModeId =
                    (Long) notificationDO
                            .getRow("ITSAvailableNotificationTypes",
                                    new Criteria(Column.getColumn("ITSAvailableNotificationTypes",
                                            "NOTIFICATION_TYPE"), "SMS", 0))
                            .get("NOTIFICATION_TYPE_ID");

            // Every recipient row of this template in the five recipient tables is removed before
            // the new ones are added. A save therefore replaces the full recipient set rather than
            // merging with it.
            notificationDO
                    .deleteRows("ITSFProductUserNotificationsTemplateVsUser",
                            new Criteria(
                                    Column.getColumn("ITSFProductUserNotificationsTemplateVsUser",
                                            "NOTIFICATION_TEMPLATE_ID"),
                                    templateId, 0));
            notificationDO
                    .deleteRows("ADSNotificationTemplatesVsEmailRcpts",
                            new Criteria(Column.getColumn("ADSNotificationTemplatesVsEmailRcpts",
                                    "NOTIFICATION_TEMPLATE_ID"), templateId, 0));
            notificationDO
                    .deleteRows("ADSNotificationTemplatesVsSmsRcpts",
                            new Criteria(Column.getColumn("ADSNotificationTemplatesVsSmsRcpts",
                                    "NOTIFICATION_TEMPLATE_ID"), templateId, 0));

            notificationDO
                    .deleteRows("ADSNotificationTemplatesRcptMacros",
                            new Criteria(Column.getColumn("ADSNotificationTemplatesRcptMacros",
                                    "NOTIFICATION_TEMPLATE_ID"), templateId, 0));
            notificationDO.deleteRows("ADSNotificationTemplatesSmsRcptMacros",

                    new Criteria(
                            Column.getColumn("ADSNotificationTemplatesSmsRcptMacros",
                                    "NOTIFICATION_TEMPLATE_ID"),
                            templateId, 0));
            JSONObject smsConfiguration = configuration.getJSONObject("SMS");
            JSONObject emailConfiguration = configuration.getJSONObject("EMAIL");

            Row notificationModesRow =
                    notificationDO.getRow("ITSFProductUserNotificationModes",
                            new Criteria(
                                    Column.getColumn("ITSFProductUserNotificationModes",
                                            "NOTIFICATION_TYPE_ID"),
                                    mailModeId, 0));
            notificationModesRow.set("ENABLED", emailConfiguration.getBoolean("ENABLED"));
            notificationDO.updateRow(notificationModesRow);

            notificationModesRow =
                    notificationDO.getRow("ITSFProductUserNotificationModes",
                            new Criteria(
                                    Column.getColumn("ITSFProductUserNotificationModes",
                                            "NOTIFICATION_TYPE_ID"),
                                    smsModeId, 0));
            notificationModesRow.set("ENABLED", smsConfiguration.getBoolean("ENABLED"));
            notificationDO.updateRow(notificationModesRow);


            // Email recipients are checked for user/role overlap before any email row is added, so
            // a conflict throws 7432 before the database is touched.
            checkAndFormEmailTemplateRow(emailConfiguration, templateId, notificationDO);

            JSONArray contactArray = smsConfiguration.optJSONArray("CONTACTS");
            JSONArray roleArray = smsConfiguration.optJSONArray("ROLES");

            // Each SMS contact string becomes one mobile-number row.
            for (int index = 0; index < contactArray.length(); index++) {
                Row smsTemplateContactRow = new Row("ADSNotificationTemplatesVsSmsRcpts");
                smsTemplateContactRow.set("NOTIFICATION_TEMPLATE_ID", templateId);
                smsTemplateContactRow.set("MOBILE_NO", contactArray.getString(index));
                notificationDO.addRow(smsTemplateContactRow);
            }
            for (int index = 0; index < roleArray.length(); index++) {

                Row smsTemplateRoleRow = new Row("ADSNotificationTemplatesSmsRcptMacros");
                smsTemplateRoleRow.set("NOTIFICATION_TEMPLATE_ID", templateId);
                // Role macros use the same RCPT_MACRO_TYPE value that formEmailTemplateRow writes
                // for email roles.
                smsTemplateRoleRow.set("RCPT_MACRO_TYPE", 2);
                smsTemplateRoleRow.set("MACRO_VALUE", roleArray.getString(index));
                notificationDO.addRow(smsTemplateRoleRow);
            }

            JSONArray smsUsers = smsConfiguration.getJSONArray("USERS");
            formTempleVsUserRow(smsUsers, "SMS_TO", templateId, notificationDO);
            // A parameter is written only if this notification has a row for the key and the new
            // value's string form differs from the stored one. Stored 5 and incoming "5" both read
            // "5", so no update happens.
            Iterator<String> customParameters = configuration.getJSONObject("CUSTOM_PARAMETER").keys();
            while (customParameters.hasNext()) {

                String key = customParameters.next();
                Row customParamRow = notificationDO.getRow("ITSFProductUserNotificationCustomParameters",
                        new Criteria(
                                Column.getColumn("ITSFProductUserNotificationCustomParameters", "KEY"),
                                key, 0));
                String value = configuration.getJSONObject("CUSTOM_PARAMETER").get(key).toString();
                if (customParamRow != null && !notification.getParams().get(key).toString().equals(value)) {
                    customParamRow.set("PREFERRED_VALUE", value);
                    notificationDO.updateRow(customParamRow);
                }
            }
            // Persists all deletions, additions and row updates of the DataObject at once. The
            // save post-process hook runs only after that returns.
            DBHandler.getPersistenceObject().update(notificationDO);
            ((NotificationAdapter) ObjectFactory.getInstance().getImpl("NOTIFICATION_SETTINGS_IMPL"))
                    .handleSavePostProcess();
        } catch (BaseStatusCode bsc) {
            throw bsc;
        } catch (DataAccessException dae) {
            logger.log(Level.SEVERE, "DataAccessException occurred while saving notification configuration.", dae);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while saving notification configuration.", exp);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Adds one recipient row per user id, tagged with the given type. getConfigurations reads the
     * MAIL_TO, MAIL_CC and SMS_TO tags back to split users into to, cc and SMS lists.
     */
    private void formTempleVsUserRow(JSONArray userArray, String type, long templateId, DataObject dataObject)
            throws Exception {
        for (int index = 0; index < userArray.length(); index++) {
            Row emailUserRow = new Row("ITSFProductUserNotificationsTemplateVsUser");
            emailUserRow.set("NOTIFICATION_TEMPLATE_ID", templateId);
            emailUserRow.set("USER_ID", userArray.get(index));
            emailUserRow.set("TYPE", type);
            dataObject.addRow(emailUserRow);
        }
    }

    /**
     * Both TO and CC must carry USERS and ROLES arrays, or getJSONArray throws and the save fails
     * with 65535.
     */
    private void checkAndFormEmailTemplateRow(JSONObject emailConfiguration, long templateId, DataObject notificationDO)
            throws Exception {
        JSONArray ccUsers = emailConfiguration.getJSONObject("CC").getJSONArray("USERS");
        JSONArray toUsers = emailConfiguration.getJSONObject("TO").getJSONArray("USERS");
        JSONArray toRoles = emailConfiguration.getJSONObject("TO").getJSONArray("ROLES");
        JSONArray ccRoles = emailConfiguration.getJSONObject("CC").getJSONArray("ROLES");

        checkForDuplicateContact(toRoles, ccRoles, toUsers, ccUsers);

        formTempleVsUserRow(toUsers, "MAIL_TO", templateId, notificationDO);
        formTempleVsUserRow(ccUsers, "MAIL_CC", templateId, notificationDO);

        // RECIPIENT_TYPE is 1 for the TO block and 2 for the CC block, in both the address rows
        // and the role-macro rows.
        formEmailTemplateRow(emailConfiguration.getJSONObject("TO"), 1, templateId, notificationDO);
        formEmailTemplateRow(emailConfiguration.getJSONObject("CC"), 2, templateId, notificationDO);
    }

    /**
     * Writes one address row per CONTACTS entry and one role-macro row per ROLES entry, each
     * tagged with the recipient type. Both arrays must be present, since they are looped over
     * without a null check.
     */
    private void formEmailTemplateRow(JSONObject addressObject, int type, long templateId, DataObject notificationDO)
            throws Exception {

        JSONArray contactArray = addressObject.optJSONArray("CONTACTS");
        JSONArray roleArray = addressObject.optJSONArray("ROLES");


        for (int index = 0; index < contactArray.length(); index++) {
            Row emailTemplateContactRow = new Row("ADSNotificationTemplatesVsEmailRcpts");
            emailTemplateContactRow.set("NOTIFICATION_TEMPLATE_ID", templateId);
            emailTemplateContactRow.set("EMAIL_ID", contactArray.getString(index));
            emailTemplateContactRow.set("RECIPIENT_TYPE", type);
            notificationDO.addRow(emailTemplateContactRow);
        }

        for (int index = 0; index < roleArray.length(); index++) {
            Row emailTemplateRoleRow = new Row("ADSNotificationTemplatesRcptMacros");
            emailTemplateRoleRow.set("NOTIFICATION_TEMPLATE_ID", templateId);
            emailTemplateRoleRow.set("RCPT_MACRO_TYPE", 2);
            emailTemplateRoleRow.set("MACRO_VALUE", roleArray.getString(index));
            emailTemplateRoleRow.set("RECIPIENT_TYPE", type);
            notificationDO.addRow(emailTemplateRoleRow);
        }
    }

    /**
     * Rejects with 7432 when a selected TO or CC user belongs to a role already selected in either
     * TO or CC, since that role would already include the user.
     */
    public static void checkForDuplicateContact(JSONArray toMaros, JSONArray ccMacros, JSONArray toUsers,
            JSONArray ccUsers) throws Exception {
        try {
            List<String> roles =
                    ((NotificationAdapter) ObjectFactory.getInstance().getImpl("NOTIFICATION_SETTINGS_IMPL"))
                            .getAllRoles();
            JSONObject userIdVsRole = new JSONObject();
            JSONObject availableUsers =
                    ((NotificationAdapter) ObjectFactory.getInstance().getImpl("NOTIFICATION_SETTINGS_IMPL"))
                            .getAllUsers(roles);

            // Builds a user-id-to-role map from the adapter's users. A user listed under several
            // roles keeps only the last role seen.
            for (int index = 0; index < roles.size(); index++) {
                String role = roles.get(index);
                JSONArray userArray = availableUsers.optJSONArray(role);
                if (userArray != null) {
                    for (int i = 0; i < userArray.length(); i++) {
                        JSONObject userObject = userArray.getJSONObject(i);
                        userIdVsRole.put(String.valueOf(userObject.getLong("id")), role);
                    }
                }
            }

            // User 101 in role R with R among the CC roles and 101 among the TO users throws 7432.
            // An id missing from every role list makes the lookup throw a JSONException, which
            // saveConfigurations turns into 65535.
            for (int i = 0; i < toUsers.length(); i++) {
                if (JSONUtil.hasObject(toMaros, userIdVsRole.get(toUsers.get(i).toString()))) {
                    throw BaseStatusCode.getBaseStatusCode(7432, I18N
                            .getInstance().getBundle()
                            .getString("its.settings.notificationsettings.error_msg.user_role_added"));
                } else if (JSONUtil.hasObject(ccMacros, userIdVsRole.get(toUsers.get(i).toString()))) {
                    throw BaseStatusCode.getBaseStatusCode(7432, I18N.getInstance()
                            .getBundle().getString("its.settings.notificationsettings.error_msg.user_role_added"));
                }
            }

            for (int i = 0; i < ccUsers.length(); i++) {
                if (JSONUtil.hasObject(ccMacros, userIdVsRole.get(ccUsers.get(i).toString()))) {
                    throw BaseStatusCode.getBaseStatusCode(7432, I18N
                            .getInstance().getBundle()
                            .getString("its.settings.notificationsettings.error_msg.user_role_added"));
                } else if (JSONUtil.hasObject(toMaros, userIdVsRole.get(ccUsers.get(i).toString()))) {
                    throw BaseStatusCode.getBaseStatusCode(7432, I18N.getInstance()
                            .getBundle().getString("its.settings.notificationsettings.error_msg.user_role_added"));
                }
            }
        } catch (BaseStatusCode bsc) {
            throw bsc;

        }
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    /**
     * Builds one recipient block for the view. inputs lists roles first, then known users, then
     * free-form contacts. roles, users and contacts are also returned unchanged, and roles may be
     * null while contacts may not.
     */
    public JSONObject getContactObject(JSONArray roles, List<Long> users, JSONArray contacts,
            JSONObject avaialbleUsers) throws Exception {
        JSONObject formedContactObject = new JSONObject();
        JSONArray rolesArray = new JSONArray();
        JSONArray contactArray = new JSONArray();
        if (roles != null) {
            for (int index = 0; index < roles.length(); index++) {
                JSONObject contact = new JSONObject();
                contact.put("type", "role");
                contact.put("title",
                        I18N.getInstance().getBundle().getString(roles.getJSONObject(index).getString("SERVER_VALUE")));
                contact.put("id", roles.getJSONObject(index).getString("SERVER_VALUE"));
                contactArray.put(contact);
                rolesArray.put(roles.getJSONObject(index).getString("SERVER_VALUE"));
            }
        }
        // Despite the variable name, this holds role names; each is used to fetch that role's
        // users from the supplied user map.
        String[] availableUsers =
                ((NotificationAdapter) ObjectFactory.getInstance().getImpl("NOTIFICATION_SETTINGS_IMPL"))
                .getAllRoles().toArray(new String[0]);

        for (String role : availableUsers) {
            JSONArray userArray = avaialbleUsers.optJSONArray(role);
            if (userArray != null) {
                for (int i = 0; i < userArray.length(); i++) {
                    JSONObject userObject = userArray.getJSONObject(i);
                    long userId = userObject.getLong("id");
                    // Only ids in users are listed. An id found under no role is left out of
                    // inputs but still appears in users, and a user under two roles appears twice.
                    if (users.contains(userId)) {
                        JSONObject contact = new JSONObject();
                        contact.put("type", "user");
                        contact.put("title", userObject.getString("title") + " (" + userObject.getString("email") + ")");
                        contact.put("id", userId);
                        contactArray.put(contact);
                    }
                }
            }
        }
        for (int index = 0; index < contacts.length(); index++) {
            JSONObject contact = new JSONObject();
            contact.put("type", "contact");
            contact.put("title", contacts.getString(index));
            // Free-form contacts get their position in the array as id, so contacts ["a","b"] get
            // ids 0 and 1.
            contact.put("id", index);
            contactArray.put(contact);
        }
        formedContactObject.put("inputs", contactArray);
        formedContactObject.put("roles", rolesArray);
        formedContactObject.put("users", users);
        formedContactObject.put("contacts", contacts);
        return formedContactObject;
    }

    /**
     * Returns the users of one role in the ELEMENT_* shape, using the id as both element and
     * backup id, "title (email)" as both names, and the role as type and group. An unknown role
     * yields an empty array.
     */
    public JSONArray getUsers(String role) throws BaseStatusCode {
        try {
            JSONArray formattedUserArray = new JSONArray();
            JSONArray userList = ((NotificationAdapter) ObjectFactory.getInstance()
                    .getImpl("NOTIFICATION_SETTINGS_IMPL")).getAllUsers(Arrays.asList(role)).optJSONArray(role);
            if (userList != null) {
                for (int index = 0; index < userList.length(); index++) {
                    JSONObject userObject = userList.getJSONObject(index);
                    JSONObject user = new JSONObject();
                    String displayName = userObject.getString("title") + " (" + userObject.getString("email") + ")";
                    user.put("ELEMENT_BACKUP_ID", userObject.getLong("id"));
                    user.put("ELEMENT_DISPLAY_NAME", displayName);
                    user.put("ELEMENT_ID", userObject.getLong("id"));
                    user.put("ELEMENT_NAME", displayName);
                    user.put("ELEMENT_TYPE", role);
                    user.put("GROUP_ID", role);
                    formattedUserArray.put(user);
                }
            }
            return formattedUserArray;
        } catch (BaseStatusCode bsc) {
            throw bsc;

        } catch (DataAccessException dae) {
            logger.log(Level.SEVERE, "DataAccessException occurred while getting users.", dae);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while getting users.", exp);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Hands the search text to the adapter and returns its suggestions unchanged, mapping failures
     * to 7429 or 65535.
     */
    public JSONArray getContactSuggestion(String searchValue) throws BaseStatusCode {
        try {
            new JSONArray();
            return ((NotificationAdapter) ObjectFactory.getInstance()
                    .getImpl("NOTIFICATION_SETTINGS_IMPL")).getContactSuggestion(searchValue);
        } catch (BaseStatusCode bsc) {
            throw bsc;
        } catch (DataAccessException dae) {
            logger.log(Level.SEVERE, "DataAccessException occured while getting contact suggestion", dae);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (Exception exp) {
            logger.log(Level.SEVERE,"Exception occured while gettig contact suggestion", exp);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * method to return notification name with the given Id
     *
     * @param notificationId Notification Id
     * @return Notification Name
     */
    public static String getNotificationName(long notificationId) {
        // Stays null when no row matches or when the query throws DataAccessException, which is
        // logged rather than rethrown.
        String notificationName = null;
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(
                    NotificationUtils.getNotificationQuery(new Criteria(
                            Column.getColumn("ITSFProductUserNotifications", "NOTIFICATION_ID"),
                            notificationId,
                            0)));
            Row row = dataObject.getRow("ITSFProductUserNotifications");
            if (row != null) {
                notificationName = (String) row.get("NAME");
            }
        } catch (DataAccessException de) {
            logger.log(Level.SEVERE, "Exception occured while getNotificationName()", de);
        }
        return notificationName;
    }
}
