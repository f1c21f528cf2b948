/*
 * Runs IIS log files through a shared queue that a pool of processor threads drains, creating all
 * of this lazily on the first getInstance call. That first call rewrites the STATUS of matching
 * IISLogAuditDetails rows, reads the thread count from the configuration table, and wraps a single
 * IISLogProcessor bound to the queue in a ProcessorPoolExecutor that it fills with processors.
 * addNewFile uses a lock-guarded set of audit ids so each id is queued only once until
 * removeFromLiveList releases it. shutdown relies on getInstance having run first, because
 * poolExecutor is only assigned there.
 */
package com.calvodex.ela.server.application.webserver.iis;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.Persistence;
import com.calvodex.ela.server.application.webserver.iis.processor.IISLogProcessor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutorImpl;
import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public class IISLogManager
{

	/**
	 * Starts at 1 and is overwritten from configuration during the first getInstance call.
	 */
	private static int maxThreads = 1;
	private static final Logger LOGGER = Logger.getLogger(IISLogManager.class.getName());
	
    private static CommonQueueImpl<IISLogProperties> logPropertiesCommonQueue = new CommonQueueImpl<IISLogProperties>();
    private static IISLogManager iisLogManager = null;
    /**
     * A single processor instance, bound to the same queue that addNewFile fills, is handed to the
     * pool executor.
     */
    private static IISLogProcessor logProcessor = new IISLogProcessor(logPropertiesCommonQueue);
    
    private static ProcessorPoolExecutor poolExecutor;
    
	/**
	 * Audit ids of files already queued; read and written only while LOCK is held.
	 */
	private static Set<Long> liveList = new HashSet<Long>();
	private static final ReentrantLock LOCK = new ReentrantLock();
    
    public static IISLogManager getInstance()
    {
        // Setup runs only while no instance exists, so later calls skip the database update and
        // the thread creation.
        if(iisLogManager == null)
        {
        	try
			{
				Persistence per = PersistenceDBUtil.getPersistence();
				
				// Runs before any processor exists; rows whose STATUS is 12145, 12195 or 12198 are
				// set to 12196, and any failure is only printed, so startup continues.
				UpdateQuery updateQuery = new UpdateQueryImpl("IISLogAuditDetails");
				updateQuery.setUpdateColumn("STATUS", 12196L);
				
				// 8 is the IN comparator
				Criteria logAuditCriteria = new Criteria(Column.getColumn("IISLogAuditDetails", "STATUS"), new Long[] {12145L, 12195L, 12198L}, 8);

				updateQuery.setCriteria(logAuditCriteria);
				
				per.update(updateQuery);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
        	
        	// The value is cast to String and parsed, so "4" gives four threads; a missing value
        	// falls back to 1, and a non-numeric string throws NumberFormatException out of
        	// getInstance.
        	Object val = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "MaxIISThreads");
        	if(val == null)
        	{
        		maxThreads = 1;
        	}
        	else
        	{
        		maxThreads = Integer.valueOf((String) val);
        	}
        	
        	poolExecutor = new ProcessorPoolExecutorImpl(logProcessor, maxThreads);
            // The instance is stored before processors are added; an IllegalAccessException from
            // addProcessor is printed and the loop moves on, so fewer than maxThreads processors
            // can end up running.
            iisLogManager = new IISLogManager();
          
            for(int i = 0; i < maxThreads; ++i)
            {
            	try 
				{
					poolExecutor.addProcessor();
				}
				catch (IllegalAccessException e) 
				{
					e.printStackTrace();
				} 
            }
        }
        return iisLogManager;
    }
    
    private static void addToLiveList(Long id)
	{
		LOCK.lock();
		try
		{
			liveList.add(id);
		}
		finally
		{
			LOCK.unlock();
		}
	}
    
    public static void removeFromLiveList(Long id)
	{
		LOCK.lock();
		try
		{
			liveList.remove(id);
		}
		finally
		{
			LOCK.unlock();
		}
	}
    
    private static boolean containsInLiveList(Long id)
	{
		boolean containsInList = false;
		LOCK.lock();
		try
		{
			containsInList = liveList.contains(id);
		}
		finally
		{
			LOCK.unlock();
		}
		return containsInList;
	}
    
    public void addNewFile(IISLogProperties logProperties) throws Exception
    {
        // The audit id comes from the collector behind the file parser's result handler, so that
        // handler must be an IISLogCollector or the cast throws.
        Long id = ((IISLogCollector) logProperties.getFileParser().getResultHandlerInterface()).getAuditId();
        
        // A file whose audit id is already live is ignored without any message.
        if(!containsInLiveList(id))
        {
        	addToLiveList(id);
        	
        	LOGGER.info("New Import File Arrived : " + logProperties.getCompleteFilePath());
        	try
        	{
        		logPropertiesCommonQueue.put(logProperties);
        	}
        	catch(Exception e)
        	{
        		// The id is released before rethrowing, so a later call for the same audit id can
        		// queue it again.
        		removeFromLiveList(id);
        		throw e;
        	}
        }
    }
    
    public void shutdown() throws InterruptedException
    {
    	// Waits for the pool first and only then asks the processor to stop, which it does only
    	// once the queue is empty.
    	poolExecutor.waitForCompletion();
    	logProcessor.stopIfQueueIsEmpty();
    }
}
