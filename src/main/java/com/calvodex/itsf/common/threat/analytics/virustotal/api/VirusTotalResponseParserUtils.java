/*
 * Helpers that turn VirusTotal response fragments into display values: detection ratios, icon
 * classes, the set of non-empty relationships, table component descriptors and separator-grouped
 * certificate strings. The client timezone and locale live in static fields shared by all callers,
 * so the last setter wins. getAttributesForTableComponent reads that locale for its title lookup,
 * so setLocale has to run before it whenever dropdown titles are requested.
 */
package com.calvodex.itsf.common.threat.analytics.virustotal.api;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.itsf.common.threat.analytics.virustotal.constants.IndicatorTypeVsRelationshipsVsTabs;
import com.calvodex.itsf.common.threat.analytics.virustotal.constants.VirusTotalConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

public class VirusTotalResponseParserUtils {

    /**
     * Holds the timezone under the single key "clienttimezone"; getTimeZone hands out this live
     * map rather than a copy.
     */
    private static Map<Object, Object> timeZoneMap = new HashMap<>();

    private static Locale locale;


    /**
     * Takes the object as an input and returns the Detections String
     *
     * @param stats - object attribute object from which the Detections String is fetched
     * @return the detections string in the form "malicious/total"
     */
    public static String getDetectionsString(JSONObject stats) {
        int detectionScore = stats.optInt("malicious");
        int numberOfSecurityVendors = countOfSecurityVendors(stats);
        // Example: {"malicious":3,"harmless":60,"undetected":7,"type-unsupported":5} gives "3/70",
        // because type-unsupported is left out of the total.
        return detectionScore + "/" + numberOfSecurityVendors;
    }

    /**
     * Returns number of security vendors that participated in the analysis
     *
     * @param stats - object attribute object from which the vendor count is fetched
     */
    public static int countOfSecurityVendors(JSONObject stats) {

        int count = 0;

        // Sum the values of all categories
        Iterator<String> categories = stats.keys();
        while (categories.hasNext()) {
            String category = categories.next();
            // type-unsupported is not counted
            if (!category.equalsIgnoreCase("type-unsupported")) {
                // Every other key must hold an integer; getInt throws on a non-numeric value.
                count += stats.getInt(category);
            }
        }

        return count;
    }

    public static String getIconClassForType(IndicatorTypeVsRelationshipsVsTabs indicatorType) {
        switch (indicatorType) {
            case IP:
                return "fw-s2-inline-icon fw-icn-globe-pointer-blue fw-mt-m1";
            case DOMAIN:
                return "fw-s2-inline-icon fw-icn-globe fw-mt-m1";
            case URL:
                return "fw-s2-inline-icon fw-icn-vt-link fw-mt-m1";
            // Types without a dedicated icon get an empty class string.
            default:
                return "";
        }
    }


    public static Set<String> getAvailableRelationships(JSONObject relationships, IndicatorTypeVsRelationshipsVsTabs indicatorType) {
        Set<String> availableRelationships = new HashSet<>();
        // Every listed relationship must be present in the response, since getJSONObject throws on
        // a missing one; only those with a non-empty data array are kept.
        for (String relationship : indicatorType.getRelationships().split(",")) {
            if (relationships.getJSONObject(relationship).optJSONArray("data").length() > 0) {
                availableRelationships.add(relationship);
            }
        }
        return availableRelationships;
    }

    public static JSONObject getAttributesForTableComponent(String componentName, boolean isDropDownDataNeeded, IndicatorTypeVsRelationshipsVsTabs indicatorType) throws Exception {
        JSONObject attributes = new JSONObject();
        if (isDropDownDataNeeded) {
            // The bundle key is built from the lower-cased name, so "RESOLUTIONS" looks up
            // itsf.threatanalytics.virustotal.resolutions.title.
            attributes.put("title", I18N.getInstance().getBundle(locale).getString("itsf.threatanalytics.virustotal." + componentName.toLowerCase() + ".title"));
        }
        attributes.put("value", componentName.toLowerCase());
        // Resolutions tables differ per indicator type, so their lookup key is the type's string
        // form joined to "_RESOLUTIONS"; every other component uses its own name. An unmapped key
        // yields null, which leaves tableName out of the object.
        if (componentName.equals("RESOLUTIONS")) {
            attributes.put("tableName", VirusTotalConstants.UI_TABLE_NAME.get(indicatorType + "_" + componentName));
        } else {
            attributes.put("tableName", VirusTotalConstants.UI_TABLE_NAME.get(componentName));
        }

        return attributes;
    }

    /**
     * Inserts the splitter after every second character except at the end: "a1b2c3" with ':' gives
     * "a1:b2:c3", odd-length "abc" gives "ab:c", and an empty string stays empty.
     */
    public static String parseCertificateString(String originalString, char splitter) {
        StringBuilder parsedString = new StringBuilder();
        for (int i = 1; i <= originalString.length(); i++) {
            parsedString.append(originalString.charAt(i - 1));
            if (i % 2 == 0 && i != originalString.length()) {
                parsedString.append(splitter);
            }
        }
        return parsedString.toString();
    }

    public static void setTimeZone(TimeZone timeZone) {
        timeZoneMap.put("clienttimezone", timeZone);
    }

    public static Map<Object, Object> getTimeZone() {
        return timeZoneMap;
    }

    public static void setLocale(Locale localeObj) {
        locale = localeObj;
    }

    public static Locale getLocale() {
        return locale;
    }
}
