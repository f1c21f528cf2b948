package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.availability.TimeObject;

import java.util.Map;

/**
 * The parameters of a performance or availability report: its time, the order of its ranking
 * (range type 1 for highest first) and further named parameters.
 */
public class ReportParams {

    /**
     * The order of the report's ranking: type 1 ranks the highest values first.
     */
    public static class Range {
        public int type = 0;
    }

    public TimeObject time;
    public Range range;
    public Map parameterMap;
    public boolean isIntf = false;
    public String businessRuleID;

    public void initializeTimeObject() {
        time = new TimeObject();
    }

    public void initializeRange() {
        range = new Range();
    }
}
