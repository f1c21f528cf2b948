/*
 * Turns VirusTotal-style JSON responses for IP, domain and URL indicators into display-ready JSON.
 * processObjectInfoResponse walks the tab list of the indicator type. For each tab it either
 * builds an ATTRIBUTES payload through a private helper or marks SHOW false when the source data
 * is absent or empty. Table tabs only receive column descriptors here;
 * processSecurityVendorAnalysisData, processDNSRecords, processRelatedObjects and
 * processResolutions build the rows separately from the full or paged response. The last two also
 * pull pagination cursors out of the links object. Row names are fixed key strings such as
 * itsf_ember_threatanalytics_virustotal_type; the continent value is the one value translated
 * here, through the I18N bundle.
 */
package com.calvodex.itsf.common.threat.analytics.virustotal.api;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.constants.ITSContinents;
import com.calvodex.itsf.common.settings.commontransformer.TransformerUtil;
import com.calvodex.itsf.common.threat.analytics.virustotal.constants.IndicatorTypeVsRelationshipsVsTabs;
import com.calvodex.itsf.common.threat.analytics.virustotal.constants.VirusTotalConstants;
import com.calvodex.itsf.common.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Made of static methods only, and its one field is the shared logger, so each call depends only
 * on its arguments and on the helper classes it calls.
 */
public class VirusTotalResponseParser {
	
	/**
	 * Used only when a certificate validity date cannot be parsed.
	 */
	private final static Logger LOGGER = Logger.getLogger(VirusTotalResponseParser.class.getName());
	
	/**
	 * Expects response.data to exist. data.attributes is read without a null check and is
	 * dereferenced by most tab cases. The result maps each handled tab name to an object holding
	 * SHOW and, when SHOW is true, ATTRIBUTES. Tabs that match no case add no key at all.
	 * Exceptions from the helpers, including the network call made for domains, propagate to the
	 * caller.
	 */
	public static JSONObject processObjectInfoResponse(JSONObject response, IndicatorTypeVsRelationshipsVsTabs indicatorType) throws Exception {
		JSONObject processedResponse = new JSONObject();
		// Both objects are fetched once and shared by every tab case below.
		JSONObject data = response.optJSONObject("data"), attributes = data.optJSONObject("attributes");
		Set<String> availableRelationships = new HashSet<>();
		// For URL indicators the set stays empty, so RELATED_DOMAINS, RELATED_FILES and
		// RESOLUTIONS get SHOW false whenever they appear in the URL tab list.
		if(indicatorType != IndicatorTypeVsRelationshipsVsTabs.URL) {
			availableRelationships = VirusTotalResponseParserUtils.getAvailableRelationships(data.optJSONObject("relationships"), indicatorType);
		}
		for (String tab : indicatorType.getTabList()) {
			// Both arrays are recreated for every tab, so descriptors collected for one tab never
			// carry over into the next.
			JSONArray relatedFiles = new JSONArray(), relatedDomains = new JSONArray();
			switch(tab) {
				// This tab is always shown. The indicator falls back to "-" when data has no id.
				// For an indicator type outside IP, DOMAIN and URL the helper returns null, and
				// org.json's put drops the key, so ATTRIBUTES is then missing.
				case "VIRUS_TOTAL_INFO": String indicator = data.optString("id", "-");
					JSONObject relationships = data.optJSONObject("relationships");
					processedResponse.put("VIRUS_TOTAL_INFO", new JSONObject()
														.put("ATTRIBUTES", processVirusTotalInfoTabData(indicator, relationships, attributes, indicatorType))
														.put("SHOW", Boolean.TRUE)
														);
					break;
					
				case "SECURITY_VENDOR_ANALYSIS":
					// has() only guards against absence. getJSONObject throws JSONException if the
					// key holds a non-object. ATTRIBUTES holds only the table descriptor; the
					// vendor rows come from processSecurityVendorAnalysisData.
					if(attributes.has("last_analysis_results") && attributes.getJSONObject("last_analysis_results").length() > 0) {
					processedResponse.put("SECURITY_VENDOR_ANALYSIS",  new JSONObject()
														.put("ATTRIBUTES", VirusTotalResponseParserUtils.getAttributesForTableComponent("SECURITY_VENDOR_ANALYSIS", Boolean.FALSE, indicatorType))
														.put("SHOW", Boolean.TRUE)
														);
					}
					else {
					processedResponse.put("SECURITY_VENDOR_ANALYSIS", new JSONObject()
														.put("SHOW", Boolean.FALSE));
					}
					break;
					
				case "WHOIS_INFO":
					// processWhoIsInfo returns null for text it treats as "no data", so that case
					// hides the tab rather than showing an empty list.
					if(attributes.has("whois")) {
						JSONArray whoisInfo = processWhoIsInfo(attributes.getString("whois"));
						if(whoisInfo != null) {
					processedResponse.put("WHOIS_INFO", new JSONObject()
														.put("ATTRIBUTES", whoisInfo)
														.put("SHOW", Boolean.TRUE)
														);
						}
						else {
							processedResponse.put("WHOIS_INFO", new JSONObject()
									.put("SHOW", Boolean.FALSE));
						}
					}
					else {
						processedResponse.put("WHOIS_INFO", new JSONObject()
													.put("SHOW", Boolean.FALSE));
					}
					
					break;
					
				case "SSL_CERTIFICATE_INFO":
					// The certificate object is handed whole to processSSLCertificateData, which
					// supplies placeholders for any missing parts.
					if(attributes.has("last_https_certificate") && attributes.getJSONObject("last_https_certificate").length() > 0) {
					processedResponse.put("SSL_CERTIFICATE_INFO", new JSONObject()
														.put("ATTRIBUTES", processSSLCertificateData(attributes.getJSONObject("last_https_certificate")))
														.put("SHOW", Boolean.TRUE)
														);
					}
					else {
					processedResponse.put("SSL_CERTIFICATE_INFO", new JSONObject()
							.put("SHOW", Boolean.FALSE)
							);
					}
					break;
					
				case "DNS_RECORDS":
					// last_dns_records must be an array here. The rows themselves are produced
					// later by processDNSRecords.
					if(attributes.has("last_dns_records") && attributes.getJSONArray("last_dns_records").length() > 0) {
					processedResponse.put("DNS_RECORDS", new JSONObject()
														.put("ATTRIBUTES", VirusTotalResponseParserUtils.getAttributesForTableComponent("DNS_RECORDS", Boolean.FALSE, indicatorType))
														.put("SHOW", Boolean.TRUE)
														);
					}
					else {
					processedResponse.put("DNS_RECORDS",  new JSONObject()
							.put("SHOW", Boolean.FALSE)
							);
					}
					break;
					
				case "RELATED_DOMAINS":
					// Each constant is lower-cased before the lookup, e.g. "RESOLUTIONS" becomes
					// "resolutions". Descriptors are appended in the order of
					// RELATED_DOMAINS_LIST, and the tab is shown if at least one relationship
					// matched.
					for (String relation : VirusTotalConstants.RELATED_DOMAINS_LIST) {
						if(availableRelationships.contains(relation.toLowerCase())) {
							relatedDomains.put(VirusTotalResponseParserUtils.getAttributesForTableComponent(relation, Boolean.TRUE, indicatorType));
						}
					}
					if(relatedDomains.length() > 0) {
					processedResponse.put("RELATED_DOMAINS", new JSONObject()
														.put("ATTRIBUTES",  relatedDomains)
														.put("SHOW", Boolean.TRUE)
														);																		
					}
					else {
					processedResponse.put("RELATED_DOMAINS",  new JSONObject()
															.put("SHOW", Boolean.FALSE)
															);
					}
					break;
					
				case "RELATED_FILES":
					// Same matching as the related domains tab, driven by RELATED_FILES_LIST. The
					// TRUE flag passed here matches the related domains tab and differs from the
					// single-table tabs.
					for (String relation : VirusTotalConstants.RELATED_FILES_LIST) {
						if(availableRelationships.contains(relation.toLowerCase())) {
							relatedFiles.put(VirusTotalResponseParserUtils.getAttributesForTableComponent(relation, Boolean.TRUE, indicatorType));
						}
					}
					if(relatedFiles.length() > 0) {
					processedResponse.put("RELATED_FILES", new JSONObject()
														.put("ATTRIBUTES",  relatedFiles)
														.put("SHOW", Boolean.TRUE)
														);																		
					}
					else {
					processedResponse.put("RELATED_FILES", new JSONObject()
															.put("SHOW", Boolean.FALSE)
															);
					}
					break;
					
				case "RESOLUTIONS":
					// The single descriptor is wrapped in an array, so ATTRIBUTES has the same
					// array shape as in the two related tabs.
					if(availableRelationships.contains("RESOLUTIONS".toLowerCase())) {
					processedResponse.put("RESOLUTIONS", new JSONObject()
														.put("ATTRIBUTES", new JSONArray().put(VirusTotalResponseParserUtils.getAttributesForTableComponent("RESOLUTIONS", Boolean.FALSE, indicatorType)))
														.put("SHOW", Boolean.TRUE)
														);
					}
					else {
					processedResponse.put("RESOLUTIONS", new JSONObject()
															.put("SHOW", Boolean.FALSE)
															);
					}
					break;
					
				case "HTTP_RESPONSE_HEADERS":
					// Every header becomes one name/value row in the order JSONObject yields its
					// keys.
					if(attributes.has("last_http_response_headers") && attributes.getJSONObject("last_http_response_headers").length() > 0) {
					processedResponse.put("HTTP_RESPONSE_HEADERS", new JSONObject()
															.put("ATTRIBUTES", processHTTPResponseHeaders(attributes.getJSONObject("last_http_response_headers")))
															.put("SHOW", Boolean.TRUE)
															);
					}
					else {
					processedResponse.put("HTTP_RESPONSE_HEADERS", new JSONObject()
							.put("SHOW", Boolean.FALSE)
							);
					}
					break;
					
				case "HTML_INFO":
					// Each html_meta value is expected to be an array; processHTMLInfo shows only
					// its first element.
					if(attributes.has("html_meta") && attributes.getJSONObject("html_meta").length() > 0) {
					processedResponse.put("HTML_INFO", new JSONObject()
															.put("ATTRIBUTES", processHTMLInfo(attributes.getJSONObject("html_meta")))
															.put("SHOW", Boolean.TRUE)
															);
					}
					else {
					processedResponse.put("HTML_INFO", new JSONObject()
							.put("SHOW", Boolean.FALSE)
							);
					}
					break;
					
				// Tab names without a case are skipped silently, and the result has no entry for
				// them.
				default: ;
					break;
			}
		}
		return processedResponse;
	}
	
	/**
	 * Picks the builder by indicator type. Only the URL builder needs relationships, because its
	 * serving IP and network location come from there. It also takes the indicator from
	 * attributes.url instead of the data id.
	 */
	private static JSONObject processVirusTotalInfoTabData(String indicator, JSONObject relationships, JSONObject attributes, IndicatorTypeVsRelationshipsVsTabs indicatorType) throws Exception {
		switch(indicatorType) {
			case IP: return processIPInfoData(indicator, indicatorType, attributes);
			case DOMAIN: return processDomainInfoData(indicator, indicatorType, attributes);
			case URL: return processURLInfoData(relationships, indicatorType, attributes);
			default: return null;
		}
	}
	
	/**
	 * Adds the common block first, then one Basic Info group. The four keys in basicInfoKeys
	 * always produce rows. attributes.opt returns null for a missing key, and put with null drops
	 * "value", so such a row carries only its name. Continent and country rows appear only when
	 * present, in that order after the fixed four.
	 */
	public static JSONObject processIPInfoData(String indicator, IndicatorTypeVsRelationshipsVsTabs indicatorType, JSONObject attributes) throws Exception {
		JSONObject virusTotalInfo = new JSONObject();
		JSONArray otherInfo = new JSONArray(), basicInfo = new JSONArray();
		virusTotalInfo.put("indicator", indicator);
		processObjectCommonInfo(virusTotalInfo, attributes, indicatorType);
		/* Other Info -> Basic Info */
		List<String> basicInfoKeys = Arrays.asList("network", "asn", "as_owner", "regional_internet_registry");
		for (String key : basicInfoKeys) {
			basicInfo.put(new JSONObject()
									.put("name", "itsf_ember_threatanalytics_virustotal_" + key)
									.put("value", attributes.opt(key))
									);
		}
		// The continent code must equal an ITSContinents constant name exactly. Otherwise valueOf
		// throws IllegalArgumentException, which escapes this method and
		// processObjectInfoResponse. The translated name is looked up in the bundle for the locale
		// from getLocale.
		if(attributes.has("continent")) {
			basicInfo.put(new JSONObject()
									.put("name", "itsf_ember_threatanalytics_virustotal_continent")
									.put("value", I18N.getInstance().getBundle(VirusTotalResponseParserUtils.getLocale()).getString(ITSContinents.valueOf(attributes.getString("continent")).continentName))
									);
		}
		if(attributes.has("country")) {
			basicInfo.put(new JSONObject()
									.put("name", "itsf_ember_threatanalytics_virustotal_country")
									.put("value", attributes.getString("country"))
									);
		}
		otherInfo.put(new JSONObject()
								.put("title", "itsf_ember_threatanalytics_virustotal_basic_info")
								.put("attributes", basicInfo)
								);
		virusTotalInfo.put("otherInfo", otherInfo);
		return virusTotalInfo;
	}
	
	/**
	 * Registrar text is capitalized word by word, e.g. "example registrar inc" becomes "Example
	 * Registrar Inc", and "-" stands in when it is absent. A categories group follows only when
	 * categories is non-empty. A parent domain group is then added from a separate relationship
	 * request.
	 */
	public static JSONObject processDomainInfoData(String indicator, IndicatorTypeVsRelationshipsVsTabs indicatorType, JSONObject attributes) throws BaseStatusCode {
		JSONObject virusTotalInfo = new JSONObject();
		JSONArray otherInfo = new JSONArray(), basicInfo = new JSONArray();
		virusTotalInfo.put("indicator", indicator);
		processObjectCommonInfo(virusTotalInfo, attributes, indicatorType);
		basicInfo.put(new JSONObject()
								.put("name", "itsf_ember_threatanalytics_virustotal_registrar")
								.put("value", WordUtils.capitalize(attributes.optString("registrar", "-")))
								);
		otherInfo.put(new JSONObject()
								.put("title", "itsf_ember_threatanalytics_virustotal_basic_info")
								.put("attributes", basicInfo)
								);
		if(attributes.has("categories") && attributes.getJSONObject("categories").length() > 0) {
		otherInfo.put(new JSONObject()
								.put("title", "itsf_ember_threatanalytics_virustotal_categories")
								.put("attributes", processObjectCategories(attributes.getJSONObject("categories")))
								);
		}
		JSONArray parentInfo = new JSONArray();
		// Issues a provider request for the parent relationship each time domain info is built, so
		// this builder is not purely local parsing.
		JSONObject parent = VirusTotalProviderAPI.getRelationshipData(indicator, indicatorType, "parent", 1, null);
		// meta must be present or the call throws NullPointerException. With a positive count,
		// data is read as a single object, not an array, and its attributes must exist.
		if(parent.optJSONObject("meta").getLong("count") > 0) {
			JSONObject parentData = parent.optJSONObject("data"), parentAttributes = parentData.optJSONObject("attributes");
			String detections = VirusTotalResponseParserUtils.getDetectionsString(parentAttributes.optJSONObject("last_analysis_stats"));
			// last_analysis_date is in seconds and is multiplied by 1000 for the millisecond
			// formatter. Splitting on the first space keeps only the date part of the formatted
			// text. A missing value gives 0 and therefore the epoch date.
			parentInfo.put(new JSONObject()						
									.put("name", "itsf_ember_threatanalytics_virustotal_scanned_date")
									.put("value", TransformerUtil.getDateFromMilliSec(parentAttributes.optLong("last_analysis_date") * 1000,VirusTotalResponseParserUtils.getTimeZone()).split(" ")[0])
									);
			parentInfo.put(new JSONObject()						
					.put("name", "itsf_ember_threatanalytics_virustotal_detections")
					.put("value", detections)
					);
			parentInfo.put(new JSONObject()						
					.put("name", "itsf_ember_threatanalytics_virustotal_domain")
					.put("value", parentData.optString("id", "-"))
					);
			otherInfo.put(new JSONObject()
									.put("title", "itsf_ember_threatanalytics_virustotal_parent_domain_info")
									.put("attributes", parentInfo)
									);
		}
		virusTotalInfo.put("otherInfo", otherInfo);
		return virusTotalInfo;
	}
	
	/**
	 * Fills common info, then a Basic Info group of five rows in fixed order, then a categories
	 * group when categories is non-empty. relationships must contain last_serving_ip_address and
	 * network_location, each with a meta object. A missing one makes getJSONObject throw
	 * JSONException.
	 */
	public static JSONObject processURLInfoData(JSONObject relationships, IndicatorTypeVsRelationshipsVsTabs indicatorType, JSONObject attributes) {
		JSONObject virusTotalInfo = new JSONObject();
		JSONArray otherInfo = new JSONArray(), basicInfo = new JSONArray();
		virusTotalInfo.put("indicator", attributes.optString("url", "-"));
		processObjectCommonInfo(virusTotalInfo, attributes, indicatorType);
		String threatNames = "-", lastServingIp = "-", networkLocation = "-";
		/* Other Info -> Basic Info */
		basicInfo.put(new JSONObject()						
								.put("name", "itsf_ember_threatanalytics_virustotal_times_submitted")
								.put("value", attributes.opt("times_submitted"))
								);
		// Non-empty threat names are shown as the JSON text of the array, e.g. ["a","b"].
		// Otherwise the row shows "-".
		if(attributes.has("threat_names") && attributes.getJSONArray("threat_names").length() > 0) {
			threatNames = attributes.getJSONArray("threat_names").toString();
		}
		basicInfo.put(new JSONObject()						
								.put("name", "itsf_ember_threatanalytics_virustotal_threat_names")
								.put("value", threatNames)
								);
		basicInfo.put(new JSONObject()						
								.put("name", "itsf_ember_threatanalytics_virustotal_title")
								.put("value", WordUtils.capitalize(attributes.optString("title", "-")))
								);
		// A positive count means data is one object whose id is the value shown. Otherwise the "-"
		// default stays.
		if(relationships.getJSONObject("last_serving_ip_address").getJSONObject("meta").optLong("count") > 0) {
			lastServingIp = relationships.getJSONObject("last_serving_ip_address").getJSONObject("data").optString("id", "-");
		}
		basicInfo.put(new JSONObject()						
								.put("name", "itsf_ember_threatanalytics_virustotal_serving_ip_address")
								.put("value", lastServingIp)
								);
		// Same rule as the serving IP: the id is read only when meta.count is positive.
		if(relationships.getJSONObject("network_location").getJSONObject("meta").optLong("count") > 0) {
			networkLocation = relationships.getJSONObject("network_location").getJSONObject("data").optString("id", "-");
		}
		basicInfo.put(new JSONObject()						
								.put("name", "itsf_ember_threatanalytics_virustotal_network_location")
								.put("value", networkLocation)
								);
		if(basicInfo.length() > 0) {
		otherInfo.put(new JSONObject()
								.put("title", "itsf_ember_threatanalytics_virustotal_basic_info")
								.put("attributes", basicInfo)
								);
		}
		/* Other Info -> Categories */
		if(attributes.has("categories") && attributes.getJSONObject("categories").length() > 0) {
		otherInfo.put(new JSONObject()
								.put("title", "itsf_ember_threatanalytics_virustotal_categories")
								.put("attributes", processObjectCategories(attributes.getJSONObject("categories")))
								);
		}
		if(otherInfo.length() > 0) {
		virusTotalInfo.put("otherInfo", otherInfo);
		}
		return virusTotalInfo;
	}
	
	/**
	 * Writes type, detectionScore, numberOfSecurityVendors, objectInfo and, when non-empty, tags
	 * directly into the caller's object. last_analysis_stats is required: optJSONObject returns
	 * null without it, and optInt on null throws NullPointerException. detectionScore is the
	 * malicious count, or 0 when that key is missing.
	 */
	private static void processObjectCommonInfo(JSONObject virusTotalInfo, JSONObject attributes, IndicatorTypeVsRelationshipsVsTabs indicatorType) {
		JSONArray objectInfo = new JSONArray();
		String creationDate = "-", lastUpdated = "-";
		virusTotalInfo.put("type", indicatorType);
		virusTotalInfo.put("detectionScore", attributes.optJSONObject("last_analysis_stats").optInt("malicious"));
		virusTotalInfo.put("numberOfSecurityVendors", VirusTotalResponseParserUtils.countOfSecurityVendors(attributes.optJSONObject("last_analysis_stats")));
		objectInfo.put(new JSONObject()						
								.put("name", "itsf_ember_threatanalytics_virustotal_type")
								.put("value", indicatorType)
								.put("class", VirusTotalResponseParserUtils.getIconClassForType(indicatorType))
								);
		// The first key of CREATION_DATE_KEYS present in attributes wins, so the constant's order
		// sets the priority. Its seconds value is multiplied by 1000 before formatting. When no
		// key matches, "-" remains.
		for (String creationDateKey : VirusTotalConstants.CREATION_DATE_KEYS) {
			if(attributes.has(creationDateKey)) {
				creationDate = TransformerUtil.getDateFromMilliSec(attributes.getLong(creationDateKey) * 1000, VirusTotalResponseParserUtils.getTimeZone());
				break;
			}
		}
		objectInfo.put(new JSONObject()
								.put("name", "itsf_ember_threatanalytics_virustotal_creation_date")
								.put("value", creationDate)
								.put("class", "fw-s2-inline-icon fw-icn-calendar-blue fw-mt-m1")
								);
		// Same first-match rule for UPDATE_DATE_KEYS, producing lastUpdated or "-".
		for (String updateDateKey : VirusTotalConstants.UPDATE_DATE_KEYS) {
			if(attributes.has(updateDateKey)) {
				lastUpdated = TransformerUtil.getDateFromMilliSec(attributes.getLong(updateDateKey) * 1000, VirusTotalResponseParserUtils.getTimeZone());
				break;
			}
		}
		objectInfo.put(new JSONObject()
								.put("name", "itsf_ember_threatanalytics_virustotal_last_updated")
								.put("value", lastUpdated)
								.put("class", "fw-s2-inline-icon fw-icn-timer-blue fw-mt-m1")
								);
		// optString turns a numeric reputation into text, e.g. 5 becomes "5", and gives "-" when
		// reputation is absent.
		objectInfo.put(new JSONObject()
								.put("name", "itsf_ember_threatanalytics_virustotal_community_score")
								.put("value", attributes.optString("reputation", "-"))
								.put("class", "fw-s2-inline-icon fw-icn-star-blue fw-mt-m3")
								);
		virusTotalInfo.put("objectInfo", objectInfo);
		/* Render Tags */
		JSONArray tags = attributes.optJSONArray("tags");
		if(tags != null && tags.length() > 0) {
			virusTotalInfo.put("tags", tags);
		}
	}
	
	/**
	 * Each key of the categories object becomes a row name, with its label capitalized word by
	 * word as the value. Row order follows JSONObject key iteration, which is not guaranteed to
	 * match the order in the source JSON.
	 */
	private static JSONArray processObjectCategories(JSONObject categoriesObject) {
		JSONArray categories = new JSONArray();
		for (Iterator<String> keys = categoriesObject.keys(); keys.hasNext();) {
			String key = keys.next();
			categories.put(new JSONObject()
								.put("name", key)
								.put("value", WordUtils.capitalize(categoriesObject.getString(key)))
			);
		}
		return categories;
	}
	
	/**
	 * Builds one table row per vendor key under last_analysis_results. Without that object,
	 * optJSONObject yields null and keys() throws NullPointerException. Each vendor entry must be
	 * an object. A missing result shows "-", while a missing category becomes an empty string.
	 */
	public static JSONArray processSecurityVendorAnalysisData(JSONObject response) {
		JSONObject analysisResults = response.getJSONObject("data").getJSONObject("attributes").optJSONObject("last_analysis_results");
		JSONArray securityVendorAnalysis = new JSONArray();
		for (Iterator<String> keys = analysisResults.keys(); keys.hasNext();) {
			String key = keys.next();
			securityVendorAnalysis.put(new JSONObject()
					.put("VIRUS_TOTAL_SECURITY_VENDOR_ANALYSIS_SECURITY_VENDOR", WordUtils.capitalize(key))
					.put("VIRUS_TOTAL_SECURITY_VENDOR_ANALYSIS_ANALYSIS_RESULT", WordUtils.capitalize(analysisResults.getJSONObject(key).optString("result", "-")))
					.put("VIRUS_TOTAL_SECURITY_VENDOR_ANALYSIS_ANALYSIS_CATEGORY", WordUtils.capitalize(analysisResults.getJSONObject(key).optString("category")))
			);
		}
		return securityVendorAnalysis;
	}
	
	/**
	 * Returns null when the text starts with ">>>" or, ignoring case, with "no match found".
	 * processObjectInfoResponse then hides the tab. Otherwise every line is turned into rows.
	 */
	private static JSONArray processWhoIsInfo(String whoIsString) {
		if(!whoIsString.startsWith(">>>") && !whoIsString.toLowerCase().startsWith("no match found")) {
			JSONArray whoIsInfo = new JSONArray();
			if(whoIsString.endsWith("\n")) {
				whoIsString = whoIsString.substring(0, whoIsString.length() - 2);
			}
			// Lines split on "\n" only, so a "\r" left at the end of a line stays part of its
			// value.
			String[] whoIsArray = whoIsString.split("\n");
			for (String whois : whoIsArray) {
				if(whois.contains(": ")) {
					// A line is kept only when it splits into exactly two parts and the value is
					// not a lone "\r". For example "Registrar: Example Inc" gives name "Registrar"
					// and value "Example Inc", while "Address: a: b" splits into three parts and
					// is dropped.
					String[] whoIsSplitted = whois.split(": ");
					if(whoIsSplitted.length == 2 && !whoIsSplitted[1].equals("\r")) {
						whoIsInfo.put(new JSONObject().put("name", whoIsSplitted[0])
								.put("value", whoIsSplitted[1])
								);
					}
				}
				else {
					// A line without ": " becomes a row whose name and value are both the whole
					// line; empty lines are skipped.
					if(StringUtil.isNotNullAndNotEmpty(whois)) {
						whoIsInfo.put(new JSONObject().put("name", whois)
								.put("value", whois));
					}
				}
			}
			return whoIsInfo;
		}
		return null;
	}
	
	/**
	 * Produces titled groups in a fixed order: data, issued to, issued by, validity period,
	 * fingerprints, public key info and signature info. The issued-to, issued-by, public-key and
	 * signature groups appear only when their source object exists. Missing fields inside a group
	 * show "<Not Part Of Certificate>".
	 */
	private static JSONArray processSSLCertificateData(JSONObject certificate) {
		JSONArray sslCertificate = new JSONArray();
		JSONArray data = new JSONArray();
		String serialNumber = "<Not Part Of Certificate>";
		if(certificate.has("serial_number")) {
			serialNumber = certificate.getString("serial_number");
			// An odd-length serial gets a leading '0' so it has an even number of characters
			// before parseCertificateString formats it with ':' as separator, e.g. "ABC" becomes
			// "0ABC".
			if(serialNumber.length() % 2 != 0) {
				serialNumber = '0' + serialNumber;
			}
			serialNumber = VirusTotalResponseParserUtils.parseCertificateString(serialNumber.toUpperCase(), ':');
		}
		data.put(new JSONObject().put("name", "itsf_ember_threatanalytics_virustotal_version")
								.put("value", certificate.optString("version", "<Not Part Of Certificate>"))
				);
		data.put(new JSONObject().put("name", "itsf_ember_threatanalytics_virustotal_serial_number")
								.put("value", serialNumber)
				);
		sslCertificate.put(new JSONObject().put("title", "itsf_ember_threatanalytics_virustotal_data")
				.put("attributes", data)
				);
		
		if(certificate.has("subject")) {
			JSONArray issuedTo = new JSONArray();
			JSONObject subject = certificate.getJSONObject("subject");
			issuedTo.put(new JSONObject()
					.put("name", "itsf_ember_threatanalytics_virustotal_common_name")
					.put("value", subject.optString("CN", "<Not Part Of Certificate>"))
					);
			issuedTo.put(new JSONObject()
					.put("name", "itsf_ember_threatanalytics_virustotal_organization")
					.put("value", subject.optString("O", "<Not Part Of Certificate>"))
					);
			issuedTo.put(new JSONObject()
					.put("name", "itsf_ember_threatanalytics_virustotal_organizational_unit")
					.put("value", subject.optString("OU", "<Not Part Of Certificate>"))
					);
			// ST and L rows appear only when present, whereas CN, O and OU always appear, with the
			// placeholder when missing.
			if(subject.has("ST")) {
			issuedTo.put(new JSONObject()
					.put("name", "itsf_ember_threatanalytics_virustotal_state")
					.put("value", subject.getString("ST"))
					);
			}
			if(subject.has("L")) {
			issuedTo.put(new JSONObject()
					.put("name", "itsf_ember_threatanalytics_virustotal_location")
					.put("value", subject.getString("L"))
					);
			}
			sslCertificate.put(new JSONObject().put("title", "itsf_ember_threatanalytics_virustotal_issued_to")
											.put("attributes", issuedTo)
					);
		}
		
		if(certificate.has("issuer")) {
			JSONArray issuedBy = new JSONArray();
			JSONObject issuer = certificate.getJSONObject("issuer");
			issuedBy.put(new JSONObject()
					.put("name", "itsf_ember_threatanalytics_virustotal_common_name")
					.put("value", issuer.optString("CN", "<Not Part Of Certificate>"))
					);
			issuedBy.put(new JSONObject()
					.put("name", "itsf_ember_threatanalytics_virustotal_organization")
					.put("value", issuer.optString("O", "<Not Part Of Certificate>"))
					);
			issuedBy.put(new JSONObject()
					.put("name", "itsf_ember_threatanalytics_virustotal_organizational_unit")
					.put("value", issuer.optString("OU", "<Not Part Of Certificate>"))
					);
			// Issuer rows follow the same rule as subject rows: state and location are optional,
			// the first three always appear.
			if(issuer.has("ST")) {
			issuedBy.put(new JSONObject()
					.put("name", "itsf_ember_threatanalytics_virustotal_state")
					.put("value", issuer.getString("ST"))
					);
			}
			if(issuer.has("L")) {
			issuedBy.put(new JSONObject()
					.put("name", "itsf_ember_threatanalytics_virustotal_location")
					.put("value", issuer.getString("L")));
			}
			sslCertificate.put(new JSONObject().put("title", "itsf_ember_threatanalytics_virustotal_issued_by")
					.put("attributes", issuedBy));
		}
		
		JSONArray validityPeriod = new JSONArray();
		String issuedOn = "<Not Part Of Certificate>", expiresOn = "<Not Part Of Certificate>";
		// validity must exist, because optJSONObject returning null would throw
		// NullPointerException, and that exception is not caught here. Each date is parsed as
		// "yyyy-MM-dd HH:mm:ss" and rewritten in a long weekday, month-name, 12-hour form using
		// the default locale and time zone. If not_before fails to parse, the jump to the catch
		// also leaves expiresOn at its placeholder.
		try {
			
			if (certificate.optJSONObject("validity").has("not_before")) {
				issuedOn = new SimpleDateFormat("EEEEE, MMMM dd, yyyy 'at' hh:mm:ss a").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(certificate.optJSONObject("validity").getString("not_before")));
			}
			if(certificate.optJSONObject("validity").has("not_after")) {
				expiresOn = new SimpleDateFormat("EEEEE, MMMM dd, yyyy 'at' hh:mm:ss a").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(certificate.optJSONObject("validity").getString("not_after")));
			}
		}
		catch (ParseException exp) {
			LOGGER.log(Level.SEVERE, "Exception while parsing validity datetime. Info: ", exp);
		}
		validityPeriod.put(new JSONObject()
							.put("name", "itsf_ember_threatanalytics_virustotal_issued_on")
							.put("value", issuedOn)
							);
		validityPeriod.put(new JSONObject()
				.put("name", "itsf_ember_threatanalytics_virustotal_expires_on")
				.put("value", expiresOn)
				);
		sslCertificate.put(new JSONObject()
								.put("title", "itsf_ember_threatanalytics_virustotal_validity_period")
								.put("attributes", validityPeriod)
								);
		
		JSONArray fingerprints = new JSONArray();
		String sha256 = "<Not Part Of Certificate>", sha1 = "<Not Part Of Certificate>";
		// Both thumbprints are upper-cased and formatted with a space separator. Each keeps the
		// placeholder when absent.
		if(certificate.has("thumbprint_sha256")) {
			sha256 = VirusTotalResponseParserUtils.parseCertificateString(certificate.getString("thumbprint_sha256").toUpperCase(), ' ');
		}
		if(certificate.has("thumbprint")) {
			sha1 = VirusTotalResponseParserUtils.parseCertificateString(certificate.getString("thumbprint").toUpperCase(), ' ');
		}
		fingerprints.put(new JSONObject().put("name", "itsf_ember_threatanalytics_virustotal_sha256_fingerprint")
								.put("value", sha256)
				);
		fingerprints.put(new JSONObject().put("name", "itsf_ember_threatanalytics_virustotal_sha1_fingerprint")
				.put("value", sha1)
				);
		sslCertificate.put(new JSONObject().put("title", "itsf_ember_threatanalytics_virustotal_fingerprints")
											.put("attributes", fingerprints)
											);
		
		if(certificate.has("public_key")) {
			JSONArray publicKey = new JSONArray();
			String key = "<Not Part Of Certificate>";
			// The algorithm name also selects the sub-object stored under its lower-case form,
			// e.g. "RSA" reads public_key.rsa. For RSA and EC that sub-object must exist, or has()
			// throws NullPointerException. A missing algorithm leaves the placeholder, which
			// matches no case below.
			String algorithm = certificate.getJSONObject("public_key").optString("algorithm", key);
			JSONObject algorithmData = certificate.getJSONObject("public_key").optJSONObject(algorithm.toLowerCase());
			publicKey.put(new JSONObject()
									.put("name", "itsf_ember_threatanalytics_virustotal_public_key_algorithm")
									.put("value", algorithm)
					);
			// For RSA the key is the formatted modulus and a key size row is added. For EC the key
			// is the formatted pub value and an oid row is added. Any other algorithm adds no
			// extra row.
			switch (algorithm) {
				case "RSA": if(algorithmData.has("modulus")) {
								key = VirusTotalResponseParserUtils.parseCertificateString(algorithmData.getString("modulus").toUpperCase(), ' ');
								publicKey.put(new JSONObject()
										.put("name", "itsf_ember_threatanalytics_virustotal_public_key_size")
										.put("value", algorithmData.optLong("key_size"))
										);
							}
						break;
						
				case "EC": if(algorithmData.has("pub")) {
								key = VirusTotalResponseParserUtils.parseCertificateString(algorithmData.getString("pub").toUpperCase(), ' ');
								publicKey.put(new JSONObject()
										.put("name", "itsf_ember_threatanalytics_virustotal_public_key_oid")
										.put("value", algorithmData.optString("oid", "<Not Part Of Certificate>"))
										);
							}
						break;
				default: ;
			}
			// The key row always comes last and shows the placeholder when the modulus or pub
			// value was not found.
			publicKey.put(new JSONObject()
									.put("name", "itsf_ember_threatanalytics_virustotal_public_key")
									.put("value", key)
					);
			sslCertificate.put(new JSONObject()
									.put("title", "itsf_ember_threatanalytics_virustotal_public_key_info")
									.put("attributes", publicKey)
					);
		}
		
		// The algorithm row comes first, then the signature formatted with spaces, or the
		// placeholder when signature is absent.
		if(certificate.has("cert_signature")) {
			JSONArray certSignature = new JSONArray();
			String signature = "<Not Part Of Certificate>";
			if(certificate.getJSONObject("cert_signature").has("signature")) {
				signature = VirusTotalResponseParserUtils.parseCertificateString(certificate.getJSONObject("cert_signature").getString("signature").toUpperCase(), ' ');
			}
			certSignature.put(new JSONObject()
									.put("name", "itsf_ember_threatanalytics_virustotal_cert_signature_algorithm")
									.put("value", certificate.getJSONObject("cert_signature").optString("signature_algorithm", "<Not Part Of Certificate>"))
					);
			certSignature.put(new JSONObject()
									.put("name", "itsf_ember_threatanalytics_virustotal_cert_signature")
									.put("value", signature)
					);
			sslCertificate.put(new JSONObject()
									.put("title", "itsf_ember_threatanalytics_virustotal_cert_signature_info")
									.put("attributes", certSignature)
					);
		}
		return sslCertificate;
	}
	
	/**
	 * Turns every DNS record into one table row. last_dns_records must exist, because for-each
	 * over a null JSONArray throws NullPointerException. TTL is stringified and reads "0" when
	 * absent; type and value fall back to "-".
	 */
	public static JSONArray processDNSRecords(JSONObject response) {
		JSONArray records = response.getJSONObject("data").getJSONObject("attributes").optJSONArray("last_dns_records");
		JSONArray dnsRecords = new JSONArray();

		for (Object object : records) {
			// Each element is re-parsed from its text into a new JSONObject. An element that is
			// not object text makes the constructor throw JSONException.
			JSONObject record = new JSONObject(object.toString());
			dnsRecords.put(new JSONObject().put("VIRUS_TOTAL_DNS_RECORDS_RECORD_TYPE", record.optString("type", "-"))
										   .put("VIRUS_TOTAL_DNS_RECORDS_TTL", String.valueOf(record.optLong("ttl")))
										   .put("VIRUS_TOTAL_DNS_RECORDS_VALUE", record.optString("value",  "-"))
					);
		}
		return dnsRecords;
	}
	
	/**
	 * Each header value is copied with get, so it keeps its JSON type rather than being converted
	 * to a string.
	 */
	private static JSONArray processHTTPResponseHeaders(JSONObject httpHeaders) {
		JSONArray httpResponseHeaders = new JSONArray();
		for (Iterator<String> keys = httpHeaders.keys(); keys.hasNext();) {
			String key = keys.next();
			httpResponseHeaders.put(new JSONObject()
									.put("name", key)
									.put("value", httpHeaders.get(key))
					);
		}
		return httpResponseHeaders;
	}
	
	/**
	 * Each meta key must map to an array. Only its first entry is shown, and an empty array makes
	 * get(0) throw JSONException.
	 */
	private static JSONArray processHTMLInfo(JSONObject htmlMeta) {
		JSONArray htmlInfo = new JSONArray();
		for (Iterator<String> keys = htmlMeta.keys(); keys.hasNext();) {
			String key = keys.next();
			htmlInfo.put(new JSONObject()
									.put("name", key)
									.put("value", htmlMeta.getJSONArray(key).get(0))
					);
		}
		return htmlInfo;
	}
	
	/**
	 * Turns a page of related objects into rows. Only file and domain objects become rows; other
	 * types are dropped, while count still reports meta.count from the response. File rows use
	 * meaningful_name when non-empty, else the id, and type_description, else "file". Objects
	 * without attributes keep "-" for date and detections.
	 */
	public static JSONObject processRelatedObjects(JSONObject response, boolean isSelfCursorNeeded) {
		JSONObject relatedObjects = new JSONObject();
		JSONArray objects = new JSONArray();
		JSONArray data = response.optJSONArray("data");
		for (Object object : data) {
			JSONObject objectJSON = new JSONObject(object.toString());
			String lastAnalysisDate = "-", detections = "-", type = "file", id = objectJSON.optString("id", "-");
			if(objectJSON.has("attributes")) {
				JSONObject attributes = objectJSON.getJSONObject("attributes");
				detections = VirusTotalResponseParserUtils.getDetectionsString(attributes.optJSONObject("last_analysis_stats"));
				// A missing last_analysis_date becomes 0, so the row shows the epoch date rather
				// than "-". Splitting on the first space keeps only the date.
				lastAnalysisDate = TransformerUtil.getDateFromMilliSec(attributes.optLong("last_analysis_date") * 1000,VirusTotalResponseParserUtils.getTimeZone()).split(" ")[0];
				if(objectJSON.optString("type", "-").equalsIgnoreCase("file")) {
					type = attributes.optString("type_description", "file");
					if(attributes.optString("meaningful_name").length() > 0) {
						id = attributes.optString("meaningful_name");
					}
				}
			}
			switch(objectJSON.optString("type", "-")) {
				case "file": objects.put(new JSONObject()
											.put("VIRUS_TOTAL_RELATED_FILES_LAST_ANALYSIS_DATE", lastAnalysisDate)
											.put("DETECTION", detections)
											.put("VIRUS_TOTAL_RELATED_FILES_TYPE", type)
											.put("VIRUS_TOTAL_RELATED_FILES_NAME", id)
											);
						break;
						
				case "domain": objects.put(new JSONObject()
											.put("VIRUS_TOTAL_RELATED_DOMAINS_LAST_ANALYSIS_DATE", lastAnalysisDate)
											.put("DETECTION", detections)
											.put("VIRUS_TOTAL_RELATED_DOMAINS_DOMAIN", id)
						);
						break;

				default:break;
			}
		}
		relatedObjects.put("count", response.getJSONObject("meta").optLong("count"));
		relatedObjects.put("objects", objects);
		
		if(isSelfCursorNeeded) {
			// The cursor is the text after the first "cursor=" and before "&limit", e.g.
			// "...?cursor=abc123&limit=10" gives "abc123". A link without "cursor=" makes the [1]
			// index throw ArrayIndexOutOfBoundsException.
			relatedObjects.put("selfCursor", response.getJSONObject("links").getString("self").split("cursor=")[1].split("&limit")[0]);
		}
		// nextCursor is added whenever links.next exists, so its absence tells the caller this is
		// the last page.
		if(response.getJSONObject("links").has("next")) {
			relatedObjects.put("nextCursor", response.getJSONObject("links").getString("next").split("cursor=")[1].split("&limit")[0]);
		}
		return relatedObjects;
	}
	
	/**
	 * IP resolutions show the resolved host name with that host's detections; domain resolutions
	 * show the resolved IP address with that address's detections. Any other indicator type adds
	 * no rows, but count and cursors are still set. Every entry must carry attributes, or the
	 * has() call throws NullPointerException.
	 */
	public static JSONObject processResolutions(JSONObject response, IndicatorTypeVsRelationshipsVsTabs indicatorType, boolean isSelfCursorNeeded) {
		JSONObject resolutions = new JSONObject();
		JSONArray objects = new JSONArray();
		JSONArray data = response.optJSONArray("data");
		for (Object object : data) {
			JSONObject attributes = new JSONObject(object.toString()).optJSONObject("attributes");
			String detections = "-";
			switch(indicatorType) {
				case IP: if(attributes.has("host_name_last_analysis_stats")) {
							detections = VirusTotalResponseParserUtils.getDetectionsString(attributes.getJSONObject("host_name_last_analysis_stats"));
						}
						// date is in seconds, is multiplied by 1000 for formatting, and is cut to
						// its date part. Resolver and host name default to "-".
						objects.put(new JSONObject()
								.put("VIRUS_TOTAL_IP_RESOLUTIONS_DATE_RESOLVED", TransformerUtil.getDateFromMilliSec(attributes.optLong("date") * 1000,VirusTotalResponseParserUtils.getTimeZone()).split(" ")[0])
								.put("DETECTION", detections)
								.put("VIRUS_TOTAL_IP_RESOLUTIONS_RESOLVER", attributes.optString("resolver", "-"))
								.put("VIRUS_TOTAL_IP_RESOLUTIONS_HOSTNAME", attributes.optString("host_name", "-"))
						);
						break;
						
				case DOMAIN: if(attributes.has("ip_address_last_analysis_stats")) {
							detections = VirusTotalResponseParserUtils.getDetectionsString(attributes.getJSONObject("ip_address_last_analysis_stats"));
						}
						objects.put(new JSONObject()
								.put("VIRUS_TOTAL_DOMAIN_RESOLUTIONS_DATE_RESOLVED", TransformerUtil.getDateFromMilliSec(attributes.optLong("date") * 1000,VirusTotalResponseParserUtils.getTimeZone()).split(" ")[0])
								.put("DETECTION", detections)
								.put("VIRUS_TOTAL_DOMAIN_RESOLUTIONS_RESOLVER", attributes.optString("resolver", "-"))
								.put("VIRUS_TOTAL_DOMAIN_RESOLUTIONS_IPADDRESS", attributes.optString("ip_address", "-"))
						);
						break;
						
				default: ;
			}
		}
		// The count and the cursor extraction follow the same rules as in processRelatedObjects.
		resolutions.put("count", response.getJSONObject("meta").optLong("count"));
		resolutions.put("objects", objects);
		
		if(isSelfCursorNeeded) {
			resolutions.put("selfCursor", response.getJSONObject("links").getString("self").split("cursor=")[1].split("&limit")[0]);
		}
		if(response.getJSONObject("links").has("next")) {
			resolutions.put("nextCursor", response.getJSONObject("links").getString("next").split("cursor=")[1].split("&limit")[0]);
		}
		return resolutions;
	}
}
