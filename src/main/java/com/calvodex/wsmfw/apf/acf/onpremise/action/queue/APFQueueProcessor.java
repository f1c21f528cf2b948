package com.calvodex.wsmfw.apf.acf.onpremise.action.queue;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the queue rows submitted but not yet dispatched, one counter for the action queue and
 * one for the retry queue. A worker is started when a submission finds its counter at zero, and
 * runs until the counter is back at zero.
 */
public class APFQueueProcessor {

	private static final APFQueueProcessor INSTANCE = new APFQueueProcessor();

	private final AtomicLong queueCount = new AtomicLong();
	private final AtomicLong retryQueueCount = new AtomicLong();

	private APFQueueProcessor() {
	}

	public static APFQueueProcessor getInstance() {
		return INSTANCE;
	}

	public boolean isQueueEmpty() {
		return queueCount.get() <= 0;
	}

	public boolean isRetryQueueEmpty() {
		return retryQueueCount.get() <= 0;
	}

	public void increaseQueue() {
		queueCount.incrementAndGet();
	}

	public void increaseRetryQueue() {
		retryQueueCount.incrementAndGet();
	}

	/**
	 * Never goes below zero.
	 */
	public void decreseQueue() {
		queueCount.updateAndGet(count -> count > 0 ? count - 1 : 0);
	}

	public void decreaseRetryQueue() {
		retryQueueCount.updateAndGet(count -> count > 0 ? count - 1 : 0);
	}

	/**
	 * The worker hands in the number of pending rows it found, which becomes the count it works
	 * down; rows left over from an earlier run are counted again this way.
	 */
	public void reInitiateMissedQueueProcessor(int pendingCount) {
		queueCount.set(pendingCount);
	}

	public void reInitiateMissedRetryQueueProcessor(int pendingCount) {
		retryQueueCount.set(pendingCount);
	}

	public void setToDefault(boolean isRetry) {
		if (isRetry) {
			retryQueueCount.set(0);
		} else {
			queueCount.set(0);
		}
	}
}
