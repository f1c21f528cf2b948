/*
 * Singleton thread-job descriptor for gateway sync. It gives the base ThreadJobInfo a pool name, a
 * cache name and two implementation class names, one for ZCP and one for on-premise.
 */
package com.calvodex.dsp.casb.deploy.common.threadjob.sync;

import com.calvodex.dsp.framework.zcp.impl.utils.ServerUtils;
import com.calvodex.dsp.framework.zcp.utils.ThreadJobInfo;
import com.calvodex.dsp.framework.zcp.utils.ZcpUtils;

public class WebGatewaySyncThreadJob extends ThreadJobInfo {

	/**
	 * Holder idiom: the JVM initializes InstanceHolder on the first getInstance call, so exactly
	 * one instance is created, and only when first needed.
	 */
	private static final class InstanceHolder {
	    public static final WebGatewaySyncThreadJob INSTANCE = new WebGatewaySyncThreadJob();
	}
	
	public static final WebGatewaySyncThreadJob getInstance() {
		return InstanceHolder.INSTANCE;
	}	

	@Override
	public String getThreadPoolName() {
		// Under ZCP the pool name is read from a server property. Otherwise a fixed pool name is
		// returned.
		if(ZcpUtils.isZcp()){	  
			 return ServerUtils.getProperty("com.zoho.cpcloud.default_pool"); 
			 }
		return "com.zoho.dsp.casb.MapDBGeneratorThreadJob";
	}

	@Override
	public String getCacheName() {
		return "casb_gateway_sync";
	}
 
	@Override
	protected String getZcpClassName() {
		return "com.me.cp.cloud.server.components.threadjob.sync.ZcpWebGatewaySyncThreadJob";
	}

	@Override
	protected String getOnPremClassName() {
		return "com.me.dsp.casb.op.threadjob.sync.PremWebGatewaySyncThreadJob";
	}

}
