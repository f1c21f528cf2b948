/*
 * Configures the map-generation background job as a singleton ThreadJobInfo. It supplies the
 * thread pool name, the cache name and the class names that implement the job for Zcp and
 * on-premises deployments. Under Zcp the pool name comes from a server property; otherwise it is a
 * fixed name.
 */
package com.calvodex.dsp.casb.deploy.common.threadjob.appmanager;

import com.calvodex.dsp.framework.zcp.impl.utils.ServerUtils;
import com.calvodex.dsp.framework.zcp.utils.ThreadJobInfo;
import com.calvodex.dsp.framework.zcp.utils.ZcpUtils;

public class MapDBGeneratorThreadJob extends ThreadJobInfo
{

    /**
     * Holder idiom: INSTANCE is created the first time getInstance is called, and JVM class
     * initialization makes that thread-safe.
     */
    private static final class InstanceHolder
    {
        public static final MapDBGeneratorThreadJob INSTANCE = new MapDBGeneratorThreadJob();

    }
    
    public final static MapDBGeneratorThreadJob getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public String getThreadPoolName()
    {
        if (ZcpUtils.isZcp())
        {
            return ServerUtils.getProperty("com.zoho.cpcloud.default_pool");
        }
        else
        {
            return "com.zoho.dsp.casb.MapDBGeneratorThreadJob";
        }
    }

    @Override
    public String getCacheName()
    {
        return "casb_mapdb_generator";
    }

    /**
     * The Zcp and on-premises class names are returned as plain strings, so a renamed implementing
     * class must be updated here too.
     */
    @Override
    protected String getZcpClassName()
    {
        return "com.me.cp.cloud.server.components.threadjob.appmanager.ZcpMapDBGeneratorThreadJob";
    }

    @Override
    protected String getOnPremClassName()
    {
        return "com.me.dsp.casb.op.threadjob.appmanager.PremMapDBGeneratorThreadJob";
    }

    
}
