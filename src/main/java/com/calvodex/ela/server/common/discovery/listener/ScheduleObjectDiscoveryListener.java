package com.calvodex.ela.server.common.discovery.listener;

/**
 * ScheduleObjectDiscoveryListener.java <br>
 * <p>
 * This interface used for ListNer which must be invoked by schedule discovery activity.
 */
public interface ScheduleObjectDiscoveryListener extends ObjectDiscoveryListener {
	
	/**
	 * Invoking during Pre-Activity of FullFetch Schedule .
	 */
	public void preDiscovery();
	
	/**
	 * Invoking during Post-Activity of FullFetch Schedule .
	 * @param discoveryState : Full Fetch Success Status 
	 */
	public void postDiscovery(boolean discoveryState);

}
