/*
 * Adapts schedule actions for JDK API log collection. The two interval methods load a configured
 * format's collection with its JDK API store link, Schedule and Periodic rows, and change the
 * periodic interval only when a link exists. includeNewJDKAPIStoreConfig creates a minutes-based
 * periodic schedule and adds a link row to the caller's DataObject, tying the collection to that
 * schedule and its task instance. handleIBMScheduleDetails follows the same link from a host's DNS
 * name to its Task_Input rows and flips each one's admin status between 3 and 4.
 */
package com.calvodex.ela.server.logsource.device.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.schedule.config.ELABaseScheduleImpl;
import com.calvodex.ela.server.common.schedule.config.PeriodicScheduleImpl;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.adapter.ScheduleActionsAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.jdkapi.JDKAPIInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.jdkapi.JDKAPITaskIDCache;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class OPScheduleUtilImpl implements ScheduleActionsAdapter {

	@Override
	public void changeVCenterScheduleInterval(Row configuredFormat, Long monitorInterval)
			throws DataAccessException {

		// Fetches the collection row for the format's FORMAT_CONFIG_ID together with its JDK API
		// store, Schedule and Periodic rows as one DataObject.
		Criteria cri = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"), configuredFormat.get("FORMAT_CONFIG_ID"), 0);
		List<String> tableList = Arrays.asList("ELAConfiguredLogCollection", "ELACommonJDKAPIstoreConfig", "Schedule", "Periodic");
		DataObject dobj = PersistenceDBUtil.getPersistence().get(tableList, cri);
		
		// Only a collection with a JDK API store link has a periodic schedule to change; without
		// one the call does nothing.
		if(dobj.containsTable("ELACommonJDKAPIstoreConfig")) {
			ScheduleUtil.changePeriodicScheduleInterval(dobj,monitorInterval);
		}
		
	}

	@Override
	public void changeIBMScheduleInterval(Row configuredFormat, Long monitorInterval) throws  DataAccessException{
		Criteria cri = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"), configuredFormat.get("FORMAT_CONFIG_ID"), 0);
		List<String> tableList = Arrays.asList("ELAConfiguredLogCollection", "ELACommonJDKAPIstoreConfig", "Schedule", "Periodic");
		DataObject dobj = PersistenceDBUtil.getPersistence().get(tableList, cri);

		if(dobj.containsTable("ELACommonJDKAPIstoreConfig")) {
			ScheduleUtil.changePeriodicScheduleInterval(dobj,monitorInterval);
		}
	}

	@Override
	public void includeNewJDKAPIStoreConfig(DataObject configDO, LogStoreInfo info) throws  DataAccessException,BaseStatusCode{
		// The schedule has to exist first because the link row needs its SCHEDULE_ID and the
		// INSTANCE_ID of its Task_Input row.
		DataObject scheduleDO = createJDKCollectionSchedule(info);
		
		Row row = new Row("ELACommonJDKAPIstoreConfig");
		// STORE_ID holds the collection's COLLECTION_CONFIG_ID, which is the key the join in
		// handleIBMScheduleDetails matches against STORE_ID.
		row.set("STORE_ID", configDO.getFirstValue("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
		row.set("SCHEDULE_ID", scheduleDO.getFirstValue("Schedule", "SCHEDULE_ID"));
		row.set("INSTANCE_ID",  scheduleDO.getFirstValue("Task_Input", "INSTANCE_ID"));
		// The row is only added to configDO, and nothing here writes configDO to the database.
		configDO.addRow(row);

	}
	
	@Override
	public void handleIBMScheduleDetails(String dns_name) throws Exception {
		try {
			// The joins run from the host through its configured formats and collections to the
			// JDK API store link, its schedule and that schedule's Task_Input rows, and only
			// Task_Input columns are selected.
			SelectQueryImpl DnsNameSelector = new SelectQueryImpl(Table.getTable("Hosts"));

			DnsNameSelector.addJoin(new Join("Hosts", "ELAConfiguredLogFormats",
					new String[] { "HOST_ID" }, new String[] { "DEVICE_ID" }, 1));       
			DnsNameSelector.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection",
					new String[] { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" }, 1));
			DnsNameSelector.addJoin(new Join("ELAConfiguredLogCollection", "ELACommonJDKAPIstoreConfig",
					new String[] { "COLLECTION_CONFIG_ID" }, new String[] { "STORE_ID" }, 1));      
			DnsNameSelector.addJoin(new Join("ELACommonJDKAPIstoreConfig", "Schedule",
					new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));      
			DnsNameSelector.addJoin(
					new Join("Schedule", "Task_Input",
							new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" },
							1));    

			DnsNameSelector.addSelectColumn(Column.getColumn("Task_Input", "*"));
			DnsNameSelector.setCriteria(new Criteria(Column.getColumn("Hosts","DNS_NAME"), dns_name,0));

			DataObject taskDO = PersistenceDBUtil.getPersistence().get(DnsNameSelector);
			Iterator taskItr = taskDO.getRows("Task_Input");
			while(taskItr.hasNext()){
				Row taskRow = (Row) taskItr.next();
				// An ADMIN_STATUS that is not an Integer, or an INSTANCE_ID that is not a Long,
				// throws ClassCastException, which is caught below and skips the remaining rows.
				int admin_status = (int) taskRow.get("ADMIN_STATUS");
				long instance_id = (long) taskRow.get("INSTANCE_ID");

				Scheduler dbScheduler = (Scheduler) BeanUtil.lookup("Scheduler");

				// Toggle the task input between admin status 3 and 4
				if (3 == admin_status) {
					dbScheduler.setTaskInputAdminStatus(instance_id, 4);

				}else if(4 == admin_status){
					// A status other than 3 or 4 is left unchanged.
					dbScheduler.setTaskInputAdminStatus(instance_id, 3);

				}

			}

		} catch (Exception ex) {
			// Every exception is printed and swallowed, so callers never receive one despite the
			// throws clause.
			ex.printStackTrace();
		}
	}

	private DataObject createJDKCollectionSchedule(LogStoreInfo info) throws DataAccessException,BaseStatusCode {

		// The cached API entry for the log format supplies the task the schedule runs. The name
		// joins the format config ID, "_JDKAPI_" and the current milliseconds, for example
		// 42_JDKAPI_ followed by the time.
		JDKAPIInfo apiInfo = JDKAPITaskIDCache.getAPI(info.getLogFormat().getFormatID());
		String scheduleName = info.getFormatConfigID()+"_JDKAPI_"+System.currentTimeMillis();
		PeriodicScheduleImpl periodicSchedule = new PeriodicScheduleImpl(scheduleName,apiInfo.getTaskID());
		periodicSchedule.setUnitsOfTime(ELABaseScheduleImpl.UnitofTime.MINUTES);
		// The monitor interval is read as a number of minutes.
		periodicSchedule.setTimePeriod(info.getMonitorinterval());

		return periodicSchedule.createSchedule();

	}

}
