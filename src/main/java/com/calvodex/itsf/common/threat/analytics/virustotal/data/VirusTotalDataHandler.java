/*
 * Serves VirusTotal lookups for an IP, URL or domain indicator. It classifies the indicator,
 * encodes URLs, calls VirusTotalProviderAPI and shapes the raw reply with
 * VirusTotalResponseParser. The full object view builds a numbered list of navigation tabs from
 * the type's tab list, keeps only the tabs the parsed response marks to show, and attaches help
 * card keys. The vendor analysis, DNS record and relationship fetchers first check that the plugin
 * is present, that a token exists and that the server is enabled. Time zone and locale reach the
 * parser through static setters on VirusTotalResponseParserUtils, which are called before parsing.
 */
package com.calvodex.itsf.common.threat.analytics.virustotal.data;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.threat.analytics.virustotal.api.VirusTotalProviderAPI;
import com.calvodex.itsf.common.threat.analytics.virustotal.api.VirusTotalResponseParser;
import com.calvodex.itsf.common.threat.analytics.virustotal.api.VirusTotalResponseParserUtils;
import com.calvodex.itsf.common.threat.analytics.virustotal.configuration.VirusTotalConfigHandlerInterface;
import com.calvodex.itsf.common.threat.analytics.virustotal.constants.IndicatorTypeVsRelationshipsVsTabs;
import com.calvodex.itsf.common.threat.analytics.virustotal.constants.VirusTotalConstants;
import com.calvodex.itsf.common.threat.factory.ThreatFactory;
import com.calvodex.itsf.common.threat.util.ITSFThreatUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class VirusTotalDataHandler {

    public static final Logger LOGGER = Logger.getLogger(VirusTotalDataHandler.class.getName());
    /**
     * Static and reassigned with the caller's locale bundle on every getVirusTotalObjectInfo call,
     * so all callers share this one field.
     */
    private static ADSResourceBundle i18n;
    /**
     * Lazy cache that getHelpCardData fills and then reuses across calls.
     */
    private static JSONArray helpCardDetails;
    /**
     * Resolved once when the class loads; a later change to the factory's handler is not seen
     * here.
     */
    private static final VirusTotalConfigHandlerInterface VIRUS_TOTAL_CONFIG_HANDLER_IMPL = ThreatFactory.getVirusTotalConfigHandler();

    public static JSONObject getVirusTotalObjectInfo(String indicator, TimeZone clientTimeZone, Locale clientLocale) throws BaseStatusCode {
        JSONArray navTabs = new JSONArray();
        // Ids count only the tabs that are shown, so they stay contiguous: for a DOMAIN lookup
        // with DNS_RECORDS hidden, the remaining seven tabs get ids 1 to 7.
        int id = 1;
        IndicatorTypeVsRelationshipsVsTabs indicatorType = ITSFThreatUtil.getVTIndicatorTypeVsRelationshipsVsTabs(indicator);
        indicator = processIndicator(indicator, indicatorType);
        // Set before the API call and parsing because the parser gets them through these shared
        // static setters rather than as arguments.
        VirusTotalResponseParserUtils.setTimeZone(clientTimeZone);
        VirusTotalResponseParserUtils.setLocale(clientLocale);
        try {
            JSONObject response = VirusTotalResponseParser.processObjectInfoResponse(VirusTotalProviderAPI.getObjectInfoData(indicator, indicatorType, Boolean.TRUE), indicatorType);
            i18n = I18N.getInstance().getBundle(clientLocale);
            for (String ipTab : indicatorType.getTabList()) {
                // Every tab in the type's list must appear in the parsed response with a SHOW
                // flag; a missing entry throws a JSON exception, which the generic catch turns
                // into 7428.
                if (response.getJSONObject(ipTab).getBoolean(VirusTotalConstants.SHOW)) {
                    JSONObject tab = new JSONObject();
                    tab.put("id", id);
                    // Title, component and tooltip all come from bundle keys built from the
                    // lowercased tab id, for example itsf.threatanalytics.virustotal.whois_info
                    // for WHOIS_INFO.
                    tab.put("title", i18n.getString("itsf.threatanalytics.virustotal." + ipTab.toLowerCase()));
                    tab.put("component", i18n.getString("itsf.threatanalytics.virustotal." + ipTab.toLowerCase() + ".component"));
                    tab.put("tooltip_text", i18n.getString("itsf.threatanalytics.virustotal." + ipTab.toLowerCase() + ".tooltiptext"));
                    tab.put("data", ipTab);
                    navTabs.put(tab);
                    id++;
                }
            }
            response.put("navTabs", navTabs);
            response.put("HELP_CARD_DATA", getHelpCardData());
            return new JSONObject().put("VIRUS_TOTAL_OBJECT_INFO", response);
        } catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to fetch the requested data. Info: ", e);
            throw BaseStatusCode.getBaseStatusCode(7428);
        }
    }

    /**
     * The checks run in a fixed order before any request is made: a missing plugin gives 1110001,
     * no usable token gives 1112001, and a disabled server gives 1112002.
     */
    public static JSONArray getSecurityVendorAnalysis(String indicator) throws BaseStatusCode {
        if (!ThreatFactory.getThreatAnalyticsAdapterImpl().isThreatAnalyticsPluginAvailable()) {
            throw BaseStatusCode.getBaseStatusCode(1110001);
        }
        // Both a positive availability flag and a non-null token are required; if either fails,
        // the result is 1112001.
        if (VIRUS_TOTAL_CONFIG_HANDLER_IMPL.isAuthTokenAvailable() && VIRUS_TOTAL_CONFIG_HANDLER_IMPL.getAuthToken() != null) {
            if (!VIRUS_TOTAL_CONFIG_HANDLER_IMPL.isServerEnabled()) {
                throw BaseStatusCode.getBaseStatusCode(1112002);
            }
            IndicatorTypeVsRelationshipsVsTabs indicatorType = ITSFThreatUtil.getVTIndicatorTypeVsRelationshipsVsTabs(indicator);
            indicator = processIndicator(indicator, indicatorType);
            return VirusTotalResponseParser.processSecurityVendorAnalysisData(VirusTotalProviderAPI.getObjectInfoData(indicator, indicatorType, Boolean.FALSE));
        } else {
            throw BaseStatusCode.getBaseStatusCode(1112001);
        }
    }

    /**
     * Uses the same guards as getSecurityVendorAnalysis; only the parser applied to the object
     * reply is different.
     */
    public static JSONArray getDNSRecordsData(String indicator) throws BaseStatusCode {
        if (!ThreatFactory.getThreatAnalyticsAdapterImpl().isThreatAnalyticsPluginAvailable()) {
            throw BaseStatusCode.getBaseStatusCode(1110001);
        }
        if (VIRUS_TOTAL_CONFIG_HANDLER_IMPL.isAuthTokenAvailable() && VIRUS_TOTAL_CONFIG_HANDLER_IMPL.getAuthToken() != null) {
            if (!VIRUS_TOTAL_CONFIG_HANDLER_IMPL.isServerEnabled()) {
                throw BaseStatusCode.getBaseStatusCode(1112002);
            }
            IndicatorTypeVsRelationshipsVsTabs indicatorType = ITSFThreatUtil.getVTIndicatorTypeVsRelationshipsVsTabs(indicator);
            indicator = processIndicator(indicator, indicatorType);
            return VirusTotalResponseParser.processDNSRecords(VirusTotalProviderAPI.getObjectInfoData(indicator, indicatorType, Boolean.FALSE));
        } else {
            throw BaseStatusCode.getBaseStatusCode(1112001);
        }

    }

    /**
     * A non-empty cursor tells the parser that this is a follow-up page; a null or empty cursor
     * both count as the first page.
     */
    public static JSONObject getRelationshipData(String indicator, String relationship, int limit, String cursor, TimeZone clientTimeZone) throws BaseStatusCode {
        if (!ThreatFactory.getThreatAnalyticsAdapterImpl().isThreatAnalyticsPluginAvailable()) {
            throw BaseStatusCode.getBaseStatusCode(1110001);
        }
        if (VIRUS_TOTAL_CONFIG_HANDLER_IMPL.isAuthTokenAvailable() && VIRUS_TOTAL_CONFIG_HANDLER_IMPL.getAuthToken() != null) {
            if (!VIRUS_TOTAL_CONFIG_HANDLER_IMPL.isServerEnabled()) {
                throw BaseStatusCode.getBaseStatusCode(1112002);
            }
            IndicatorTypeVsRelationshipsVsTabs indicatorType = ITSFThreatUtil.getVTIndicatorTypeVsRelationshipsVsTabs(indicator);
            indicator = processIndicator(indicator, indicatorType);
            JSONObject response = VirusTotalProviderAPI.getRelationshipData(indicator, indicatorType, relationship, limit, cursor);
            VirusTotalResponseParserUtils.setTimeZone(clientTimeZone);
            // RESOLUTIONS is matched without regard to case and is parsed with the indicator type
            // passed along; every other relationship goes to the generic related-object parser.
            if (relationship.equalsIgnoreCase(VirusTotalConstants.RESOLUTIONS)) {
                return VirusTotalResponseParser.processResolutions(response, indicatorType, cursor != null && !cursor.isEmpty());
            } else {
                return VirusTotalResponseParser.processRelatedObjects(response, cursor != null && !cursor.isEmpty());
            }
        } else {
            throw BaseStatusCode.getBaseStatusCode(1112001);
        }
    }

    // URL indicators are sent as unpadded Base64 identifiers
    private static String processIndicator(String indicator, IndicatorTypeVsRelationshipsVsTabs indicatorType) {
        if (indicatorType == IndicatorTypeVsRelationshipsVsTabs.URL) {
            // Uses the standard Base64 alphabet on the platform-default bytes and cuts at the
            // first '=' to drop the padding, so "a.com" encodes to "YS5jb20=" and becomes
            // "YS5jb20".
            indicator = Base64.getEncoder().encodeToString(indicator.getBytes()).split("=")[0];
        }
        return indicator;
    }

    /**
     * Returns the same cached array on every call after the first build. The array is built from
     * 17 key names, and each record holds i18n keys for its name and value rather than translated
     * text.
     */
    public static JSONArray getHelpCardData() {
        // Rebuilt only when the cache is null or empty.
        if (helpCardDetails == null || JSONUtil.isEmpty(helpCardDetails)) {
            helpCardDetails = new JSONArray();
            List<String> helpKeys = Arrays.asList("detection_score", "community_score", "creation_date", "last_updated", "asn", "asowner", "regional_internet_registry", "registrar", "relationships", "related_files", "related_domains", "communicating_files", "referrer_files", "subdomains", "ssl_certificate", "dns_records", "ttl");
            for (String key : helpKeys) {
                JSONObject helpCardRecord = new JSONObject();
                helpCardRecord.put("name", "itsf.threatanalytics.virustotal.helpcard." + key.toLowerCase() + ".key").put("value", "itsf.threatanalytics.virustotal.helpcard." + key.toLowerCase() + ".value");
                helpCardDetails.put(helpCardRecord);
            }
        }
        return helpCardDetails;
    }

}
