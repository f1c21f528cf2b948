/*
 * Describes a background job: subclasses supply a thread pool name, a cache name and two runnable
 * class names, and getRunnableClassName picks one of those according to ZcpUtils.isZcp().
 */
package com.calvodex.dsp.framework.zcp.utils;

public abstract class ThreadJobInfo {
    public abstract String getThreadPoolName();
    public abstract String getCacheName();
    protected abstract String getZcpClassName();
    protected abstract String getOnPremClassName();

    public String getRunnableClassName() throws Exception {
        if (ZcpUtils.isZcp()) {
            return getZcpClassName();
        } else {
            return getOnPremClassName();
        }
    }
}
