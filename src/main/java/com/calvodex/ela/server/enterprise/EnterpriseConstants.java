package com.calvodex.ela.server.enterprise;

import java.util.concurrent.TimeUnit;

@Deprecated
public class EnterpriseConstants {

    public static final int INCREMENT_COUNT = 999999999;
    public static final String ADMIN_SERVER = "AS";
    public static final String DISTRIBUTED_SERVER = "DS";
    /**
     * Both values are in seconds, per TIMEUNIT: the schedule runs every 300 s (5 min) after a 120
     * s (2 min) start delay.
     */
    public static final int SCHEDULE_TIMEINTERVAL = 300; // 5 Mins
    public static final long INITIAL_DELAY = 2 * 60;    // 2 Mins
    public static final TimeUnit TIMEUNIT = TimeUnit.SECONDS;
    /**
     * The data collection, patch and copy-failure states share one numbering from 0 to 7.
     */
    public static final int DATACOLLECTION_FAILED = 0;
    public static final int DATACOLLECTION_SUCCESS = 1;
    public static final int DATACOLLECTION_STOPPED = 2;
    public static final int DATACOLLECTION_PROGRESS = 3;
    public static final int DATACOLLECTION_BUILDMISMATCH = 4;
    public static final int PATCH_IN_PROGRESS = 5;
    public static final int MS_PPM_COPY_FAILED = 6;
    public static final int MS_LICENSE_COPY_FAILED = 7;
    /**
     * Collector states reuse 0 and 1 as a separate code set.
     */
    public static final int COLLECTOR_DOWN = 0;
    public static final int COLLECTOR_UP = 1;
    /**
     * In seconds.
     */
    public static final int CONNECTION_TIMEOUT = 180; // 3 Mins
    public static final int PPM_TRANSFER_RETRY_MAX = 3; // maxnumber of time retry is to be attempted if failed to take transfer PPMs from Admin server to Managed server
    public static final int LICENSE_TRANSFER_RETRY_MAX = 3; // maxnumber of time retry is to be attempted if failed to take transfer license from Admin server to Managed server
}
