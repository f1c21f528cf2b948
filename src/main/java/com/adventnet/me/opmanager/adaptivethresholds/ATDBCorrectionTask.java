/*
 * Runs removeStaleEntriesIfAny, then cacheATDetailsRowCount, so the cached count follows the
 * removal.
 */
package com.adventnet.me.opmanager.adaptivethresholds;

public class ATDBCorrectionTask implements Runnable{

	@Override
	public void run() {
            AdaptiveThresholdDBUtil.getInstance().removeStaleEntriesIfAny();
            AdaptiveThresholdDBUtil.getInstance().cacheATDetailsRowCount();
        }
    
    
}
