/*
 * Wraps a ThreadPoolExecutor (five core and five maximum threads, a two-minute keep-alive, room
 * for 100 waiting tasks) together with a caller-supplied monitor thread and a shared lock object,
 * dspObject. Callers build it through getInstance, start the monitor with startExecutor, and hand
 * work to the pool through execute. addToDefaultQueue pushes work onto a separate linked list and
 * wakes a thread waiting on dspObject. Pool sizes and keep-alive can change at runtime, and
 * stopMoitoring wakes that waiter and stops the monitor.
 */
package com.calvodex.dsp.framework.objects.threadpool;

import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DSPThreadPoolExecutor {
	
	private static Logger logger = Logger.getLogger("com.adventnet");
    //Execution Pool
    private LinkedList<Runnable> runnableThreadQueue = null;
    //Thread Pool Configurations
    private Integer  maximumThreadPoolSize = 5;
    private Integer  coreThreadPoolSize    = 5;  
    private Long   threadTimeOut       = (long) 2;
    private TimeUnit timeUnit            = TimeUnit.MINUTES;
    /**
     * Must stay declared above threadQueue, because field initializers run in order and the
     * queue's capacity is read from this value when threadQueue is built.
     */
    private Integer  blockingQueueSize   = 100;
    //Thread Pools
    private BlockingQueue<Runnable> threadQueue   	  = new ArrayBlockingQueue<Runnable>(blockingQueueSize); //Queue for pending tasks
    private ThreadPoolExecutor      threadPoolExecutor     = null;
    private RejectedExecutionHandler threadRejectExecutionHandler = null;
    private ThreadFactory           threadFactory                 = null;

    private Thread threadPoolMonitor = null;

    public Object dspObject = null;
    private Boolean isTemporary = Boolean.TRUE;
    public static DSPThreadPoolExecutor getInstance(String poolName, Object object,Boolean isTemporary, Thread threadMonitor){
        DSPThreadPoolExecutor threadPoolEx = new DSPThreadPoolExecutor(poolName,object,isTemporary,threadMonitor);
        return threadPoolEx;
    }
    /**
     * threadMonitor must be non-null, because it is renamed here to poolName plus "_monitor"; it
     * is not started until startExecutor.
     */
    private DSPThreadPoolExecutor(String poolName, Object object, Boolean isTemporary, Thread threadMonitor){
        threadRejectExecutionHandler  = new DSPRejectedExecutionHandler();
        threadFactory                 = new DSPThreadPoolFactory(poolName); 
        threadPoolExecutor            = new ThreadPoolExecutor(coreThreadPoolSize,maximumThreadPoolSize, threadTimeOut, timeUnit, threadQueue,threadFactory,threadRejectExecutionHandler);
        runnableThreadQueue           = new LinkedList<Runnable>();
        this.isTemporary = isTemporary;
        this.threadPoolMonitor = threadMonitor;
        this.threadPoolMonitor.setName(poolName+"_monitor");
        this.dspObject = object;
        logger.log(Level.INFO, "Thread pool executer initialized for ->" + poolName);
    }
    /**
     * Thread.start may be called only once, so a second call throws IllegalThreadStateException.
     */
    public void startExecutor(){
        this.threadPoolMonitor.start();
    }
    public void execute(Runnable r)
    {
        threadPoolExecutor.execute(r);
    }
    
    /**
     * The add and the notify happen while holding dspObject's monitor, which notify requires; each
     * call wakes at most one thread waiting on dspObject and always returns TRUE.
     */
    public Boolean addToDefaultQueue(Runnable childThread){
        synchronized(dspObject){
            runnableThreadQueue.add(childThread);
            logger.log(Level.INFO, "RunnableThreadQueue : "+runnableThreadQueue.size());
            dspObject.notify();
        }
        return Boolean.TRUE;
    }
    public void setMaximumCoreSize(Integer coresize)
    {
        this.coreThreadPoolSize = coresize;
        // ThreadPoolExecutor rejects a core size above the maximum, so the maximum is raised
        // first; for example, with a maximum of 5, a core size of 8 sets both to 8.
        if (coreThreadPoolSize > maximumThreadPoolSize) {
            setMaximumPoolSize(coreThreadPoolSize);
        }
        this.threadPoolExecutor.setCorePoolSize(coreThreadPoolSize);
    }
    public void setMaximumPoolSize(Integer poolsize)
    {
        this.maximumThreadPoolSize = poolsize;
        this.threadPoolExecutor.setMaximumPoolSize(maximumThreadPoolSize);
    }
    public void setTimeOut(Long TimeOut)
    {
        this.threadTimeOut = TimeOut;
        this.threadPoolExecutor.setKeepAliveTime(TimeOut, timeUnit);
    }
    public Long getTimeOut()
    {
        return this.threadTimeOut;
    }
    public Integer getParallelExecutionCount()
    {
        // Reports the configured maximum thread count, not the number of threads currently
        // running.
        return this.maximumThreadPoolSize;
    }
    public void stopMoitoring()
    {
        // The waiter on dspObject is woken before the monitor is stopped; the pool's executor
        // itself is not shut down here.
        if(dspObject!=null) {
            synchronized(dspObject) {
                dspObject.notify();
            }
        }
        // Thread.destroy() is gone from the JDK; the monitor's own destroy() stops it.
        try {
            // getMethod finds only a public no-argument destroy on the monitor's runtime class or
            // its supertypes; if none exists or it throws, the failure is logged.
            this.threadPoolMonitor.getClass().getMethod("destroy").invoke(this.threadPoolMonitor);
        } catch (ReflectiveOperationException e) {
            logger.log(Level.WARNING, "Could not stop the monitor of the thread pool", e);
        }
    }
    public Integer getActiveCount(){
        return this.threadPoolExecutor.getActiveCount();
    }
    public Integer getQueueSize(){
        return this.threadQueue.size();
    }
    public Integer getBlockingQueueSize(){
        return this.blockingQueueSize;
    }
    @Override
    protected void finalize() throws Throwable{
        this.stopMoitoring();
        super.finalize();
    }
}
