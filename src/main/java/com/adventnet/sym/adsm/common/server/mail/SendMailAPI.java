/*
 * Turns a key-value mail request into the JSON mail and server settings that MailAction.sendMail
 * takes, sends it, and reports the outcome as one of two message keys. sendMail maps the older
 * Properties keys to the settings keys and joins address lists into comma-separated strings. It
 * then collects attachments from one file path and from a folder, and records the outcome in a map
 * the caller supplies. sendNotification builds one such request per user, fills the placeholders,
 * and calls sendMail without a status map.
 */
package com.adventnet.sym.adsm.common.server.mail;

import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.calvodex.ads.fw.mail.MailAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the product's notification mails through the mail server of the given settings (older
 * key names, see ServerUtil). Mails go out over a new SMTP connection each time, so there is no
 * connection to keep or stop.
 */
public class SendMailAPI {

    private static final Logger LOGGER = Logger.getLogger(SendMailAPI.class.getName());

    /** Folder of the images that mails embed. */
    public static final String DEFAULT_MAIL_IMAGE_STORAGE_LOCATION = "../webapps/adssp/images/mail";
    /**
     * These are the two result keys sendMail returns; the audit entry's STATUS is derived from
     * them.
     */
    public static final String MAIL_SENT = "adssp.common.text.mail_sent_success";
    public static final String MAIL_NOT_SENT = "adssp.common.text.mail_not_sent";

    /**
     * Both instances have no fields; getInstance and getSMSSMTPInstance each hand out one of them.
     */
    private static final SendMailAPI INSTANCE = new SendMailAPI();
    private static final SendMailAPI SMS_SMTP_INSTANCE = new SendMailAPI();

    public static SendMailAPI getInstance() {
        return INSTANCE;
    }

    /** The sender used for SMS sent as mail to an SMS gateway. */
    public static SendMailAPI getSMSSMTPInstance() {
        return SMS_SMTP_INSTANCE;
    }

    /**
     * This only logs, since sendMail opens nothing that outlives its own call.
     */
    public void stopSMTPConnection() {
        LOGGER.log(Level.FINE, "No SMTP connection is kept open");
    }

    /**
     * Maps the older key names to the settings JSON. A missing port becomes "25", a missing
     * security setting becomes NONE, and any other missing value becomes an empty string. For
     * example, Properties holding only MAIL_SERVER give PORT "25" with empty USER_NAME and
     * PASSWORD.
     */
    static JSONObject toServerSettings(Properties mailServerProp) {
        JSONObject s = new JSONObject();
        s.put("SERVER_NAME", mailServerProp.getProperty("MAIL_SERVER", ""));
        s.put("PORT", mailServerProp.getProperty("SMTP_PORT", "25"));
        s.put("FROM_MAIL_ID", mailServerProp.getProperty("FROM_ADDRESS", ""));
        s.put("USER_NAME", mailServerProp.getProperty("MAIL_SERVER_USER", ""));
        s.put("PASSWORD", mailServerProp.getProperty("MAIL_SERVER_PWD", ""));
        s.put("CONNECTION_SECURITY", mailServerProp.getProperty("CONNECTION_SECURITY", "NONE"));
        return s;
    }

    /**
     * Accepts an array, a Collection or a single value; null gives an empty string.
     */
    static String join(Object addresses) {
        if (addresses == null) {
            return "";
        }
        // A single value of any other type is wrapped as a one-element list, so the loop below
        // handles all three shapes alike.
        Collection list = addresses instanceof Object[] ? java.util.Arrays.asList((Object[]) addresses) : (addresses instanceof Collection ? (Collection) addresses : java.util.Collections.singletonList(addresses));
        StringBuilder sb = new StringBuilder();
        for (Object a : list) {
            // Null and blank entries are skipped and the rest are trimmed, so [" a@x ", "", null,
            // "b@y"] becomes "a@x,b@y".
            if (a != null && !a.toString().trim().isEmpty()) {
                sb.append(sb.length() == 0 ? "" : ",").append(a.toString().trim());
            }
        }
        return sb.toString();
    }

    /**
     * Sends the mail of the map (MAIL_IDS, CC_ADDRESS, MAIL_SUBJECT, MAIL_CONTENT, FROM_ADDRESS,
     * MAIL_ATT_PATH) and records the result in statusProps: the delivery audit entry of the map's
     * OBJECT_GUID (its DOMAIN_NAME, NAME, ACTION_NAME, NOTIFICATION_TYPE, MAIL_SENT_TIME, STATUS),
     * or STATUS when the map names no object; returns the result key.
     */
    public String sendMail(Map map, Map statusProps, Properties mailServerProp) {
        String status = MAIL_SENT;
        try {
            // A null mailServerProp falls back to the server's stored mail settings.
            JSONObject settings = toServerSettings(mailServerProp == null ? ServerUtil.getMailServerSettings() : mailServerProp);
            // A non-empty FROM_ADDRESS in the request replaces the sender taken from the settings.
            if (map.get("FROM_ADDRESS") != null && !map.get("FROM_ADDRESS").toString().isEmpty()) {
                settings.put("FROM_MAIL_ID", map.get("FROM_ADDRESS").toString());
            }
            JSONObject mail = new JSONObject();
            mail.put("TO_ADDRESSES", join(map.get("MAIL_IDS")));
            String cc = join(map.get("CC_ADDRESS"));
            // CC_ADDRESS is set only when at least one address remains after joining.
            if (!cc.isEmpty()) {
                mail.put("CC_ADDRESS", cc);
            }
            mail.put("SUBJECT", map.get("MAIL_SUBJECT") == null ? "" : map.get("MAIL_SUBJECT").toString());
            mail.put("MESSAGE", map.get("MAIL_CONTENT") == null ? "" : map.get("MAIL_CONTENT").toString());
            // The content is always sent as HTML, whatever MAIL_CONTENT holds.
            mail.put("ENABLE_HTML_FORMAT", true);
            Object attachment = map.get("MAIL_ATT_PATH");
            JSONArray files = new JSONArray();
            // The single attachment is taken only when the path names an existing regular file;
            // otherwise it is dropped without an error.
            if (attachment != null && !attachment.toString().isEmpty() && new File(attachment.toString()).isFile()) {
                File file = new File(attachment.toString());
                files.put(new JSONObject().put("SERVER_FILE_NAME", file.getName()).put("DIRECTORY_PATH", file.getParent()));
            }
            // ATTACHMENT_TYPE FILE attaches the files of DIRECTORY_PATH, ZIP the archives there
            Object type = map.get("ATTACHMENT_TYPE");
            // The folder is listed only when ATTACHMENT_TYPE is non-empty and DIRECTORY_PATH is
            // given. listFiles gives null for a missing folder, which ends the loop at once.
            File[] dirFiles = type == null || type.toString().isEmpty() || map.get("DIRECTORY_PATH") == null ? null : new File(map.get("DIRECTORY_PATH").toString()).listFiles();
            for (int i = 0; dirFiles != null && i < dirFiles.length; i++) {
                // A type other than ZIP takes every regular file in the folder. ZIP takes only
                // names ending in .zip, ignoring case; subfolders are never taken.
                if (dirFiles[i].isFile() && (!"ZIP".equalsIgnoreCase(type.toString()) || dirFiles[i].getName().toLowerCase().endsWith(".zip"))) {
                    files.put(new JSONObject().put("SERVER_FILE_NAME", dirFiles[i].getName()).put("DIRECTORY_PATH", dirFiles[i].getParent()));
                }
            }
            // FILE_NAME is left out entirely when no attachment was collected.
            if (files.length() > 0) {
                mail.put("FILE_NAME", files);
            }
            MailAction.sendMail(mail, settings);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Mail not sent: " + e.getMessage(), e);
            status = MAIL_NOT_SENT;
        }
        if (statusProps != null) {
            Object key = map.get("OBJECT_GUID");
            if (key == null) {
                statusProps.put("STATUS", status);
            } else {
                // Keys with null values are skipped because Hashtable rejects nulls. The entry is
                // stored under the object GUID, so a later mail for the same GUID replaces the
                // earlier entry in statusProps.
                Hashtable audit = new Hashtable();
                for (String column : new String[]{"DOMAIN_NAME", "NAME", "ACTION_NAME", "NOTIFICATION_TYPE", "MAIL_SENT_TIME", "SCHEDULE_NAME", "DOMAIN_LIST"}) {
                    if (map.get(column) != null) {
                        audit.put(column, map.get(column));
                    }
                }
                // Defaults apply only when the request did not supply NOTIFICATION_TYPE or
                // MAIL_SENT_TIME.
                if (!audit.containsKey("NOTIFICATION_TYPE")) {
                    audit.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.mail");
                }
                if (!audit.containsKey("MAIL_SENT_TIME")) {
                    audit.put("MAIL_SENT_TIME", System.currentTimeMillis());
                }
                // DELIVERED_TIME is set only when sending succeeded.
                if (MAIL_SENT.equals(status)) {
                    audit.put("DELIVERED_TIME", System.currentTimeMillis());
                }
                // Success is stored as a separate success text key; a failure stores MAIL_NOT_SENT
                // itself.
                audit.put("STATUS", MAIL_SENT.equals(status) ? "adssp.common.text.success" : status);
                statusProps.put(key, audit);
            }
        }
        return status;
    }

    /**
     * Mails the text to each user of the list: Properties with the user's addresses ("contact", and
     * "secContact" for secondary ones), "name" and "objectGUID"; placeholders are filled for the user.
     * The mail goes to the mail server of mailConfig.
     */
    public void sendNotification(String domainName, Properties mailConfig, String subject, String mailText, ArrayList userList) {
        // Each list element is cast to a Map. A user with no address Collection under either
        // contact or secContact is skipped.
        for (Object user : userList) {
            Map props = (Map) user;
            ArrayList mails = new ArrayList();
            for (String key : new String[]{"contact", "secContact"}) {
                if (props.get(key) instanceof Collection) {
                    mails.addAll((Collection) props.get(key));
                }
            }
            if (mails.isEmpty()) {
                continue;
            }
            // userName is the only placeholder value offered, and only when the user's name is
            // present.
            Hashtable values = new Hashtable();
            if (props.get("name") != null) {
                values.put("userName", props.get("name"));
            }
            String guid = (String) props.get("objectGUID");
            java.util.HashMap map = new java.util.HashMap();
            map.put("MAIL_IDS", mails);
            // Subject and text are formatted separately for each user with that user's GUID, so
            // each mail is individual.
            map.put("MAIL_SUBJECT", com.calvodex.adssp.server.util.FormatUtil.getNameFormats(domainName, subject, guid, "objectGUID", values));
            map.put("MAIL_CONTENT", com.calvodex.adssp.server.util.FormatUtil.getNameFormats(domainName, mailText, guid, "objectGUID", values));
            // No status map is passed, so per-user results are not recorded; failures reach only
            // the log.
            sendMail(map, null, mailConfig);
        }
    }
}
