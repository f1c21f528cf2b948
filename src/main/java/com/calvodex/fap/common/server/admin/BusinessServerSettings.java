/*
 * Keeps business-hour settings in a static cache, filled from the DspSystemParams and
 * DspBusinessDays tables, and answers whether the current moment falls in business hours. The
 * static block fills the cache when the class loads. getBusinessHourSettings reads the database
 * only while the cache is empty, so later reads come from memory. saveBusinessHourSettings writes
 * new values to the table, overwrites the cache entries, updates the per-day checkbox maps in
 * place and then publishes a BUSINESS_HOUR_SETTINGS message. isBusinessHour compares today's
 * weekday number and the current hour against the cached days and hour range.
 */
package com.calvodex.fap.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.pubsub.PublishMessageType;
import com.calvodex.dsp.framework.component.pubsub.Publisher;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessServerSettings {

    /**
     * FromTime and ToTime each hold a map with an int under OBJECT_NAME. Days holds a
     * comma-separated string of day IDs, selected holds a Boolean, and optionDays holds mapList.
     */
    public static HashMap<Object, Object> businessAlertValues = new HashMap<Object, Object>();
    public static LinkedHashMap<Long, String> days = new LinkedHashMap<Long, String>();

    public static HashMap numberString = new HashMap();

    /**
     * Holds one map per DspBusinessDays row, with the keys OBJECT_ID, CHECKBOX_VALUE and
     * OBJECT_NAME, in the order the rows were loaded.
     */
    public static List<HashMap> mapList = new ArrayList();

    static {
        getBusinessHourSettings();
    }

    /**
     * Returns false after printing any exception, but writes made before the failure stay in the
     * database.
     */
    public static boolean saveBusinessHourSettings(JSONObject businessConfig) {
        boolean b = true;
        try {
            HashMap<String, String> columnMap = new HashMap<String, String>();

            JSONObject startTime = businessConfig.getJSONObject("FromTime");
            int fromTime = startTime.getInt("OBJECT_NAME");

            JSONObject endTime = businessConfig.getJSONObject("ToTime");
            int toTime = endTime.getInt("OBJECT_NAME");

            String businessDays = "";

            boolean selected = businessConfig.getBoolean("selected");

            // The enable-flag row is inserted with the incoming value only when it does not exist
            // yet. Otherwise the branches below update it.
            Criteria c = new Criteria(new Column("DspSystemParams", "PARAM_NAME"), "Is_BusinessHour_Enable", 0);
            DataObject d = CommonUtil.getPersistence().get("DspSystemParams", c);

            if (d.isEmpty()) {
                DataObject dataObject = (DataObject) CommonUtil.getPersistence().constructDataObject();

                Row row = new Row("DspSystemParams");

                row.set("PARAM_NAME", "Is_BusinessHour_Enable");

                row.set("PARAM_VALUE", selected);

                dataObject.addRow(row);

                CommonUtil.getPersistence().add(dataObject);
            }

            if (selected) {

                JSONArray values = businessConfig.getJSONArray("optionDays");

                // A comma follows each checked day unless it is the last entry. For example,
                // checking IDs 2 and 6 out of 7 entries builds "2,6,", and the trim below turns
                // that into "2,6".
                for (int index = 0; index < values.length(); index++) {
                    JSONObject data = values.getJSONObject(index);
                    if (data.getBoolean("CHECKBOX_VALUE")) {
                        businessDays = businessDays + data.get("OBJECT_ID").toString();
                        if (index != values.length() - 1) {
                            businessDays += ",";
                        }
                    }
                    // The incoming days are matched to mapList by position, so optionDays must
                    // list the days in the same order the loader read them.
                    mapList.get(index).put("CHECKBOX_VALUE", data.getBoolean("CHECKBOX_VALUE"));

                }

                if ((businessDays.length() > 0) && (businessDays.charAt(businessDays.length() - 1) == ',')) {
                    businessDays = businessDays.substring(0, businessDays.length() - 1);
                }

                // An end hour of 0 is stored as 24, so a range from 9 to 0 covers 9:00 up to
                // midnight under the hour < toTime check in isBusinessHour.
                if (toTime == 0) {
                    toTime = 24;
                }

                columnMap.put("FromTime", Integer.toString(fromTime));
                columnMap.put("ToTime", Integer.toString(toTime));
                columnMap.put("Days", businessDays);
                columnMap.put("Is_BusinessHour_Enable", "true");

                Criteria criteria = new Criteria(Column.getColumn("DspSystemParams", "PARAM_NAME"), new String[]{"FromTime", "ToTime", "Days", "Is_BusinessHour_Enable"}, 8);


                // Only rows that already exist for these four names are loaded and overwritten
                // with the values from columnMap. A name with no row gets no new row.
                DataObject dataObject = CommonUtil.getPersistence().get("DspSystemParams", criteria);

                Iterator<Row> iterator = dataObject.getRows("DspSystemParams");

                while (iterator.hasNext()) {

                    Row row = iterator.next();

                    row.set("PARAM_VALUE", columnMap.get(row.get("PARAM_NAME")));

                    dataObject.updateRow(row);

                }

                CommonUtil.getPersistence().update(dataObject);


            } else {

                // When the feature is turned off, only the flag row changes to "false" and the
                // stored times and days stay as they are. The cache below still takes the incoming
                // times and an empty day string.
                UpdateQuery u = new UpdateQueryImpl("DspSystemParams");

                Criteria c2 = new Criteria(new Column("DspSystemParams", "PARAM_NAME"), "Is_BusinessHour_Enable", 0);


                u.setCriteria(c2);
                u.setUpdateColumn("PARAM_NAME", "Is_BusinessHour_Enable");
                u.setUpdateColumn("PARAM_VALUE", "false");

                CommonUtil.getPersistence().update(u);

            }

            // The cache entries are replaced in the same shape the loader builds. optionDays needs
            // no new entry because mapList was updated in place above.
            HashMap fTime = new HashMap();
            HashMap tTime = new HashMap();
            fTime.put("OBJECT_NAME", fromTime);
            tTime.put("OBJECT_NAME", toTime);
            businessAlertValues.put("FromTime", fTime);
            businessAlertValues.put("ToTime", tTime);
            businessAlertValues.put("Days", businessDays);
            businessAlertValues.put("selected", selected);

            // The message is sent only after the database and the cache are updated, and it
            // carries an empty Object as its payload.
            Publisher.getInstance().publish(PublishMessageType.BUSINESS_HOUR_SETTINGS, new Object());

        } catch (Exception ex) {
            ex.printStackTrace();
            b = false;
        }

        return b;
    }

    /**
     * Reloads from the database only when the cache is empty, then returns the cached selected
     * flag.
     */
    public static Boolean isBusinessHourEnabled() {
        if (businessAlertValues.isEmpty()) {
            getBusinessHourSettings();
        }
        return (Boolean) businessAlertValues.get("selected");
    }

    public static Boolean isBusinessHour() {
        Boolean businessHour = false;

        if (!isBusinessHourEnabled()) {
            return businessHour;
        }

        String[] businessDays = ((String) businessAlertValues.get("Days")).split(",");

        Calendar calendar = Calendar.getInstance();

        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday in the default time zone,
        // so the stored day IDs are compared as those numbers in text form.
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK));

        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        if (Arrays.asList(businessDays).contains(day)) {
            int fromTime = (int) (((HashMap) (businessAlertValues.get("FromTime"))).get("OBJECT_NAME"));
            int toTime = (int) (((HashMap) (businessAlertValues.get("ToTime"))).get("OBJECT_NAME"));
            // The range includes the start hour but not the end hour. For example, with Days
            // "2,3,4,5,6" and hours 9 to 18, a Monday (day "2") at 17:30 gives true and at 18:00
            // gives false.
            if (hour >= fromTime && hour < toTime) {
                businessHour = true;
            }
        }

        return businessHour;
    }

    /**
     * Loads the cache only when it is empty and returns the shared map itself.
     */
    public static HashMap<Object, Object> getBusinessHourSettings() {
        try {
            if (businessAlertValues.isEmpty()) {

                HashMap fromTime = new HashMap();
                HashMap toTime = new HashMap();

                Criteria criteria = new Criteria(Column.getColumn("DspSystemParams", "PARAM_NAME"), new String[]{"FromTime", "ToTime", "Days"}, 8);
                Criteria criteria2 = criteria.and(new Criteria(Column.getColumn("DspSystemParams", "PARAM_VALUE"), "-", 1));

                DataObject dataObject = CommonUtil.getPersistence().get("DspSystemParams", criteria2);

                Iterator<Row> iterator = dataObject.getRows("DspSystemParams");

                while (iterator.hasNext()) {

                    Row row = iterator.next();

                    businessAlertValues.put(row.get("PARAM_NAME"), row.get("PARAM_VALUE"));

                }

                // Only the exact string "true" enables the feature, while a missing parameter or
                // any other text stores false.
                String isBusinessHourEnabled = FAPPersUtil.getSyMParameter("Is_BusinessHour_Enable");

                if (isBusinessHourEnabled == null) {
                    businessAlertValues.put("selected", false);
                } else {
                    if (isBusinessHourEnabled.equals("true")) {
                        businessAlertValues.put("selected", true);
                    } else {
                        businessAlertValues.put("selected", false);
                    }
                }

                // A day counts as checked when its OBJECT_ID, written as a decimal string, appears
                // among the stored Days entries.
                String[] selectedDays = ((String) businessAlertValues.get("Days")).split(",");

                List<String> list = Arrays.asList(selectedDays);

                Criteria c = null;

                // A null criteria reads every row of DspBusinessDays.
                DataObject dataObj = CommonUtil.getPersistence().get("DspBusinessDays", c);

                Iterator<Row> iter = dataObj.getRows("DspBusinessDays");

                while (iter.hasNext()) {

                    Row dayrow = iter.next();

                    Long object_id = (Long) dayrow.get("OBJECT_ID");

                    boolean status;

                    if (list.contains(Long.toString(object_id))) {

                        status = true;
                    } else {

                        status = false;
                    }

                    HashMap<String, Object> dayMap = new HashMap<String, Object>();

                    dayMap.put("OBJECT_ID", object_id);
                    dayMap.put("CHECKBOX_VALUE", status);
                    dayMap.put("OBJECT_NAME", (String) dayrow.get("DISPLAY_NAME"));

                    mapList.add(dayMap);

                }

                // The stored strings are parsed into ints and wrapped in maps under OBJECT_NAME,
                // the same shape that saveBusinessHourSettings writes.
                fromTime.put("OBJECT_NAME", Integer.parseInt((String) businessAlertValues.get("FromTime")));
                businessAlertValues.put("FromTime", fromTime);
                toTime.put("OBJECT_NAME", Integer.parseInt((String) businessAlertValues.get("ToTime")));
                businessAlertValues.put("ToTime", toTime);
                businessAlertValues.put("optionDays", mapList);
            }
        } catch (Exception ex) {
            // After a failure the cache may be only partly filled. Once it is non-empty, later
            // calls return it without reading the database again.
            ex.printStackTrace();
        }

        return businessAlertValues;
    }

    /**
     * Rejoins the cached day IDs inside parentheses, so Days "2,3,4" gives "(2,3,4)".
     */
    public static String getQueryDays() {
        String s = "(";
        try {
            if (!businessAlertValues.isEmpty()) {
                String[] dayOfWeek = ((String) businessAlertValues.get("Days")).split(",");
                for (int i = 0; i < dayOfWeek.length; i++) {
                    String currentDay = dayOfWeek[i];
                    s += currentDay;
                    if (i != dayOfWeek.length - 1) {
                        s += ",";
                    }
                }
                s += ")";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return s;
    }

    /**
     * Each cached day ID is lowercased, looked up in the days map, and whatever that lookup
     * returns is added to the array in order.
     */
    public static JSONArray getQueryDaysAsArray() {
        JSONArray daysArray = new JSONArray();
        try {
            if (!businessAlertValues.isEmpty()) {
                String[] dayOfWeek = ((String) businessAlertValues.get("Days")).split(",");
                for (int i = 0; i < dayOfWeek.length; i++) {
                    String currentDay = dayOfWeek[i].toLowerCase();
                    daysArray.put(days.get(currentDay));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return daysArray;
    }
}
