package com.calvodex.ela.server.search.util;

import java.util.Arrays;

/**
 * Time-of-day and day-of-week limits of a search or scheduled export.
 * <p>
 * The work time range is the text the working-hour query understands (for example "9-18", as
 * produced by ELAReportsUtil.getTimeFilterString); the day range lists the week days to keep.
 * Either may be null, meaning no limit.
 */
public class SearchQueryFilters {

    private String workTimeRange;
    private String[] workDayRange;

    public String getWorkTimeRange() {
        return workTimeRange;
    }

    public void setWorkTimeRange(String workTimeRange) {
        this.workTimeRange = workTimeRange == null || workTimeRange.trim().isEmpty() ? null : workTimeRange;
    }

    public String[] getWorkDayRange() {
        return workDayRange == null ? null : workDayRange.clone();
    }

    public void setWorkDayRange(String[] workDayRange) {
        this.workDayRange = workDayRange == null || workDayRange.length == 0 ? null : workDayRange.clone();
    }

    @Override
    public String toString() {
        return "SearchQueryFilters{workTimeRange=" + workTimeRange + ", workDayRange=" + Arrays.toString(workDayRange) + "}";
    }
}
