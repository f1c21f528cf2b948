/*
 * Base for background jobs: setThreadJobInfo stores the job info and then calls generateJobId, so
 * getJobId returns null until that call.
 */
package com.calvodex.dsp.framework.zcp.impl.base;

import com.calvodex.dsp.framework.zcp.utils.ThreadJobInfo;

import java.util.HashMap;

public abstract class AdapterThreadJobBase {
	protected Long jobId = null;
	
	public ThreadJobInfo clz=null;
	
	public abstract void doJob(HashMap<String,String> jobParams);
	public abstract void doJob();
	public abstract void generateJobId();
	
	/**
	 * Returns this, so setup can chain straight into doJob.
	 */
	public  AdapterThreadJobBase setThreadJobInfo(ThreadJobInfo clz)
	{
		this.clz=clz;
		generateJobId();
		return this;
	}
	
	
	public Long	getJobId()
	{
	    return jobId;
	}

}
