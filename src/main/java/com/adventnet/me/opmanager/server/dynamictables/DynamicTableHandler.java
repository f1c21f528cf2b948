package com.adventnet.me.opmanager.server.dynamictables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tables performance data of a time range lies in. All performance data is kept in the one
 * table STATSDATA.
 */
public class DynamicTableHandler {

    private static final DynamicTableHandler INSTANCE = new DynamicTableHandler();

    public static DynamicTableHandler getInstance() {
        return INSTANCE;
    }

    public List getTables(long startTime, long endTime, boolean timeWindow) {
        return new ArrayList<String>(Collections.singletonList("STATSDATA"));
    }
}
