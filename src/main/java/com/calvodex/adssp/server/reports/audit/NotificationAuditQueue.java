/*
 * Batches notification delivery statuses on a background thread and hands each batch to
 * SoonToExpireHandler. The constructor starts the thread, which loops: wait up to 500 ms, then
 * swap out the pending table and pass it on. After shutDown sets the flag the loop ends, and one
 * last process call flushes what was queued meanwhile.
 */
package com.calvodex.adssp.server.reports.audit;

import com.calvodex.adssp.server.configuration.SoonToExpireHandler;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationAuditQueue extends Thread {

        public static Logger auditLogger = Logger.getLogger(NotificationAuditQueue.class.getName());
        private boolean shutDown = false;
        private Hashtable notificationStatus = new Hashtable();
        
        public NotificationAuditQueue(){
            auditLogger.log(Level.INFO, "Initializing NotificationAuditQueue");
            start();
        }

        public void run() {
            try {
                while (!shutDown) {
                    checkAndProcess();
                }
                process();
            } catch (Exception e) {
                auditLogger.log(Level.INFO, e.getMessage());
            }
        }

        public void checkAndProcess() {
            waitForUpdate(500);
            process();
        }

        public synchronized void waitForUpdate(long t) {
            try {
                // wait requires holding this object's monitor, which the synchronized modifier
                // provides; it returns after the timeout unless notified first.
                super.wait(t);
            } catch (Exception e) {
                auditLogger.log(Level.INFO, e.getMessage());
            }
        }

        public void process() {
            try {
                Hashtable notificationProps = null;
                synchronized (notificationStatus) {
                    // Swapping in a fresh table hands the whole batch over at once, so entries
                    // added during the handler call go to the next batch; the handler is called
                    // even for an empty batch.
                    notificationProps = notificationStatus;
                    notificationStatus = new Hashtable();
                }
                SoonToExpireHandler.getInstance();
                SoonToExpireHandler.addSTEDeliveryReport(notificationProps);
            } catch (Exception e) {
                auditLogger.log(Level.INFO, e.getMessage());
            }
        }

        public void shutDown() {
            auditLogger.log(Level.INFO, "Shutdown the NotificationAuditQueue");
            this.shutDown = true;
        }

        public void addToQueue(String key, Hashtable statusProps) {
            synchronized (notificationStatus) {
                // A repeated key replaces the earlier status; Hashtable throws
                // NullPointerException for a null key or value.
                notificationStatus.put(key, statusProps);
            }
        }
    }
