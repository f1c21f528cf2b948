/*
 * Declares a single fetch operation taking a table name and an interval in seconds.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.adapter;

public interface AS400Adapter {
    void fetchTask(String tableName,long secondsInterval);
}
