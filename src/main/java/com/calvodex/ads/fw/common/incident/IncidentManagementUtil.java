package com.calvodex.ads.fw.common.incident;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.incident.IncidentManagementStatus.IncidentManagementServerStatus;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ticketing helpers of incident management: a small shared cache, raising a ticket in the
 * configured tool, the error objects of failed ticket requests, macros and the ticket times.
 */
public class IncidentManagementUtil {

    private static final Logger LOGGER = Logger.getLogger(IncidentManagementUtil.class.getName());
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<String, Object>();
    private static final Pattern MACRO = Pattern.compile("%([A-Za-z0-9_.]+)%");
    private static final String[] TIME_KEYS = {"CREATED_TIME", "MODIFIED_TIME", "DUE_DATE", "CLOSED_TIME"};

    private IncidentManagementUtil() {
    }

    public static Object getFromCache(String key) {
        return CACHE.get(key);
    }

    public static void saveInCache(String key, DataObject value) {
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }

    public static void removeFromCache(String key) {
        CACHE.remove(key);
    }

    public static IncidentManagementOperationInterface getIncidentManagementOperationObj() {
        return (IncidentManagementOperationInterface) ObjectFactory.getInstance().getImpl("INCIDENT_MANAGEMENT_OPERATION_IMPL");
    }

    /**
     * The failed result of a ticket request: STATUS failure and integration_data, the JSON text of
     * the code and message.
     */
    public static JSONObject getExceptionMessageForTicket(int statusCode, String message, JSONObject details) {
        JSONObject data = new JSONObject();
        data.put("code", statusCode);
        data.put("message", message);
        if (details != null) {
            data.put("details", details);
        }
        JSONObject result = new JSONObject();
        result.put("STATUS", IncidentManagementServerStatus.STATUS_FAILURE);
        result.put("integration_data", data.toString());
        return result;
    }

    public static JSONObject getExceptionMessageForTicket(String message, JSONObject details) {
        return getExceptionMessageForTicket(500, message, details);
    }

    /** The text with each %FIELD% replaced by the log's value of the field ("" when absent). */
    public static String replaceMacros(String text, JSONObject log) {
        if (text == null) {
            return null;
        }
        Matcher matcher = MACRO.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String field = matcher.group(1);
            Object value = log.opt(field);
            if (value == null) {
                value = log.opt(field.toUpperCase(Locale.ENGLISH));
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * A time of the tool (in the input format, UTC) in the user's format and time zone; the value
     * itself when it cannot be read.
     */
    public static String getLocalTime(String value, String inputFormat, Long userId, TimeZone timeZone, String outputFormat) {
        try {
            SimpleDateFormat input = new SimpleDateFormat(inputFormat);
            input.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = input.parse(value);
            return format(date.getTime(), timeZone, outputFormat);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Time " + value + " kept as given", e);
            return value;
        }
    }

    /** Epoch millis (as text) in the user's format and time zone; the value itself when not a number. */
    public static String getReadableTimeFromUnixTime(String value, Long userId, TimeZone timeZone, String outputFormat) {
        try {
            return format(Long.parseLong(value.trim()), timeZone, outputFormat);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    private static String format(long time, TimeZone timeZone, String pattern) {
        SimpleDateFormat output = new SimpleDateFormat(pattern == null ? "yyyy-MM-dd HH:mm:ss" : pattern);
        output.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
        return output.format(new Date(time));
    }

    /** The tickets with their times in the user's format and time zone. */
    public static JSONArray resolveTicketDoc(JSONArray tickets, String dateFormat, Long userId, TimeZone timeZone, Locale locale) {
        JSONArray resolved = new JSONArray();
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject ticket = new JSONObject(tickets.getJSONObject(i).toString());
            for (String key : TIME_KEYS) {
                if (ticket.has(key) && !ticket.isNull(key)) {
                    ticket.put(key, getReadableTimeFromUnixTime(String.valueOf(ticket.get(key)), userId, timeZone, dateFormat));
                }
            }
            resolved.put(ticket);
        }
        return resolved;
    }

    /**
     * Raises a ticket for the alert in the configured tool: the data is posted as JSON to the
     * tool's TICKET_URL (ADSIncidentToolConfiguration) with the adapter's authorization. The
     * result has STATUS, the tool's answer and TICKET_REQUEST_BODY (the data sent, with the tool's
     * name as integration_tool and TICKETING_TOOL as integration_type, under which the ticket is
     * kept with its alert).
     */
    public static JSONObject createTicket(JSONObject data, String alertId, IncidentManagementTicketDetailsAdapter adapter, DataObject toolConfig, boolean isRetry) {
        String tool = "";
        try {
            if (toolConfig == null || toolConfig.isEmpty()) {
                return withBody(getExceptionMessageForTicket(404, "ads.incident.no_ticketing_tool", null), data, tool);
            }
            Row center = toolConfig.getFirstRow("ADSIncidentManagementCenter");
            if (center != null && center.get("TOOL_NAME") != null) {
                tool = (String) center.get("TOOL_NAME");
            }
            Row config = toolConfig.getFirstRow("ADSIncidentToolConfiguration");
            String url = config == null ? null : (String) config.get("TICKET_URL");
            if (url == null) {
                return withBody(getExceptionMessageForTicket(404, "ads.incident.no_ticketing_tool", null), data, tool);
            }
            JSONObject headers = new JSONObject();
            String authorization = adapter.getAuthentication();
            if (authorization != null) {
                headers.put("Authorization", authorization);
            }
            data.put("alert_id", alertId);
            HttpUtil.HttpResult answer = HttpUtil.processHttpRequest(url, "POST", headers, data);
            if (!answer.isSuccess()) {
                return withBody(getExceptionMessageForTicket(answer.getStatus(), answer.getContent(), null), data, tool);
            }
            JSONObject result = new JSONObject();
            result.put("STATUS", IncidentManagementServerStatus.STATUS_SUCCESS);
            result.put("integration_data", answer.getContent());
            result.put("alert_id", alertId);
            return withBody(result, data, tool);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Ticket for alert " + alertId + " not raised", e);
            return withBody(getExceptionMessageForTicket(500, String.valueOf(e.getMessage()), null), data, tool);
        }
    }

    private static JSONObject withBody(JSONObject result, JSONObject body, String tool) {
        JSONObject sent = new JSONObject(body.toString());
        sent.put("integration_tool", tool);
        sent.put("integration_type", "TICKETING_TOOL");
        result.put("TICKET_REQUEST_BODY", sent.toString());
        return result;
    }
}
