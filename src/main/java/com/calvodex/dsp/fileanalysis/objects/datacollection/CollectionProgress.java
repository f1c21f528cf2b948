/*
 * Holds the running state of one collection: count, a status code, a message queue and flags for
 * completion and stop, all tied to one DefaultDataCollector. update merges agent metadata into
 * these fields, and collectionCompleted and collectionStopped set the flags. getStatus combines
 * the raw status with the flags and a timeout window. getFormattedStatusForUI packs all of it,
 * with one page of up to 100 messages, for the UI.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection;

import com.calvodex.dsp.fileanalysis.objects.datacollection.message.MessageQueue;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionProgress {
    private static Logger logger=Logger.getLogger("FileAnalysisLogger");
    private static final int PAGE_SIZE = 100;
    Long startTime;
    Long endTime;
    MessageQueue messageQueue=new MessageQueue();
    Long count = 0L;
    /**
     * Volatile, so a value set on one thread is seen by status reads on another.
     */
    volatile boolean allFilesProcessed=false;
    Long status = 0L; // Running
    int progress = 0;
    private DefaultDataCollector collector;
    private volatile boolean stopped = false;
    CollectionProgress(DefaultDataCollector dataCollector) {
        collector = dataCollector;
    }

    public List getMessageList(AdventNetResourceBundle rb, int startValue, int pageSize) {
        return messageQueue.getFormattedMessage(rb,startValue,pageSize);
    }

    public int getErrorCount() {
        return messageQueue.errorCount();
    }

    /**
     * startValue defaults to 0 when absent. If calculateProgress throws MaxCountUnknownException,
     * showProgress is false and no progress is sent; a status of 3 then overrides both to 100 and
     * true.
     */
    public JSONObject getFormattedStatusForUI(AdventNetResourceBundle rb,JSONObject jsonData) throws JSONException {
        JSONObject returnObj=new JSONObject();
        returnObj.put("count",count);
        returnObj.put("status",getStatus());

        int startValue = 0;
        if (jsonData.has("startValue")) {
            startValue = jsonData.getInt("startValue");
        }
        try {
            returnObj.put("progress", collector.calculateProgress());
            returnObj.put("showProgress", true);
        } catch (MaxCountUnknownException ex) {
            returnObj.put("showProgress", false);
        }
        returnObj.put("messages",messageQueue.getFormattedMessage(rb,startValue,PAGE_SIZE));
        returnObj.put("errorCount",getErrorCount());

        // a completed collection always reports full progress
        if(getStatus()== 3l) {
            returnObj.put("progress", 100);
            returnObj.put("showProgress", true);
        }
       return returnObj;
    }

    public void collectionCompleted() {
        allFilesProcessed=true;
    }

    public boolean allFilesProcessed() {
        logger.info("All files processed for reportgenerationid "+collector.reportGenUniqueKey);
        return allFilesProcessed;
    }

    /**
     * Adds a SCAN_STOPPED message carrying the current time in milliseconds as a string, then sets
     * stopped, after which getStatus always returns 3.
     */
    public void collectionStopped() {
        JSONObject messageObj = new JSONObject();
        messageObj.put("SCAN_STOPPED",""+System.currentTimeMillis());
        messageQueue.addMessage(messageObj);
        stopped=true;
    }

    /**
     * Applies one metadata object. A failure partway leaves the earlier changes in place and
     * returns false. Messages are appended in array order.
     */
    public Boolean update(JSONObject metaData) {
        try {
            if (metaData.has("STATUS")) {
                status = metaData.getLong("STATUS");
            }
            if ( startTime != null && metaData.has("START_TIME")) {
                startTime = metaData.getLong("START_TIME");
            }

            if ( endTime != null && metaData.has("END_TIME") ) {
                endTime =  metaData.getLong("END_TIME");
            }

            if(metaData.has("Message")) {
                JSONArray messageArray = metaData.getJSONArray("Message");
                for (int i = 0; i < messageArray.length(); i++) {
                    messageQueue.addMessage(messageArray.getJSONObject(i));
                }
            }

            // data_count and a lower-case status must come together here; a missing or non-numeric
            // status throws and makes update return false. Count only rises: 50 then 40 leaves 50.
            // This branch never replaces a status of 3.
            if (metaData.has("data_count")) {
                Long tmpCount = Long.parseLong(metaData.get("data_count").toString());
                Long tmpStatus = Long.parseLong(metaData.get("status").toString());
                if(tmpCount > count){
                    count = tmpCount;
                }
                if(status != 3) {
                   status = tmpStatus;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error while calculating progress",e);
            return false;
        }
        return true;
    }
    /**
     * A raw status of 0 is reported as 1 while the elapsed time computed from the generation key
     * is under 60000 ms; otherwise it stays 0 and a timeout is logged. stopped forces 3. Without
     * it, 3 becomes 1 until allFilesProcessed is set, so a raw 3 arriving before callBack is
     * reported as 1.
     */
    public Long getStatus() {
        Long returnStatus = status;
        if(status.equals(0l)) {//Agent Processing do the timeout
            if(((System.currentTimeMillis() - collector.reportGenUniqueKey/1000) < 60*1000)) {
                returnStatus = 1l;
            } else {
                logger.info("ondemand report timed out for generationid - "+collector.reportGenUniqueKey +"  and report - "+collector.getDisplayName());
            }
        }
        if(stopped){
            returnStatus=3L;
        }else if(returnStatus.equals(3L) && !allFilesProcessed() ){
            returnStatus=1L;
        }
        return returnStatus;
    }
}
