/*
 * Names the time windows a historic log collection can reach back over and turns each one into the
 * timestamp the scan starts from. Callers look up a constant by its enum name with getType and
 * list the selectable windows for a client with getAvailableTypes. They then call
 * getInitialLastMessageTime on the chosen constant with a period count to get that start time in
 * epoch milliseconds.
 */
package com.calvodex.ela.server.logcollection.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum HistoricCollectionType {
    /**
     * The string is the key that getAvailableTypes sends out; ALL and CURRENT carry their own
     * names but are never listed there.
     */
    ALL("ALL"),HOURS("ember_hours"),DAYS("ember_days"),WEEKS("ember_weeks"),MONTHS("ember_months"),CURRENT("CURRENT");
    private String type = null;
    private static final Long FIRST_TIME = 1000l;   // scan until the timestamp lesser than second defined in Long variable
    private static final long DEFAULT_SCANDELAYTIME = 10*60*1000l; // 10 Min

    private HistoricCollectionType(String type){
        this.type = type;
    }

    /**
     * Matching is on the constant name, so "HOURS" resolves but "ember_hours" throws
     * IllegalArgumentException, as do null and any unknown value.
     */
    public static HistoricCollectionType getType(String type){
        for(HistoricCollectionType historicCollectionType : HistoricCollectionType.class.getEnumConstants()){
            if(historicCollectionType.name().equals(type)){
                return historicCollectionType;
            }
        }
        throw new IllegalArgumentException("Invalid Type");
    }

    /**
     * The array is filled once on the first call and the same shared instance is returned after
     * that, so changes a caller makes to it show up in later calls.
     */
    private static JSONArray jsonArray = new JSONArray();
    public static JSONArray getAvailableTypes() throws JSONException{
        if(jsonArray.length() == 0){
            for(HistoricCollectionType historicCollectionType : HistoricCollectionType.class.getEnumConstants()){
                if(historicCollectionType == ALL|| historicCollectionType == CURRENT)
                    continue;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("title", historicCollectionType.toString());
                jsonObject.put("key", historicCollectionType.type);
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray;
    }

    /**
     * HOURS, DAYS, WEEKS and MONTHS step back timePeriodInput units from now, so HOURS with 3 at
     * 12:00 gives 09:00. ALL returns 1000 ms after the epoch, and CURRENT falls to the default of
     * now minus ten minutes. A null input for the calendar cases fails on unboxing, is caught and
     * printed, and yields null.
     */
    public Long getInitialLastMessageTime(Integer timePeriodInput) {
        try {
            Calendar cl = new GregorianCalendar();
            switch (this) {
                case HOURS:
                    cl.setTimeInMillis(System.currentTimeMillis());
                    cl.add(Calendar.HOUR, -timePeriodInput);
                    return cl.getTimeInMillis();
                case DAYS:
                    cl.setTimeInMillis(System.currentTimeMillis());
                    cl.add(Calendar.DATE, -timePeriodInput);
                    return cl.getTimeInMillis();
                case WEEKS:
                    cl.setTimeInMillis(System.currentTimeMillis());
                    cl.add(Calendar.WEEK_OF_YEAR, -timePeriodInput);
                    return cl.getTimeInMillis();
                case MONTHS:
                    cl.setTimeInMillis(System.currentTimeMillis());
                    cl.add(Calendar.MONTH, -timePeriodInput);
                    return cl.getTimeInMillis();
                case ALL:
                    return FIRST_TIME;
                default:
                    return System.currentTimeMillis() - DEFAULT_SCANDELAYTIME;
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

}
