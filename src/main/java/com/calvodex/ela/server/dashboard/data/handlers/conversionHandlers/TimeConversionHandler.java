/*
 * Turns a millisecond duration into localized day, hour and minute parts for a count widget. For
 * the CONVERT operation it keeps the raw count in DATA_JSON.COUNT and adds a CUSTOM_DATA array of
 * value and unit pairs. The unit labels come from ProductBundle, and a non-positive duration shows
 * - instead.
 */
package com.calvodex.ela.server.dashboard.data.handlers.conversionHandlers;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.itsf.common.callback.CallBackArguments;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeConversionHandler extends DefaultConversionHandler {
    @Override
    public void convert( CallBackArguments callBackArguments ) throws JSONException {
        String operation = ( String ) callBackArguments.get( OPERATION );
        long count = callBackArguments.containsKey( COUNT ) ? ( long ) callBackArguments.get( COUNT ) : 0;
        ProductBundle prdBundle = ProductBundle.getInstance();
        // Any other or missing operation is ignored silently, unlike the base class, which rejects
        // unknown ones.
        if(operation!=null && CONVERT.equals(operation)){
            if(count>0){
                ((JSONObject)callBackArguments.get("DATA_JSON")).put("COUNT",count);


                JSONArray customData =  new JSONArray();
                long days = TimeUnit.MILLISECONDS.toDays( count );
                // Hours and minutes are remainders after whole days and whole hours, and seconds
                // are dropped.
                long hours = TimeUnit.MILLISECONDS.toHours( count ) % 24;
                long minutes = TimeUnit.MILLISECONDS.toMinutes( count ) % 60;

                if(days>0) {
                    customData.put(new JSONObject().put("value", days).put("unit", prdBundle.getString("ads.common.text.days")));
                }
                if(hours>0) {
                    customData.put(new JSONObject().put("value", hours).put("unit", prdBundle.getString("ads.common.text.hrs")));
                }
                // Minutes appear only when days or hours is zero: 3720000 ms gives 1 hr and 2
                // mins, while 90060000 ms (1 day, 1 hr, 1 min) gives just 1 day and 1 hr; 30000 ms
                // gives 0 mins.
                if((days == 0) || (hours == 0)){
                    customData.put(new JSONObject().put("value", minutes).put("unit", prdBundle.getString("ads.common.text.mins")));
                }

               ((JSONObject)callBackArguments.get("DATA_JSON")).put("CUSTOM_DATA",customData);

            }else{
              ((JSONObject)callBackArguments.get("DATA_JSON")).put("COUNT","-");
            }
        }
    }
}
