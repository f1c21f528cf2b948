package com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.engine;

import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.others.ArchiveHelper;
import com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.util.ArchiveUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Singleton that runs one on-demand archive at a time and feeds block names to a load worker and
 * an unload worker through queues.
 */
public class DspDEArchiver {
    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
    private static volatile DspDEArchiver instance = null;
    // 0 = not running, 1 = running
    private int archiveStatus = 0;
    private boolean error = false;

    /**
     * These initial threads are never started. They exist so the first isAlive() check in
     * addToQueue returns false. A Thread cannot be restarted, so a new one is created each time a
     * worker is needed.
     */
    private DELoadActionThread loadActionThread = new DELoadActionThread();
    private DEUnLoadActionThread unLoadActionThread = new DEUnLoadActionThread();
    private final Queue<String> loadQueue = new LinkedList<>();
    private final Queue<String> unLoadQueue = new LinkedList<>();

    /**
     * This method is to get DEArchiver instance object
     * @return DspDEArchiver  DspDEArchiver object
     */
    public static DspDEArchiver getInstance() {
        if (instance == null) {
            synchronized (DspDEArchiver.class) {
                if (instance == null) {
                    instance = new DspDEArchiver();
                }
            }
        }
        return instance;
    }

    /**
     * Constructs an instance of DspDEArchiver
     */
    private DspDEArchiver()
    {

    }

    /**
     * This method is to get the status of DE Archiving
     * @return HashMap archiving status map
     */
    public HashMap<String,Object> getArchiveStatus(){
        // Copies the current values into a new map. ERROR is a Boolean and ARCHIVE_RUN_STATUS an
        // Integer; ArchiveActions casts to these types.
        HashMap<String,Object> allStatus = new HashMap<>();
        allStatus.put("ARCHIVE_RUN_STATUS",archiveStatus);
        allStatus.put("ERROR",error);
        return allStatus;
    }

    /**
     * This method is to get Load Queue
     * @return Queue Load Queue
     */
    public Queue<String> getLoadQueue(){
        // Returns a copy, so changing the result does not affect the queue.
        return new LinkedList<>(this.loadQueue);
    }

    /**
     * This method is to get UnLoad Queue
     * @return Queue UnLoad Queue
     */
    public Queue<String> getUnloadQueue(){
        return new LinkedList<>(this.unLoadQueue);
    }

    /**
     * This method is to start Archive
     */
    protected void archiveStart(){
        if ( archiveStatus == 0 ){
            // The status is set before the thread starts, so a second call made before the run
            // ends sees 1 and does not start another run.
            archiveStatus = 1;
            DEArchiveNowThread deArchiveNowThread = new DEArchiveNowThread();
            deArchiveNowThread.start();
        }
    }

    /**
     * This method is to add names to Load or UnLoad Queue
     * @param blockNamesList block names which have to be loaded or unloaded
     * @param doAction DE archive parameter
     * @return JSONObject result of DE archive
     */
    protected JSONObject addToQueue(ArrayList<String> blockNamesList, String doAction) throws Exception {
        JSONObject statusObj = new JSONObject();
        // STATUS false with no COUNT is returned only when doAction is neither "load" nor
        // "unload".
        statusObj.put("STATUS", false);
        if (doAction.equalsIgnoreCase("load")) {
            statusObj = addNames(blockNamesList,doAction);
            if(statusObj.getBoolean("isAdded")) {
                boolean loadActionThreadStatus = loadActionThread.isAlive();
                LOGGER.log(Level.INFO, "Load Queue Size : " + loadQueue.size());
                // A new worker is started only when none is alive. A live worker picks up the new
                // names because it loops until its queue is empty.
                if(!loadActionThreadStatus) {
                    loadActionThread = new DELoadActionThread();
                    loadActionThread.start();
                }
            }
            statusObj.put("STATUS", statusObj.getBoolean("isAdded"));
            statusObj.put("COUNT", statusObj.getString("COUNT"));
        }
        else if (doAction.equalsIgnoreCase("unload")) {
            statusObj = addNames(blockNamesList,doAction);
            if(statusObj.getBoolean("isAdded")) {
                boolean unLoadActionThreadStatus = unLoadActionThread.isAlive();
                LOGGER.log(Level.INFO, "UnLoad Queue Size : " + unLoadQueue.size());
                if(!unLoadActionThreadStatus) {
                    unLoadActionThread = new DEUnLoadActionThread();
                    unLoadActionThread.start();
                }
            }
            statusObj.put("STATUS", statusObj.getBoolean("isAdded"));
            statusObj.put("COUNT", statusObj.getString("COUNT"));
        }
        return statusObj;
    }

    /**
     * This method is to add the eligible block names to the queue
     * @param blockNamesList block names which have to be added
     * @param doAction DE loading or unloading parameter
     * @return JSONObject a flag whether block names are added to queue and their count
     */
    private JSONObject addNames(ArrayList<String> blockNamesList, String doAction) throws Exception {
        // Load accepts only blocks in the FROZEN state; unload accepts only DEFROST. Blocks in
        // other or null states are neither queued nor counted. A name already queued is not added
        // again but is still counted. For example, ["a","b","a"], all FROZEN with an empty queue,
        // gives queue [a, b] and COUNT "3".
        JSONObject statusObj = new JSONObject();
        boolean isAdded = false;
        int count = 0;
        if (doAction.equalsIgnoreCase("load")) {
            for(String blockName : blockNamesList) {
                String currState = ArchiveHelper.getCurrentMetaState(blockName);
                if(currState != null && currState.equalsIgnoreCase("FROZEN")) {
                    if (!loadQueue.contains(blockName)){
                        loadQueue.add(blockName);
                        LOGGER.log(Level.INFO, blockName + " added to the Load Queue");
                    }
                    count++;
                    isAdded = true;
                }
            }
        } else if (doAction.equalsIgnoreCase("unload")) {
            for(String blockName : blockNamesList) {
                String currState = ArchiveHelper.getCurrentMetaState(blockName);
                if(currState != null && currState.equalsIgnoreCase("DEFROST")) {
                    if (!unLoadQueue.contains(blockName)){
                        unLoadQueue.add(blockName);
                        LOGGER.log(Level.INFO, blockName + " added to the UnLoad Queue");
                    }
                    count++;
                    isAdded = true;
                }
            }
        }
        statusObj.put("isAdded",isAdded);
        // COUNT is stored as a String, and callers read it with getString.
        statusObj.put("COUNT", String.valueOf(count));
        return statusObj;
    }

    /**
     * This method is to archive the oldBlocks
     */
    private void archiveEvents() throws Exception {
         // Status and error are reset only when archiveOldBlocks returns true. An exception is
         // handled in DEArchiveNowThread instead.
         boolean status = DE.DR().nodeActions().archiveOldBlocks();
         if (status){
             archiveStatus = 0;
             error = false;
         }
    }

    /**
     * This class implements the DE archiveNow on demand
     * It is a separate thread to handle this
     */
    class DEArchiveNowThread extends Thread{
        public DEArchiveNowThread()
        {
            super("DspDEArchiver-DEArchiveNowThread");
        }
        @Override
        public void run(){
            // Holds the start time. Runtimes are logged in seconds, so 2500 ms logs as 2.5 secs.
            long elapsedTime = System.currentTimeMillis();
            try{
                LOGGER.log(Level.INFO,"DspDEArchiver-DEArchiveNow Thread STARTED =======> [Started]");
                archiveEvents();
                LOGGER.log(Level.INFO,"DspDEArchiver-DEArchiveNow Thread COMPLETED =======> [RunTime : " + (System.currentTimeMillis()-elapsedTime)/1000.0 + " secs]");
            }catch(Exception e)
            {
                LOGGER.log(Level.SEVERE,"DspDEArchiver-DEArchiveNow Thread FAILED =======> [RunTime : " + (System.currentTimeMillis()-elapsedTime)/1000.0 + " secs]",e);
                // Clears the run status so "check" reports the failure and a new run can be
                // started.
                error = true;
                archiveStatus = 0;
            }
            try {
                // Saves the config after both success and failure, with the current time and the
                // error flag.
                ArchiveUtil.saveArchiveConfig(null,System.currentTimeMillis(),error);
            }
            catch (Exception e){
                LOGGER.log(Level.SEVERE,"Exception in DEArchiveNowThread ",e);
            }
        }
    }

    /**
     * This method is to loadBlock or UnloadBlock
     * @param blockName Name of the block which has to be loaded or unloaded
     * @param isLoad whether the block is to be loaded or unloaded
     */
    private void processArchiveBlock(String blockName,boolean isLoad) {
        if (blockName != null) {
            long startTime = System.currentTimeMillis();
            boolean status = false;
            String message = "fap.common.text.status_msg.success";
            String action = isLoad ? "load" : "unload";
            long endTime;
            try {
                CtlrDataRepository dataRepo = DE.DR().getDataRepositoryWithPrefixIfExists(blockName);
                // For an unknown repository nothing is done, yet the block is still logged and
                // recorded as a success.
                if (dataRepo != null) {
                    if (isLoad) {
                        // Every ".zip" and ".gz" in the name is removed before the call, so
                        // "blk.zip" becomes "blk".
                        DE.DR().nodeActions().loadArchiveBlocks(dataRepo, blockName.replace(".zip", "").replace(".gz", ""), true,"");
                    } else {
                        DE.DR().nodeActions().unloadArchiveBlocks(dataRepo, blockName.replace(".zip", "").replace(".gz", ""));
                    }
                }
                endTime = System.currentTimeMillis();
                LOGGER.log(Level.INFO, action + " DE archive file completed : {0}", blockName);
            } catch (Exception e) {
                endTime = System.currentTimeMillis();
                // Here true means the action failed. It is recorded along with the exception
                // message.
                status = true;
                LOGGER.log(Level.SEVERE, action + " DE archive file failed : " + blockName, e);
                message = e.getMessage();
            }
            ArchiveUtil.updateDELoadUnloadLogs(blockName, action, startTime, endTime, status,message);
        }
    }

    /**
     * This class implements Load operation for multiple block names
     * It is a separate thread to handle this
     */
    class DELoadActionThread extends Thread
    {
        public DELoadActionThread()
        {
            super("DspDEArchiver-DELoadActionThread");
        }
        @Override
        public void run()
        {
            long elapsedTime = System.currentTimeMillis();
            try {
                LOGGER.log(Level.INFO,"DspDEArchiver-DELoadAction Thread STARTED =======> [Started]");
                // Repeats until the queue is empty, so names queued while this thread runs are
                // handled by the same thread.
                while (!loadQueue.isEmpty()) {
                    for(int i=0;i<loadQueue.size();i++){
                        String blockName = loadQueue.remove();
                        LOGGER.log(Level.INFO, "Load DE archive file started : {0}", blockName);
                        processArchiveBlock(blockName,true);
                    }
                }
                LOGGER.log(Level.INFO,"DspDEArchiver-DELoadAction Thread COMPLETED =======> [RunTime : " + (System.currentTimeMillis()-elapsedTime)/1000.0 + " secs]");
            }catch (Exception e){
                LOGGER.log(Level.SEVERE,"DspDEArchiver-DELoadAction Thread FAILED =======> [RunTime : " + (System.currentTimeMillis()-elapsedTime)/1000.0 + " secs]",e);
            }
        }
    }

    /**
     * This class implements UnLoad operation for multiple block names
     * It is a separate thread to handle this
     */
    class DEUnLoadActionThread extends Thread
    {
        public DEUnLoadActionThread()
        {
            super("DspDEArchiver-DEUnLoadActionThread");
        }
        @Override
        public void run()
        {
            long elapsedTime = System.currentTimeMillis();
            try {
                LOGGER.log(Level.INFO,"DspDEArchiver-DEUnLoadAction Thread STARTED =======> [Started]");
                // Repeats until the queue is empty, so names queued while this thread runs are
                // handled by the same thread.
                while (!unLoadQueue.isEmpty()) {
                    for(int i=0; i<unLoadQueue.size();i++){
                        String blockName = unLoadQueue.remove();
                        LOGGER.log(Level.INFO, "Unload DE archive file started : {0}", blockName);
                        processArchiveBlock(blockName,false);
                    }
                 }
                LOGGER.log(Level.INFO,"DspDEArchiver-DEUnLoadAction Thread COMPLETED =======> [RunTime : " + (System.currentTimeMillis()-elapsedTime)/1000.0 + " secs]");
            }catch (Exception e){
                LOGGER.log(Level.SEVERE,"DspDEArchiver-DEUnLoadAction Thread FAILED =======> [RunTime : " + (System.currentTimeMillis()-elapsedTime)/1000.0 + " secs]",e);
            }
        }
    }

}
