/*
 * Builds {"WORKING_HOURS":{"BUSINESS_HOURS":...,"NON_BUSINESS_HOURS":...}} from the department
 * work and non-work hour lists, each formatted as a range string by LaUtil.getRanges. The
 * request-facing overload ignores its JSON argument, sets this as the response and always returns
 * 0.
 */
package com.calvodex.ela.server.settings.client;

import com.adventnet.la.LaUtil;
import com.adventnet.la.util.DepartmentUtil;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkingHourManager {

		public static int getWorkingHourDetails(JSONObject reqJsonObject, ResponseBuilder responseBuilder) throws JSONException{
			
			JSONObject result=getWorkingHourDetails();
			responseBuilder.setResponse(result);
			
			return 0;
		}
		
	    public static JSONObject getWorkingHourDetails() throws JSONException
	    {
			JSONObject hour = new JSONObject();
	        String workingHours=null;

	        String nonWorkingHours=null;

            workingHours=LaUtil.getRanges(DepartmentUtil.getWorkHourList());
            nonWorkingHours=LaUtil.getRanges(DepartmentUtil.getNonWorkHourList());

			hour.put("BUSINESS_HOURS", workingHours);
			hour.put("NON_BUSINESS_HOURS", nonWorkingHours);
			JSONObject result = new JSONObject();
			result.put("WORKING_HOURS", hour);

	        return result;
	    }

}
