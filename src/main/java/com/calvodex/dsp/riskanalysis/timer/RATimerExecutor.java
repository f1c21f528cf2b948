package com.calvodex.dsp.riskanalysis.timer;

/**
 * Callback invoked by RATimerHandler; it receives the frequency in minutes whose group fired.
 */
public interface RATimerExecutor {

	public void executeCallBack(Integer timerFreq);
	
}
