/*
 * Subject contract: register and remove observers, and notify each with a DataObject and payload.
 */
package com.calvodex.dsp.schedule.functions;

import com.adventnet.persistence.DataObject;

public interface ScheduleObserver {

	void registerObserver(Observer o);

	void unregisterObserver(Observer o);

	void notifyObservers(DataObject dataObject,Object object) throws Exception;
}
