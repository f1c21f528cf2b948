/*
 * Configures the domain-review background job as a singleton ThreadJobInfo. It supplies the job's
 * thread pool, its cache name casb_appmanager_review, and the class names that implement it for
 * Zcp and on-premises deployments.
 */
package com.calvodex.dsp.casb.deploy.common.threadjob.appmanager;

import com.calvodex.dsp.framework.zcp.impl.utils.ServerUtils;
import com.calvodex.dsp.framework.zcp.utils.ThreadJobInfo;
import com.calvodex.dsp.framework.zcp.utils.ZcpUtils;

public class ReviewDomainsThreadJob extends ThreadJobInfo
{
    /**
     * INSTANCE is created lazily the first time getInstance is called, and class initialization
     * makes that thread-safe.
     */
    private static final class InstanceHolder
    {
        public final static ReviewDomainsThreadJob INSTANCE = new ReviewDomainsThreadJob();
    }

    public final static ReviewDomainsThreadJob getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Under Zcp the shared default pool name is read from a server property; otherwise a fixed
     * pool name is used.
     */
    @Override
    public String getThreadPoolName()
    {
        if (ZcpUtils.isZcp())
        {
            return ServerUtils.getProperty("com.zoho.cpcloud.default_pool");
        }
        else
        {
            return "com.zoho.dsp.casb.ReviewDomainThreadJob";
        }
    }

    @Override
    public String getCacheName()
    {

        return "casb_appmanager_review";
    }

    @Override
    public String getZcpClassName()
    {
        return "com.me.cp.cloud.server.components.threadjob.appmanager.ZcpReviewDomainsThreadJob";
    }

    @Override
    public String getOnPremClassName()
    {
        return "com.me.dsp.casb.op.threadjob.appmanager.PremReviewDomainsThreadJob";
    }

}
