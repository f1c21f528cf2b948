package com.calvodex.itsf.common.discovery.windows.domain;

import com.calvodex.itsf.common.discovery.DiscoveryParameters;

/**
 * Holds the parameters of the domain discovery in progress, so the listener called back for each
 * discovered domain can reach the run's callback. Only one domain discovery runs at a time.
 */
public class DomainDiscoveryTempCache {

	private static volatile DiscoveryParameters parameters = null;

	private DomainDiscoveryTempCache() {
	}

	public static void set(DiscoveryParameters discoveryParameters) {
		parameters = discoveryParameters;
	}

	public static DiscoveryParameters get() {
		return parameters;
	}
}
