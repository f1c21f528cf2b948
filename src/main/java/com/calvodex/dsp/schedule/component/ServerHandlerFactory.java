/*
 * Hands out one lazily created ServerHandler per module name, "fileAudit" or "fileAnalysis", and
 * throws for other names. Each instance is built under double-checked locking on its handler
 * class. It is also registered as an observer with the shared ScheduleHandler, so schedule updates
 * reach it. Registration happens only on the path where the field was seen as null.
 */
package com.calvodex.dsp.schedule.component;

import com.calvodex.dsp.fileanalysis.objects.schedulereports.FileAnalysisScheduleServerHandler;
import com.calvodex.dsp.schedule.functions.FileAuditScheduleServerHandler;
import com.calvodex.dsp.schedule.functions.ScheduleHandler;
import com.calvodex.dsp.schedule.functions.ServerHandler;

public class ServerHandlerFactory {

    private static volatile ServerHandler fileAuditInstance;
    private static volatile ServerHandler fileAnalysisInstance;

    public static ServerHandler getInstance(String module)throws Exception{

        // The match is exact and case-sensitive, and a null module throws NullPointerException.
        if (module.equals("fileAudit"))
            return getFileAuditInstance();
        else if(module.equals("fileAnalysis"))
            return getFileAnalysisInstance();
        else
            throw new Exception("Invalid module");
    }

    private static ServerHandler getFileAnalysisInstance(){
        if (fileAnalysisInstance == null) {
            synchronized (FileAnalysisScheduleServerHandler.class) {
                if (fileAnalysisInstance == null) {
                    fileAnalysisInstance = new FileAnalysisScheduleServerHandler();
                }
            }
        // This call sits outside the synchronized block but inside the outer null check. Once the
        // field is set, later calls skip registration entirely.
        ScheduleHandler.getInstance().registerObserver(fileAnalysisInstance);
        }
        return fileAnalysisInstance;
    }

    private static ServerHandler getFileAuditInstance(){
        if (fileAuditInstance == null) {
            synchronized (FileAuditScheduleServerHandler.class) {
                if (fileAuditInstance == null) {
                    fileAuditInstance = new FileAuditScheduleServerHandler();
                }
            }
        ScheduleHandler.getInstance().registerObserver(fileAuditInstance);
        }
        return fileAuditInstance;
    }

}
