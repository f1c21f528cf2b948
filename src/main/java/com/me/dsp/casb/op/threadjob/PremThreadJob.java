package com.me.dsp.casb.op.threadjob;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.utils.ThreadJobInfo;
import com.calvodex.dsp.framework.zcp.utils.ThreadManager;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the on-premise thread jobs. AdapterThreadJobOp creates the job by name with its job id,
 * after putting the job's inputs in the cache under that id, and submits it to the pool the job's
 * ThreadJobInfo names. Nothing else sets those pools up, so each job class sets up its own pool when
 * it is loaded, which happens before the adapter asks for the pool.
 */
public abstract class PremThreadJob implements Runnable {

    protected static final Logger LOGGER = Logger.getLogger("CPLogger");

    protected final Long jobId;

    protected PremThreadJob(Long jobId) {
        this.jobId = jobId;
    }

    /** Sets up the pool the job info names, with one thread, so jobs of one kind run one after another. */
    protected static void setupPool(ThreadJobInfo info) {
        ThreadManager.setupExecutorService(info.getThreadPoolName(), 1);
    }

    /** The inputs the caller passed to doJob; empty when there were none. Read once, then dropped from the cache. */
    @SuppressWarnings("unchecked")
    protected Map<String, String> takeInputs() {
        String key = String.valueOf(jobId);
        Object inputs = CacheHandler.get(key);
        CacheHandler.removeCache(key);
        return inputs instanceof Map ? (Map<String, String>) inputs : Collections.<String, String>emptyMap();
    }

    protected abstract void doJob(Map<String, String> inputs) throws Exception;

    @Override
    public void run() {
        try {
            doJob(takeInputs());
        } catch (Throwable ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
    }
}
