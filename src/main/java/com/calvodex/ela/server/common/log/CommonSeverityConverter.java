/*
 * Chooses which severity converter handles a log's severity value and returns that converter's
 * result. All three overloads apply the same order. A format id selects the application converter;
 * otherwise a host type of "windows" in any case selects the Windows converter; otherwise the
 * syslog converter is used. A missing severity yields "-" without calling any converter.
 */
package com.calvodex.ela.server.common.log;

import com.calvodex.ela.server.log.converters.ApplicationSeverityConverter;
import com.calvodex.ela.server.log.converters.SyslogSeverityConverter;
import com.calvodex.ela.server.log.converters.WindowsSeverityConverter;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

public class CommonSeverityConverter {

    public static String convert(JSONObject log)
    {
        // optString with a null default leaves both values null when their keys are absent, and
        // the null checks below depend on that.
        String HOSTTYPE = log.optString("HOSTTYPE", null);
        String formatId = log.optString("SEVERITY", null);
        if (formatId != null) {
            if (log.opt("FORMATID") != null) {
                return ApplicationSeverityConverter.convert(formatId);
            }
            else if (HOSTTYPE != null && HOSTTYPE.equalsIgnoreCase("windows")) {
                return WindowsSeverityConverter.convert(formatId);
            }
            return SyslogSeverityConverter.convert(formatId);
        }
        return "-";
    }

    public static String convert(HashMap log)
    {
        // Objects.toString with a null default turns a missing or null map value into null and any
        // other value into its string form.
        String HOSTTYPE = Objects.toString(log.getOrDefault("HOSTTYPE", null), null);
        String formatId = Objects.toString(log.getOrDefault("SEVERITY", null), null);
        if (formatId != null) {
            if (log.containsKey("FORMATID") && log.get("FORMATID") != null) {
                return ApplicationSeverityConverter.convert(formatId);
            }
            else if (HOSTTYPE != null && HOSTTYPE.equalsIgnoreCase("windows")) {
                return WindowsSeverityConverter.convert(formatId);
            }
            return SyslogSeverityConverter.convert(formatId);
        }
        return "-";
    }

    /**
     * Here formatId is only tested for null; the converters receive logSeverity.
     */
    public static String convert(String logSeverity,String HOSTTYPE,String formatId)
    {
        if (logSeverity != null) {
            if (formatId != null) {
                return ApplicationSeverityConverter.convert(logSeverity);
            }
            else if (HOSTTYPE != null && HOSTTYPE.equalsIgnoreCase("windows")) {
                return WindowsSeverityConverter.convert(logSeverity);
            }
            return SyslogSeverityConverter.convert(logSeverity);
        }
        return "-";
    }
}
