/*
 * Declares per-domain audit policy work: configure, read or bulk-set AuditConfigStatus with an
 * error code, and mark a failure in cache.
 */
package com.calvodex.itsf.common.settings.domainconfig.domains.handlers;

import com.calvodex.itsf.common.settings.domainconfig.domains.constants.AuditConfigStatus;

public interface AuditPolicyHandler {

	void configureDomain(long domainId) throws Exception;

	AuditConfigStatus getAuditStatus(long domainId) throws Exception;

	void setAuditStatus(Long[] domainIds, AuditConfigStatus status, String errorCode) throws Exception;
	
	public void setProcessFailedInCache(Long domainId);
	
}
