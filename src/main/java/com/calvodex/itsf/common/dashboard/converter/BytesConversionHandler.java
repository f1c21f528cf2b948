/*
 * Formats byte counts for dashboard data. CONVERT replaces COUNT in DATA_JSON with the text from
 * DashboardUtils.bytesConverter. Y_AXIS_TOOLTIP adds a converted field to each point of the first
 * series and sets a tooltip format that reads it.
 */
package com.calvodex.itsf.common.dashboard.converter;

import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.dashboard.utils.DashboardUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BytesConversionHandler extends DefaultConversionHandler
{
	/***
	 * convert method is implemented from DefaultConversionHandler
	 * @param ca
	 * @throws JSONException
	 */
	@Override
	public  void convert(CallBackArguments ca) throws JSONException
	{
		String operation = (String) ca.get(OPERATION);
		String str = null;
		// COUNT must hold a Long for this cast; when the key is absent the count is 0.
		long bytes = (long) (ca.containsKey(COUNT) ? ca.get(COUNT) : 0L);

		// A null operation leaves DATA_JSON untouched.
		if (operation != null) 
		{
			switch (operation) 
			{
			case CONVERT:
				str = DashboardUtils.bytesConverter(bytes);
				((JSONObject) ca.get("DATA_JSON")).put(COUNT, str);
				break;

			case Y_AXIS_TOOLTIP:

				JSONObject jsonObject =  (JSONObject) ca.get("DATA_JSON");

				JSONArray series = (JSONArray) jsonObject.getJSONArray("series");
				// Only the first series is converted, and every point in it needs a numeric y.
				JSONArray data = series.getJSONObject(0).getJSONArray("data");

				for (int i = 0; i < data.length(); i++) 
				{
					long y = data.getJSONObject(i).getLong("y");
					data.getJSONObject(i).put("converted", DashboardUtils.bytesConverter(y));
				}

				// The point.converted placeholder refers to the field added to each point in the
				// loop above.
				str = "Bytes : {point.converted}";

				jsonObject.put("tooltip", new JSONObject().put("pointFormat", str));
				break;
			default:
				// Unknown operations throw IllegalArgumentException here, whereas the parent
				// throws status code 7427.
				throw new IllegalArgumentException("Operation not defined");
			}
		}
	}
}
