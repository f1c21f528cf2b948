/*
 * Runs jobs on a named thread pool. generateJobId sets the inherited jobId. doJob optionally
 * caches inputs under that id, then reflectively builds the runnable named by the inherited clz
 * with the id and submits it to the pool named by clz. generateJobId must run first, because doJob
 * dereferences jobId before anything else. Failures while creating or submitting the runnable are
 * logged, not thrown.
 */
package com.calvodex.dsp.framework.zcp.impl.op;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterThreadJobBase;
import com.calvodex.dsp.framework.zcp.utils.ThreadManager;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdapterThreadJobOp extends AdapterThreadJobBase {

    private static final Logger LOGGER = Logger.getLogger(AdapterThreadJobOp.class.getName());

    @Override
    public void generateJobId() {
        //generate and set job id to jobId
        jobId = Long.parseLong(System.currentTimeMillis() + "" + Thread.currentThread().getId());
        LOGGER.info("Casb_Op - generateJobId - " + jobId);

    }

    @Override
    public void doJob() {
        doJob(null);
    }

    @Override
    public void doJob(HashMap<String, String> defaultInputs) {

        LOGGER.log(Level.FINE,"AdapterThreadJobOp : doJob :: jobID : {0}, defaultInput : {1} ", new Object[]{jobId.toString(), defaultInputs});

        if (defaultInputs != null) {
            // Inputs are cached under the job id text, the same id the runnable's constructor
            // receives; a null map skips caching.
            CacheHandler.put(jobId.toString(), defaultInputs);
        }

        try {
            //create runnable class object instance
            //pass jobId as constructor value
            //submit created runnable object instance to the thread pool executor
            String className = clz.getRunnableClassName();
            // The named class must be a Runnable with a public constructor taking a Long, or the
            // exception is logged and nothing is submitted.
            Runnable runnable = (Runnable) Class.forName(className).getConstructor(Long.class).newInstance(jobId);
            ExecutorService executor = ThreadManager.getExecutor(clz.getThreadPoolName());
            executor.submit(runnable);
            LOGGER.info("Casb_Op - doJob - " + className);

        } catch (Exception ex) {
            LOGGER.log(java.util.logging.Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }

    }

}
