/*
 * Holds up to maxCount items in memory and spills the rest into files in a dump folder through an
 * IDumpFileProcessor, which serialises and reads them back. The constructor lists accepted files
 * already in the folder so they are reloaded. A background DumpReadThread then moves files back
 * into memory whenever the in-memory queue has room. Consumers only ever poll or peek the
 * in-memory queue. dumpAndShutdown stops the reader and writes the remaining in-memory items to
 * files.
 */
package com.calvodex.dsp.framework.component.eventcollection;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

public class PersistentLinkedQueue<T> {

    private static Logger logger = Logger.getLogger(PersistentLinkedQueue.class.getName());
    private DumpReadThread readThread = null;
    private ConcurrentLinkedQueue<T> mainQueue = new ConcurrentLinkedQueue();
    /**
     * Names of dump files still waiting to be loaded, relative to dumpFolder, in the order they
     * were queued.
     */
    private ConcurrentLinkedQueue<String> fileNameList = new ConcurrentLinkedQueue();
    private File dumpFolder;
    private int maxCount;
    private Object writeLock = new Object();
    private IDumpFileProcessor dumpFileProcessor;
    private volatile boolean shutdown = false;

    public PersistentLinkedQueue(String name, String dumpFolderPath, int maxCount, IDumpFileProcessor dfp) {
        this.readThread = new DumpReadThread(name + "_ReadThread");
        this.dumpFolder = new File(dumpFolderPath);
        this.dumpFileProcessor = dfp;
        this.maxCount = maxCount;
        readTmpFileList();
        this.readThread.start();
    }

    protected void readTmpFileList() {
        try {
            if (!this.dumpFolder.exists()) {
                this.dumpFolder.mkdirs();
            }
            String[] listOfTmpFiles = this.dumpFolder.list();
            // Files the processor doesn't accept are left in the folder and ignored; accepted ones
            // are queued in the order File.list returns them.
            for (String tmpFile : listOfTmpFiles) {

                if (this.dumpFileProcessor.canAcceptFile(tmpFile)) {
                    String fileName = tmpFile;
                    this.fileNameList.add(fileName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public int size() {
        return this.mainQueue.size();
    }

    public int getTempQueueSize() {
        return this.fileNameList.size();
    }

    public boolean isEmpty() {
        return this.mainQueue.isEmpty();
    }

    /**
     * Adds straight to memory, bypassing the maxCount limit and any pending files.
     */
    public boolean addAll(Collection c) {
        return this.mainQueue.addAll(c);
    }

    public boolean add(T e) {
        // Once any file is waiting, new items are also spilled even if memory has room, so a newer
        // item isn't handed out ahead of older ones still on disk. The method always returns true.
        if (this.fileNameList.isEmpty() && this.mainQueue.size() < this.maxCount) {
            this.mainQueue.add(e);
        } else {
            this.fileNameList.add(this.dumpFileProcessor.WriteToFile(e, this.dumpFolder));
        }
        return true;
    }

    public T poll() {

        T t = mainQueue.poll();
        logger.info("mainqueue size : " + mainQueue.size());
        if (t == null) {
            logger.info("t is null");
        }
        return t;
    }

    public T peek() {
        return this.mainQueue.peek();
    }

    private class DumpReadThread extends Thread {

        public DumpReadThread(String name) {
            super(name);
        }

        public void run() {
            try {
                logger.info("Started reading from dump folder " + dumpFolder.getPath());
                while (!shutdown) {
                    try {
                        if (mainQueue.size() < maxCount) {
                            // Loads files one by one until memory reaches maxCount, no files
                            // remain, or shutdown is set; a file that loads as null is logged and
                            // its item dropped.
                            while (!shutdown && (size() < maxCount) && (fileNameList.size() > 0)) {
                                String fileName = dumpFolder.getPath() + File.separator + fileNameList.poll(); 
                                logger.info("loading from" + fileName);
                                T t = LoadFromFile(fileName);

                                if (t != null) 
                                {mainQueue.add(t);
                                } else 
                                { logger.info("filename : "+ fileName+" data is null");
                                }
                            }
                            Thread.sleep(200);
                        } else {
                            Thread.sleep(500);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception while loading ends the reader thread, and files still
                        // listed stay unloaded in this instance.
                        return;
                    }
                }
                logger.info("Reading thread ended");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private T LoadFromFile(String fileName) {
            FaCallableWrapper<T> callable = new FaCallableWrapper<T>("loading from " + fileName) {
                @Override
                protected T runTask() {
                    return (T) dumpFileProcessor.ReadFromFile(fileName);
                    }
                };
                T data = callable.call();
            return data;
        }
    }

    public void dumpAndShutdown() {
        // Setting the volatile flag makes the reader loop stop after its current step.
        shutdown = true;
        // This will dump the remaining data in queue to file
        for(Object obj: mainQueue)
        {
            // The returned file names aren't kept, so these files are found again only when a
            // later instance lists the same folder and canAcceptFile accepts them; the items also
            // remain in mainQueue.
            this.dumpFileProcessor.WriteToFile(obj, dumpFolder);
            }
        }
    
}
