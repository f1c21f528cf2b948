/*
 * Saves queued response tasks to a temporary folder with Java serialization and loads them back.
 * WriteToFile writes one ResponseProcessTask per file, under a name built from the clock and a
 * wrapping counter. canAcceptFile recognises those names by their suffix. ReadFromFile
 * deserializes a file, rebuilds the task's event row from its serialized map, and then deletes the
 * file or renames it aside.
 */
package com.calvodex.dsp.framework.component.incidents.response;

import com.calvodex.dsp.framework.component.eventcollection.IDumpFileProcessor;
import com.calvodex.dsp.framework.objects.util.CaselessJSONObject;
import com.calvodex.fap.common.server.ServerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.utils.ExceptionUtils;

public class ResponseDumpFileProcessor implements IDumpFileProcessor {

    private static final Logger LOGGER = Logger.getLogger(ResponseDumpFileProcessor.class.getName());
    /**
     * Shared by all writes on this processor; it stays in the range 0 to 99999.
     */
    private Integer countIncrementor = 0;
    // fixed lock object; countIncrementor itself is reassigned inside the block
    private final Object countLock = new Object();

    @Override
    public String WriteToFile(Object data, File tmpFolder) {
        Integer localCount;
        synchronized (countLock) {
            countIncrementor++;
            // Wraps back to zero: after 99999 the increment gives 100000, and 100000 % 100000 is
            // 0.
            countIncrementor = countIncrementor % 100000;
            localCount = countIncrementor;
        }
        ResponseProcessTask dataObj = (ResponseProcessTask) data;
        // For example, a write at clock value 1700 with count 7 and module 3 yields
        // "1700s7m3temp.txt"; the counter keeps names distinct within one millisecond.
        String returnFileName = (System.currentTimeMillis() + "s" + localCount) + "temp.txt";
        if (dataObj.moduleId != null) {
            Long moduleId = dataObj.moduleId;
            returnFileName = (System.currentTimeMillis() + "s" + localCount + "m" + moduleId) + "temp.txt";
        }
        String fileName = tmpFolder + File.separator + returnFileName;
        LOGGER.info("Writing to response tmp " + fileName);
        try (FileOutputStream file = new FileOutputStream(fileName); ObjectOutputStream out = new ObjectOutputStream(file)) {
            out.writeObject(dataObj);
        } catch (Exception e) {
            LOGGER.severe("Unable to write  response object to file\n" + ExceptionUtils.getStackTrace(e));
        }
        // The name is returned even when the write failed and the failure was only logged.
        return returnFileName;
    }

    @Override
    public Object ReadFromFile(String fileName) {
        LOGGER.info("Reading from response tmp " + fileName);
        ResponseProcessTask rp = read(fileName);
        return rp;
    }

    private ResponseProcessTask read(String fileName) {
        ResponseProcessTask rpTask = null;
        boolean toDelete = true;

        try (FileInputStream file = new FileInputStream(fileName); ObjectInputStream in = new ObjectInputStream(file)) {
            rpTask = (ResponseProcessTask) in.readObject();
            HashMap eventMap = rpTask.eventRowHashMap;
            // eventRow is transient and arrives null, so it is rebuilt from the serialized
            // eventRowHashMap before the task is handed back.
            rpTask.eventRow = new CaselessJSONObject(ServerUtil.getInstance().HashMapToJSONObject(eventMap));

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Issue when reading file " + fileName + " from response tmp folder ", ex);
            // Stops the file from being deleted, so it is renamed below instead.
            toDelete = false;
        } finally {
            try {
                File file = new File(fileName);
                if (toDelete && file.delete()) {
                    LOGGER.fine("  the file  " + fileName + "  has been deleted");
                } else {
                    // Reached on a read failure or a failed delete; with the "_Old" suffix the
                    // name no longer ends in temp.txt, so canAcceptFile will not pick the file up
                    // again.
                    file.renameTo(new File(file.getPath() + "_Old"));
                }
            } catch (Exception ex) {
                LOGGER.severe("Unable to delete file " + fileName + " ");
            }
        }
        // Null when readObject failed; an error after deserialization still returns the task it
        // produced.
        return rpTask;
    }

    @Override
    public boolean canAcceptFile(String name) {
        // Both name forms that WriteToFile builds end with this suffix.
        return name.endsWith("temp.txt");
    }

}
