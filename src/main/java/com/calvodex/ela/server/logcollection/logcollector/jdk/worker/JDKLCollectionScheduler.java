/*
 * Lazily created singleton that owns two queues, one for scheduled runs and one for scan-now runs.
 * Each queue is drained by a JDKLCollectionProcessor started on several threads. add and scannow
 * wrap the collector in a PriorityQueueField, defaulting to MEDIUM priority, and put it on their
 * queue. The queue and its threads are created on first use.
 */
package com.calvodex.ela.server.logcollection.logcollector.jdk.worker;

import com.calvodex.ela.server.common.executors.processor.ELAMaxProcessorInfo;
import com.calvodex.ela.server.logcollection.logcollector.jdk.JDKCommonCollector;
import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;
import com.calvodex.itsf.common.executors.queue.priority.Priority;
import com.calvodex.itsf.common.executors.queue.priority.PriorityQueueField;

public class JDKLCollectionScheduler {

    private static JDKLCollectionScheduler instence = null;

    private ConcurrentQueue<PriorityQueueField<JDKCommonCollector>> scheduleQueue = null, scannowQueue = null;
    private JDKLCollectionProcessor scheduleProcessor = null, scannowProcessor = null;

    /**
     * The instance is created on the first call and reused after that.
     */
    public static JDKLCollectionScheduler getInstence() {
        if(instence == null){
            instence = new JDKLCollectionScheduler();
        }
        return instence;
    }

    private ConcurrentQueue<PriorityQueueField<JDKCommonCollector>> getScheduleQueue(){
        if(scheduleQueue == null){
            initScheduleQueue();
        }
        return scheduleQueue;
    }

    private ConcurrentQueue<PriorityQueueField<JDKCommonCollector>> getScannowQueue(){
        if(scannowQueue == null){
            initScanNowQueue();
        }
        return scannowQueue;
    }

    private void initScanNowQueue() {
        scannowQueue = new CommonQueueImpl();
        scheduleProcessor = new JDKLCollectionProcessor(this.scannowQueue);
        // Thread numbering continues after the scheduled threads: with 4 static and 2 scan-now
        // threads, these are named EventlogJDKAPICollector-4 and -5, after -0 to -3. Each start
        // call returns one new thread.
        for(int id=ELAMaxProcessorInfo.getJdkapi_schedule_static(); id<ELAMaxProcessorInfo.getJdkapi_schedule_static()+ELAMaxProcessorInfo.getJdkapi_schedule_static_scannow(); id++){
            Thread thread = scheduleProcessor.start();
            thread.setName("EventlogJDKAPICollector-"+id);
        }
    }

    private void initScheduleQueue() {
        scheduleQueue = new CommonQueueImpl();
        scannowProcessor = new JDKLCollectionProcessor(this.scheduleQueue);
        // Starts one thread per configured static slot, named from 0 up to the count minus one.
        for(int id=0; id<ELAMaxProcessorInfo.getJdkapi_schedule_static(); id++){
            Thread thread = scannowProcessor.start();
            thread.setName("EventlogJDKAPICollector-"+id);
        }
    }

    public void add(JDKCommonCollector info) throws Exception {
        add(info, Priority.MEDIUM);
    }

    /**
     * The priority goes into the queue entry; how entries are ordered is up to the queue
     * implementation.
     */
    public void add(JDKCommonCollector info, Priority priority) throws Exception {
        if(!isAlreadyRunning(info)){
            this.getScheduleQueue().add(new PriorityQueueField<>(info, priority));
        }
    }

    public void scannow(JDKCommonCollector info) throws Exception {
        scannow(info, Priority.MEDIUM);
    }

    public void scannow(JDKCommonCollector info, Priority priority) throws Exception {
        if(!this.isAlreadyRunning(info)){
            this.getScannowQueue().add(new PriorityQueueField<>(info, priority));
        }
    }

    /**
     * Returns false for every collector, so add and scannow always enqueue; overlapping runs are
     * skipped later by the processor's live list.
     */
    protected boolean isAlreadyRunning(JDKCommonCollector info) {
        return false;
    }
}
