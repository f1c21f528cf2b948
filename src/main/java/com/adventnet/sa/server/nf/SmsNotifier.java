/*
 * Builds and sends an SMS alert for a log that matched a notification profile, under a daily SMS
 * limit. The constructor reads the recipient numbers and message pattern from a configuration row.
 * notify() either handles the limit case or expands the pattern from the log and profile, trims it
 * to the configured length and hands it to sendSms(). The success count it gets back is added to
 * the shared sent total in NotifierUtil. updateNotificationStatus() later records the per-number
 * result on the log.
 */
package com.adventnet.sa.server.nf;

import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.sms.SMSHandler;
import com.calvodex.ela.server.common.log.CommonSeverityConverter;
import com.calvodex.ela.server.common.notification.SMSLimitReachedNotifier;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsNotifier implements com.adventnet.sa.server.nf.Notifier {

    private static final Logger LOGGER = Logger.getLogger(SmsNotifier.class.getName());

    private String[] numbers;

    private String descPattern;
    /**
     * Read once when the class loads and shared by all instances; it caps the length of every
     * outgoing alert message.
     */
    private static int maxMsgLen = Integer.parseInt((String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "SMSLength"));
    private List<String> corrfield = Arrays.asList("SOURCEOFLOG", "DHOST");

    public SmsNotifier(Row r) {
        // Splits on commas without trimming, so "111, 222" yields "111" and " 222" as the two
        // recipients.
        this.numbers = ((String) r.get("SMSID")).split(",");
        this.descPattern = (String) r.get("SMS_DESCRIPTION");
    }

    @Override
    public JSONObject notify(NotificationProfile profile, JSONObject log) throws JSONException {
        int smssent = 0;
        NotifierUtil notifier = NotifierUtil.getInstance();
        // Once the daily limit is hit, the alert itself is not sent. A single push notification
        // and limit SMS go out, and the shared flag keeps later alerts from repeating them. The
        // caller gets STATUS_CODE 1.
        if (notifier.isDailySmsLimitReached()) {
            if (!notifier.getIsSMSLimitNotificationSent()) {
                ProductBundle instance = ProductBundle.getInstance();
                Locale locale = instance.getServerBundle().getLocale();
                // Falls back to the server locale when the bundle's locale is missing or empty.
                if (locale == null || locale.toString().length() == 0) {
                    locale = ResourceBundleMgr.getInstance().getServerLocale();
                }
                SMSLimitReachedNotifier limitNotifier = new SMSLimitReachedNotifier();
                limitNotifier.sendPushNotification();
                sendSms(instance.getString(locale, "DailySMSLimitReached.message"));
                notifier.setIsSMSLimitNotificationSent(true);
            }
            JSONObject statusJSON = new JSONObject();
            statusJSON.put("STATUS_CODE", 1);
            return statusJSON;
        }
        // Each "$" macro is replaced with a labelled value. The FIM case reports the change type
        // (and the user, unless it is "-") instead of the source, and the file name instead of the
        // message.
        String sms = new String(this.descPattern);
        boolean isFim = log.optString("HOSTTYPE").equalsIgnoreCase("FIM");
        if (sms.indexOf("$alertname") >= 0) {
            sms = sms.replaceAll("\\$alertname", "ALERTNAME : " + profile.getResolvedProfileName());
        }
        if (sms.indexOf("$source") >= 0) {
            if (isFim) {
                String result = null;
                final Object userName = log.opt("USERNAME");
                if (userName != null && !"-".equals((String) userName)) {
                    result = log.opt("CHANGETYPE").toString().toLowerCase() + " by " + log.opt("USERNAME");
                } else {
                    result = log.opt("CHANGETYPE").toString().toLowerCase();
                }
                sms = sms.replaceAll("\\$source", " CHANGETYPE : " + result);
            } else {
                sms = sms.replaceAll("\\$source", " SOURCE : " + log.opt("SOURCE"));
            }
        }
        if (sms.indexOf("$hostname") >= 0) {
            sms = sms.replaceAll("\\$hostname", " HOSTNAME : " + log.opt("DISPLAY_NAME"));
        }
        if (sms.indexOf("$criticality") >= 0) {
            sms = sms.replaceAll("\\$criticality ", " CRITICALITY : " + profile.getCriticality());
        }
        if (sms.indexOf("$NoOfOccurances") >= 0) {
            sms = sms.replaceAll("\\$NoOfOccurances ", " OCCURANCES : " + profile.getOccurances());
        }
        if (sms.indexOf("$message") != -1) {
            if (isFim) {
                // Backslashes in the file name are doubled because replaceAll treats a backslash
                // in the replacement as an escape.
                sms = sms.replaceAll("\\$message", " FILENAME : " + log.opt("FILENAME").toString().replace("\\", "\\\\"));
            } else {
                sms = sms.replaceAll("\\$message", " MESSAGE : " + log.opt("MESSAGE"));
            }
        }

        String val, replacedValue, res;
        ResourceBundle rb = ProductBundle.getInstance().getBundle();
        String alertName = profile != null ? profile.getResolvedProfileName() : "-";
        // With no "$" left, the pattern is read as a comma-separated list of field names. Each
        // name is swapped for its bundle label (or itself when the bundle lacks it) plus the
        // field's value. Example: "LOGTYPE" becomes "<label> : windows" when HOSTTYPE is
        // "windows", or "<label> : -" when absent.
        if (sms.indexOf("$") < 0) {
            String[] arg = sms.split(",");
            for (String arg1 : arg) {
                val = arg1;
                val = val.trim();
                replacedValue = "";
                try {
                    replacedValue = rb.getString(val);
                } catch (Exception e) {
                    replacedValue = val;
                }
                switch (val.toUpperCase()) {
                    case "ALERTSEVERITY":
                        res = profile.getCriticality();
                        break;
                    case "SEVERITY":
                        res = CommonSeverityConverter.convert(log);
                        break;
                    case "LOGTYPE":
                        res = log.optString("HOSTTYPE", null);
                        break;
                    case "DISPLAYNAME":
                        res = log.optString("DISPLAY_NAME", null);
                        break;
                    default:
                        res = log.optString(val, null);
                        break;
                }
                // quoteReplacement keeps "$" or "\" in the value from being read as group
                // references by replaceFirst.
                res = res != null ? Matcher.quoteReplacement(res) : "-";
                sms = sms.replaceFirst(val, replacedValue + " : " + res);
            }
        }
        sms = rb.getString("AlertName") + " : " + alertName + "," + sms;
        // Keeps the total at exactly maxMsgLen: with a limit of 160, a 200-character message
        // becomes its first 157 characters plus "...".
        if (sms.length() > maxMsgLen) {
            sms = sms.substring(0, maxMsgLen - 3);
            sms = sms + "...";
        }
        JSONObject statusJSON = sendSms(sms);
        // optInt gives 0 when sendSms returned an empty object after a failure, so nothing is
        // added to the sent count.
        smssent = statusJSON.optInt("SUCCESS_COUNT");
        NotifierUtil.updateSentSmsCount(smssent);
        return statusJSON;
    }

    /**
     * Sends one message to all configured numbers in a single bulk call. Any exception is printed
     * and an empty status object is returned.
     */
    private JSONObject sendSms(String sms) {
        JSONObject smsStatus = new JSONObject();
        try {
            JSONObject smsSettings = new JSONObject();
            smsSettings.put("MOBILE_NOS", new JSONArray(Arrays.asList(numbers)));
            smsSettings.put("MESSAGE", sms);
            smsStatus = SMSHandler.sendBulkSMS(smsSettings);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return smsStatus;
    }

    @Override
    public void updateNotificationStatus(NotificationProfile profile, JSONObject log, JSONObject status) {
        // Passes the same number list that was used for sending, so the log's status can be
        // matched number by number.
        String[] num = this.numbers;
        NotifierUtil.setNotifStatusToLog(num, status, log);
    }
}
