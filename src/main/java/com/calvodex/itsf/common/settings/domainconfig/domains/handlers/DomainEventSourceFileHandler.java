/*
 * Declares one call that configures a domain event source from JSON parameters, returning a
 * BaseStatusCode.
 */
package com.calvodex.itsf.common.settings.domainconfig.domains.handlers;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import org.json.JSONObject;

public interface DomainEventSourceFileHandler {
	public BaseStatusCode configureDomainEventSource(JSONObject param);
}
