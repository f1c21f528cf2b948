/*
 * Declares per-implementation domain checks: deletability, whether discovery has started, optional
 * columns and edits, and a temp file path.
 */
package com.calvodex.itsf.common.settings.domainconfig.domains.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

public interface DomainUtilAdapter {

	Boolean canDomainBeDeleted(Long domainId) throws BaseStatusCode;
	
	boolean isSortColumnNeeded();
	
	boolean isGUIDEditable();
	
	public boolean isDecommissionStatusNeeded();

	public boolean isDomainDiscoveryStarted(final Long domainId);
	
	public String getTempFilePath();

}
