/*
 * Connects the licensing framework to risk analysis by reporting purchased and in-use license
 * values and by passing license changes on to the share handling code. Each method first asks
 * LicenseUtil whether the license is server-based. If it is, the method reads a server count for
 * the DataDiscovery module; if not, it reads a data-limit string, which defaults to "0.1" when the
 * license is not size-based. Server counts go to RASharesHandler, while data limits go to the
 * RaShareSizeCalculationThread singleton. All callers share one lazily created instance.
 */
package com.calvodex.dsp.riskanalysis.component.base;

import com.calvodex.dsp.framework.component.base.LicenseDetails;
import com.calvodex.dsp.framework.component.base.LicenseNotifier;
import com.calvodex.dsp.framework.component.base.LicenseType;
import com.calvodex.dsp.framework.constants.ConfigurationStatus;
import com.calvodex.dsp.framework.utils.LicenseUtil;
import com.calvodex.dsp.riskanalysis.RALicenseHandler;
import com.calvodex.dsp.riskanalysis.component.server.shares.RASharesHandler;
import com.calvodex.dsp.riskanalysis.task.RaShareSizeCalculationThread;

import java.util.logging.Logger;

public class RALicenseNotifier implements LicenseNotifier {
	/**
	 * OLD_RA_MODULE_NAME and RA_MODULE_NAME hold the same string, so both license branches read
	 * properties from one module.
	 */
	private static final String OLD_RA_MODULE_NAME = "DataDiscovery";
	private static final String OLD_LICENSE_NO_OF_SERVERS = "NumberOfServers";
	private static final String RA_MODULE_NAME = "DataDiscovery";
	private static final String DATA_LIMIT = "DataLimit";
	private static Logger logger = Logger.getLogger("RiskAnalysisLogger");
	/**
	 * It is volatile so that the double-checked locking in getInstance publishes a fully
	 * constructed object to other threads.
	 */
	private static volatile RALicenseNotifier instance = null;

	public static RALicenseNotifier getInstance() {
		if (instance == null) {
			synchronized (RALicenseNotifier.class) {
				if (instance == null) {
					instance = new RALicenseNotifier();
				}
			}
		}
		return instance;
	}

	/**
	 * It is private so that getInstance is the only way to obtain an object.
	 */
	private RALicenseNotifier() {

	}

	/**
	 * Delegates to the static updateRALicense and returns its result, which is true whenever that
	 * method returns normally.
	 */
	@Override
	public Boolean updateLicense() throws Exception {
		return updateRALicense();
	}

	public static boolean updateRALicense() {

		if (LicenseUtil.isRiskAnalysisServerBased()) {
			String noOfServersStr = LicenseUtil.getLicenseProperty(OLD_RA_MODULE_NAME, OLD_LICENSE_NO_OF_SERVERS);
			// Integer.parseInt throws NumberFormatException for null or non-digit text, and that
			// exception propagates out of this method.
			Integer noOfServers = Integer.parseInt(noOfServersStr);
			RASharesHandler.updateForServersCountLicense(noOfServers);
		} else {
			String dataLimit = "0.1";
			if (LicenseUtil.isRiskAnalysisSizeBased()) {
				dataLimit = LicenseUtil.getLicenseProperty(RA_MODULE_NAME, DATA_LIMIT);
			}
			// Passes true as the second argument, where recalculateRaShareSize makes the same call
			// with false.
			RaShareSizeCalculationThread.getInstance().licenseCheckInThread(dataLimit, true);
		}
	return true;
	}

	/**
	 * Does nothing for server-based licenses; otherwise it works out the data limit exactly as
	 * updateRALicense does.
	 */
	public static void recalculateRaShareSize() {
		
		if (!LicenseUtil.isRiskAnalysisServerBased()) {
			String dataLimit = "0.1";
			if (LicenseUtil.isRiskAnalysisSizeBased()) {
				dataLimit = LicenseUtil.getLicenseProperty(RA_MODULE_NAME, DATA_LIMIT);
			}
			RaShareSizeCalculationThread.getInstance().licenseCheckInThread(dataLimit, false);
		}
	}
	@Override
	public ConfigurationStatus getServerStatus(Long serverID) throws Exception {
		// No per-server status is provided, so the framework receives null for every server id.
		return null;
	}

	@Override
	public LicenseDetails getLicenseDetial() throws Exception {
		LicenseType licenseType = LicenseType.COUNT;
		long purchasedLicence = 0L;
		long usedLicense = 0l;
		LicenseDetails licenseDetails = null;
		if (LicenseUtil.isRiskAnalysisServerBased()) {
			String licenseLimit = LicenseUtil.getLicenseProperty(OLD_RA_MODULE_NAME, OLD_LICENSE_NO_OF_SERVERS);
			// Only a digits-only value is parsed: for example, "25" gives 25, while null, "" or
			// "25a" leave the purchased value at 0.
			if ((licenseLimit != null) && (!licenseLimit.isEmpty()) && licenseLimit.matches("[0-9]+")) {
				purchasedLicence = Long.parseLong(licenseLimit);
			}
			licenseType = LicenseType.COUNT;
			// Both branches take the in-use value from RALicenseHandler.getEnabledSize.
			usedLicense = RALicenseHandler.getEnabledSize();
			licenseDetails = new LicenseDetails(RAProductNotification.getInstance().getModuleId(), licenseType);
			licenseDetails.setPurchasedValue(purchasedLicence);
			licenseDetails.setInUseValue(usedLicense);
		} else {
			String licenseLimit = null;
			if (LicenseUtil.isRiskAnalysisSizeBased()) {
				licenseLimit = LicenseUtil.getLicenseProperty(RA_MODULE_NAME, DATA_LIMIT);
			}
			licenseType = LicenseType.SIZE;
			usedLicense = RALicenseHandler.getEnabledSize();
			// A size limit from the license sets the purchased value. Without one,
			// setPurchasedValue is not called, and the default goes to a trial or complementary
			// setter instead.
			if (licenseLimit != null && !licenseLimit.isEmpty()) {
				purchasedLicence = RALicenseHandler.getSizeLimitInLong(licenseLimit);
				licenseDetails = new LicenseDetails(RAProductNotification.getInstance().getModuleId(), licenseType);
				licenseDetails.setPurchasedValue(purchasedLicence);
				licenseDetails.setInUseValue(usedLicense);
			} else { // no size limit in the license: use the trial or the complementary default
				licenseDetails = new LicenseDetails(RAProductNotification.getInstance().getModuleId(), licenseType);
				// Trial editions get the "0.5" default and other editions get "0.1", each
				// converted to a long by getSizeLimitInLong.
				if (LicenseUtil.isTrialEdition()) {
					licenseLimit = "0.5";
					purchasedLicence = RALicenseHandler.getSizeLimitInLong(licenseLimit);
					licenseDetails.setValueforFreeOrTrialEdn(purchasedLicence);
				} else {
					licenseLimit = "0.1";
					purchasedLicence = RALicenseHandler.getSizeLimitInLong(licenseLimit);
					licenseDetails.setComplementaryValueForRegisteredEdn(purchasedLicence);
				}
				licenseDetails.setInUseValue(usedLicense);
			}
		}
		return licenseDetails;
	}
}
