/*
 * Decides whether a collected log is filtered out, using the enabled filter profiles linked to the
 * log's HOSTID. Every collect-only profile must match for the log to pass, and then any matching
 * exclude profile filters it. checkCriteria wraps each profile's own check so that a profile which
 * throws counts as a non-match and does not abort the decision.
 */
package com.calvodex.ela.server.log;

import com.calvodex.ela.server.common.log.filter.core.FilterProfile;
import com.calvodex.ela.server.common.log.filter.core.util.FilterProfileUtils;

import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class LogPreProcessor {

	private static final Logger LOGGER = Logger.getLogger(LogPreProcessor.class.getName());

	// true when the log fails a collect-only filter or matches an exclude filter
	public static boolean doFilter(final Hashtable logMap) {
		try {
			Long hostId = (Long)logMap.get("HOSTID");
			LOGGER.log(Level.FINE, "Going to filter log of Device ID {0} Log Map before criteria-check is {1}", new Object[]{hostId, logMap});
			Map<Long, FilterProfile> allFilters = FilterProfileUtils.getProfileMap().entrySet()
					.stream()
					.filter(x -> x.getValue().isEnabled() && x.getValue().isDeviceAssociated(hostId))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			Map<Long, FilterProfile> collectOnlyFilters = allFilters.entrySet().stream().filter(x -> x.getValue().isCollectOnly()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			// allMatch is true on an empty stream, so a device with no collect-only filters passes
			// this step. For example, with two collect-only filters of which only one matches,
			// this gives false, so result becomes true below and the exclude filters are never
			// evaluated.
			boolean result = collectOnlyFilters.entrySet().stream().allMatch(entry -> checkCriteria(entry.getKey(), entry.getValue(), logMap));
			Map<Long, FilterProfile> excludeFilters = allFilters.entrySet().stream().filter(x -> x.getValue().isExclude()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			result = !result || excludeFilters.entrySet().stream().anyMatch(entry -> checkCriteria(entry.getKey(), entry.getValue(), logMap));
			LOGGER.log(Level.FINE, "Final result of criteria-check is {0} ", result);
			return result;
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while processing filter :::::: ", e);
			// Any error here returns false, the same answer as for a log that passes every filter.
			return false;
		}
	}

	private static boolean checkCriteria(Long filterID, FilterProfile profile, Hashtable log) {
		try {
			boolean result = profile.invokeCriteriaCheckMethod(log);
			LOGGER.log(Level.FINE, "Result of criteria-check for Filter ID {0} is {1}", new Object[]{filterID, result});
			return result;
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while checking filter criteria, returning false for ID : "+filterID, exception);
			// A false here fails a collect-only check but never triggers an exclude match.
			return false;
		}
	}
}
