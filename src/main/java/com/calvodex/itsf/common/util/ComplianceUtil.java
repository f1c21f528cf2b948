/*
 * Adds rendering hints, in place, to one compliance-table column definition held as a JSONObject.
 * Its COLUMNNAME picks the branch: the raw log column gets a fixed event-details component
 * expression, while HOSTNAME and columns that AnalysisFieldDropdownUtil flags get an expression
 * that the utility builds.
 */
package com.calvodex.itsf.common.util;

import com.calvodex.itsf.common.device.constants.DeviceSummaryConstants;
import com.calvodex.itsf.common.incident.workbench.util.AnalysisFieldDropdownUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceUtil {

	private static final Logger LOGGER = Logger.getLogger(ComplianceUtil.class.getName());

	public static void addAdditionalFieldDetails(JSONObject obj) {
		try {
			// COLUMNNAME must be present, because opt returns null for a missing key and toString
			// then throws a NullPointerException, which the JSONException handler does not catch.
			String fieldName = obj.opt("COLUMNNAME").toString();
			if(fieldName.equalsIgnoreCase("RAWLOG_NS") ) {
				obj.put("CUSTOMEXPRESSION","{\"COMPONENT\":{\"NAME\":\"its-devicemanagement/its-cloudsources/reports/eventdetails-cell\"}}");//No I18n
				obj.put("ISHTML", 3);
			}
			else if(AnalysisFieldDropdownUtil.isFieldDropdownNeeded(fieldName) || fieldName.equalsIgnoreCase("HOSTNAME")){
				JSONArray addDropdown = null;
				// Only HOSTNAME gets the device summary entry as an extra dropdown item; other
				// columns pass null.
				if(fieldName.equalsIgnoreCase("HOSTNAME")) {
					addDropdown = new JSONArray();
					addDropdown.put(DeviceSummaryConstants.getDeviceSummaryDropdownContent());
				}
				JSONObject customExpression = AnalysisFieldDropdownUtil.getCustomExpression(AnalysisFieldDropdownUtil.getComponentData(fieldName, "ComplianceTableData_" + obj.get("COLUMNNAME"), true , ".fw-body-pane", null, addDropdown , true), false);//No I18N
				// A null expression leaves the column unchanged, ISHTML included.
				if(customExpression != null) {
					obj.put("CUSTOMEXPRESSION", customExpression.toString());
					obj.put("ISHTML", 3);
				}
			}
		} catch (JSONException ex) {
			LOGGER.log(Level.SEVERE, "Exception while adding additional field details : ", ex);
		}
	}
}
