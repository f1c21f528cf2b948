/*
 * Runs one kind of crunch for many servers from a background thread that starts itself when
 * constructed. Callers queue server ids with runCrunchForServerId. The run loop polls the queue,
 * builds a DataCruncher by reflection, starts it on a new thread, and keeps the server in a
 * running set until the cruncher calls crunchCompleted. At most threadLimit servers run at once,
 * and a polled id that is still running goes back to the end of the queue.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch;

import com.adventnet.persistence.Row;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CrunchWrapper extends Thread {
    private static Logger logger = Logger.getLogger("FileAnalysisLogger");
    private final Long crunchID;
    private final Queue<Long> crunchQueue = new ConcurrentLinkedQueue<Long>();
    /**
     * Written by the wrapper thread and emptied by cruncher threads through crunchCompleted, hence
     * a concurrent set.
     */
    private final Set<Long> currentlyRunningSet = ConcurrentHashMap.<Long>newKeySet();
    private final Row crunchPrototype;
    private final int threadLimit;

    public CrunchWrapper(Long crunchID, Row crunchPrototype) {
        super("CrunchWrapper" + crunchID);
        this.crunchID = crunchID;
        this.crunchPrototype = crunchPrototype;
        // THREAD_COUNT is optional in the prototype row; without it, two servers may crunch at
        // once.
        if (this.crunchPrototype.getColumns().contains("THREAD_COUNT")) {
            threadLimit = (Integer) this.crunchPrototype.get("THREAD_COUNT");
        } else {
            threadLimit = 2;
        }
        // Started last, after every final field is assigned, so the loop never sees an unset limit
        // or prototype.
        this.start();
    }

    /**
     * Instantiates the class named in JAVA_CLASS_NAME, which needs a public constructor taking
     * Long, Row and CrunchWrapper. This wrapper is passed in so the cruncher can report
     * completion. Any failure is logged and yields null.
     */
    public DataCruncher getCrunchObj(long serverId) {
        DataCruncher returnCrunch = null;
        try {
            if (crunchPrototype != null) {
                Class cl = Class.forName((String) crunchPrototype.get("JAVA_CLASS_NAME"));
                Constructor c = cl.getConstructor(Long.class, Row.class, CrunchWrapper.class);
                returnCrunch = (DataCruncher) c.newInstance(new Object[]{serverId, crunchPrototype, this});
                logger.info("Crunch object acquired for serverID " + serverId + " crunchID " + crunchID);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot load crunch object serverId-" + serverId + " crunchId-" + crunchID, e);
        }
        return returnCrunch;
    }

    public void runCrunchForServerId(long serverId) {
        try {
            // Duplicates are dropped only while the id is still queued, so a server that is
            // already running can be queued once more.
            if (!crunchQueue.contains(serverId)) {
                crunchQueue.add(serverId);
            } else {
                logger.info("Crunch request exists in queue already, aborting a request. serverId-" + serverId + " crunchId-" + crunchID);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot load crunch object serverId-" + serverId + " crunchId-" + crunchID, e);
        }

    }

    public void crunchCompleted(long serverId) {
        currentlyRunningSet.remove(serverId);
        logger.info("ServerId-" + serverId + " has completed running crunchID-" + crunchID);
        logger.info("Currently running set for crunchID-" + crunchID + ":" + Arrays.toString(currentlyRunningSet.toArray()));
    }


    @Override
    public void run() {

        while (true) {
            try {
                while (true) {
                    if (!crunchQueue.isEmpty()) {
                        // Capacity is checked before polling, so an id leaves the queue only when
                        // a slot is free. Example: with a limit of 2, servers 5 and 7 running and
                        // 9 queued, 9 stays at the head and the loop waits 10 seconds.
                        if (currentlyRunningSet.size() < threadLimit) {
                            long serverID = crunchQueue.poll();
                            if (!(currentlyRunningSet.contains(serverID))) {
                                boolean crunchStarted = false;
                                // Marked as running before the thread starts, so the cruncher's
                                // crunchCompleted cannot run before the add.
                                currentlyRunningSet.add(serverID);
                                try {
                                    DataCruncher dataCruncher = getCrunchObj(serverID);
                                    new Thread(dataCruncher).start();
                                    crunchStarted = true;
                                } catch (Exception e) {
                                    // Frees the slot again when the thread could not be started,
                                    // so the server can be queued anew.
                                    currentlyRunningSet.remove(serverID);
                                    logger.log(Level.SEVERE, " Couldn't start crunch thread for crunchID-" + crunchID + ", ServerId-" + serverID, e);
                                    logger.info("Currently running set for crunchID-" + crunchID + ":" + Arrays.toString(currentlyRunningSet.toArray()));
                                }
                                if (crunchStarted) {
                                    logger.info("Crunch thread started for crunchID-" + crunchID + ", ServerId-" + serverID);
                                    logger.info("Currently running set for crunchID-" + crunchID + ":" + Arrays.toString(currentlyRunningSet.toArray()));
                                }
                                continue;

                            } else {
                                //enqueue again
                                runCrunchForServerId(serverID);
                                // The id had just been polled, so the call above put it at the
                                // back of the queue unless another request for it arrived in the
                                // meantime.
                                logger.info("ServerId-" + serverID + " is already running crunchID-" + crunchID + ". Crunch request is added to the back of the queue");
                                logger.info("Currently running set for crunchID-" + crunchID + ":" + Arrays.toString(currentlyRunningSet.toArray()));
                                sleep(10000);
                                continue;
                            }

                        } else {
                            long serverID = crunchQueue.peek();
                            logger.info("Waiting for a crunch thread for- crunchID-" + crunchID + ", ServerId-" + serverID);
                            logger.info("Currently running set for crunchID-" + crunchID + ":" + Arrays.toString(currentlyRunningSet.toArray()));
                            sleep(10000);
                            continue;
                        }
                    }
                    sleep(5000);
                }
            } catch (Exception e) {
                // Any exception in the inner loop is logged and the outer loop resumes, so the
                // thread keeps serving the queue.
                logger.log(Level.SEVERE, "Crunch dequeue failed.", e);
                e.printStackTrace();
            }
        }
    }
}
