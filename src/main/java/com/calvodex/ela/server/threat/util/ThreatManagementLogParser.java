/*
 * Extracts IP, URL and domain values from a parsed log map as ThreatSourceValue entries. Each kind
 * is read from its key list in ThreatManagementConstants. The code can strip search highlight
 * markup from each value and can drop values that fail ThreatManagementUtil.isSourceRegexMatched.
 * The result set is created only when the first value is accepted.
 */
package com.calvodex.ela.server.threat.util;

import com.calvodex.ela.server.search.util.SearchUtil;
import com.calvodex.ela.server.threat.constants.ThreatFeedType;
import com.calvodex.ela.server.threat.constants.ThreatManagementConstants;
import com.calvodex.ela.server.threat.constants.ThreatSourceValue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ThreatManagementLogParser {

	/*
	 * Collects the IP, URL and domain threat sources found in the given log; returns null if none are found
	 */
	public static Set<ThreatSourceValue> getThreatSourcesFromLog(Map log, boolean checkForHighlights, boolean checkForValidSources) {
		// Stays null until a value passes its checks, which is how callers can tell that no
		// sources were found.
		HashSet<ThreatSourceValue> threatSourceValues = null;
		//Get IP threat sources from ip key constants
		for (String IP_KEY_NAME : ThreatManagementConstants.IP_KEYS) {
			Object threatValueFromLog = log.get(IP_KEY_NAME);
			if (null != threatValueFromLog) {
				String threatValue = threatValueFromLog.toString().trim();
				if(checkForHighlights){
					threatValue = SearchUtil.removeHighlightsfromValue(threatValue);
				}
				ThreatSourceValue ipThreatSource = new ThreatSourceValue(ThreatFeedType.IP, threatValue);
				// With validation on, an IP that fails its pattern is skipped, and the remaining
				// IP keys are still read.
				if(checkForValidSources && !ThreatManagementUtil.isSourceRegexMatched(ipThreatSource)) {
					continue;
				}
				if (null == threatSourceValues) {
					threatSourceValues = new HashSet<>();
				}
				threatSourceValues.add(ipThreatSource);
			}
		}


		//Get URL threat sources from url full key constants
		String urlSource = null;
		// The first full-URL key with a non-null value wins, and later full-URL keys are ignored.
		for(Object URL_FULL_KEY_NAME: ThreatManagementConstants.FULL_URL_KEYS) {
			if((urlSource = (String) log.getOrDefault(URL_FULL_KEY_NAME, null)) !=null) {
				break;
			}
		}

		//Get URL threat sources from url keys and protocol key constants
		if(urlSource == null) {
			// Used only when no full-URL key is present; every URL key is paired with every
			// protocol key, and each pair where both are present overwrites urlSource, so the last
			// such pair in list order wins.
			for (String URL_KEY_NAME : ThreatManagementConstants.URL_KEYS) {
				for (String PROTOCOL_KEY_NAME : ThreatManagementConstants.PROTOCOL_KEYS) {
					Object urlFromLog = log.get(URL_KEY_NAME);
					Object protocolFromLog = log.get(PROTOCOL_KEY_NAME);
					if (null != urlFromLog && null != protocolFromLog) {

						StringBuilder url = new StringBuilder(protocolFromLog.toString().toLowerCase()).append("://").append(urlFromLog.toString());

						Object urlArgsFromLog = log.get("URL_ARG");
						if (null != urlArgsFromLog){
							url.append(urlArgsFromLog.toString());
						}
						urlSource = url.toString().trim();
					}
				}
			}
		}

		// At most one URL source is added per log, however many URL keys are present.
		if(urlSource != null) {
			if(checkForHighlights){
				urlSource = SearchUtil.removeHighlightsfromValue(urlSource);
			}
			ThreatSourceValue urlThreatSource = new ThreatSourceValue(ThreatFeedType.URL, urlSource);
			if(!checkForValidSources || ThreatManagementUtil.isSourceRegexMatched(urlThreatSource)) {
				if (null == threatSourceValues) {
					threatSourceValues = new HashSet<>();
				}
				threatSourceValues.add(urlThreatSource);
			}
		}

		//Get domain threat sources from domain key constants
		for(String DOMAIN_KEY_NAME: ThreatManagementConstants.DOMAIN_KEYS) {
			Object domainFromLog = log.get(DOMAIN_KEY_NAME);
			if(null != domainFromLog) {
				// Domains are lowercased, and the lowercasing happens before highlight removal,
				// unlike IP and URL values, which keep their case.
				String domain = log.get(DOMAIN_KEY_NAME).toString().trim().toLowerCase();
				if(checkForHighlights){
					domain = SearchUtil.removeHighlightsfromValue(domain);
				}
				ThreatSourceValue domainThreatSource = new ThreatSourceValue(ThreatFeedType.DOMAIN, domain);
				if(!checkForValidSources || ThreatManagementUtil.isSourceRegexMatched(domainThreatSource)) {
					if (null == threatSourceValues) {
						threatSourceValues = new HashSet<>();
					}
					threatSourceValues.add(domainThreatSource);
				}
			}
		}
		return threatSourceValues;
	}
}
