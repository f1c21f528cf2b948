/*
 * Loads each on-premise job class by the name its ThreadJobInfo gives, builds it with a job id,
 * and looks up its named pool. It also checks that a job's inputs, stored in the cache under its
 * id, can be taken only once. server.home is pointed at the adapter test's temporary home for the
 * class and restored afterwards.
 */
package com.me.dsp.casb.op.threadjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.dsp.casb.deploy.common.threadjob.appmanager.MapDBGeneratorThreadJob;
import com.calvodex.dsp.casb.deploy.common.threadjob.appmanager.ReviewDomainsThreadJob;
import com.calvodex.dsp.casb.deploy.common.threadjob.sync.WebGatewaySyncThreadJob;
import com.calvodex.dsp.framework.zcp.utils.ThreadJobInfo;
import com.calvodex.dsp.framework.zcp.utils.ThreadManager;
import com.me.dsp.casb.op.zcp.impl.op.OnPremiseAdaptersTest;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The on-premise thread jobs are created by name with their job id (AdapterThreadJobOp.doJob) and
 * submitted to the pool their ThreadJobInfo names: the class must exist, take a Long, and have that
 * pool ready once loaded.
 */
public class PremThreadJobTest {

    /** Telling on-premise from ZCP loads the adapters, which read ${server.home}/conf. */
    @BeforeClass
    public static void serverHome() throws Exception {
        // Reuses the adapter test's setup, so the adapters read copies of the conf files from a
        // temporary home.
        OnPremiseAdaptersTest.serverHome();
    }

    @AfterClass
    public static void restoreHome() {
        OnPremiseAdaptersTest.restoreHome();
    }

    @Test
    public void everyJobLoadsByNameWithItsPool() throws Exception {
        ThreadJobInfo[] infos = {MapDBGeneratorThreadJob.getInstance(), ReviewDomainsThreadJob.getInstance(),
                WebGatewaySyncThreadJob.getInstance()};
        for (ThreadJobInfo info : infos) {
            String name = info.getRunnableClassName();
            // Each runnable class must live in this on-premise package.
            assertTrue(name, name.startsWith("com.me.dsp.casb.op.threadjob."));
            // The constructor takes a Long job id; 1 is the id passed here.
            Object job = Class.forName(name).getConstructor(Long.class).newInstance(1L);
            assertTrue(job instanceof Runnable);
            // The pool name is the message, so a missing executor names its pool.
            assertNotNull(info.getThreadPoolName(), ThreadManager.getExecutor(info.getThreadPoolName()));
        }
    }

    @Test
    public void inputsAreReadOnceFromTheCache() {
        Map<String, String> inputs = new HashMap<>();
        inputs.put("alias", "gw1");
        // The inputs are cached under "42", the string form of the id given to the job below.
        CacheHandler.put("42", inputs);
        // doJob is empty because only takeInputs is exercised.
        PremThreadJob job = new PremThreadJob(42L) {
            @Override
            protected void doJob(Map<String, String> in) {
            }
        };
        // The first take returns the cached map and the second is empty, so inputs are consumed
        // once.
        assertEquals("gw1", job.takeInputs().get("alias"));
        assertTrue(job.takeInputs().isEmpty());
    }
}
