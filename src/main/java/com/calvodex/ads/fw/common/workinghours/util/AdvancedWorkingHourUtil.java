package com.calvodex.ads.fw.common.workinghours.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.workinghours.AdvancedWorkingHour;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product's working hours (one ADSWorkingHours row: WORKING_DAYS and WORKING_HOURS as JSON
 * text, IS_OPTIMISATION_NEEDED). Without a row, Monday to Friday 09:00 to 18:00.
 */
public class AdvancedWorkingHourUtil {

    private static final Logger LOGGER = Logger.getLogger(AdvancedWorkingHourUtil.class.getName());
    private static final String TABLE = "ADSWorkingHours";
    private static final String DEFAULT_DAYS = "[2,3,4,5,6]";
    private static final String DEFAULT_HOURS = "[{\"START_TIME\":\"09:00\",\"END_TIME\":\"18:00\"}]";

    /** How a notification filters on time: at any time, in, outside or in custom working hours. */
    public enum DATE_FILTER_TYPE {
        ALL_HOURS, WORKING_HOURS, NON_WORKING_HOURS, CUSTOM_HOURS
    }

    private AdvancedWorkingHourUtil() {
    }

    private static Row getSettingsRow() {
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, (Criteria) null);
            return dataObject.isEmpty() ? null : dataObject.getFirstRow(TABLE);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the working hours", e);
            return null;
        }
    }

    /** Whether overlapping working-hour intervals are merged when working hours are built. */
    public static boolean getIsOptimisationNeeded() {
        Row row = getSettingsRow();
        return row == null || row.get("IS_OPTIMISATION_NEEDED") == null || Boolean.TRUE.equals(row.get("IS_OPTIMISATION_NEEDED"));
    }

    /** The product's working hours. */
    public static AdvancedWorkingHour getWorkingHour() {
        Row row = getSettingsRow();
        String days = row == null || row.get("WORKING_DAYS") == null ? DEFAULT_DAYS : (String) row.get("WORKING_DAYS");
        String hours = row == null || row.get("WORKING_HOURS") == null ? DEFAULT_HOURS : (String) row.get("WORKING_HOURS");
        return new AdvancedWorkingHour.AdvancedWorkingHourBuilder().setWorkingDays(new JSONArray(days)).setWorkingHours(new JSONArray(hours))
                .setIsOptimisationNeeded(getIsOptimisationNeeded()).build();
    }

    /** WORKING_DAYS and WORKING_HOURS of the product, with the filter types by ordinal. */
    public static JSONObject getAllWorkingHours() {
        AdvancedWorkingHour workingHour = getWorkingHour();
        JSONObject all = new JSONObject();
        all.put("WORKING_DAYS", workingHour.getWorkingDays());
        all.put("WORKING_HOURS", workingHour.getWorkingHours());
        JSONObject filterTypes = new JSONObject();
        for (DATE_FILTER_TYPE type : DATE_FILTER_TYPE.values()) {
            filterTypes.put(type.name(), type.ordinal());
        }
        all.put("FILTER_TYPES", filterTypes);
        return all;
    }
}
