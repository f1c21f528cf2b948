/*
 * Deletes old rows from Schedule_Audit for a fixed set of schedules, each kept for its own number
 * of days. For every map entry, purgeScheduleAuditData resolves the schedule id and looks for its
 * row in Calendar or, failing that, Periodic. It then computes a cutoff of now minus the entry's
 * days and deletes that schedule's audit rows compared against the cutoff on SCHEDULE_FINISH_TIME.
 * Each entry runs in its own try block, so one failure is logged and the rest still run.
 */
package com.calvodex.dsp.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleAuditPurgeTask {
	static final Logger LOGGER = Logger.getLogger(ScheduleAuditPurgeTask.class.getSimpleName());
	/**
	 * Maps a schedule key to the number of days its audit rows are kept. As a HashMap, its entries
	 * are visited in no fixed order.
	 */
	static HashMap<String, Long> scheduleUVHList = null;
	static {
		scheduleUVHList = new HashMap<>();
		scheduleUVHList.put("casb_1", 730L);
		scheduleUVHList.put("casb_3", 730L);
		scheduleUVHList.put("casb_6", 180L);
		scheduleUVHList.put("FW_1", 365L);
		scheduleUVHList.put("FW_5", 365L);
		scheduleUVHList.put("FW_6", 30L);
		scheduleUVHList.put("FW_7", 365L);
		scheduleUVHList.put("FW_8", 365L);
		scheduleUVHList.put("FW_9", 30L);
		scheduleUVHList.put("FW_10", 30L);
		scheduleUVHList.put("FW_11", 365L);
		scheduleUVHList.put("FW_12", 10L);
		scheduleUVHList.put("FW_13", 30L);
		scheduleUVHList.put("FW_50", 180L);
		scheduleUVHList.put("FAU_1", 30L);
		scheduleUVHList.put("FAN_1", 10L);
		scheduleUVHList.put("FAN_5", 10L);
		scheduleUVHList.put("FAN_3", 10L);
		scheduleUVHList.put("FAN_4", 10L);
		scheduleUVHList.put("FAN_6", 10L);
		scheduleUVHList.put("RA_1", 180L);
	}

	public static void purgeScheduleAuditData() {
		LOGGER.log(Level.INFO, "ScheduleAuditPurgeTask : purgeScheduleAuditData :: start");
		
		Long deleteOlderthanInMilliSec = 0L;
		for (Map.Entry<String, Long> uvh : scheduleUVHList.entrySet()) {
			try {
				
				// The key gets a prefix and is looked up through DBObjectUtil, which gives the
				// schedule id used in every query below.
				String uvhStr = "Schedule:schedule_id:" + uvh.getKey();
				Long scheduleID = DBObjectUtil.getUVHValues("Schedule_Audit", uvhStr);
				Criteria crit = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleID,
						0);
				DataObject dataObject = DBUtils.getPersistence().get("Calendar", crit);
				if (!dataObject.isEmpty()) {
					Long purge_days = uvh.getValue();
					// Days become milliseconds in long arithmetic, which matters for long periods:
					// 730 days is 63,072,000,000 ms, beyond int range. For 30 days the cutoff is
					// now minus 2,592,000,000 ms.
					deleteOlderthanInMilliSec = System.currentTimeMillis() - purge_days * 24L * 60L * 60L * 1000L; // 60 * 60 * 1000 is for hour
				} else {
					// Periodic is consulted only when the schedule has no Calendar row.
					crit = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleID, 0);
					dataObject = DBUtils.getPersistence().get("Periodic", crit);
					if (!dataObject.isEmpty()) {
						Long purge_days = uvh.getValue();
						deleteOlderthanInMilliSec = System.currentTimeMillis()
								- purge_days * 24L * 60L * 60L * 1000L; // 60 * 60 * 1000 is for hour
					}
				}

				Criteria delCrit = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleID,
						0);
				delCrit = delCrit.and(new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_FINISH_TIME"),
						(new Timestamp(deleteOlderthanInMilliSec)), 7));

				DBUtils.getPersistenceLite().delete(delCrit);

				LOGGER.log(Level.INFO,
						"ScheduleAuditPurgeTask : purgeScheduleAuditData :: Purge audit data for scheduleID : "
								+ scheduleID + " ranUpto : "
								+ (new Timestamp(deleteOlderthanInMilliSec)));
			} catch (Exception ex) {
				// Only the message is logged at INFO; the stack trace goes to standard error.
				LOGGER.log(Level.INFO,
						"ScheduleAuditPurgeTask : purgeScheduleAuditData :: Exception : " + ex.getMessage());
				ex.printStackTrace();
			}
			LOGGER.log(Level.INFO, "ScheduleAuditPurgeTask : purgeScheduleAuditData :: end");
		}
	}
}
