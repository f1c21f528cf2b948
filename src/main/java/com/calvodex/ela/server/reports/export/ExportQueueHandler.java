/*
 * Entry point for queuing report exports. Static initialisation creates one shared queue, a single
 * ExportQueue processor over it, and a pool executor with six processors. add puts jobs on that
 * queue for the processors to take. All state is static, so the singleton instance is only a
 * handle.
 */
package com.calvodex.ela.server.reports.export;

import com.calvodex.ads.fw.common.executors.processor.ProcessorPoolExecutor;
import com.calvodex.ads.fw.common.executors.processor.ProcessorPoolExecutorImpl;
import com.calvodex.ads.fw.common.executors.queue.ConcurrentQueueImpl;

import java.util.logging.Logger;

public class ExportQueueHandler {

  private static ExportQueueHandler instance=null;

  private static final int MAX_THREADS = 6;
  private static final Logger LOGGER = Logger.getLogger(ExportQueueHandler.class.getName());
  private static final ConcurrentQueueImpl<ExportDetails> EXPORT_DETAILS_COMMON_QUEUE = new ConcurrentQueueImpl<ExportDetails>();
  private static final ExportQueue EXPORT_QUEUE_PROCESSOR = new ExportQueue(EXPORT_DETAILS_COMMON_QUEUE);
  private static final ProcessorPoolExecutor EXECUTOR = new ProcessorPoolExecutorImpl(EXPORT_QUEUE_PROCESSOR, MAX_THREADS);
   /**
    * Static fields initialise first in declaration order, so EXECUTOR exists here. A failed
    * addProcessor is only printed, which leaves fewer workers.
    */
   static
   {
      for(int i=0; i<MAX_THREADS; i++){
        try {
          EXECUTOR.addProcessor();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
      }
   }

   public static synchronized ExportQueueHandler getInstance(){
      if(instance==null){
        instance=new ExportQueueHandler();
      }
      return instance;
   }

   /**
    * Enqueue errors are printed and not rethrown, so the caller never learns that a job was
    * dropped.
    */
   public void add(ExportDetails ed){
     try{
       LOGGER.info("Existing exports in Queue : "+ EXPORT_DETAILS_COMMON_QUEUE.size() );
       LOGGER.info("Adding export in Queue : "+ ed.getReportName() );
        EXPORT_DETAILS_COMMON_QUEUE.add(ed);
   } catch(Exception e){
      e.printStackTrace();
    }

   }

} //End of class
