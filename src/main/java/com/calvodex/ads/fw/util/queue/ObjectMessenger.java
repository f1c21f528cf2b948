/*
 * Buffers serializable records in a bounded in-memory queue: producers fill it with storeMessage
 * and consumers take records with getMessage. The constructor reloads any records that an earlier
 * shutdown wrote to the dump file, then deletes the file. shutdown empties the queue into that
 * file again. Records therefore survive a restart when the same directory and file name are used.
 */
package com.calvodex.ads.fw.util.queue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A bounded queue of serializable records. On shutdown the records still queued are written to
 * the dump file, and a new messenger of the same file starts with them.
 */
public class ObjectMessenger<T extends Serializable> implements Messenger<T> {

    private static final Logger LOGGER = Logger.getLogger(ObjectMessenger.class.getName());
    private static final long WAIT_MILLIS = 1000L;

    private final File dumpFile;
    private final LinkedBlockingQueue<T> queue;

    public ObjectMessenger(String directory, String fileName, int maxQueueSize) {
        this.dumpFile = new File(directory, fileName);
        // Capacity bounds both storing and reloading. load must run after this line so that it has
        // a queue to fill.
        this.queue = new LinkedBlockingQueue<T>(maxQueueSize);
        load();
    }

    @SuppressWarnings("unchecked")
    private void load() {
        if (!this.dumpFile.isFile()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(this.dumpFile))) {
            for (Object record : (List<Object>) in.readObject()) {
                // offer silently drops any reloaded record beyond capacity; for example, 150
                // dumped records in a queue of 100 keep only the first 100.
                this.queue.offer((T) record);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Queued records of " + this.dumpFile + " could not be read", e);
        }
        // The file is deleted even when reading failed, so the same records are never loaded
        // twice.
        if (!this.dumpFile.delete()) {
            LOGGER.log(Level.WARNING, "Could not remove {0}", this.dumpFile);
        }
    }

    @Override
    public boolean storeMessage(T message) {
        return this.queue.offer(message);
    }

    @Override
    public T getMessage() {
        try {
            // Blocks for at most one second, then returns null.
            return this.queue.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see it.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    @Override
    public int size() {
        return this.queue.size();
    }

    @Override
    public void shutdown() {
        List<T> remaining = new ArrayList<T>();
        this.queue.drainTo(remaining);
        // An empty queue writes no file.
        if (remaining.isEmpty()) {
            return;
        }
        this.dumpFile.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(this.dumpFile))) {
            // Written as one List, the form load casts it back to.
            out.writeObject(new ArrayList<Object>(remaining));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Queued records could not be kept in " + this.dumpFile, e);
        }
    }
}
