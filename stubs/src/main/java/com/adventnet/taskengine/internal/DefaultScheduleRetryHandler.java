/* Stand-in for the task engine's retry handler named in Scheduled_Task.RETRY_HANDLER: when to run a failed task again, from its ScheduledTask_Retry row. */
package com.adventnet.taskengine.internal;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.ScheduleUtil;

public class DefaultScheduleRetryHandler {

    /**
     * Time of retry number attempt (1 for the first), RETRY_TIME_PERIOD units of
     * RETRY_UNIT_OF_TIME after the failure, multiplied by RETRY_FACTOR for each earlier retry;
     * -1 once RETRY_COUNT retries are used up.
     */
    public long getRetryTime(Row retryRow, int attempt, long failedAt) {
        if (attempt > ScheduleUtil.toLong(retryRow.get("RETRY_COUNT"), 0L)) {
            return -1L;
        }
        long delay = ScheduleUtil.toLong(retryRow.get("RETRY_TIME_PERIOD"), 1L)
                * ScheduleUtil.unitMillis((String) retryRow.get("RETRY_UNIT_OF_TIME"), 1000L);
        long factor = ScheduleUtil.toLong(retryRow.get("RETRY_FACTOR"), 1L);
        for (int i = 1; i < attempt; i++) {
            delay *= factor;
        }
        return failedAt + delay;
    }
}
