/*
 * Turns one log record, a HashMap of field names to values, into a single text line and sends it
 * over TCP or UDP through the inherited syslog send methods. sendMessage chooses a formatter from
 * the config "version" and the record's HOSTTYPE and EVENTID: a custom header template, JSON, a
 * tab-separated Windows event line, bracketed key-value fields, the raw FULLLOG text, or a default
 * syslog-style line. Most formatters call processLog, which edits the caller's map in place.
 * Repeated unresolvable hosts disable forwarding profiles, and a background task on a one-thread
 * scheduler polls DNS and re-enables them, sharing the failedHost and profile fields with
 * sendMessage.
 */
package com.calvodex.ela.server.common.logforwarder;

import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.SyslogForwarder;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.log.CommonSeverityConverter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceConfigUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogForwarder extends SyslogForwarder {

    private static final Logger LOGGER = Logger.getLogger(LogForwarder.class.getName());
    /**
     * Matches placeholders such as %PRIORITY% in the custom header template; group 1 is the word
     * between the percent signs.
     */
    private static final Pattern HEADER_PATTERN = Pattern.compile("\\%(\\w+)\\%");

    /**
     * Counts UnknownHostException failures over the life of this instance and is never reset here,
     * so once it reaches 100 every later unresolved send disables the profiles again and restarts
     * the host check.
     */
    private int logcount = 0;
    /**
     * Handle of the current periodic host check; replaced on each restart and cancelled by the
     * task itself once the host resolves.
     */
    private ScheduledFuture statusChecker = null;
    /**
     * Created once in init with a single thread, so at most one host check runs at a time.
     */
    private ScheduledExecutorService statusScheduler = null;
    /**
     * Host name added to Windows-format lines. It is empty when the source-host setting is off,
     * and that empty value also enables the raw-format branch in sendMessage.
     */
    private String serverName = null;
    /**
     * Host and profile list recorded by the failure that disabled forwarding; read later on the
     * scheduler thread by checkAndResetHostStatus.
     */
    public String failedHost = "";
    public String profile = "";


    /**
     * The scheduler and serverName are set up once here; serverName is not re-read after
     * construction.
     */
    public LogForwarder() {
        LOGGER.info("LogForwarder initialization started");
        init();
        LOGGER.info("LogForwarder initialization completed");
    }

    private void init() {
        statusScheduler = Executors.newScheduledThreadPool(1);
        serverName = setServerName();
    }

    /**
     * Returns the local host name only when LOGFORWARDER_SOURCEHOST parses as boolean true, which
     * Boolean.parseBoolean grants only to "true" in any case. A missing setting, any other value,
     * or an exception while reading gives "".
     */
    private String setServerName() {
        try {
            String toAddHostName = (String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "LOGFORWARDER_SOURCEHOST");
            if (toAddHostName == null) {
                LOGGER.log(Level.INFO, "Get LOGFORWARDER_SOURCEHOST failed");
                return "";
            }
            LOGGER.log(Level.INFO, "LOGFORWARDER_SOURCEHOST ---> " + toAddHostName);
            if (!Boolean.parseBoolean(toAddHostName)) {
                return "";
            }
            ServerDetailsBean details = ServerDetailsBean.getInstance();
            return details.getlocalHostName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the result of tcpSend or udpSend. When protocol is neither tcp nor udp nothing is
     * sent and true is returned. Any exception while formatting or sending is logged and gives
     * false.
     */
    public boolean sendMessage(HashMap log, HashMap config) {
        String message = "";
        boolean retval = true;
        try {
            String hostType = LogForwarderUtils.optMap(log, "HOSTTYPE");
            String rawlog = LogForwarderUtils.optMap(log, "FULLLOG");
            int eventid = LogForwarderUtils.optInt(log, "EVENTID");
            String version = LogForwarderUtils.optMap(config, "version");
            boolean isApplicationOrWindows = false;
            boolean isCloudSources = false;
            if (hostType != null) {
                isApplicationOrWindows = LogForwarderUtils.isApplicationOrWindows(hostType, eventid);
                isCloudSources = LogForwarderUtils.isCloudSources(hostType);
            }
            // CUSTOM and JSON are checked first, so they apply whatever the host type. After them,
            // Windows or application sources are checked before cloud sources.
            if (version.equalsIgnoreCase("CUSTOM")) {
                message = customFormatMessage(log, config, isApplicationOrWindows, isCloudSources, hostType);
            } else if(version.equalsIgnoreCase("JSON")) {
                message = jsonFormatMessage(log,config);
            } else if (hostType != null && isApplicationOrWindows) {
                // For Windows or application sources the structured-data version uses bracketed
                // fields instead of the tab-separated Windows layout.
                if (version.equalsIgnoreCase("RFC5424 With Structured Data")) {
                    message = keyValueLogFormatMessage(log, config);
                } else {
                    message = windowsFormatMessage(log, config);
                }
            } else if (hostType != null && isCloudSources) {
                message = keyValueLogFormatMessage(log, config);
            } else if (hostType != null && rawlog != null && serverName == "") {
                message = rawFormatMessage(log, config);
            } else {
                message = defaultFormatMessage(log, config);
            }
            String protocol = LogForwarderUtils.optMap(config, "protocol");
            if (protocol.equalsIgnoreCase("tcp")) {
                retval = super.tcpSend(message, config);
            } else if (protocol.equalsIgnoreCase("udp")) {
                retval = super.udpSend(message, config);
            }
        }
        catch(UnknownHostException e){
            try {
                if (logcount >= 100) {
                    failedHost = config.get("HOST").toString();
                    profile = config.get("FORWARDER_NAME").toString();
                    String[] profilearray = profile.split(",");
                    LogForwardHandler.getInstance().enableDisableProfiles(profilearray, false);
                    restartServerDownStatusCheck();
                }
            }
            catch(Exception ex){
                LOGGER.log(Level.INFO, "LogForwarder.UnknownHostException",ex);
            }
            logcount++;
            retval = false;
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "LogForwarder.sendMessage", e);
            retval = false;
        }
        return retval;
    }

    /**
     * Builds a priority header from the record, a timestamp, host and SOURCE, then every remaining
     * field as [KEY=value]. MESSAGE and MSGFIELD are left out, and CRLF inside values becomes a
     * space. Field order follows HashMap iteration and is not fixed. The message text is appended
     * only for the structured-data version.
     */
    private String keyValueLogFormatMessage(HashMap log, HashMap config) {
        StringBuilder retString = new StringBuilder();
        int priority = LogForwarderUtils.priorityCalculator(log);
        retString.append("<").append(priority).append(">");
        Object severityValue = LogForwarderUtils.optMap(log, "SEVERITY");
        // The original SEVERITY value is saved just before this call, which rewrites it as text
        // and strips metadata keys from the caller's map. The saved value is put back at the end,
        // but the removed keys stay removed.
        processLog(log);
        String version = LogForwarderUtils.optMap(config, "version");
        Date date = null;
        // Both fields are epoch milliseconds, and HOURINMILLIS takes precedence over TIME.
        String hourInMillis = LogForwarderUtils.optMap(log, "HOURINMILLIS");
        Object timeField = LogForwarderUtils.optMap(log, "TIME");
        if (hourInMillis != null) {
            Long epoch = Long.parseLong(hourInMillis);
            date = new Date(epoch);
        } else if (timeField != null) {
            Long epoch = Long.parseLong(timeField.toString());
            date = new Date(epoch);
        }
        if (version.equalsIgnoreCase("RFC5424") || version.equalsIgnoreCase("RFC5424 With Structured Data")) {
            String time = LogForwarderConstants.FORMATTER5424.format(date);
            retString.append("1").append(" ").append(time);
        } else {
            String time = LogForwarderConstants.FORMATTER3164.format(date);
            retString.append(time);
        }
        LogForwarderUtils.appendHostNameField(log, retString);
        LogForwarderUtils.appendStringFieldDefault(log, "SOURCE", retString);
        // The separator depends on the version: RFC5424 adds three dashes, the structured-data
        // version two dashes before the bracketed fields, and any other version ends the tag with
        // a colon.
        if (version.equalsIgnoreCase("RFC5424")) {
            retString.append(" - - - ");
        } else if (version.equalsIgnoreCase("RFC5424 With Structured Data")) {
            retString.append(" - - ");
        } else {
            retString.append(":");
        }
        Iterator<String> keys = log.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equalsIgnoreCase("MESSAGE") && !key.equalsIgnoreCase("MSGFIELD")) {
                retString.append("[").append(key).append("=").append(log.get(key).toString().replace("\r\n", " ")).append("]");
            }
        }
        if (version.equalsIgnoreCase("RFC5424 With Structured Data")) {
            retString.append(" ");
            retString.append(log.getOrDefault("MESSAGE", null));
        }
        retString.append("\n");
        log.put("SEVERITY", severityValue);
        return retString.toString();
    }

    /**
     * Cancels without interrupting a check in progress, then schedules a new one, so repeated
     * failures leave a single periodic task.
     */
    private void restartServerDownStatusCheck() {
        if (statusChecker != null) {
            statusChecker.cancel(false);
        }
        startStatusCheckTask();
    }

    private void startStatusCheckTask() {
        // First run comes after STATUS_SCHEDULE_RATE seconds and repeats at that interval.
        statusChecker = statusScheduler.scheduleAtFixedRate(new StatusChecker(), LogForwarderConstants.STATUS_SCHEDULE_RATE, LogForwarderConstants.STATUS_SCHEDULE_RATE, TimeUnit.SECONDS);
    }

    private class StatusChecker implements Runnable {
        @Override
        public void run() {
            checkAndResetHostStatus();
        }
    }

    /**
     * Runs on the scheduler thread. When failedHost still does not resolve it only logs, so the
     * task keeps repeating. Once it resolves, it re-enables the same profile names that were
     * disabled and cancels its own schedule with interruption.
     */
    public void checkAndResetHostStatus() {
        InetAddress inetAddress = DeviceConfigUtil.resolveDNSForDevice(failedHost);
        if (inetAddress == null) {
            LOGGER.log(Level.INFO, "Device Not Reachable");
        }
        else{
            String[] profilearray = profile.split(",");
            LogForwardHandler.getInstance().enableDisableProfiles(profilearray, true);
            statusChecker.cancel(true);
        }
    }

    /**
     * Converts minutes to hours and two-digit minutes, with hours unpadded; for example 330 gives
     * "5:30" and 65 gives "1:05". Callers pass a positive value because getTimezone strips the
     * sign first.
     */
    public String MinutesToHourFormat(int timezoneDifference) {
        String HourFormat = (timezoneDifference / 60) + ":" + String.format("%02d", (timezoneDifference % 60));
        return HourFormat;
    }

    /**
     * Unlike keyValueLogFormatMessage, the priority comes from the config's "severity" rather than
     * from the record. On an exception the partial line built so far is logged and returned.
     */
    public String defaultFormatMessage(HashMap log, HashMap config) {
        StringBuilder retString = new StringBuilder();
        try {
            retString.append("<").append(config.get("severity").toString()).append(">");
            String version = LogForwarderUtils.optMap(config, "version");
            Object severityValue = log.getOrDefault("SEVERITY", null);
            processLog(log);
            Date date = null;
            String hourInMillis = LogForwarderUtils.optMap(log, "HOURINMILLIS");
            Object timeField = log.get("TIME");
            if (hourInMillis != null) {
                Long epoch = Long.parseLong(hourInMillis);
                date = new Date(epoch);
            } else if (timeField != null) {
                Long epoch = Long.parseLong(timeField.toString());
                date = new Date(epoch);
            }
            if (version.equalsIgnoreCase("RFC5424") || version.equalsIgnoreCase("RFC5424 With Structured Data")) {
                String time = LogForwarderConstants.FORMATTER5424.format(date);
                retString.append("1").append(" ").append(time);
            } else {
                String time = LogForwarderConstants.FORMATTER3164.format(date);
                retString.append(time);
            }
            LogForwarderUtils.appendHostNameField(log, retString);
            LogForwarderUtils.appendStringFieldDefault(log, "SOURCE", retString);
            if (version.equalsIgnoreCase("RFC5424")) {
                retString.append(" - - - ");
            } else if (version.equalsIgnoreCase("RFC5424 With Structured Data")) {
                retString.append(" - - ");
                // This field list also leaves out FULLLOG and flattens both CRLF and bare LF,
                // unlike keyValueLogFormatMessage.
                Iterator<String> keys = log.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!key.equalsIgnoreCase("MESSAGE") && !key.equalsIgnoreCase("MSGFIELD") && !key.equalsIgnoreCase("FULLLOG")) {
                        retString.append("[").append(key).append("=").append(log.get(key).toString().replace("\r\n", " ").replace("\n", " ")).append("]");
                    }
                }
            } else {
                retString.append(":");
            }
            String msg = LogForwarderUtils.optMap(log, "MESSAGE");
            LogForwarderUtils.optMap(log, "LOGTYPE");
            String hostType = LogForwarderUtils.optMap(log, "HOSTTYPE");
            String importMsg = LogForwarderUtils.optMap(log, "FULLLOG");
            // Message text comes from MESSAGE, then FULLLOG, then a FIM summary, else "-".
            if (msg != null) {
                retString.append(" ").append(msg);
            } else if (importMsg != null) {
                retString.append(" ").append(importMsg);
            } else if (hostType != null && hostType.equalsIgnoreCase("FIM")) {
                // For example, FILENAME a.txt, CHANGETYPE modified, USERNAME bob and HOSTNAME pc1
                // give "File a.txt modified, by bob in pc1". Missing fields become "-".
                retString.append(" ").append("File " + log.getOrDefault("FILENAME", "-").toString() + " " + log.getOrDefault("CHANGETYPE", "-").toString() + ", by " + log.getOrDefault("USERNAME", "-").toString() + " in " + log.getOrDefault("HOSTNAME", "-").toString());
            } else {
                retString.append(" ").append("-");
            }
            retString.append("\n");
            log.put("SEVERITY", severityValue);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "LogForwarder.formatMessage", e);
        }
        return retString.toString();
    }

    /**
     * Sends FULLLOG as is, followed by a newline. The fallback to the default format matters only
     * for direct calls, because sendMessage picks this method only when FULLLOG is present.
     */
    public String rawFormatMessage(HashMap log, HashMap config) {
        StringBuilder retString = new StringBuilder();
        try {
            String rawlog = LogForwarderUtils.optMap(log, "FULLLOG");
            if (rawlog != null) {
                retString.append(rawlog);
                retString.append("\n");
            } else {
                return defaultFormatMessage(log, config);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "LogForwarder.rawFormatMessage", e);
        }
        return retString.toString();
    }

    /**
     * Produces a tab-separated Windows event line: a syslog header, then "MSWinEventLog", then
     * criticality, type, counter, a second full timestamp, event id, source, user, SID type, audit
     * label, computer, category and the flattened message. Any exception, such as a non-numeric
     * EVENTID or AUDITTYPE, is logged and the partial line is returned.
     */
    public String windowsFormatMessage(HashMap log, HashMap config) {
        StringBuilder retString = new StringBuilder();
        try {
            int priority = LogForwarderUtils.priorityCalculator(log);
            retString.append("<").append(priority).append(">");
            String version = LogForwarderUtils.optMap(config, "version");
            Long epoch = LogForwarderUtils.optLong(log, "TIME");
            Date date = new Date(epoch);
            LogForwarderUtils.optMap(log, "TZDIFF");
            // TZDIFF is an offset in minutes. When it is absent, 9999 is used, getTimezone returns
            // "", and the formatters keep the JVM default zone. For example, TZDIFF -300 selects
            // "GMT-5:00".
            int timezoneDifference = Integer.parseInt(log.getOrDefault("TZDIFF", "9999").toString());
            String timezone = getTimezone(timezoneDifference);
            String time;
            // Only an exact RFC5424 version gets the ISO timestamp. Every other version here uses
            // the short month-day form.
            if (version.equalsIgnoreCase("RFC5424")) {
                SimpleDateFormat windowsFORMATTER5424 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                if (timezone != "") {
                    windowsFORMATTER5424.setTimeZone(TimeZone.getTimeZone(timezone));
                }
                String time1 = windowsFORMATTER5424.format(date);
                retString.append("1").append(" ").append(time1);
            } else {
                SimpleDateFormat windowsFORMATTER3164 = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.ENGLISH);
                if (timezone != "") {
                    windowsFORMATTER3164.setTimeZone(TimeZone.getTimeZone(timezone));
                }
                time = windowsFORMATTER3164.format(date);
                retString.append(time);
            }
            retString.append(" ").append(serverName);
            LogForwarderUtils.appendHostNameField(log, retString);
            retString.append(" ").append("MSWinEventLog").append("\t");
            LogForwarderUtils.appendStringFieldWindows(log, "CRITICALITY", "0", retString);
            LogForwarderUtils.appendStringFieldWindows(log, "TYPE", "-", retString);
            LogForwarderUtils.appendStringFieldWindows(log, "COUNTER", "-", retString);
            SimpleDateFormat WINDOWS_FORMATTER = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");
            if (timezone != "") {
                WINDOWS_FORMATTER.setTimeZone(TimeZone.getTimeZone(timezone));
            }
            time = WINDOWS_FORMATTER.format(date);
            retString.append(time).append("\t");
            Object strEventID = log.getOrDefault("EVENTID", null);
            if (strEventID != null) {
                int eventID = Integer.parseInt(strEventID.toString());
                retString.append(eventID).append("\t");
            } else {
                retString.append("-").append("\t");
            }
            LogForwarderUtils.appendStringFieldWindows(log, "SOURCE", "-", retString);
            LogForwarderUtils.appendStringFieldWindows(log, "USERNAME", "-", retString);
            LogForwarderUtils.appendStringFieldWindows(log, "SIDTYPE", "N/A", retString);
            String severityText = LogForwarderUtils.optMap(log, "SEVERITY_TEXT");
            Object strAuditType = log.getOrDefault("AUDITTYPE", null);
            // SEVERITY_TEXT wins when present. Otherwise AUDITTYPE 0 gives "Failure Audit", any
            // other integer gives "Success Audit", and "-" or no value gives "-".
            if (severityText != null) {
                retString.append(severityText).append("\t");
            } else if (strAuditType != null) {
                String auditStr = strAuditType.toString();
                if (!auditStr.equalsIgnoreCase("-")) {
                    int auditType = Integer.parseInt(auditStr);
                    switch (auditType) {
                        case 0:
                            retString.append("Failure Audit").append("\t");
                            break;
                        case 1:
                            retString.append("Success Audit").append("\t");
                            break;
                        default:
                            retString.append("Success Audit").append("\t");
                            break;
                    }
                } else {
                    retString.append("-").append("\t");
                }
            } else {
                retString.append("-").append("\t");
            }
            String computer = LogForwarderUtils.optMap(log, "COMPUTER");
            String hostname = LogForwarderUtils.optMap(log, "HOSTNAME");
            // COMPUTER is preferred over HOSTNAME for the computer column.
            if (computer != null) {
                retString.append(computer).append("\t");
            } else if (hostname != null) {
                retString.append(hostname).append("\t");
            } else {
                retString.append("-").append("\t");
            }
            LogForwarderUtils.appendStringFieldWindows(log, "CATEGORY", "-", retString);
            String msg = LogForwarderUtils.optMap(log, "MESSAGE");
            if (msg != null) {
                msg = msg.replace("\r\n", " ").replace("\n", " ");
                retString.append(msg);
            } else {
                retString.append("-");
            }
            retString.append("\n");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "LogForwarder.windowsFormatMessage", e);
        }
        return retString.toString();
    }

    /**
     * Replaces each %NAME% in the header template, whose default is "<%PRIORITY%> %TIMESTAMP%
     * %HOSTNAME%". Other names are looked up in the record under the same key, and a null or empty
     * value becomes "-". The header is filled before processLog runs, so metadata keys can still
     * appear in it. Returns null if building fails.
     */
    public String customFormatMessage(HashMap log, HashMap config, boolean isApplicationOrWindows, boolean isCloudSources, String hostType) {
        try {
            StringBuilder retString = new StringBuilder();
            String headerFormat = (String)config.getOrDefault("syslogHeader", "<%PRIORITY%> %TIMESTAMP% %HOSTNAME%");
            StringBuffer sb = new StringBuffer();
            Object severityValue = log.get("SEVERITY");
            String newSeverity = "-";
            if(severityValue != null){
                String severity = CommonSeverityConverter.convert(log);
                // A converter result of "-" is replaced by "information", and a record without
                // SEVERITY keeps "-".
                newSeverity = !"-".equals(severity) ? severity : "information";
            }
            Matcher matcher = HEADER_PATTERN.matcher(headerFormat);
            while(matcher.find()){
                String key = matcher.group(1);
                Object replacement = "-";
                try {
                    switch (key) {
                        case "PRIORITY":
                            // Priority comes from the record for Windows, application or cloud
                            // sources, from PRIMARY for other host types, and from the config
                            // severity when there is no host type. 110 is used when the chosen key
                            // is absent.
                            if (isApplicationOrWindows || isCloudSources) {
                                replacement = LogForwarderUtils.priorityCalculator(log);
                            }
                            else if(hostType != null) {
                                replacement = log.getOrDefault("PRIMARY", 110);
                            }
                            else{
                                replacement = config.getOrDefault("severity", 110);
                            }
                            break;
                        case "TIMESTAMP":
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat((String)config.getOrDefault("timeStamp","MMM dd HH:mm:ss"));
                            // TIMESTAMP uses the config's timeStamp pattern in the JVM default
                            // zone and ignores TZDIFF.
                            replacement = simpleDateFormat.format(new Date(LogForwarderUtils.optLong(log,"TIME")));
                            break;
                        case "SEVERITY":
                            replacement = newSeverity;
                            break;
                        default:
                            replacement = log.get(key);
                            break;
                    }
                }
                catch(Exception exception){
                    // A failing placeholder, such as TIME missing or a bad pattern, keeps "-" and
                    // is logged at FINEST only.
                    LOGGER.log(Level.FINEST,"Exception in LogForwarder::customFormatMessage: key : {0} : {1}",new Object[]{key, exception});
                }
                if(replacement == null || replacement.toString().isEmpty())
                    matcher.appendReplacement(sb, "-");
                else
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement.toString()));
            }
            matcher.appendTail(sb);
            retString.append(sb.toString().trim());
            // Fields follow the header directly, with no separator from this code. With the
            // default settings, fields A=1 and B=2 become "{A=1},{B=2}": the separator goes after
            // every field except the last. SEVERITY is not restored afterwards, so the caller's
            // map keeps the text label.
            boolean isAdditionalFieldsRequired = Boolean.parseBoolean((String)config.getOrDefault("additionalLogFieldsEnabled","true"));
            if(isAdditionalFieldsRequired) {
                processLog(log);
                JSONArray logArray = new JSONArray(log.keySet());
                for (int index = 0; index < logArray.length() - 1; index++) {
                    String key = logArray.optString(index);
                    retString.append(config.getOrDefault("keyPrefix", "{"));
                    retString.append(key);
                    retString.append(config.getOrDefault("keyValueSeparator", "="));
                    retString.append(log.get(key));
                    retString.append(config.getOrDefault("valueSuffix", "}"));
                    retString.append(config.getOrDefault("hostNameSeparator", ","));
                }
                String key = logArray.optString(logArray.length() - 1);
                retString.append(config.getOrDefault("keyPrefix", "{"));
                retString.append(key);
                retString.append(config.getOrDefault("keyValueSeparator", "="));
                retString.append(log.get(key));
                retString.append(config.getOrDefault("valueSuffix", "}"));
            }
            retString.append("\n");
            return retString.toString();
        }
        catch (Exception e){
            LOGGER.log(Level.INFO, "LogForwarder.customFormatMessage", e);
            return null;
        }
    }

    /**
     * Works on a JSONObject built from the map. TIME is required, because getLong throws when it
     * is missing and null is returned. TIME is then replaced by the formatted string, using the
     * TZDIFF zone and the config timeStamp pattern, whose default is an ISO form with offset.
     */
    public String jsonFormatMessage(HashMap mapLog, HashMap config){
        try {
            JSONObject log = new JSONObject(mapLog);
            Long epoch = log.getLong("TIME");
            Date date = new Date(epoch);
            int timezoneDifference = Integer.parseInt(log.optString("TZDIFF","9999"));
            String timezone = getTimezone(timezoneDifference);
            SimpleDateFormat formatter = new SimpleDateFormat((String) config.getOrDefault("timeStamp", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
            if(!timezone.isEmpty())
                formatter.setTimeZone(TimeZone.getTimeZone(timezone));
            String formattedDate = formatter.format(date);
            Object severityValue = log.opt("SEVERITY");
            if (severityValue != null) {
                String severity = CommonSeverityConverter.convert(log);
                String newSeverity = !"-".equals(severity) ? severity : "information";
                log.put("SEVERITY", newSeverity);
            }
            // Metadata keys are removed after SEVERITY is converted, so the converter still sees
            // them.
            JSONUtil.removeAllKeyValues(log, LogForwarderConstants.META_DATA_REMOVAL);
            log.put("TIME", formattedDate);
            String result = log + "\n";
            return result;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "LogForwarder.jsonFormatMessage", e);
            return null;
        }
    }

    /**
     * 9999 means "no offset known" and gives "", 0 gives "GMT", 330 gives "GMT+5:30", and -300
     * gives "GMT-5:00". These are custom zone IDs that TimeZone.getTimeZone accepts.
     */
    public String getTimezone(int timezoneDifference) {
        String timezone = "";
        if (timezoneDifference != 9999) {
            timezone = "GMT";
            if (timezoneDifference > 0) {
                timezone = timezone + "+" + MinutesToHourFormat(timezoneDifference);
            } else if (timezoneDifference < 0) {
                timezoneDifference = ((-1) * timezoneDifference);
                timezone = timezone + "-" + MinutesToHourFormat(timezoneDifference);
            }
        }
        return timezone;
    }

    /**
     * Edits the given map in place and returns the same map. SEVERITY becomes the converter's
     * text, with "-" turned into "information", and every key in META_DATA_REMOVAL is dropped.
     */
    public HashMap processLog(HashMap log) {
        Object severityValue = LogForwarderUtils.optMap(log, "SEVERITY");
        if (severityValue != null) {
            String severity = CommonSeverityConverter.convert(log);
            String newSeverity = !"-".equals(severity) ? severity : "information";
            log.put("SEVERITY", newSeverity);
        }
        log = removeKeys(log, LogForwarderConstants.META_DATA_REMOVAL);
        return log;
    }

    /**
     * Each element of keys is cast to String. A non-String element throws, and the exception is
     * logged, so later keys in the list are not removed.
     */
    private HashMap removeKeys(HashMap log, List keys) {
        try {
            Iterator keyIter = keys.iterator();
            while (keyIter.hasNext()) {
                String key = (String) keyIter.next();
                if (log.containsKey(key)) {
                    log.remove(key);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "LogForwarder.removeKeys", e);
        }
        return log;
    }
}
