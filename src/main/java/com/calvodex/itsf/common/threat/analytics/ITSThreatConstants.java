/*
 * Collects shared threat-analytics values: regex validators for indicators, key strings, vendor
 * and indicator enums, and constant groups for VirusTotal and L3C analysis data. Nearly every
 * member is a fixed value. The exception is ThreatTPIVendors.getVendorId, which queries the
 * vendors table on each call. Analysis types are paired with indicator types in
 * IndicatorTypeVSAnalysisType, and getThreatSourceByAnalysisType maps them back.
 * IndicatorType.fromString turns free text into an enum value.
 */
package com.calvodex.itsf.common.threat.analytics;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.regex.Pattern;

public class ITSThreatConstants {
	
	public static final Pattern IP_ADDRESS = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(?:25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])$");
	/**
	 * Matches dot-separated labels that end in a letters-only suffix of 2 to 11 characters, e.g.
	 * "mail.example.com". The label before the suffix needs at least two characters, so "a.com"
	 * fails.
	 */
	public static final Pattern DOMAIN_ADDRESS = Pattern.compile("^(?!://)([a-zA-Z0-9-_]+\\.)*[a-zA-Z0-9][a-zA-Z0-9-_]+\\.[a-zA-Z]{2,11}?$");
	public static final Pattern URL_ADDRESS = Pattern.compile("((ftp|http|https|file|info|mailto|news|nntp|snews|rlogin|telnet|tn3270|irc|data|nfs|ldap|man|Tramp|tcp|udp)://)(www\\.)?[-a-zA-Z0-9@:%._+~#=]{1,256}(\\.)?[a-zA-Z0-9()]{1,6}\\b([-a-zA-Z0-9()@:%_+.~#!?&/=]*)");
	public static final Pattern CIDR_PATTERN = Pattern.compile("^([0-9]{1,3}\\.){3}[0-9]{1,3}(/([0-9]|[1-2][0-9]|3[0-2]))?$");
	public static final Pattern EMAIL_PATTERN = Pattern.compile("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$");
	/**
	 * ASCII letters and digits only, with at least one character, so an empty string fails.
	 */
	public static final Pattern ALPHA_NUMERIC_STRING = Pattern.compile("^[a-zA-Z0-9]+$");
	public static final String VIRUS_TOTAL_URL = "https://www.virustotal.com/api/v3/";
	public static final String ADVANCED_THREAT_ANALYTICS = "ADVANCED_THREAT_ANALYTICS";
	public static final String THREAT_AUDIT_IMPL_CLASS = "THREAT_AUDIT_IMPL";
	public static final String L3C_THREAT_ANALYTICS_ACTION_IMPL_CLASS = "L3C_THREAT_ANALYTICS_ACTION_IMPL";
	public static final String THREAT_ANALYTICS_ADAPTER_IMPL = "THREAT_ANALYTICS_ADAPTER_IMPL";
	public static final String THREAT_BREACH_CONFIG_IMPL = "THREAT_BREACH_CONFIG_IMPL";
	public static final String THREAT_DEVICE_GROUP_NAME = "Threat Group";
	public static final String THREAT_SOURCE = "THREAT_SOURCE";
	public static final String CLIENT_TIMEZONE = "CLIENT_TIMEZONE";
	public static final String LOCALE = "LOCALE";
	public static final String OPERATION = "OPERATION";
	public static final String INDICATOR_KEY = "its.incident.workbench.threat_analysis.indicator";
	public static final String INDICATOR = "INDICATOR";
	public static final String INDICATOR_L = "indicator";
	public static final String SHOW = "SHOW";
	
	/**
	 * Third-party vendors, each with a fixed id and a name that getVendorId matches against
	 * REFERENCE_NAME in the vendors table.
	 */
	public enum ThreatTPIVendors {
		
		LOG360CLOUD(1, "Log360Cloud Threat Analytics"),
		VIRUSTOTAL(2, "VirusTotal"),
		CONSTELLA (3, "Constella");
		
		/**
		 * Fixed id given at declaration, returned by getStaticVendorId without any database
		 * access.
		 */
		final long vendorId;
		final String vendorName;
		
		private ThreatTPIVendors(long staticVendorId, String vendorName) {
			this.vendorId = staticVendorId;
			this.vendorName = vendorName;
		}
		
		/**
		 * Finds the row in ITSThreatAnalyticsVendors whose REFERENCE_NAME equals vendorName and
		 * returns its VENDOR_ID, so renaming a vendor here breaks the match with stored rows. Each
		 * call runs the query again; the enum keeps no result.
		 */
		public long getVendorId() throws DataAccessException, BaseStatusCode {
			SelectQuery selectQuery = new SelectQueryImpl(new Table(ITSTableNameConstants.THREAT_TPI_VENDORS_TABLE_NAME));
			selectQuery.addSelectColumn(Column.getColumn(ITSTableNameConstants.THREAT_TPI_VENDORS_TABLE_NAME, "VENDOR_ID"));
			Criteria criteria = new Criteria(Column.getColumn(ITSTableNameConstants.THREAT_TPI_VENDORS_TABLE_NAME, "REFERENCE_NAME"), this.getVendorName(), QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			ReadOnlyPersistence persistence = CommonUtil.getCachedPersistence();
			DataObject dataObject = persistence.get(selectQuery);
			// If several rows match, only the first one is used.
			if(!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow(ITSTableNameConstants.THREAT_TPI_VENDORS_TABLE_NAME);
				return (long) row.get("VENDOR_ID");
			}
			// A missing row is reported as status 7429 rather than falling back to the static id.
			throw BaseStatusCode.getBaseStatusCode(7429);
		}

		public long getStaticVendorId() {
            return vendorId;
        }

        public String getVendorName() {
            return vendorName;
        }
	}
	
	/**
	 * Pairs each indicator type with its analysis type name, e.g. URL with "URL_ANALYSIS".
	 */
	public enum IndicatorTypeVSAnalysisType {

		IP("IP", "IP_ANALYSIS"),
		URL("URL", "URL_ANALYSIS"),
		DOMAIN("DOMAIN", "DOMAIN_ANALYSIS"),
		EMAIL("EMAIL", "EMAIL_ANALYSIS");

		final String indicatorType;
		final String analysisType;

		private IndicatorTypeVSAnalysisType(String indicatorType, String analysisType) {
			this.indicatorType = indicatorType;
			this.analysisType = analysisType;
		}

		public String getIndicatorType() {
			return indicatorType;
		}

		public String getAnalysisType() {
			return analysisType;
		}
	}
	
	/**
	 * Maps back three of the four IndicatorTypeVSAnalysisType entries: "IP_ANALYSIS" gives "IP",
	 * while "EMAIL_ANALYSIS" or any unknown value gives null. A null argument throws
	 * NullPointerException, since a switch on a null String does.
	 */
	public static String getThreatSourceByAnalysisType(String analysisType) {
        switch (analysisType) {
            case "IP_ANALYSIS":
                return "IP";
                
            case "URL_ANALYSIS":
                return "URL";
                
            case "DOMAIN_ANALYSIS":
                return "DOMAIN";
                
				default:
					break;
        }
        return null;
    }
	
	public enum AuditActions {
		CONFIGURED,
		UPDATED,
		ENABLED,
        DISABLED,
		
	}
	
	/**
	 * Key strings for VirusTotal analysis data. Pairs such as ATTRIBUTES and ATTRIBUTES_S differ
	 * only in case, so one cannot stand in for the other wherever keys are compared exactly.
	 */
	public static class VirusTotalConstants {
		public static final String VT_OPERATION = "GET_VIRUSTOTAL_OBJECT_INFO";
		public static final String THREAT_ANALYSIS_VT_INFO = "THREAT_ANALYSIS_VT_INFO";
		public static final String THREAT_ANALYSIS_VT_PARENT_DOMAIN_INFO = "THREAT_ANALYSIS_VT_PARENT_DOMAIN_INFO";
		public static final String THREAT_ANALYSIS_VT_CATEGORIES = "THREAT_ANALYSIS_VT_CATEGORIES";
		public static final String THREAT_ANALYSIS_VT_SVA = "THREAT_ANALYSIS_VT_SVA";
		public static final String THREAT_ANALYSIS_VT_WHO_IS = "THREAT_ANALYSIS_VT_WHO_IS";
        public static final String THREAT_ANALYSIS_VT_SSL = "THREAT_ANALYSIS_VT_SSL";
		public static final String VIRUS_TOTAL_OBJECT_INFO = "VIRUS_TOTAL_OBJECT_INFO";
		public static final String VIRUS_TOTAL_INFO = "VIRUS_TOTAL_INFO";
		public static final String ATTRIBUTES = "ATTRIBUTES";
		public static final String WHOIS_INFO = "WHOIS_INFO";
		public static final String SSL_CERTIFICATE_INFO = "SSL_CERTIFICATE_INFO";
		public static final String VIRUS_TOTAL_SECURITY_VENDOR_ANALYSIS_SECURITY_VENDOR = "VIRUS_TOTAL_SECURITY_VENDOR_ANALYSIS_SECURITY_VENDOR";
		public static final String VIRUS_TOTAL_SECURITY_VENDOR_ANALYSIS_ANALYSIS_CATEGORY = "VIRUS_TOTAL_SECURITY_VENDOR_ANALYSIS_ANALYSIS_CATEGORY";
		public static final String VIRUS_TOTAL_SECURITY_VENDOR_ANALYSIS_ANALYSIS_RESULT = "VIRUS_TOTAL_SECURITY_VENDOR_ANALYSIS_ANALYSIS_RESULT";
		public static final String VIRUS_TOTAL_INFO_PARENT_DOMAIN_TITLE = "itsf_ember_threatanalytics_virustotal_parent_domain_info";
		public static final String VIRUS_TOTAL_INFO_CATEGORIES_TITLE = "itsf_ember_threatanalytics_virustotal_categories";
		public static final String VIRUS_TOTAL_SECTION_TITLE = "its.incident.workbench.threat_analysis.section";
		public static final String ATTRIBUTES_S = "attributes";
		public static final String VT_DETECTION_SCORE = "detectionScore";
		public static final String VT_NUMBER_OF_SECURITY_VENDORS = "numberOfSecurityVendors";
		public static final String VT_DETECTION_SCORE_KEY = "itsf_ember_threatanalytics_virustotal_detection_score";
		public static final String VT_DETECTION_SCORE_MESSAGE = "itsf_ember_threatanalytics_virustotal_detection_message";
		public static final String VT_OBJECT_INFO = "objectInfo";
		public static final String VT_NAME="name";
		public static final String VT_TYPE="type";
		public static final String VT_VALUE="value";
		public static final String VT_TITLE="title";
		public static final String VT_OTHER_INFO = "otherInfo";
	}
	
	/**
	 * Key strings for L3C analysis data. WHOIS_INFO has the same value as
	 * VirusTotalConstants.WHOIS_INFO, and NAME_L and VALUE_L equal VT_NAME and VT_VALUE.
	 */
	public static class L3CThreatAnalyticsConstants {
		public static final String GET_INIT_DATA = "GET_INIT_DATA";
		public static final String GET_STATS_INFO = "GET_STATS_INFO";
		public static final String THREAT_ANALYSIS_L3C_INFO = "THREAT_ANALYSIS_L3C_INFO";
		public static final String THREAT_ANALYSIS_L3C_REPUTATION_TRENDS = "THREAT_ANALYSIS_L3C_REPUTATION_TRENDS";
        public static final String THREAT_ANALYSIS_L3C_CONFIDENCE_TRENDS = "THREAT_ANALYSIS_L3C_CONFIDENCE_TRENDS";
		public static final String THREAT_ANALYSIS_L3C_REPUTATION_SUMMARY = "THREAT_ANALYSIS_L3C_REPUTATION_SUMMARY";
		public static final String THREAT_ANALYSIS_L3C_GEO_LOCATION_DETAILS = "THREAT_ANALYSIS_L3C_GEO_LOCATION_DETAILS";
        public static final String THREAT_ANALYSIS_L3C_GEO_DOMAIN_DETAILS = "THREAT_ANALYSIS_L3C_GEO_DOMAIN_DETAILS";
		public static final String THREAT_ANALYSIS_L3C_GEO_ADMINISTRATIVE_DETAILS = "THREAT_ANALYSIS_L3C_GEO_ADMINISTRATIVE_DETAILS";
        public static final String THREAT_ANALYSIS_L3C_GEO_REGISTRANT_DETAILS = "THREAT_ANALYSIS_L3C_GEO_REGISTRANT_DETAILS";
        public static final String THREAT_ANALYSIS_L3C_RELATED_INDICATORS = "THREAT_ANALYSIS_L3C_RELATED_INDICATORS";
		public static final String REPUTATION_ARRAY = "REPUTATION_ARRAY";
		public static final String CONFIDENCE_ARRAY = "CONFIDENCE_ARRAY";
		public static final String LOCATION_DETAILS_L = "locationDetails";
		public static final String DOMAIN_DETAILS_L = "domainDetails";
		public static final String ADMINISTRATIVE_DETAILS_L = "administrativeDetails";
		public static final String REGISTRANT_DETAILS_L = "registrantDetails";
		public static final String THREAT_ANALYTICS_POPUP_DATA = "THREAT_ANALYTICS_POPUP_DATA";
		public static final String INFO = "INFO";
		public static final String REPUTATION_KEY = "its.incident.workbench.threat_analysis.reputation_score";
		public static final String REPUTATION = "REPUTATION";
		public static final String DETAILS = "DETAILS";
		public static final String IS_WHITELISTED_KEY = "its.incident.workbench.threat_analysis.is_whitelisted";
		public static final String IS_WHITELISTED = "IS_WHITELISTED";
		public static final String MAX_REPUTATION_KEY = "itsf_ember_threatanalytics_log360cloud_reputation_max_score";
		public static final String MIN_REPUTATION_KEY = "itsf_ember_threatanalytics_log360cloud_reputation_min_score";
		public static final String AVG_REPUTATION_KEY = "itsf_ember_threatanalytics_log360cloud_reputation_avg_score";
		public static final String MAX_REPUTATION = "MAX_REPUTATION";
		public static final String MIN_REPUTATION = "MIN_REPUTATION";
		public static final String AVG_REPUTATION = "AVG_REPUTATION";
		public static final String NAME_L = "name";
		public static final String VALUE_L = "value";
		public static final String VALUES = "VALUES";
		public static final String CHART_INFO = "CHART_INFO";
		public static final String SHOW_CHART = "SHOW_CHART";
		public static final String CHART_PROPERTIES = "CHART_PROPERTIES";
		public static final String DATES_ARRAY = "DATES_ARRAY";
		public static final String WHOIS_INFO = "WHOIS_INFO";
		public static final String WHO_IS_INFO_DETAILS = "WHO_IS_INFO_DETAILS";
		public static final String HEADER = "HEADER";
		public static final String RELATED_INDICATORS = "RELATED_INDICATORS";
		public static final String RELATED_INDICATORS_KEY = "ember_l3c_threat_analytics_related_indicators_";
		public static final String SECTIONS = "SECTIONS";
		public static final String SECTION_VS_ITEMS = "SECTION_VS_ITEMS";
		public static final String INDICATOR_TYPE = "INDICATOR_TYPE";
		public static final String OPERATION_TYPE = "OPERATION_TYPE";
		public static final String GET_THREAT_ANALYTICS_POPUP_DATA_V2 = "GET_THREAT_ANALYTICS_POPUP_DATA_V2";
	}
	
	/**
	 * Has FILE but not EMAIL, unlike IndicatorTypeVSAnalysisType, so the text "email" does not
	 * convert here.
	 */
	public enum IndicatorType {

		IP,
		URL,
		DOMAIN,
		FILE;

		/**
		 * Matching ignores case, so "ip" and "Ip" both give IP. Any name other than the four
		 * values throws status 7427. Null returns null instead of throwing, so callers must handle
		 * a null result.
		 */
		public static IndicatorType fromString(String indicatorType) throws BaseStatusCode {
			if (indicatorType != null) {
				try {
					return IndicatorType.valueOf(indicatorType.toUpperCase());
				} catch (IllegalArgumentException e) {
					throw BaseStatusCode.getBaseStatusCode(7427);
				}
			}
			return null;
		}
	}
}
