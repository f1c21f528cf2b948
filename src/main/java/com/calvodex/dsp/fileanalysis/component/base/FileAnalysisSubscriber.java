/*
 * Reacts to business-hour settings changes by asking the server manager to resync all file
 * analysis servers. The singleton registers itself with the publisher in its private constructor,
 * so the subscription exists only after getInstance is first called and is made once.
 * receiveMessage dispatches on the message type and ignores every other type.
 */
package com.calvodex.dsp.fileanalysis.component.base;

import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.framework.component.pubsub.ISubscriber;
import com.calvodex.dsp.framework.component.pubsub.PublishMessageType;
import com.calvodex.dsp.framework.component.pubsub.Publisher;

import java.util.logging.Logger;

public class FileAnalysisSubscriber implements ISubscriber {

    private static volatile FileAnalysisSubscriber fileAnalysisSubscriber = null;

    private static Logger logger = Logger.getLogger(FileAnalysisSubscriber.class.getName());

    public static FileAnalysisSubscriber getInstance() {
        if (fileAnalysisSubscriber == null) {
            synchronized (FileAnalysisSubscriber.class) {
                if (fileAnalysisSubscriber == null) {
                    fileAnalysisSubscriber = new FileAnalysisSubscriber();
                }
            }
        }
        return fileAnalysisSubscriber;
    }

    private FileAnalysisSubscriber() {
        Publisher.getInstance().subscribe(PublishMessageType.BUSINESS_HOUR_SETTINGS, this);
    }

    @Override
    public void receiveMessage(PublishMessageType messageType, Object message) {
        // Only BUSINESS_HOUR_SETTINGS leads to work; the message object is not consulted, and the
        // resync covers all servers whatever changed.
        switch (messageType) {
        case BUSINESS_HOUR_SETTINGS:
            updateBusinessSettings();
            break;
        default:
            break;
        }
    }

    private void updateBusinessSettings() {
        FileAnalysisServerManager.getInstance().syncAllServers();
    }
}
