/*
 * Plain holder for two collector details, named existing and new, plus a format ID. Every field
 * starts null and is only read or replaced through its accessors, with no checks.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore;

import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;

public class LogStoreConfigParams {

	private LCDetails exitingConfigCollector = null;
    private LCDetails newConfigCollector = null;
    /**
     * Null until setFormatId is called, so callers must handle an unset format.
     */
    private Long formatId = null;
    
	public LCDetails getExitingConfigCollector() {
		return exitingConfigCollector;
	}
	public void setExitingConfigCollector(LCDetails exitingConfigCollector) {
		this.exitingConfigCollector = exitingConfigCollector;
	}
	public LCDetails getNewConfigCollector() {
		return newConfigCollector;
	}
	public void setNewConfigCollector(LCDetails newConfigCollector) {
		this.newConfigCollector = newConfigCollector;
	}
	public Long getFormatId() {
		return formatId;
	}
	public void setFormatId(Long formatId) {
		this.formatId = formatId;
	}	
}
