package com.adventnet.me.opmanager.server.dataarchiver;

/**
 * How long performance data is kept at each detail (1 raw, 2 hourly, 3 daily) before it is
 * summarised into the next: 1 day, 30 days, 365 days.
 */
public class DataMgmtHandler {

    private static final DataMgmtHandler INSTANCE = new DataMgmtHandler();
    private static final long DAY = 24L * 60 * 60 * 1000;

    public static DataMgmtHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The keeping time, in milliseconds, of the detail.
     */
    public long getCleanupInterval(int detail) {
        switch (detail) {
            case 1:
                return DAY;
            case 2:
                return 30 * DAY;
            default:
                return 365 * DAY;
        }
    }
}
