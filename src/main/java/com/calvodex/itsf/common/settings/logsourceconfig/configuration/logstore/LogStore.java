/*
 * Defines the lifecycle every log store handler offers, from configuring and validating a store to
 * enabling, disabling, updating and deleting it. Each step is driven by a LogStoreInfo and reports
 * failure as a BaseStatusCode.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

public interface LogStore {
	
	public boolean configure(LogStoreInfo info) throws BaseStatusCode;
	
	public boolean includeConfigInfo(LogStoreInfo info) throws BaseStatusCode;

	public boolean validateCollectorID(LogStoreInfo info) throws BaseStatusCode;
	
	public boolean enable(LogStoreInfo info) throws BaseStatusCode;
	
	public boolean disable(LogStoreInfo info) throws BaseStatusCode;
	
	public boolean update(LogStoreInfo info) throws BaseStatusCode;
	
	public boolean delete(LogStoreInfo info) throws BaseStatusCode;
}
