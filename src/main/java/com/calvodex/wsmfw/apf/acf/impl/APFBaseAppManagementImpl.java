/*
 * Base implementation of APFACFInterface. Its space, pool-name and template lookups return null
 * and its persistence comes from CommonUtil. Its capacity and queue checks go to the database and
 * to the APFQueueProcessor singleton. isThreadAvailable treats a fixed budget of 50 as thread
 * capacity and subtracts the rows currently counted in the action queue and in the retry queue.
 */
package com.calvodex.wsmfw.apf.acf.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.interfaces.APFACFInterface;
import com.calvodex.wsmfw.apf.acf.onpremise.action.queue.APFQueueProcessor;

import java.util.logging.Logger;

import org.json.JSONObject;

public class APFBaseAppManagementImpl implements APFACFInterface {
    
    private static final Logger LOGGER = Logger.getLogger(APFBaseAppManagementImpl.class.getName());

	/**
	 * Single budget shared by the action and retry queues in isThreadAvailable.
	 */
	private static final long TOTAL_THREADS_COUNT = 50;
    
	@Override
	public String getCommonSpaceName() {
		return null;
	}
	
	@Override
	public Persistence getCommonDBPersistence() {
		return CommonUtil.getPersistence();
	}
	
	@Override
	public String getThreadPoolName(String moduleName) {
		return null;
	}
	
	@Override
	public boolean isThreadAvailable() {
		// Counts rows whose QUEUE_STATUS is 1 or 2 under comparator 8, once per queue table.
		long actionQueueCount = DBUtilHandler.getTotalCount("APFExecutableActionQueue", new Criteria(Column.getColumn("APFExecutableActionQueue", "QUEUE_STATUS"), new long[] { 1L, 2L }, 8));
		long retryActionQueueCount = DBUtilHandler.getTotalCount("APFExecutableRetryActionQueue", new Criteria(Column.getColumn("APFExecutableRetryActionQueue", "QUEUE_STATUS"), new long[] { 1L, 2L }, 8));
		long availableThreads = TOTAL_THREADS_COUNT - (actionQueueCount + retryActionQueueCount);
		// For example 30 queued plus 20 retrying leaves 0, so no thread is available; a total
		// above 50 gives a negative number and also false.
		return availableThreads > 0;
	}

	@Override
	public JSONObject getApplicationsTemplates(Long appConfigId, String templateName) {
		return null;
	}
	
	@Override
	public boolean stopQueue(boolean isRetry) {
		APFQueueProcessor queueProcessor=APFQueueProcessor.getInstance();
		// Reports whether the retry queue or the main queue is empty, depending on isRetry, rather
		// than stopping anything itself.
		return isRetry?queueProcessor.isRetryQueueEmpty():queueProcessor.isQueueEmpty();
	}
	
}
