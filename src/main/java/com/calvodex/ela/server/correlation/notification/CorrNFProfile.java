/*
 * Tracks, for one correlation rule and its notification profile, how many alerts have fired today
 * and whether the daily cap from NotificationManager has been reached. The count is seeded at
 * construction, raised by incrementCorrelationAlertsCount and cleared by
 * resetAlertTriggeredPerDay. The flag is checked against the current cap on every
 * isAlertTriggerLimitReached call, so a raised cap can clear it again.
 */
package com.calvodex.ela.server.correlation.notification;

import com.adventnet.sa.server.nf.NotificationManager;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CorrNFProfile {

	private final Long ruleID;

	private final Long nfID;
	
	private AtomicBoolean isAlertPerDayLimitReached = new AtomicBoolean(Boolean.FALSE);
	private AtomicInteger alertsTriggeredInADay= new AtomicInteger();

	private String ruleName;
	
	/**
	 * Package-private, so profiles are built by the handler in this package; a null ID throws
	 * NullPointerException. A seed at or above the cap sets the flag at once, e.g. cap 10 and seed
	 * 10 gives true.
	 */
	CorrNFProfile(Long ruleID, Long nfID, int alertsTriggeredPreviously) {
		this.ruleID = Objects.requireNonNull(ruleID);
		this.nfID = Objects.requireNonNull(nfID);
		alertsTriggeredInADay.set(alertsTriggeredPreviously);
		setAlertPerDayIfLimitReached(alertsTriggeredInADay.get());
	}

	public String getRuleName() {
		return ruleName;
	}

	void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public Long getRuleID() {
		return ruleID;
	}

	public Long getNfID() {
		return nfID;
	} 
	
	/**
	 * Only ever sets the flag; clearing it is left to isAlertTriggerLimitReached and
	 * resetAlertTriggeredPerDay.
	 */
	private void setAlertPerDayIfLimitReached(int alertTriggeredCount){
		if (alertTriggeredCount >= NotificationManager.getInstance().getMaximumAlertsCanBeTriggeredPerDay()) {
			isAlertPerDayLimitReached.set(Boolean.TRUE);
		}
	}
	
	public void incrementCorrelationAlertsCount() {
		int alertTriggeredCount = alertsTriggeredInADay.incrementAndGet();
		setAlertPerDayIfLimitReached(alertTriggeredCount);
	}

	/**
	 * Example: cap 10 and count 10 gives true; if the cap is later 20, the flag is cleared and
	 * false is returned.
	 */
	public boolean isAlertTriggerLimitReached() {
		if (alertsTriggeredInADay.get() >= NotificationManager.getInstance().getMaximumAlertsCanBeTriggeredPerDay()) {
			isAlertPerDayLimitReached.set(Boolean.TRUE);
		} else if (isAlertPerDayLimitReached.get()
				&& alertsTriggeredInADay.get() < NotificationManager.getInstance().getMaximumAlertsCanBeTriggeredPerDay()) {
			isAlertPerDayLimitReached.set(Boolean.FALSE);
		}
		return isAlertPerDayLimitReached.get();
	}
	
	public int getAlertTriggeredCount() {
		return alertsTriggeredInADay.get();
	}

	public void resetAlertTriggeredPerDay() {
		alertsTriggeredInADay.set(0);
		isAlertPerDayLimitReached.set(Boolean.FALSE);
	}

}
