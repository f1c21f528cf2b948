/*
 * Tracks how many alert mails a time window still allows. setValues starts a new window only when
 * none has been set up or the current one has ended: it loads the allowance from count and the
 * window length from the period JSON. updateCtr uses up one unit per call and reports whether that
 * unit was still covered.
 */
package com.calvodex.dsp.fileaudit.objects.alert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertMailThresholdObject{
    long ctr = 0L,startTime=0L,endTime=0L;

    public void setValues(Long count,Object period) throws JSONException {
        // On a new object endTime is 0, so the first call always reloads.
        if(System.currentTimeMillis() >= endTime ){
            startTime = 0L;
        }
        if(startTime == 0L){
            // The brackets let period parse as a one-element array, whose first element is read as
            // an object.
            String jsonString = '['+period.toString()+']';
            JSONArray valueJSON = new JSONArray(jsonString);
            JSONObject temp = valueJSON.getJSONObject(0);
            if(temp != null && temp.has("INPUT") && temp.has("DROPDOWNVALUE")) {
                Long input = temp.getLong("INPUT");
                JSONObject periodObj = ((JSONObject) (temp.get("DROPDOWNVALUE")));
                Long periodInput = 0L;
                if(periodObj.has("OBJECT_VALUE")){
                    periodInput = periodObj.getLong("OBJECT_VALUE");
                }else if(periodObj.has("VALUE")){
                    periodInput = periodObj.getLong("VALUE");
                }
                ctr = count;
                startTime = System.currentTimeMillis();
                // For example, INPUT 2 and VALUE 3 give 2*3*3,600,000 = 21,600,000 ms, which is
                // six hours. If neither key is present, periodInput stays 0, so the window ends at
                // once and the next call reloads.
                endTime = startTime + (input * periodInput * 60L * 60L * 1000L);
            }
        }
    }

    /**
     * Decrements before testing, so with ctr 2 the first two calls return true and the third
     * returns false.
     */
    public boolean updateCtr(){
        ctr--;
        if(ctr>=0){
            return true;
        }
        return false;
    }

}
