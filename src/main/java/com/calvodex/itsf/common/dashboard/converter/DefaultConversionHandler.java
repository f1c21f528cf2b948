/*
 * Base conversion handler and factory for subclasses named by class. getInstance(String) returns a
 * shared default instance when the name is null. Otherwise it creates one instance per class name
 * by reflection and keeps it in a static map. convert handles only CONVERT, shortening COUNT in
 * DATA_JSON to a K or M form.
 */
package com.calvodex.itsf.common.dashboard.converter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.callback.CallBackArguments;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultConversionHandler
{
 public static final String Y_AXIS_TOOLTIP = "Y_AXIS_TOOLTIP";
 public static final String CONVERT = "CONVERT";
 public static final String OPERATION = "OPERATION";
 public static final String COUNT = "COUNT";

 public static DefaultConversionHandler instance = null;

 /**
  * A plain HashMap, so lookups and inserts rely on the synchronized getInstance(String).
  */
 public static HashMap<String, DefaultConversionHandler> formatterClassInstanceMap = new HashMap<String, DefaultConversionHandler>();

 /**
  * Lazy creation without its own lock; it is called only from the synchronized overload.
  */
 private static DefaultConversionHandler getInstance()
 {
 	if(instance == null)
 	{
 		instance = new DefaultConversionHandler();
 	}
    return instance;
 }
 
 public static synchronized DefaultConversionHandler getInstance(String formatterClass) throws ClassNotFoundException, IllegalAccessException, InstantiationException
 {
 	if(formatterClass == null)
 	{
 		return getInstance();
 	}
 	if(!formatterClassInstanceMap.containsKey(formatterClass))	
 	{
 		// The named class needs an accessible no-argument constructor and must extend this class,
 		// or the cast fails.
 		formatterClassInstanceMap.put(formatterClass, (DefaultConversionHandler)Class.forName(formatterClass).newInstance());
 	}
 	return formatterClassInstanceMap.get(formatterClass);	
 }

 /***
  * this is the conversion method, which will be overridden by sub class
  * @param ca
  * @throws JSONException
  * @throws BaseStatusCode 
  */
 public void convert(CallBackArguments ca) throws JSONException, BaseStatusCode 
 {
		String operation = (String) ca.get(OPERATION);
		String str = null;
		// COUNT must hold a Long; an absent key counts as 0.
		long count = (long) (ca.containsKey(COUNT) ? ca.get(COUNT) : 0L);

		if (operation != null) 
		{
			switch (operation) 
			{
			case CONVERT:

				// Uses integer division, so the result is truncated: 150000 gives 150K, 199999
				// gives 199K, 250000000 gives 250M, and 100000 stays 100000.
				str = (count > 100000)? ((count > 100000000) ? count / 1000000 + "M" : count / 1000 + "K") : String.valueOf(count);
				((JSONObject) ca.get("DATA_JSON")).put(COUNT, str);

				break;

			default:
				// Any operation other than CONVERT throws status code 7427, while a null operation
				// does nothing.
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
		}
 }
	
}
