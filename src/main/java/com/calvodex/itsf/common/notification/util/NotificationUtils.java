/*
 * Sends user notifications by mail and SMS and keeps their delivery history. sendNotification
 * checks isAllowedToSend, then either registers a repeating scheduler job when the params carry
 * FREQUENCY, or calls executeNotification. executeNotification sends on each enabled channel that
 * has recipients, records each outcome through updateTaskStatus and queues a one-time retry when a
 * channel reports failure. canSendNotification combines the settings adapter, the enabled flag and
 * an optional THROTTLE window, measured against the newest history row that getLastSentTime reads.
 * The remaining helpers fill ${I18N.key} and %MACRO% placeholders, build the shared notification
 * join query and delete history rows.
 */
package com.calvodex.itsf.common.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplate;
import com.calvodex.ads.fw.common.scheduleexport.ScheduleExportUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.notification.Notification;
import com.calvodex.itsf.common.notification.NotificationAdapter;
import com.calvodex.itsf.common.provider.ImplProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class is a Util class to get/set notification details. 
 */
public class NotificationUtils {

    private static final Logger LOGGER = Logger.getLogger(NotificationUtils.class.getName());
    /**
     * Captures the key inside ${I18N.key}, where keys may hold letters, digits, dots and
     * underscores; ${I18N.mail.subject} yields mail.subject.
     */
    private static final Pattern LOCATE_I18N_KEY = Pattern.compile("\\$\\{I18N\\.([a-z0-9A-Z._]+)\\}");
    /**
     * Captures a name between percent signs made only of letters and underscores, so %USER_NAME%
     * yields USER_NAME while %USER1% is not matched.
     */
    private static final Pattern LOCATE_MACROS = Pattern.compile("\\%([a-zA-Z_]+)\\%");
    private static final String THROTTLE = "THROTTLE";
    private static final String FREQUENCY = "FREQUENCY";
    private static final String LAST_SENT = "LAST_SENT";
    /**
     * Service property key whose value names the thread pool given to scheduled notification jobs.
     */
    private static final String NOTIFICATION_POOL_NAME = "its.notification.threadpoolname";

    /**
     * Replaces each ${I18N.key} with its text from the product bundle. A key missing from the
     * bundle is replaced by the key itself, so ${I18N.a.b} becomes a.b instead of failing.
     * Matching runs over the trimmed message while replacement edits the untrimmed one.
     * String.replace swaps every occurrence of a token at once, so a repeated key is looked up
     * again but finds nothing left to replace.
     */
    public static String translateI18N(String message) throws Exception {
        ADSResourceBundle adsResourceBundle = ImplProvider.getProductSettingsImpl().getProductBundle();
        Matcher m = LOCATE_I18N_KEY.matcher(message.trim());
        while (m.find()) {
            String key = m.group(1);
            String value;
            try {
                value = adsResourceBundle.getString(key);
            } catch (MissingResourceException mre) {
                LOGGER.log(Level.INFO, "I18N Key Not found, Key: {0}", key);
                value = key;
            }
            message = message.replace("${I18N." + key + "}", value);
        }
        return message;
    }

    /**
     * Returns macro names in order of appearance, duplicates kept: "Dear %NAME%, %NAME%" gives
     * [NAME, NAME], and a message without macros gives an empty list.
     */
    public static List<String> locateMacros(String message) throws Exception {
        List<String> macros = new ArrayList();
        Matcher m = LOCATE_MACROS.matcher(message.trim());

        while (m.find()) {
            String key = m.group(1);
            macros.add(key);
        }
        return macros;
    }

    /**
     * Joins a notification to its custom parameters, template, mail and SMS recipients and
     * recipient macros, modes with their notification types, and template users, selecting all
     * columns of each table. With a null criteria no filter is set, so the query covers every
     * notification.
     */
    public static SelectQuery getNotificationQuery(Criteria notificationCriteria) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSFProductUserNotifications"));
        selectQuery.addJoin(new Join("ITSFProductUserNotifications", "ITSFProductUserNotificationCustomParameters", new String[]{"NOTIFICATION_ID"}, new String[]{"NOTIFICATION_ID"}, 1));
        selectQuery.addJoin(new Join("ITSFProductUserNotifications", "ADSNotificationTemplates", new String[]{"TEMPLATE_ID"}, new String[]{"NOTIFICATION_TEMPLATE_ID"}, 1));
        selectQuery.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesVsEmailRcpts", new String[]{"NOTIFICATION_TEMPLATE_ID"}, new String[]{"NOTIFICATION_TEMPLATE_ID"}, 1));
        selectQuery.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesRcptMacros", new String[]{"NOTIFICATION_TEMPLATE_ID"}, new String[]{"NOTIFICATION_TEMPLATE_ID"}, 1));
        selectQuery.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesVsSmsRcpts", new String[]{"NOTIFICATION_TEMPLATE_ID"}, new String[]{"NOTIFICATION_TEMPLATE_ID"}, 1));
        selectQuery.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesSmsRcptMacros", new String[]{"NOTIFICATION_TEMPLATE_ID"}, new String[]{"NOTIFICATION_TEMPLATE_ID"}, 1));
        selectQuery.addJoin(new Join("ITSFProductUserNotifications", "ITSFProductUserNotificationModes", new String[]{"NOTIFICATION_ID"}, new String[]{"NOTIFICATION_ID"}, 1));
        selectQuery.addJoin(new Join("ITSFProductUserNotificationModes", "ITSAvailableNotificationTypes", new String[]{"NOTIFICATION_TYPE_ID"}, new String[]{"NOTIFICATION_TYPE_ID"}, 1));
        selectQuery.addJoin(new Join("ADSNotificationTemplates", "ITSFProductUserNotificationsTemplateVsUser", new String[]{"NOTIFICATION_TEMPLATE_ID"}, new String[]{"NOTIFICATION_TEMPLATE_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("ITSFProductUserNotifications", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ITSFProductUserNotificationModes", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ITSFProductUserNotificationCustomParameters", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ITSFProductUserNotificationsTemplateVsUser", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ITSAvailableNotificationTypes", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesVsEmailRcpts", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesRcptMacros", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesVsSmsRcpts", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesSmsRcptMacros", "*"));
        if (notificationCriteria != null) {
            selectQuery.setCriteria(notificationCriteria);
        }

        return selectQuery;
    }

    /**
     * Does nothing unless the notification may be sent. A FREQUENCY param must be a string holding
     * schedule JSON, and its presence means the notification is scheduled instead of sent now.
     * Without it the send runs immediately on the calling thread.
     */
    public static void sendNotification(Notification notification) throws Exception {

        JSONObject params = notification.getParams();
        if (notification.isAllowedToSend()) {
            LOGGER.log(Level.INFO, "Sending notification. notification : {0}", new Object[]{notification.getName().toString()});
            if (params.has(FREQUENCY)) {
                JSONObject freqObject = new JSONObject((String) params.get(FREQUENCY));
                scheduleNotification(notification, freqObject);
            } else {
                executeNotification(notification);
            }
        }

    }

    /**
     * Registers a repeating job named after the notification plus _JOB, taking CLASS and TIME from
     * freqObj; getString throws when either is absent. FAIL_MAX_COUNT is fixed at 15. IS_PREDIODIC
     * defaults to true, so a freqObj without it gets a periodic schedule, and only an explicit
     * false selects the calendar schedule.
     */
    public static void scheduleNotification(Notification notification, JSONObject freqObj) throws Exception {
        JSONObject scheduleParam = new JSONObject();
        scheduleParam.put("SCHEDULE_NAME", notification.getName() + "_JOB");
        scheduleParam.put("SCHEDULE_CLASS", freqObj.getString("CLASS"));
        scheduleParam.put("FAIL_MAX_COUNT", 15);
        scheduleParam.put("THREAD_POOL", ObjectFactory.getServiceProperty(NOTIFICATION_POOL_NAME, null));
        scheduleParam.put("MODULE", "NOTIFICATION");
        scheduleParam.put("TIME", freqObj.getString("TIME"));
        if (freqObj.optBoolean("IS_PREDIODIC", true)) {
            ObjectFactory.getInstance().getScheduler().addPeriodicRepetitiveSchedule(scheduleParam, new HashMap());
        } else {
            ObjectFactory.getInstance().getScheduler().addCalenderRepetitiveSchedule(scheduleParam, new HashMap());
        }
    }

    /**
     * Handles mail, then SMS, each only when it is enabled and its template has at least one
     * recipient; an exception inside the mail block is caught, so SMS is still attempted. A
     * returned status is stored as history. A false isMailSent or isMsgSent queues a one-time job
     * built from the settings adapter's schedule params. An exception instead stores its message
     * as the status and passes the error to the adapter's failure alert, with no retry job.
     */
    public static void executeNotification(Notification notification) throws Exception {
        NotificationTemplate template = notification.getTemplate();
        if (notification.isEmailEnabled() && template.getToMailIds().length() > 0) {
            try {
                JSONObject status = MailUtils.sendMail(template.getMailSubject(), template.getMailContent(), template.getToMailIds(), template.getCcMailIds(), notification.isHTMLWrapNeeded(), notification.getMailReplaceParams());
                LOGGER.log(Level.INFO, "Mail Sent using transmail. status : {0}", new Object[]{status});

                // Recipients are stored as a JSON object with MAIL_TO and MAIL_CC; passing the
                // history id also lets updateTaskStatus update the export record.
                updateTaskStatus("MAIL", status, notification.getNotificationId(), new JSONObject().put("MAIL_TO", template.getToMailIds()).put("MAIL_CC", template.getCcMailIds()), notification.getHistoryId());
                if (!status.getBoolean("isMailSent")) {
                    JSONObject scheduleParam = ((NotificationAdapter) ObjectFactory.getInstance().getImpl("NOTIFICATION_SETTINGS_IMPL", new boolean[0])).getScheduleParam(notification.getName(), "MAIL");
                    ObjectFactory.getInstance().getScheduler().addOneTimeSchedule(scheduleParam, notification.getEmailInputs());
                }
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Failed sending mail", exp);
                updateTaskStatus("MAIL", "Failed sending mail. Exception : " + exp.getMessage(), notification.getNotificationId(), new JSONObject().put("MAIL_TO", template.getToMailIds()).put("MAIL_CC", template.getCcMailIds()), notification.getHistoryId());
                ((NotificationAdapter) ObjectFactory.getInstance().getImpl("NOTIFICATION_SETTINGS_IMPL", new boolean[0])).processFailedNotificationAlert("MAIL", notification, exp);
            }
        }

        if (notification.isSmsEnabled() && template.getToSmsMobiles().length() > 0) {
            try {
                JSONObject status = SMSUtils.sendSMS(notification.getTemplate().getSmsContent(), template.getToSmsMobiles());
                LOGGER.log(Level.INFO, "SMS Sent using MTS. status : {0}", new Object[]{status});
                updateTaskStatus("SMS", status, notification.getNotificationId(), new JSONObject().put("SMS_TO", template.getToSmsMobiles()), notification.getHistoryId());
                if (!status.getBoolean("isMsgSent")) {
                    JSONObject scheduleParam = ((NotificationAdapter) ObjectFactory.getInstance().getImpl("NOTIFICATION_SETTINGS_IMPL", new boolean[0])).getScheduleParam(notification.getName(), "SMS");
                    HashMap<String, String> smsInputs = notification.getSMSInputs();
                    // Unlike the mail retry, SEND_TO in the SMS retry inputs is overwritten with
                    // the failedNums value reported in the status.
                    smsInputs.put("SEND_TO", status.get("failedNums").toString());
                    ObjectFactory.getInstance().getScheduler().addOneTimeSchedule(scheduleParam, smsInputs);
                }
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Failed sending sms", exp);
                updateTaskStatus("SMS", "Failed sending sms. Exception : " + exp.getMessage(), notification.getNotificationId(), new JSONObject().put("SMS_TO", template.getToSmsMobiles()), notification.getHistoryId());
                ((NotificationAdapter) ObjectFactory.getInstance().getImpl("NOTIFICATION_SETTINGS_IMPL", new boolean[0])).processFailedNotificationAlert("SMS", notification, exp);
            }
        }
    }

    /**
     * Replaces {0}, {1} and so on with the arguments in order: ("Hi {0}, {1} left", "admin", "3")
     * gives "Hi admin, 3 left". Placeholders without a matching argument stay as written.
     */
    public static String replacePlaceHolder(String srcString, String... params) {
        for (int i = 0; i < params.length; i++) {
            final String param = params[i];
            srcString = srcString.replace("{" + i + "}", param);
        }
        return srcString;
    }

    /**
     * Collects SERVER_VALUE from each macro object in array order; an entry lacking that key makes
     * getString throw.
     */
    public static List<String> getRolesList(JSONArray macrosList) throws JSONException {
        List<String> selectedRolesList = new ArrayList();
        for (int index = 0; index < macrosList.length(); index++) {
            selectedRolesList.add(macrosList.getJSONObject(index).getString("SERVER_VALUE"));
        }
        return selectedRolesList;
    }

    /**
     * Records history without an export history id, so no export record is updated.
     */
    public static void updateTaskStatus(String mode, Object status, long notificationId, Object recipients) throws DataAccessException {
        updateTaskStatus(mode, status, notificationId, recipients, null);
    }

    /**
     * Finds this notification's mode row whose notification type equals mode, then inserts one
     * history row holding that row's ID, the status text, the current time and the recipients. The
     * status is stored via toString, and anything over 200 characters is cut, so a 250-character
     * status keeps its first 199 characters.
     */
    public static void updateTaskStatus(String mode, Object status, long notificationId, Object recipients, Long historyId) throws DataAccessException {
        LOGGER.log(Level.FINE, "Going to Update status for notifiction  ID : {0}, mode : {1}, status : {2}", new Object[]{notificationId, mode, status});
        if (historyId != null) {
            ScheduleExportUtil.updateExportNotification(historyId, status, mode);
        }
        SelectQuery notificationModeQuery = new SelectQueryImpl(Table.getTable("ITSFProductUserNotifications"));
        notificationModeQuery.addJoin(new Join("ITSFProductUserNotifications", "ITSFProductUserNotificationModes", new String[]{"NOTIFICATION_ID"}, new String[]{"NOTIFICATION_ID"}, 1));
        notificationModeQuery.addJoin(new Join("ITSFProductUserNotificationModes", "ITSAvailableNotificationTypes", new String[]{"NOTIFICATION_TYPE_ID"}, new String[]{"NOTIFICATION_TYPE_ID"}, 1));
        notificationModeQuery.addSelectColumn(Column.getColumn(null, "*"));
        notificationModeQuery.setCriteria(new Criteria(Column.getColumn("ITSFProductUserNotifications", "NOTIFICATION_ID"), notificationId, 0));

        DataObject dataObject = DBHandler.getPersistenceObject().get(notificationModeQuery);
        // Matches against the joined ITSAvailableNotificationTypes column, with values such as
        // "MAIL" or "SMS" as passed by executeNotification.
        Row notificationModeRow = dataObject.getRow("ITSFProductUserNotificationModes", new Criteria(Column.getColumn("ITSAvailableNotificationTypes", "NOTIFICATION_TYPE"), mode, 0));

        Row notificationStatusRow = new Row("ITSFProductUserNotificationHistory");
        notificationStatusRow.set("NOTIFICATION_MODE_ID", notificationModeRow.get("ID"));
        String statusMsg = status.toString();
        if (statusMsg.length() > 200) {
            statusMsg = statusMsg.substring(0, 199);
        }
        notificationStatusRow.set("STATUS", statusMsg);
        notificationStatusRow.set("NOTIFIED_ON", System.currentTimeMillis());
        notificationStatusRow.set("NOTIFICATION_RCPT", recipients);

        // A fresh data object is used, so only the new history row is added, not the rows read
        // above.
        dataObject = DataAccess.constructDataObject();
        dataObject.addRow(notificationStatusRow);
        LOGGER.log(Level.FINE, "notification history Row : {0}", notificationModeRow);
        DBHandler.getPersistenceObject().add(dataObject);
    }

    /**
     * Returns NOTIFIED_ON of the newest history row for the notification's first mode row, or 0
     * when there is no history; the descending sort puts the latest row first. Only that first
     * mode row is consulted, so with several modes the result depends on which row comes first.
     */
    private static Long getLastSentTime(Notification notification) throws Exception {
        Long modeId = (Long) notification.getNotificationDO().getFirstRow("ITSFProductUserNotificationModes").get("ID");

        SelectQuery getNotificationHistoryQuery = new SelectQueryImpl(Table.getTable("ITSFProductUserNotificationHistory"));
        getNotificationHistoryQuery.setCriteria(new Criteria(Column.getColumn("ITSFProductUserNotificationHistory", "NOTIFICATION_MODE_ID"), modeId, 0));
        getNotificationHistoryQuery.addSortColumn(new SortColumn("ITSFProductUserNotificationHistory", "NOTIFIED_ON", false));
        getNotificationHistoryQuery.addSelectColumn(Column.getColumn("ITSFProductUserNotificationHistory", "*"));

        DataObject dataObject = DBHandler.getPersistenceObject().get(getNotificationHistoryQuery);

        long lastSentTime = 0;
        if (!dataObject.isEmpty()) {
            lastSentTime = (Long) dataObject.getFirstRow("ITSFProductUserNotificationHistory").get("NOTIFIED_ON");
        }
        return lastSentTime;

    }

    /**
     * Deletes history rows matching crit, which may use mode or notification columns through the
     * joins; a null crit deletes nothing rather than everything.
     */
    public static void deleteNotificationStatusRow(Criteria crit) throws Exception {
        if (crit != null) {
            DeleteQuery deleteQuery = new DeleteQueryImpl("ITSFProductUserNotificationHistory");
            deleteQuery.addJoin(new Join("ITSFProductUserNotificationHistory", "ITSFProductUserNotificationModes", new String[]{"NOTIFICATION_MODE_ID"}, new String[]{"ID"}, 2));
            deleteQuery.addJoin(new Join("ITSFProductUserNotificationModes", "ITSFProductUserNotifications", new String[]{"NOTIFICATION_ID"}, new String[]{"NOTIFICATION_ID"}, 2));
            deleteQuery.setCriteria(crit);
            DBHandler.getPersistenceObject().delete(deleteQuery);
        }
    }

    /**
     * Sending needs the settings adapter's approval, which is asked even for a disabled
     * notification, and the enabled flag. With THROTTLE enabled, the time since the newest history
     * row must also exceed the TIME window. A 1-hour window with a last send 30 minutes ago gives
     * false, while no history (last sent 0) gives true. THROTTLE with ENABLED false leaves the
     * result true.
     */
    public static boolean canSendNotification(Notification notification) throws Exception {
        Boolean canSend = ((NotificationAdapter) ObjectFactory.getInstance().getImpl("NOTIFICATION_SETTINGS_IMPL", new boolean[0])).isAllowedToSendNotification(notification.getParams());
        boolean status = false;
        if (notification.isEnabled() && canSend) {
            JSONObject params = notification.getParams();
            status = true;
            if (params.has(THROTTLE)) {
                // Parsing the string form accepts THROTTLE stored either as a JSON string or as a
                // JSON object.
                JSONObject throttleObject = new JSONObject(params.get(THROTTLE).toString());
                LOGGER.log(Level.INFO, "throttle object: {0}", throttleObject);
                if (throttleObject.getBoolean("ENABLED")) {
                    JSONObject throttlePeriodObject = throttleObject.getJSONObject("TIME");
                    Long throttlePeriod = getTimeFromTimeObject(throttlePeriodObject);
                    Long lastSentTime = getLastSentTime(notification);
                    status = (lastSentTime == 0 || (System.currentTimeMillis() - lastSentTime) > throttlePeriod);
                }
            }
        }
        return status;
    }

    /**
     * Sums DAYS, HOURS and MINS, all required: {DAYS:1, HOURS:2, MINS:30} gives 86,400,000 +
     * 7,200,000 + 1,800,000 = 95,400,000 ms.
     */
    public static Long getTimeFromTimeObject(JSONObject timeObject) throws Exception {
        return TimeUnit.DAYS.toMillis(timeObject.getLong("DAYS")) + TimeUnit.HOURS.toMillis(timeObject.getLong("HOURS")) + TimeUnit.MINUTES.toMillis(timeObject.getLong("MINS"));
    }
}
