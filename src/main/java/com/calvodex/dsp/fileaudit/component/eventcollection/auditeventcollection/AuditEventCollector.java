/*
 * Provides the single file-audit event collector, which takes event maps, wraps each in an
 * AuditProcessTask and runs it on its thread pool. Its file writer writes into the auditTemp
 * folder that DumpFileToDB reads from, and DumpFileToDB is the repository dumper handed to the
 * base class. An AuditEventsQueue thread also feeds the pool from request files.
 */
package com.calvodex.dsp.fileaudit.component.eventcollection.auditeventcollection;

import com.calvodex.dsp.fileaudit.component.dumptodb.DumpFileToDB;
import com.calvodex.dsp.framework.component.dumptorepository.DumpFileToRepository;
import com.calvodex.dsp.framework.component.eventcollection.EventCollector;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Logger;

public class AuditEventCollector extends EventCollector {

    protected static volatile AuditEventCollector eventDataCollector = null;
    protected Logger logger = Logger.getLogger(AuditEventCollector.class.getName());
    private static Object auditLockObject = new Object();

    /**
     * Constructor
     */
    private AuditEventCollector(String tmpFolderPath, String file_WriterName, String file_WriterTmpFolder, DumpFileToRepository dumpToRepository) throws Exception {
        // The collector's temp folder is Tmp under the server.home system property, followed by
        // the given folder name.
        super(System.getProperty("server.home") + File.separator + "Tmp" + File.separator + tmpFolderPath, file_WriterName, file_WriterTmpFolder, dumpToRepository, 1000);
    }

    /**
     * Returns single instance
     */
    public static AuditEventCollector getInstance() {
        if (eventDataCollector == null) {
            synchronized (AuditEventCollector.class) {
                if (eventDataCollector == null) {
                    try {
                        // If construction or pool setup throws, the error is only printed.
                        // getInstance then returns null, or an instance whose pool setup failed,
                        // and once the field is set later calls do not retry.
                        eventDataCollector = new AuditEventCollector("event_temp", "AuditFileWriter", "auditTemp", DumpFileToDB.getInstance());
                        eventDataCollector.initializeThreadPool("FILE_AUDIT", auditLockObject, new AuditEventsQueue(eventDataCollector), 10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return eventDataCollector;
    }

    @Override
    public void processEvent(HashMap object) {
        // Live events take the same task path as events read back from files by AuditEventsQueue.
        executeTask(new AuditProcessTask(object, this));
    }

}
