package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

/**
 * The history of the scheduled compliance analyses (ComplianceAnalyzerSchedulerHistory).
 */
public class ComplianceSchedulerUtil {

    private ComplianceSchedulerUtil() {
    }

    /** Records one run of the schedule for the policy (by id, or by its unique name). */
    public static void updateScheduleStatus(Long policyId, String policyUniqueName, Long scheduleId, String status, long startTime, long endTime) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().constructDataObject();
        Row row = new Row("ComplianceAnalyzerSchedulerHistory");
        row.set("SCHEDULE_ID", scheduleId);
        row.set("POLICY_ID", policyId);
        row.set("POLICY_UNIQUE_NAME", policyUniqueName);
        row.set("STATUS", status);
        row.set("START_TIME", startTime);
        row.set("END_TIME", endTime);
        dataObject.addRow(row);
        DBHandler.getPersistenceObject().add(dataObject);
    }
}
