/*
 * Contract for recording one audit entry from a type, an operation type and free-text details.
 */
package com.calvodex.itsf.common.threat.adapter;

public interface ThreatAuditAdapter {
	
	void addAuditEntry(String typeRefName, String operationTypeRefName, String operationDetails);

}
