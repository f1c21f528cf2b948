/*
 * Runs folder-level tasks on a fixed-size executor and keeps the Future of each task submitted
 * through runTask so they can be cancelled together. runTask submits under the instance lock, and
 * getQueueSize reports the tasks still waiting in the executor queue. terminate shuts the executor
 * down, cancels the recorded futures without interrupting them, and returns the executor so the
 * caller can wait for it to finish.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

public class FolderThreadPool
{
    private ExecutorService executorService = null;
    /**
     * Holds one entry per task submitted through runTask; the list only grows until terminate
     * clears it.
     */
    private List<Future> futures;

    public FolderThreadPool(int threadCount)
    {
        // threadCount must be at least 1, otherwise the executor factory throws
        // IllegalArgumentException.
        executorService = Executors.newFixedThreadPool(threadCount);
        futures = new ArrayList<Future>();

    }

    public synchronized void runTask(Runnable task)
    {
        try
        {
            // On rejection, block until the task can be put on the executor's queue
            ((ThreadPoolExecutor)executorService).setRejectedExecutionHandler(new RejectedExecutionHandler()
            {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
                {
                    try
                    {
                        // put waits until the queue has room; if the wait is interrupted, the task
                        // is logged and dropped.
                        executor.getQueue().put(r);
                    }
                    catch (InterruptedException e)
                    {
                        LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                    }
                }
            });
            // Submission failures are logged and swallowed, so the caller gets no signal that the
            // task was not queued.
            addFuture(executorService.submit(task));
        }
        catch (RejectedExecutionException rejEx)
        {
            LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(rejEx));
        }
        catch (Exception ex)
        {
            LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
        }
    }

    private void addFuture(Future future)
    {
        futures.add(future);
    }

    public synchronized int getQueueSize()
    {
        LogWriter.office365.log(Level.FINE, "API called: FolderThreadPool.getQueueSize()");
        BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) executorService).getQueue();

        // Counts only tasks waiting for a thread, not those already running.
        return queue.size();
    }
    public void shutDown()
    {
        LogWriter.office365.log(Level.FINE, "API called: FolderThreadPool.shutDown()");
        executorService.shutdown();
    }

    public boolean isTerminated()
    {
        try
        {
            return executorService.isTerminated();
        }
        catch (Exception e)
        {
            LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
        }
        // Reports the pool as terminated when the executor cannot be queried.
        return true;
    }

    public ExecutorService terminate()
    {
        LogWriter.office365.log(Level.FINE, "API called: FolderThreadPool.terminate()");
        this.shutDown();

        for (Future future : futures)
        {
            // cancel(false) stops queued tasks from starting but lets running ones finish.
            future.cancel(false);
        }

        futures.clear();

        return executorService;
    }
}
