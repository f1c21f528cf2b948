package com.calvodex.opmanager.server.advancedreports;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Display conversions of custom function columns: TIMESTAMP turns milliseconds into a date and
 * time, READABLETIMEFORMAT turns seconds into days, hours, minutes and seconds. Other functions,
 * and values that are not numbers, are shown as they are.
 */
public class AdvancedReportsCustomFunctions {

    public static Object customFunctions(String functionName, Object value) {
        if (value == null || !value.toString().trim().matches("-?\\d+")) {
            return value;
        }
        long number = Long.parseLong(value.toString().trim());
        if ("TIMESTAMP".equals(functionName)) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(number));
        }
        if ("READABLETIMEFORMAT".equals(functionName)) {
            return AdvReportsMonitorsDataUtil.convertSecondsToReadableFormat(number);
        }
        return value;
    }
}
