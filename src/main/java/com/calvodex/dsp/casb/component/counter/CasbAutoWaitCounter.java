/*
 * Throttles callers by counting within a time window. count() opens a window on its first call,
 * raises both its own waiter count and the inherited value, then checkAutoTrigger acts in one of
 * two ways. If the waiter count has passed maxValue, it puts the calling thread to sleep. If the
 * window has already ended, it restarts the window instead. The window start, end and waiter count
 * are shared by count, triggerOnZLErr, reset and resetWaiter, and a start time of zero means no
 * window is open.
 */
package com.calvodex.dsp.casb.component.counter;

import java.util.logging.Level;

/**
 * Counter that counts within a window of 'N' minutes.
 * 1. If the count exceeds the max limit within the window, it waits until the window ends
 * (at least 5 sec, at most 'N' min - 15 sec) and then counting starts anew.
 * 2. If the window ends before the max limit is reached, counting starts anew without waiting.
 * The window starts again with the next count.
 *
 */

public class CasbAutoWaitCounter extends CasbCounter {
	private long maxValue = 0;
	private long perNMin = 0;
	private long perNMilli = 0;
	private long triggerStartTime = 0;
	private long triggerEndTime = 0;
	private long waiterCount = 0;
	/**
	 * Upper bound on any sleep, the window length less 15 seconds; with perNMin = 1 it is 60000 -
	 * 15000 = 45000 ms.
	 */
	private long maxWaitDiff = 0;

	public CasbAutoWaitCounter(final String name, final Long inititalValue, final Long maxValue,
	        final Long resetTimeLimit) {
		super(name, inititalValue, CasbAutoWaitCounter.class);
		this.maxValue = maxValue;
		this.perNMin = resetTimeLimit;
		this.perNMilli = resetTimeLimit * 60 * 1000;
		this.maxWaitDiff = perNMilli - (15 * 1000);
	}

	public long waiterCount() {
		return waiterCount;
	}

	public long maxValue() {
		return maxValue;
	}

	public long perNMin() {
		return perNMin;
	}

	public long perNMilli() {
		return perNMilli;

	}

	public long maxWaitDiff() {
		return maxWaitDiff;
	}

	public long triggerStartTime() {
		return triggerStartTime;
	}

	public long triggerEndTime() {
		return triggerEndTime;
	}

	public void initTriggerTime() {
		triggerStartTime = System.currentTimeMillis();
		triggerEndTime = triggerStartTime + perNMilli();
		logger.log(Level.INFO, "Casb - Counter - :-> {0} - Timer Begins at {1} milli and Ends at {2}", new Object[] {
		        getName(), triggerStartTime(), triggerEndTime() });
	}

	private StringBuilder logStrPrefix() {
		final StringBuilder logStrBldr = new StringBuilder("Casb - Counter - :-> ").append(getName());
		logStrBldr.append(" : Max Limit - ").append(this.maxValue());
		logStrBldr.append(" : Waiter Count - ").append(this.waiterCount());
		logStrBldr.append(" : Autowait perNMin - ").append(this.perNMin());
		return logStrBldr;
	}

	private void triggerWait(final String triggerReason) {
		Long currentTimeMillis = System.currentTimeMillis();
		Long diff = triggerEndTime() - currentTimeMillis;
		// Clamps the time left in the window to at least 5000 ms and at most maxWaitDiff; with a
		// 1-minute window, 2 s left gives a 5000 ms sleep and 58 s left gives 45000 ms.
		diff = (diff < (5 * 1000)) ? 5 * 1000 : diff;
		diff = (diff > (maxWaitDiff())) ? maxWaitDiff() : diff;
		StringBuilder logStrBldr = logStrPrefix();
		logStrBldr.append(" :: ").append(triggerReason);
		logStrBldr.append(" : Triggering wait for ").append(diff).append(" milli (Min = 5000 ms, Max = ");
		logStrBldr.append(maxWaitDiff()).append(" ms)");
		logger.log(Level.INFO, logStrBldr.toString());
		try {
			Thread.sleep(diff);
		}
		catch (InterruptedException e) {
			// ignored
		}
	}

	/**
	 * Forces a wait whatever the count; with no open window one is started first, so the sleep is
	 * the full window clamped to maxWaitDiff, after which the waiter count returns to the initial
	 * value.
	 */
	public void triggerOnZLErr() {
		if (triggerStartTime() == 0) {
			initTriggerTime();
		}
		triggerWait("Wait triggered on ZL Err");
		this.resetWaiter(Boolean.TRUE);
	}

	private void checkAutoTrigger() {
		// Sleeps only when the count is strictly above maxValue: with maxValue 100 and initial
		// value 0 the 101st call waits, then the waiter count restarts at 1 so that call counts
		// toward the next window.
		if (waiterCount() > maxValue()) {
			final StringBuilder logStrBldr = new StringBuilder();
			logStrBldr.append("Auto triggered on Max Limit Reached");
			triggerWait(logStrBldr.toString());
			this.resetWaiter(Boolean.FALSE);
		}
		else {
			Long currentTimeMillis = System.currentTimeMillis();
			// The window passed without reaching the limit, so there is no sleep, only a restart;
			// the next count() opens a new window.
			if (triggerEndTime() < currentTimeMillis) {
				final StringBuilder logStrBldr = logStrPrefix();
				logStrBldr.append(" : Max Limit not reached within time");
				logger.log(Level.INFO, logStrBldr.toString());
				this.resetWaiter(Boolean.FALSE);
			}
		}
	}

	@Override
	public Long count() {
		if (this.triggerStartTime() == 0) {
			this.initTriggerTime();
		}
		this.waiterCount += 1;
		super.count();
		this.checkAutoTrigger();
		return this.waiterCount();
	}

	@Override
	public CasbCounter resetTo(Long resetTo) {
		// Only the inherited value is clamped, to one below the limit (150 becomes 99 for maxValue
		// 100); the waiter count is left as it is.
		if (resetTo >= this.maxValue()) {
			final StringBuilder logStrBldr = logStrPrefix();
			logStrBldr.append(" :: Given ResetTo = ").append(resetTo);
			resetTo = (this.maxValue() - 1);
			logStrBldr.append(" >= MaxLimit. So ResestTo changed to ").append(resetTo);
			logger.log(Level.INFO, logStrBldr.toString());
		}
		return super.resetTo(resetTo);
	}

	@Override
	public CasbCounter reset() {
		// Clears the window and the waiter count as well as the base value, so both counts return
		// to the initial value.
		this.resetWaiter(Boolean.TRUE);
		return super.reset();
	}

	public CasbCounter resetWaiter(boolean forceReset) {
		final StringBuilder logStrBldr = logStrPrefix();
		logStrBldr.append(" : Resetting wait counter data - waiterCount and triggerStartTime ");
		logger.log(Level.INFO, logStrBldr.toString());
		this.triggerEndTime = 0;
		this.triggerStartTime = 0;
		// With forceReset false, the current call is kept as the first count of the next window.
		this.waiterCount = forceReset ? this.getInitValue() : this.getInitValue() + 1;
		return this;
	}
}
