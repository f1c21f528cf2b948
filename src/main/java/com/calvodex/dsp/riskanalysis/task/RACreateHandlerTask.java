/*
 * Creates automatic schedules for file servers in RAServerConfig that have no SCHEDULE_ID, but
 * only while schedule configuration is disabled in RaParams. Because run holds the class lock, two
 * run calls never query and create schedules at the same time.
 */
package com.calvodex.dsp.riskanalysis.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.riskanalysis.RaParams;
import com.calvodex.dsp.riskanalysis.schedule.automatic.AutomaticScheduleHandler;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Logger;

/**
 *  Task that creates schedules for file servers which have none configured.
 *
 */

public class RACreateHandlerTask implements Runnable {

	private static Logger logger = Logger.getLogger("RAScanLogger");

	@Override
	public void run() {
		synchronized(RACreateHandlerTask.class){
			createFailedSchedules(); 
		}
	}

	public void createFailedSchedules() {
		try {
			if(!RaParams.isScheduleConfigEnabled()) {
				// file servers whose SCHEDULE_ID is null
				Criteria criteria = new Criteria(Column.getColumn("RAServerConfig","SCHEDULE_ID"), null , 0);
				DataObject dataObj = CommonUtil.getPersistence().get("RAServerConfig",criteria);
				Iterator it = dataObj.getRows("RAServerConfig");
				while(it.hasNext()) {
					Row r = (Row) it.next();
					// An exception for one server exits the loop, so the servers after it are
					// handled only on a later run; the error is just printed.
					AutomaticScheduleHandler.createScheduleForFileServer((Long)r.get("FILE_SERVER_ID"));
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}

	}
}
