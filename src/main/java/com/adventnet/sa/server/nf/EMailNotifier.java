/*
 * Turns one log event into an alert email for a notification profile and sends it to each
 * comma-separated recipient. notify first checks the daily email limit. While the limit holds, it
 * sends the limit-reached mail and push notification once, tracked by a flag in NotifierUtil, and
 * then stops. Otherwise it picks subject and body templates by event kind (FIM, correlation or
 * ordinary) and fills their %NAME% macros through replaceFields or the correlation handler.
 * sendEmail then wraps the body in a cover template, sends it and records each recipient's result
 * in statusmap, which notify counts. The static isHTMLFormat flag, set at the start of notify,
 * controls the format of every later step.
 */
package com.adventnet.sa.server.nf;

import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.Mailer;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.fieldgen.LogFormatHandlerImpl;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ela.server.common.alerts.AlertEditAndUpdateHandler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.log.CommonSeverityConverter;
import com.calvodex.ela.server.common.notification.MailLimitReachedNotifier;
import com.calvodex.ela.server.correlation.notification.CorrelationNotificationHandler;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticsearch.common.Strings;
import org.json.JSONException;
import org.json.JSONObject;

public class EMailNotifier implements Notifier {

    private static final Logger LOGGER = Logger.getLogger(EMailNotifier.class.getName());

    private long notifId;
    private String to;

    private String subjectPattern, mailContent, mailContentPlain, notes;
    private Map<String, String> inlineImages;
    private boolean isCorrel = false;
    private NotifierSettings nfSettings = NotifierSettings.getInstance();

    /**
     * Reads the recipients, the subject pattern and both body templates from the profile row. The
     * correlation check runs once here, so notify does not repeat it per event. The logo
     * registered under "product_logo" is attached only to HTML mails, in sendEmail.
     */
    public EMailNotifier(Row r) {
        this.notifId = (Long) r.get("NOTIFID");
        this.to = (String) r.get("MAILID");
        this.subjectPattern = (String) r.get("MAIL_SUBJECT");
        this.mailContent = (String) r.get("MAIL_CONTENT");
        this.mailContentPlain = (String) r.get("MAIL_CONTENT_PLAIN");
        this.isCorrel = CorrelationNotificationHandler.getInstance().isCorrelationProfile(this.notifId);
        this.notes = (String)r.get("MAIL_DESCRIPTION");
        this.inlineImages = new HashMap<>();
        this.inlineImages.put("product_logo", AlertUtil.getAlertMailLogoPath());
    }

    /**
     * Does nothing, because every setting comes from the row given to the constructor.
     */
    public void init(Map<String, String> profileProps) {
    }

    /**
     * Matches macros such as %SOURCE%. Group 1 is the name and may hold word characters only, so
     * text like %HOST IP% is left untouched.
     */
    private static Pattern findPattern = Pattern.compile("\\%(\\w+)\\%");
    /**
     * These are static and shared by all instances. notify overwrites isHTMLFormat on every call,
     * and isFimType is set to true when a FIM event is handled.
     */
    public static boolean isHTMLFormat = true;
    public static boolean isFimType = false;

    @Override
    public JSONObject notify(NotificationProfile profile, JSONObject log) throws JSONException {
        JSONObject statusJSON = new JSONObject();
        int mailsent=0;
        // The format is read again on each call, so a settings change applies to the next alert.
        // Both sendEmail calls below depend on this value, so it must be set before either of
        // them.
        isHTMLFormat = AlertUtil.getAlertMailFormat().equalsIgnoreCase("html");
        NotifierUtil notifier = NotifierUtil.getInstance();
        // While the limit is reached, no alert mail goes out and status 0 is returned, the same
        // code as a successful send.
        if (notifier.isDailyEmailLimitReached()) {
            // The flag allows one log line for the whole period instead of one line per skipped
            // alert.
            if (!NotifierUtil.isLoggerPrintedForMailLimitExceed()) {
                LOGGER.info("DailyLimit Exceeded so skiping the AlertMail sending...");
                NotifierUtil.setLoggerPrintedForMailLimitExceed(true);
            }
            if (!notifier.getIsMailLimitNotificationSent()) {
                ProductBundle instance = ProductBundle.getInstance();
                Locale locale = instance.getServerBundle().getLocale();
                // Falls back to the server locale when the product bundle has no locale or an
                // empty one.
                if (locale == null || locale.toString().length() == 0) {
                    locale = ResourceBundleMgr.getInstance().getServerLocale();
                }
                MailLimitReachedNotifier.getInstance().sendPushNotification();
                String message = instance.getString(locale, "DailyEmailLimitReached.message");
                if (isHTMLFormat) {
                    message = "<div>" + message + "</div>";
                }
                String subject = instance.getString(locale, "DailyEmailLimitReached.subject");
                // The notice goes to the same recipients as alerts. Its results also land in
                // statusmap, and the sent flag is set only after the attempt.
                sendEmail(message, subject);
                notifier.setIsMailLimitNotificationSent(true);
            }
            statusJSON.put("STATUS_CODE", 0);
            return statusJSON;
        }
        String subject = null;
        String message = null;
        // This local variable shadows the field, so the default body chosen below applies to this
        // call only and is not stored.
        String mailContent = isHTMLFormat ? this.mailContent : mailContentPlain;
        // For FIM events, the default subject uses CHANGETYPE in place of SOURCE, and macros are
        // replaced with forFim set to true.
        if (log.optString("HOSTTYPE").equalsIgnoreCase("FIM")) {
            isFimType = true;
            subject = subjectPattern.isEmpty() ? profile.getResolvedProfileName() + " | " + log.opt("DISPLAY_NAME") + " | " + log.opt("CHANGETYPE")
                    : replaceFields(subjectPattern, profile, log, true, true);
            // "-" counts the same as an empty body: no custom content, so the default template is
            // used.
            if (mailContent == null || mailContent.isEmpty() || mailContent.equals("-")) {
                mailContent = AlertUtil.getDefaultAlertMailContent(notes, isHTMLFormat);
            }
            message = replaceFields(mailContent, profile, log, true, false);
        } else if (isCorrel) {
            subject = subjectPattern.isEmpty() ? profile.getResolvedProfileName() + " | " + log.opt("DISPLAY_NAME") + " | " + log.opt("SOURCE")
                    : CorrelationNotificationHandler.getInstance().replaceFields(subjectPattern, log, true);
            // Any %NAME% macros still left in the subject after the correlation pass are filled
            // here with the common rules.
            subject = replaceFields(subject, profile, log, false, true);

            if (mailContent == null || mailContent.isEmpty() || mailContent.equals("-")) {
                mailContent = CorrelationNotificationHandler.getInstance().getDefaultCorrEmailMessage((Long) log.opt("RULE_ID"), isHTMLFormat);
            }
            message = CorrelationNotificationHandler.getInstance().replaceFields(mailContent, log, false);
        } else {
            subject = subjectPattern.isEmpty() ? profile.getResolvedProfileName() + " | " + log.opt("DISPLAY_NAME") + " | " + log.opt("SOURCE")
                    : replaceFields(subjectPattern, profile, log, false, true);
           
            if (mailContent == null || mailContent.isEmpty() || mailContent.equals("-")) {
                mailContent = AlertUtil.getDefaultAlertMailContent(notes, isHTMLFormat);
            }
            message = replaceFields(mailContent, profile, log, false, false);
        }

        // Default mail subject used when the resolved subject is blank.
        if (subject.trim().length() == 0) {
            subject = profile.getResolvedProfileName() + " | " + log.opt("DISPLAY_NAME") + " | " + log.opt("SOURCE");
        }

        // Encoding new lines as <br/> for plain-format mail
        // Anyway there will not be any new lines introduced in the replaced content (in case of html mail)
        if (!isHTMLFormat && !Strings.isNullOrEmpty(message)) {
            message = message.replaceAll("\n", Matcher.quoteReplacement("<br/>"));
        }
        // sendEmail returns the result for the last address only, so STATUS_CODE reflects that
        // recipient.
        boolean notifstatus = sendEmail(message, subject);
        statusJSON.put("STATUS_CODE", notifstatus ? 0 : 1);
        // Counts the addresses whose latest send succeeded. Because the map is keyed by address,
        // an address listed twice counts once.
        for(String status: statusmap.keySet()){
            if(statusmap.get(status)){
                mailsent++;
            }
        }
        NotifierUtil.updateSentEmailCount(mailsent);
        return statusJSON;
    }
    /**
     * Maps each recipient address to whether its most recent send succeeded. sendEmail fills it
     * and notify reads it.
     */
    private HashMap<String,Boolean> statusmap = new HashMap<>();
    /**
     * Places the message into the cover template at %MAIL_CONTENT% and sends one mail per
     * recipient, reusing the same Mailer and changing only the To address.
     */
    private boolean sendEmail(String message, String subject) {
         boolean notifStatus = false;
        String mailCover;
        if (isHTMLFormat) {
            mailCover = new NewHTMLTemplate("ELAMailCover.html", null,  true).getContent();
        } else {
            mailCover = new NewHTMLTemplate("ELAMailCoverPlain.txt", null, false).getContent();
        }
        // quoteReplacement keeps $ and \ in the message literal. For example, "$5" stays "$5"
        // instead of being read as a group reference.
        mailCover = mailCover.replaceAll("\\%MAIL_CONTENT\\%", Matcher.quoteReplacement(message));
        Mailer mailer = new Mailer(subject, mailCover, isHTMLFormat);
        if (isHTMLFormat) {
            mailer.addInlineImages(inlineImages);
        }
        // Splitting on commas with optional surrounding whitespace turns "a@x, b@y" into two
        // addresses without spaces.
        for (String mailid : this.to.split("\\s*,\\s*")) {
            mailer.setToAddress(mailid);
            notifStatus = mailer.sendMail();
            statusmap.put(mailid, notifStatus);
            if (notifStatus) {
                LOGGER.log(Level.INFO, "Alert mail sent to {0}", mailid);
            } else {
                LOGGER.log(Level.INFO, "Unable to send alert email to {0}", mailid);
            }
        }
        return notifStatus;
    }

    /**
     * Copies content while replacing each %NAME% macro with a value from the log or the profile.
     * The names in the switch have special rules, and any other name is read directly from the
     * log. A failed lookup, or a null or empty value, becomes "-". The result is trimmed.
     */
    private String replaceFields(String content, NotificationProfile profile, JSONObject log, boolean forFim, boolean forSubject) {

        StringBuffer sb = new StringBuffer();
        Matcher m = findPattern.matcher(content);
        while (m.find()) {
            String toBeReplaced = m.group(1);
            Object replacement = null;
            try {
                switch (toBeReplaced) {
                    case "SOURCE":
                        if (forFim) {
                            Object userName = null;
                            // The user is added only in the body, and only when USERNAME is
                            // present and not "-". For example, CHANGETYPE "Modified" with
                            // USERNAME "admin" gives "Modified by admin". A subject gets just
                            // "Modified".
                            if (!forSubject && (userName = log.opt("USERNAME")) != null && !"-".equals((String) userName)) {
                                replacement = log.get("CHANGETYPE") + " by " + userName;
                            } else {
                                replacement = log.opt("CHANGETYPE");
                            }
                        } else {
                            replacement = log.opt("SOURCE");
                        }
                        break;

                    case "ALERTNAME":
                        replacement = (profile != null) ? profile.getResolvedProfileName() : "-";
                        break;
                    case "TIME":
                        replacement = log.opt("Time");
                        break;
                    case "EVENTID":
                        replacement = log.opt("EVENTID");
                        // The body shows "N/A" for a missing event id, while a subject falls
                        // through to the "-" fallback below.
                        if (!forSubject && (replacement==null || replacement.toString().isEmpty()) ) {
                            replacement = "N/A";
                        }
                        break;
                    case "MESSAGE":
                        if (forSubject) {
                            // In a subject, %MESSAGE% becomes a single space, so the log text
                            // never appears there.
                            replacement = " ";
                        } else if (forFim) {
                            Object userName = log.opt("USERNAME");
                            replacement = log.get("FILENAME") + " is " + log.get("CHANGETYPE");
                            if (userName != null && !"-".equals((String) userName)) {
                                replacement = replacement + " by " + userName;
                            }
                        } else {
                            // Takes the first of DEFAULT_MESSAGE_FIELDS that is non-empty and not
                            // "-". If none qualifies, the last field's value is kept, which may be
                            // null, empty or "-".
                            for (String field : ElasticUtils.DEFAULT_MESSAGE_FIELDS) {
                                replacement = log.opt(field);
                                if (replacement != null && !replacement.toString().isEmpty() && !replacement.toString().equals("-")) {
                                    break;
                                }
                            }
                        }
                        break;
                    case "LOGTYPE":
                        replacement = log.opt("HOSTTYPE");
                        Object formatId = null;
                        // The format name is looked up only when HOSTTYPE is absent and FORMATID
                        // is present. The cast expects a Long.
                        if (replacement == null && (formatId = log.opt("FORMATID")) != null) {
                            replacement = LogFormatHandlerImpl.getInstance().getFormatNameForId((Long) formatId);
                        }
                        break;
                    case "ALERTSEVERITY":
                    case "Criticality":
                        replacement = (profile != null) ? AlertEditAndUpdateHandler.resolveSeverity(profile.getCriticality()) : "-";
                        break;
                    case "NoOfOccurances":
                        // A threshold carried on the log takes precedence over the profile's
                        // occurrence count.
                        replacement = log.opt("configuredThreshold");
                        if(replacement == null) {
                            replacement = (profile != null) ? profile.getOccurances().toString() : "-";
                        }
                        break;

                    case "SEVERITY":
                        replacement = CommonSeverityConverter.convert(log);
                        break;

                    case "HOST_IPADDRESS":
                        // The host is looked up by HOSTID, and an unknown host gives "-".
                        HashMap host = HostDBHandler.hostNameVsTypeMap.get(log.opt("HOSTID"));
                        replacement = host == null ? "-" : host.get("HOST_IPADDRESS");
                        break;
                    default:
                        // log.get throws JSONException for a missing key, and the catch below
                        // turns that into "-".
                        replacement = log.get(toBeReplaced);
                        break;
                }
            } catch (Exception e) {
                // A failure inside any case, such as a FIM event without FILENAME, yields "-" for
                // that macro only, and scanning continues with the next one.
                replacement = "-";
                LOGGER.info("Exception while replacing macros in alert mail");
            }
            if (replacement != null && !replacement.toString().isEmpty()) {
                // Only substituted values are escaped; the template text is left as is. For
                // example, "a<b" becomes "a&lt;b". Newlines become <br/> in both formats.
                replacement = replacement.toString().replaceAll("<", Matcher.quoteReplacement("&lt;"))
                        .replaceAll(">", Matcher.quoteReplacement("&gt;"))
                        .replaceAll("\n", Matcher.quoteReplacement("<br/>"));
                // Quoting keeps any $ or \ in the escaped value literal when it is appended.
                m.appendReplacement(sb, Matcher.quoteReplacement(replacement.toString()));
            } else {
                m.appendReplacement(sb, "-");
            }
        }
        m.appendTail(sb);
        String replacedContent = sb.toString();
        // Trimming drops outer whitespace, such as the space a leading %MESSAGE% leaves in a
        // subject.
        return replacedContent.trim();
    }

    @Override
    public void updateNotificationStatus(NotificationProfile profile, JSONObject log, JSONObject status) {
        // Splits on bare commas without trimming, unlike sendEmail, so an address may keep its
        // surrounding spaces here.
        String[] address = this.to.split(",");
        NotifierUtil.setNotifStatusToLog(address, status, log);
    }

}
