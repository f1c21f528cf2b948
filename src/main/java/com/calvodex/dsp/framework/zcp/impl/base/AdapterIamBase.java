/*
 * Contract for identity lookups: current-context identifiers, a reporting user id, an app id and
 * an admin check.
 */
package com.calvodex.dsp.framework.zcp.impl.base;

public interface AdapterIamBase {
	Long getUserIdForDspReports();
	Long getCurrentZuid() throws Exception;
	String getCurrentZaaid();
	String setCurrentZaaid(String id) throws Exception;
	String getZohoLogsAppId();
	Boolean isAdminUser();
}
