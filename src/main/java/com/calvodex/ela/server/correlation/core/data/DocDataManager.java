/*
 * Process-wide registry of RuleContainers keyed by rule ID, reached through the static get(). All
 * containers share one 10-thread scheduled pool that repeatedly runs each container's cleanup
 * processor. createRuleContainer returns an existing container or builds, registers and schedules
 * a new one; removeRuleCache unschedules, unregisters and flushes live data.
 */
package com.calvodex.ela.server.correlation.core.data;

import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DocDataManager {
	
	private static DocDataManager instence = new DocDataManager(); 
	
	public static DocDataManager get(){
		return instence;
	}
	
	private Map<Long, RuleContainer> correlation_data_container = new ConcurrentHashMap<>();	
	
	private final ScheduledThreadPoolExecutor docDataCleaner = new ScheduledThreadPoolExecutor(10) {
		@Override
		protected void beforeExecute(Thread thread, Runnable task) {
			thread.setName("correlation[data][cleanup]");
			super.beforeExecute(thread, task);
		}
	};
	
	
	public RuleContainer createRuleContainer(Long ruleID, int ruleType){
		RuleContainer ruleContainer = correlation_data_container.get(ruleID);
		if(ruleContainer != null) {
			return ruleContainer;
		}
		ruleContainer = new RuleContainer(ruleID, docDataCleaner, ruleType);
		correlation_data_container.put(ruleID, ruleContainer);
		initializeCleanupProcess(ruleContainer);
		return ruleContainer;
	}
	
	
	public RuleContainer getRuleContainer(Long ruleID){
		return correlation_data_container.get(ruleID);
	}
	
	public void removeRuleCache(Long ruleID){
		// The container is looked up before the map entry is removed so its cleanup processor can
		// still be found.
		removeCleanupProcess( correlation_data_container.get(ruleID));
		RuleContainer removedContainer = correlation_data_container.remove(ruleID);
		if(removedContainer != null) {
			removedContainer.flushLiveData();
		}
	}
	
	void initializeCleanupProcess(RuleContainer container) {
		if(container != null){
			long cleanupDelay = CorrConfigInfo.getDefaultColdLogProcessingPeriod();
			// Initial delay 0 makes the first cleanup run at once; later runs wait the configured
			// period in milliseconds after each run ends.
			docDataCleaner.scheduleWithFixedDelay(container.getCleanupProcessor(), 0, cleanupDelay, TimeUnit.MILLISECONDS);
		}
	}
	
	private void removeCleanupProcess(RuleContainer container) {
		if(container != null){
			docDataCleaner.remove(container.getCleanupProcessor());
		}
	}

	@Deprecated
	public Map<Long, RuleContainer> getDataContainer() {
		return correlation_data_container;
	}
	
	

}
