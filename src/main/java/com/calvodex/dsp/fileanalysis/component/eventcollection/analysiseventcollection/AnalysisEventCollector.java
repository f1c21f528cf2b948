/*
 * Provides two lazily created event collectors, a server one and an OD one. Each is built by
 * reflection as the V1 or V2 subclass chosen by a feature flag, then given a thread pool and the
 * feeder thread the subclass supplies. Incoming maps either run at once through processEvent or
 * are buffered and later pulled back by the feeder thread, and each becomes an AnalysisProcessTask
 * on the collector's executor. Subclasses decide where events are buffered, which feeder is used
 * and when collection should pause, while stopGracefully stops the feeder before waiting for
 * running tasks.
 */
package com.calvodex.dsp.fileanalysis.component.eventcollection.analysiseventcollection;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.dsp.fileanalysis.component.dumptode.DumpFileToDE;
import com.calvodex.dsp.framework.component.dumptorepository.DumpFileToRepository;
import com.calvodex.dsp.framework.component.eventcollection.DumpRequestToFile;
import com.calvodex.dsp.framework.component.eventcollection.EventCollector;
import com.calvodex.dsp.framework.component.featureflags.FeatureFlagsManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class AnalysisEventCollector extends EventCollector {

    /**
     * Both instance fields are volatile so the unsynchronized first null check in getInstance and
     * getOdInstance sees a fully built instance.
     */
    protected static volatile AnalysisEventCollector eventDataCollector = null;
    protected static volatile AnalysisEventCollector odEventDataCollector = null;
    protected final AnalysisEventQueue monitorThread;
    protected static Logger logger = Logger.getLogger("FileAnalysisLogger");
    private static final Object SERVER_LOCK_OBJECT = new Object();
    private static final Object OD_LOCK_OBJECT = new Object();
    /**
     * Set and cleared only by the subclasses' getUpdatedCollectionStatus; it changes when the
     * buffer size crosses a threshold and keeps its last value in between.
     */
    protected boolean collectionPaused = false;
    private final String threadPoolName;


    /**
     * Double-checked locking, so only the first caller builds the server collector. If
     * construction throws, the error is logged, the field stays null and null is returned, so a
     * later call tries again.
     */
    public static AnalysisEventCollector getInstance(){
        if (eventDataCollector == null) {
            synchronized (AnalysisEventCollector.class) {
                if ( eventDataCollector == null ) {
                    try {
                        Constructor<?> constructor = getConstructor();
                        eventDataCollector = (AnalysisEventCollector) constructor.newInstance("ServerEvent", "server_event_temp", "AnalysisFileWriter", "serverTemp",DumpFileToDE.getInstance());
                        // This must follow the constructor, because it reads threadPoolName and
                        // monitorThread, which the constructor sets.
                        eventDataCollector.initializeThreadPool(eventDataCollector.threadPoolName, SERVER_LOCK_OBJECT, eventDataCollector.monitorThread, 10);
                    }catch(Exception e){
                        logger.log(Level.SEVERE,"Failed to Create/Start eventDataCollector",e);
                    }
                }
            }
        }
        return eventDataCollector;
    }

    /**
     * Same pattern as getInstance for the OD collector, with its own names, temp folder, dump
     * target and lock object. It locks the same class monitor, so the two collectors are never
     * built at the same moment.
     */
    public static AnalysisEventCollector getOdInstance(){
        if (odEventDataCollector == null) {
            synchronized (AnalysisEventCollector.class) {
                if ( odEventDataCollector == null ) {
                    try {
                        Constructor<?> constructor = getConstructor();
                        odEventDataCollector = (AnalysisEventCollector) constructor.newInstance("OdEvent", "od_event_temp", "OdFileWriter", "odTemp", DumpFileToDE.getOdInstance());
                        odEventDataCollector.initializeThreadPool(odEventDataCollector.threadPoolName, OD_LOCK_OBJECT, odEventDataCollector.monitorThread, 10);
                    }catch(Exception e){
                        logger.log(Level.SEVERE,"Failed to Create/Start odEventDataCollector",e);
                    }
                }
            }
        }
        return odEventDataCollector;
    }

    /**
     * The temp directory is server.home/Tmp/<tmpFolderPath>, e.g. .../Tmp/server_event_temp for
     * the server collector. getMonitorThread is an overridable call made during construction, so a
     * subclass version runs before that subclass's own fields are set and must not rely on them.
     */
    AnalysisEventCollector(String threadPoolName, String tmpFolderPath, String file_WriterName, String file_WriterTmpFolder, DumpFileToRepository dumpFileToRepository) throws Exception {
        super(System.getProperty("server.home") + File.separator + "Tmp" + File.separator + tmpFolderPath, file_WriterName, file_WriterTmpFolder, dumpFileToRepository, 2000);// No I18N
        this.threadPoolName=threadPoolName;
        monitorThread = getMonitorThread(this);
    }


    /**
     * Picks the subclass from the AnalysisEventCollectorVersion flag, compared case-insensitively
     * with v1 and v2. If the lookup throws DataAccessException, the default v1 is kept.
     * getDeclaredConstructor is used because the subclass constructors are not public.
     */
    private static Constructor<?> getConstructor() throws NoSuchMethodException {
        String additionalInfo = "v1";
        try{
            additionalInfo = FeatureFlagsManager.getInstance().getAdditionalInfo1("DspFileAnalysisFeatureFlags", "AnalysisEventCollectorVersion");
        } catch (DataAccessException e) {
            logger.info("AnalysisEventCollectorVersion flag not found in DspFileAnalysisFeatureFlags");
        }
        Class<?> className = null;
        if(additionalInfo.equalsIgnoreCase("v1")){
            className = AnalysisEventCollectorV1.class;
        }else if(additionalInfo.equalsIgnoreCase("v2")){
            className = AnalysisEventCollectorV2.class;
        }
        assert className != null;
        return className.getDeclaredConstructor(String.class,String.class,String.class,String.class, DumpFileToRepository.class);
    }


    @Override
    public void processEvent(HashMap object){
        executeTask(new AnalysisProcessTask(object, this,() -> null));
    }

    /**
     * The base check reads the file-name data list; V2 overrides it to check its persistent queue.
     */
    protected boolean isQueueEmpty() {
        return isDataListEmpty();
    }

    abstract  AnalysisEventQueue getMonitorThread(AnalysisEventCollector analysisEventCollector);

    /**
     * The stop flag is set first so no new tasks are submitted during the wait; running tasks then
     * get up to 5 seconds.
     */
    public void stopGracefully() {
        logger.info("Stopping Feeder thread");
        monitorThread.stopEvtQueue();
        logger.info("Waiting for process tasks to complete");
        waitForProcessingThreadsToExit(5);
    }

    private void waitForProcessingThreadsToExit(int timeoutInSeconds) {
        // Polls every 200 ms, so the limit is timeout times 5 checks, e.g. 5 seconds gives 25
        // checks. It returns early once no task is active.
        int maxCount = timeoutInSeconds * 5;
        int count = 0;
        while (getExecutorActiveCount() > 0 && count < maxCount) {
            try {
                Thread.sleep(200);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calling this also refreshes the pause flag, because getUpdatedCollectionStatus may flip it.
     */
    public JSONObject getEventCollectorStatus(){
        JSONObject collectionStatus = new JSONObject();
        collectionStatus.put("COLLECTION_PAUSED", getUpdatedCollectionStatus());
        return collectionStatus;
    }

    /**
     * Takes the next file name from the data list and reads the stored map back from that file;
     * returns null when no name is available.
     */
    protected HashMap pollQueue(){
        String fileName = eventDataCollector.pollDataList();

        HashMap object = null;
        if (null != fileName) {
            object = DumpRequestToFile.ReadFromFile(fileName);
        }
        return object;
    }
    public abstract boolean getUpdatedCollectionStatus();
}
