package com.adventnet.me.opmanager.server.availability;

import java.util.List;

/**
 * The time range of a report (milliseconds), its hours of the day when restricted to a window,
 * and the data tables it is read from.
 */
public class TimeObject {

    public long startTime;
    public long endTime;
    public boolean timeWindow = false;
    public int startHour = 0;
    public int endHour = 24;
    public String tableName;
    public List tablesList;
}
