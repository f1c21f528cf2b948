/*
 * Builds IIS log file names from a site's logging settings. The prefix comes from format, encoding
 * and rotation type, and the suffix from custom fields and log destination. File patterns add a
 * rollover-dependent date part in between.
 */
package com.calvodex.ela.server.application.webserver.iis;

import com.adventnet.persistence.DataAccessException;

import org.json.JSONException;
import org.json.JSONObject;

public class IISFormatUtil {

    public static String getPrefix(String encoding, Long rotationType, String formatName) {
        switch (formatName) {
            case "W3C":
                // Rotation type 1 gives the short form and any other value the long one; for
                // example, W3C with type 1 and UTF-8 gives "u_ex".
                String rotation = rotationType == 1L ? "ex": "extend";
                // Encoding must be non-null, and only an exact "UTF-8" adds the "u_" marker.
                String encod = encoding.equals("UTF-8") ? "u_" : "";
                return encod + rotation ;
            case "IIS":
                rotation = rotationType == 1L ? "in": "inetsv";
                encod = encoding.equals("UTF-8") ? "u_" : "";
                return encod + rotation ;
            case "NCSA":
                rotation = rotationType == 1L ? "nc": "ncsa";
                encod = encoding.equals("UTF-8") ? "u_" : "";
                return encod + rotation ;
        }
        // Format names other than W3C, IIS and NCSA give an empty prefix.
        return "";
    }

    public static JSONObject getPrefixAndSuffix(String encoding, Long rotationType, String formatName, boolean isHttpCustomFields, String logDestination) {
        try {
            return new JSONObject()
                    .put("PREFIX", getPrefix(encoding, rotationType, formatName))
                    .put("SUFFIX", getSuffix(isHttpCustomFields, logDestination));
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("JSONException occurred while creating jsonObject");
        }
    }

    public static String getSuffix(boolean isHttpCustomFields, String logDestination) {
        // Custom HTTP fields, or a destination containing LOG_ETW, switch the ending to "_x.log".
        if(isHttpCustomFields || logDestination.contains("LOG_ETW")) {
            return "_x.log";
        }
        return ".log";
    }

    public static String getFilePattern(String encoding, Long rotationType, String formatName, boolean isHttpCustomFields, String logDestination, String rollover) throws DataAccessException {
        String suffix = getSuffix(isHttpCustomFields, logDestination);
        String prefix = getPrefix(encoding, rotationType, formatName);
        String basePattern;
        switch (rollover) {
            case "Daily":
                basePattern = "${yy}${MM}${dd}";
                break;
            case "Weekly":
                basePattern = "${yy}${MM}${WW}";
                break;
            case "Hourly":
                basePattern = "${yy}${MM}${dd}${HH}";
                break;
            case "Monthly":
                basePattern = "${yy}${MM}";
                break;
            default:
                // Any other rollover value gets the numbered placeholder.
                basePattern = "${{NUMBER_1}}";
                break;
        }
        // For example, W3C with type 1, UTF-8, no custom fields, a destination without LOG_ETW and
        // Daily rollover gives "u_ex${yy}${MM}${dd}.log".
        return prefix + basePattern + suffix;
    }

    public static String getDefaultFileNameForFileSizeRollover(String encoding, Long rotationType, String formatName, boolean isHttpCustomFields, String logDestination) throws DataAccessException {
        String prefix = getPrefix(encoding, rotationType, formatName);
        String suffix = getSuffix(isHttpCustomFields, logDestination);
        // This uses the same prefix and suffix with "0" between them, giving for example
        // "u_ex0.log" for the W3C, type 1, UTF-8 case.
        return prefix + "0" + suffix;
    }

}
