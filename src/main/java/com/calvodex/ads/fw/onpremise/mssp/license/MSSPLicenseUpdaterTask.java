/*
 * Scheduled task that falls back to the free MSSP license once a registered, non-perpetual license
 * has passed its expiry.
 */
package com.calvodex.ads.fw.onpremise.mssp.license;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.license.LicenseManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSSPLicenseUpdaterTask implements Task{

	private static final java.util.logging.Logger LOGGER = Logger.getLogger("ADSLogger");
	
	@Override
	public void executeTask(TaskContext taskcontext) throws TaskExecutionException {
		JSONObject licenseDetails = LicenseManager.getLicenseDetails();
	    String expiryDate = licenseDetails.optString("EXPIRY_DATE", null);
		// A missing DAYS_TO_EXPIRE counts as 0, which is not below zero, so it never triggers the
		// fallback; -1 does.
		long daysToExpire = licenseDetails.has("DAYS_TO_EXPIRE") ? licenseDetails.getLong("DAYS_TO_EXPIRE") : 0 ;
		// Only license code R, compared ignoring case, is treated as licensed here.
		boolean isProductLicensed = LicenseManager.getLicenseCode().equalsIgnoreCase("R");
		try {
			if(isProductLicensed && !MSSPLicenseUtil.isPerpertualLicensed(expiryDate) && daysToExpire<0) {
				MSSPLicenseHandler.applyMSSPFreeLicense();
			}
		} catch (Exception e) {
			try {
				// The exception message is parsed as JSON; a message carrying SUCCESS_COMPONENTS
				// is not logged, and a message that is not JSON fails to parse, so that parse
				// exception is logged instead.
				JSONObject exception = new JSONObject(e.getMessage());
				if(!exception.has("SUCCESS_COMPONENTS")) {
					LOGGER.log(Level.INFO,"Exception in applying Free License");
				}
			}
			catch(Exception exception) {
				LOGGER.log(Level.INFO, "Exception occurred while applying License", exception);
			}
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}
}
