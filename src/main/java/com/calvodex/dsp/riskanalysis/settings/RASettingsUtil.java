/*
 * Reads and writes the risk-analysis general settings as key/value maps for a caller: two
 * skip-text flags and a confidence level. getSettingsList reads the current values from RaParams
 * and turns the stored numeric confidence into one of three resource-key strings. saveSettingsList
 * takes the same keys from JSON, maps the level string back to a number and hands each value to
 * DLPScheduleUtil. The two converter methods are the bridge between those level strings and the
 * numeric ranges in RAConstants.ConfidenceLevel.
 */
package com.calvodex.dsp.riskanalysis.settings;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.dsp.riskanalysis.RaParams;
import com.calvodex.fap.common.server.dlp.DLPScheduleUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class RASettingsUtil {

	public static HashMap<Object, Object> getSettingsList(JSONObject jsonData) {

		HashMap< Object, Object> returnListMap = new HashMap< >();
		returnListMap.put("IS_SKIP_DISPLAY_TEXT_ENABLED", RaParams.isSkipDisplayTextEnabled()); 
		returnListMap.put("IS_SKIP_VIOLATION_TEXT_ENABLED", RaParams.isSkipViolationTextEnabled());
		String selectedConfidenceLevel = getConfidenceLevelFromVal(RaParams.getSelectConfidenceLevel()); 
		JSONObject jsonObject=new JSONObject();
		// The level goes out wrapped in an object under OBJECT_NAME, while saveSettingsList
		// expects SELECTED_CONFIDENCE_LEVEL as a plain string.
		jsonObject.put("OBJECT_NAME",selectedConfidenceLevel);
		returnListMap.put("SELECTED_CONFIDENCE_LEVEL", jsonObject);

		return returnListMap;

	}

	public static HashMap<Object, Object> saveSettingsList(JSONObject jsonData) throws Exception {

		// The bundle is fetched outside the try so the catch block can use it; if fetching it
		// fails, that exception propagates to the caller.
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

		HashMap< Object, Object> returnListMap = new HashMap< >();
		try {

			// Either flag alone is enough to run this block, and its success message is reported
			// whether one or both flags were present.
			if (jsonData.has("IS_SKIP_DISPLAY_TEXT_ENABLED") || jsonData.has("IS_SKIP_VIOLATION_TEXT_ENABLED")) {
				if (jsonData.has("IS_SKIP_DISPLAY_TEXT_ENABLED")) {
					boolean isSkipDisplayTextEnabled = jsonData.getBoolean("IS_SKIP_DISPLAY_TEXT_ENABLED");
					DLPScheduleUtil.updateDisplayTextStorageMethod(isSkipDisplayTextEnabled);
				}
				if (jsonData.has("IS_SKIP_VIOLATION_TEXT_ENABLED")) {
					boolean isSkipViolationTextEnabled = jsonData.getBoolean("IS_SKIP_VIOLATION_TEXT_ENABLED");
					DLPScheduleUtil.updateViolationTextStorageMethod(isSkipViolationTextEnabled);

				}
				returnListMap.put("success",true);
				returnListMap.put("successMsg",rb.getString("dsp.risk_analysis.exclude_config.storage_exclude_update_successful"));
			}
			if (jsonData.has("SELECTED_CONFIDENCE_LEVEL")) {
				// Lowercasing makes the match in getConfidenceValFromLevel case-insensitive, since
				// that method compares against lowercase keys only.
				String confidenceLevel = jsonData.getString("SELECTED_CONFIDENCE_LEVEL").toLowerCase();
				int confidenceLevelVal = getConfidenceValFromLevel(confidenceLevel);
				if (confidenceLevelVal != -1) {
					DLPScheduleUtil.updateSelectedConfidenceLevel(confidenceLevelVal);
					// When both parts are sent, these puts overwrite success and successMsg from
					// the flags step; with an unknown level the map ends up holding success from
					// the flags and error from the level together.
					returnListMap.put("success",true);
					returnListMap.put("successMsg",rb.getString("dsp.risk_analysis.selected_confidence_level.update_successful"));
				}
				else {
					returnListMap.put("error",true);
					returnListMap.put("errorMsg",rb.getString("dsp.risk_analysis.selected_confidence_level.update_failed"));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any exception from either step lands here and reports the storage-exclude failure
			// message, even one raised by the confidence update.
			returnListMap.put("error",true);
			returnListMap.put("errorMsg",rb.getString("dsp.risk_analysis.exclude_config.storage_exclude_update_failed"));
		}

		return returnListMap;
	}

	/**
	 * Compares against the three exact key strings and returns the START value of the matching
	 * range, or -1 for anything else; a null argument throws NullPointerException.
	 */
	public static int getConfidenceValFromLevel(String confidenceLevel) {
		int confidenceLevelVal = -1;
		if (confidenceLevel.equals("dsp.risk_analysis.general_settings.confidence_low")) {
			confidenceLevelVal = RAConstants.ConfidenceLevel.LOW_START;
		}
		else if (confidenceLevel.equals("dsp.risk_analysis.general_settings.confidence_medium")) {
			confidenceLevelVal = RAConstants.ConfidenceLevel.MEDIUM_START;
		}
		else if (confidenceLevel.equals("dsp.risk_analysis.general_settings.confidence_high")) {
			confidenceLevelVal = RAConstants.ConfidenceLevel.HIGH_START;
		}
		return confidenceLevelVal;
	}

	/**
	 * Chooses by range: a value at or below LOW_END is low, MEDIUM_START through MEDIUM_END is
	 * medium, and any other value is high. A START value from getConfidenceValFromLevel maps back
	 * to its own level as long as each START lies inside its own range.
	 */
	public static String getConfidenceLevelFromVal(int confidenceLevelVal) {
		String confidenceLevel = "dsp.risk_analysis.general_settings.confidence_low";
		if (confidenceLevelVal <= RAConstants.ConfidenceLevel.LOW_END) {
			confidenceLevel = "dsp.risk_analysis.general_settings.confidence_low";
		}
		else if (confidenceLevelVal >= RAConstants.ConfidenceLevel.MEDIUM_START && confidenceLevelVal <= RAConstants.ConfidenceLevel.MEDIUM_END) {
			confidenceLevel = "dsp.risk_analysis.general_settings.confidence_medium";
		}
		else {
			confidenceLevel = "dsp.risk_analysis.general_settings.confidence_high";
		}
		return confidenceLevel;

	}

}
