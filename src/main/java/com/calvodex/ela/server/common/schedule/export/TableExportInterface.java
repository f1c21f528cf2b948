package com.calvodex.ela.server.common.schedule.export;

/**
 * Hooks of a scheduled table export: before it runs, the name of its report, and after it ran.
 */
public interface TableExportInterface {

    void preExecution();

    String getReportName(Long exportID);

    void postExecution(Boolean status);
}
