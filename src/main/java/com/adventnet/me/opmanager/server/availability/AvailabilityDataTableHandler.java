package com.adventnet.me.opmanager.server.availability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tables availability data of a time range lies in: the summary table itself
 * (ElementAvailabilityHourly or ElementAvailabilityDaily), which keeps every range.
 */
public class AvailabilityDataTableHandler {

    private static final AvailabilityDataTableHandler INSTANCE = new AvailabilityDataTableHandler();

    public static AvailabilityDataTableHandler getInstance() {
        return INSTANCE;
    }

    public List getTableListForTimeFrame(long startTime, long endTime, String tableName) {
        return new ArrayList<String>(Collections.singletonList(tableName));
    }
}
