/*
 * Background thread that drains file names from the collector's data list, reads each file back
 * into an event map and submits it as an AuditProcessTask. It pauses one second whenever the list
 * is empty or the collector reports it cannot take more tasks.
 */
package com.calvodex.dsp.fileaudit.component.eventcollection.auditeventcollection;

import com.calvodex.dsp.framework.component.eventcollection.DumpRequestToFile;

import java.util.HashMap;

public class AuditEventsQueue extends Thread {

    private AuditEventCollector auditEventCollector;

    /**
     * Constructor
     *
     * @param audit_EventCollector
     */
    public AuditEventsQueue(AuditEventCollector audit_EventCollector) {
        this.auditEventCollector = audit_EventCollector;
    }

    @Override
    public void run() {
        while (true) {
            try {
                String fileName = null;
                // Draining continues without sleeping as long as files keep coming, and a file
                // that reads back as null is skipped. Exceptions are printed and the outer loop
                // carries on.
                do {
                    fileName = null;
                    if (auditEventCollector.canExecuteTask()) {
                        if ((fileName = auditEventCollector.pollDataList()) != null) {
                            HashMap object = DumpRequestToFile.ReadFromFile(fileName);
                            if (object != null) {
                                Runnable task = new AuditProcessTask(object, auditEventCollector);
                                auditEventCollector.executeTask(task);
                            }
                        }
                    }
                } while (fileName != null);
                Thread.sleep(1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
