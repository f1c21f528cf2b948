/*
 * Runs as a scheduled job that checks the current license against the configured alert settings
 * and mails the admins. Each run fetches the alert settings and the license details from the
 * license implementation. It then checks a user-count alert and an expiry alert separately, each
 * behind its own enabled flag. At most one count mail and one expiry mail go out per run, because
 * each threshold loop stops at its first match. Any exception is logged and swallowed, so a failed
 * run does not propagate.
 */
package com.calvodex.idmf.fw.license.alert;

import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.license.IDMLicenseInterface;
import com.calvodex.idmf.fw.scheduler.impl.IDMAbstractScheduleOperationsImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMLicenseAlertSchedule extends IDMAbstractScheduleOperationsImpl {

	private static Logger logger = Logger.getLogger(IDMLicenseAlertSchedule.class.getName());

	/**
	 * The job ID is unboxed, so a null jobID throws NullPointerException.
	 */
	public IDMLicenseAlertSchedule(Long jobID) {
		super(jobID.longValue());
	}

	@Override
	public void onSchedule() {

		try {
			IDMLicenseInterface licenseInterface = IDMAPIFactory.getLicenseImpl();

			JSONObject licenseAlertDetails = licenseInterface.getLicenseExpirationAlertDetails();
			JSONObject licenseDetails = licenseInterface.getCurrentLicenseDetails();

			if (licenseAlertDetails.optBoolean("IS_COUNT_ALERT_ENABLED")) {
				long noOfUsers = licenseDetails.getLong("NO_OF_USERS");
				// -1 means an unlimited user count
				if(noOfUsers != -1) {
					long remainingLicenseCount = noOfUsers - licenseDetails.getInt("TOTAL_USERS_COUNT");
					JSONArray remainingLicenseCountArray = licenseAlertDetails.getJSONArray("LICENSE_COUNTS");

					// Thresholds are checked in array order, and the first one the remaining count
					// is at or below wins. For example, 100 purchased and 95 used leaves 5
					// remaining, so with [10, 5] the mail reports threshold 10, not 5.
					for (int i = 0; i < remainingLicenseCountArray.length(); i++) {
						long count = remainingLicenseCountArray.getInt(i);
						if (remainingLicenseCount <= count) {
							JSONObject details = new JSONObject();
							details.put("PURCHASED_LICENSE_COUNT", noOfUsers);
							details.put("CONSUMED_LICENSE_COUNT", licenseDetails.getInt("TOTAL_USERS_COUNT"));
							details.put("REMAINING_LICENSE_COUNT", remainingLicenseCount);
							details.put("THERSHOLD_VALUE", count);
							details.put("ADMIN_EMAILS", licenseAlertDetails.getString("ADMIN_EMAILS"));
							licenseInterface.sendRemainingLicenseCountMail(details);
							break;
						}
					}
				}
			}

			if (licenseAlertDetails.optBoolean("IS_EXPIRATION_ALERT_ENABLED")) {
				JSONObject details = new JSONObject();
				details.put("ADMIN_EMAILS", licenseAlertDetails.getString("ADMIN_EMAILS"));
				// -1 means the license never expires
				if (licenseDetails.getLong("EXPIRYTIME") != -1) {
					long remainingDays = TimeUtil.getDaysDifference(System.currentTimeMillis(),
							licenseDetails.getLong("EXPIRYTIME"));
					JSONArray remainingDaysArray = licenseAlertDetails.getJSONArray("DAYS_TO_EXPIRE");
					List<Integer> remainingDaysList = new ArrayList<Integer>();
					for (int i = 0; i < remainingDaysArray.length(); i++) {
						remainingDaysList.add(remainingDaysArray.getInt(i));
					}
					// Positive days go through the about-to-expire thresholds. Zero or negative
					// days send a mail only when a 0 threshold is configured: expired for
					// negative, expiring-today for zero.
					if (remainingDays > 0) {
						for (long days : remainingDaysList) {
							if (remainingDays <= days) {
								details.put("REMAINING_DAYS", remainingDays);
								licenseInterface.sendLicenseAboutToExpireMail(details);
								break;
							}
						}
					} else if (remainingDaysList.contains(0)) {
						if (remainingDays < 0) {
							licenseInterface.sendLicenseExpiredMail(details);
						} else {
							licenseInterface.sendLicenseExpiringTodayMail(details);
						}
					}

				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error occurred in license expiration alert job : " + e.getMessage(),
					e);
		}

	}

}
