/*
 * Reports under IS_CONFIGURED whether ScheduleUtil finds the PatchUpdateSchedule/PatchUpdateTask
 * schedule enabled.
 */
package com.calvodex.ela.webclient.ember.servlet.settings;

import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningInterface;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSPatchUpdaterDetails implements SecurityHardeningInterface {

	private static final Logger LOGGER = Logger.getLogger(ADSPatchUpdaterDetails.class.getName());

	@Override
	public JSONObject getSettings(JSONObject params) {
		// Defaults to false, so a lookup that throws is logged and reported as not configured.
		boolean isConfigured = false;
		try {
			isConfigured = ScheduleUtil.isScheduleEnabled("PatchUpdateSchedule", "PatchUpdateTask");
		} catch (Exception e) {
			LOGGER.log(Level.INFO," ",e);
		}

		// The caller's params object is modified in place and returned.
		params.put("IS_CONFIGURED", isConfigured);
		return params;
	}

}
