/*
 * Holds one process-wide flag saying whether event collection is stopped, created lazily as a
 * singleton through double-checked locking on a volatile instance field.
 */
package com.calvodex.dsp.framework.component.eventcollection;

import com.calvodex.dsp.framework.component.notification.NotificationMailManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EventCollectionStatus {
	private Boolean stopEventCollection=null;
	private static Logger logger=Logger.getLogger(EventCollectionStatus.class.getName());
	private static volatile EventCollectionStatus instance = null;
	public static EventCollectionStatus getInstance() {
		if (instance == null) {
			synchronized (EventCollectionStatus.class) {
				if (instance == null) {
					instance = new EventCollectionStatus();
				}
			}
		}
		return instance;
	}
	private EventCollectionStatus(){
		stopEventCollection=Boolean.FALSE;
	}
	public void startEventCollection(){
		logger.info("Going to start event collection");
		stopEventCollection=Boolean.FALSE;
	}
	public void stopEventCollection(){
		logger.info("Going to stop event collection");
		// The stop mail is sent only on a change from running to stopped. Repeated stop calls just
		// keep the flag true, and a mail failure is logged without preventing the stop.
		if(!stopEventCollection){
			try{
				NotificationMailManager.getInstance().sendEventCollectionStopMail();
			}catch(Exception e){
				logger.log(Level.SEVERE,"Error while sending event collection stopped mail",e);
			}
		}
		stopEventCollection=Boolean.TRUE;
	}
	public Boolean isEventCollectionStopped(){
		return stopEventCollection;
	}
}
