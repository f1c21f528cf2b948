/*
 * Hands out one lazily created CategoryHandler per module name: "fileAudit" or "fileAnalysis". Any
 * other name throws. Each instance lives in its own volatile static field and is built with
 * double-checked locking, so concurrent first calls end up sharing one object. Building the
 * file-audit handler also fetches the file-audit ReportHandler from ReportHandlerFactory in that
 * handler's constructor.
 */
package com.calvodex.dsp.schedule.component;

import com.calvodex.dsp.fileanalysis.objects.schedulereports.FileAnalysisScheduleCategoryHandler;
import com.calvodex.dsp.schedule.functions.CategoryHandler;
import com.calvodex.dsp.schedule.functions.FileAuditScheduleCategoryHandler;

public class CategoryHandlerFactory {

    private static volatile CategoryHandler fileAuditInstance;
    private static volatile CategoryHandler fileAnalysisInstance;

    /**
     * The match is exact and case-sensitive, and a null module throws NullPointerException from
     * equals.
     */
    public static CategoryHandler getInstance(String module)throws Exception {
        if (module.equals("fileAudit"))
            return getFileAuditInstance();
        else if(module.equals("fileAnalysis"))
            return getFileAnalysisInstance();
        else
            throw new Exception("Invalid module");
    }

    private static CategoryHandler getFileAnalysisInstance() throws Exception{
        if (fileAnalysisInstance == null) {
            // The lock is the handler's class object, not this factory, so the two modules never
            // block each other.
            synchronized (FileAnalysisScheduleCategoryHandler.class) {
                // The second check stops a thread that waited on the lock from replacing an
                // instance another thread just built.
                if (fileAnalysisInstance == null) {
                    fileAnalysisInstance = new FileAnalysisScheduleCategoryHandler();
                }
            }
        }
        return fileAnalysisInstance;
    }

    private static CategoryHandler getFileAuditInstance() throws Exception{
        if (fileAuditInstance == null) {
            synchronized (FileAuditScheduleCategoryHandler.class) {
                if (fileAuditInstance == null) {
                    fileAuditInstance = new FileAuditScheduleCategoryHandler();
                }
            }
        }
        return fileAuditInstance;
    }


}
