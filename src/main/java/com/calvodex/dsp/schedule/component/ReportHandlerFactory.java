/*
 * Hands out one lazily created ReportHandler per module name, "fileAudit" or "fileAnalysis", and
 * throws for any other name. Each instance sits in a volatile static field guarded by
 * double-checked locking on the handler's class. Repeated calls therefore return the same shared
 * handler. CategoryHandler subclasses obtain their report handler through this factory.
 */
package com.calvodex.dsp.schedule.component;

import com.calvodex.dsp.fileanalysis.objects.schedulereports.FileAnalysisScheduleReportHandler;
import com.calvodex.dsp.schedule.functions.FileAuditScheduleReportHandler;
import com.calvodex.dsp.schedule.functions.ReportHandler;

public class ReportHandlerFactory {

    private static volatile ReportHandler fileAuditInstance;
    private static volatile ReportHandler fileAnalysisInstance;

    public static ReportHandler getInstance(String module) throws Exception{

        // The match is exact and case-sensitive, and a null module throws NullPointerException
        // here.
        if (module.equals("fileAudit"))
            return getFileAuditInstance();
        else if(module.equals("fileAnalysis"))
            return getFileAnalysisInstance();
        else
            throw new Exception("Invalid module");
    }

    private static ReportHandler getFileAnalysisInstance() throws Exception{
        if (fileAnalysisInstance == null) {
            // Each module has its own lock (its handler class), so creating one module's handler
            // does not wait on the other's.
            synchronized (FileAnalysisScheduleReportHandler.class) {
                // Re-checking inside the lock keeps a waiting thread from building a second
                // instance.
                if (fileAnalysisInstance == null) {
                    fileAnalysisInstance = new FileAnalysisScheduleReportHandler();
                }
            }
        }
        return fileAnalysisInstance;
    }

    private static ReportHandler getFileAuditInstance() throws Exception{
        if (fileAuditInstance == null) {
            synchronized (FileAuditScheduleReportHandler.class) {
                if (fileAuditInstance == null) {
                    fileAuditInstance = new FileAuditScheduleReportHandler();
                }
            }
        }
        return fileAuditInstance;
    }

}
