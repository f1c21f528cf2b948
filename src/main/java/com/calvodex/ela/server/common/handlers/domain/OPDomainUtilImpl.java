/*
 * Supplies this application's answers to the shared domain configuration adapter: where runtime
 * temp files go, whether a domain may be deleted, whether its discovery has started, and flags for
 * decommission status, GUID editing and column sorting. A domain that must not be deleted is
 * reported by throwing a coded BaseStatusCode, so canDomainBeDeleted either returns TRUE or
 * throws.
 */
package com.calvodex.ela.server.common.handlers.domain;

import com.adventnet.la.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.discovery.windows.domain.ADSync.SyncInitiator;
import com.calvodex.itsf.common.settings.domainconfig.domains.adapter.DomainUtilAdapter;

import java.io.File;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Implementation of DomainUtilAdapter for ELA application
 */
public class OPDomainUtilImpl implements DomainUtilAdapter{
	Logger logger = Logger.getLogger(OPDomainUtilImpl.class.getName());
	/**
	 * Method to get the temp file path
	 */
	@Override
	public String getTempFilePath() {
		// Built from the server.dir system property and ends with a separator, so callers can
		// append a file name directly.
		String tempFilePath = System.getProperty("server.dir")+File.separator+"server"+File.separator+"RuntimeTempFiles"+File.separator;
		return tempFilePath;
	}

	@Override
	public Boolean canDomainBeDeleted(Long domainId) throws BaseStatusCode {
		try {
			// The device check runs only on servers that are not the admin server, while the user
			// check below runs on every server; a JSONException from either check is reported with
			// the same code as the device case.
			if (!ServerDetailsBean.getInstance().isAdminServer() && com.calvodex.itsf.common.settings.domainconfig.domains.handlers.DomainHandler.areDevicesPresentForDomain(domainId)) {
				throw BaseStatusCode.getBaseStatusCode(7941);
			}
			if (DomainHandler.areUsersPresentForDomain(domainId.longValue())) {
				throw BaseStatusCode.getBaseStatusCode(7951);
			}
		} catch (JSONException e) {
			throw BaseStatusCode.getBaseStatusCode(7941);
		}
		return Boolean.TRUE;
	}

	/*
	 * @param domainId
	 * @returns true if the domain discovery is started, else false
	 */
	@Override
	public boolean isDomainDiscoveryStarted(Long domainId){
		return SyncInitiator.isDomainDiscoveryStarted(domainId);
	}

	@Override
	public boolean isDecommissionStatusNeeded() {
		if(ServerDetailsBean.getInstance().isWindows())
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isGUIDEditable() {
		// The configuration value is read as a string with a default of false, so only a value
		// equal to true, ignoring case, makes the GUID editable.
		return Boolean.parseBoolean((String) CommonUtil.optSysConfiguration("IS_GUID_EDITABLE", "false"));
	}


	@Override
	public boolean isSortColumnNeeded() {
		return true;
	}
}
