/*
 * Worker that takes queued collectors and runs begin on each. A static list of schedule ids,
 * shared by every processor instance and thread, records which schedules are running. process
 * checks this list, adds the id, runs the collector, and removes the id whether begin returns or
 * throws.
 */
package com.calvodex.ela.server.logcollection.logcollector.jdk.worker;

import com.calvodex.ela.server.logcollection.logcollector.jdk.JDKCommonCollector;
import com.calvodex.itsf.common.executors.processor.ConcurrentQueueProcessor;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;
import com.calvodex.itsf.common.executors.queue.priority.PriorityQueueField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

class JDKLCollectionProcessor extends ConcurrentQueueProcessor<PriorityQueueField<JDKCommonCollector>> {

    private static final Logger LOGGER = Logger.getLogger(JDKLCollectionProcessor.class.getName());
    /**
     * Static, so a schedule already running on the scheduled queue is also seen by the scan-now
     * processor; LOCK guards each access.
     */
    private static final List<Long> LIVE_LIST = Collections.synchronizedList(new ArrayList<>());
    private static final ReentrantLock LOCK = new ReentrantLock();

    public JDKLCollectionProcessor(ConcurrentQueue<PriorityQueueField<JDKCommonCollector>> queue) throws IllegalArgumentException {
        super(queue);
    }

    @Override
    public void process(PriorityQueueField<JDKCommonCollector> data) throws Exception {
        JDKCommonCollector collector = data.getData();
        Long scheduleId = collector.getScheduleId();
        // A schedule that is already running is dropped, not queued again.
        if (doesLiveContain(scheduleId)) return;
        try {
            addToLive(scheduleId);
            collector.begin();
            removeFromLive(scheduleId);
        }
        catch (Exception exp) {
            // Removing the id here too keeps a failed run from blocking later runs of the same
            // schedule; only a fixed message is logged, without the exception.
            removeFromLive(scheduleId);
            LOGGER.info("Problem in Logcollection");
        }
    }

    /**
     * Returns false if the lookup throws.
     */
    protected static boolean doesLiveContain(Long scheduleId) {
        boolean containsInList=false;
        try {
            LOCK.lock();
            containsInList = LIVE_LIST.contains(scheduleId);
        } catch (Exception e) {
            e.printStackTrace();
            return containsInList;
        } finally {
            LOCK.unlock();
        }
        return containsInList;
    }

    protected static void addToLive(Long scheduleId) {
        try {
            LOCK.lock();
            LIVE_LIST.add(scheduleId);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            LOCK.unlock();
        }
    }

    public static void removeFromLive(Long scheduleId) {
        try {
            LOCK.lock();
            // remove receives a Long, so List.remove(Object) deletes one equal element and does
            // not remove by index.
            LIVE_LIST.remove(scheduleId);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            LOCK.unlock();
        }
    }
}
