/*
 * Reads the file path stored under TempFileWriter.FILE_PATH in each callback's arguments and puts
 * it on the queue given to the constructor. One instance can serve every finished file that uses
 * the same queue.
 */
package com.calvodex.itsf.common.discovery;

import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.callback.CommonCallBack;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;
import com.calvodex.itsf.common.io.file.writer.TempFileWriter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands each finished discovery dump file to the bulk uploader's queue.
 */
public class DiscoveryFileProcessorCallBack implements CommonCallBack {

    private static final Logger LOGGER = Logger.getLogger(DiscoveryFileProcessorCallBack.class.getName());

    private final ConcurrentQueue<String> queue;

    public DiscoveryFileProcessorCallBack(ConcurrentQueue<String> queue) {
        this.queue = queue;
    }

    @Override
    public void callBack(CallBackArguments args) {
        String file = (String) args.get(TempFileWriter.FILE_PATH);
        try {
            // If the put fails, the error is logged and that file is never queued. The callback
            // still returns normally to its caller.
            queue.put(file);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Unable to queue " + file + " for upload", exp); //No I18N
        }
    }
}
