/*
 * Keeps a countdown of allowed actions that refills to a given count once its time window ends;
 * updateCtr spends one unit per call while any remain.
 */
package com.calvodex.dsp.framework.component.incidents.response;

import java.util.concurrent.atomic.AtomicLong;

public class AlertMailThresholdObject {

	AtomicLong ctr = new AtomicLong(0L);
	long startTime = 0L;
	long endTime = 0L;
	
	
	public void setValues(Long count , Long time ,Long timeFormat){
		
		if(System.currentTimeMillis() >= endTime){
			startTime = 0L;
		}
		
		if(startTime == 0L ){
			ctr.set(count);
			startTime = System.currentTimeMillis();
			// The window length is time times timeFormat in hours; for example, time 2 and
			// timeFormat 1 give 7,200,000 ms.
			endTime = startTime + (time*timeFormat*60*60*1000);
			}
			
	}
	
	public boolean updateCtr(){
		if (ctr.get() <= 0L) {
			return false;
		}
		ctr.decrementAndGet();
		return true;
	}
	
}
