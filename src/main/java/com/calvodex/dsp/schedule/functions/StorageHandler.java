/*
 * A singleton handler that supplies and stores the storage settings of a DSP schedule.
 * createObject builds a default Storage with the default path, and getObject fills a Storage from
 * a DspSchedule row. update appends a new DspSchedule row to a DataObject the caller is building
 * and takes SCHEDULE_ID from that DataObject's first Schedule row. The static delReports finds
 * successful, mapped audits older than the retention days kept in DspSystemParams and passes their
 * ids to ScheduleUIHandler, while deletefolders removes files recursively.
 */
package com.calvodex.dsp.schedule.functions;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.schedule.objects.Schedule;
import com.calvodex.dsp.schedule.objects.Storage;
import com.calvodex.dsp.schedule.objects.StorageFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is singleton
 *
 */
public class StorageHandler implements Handler, Observer {

	/**
	 * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
	 * instance to other threads.
	 */
	private static volatile StorageHandler instance = null;

	/**
	 * Built once at class load from the server.dir system property; if that property is unset, the
	 * concatenation makes the path start with "null".
	 */
	private static final String DEFAULT_STORAGE_PATH = System.getProperty("server.dir") + File.separator + "webapps"
			+ File.separator + "fap" + File.separator + "schedule-reports";
	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	private StorageHandler() {

	}

	/**
	 * The outer check skips locking once the instance exists, and the inner check stops two
	 * threads that both saw null from each creating one.
	 */
	public static StorageHandler getInstance() {
		if (instance == null) {
			synchronized (StorageHandler.class) {
				if (instance == null) {
					instance = new StorageHandler();
				}
			}
		}
		return instance;
	}

	public String getDefaultStoragePath() throws Exception {
		// The canonical form resolves ".." and links, which can throw an IOException.
		return (new File(DEFAULT_STORAGE_PATH)).getCanonicalPath();
	}

	@Override
	public Object createObject(Object schedule_id) throws Exception {
		Storage storage = new Storage();
		storage.setStorageFormatlist(getStorageFormats());
		// The default is the first entry, PDF, because of the order in which getStorageFormats
		// adds the formats.
		storage.setStorageformat(storage.getStorageFormatlist().get(0).toString());
		storage.setStoragePath(getDefaultStoragePath());
		return storage;
	}

	@Override
	public Object getObject(Object dsp_schedule_id) throws Exception {
		Criteria paramCri = new Criteria(Column.getColumn("DspSchedule", "DSP_SCHEDULE_ID"), dsp_schedule_id,
				QueryConstants.EQUAL);
		DataObject dataObj = DataAccess.get("DspSchedule", paramCri);
		Storage storage = new Storage();
		// Only the first row matching the id is read.
		Row row = dataObj.getFirstRow("DspSchedule");
		// The stored value is parsed as text, so anything other than "true" in any case, including
		// null, gives false.
		storage.setIsoverWriteExportedFile(Boolean.parseBoolean((String) row.get("OVERWRITE_EXISTING_REPORT")));
		storage.setStorageFormatlist(getStorageFormats());
		storage.setStorageformat((String) row.get("STORAGE_FORMAT"));
		storage.setStoragePath((String) row.get("STORAGE_PATH"));
		return storage;
	}

	@Override
	public Object deleteObject(Object schedule_id) throws Exception {
		// need not to handle
		return null;
	}

	@Override
	public Object saveObject(Object schedule_id) throws Exception {
		return null;
	}

	/**
	 * A new list is built on each call, so a caller can change its copy without affecting others.
	 */
	public List<StorageFormat> getStorageFormats() throws Exception {
		List<StorageFormat> storageFormatlist = new ArrayList<>();
		storageFormatlist.add(StorageFormat.PDF);
		storageFormatlist.add(StorageFormat.HTML);
		storageFormatlist.add(StorageFormat.XLSX);
		storageFormatlist.add(StorageFormat.CSV);
		return storageFormatlist;
	}

	/**
	 * Observer callback that receives the DataObject being assembled and the Schedule; it only
	 * adds a row and does not persist anything.
	 */
	@Override
	public void update(DataObject dataObject, Object object) throws Exception {
		Schedule schedule = (Schedule) object;
		Storage storage = schedule.getStorage();
		Row row = new Row("DspSchedule");
		// One timestamp is taken, so the created and modified times of the new row are equal.
		long time = System.currentTimeMillis();
		row.set("STORAGE_PATH", storage.getStoragePath());
		row.set("IS_CUSTOM", schedule.isCustomFrequency());
		row.set("STORAGE_FORMAT", storage.getStorageformat());
		row.set("OVERWRITE_EXISTING_REPORT", storage.isIsoverWriteExportedFile());
		row.set("LAST_MODIFIED_TIME", time);
		row.set("CREATED_TIME", time);
		row.set("USER_ID", AuthUtil.getUserCredential().getUserId());
		// The Schedule row has to be added to the same DataObject before this call, or there is no
		// SCHEDULE_ID to link to.
		row.set("SCHEDULE_ID", dataObject.getFirstRow("Schedule").get("SCHEDULE_ID"));
		row.set("MODULE_ID", schedule.getModuleId());
		dataObject.addRow(row);
	}

	@Override
	public Object updateObject(Object schedule_id) throws Exception {
		//need not to handle
		return null;
	}
	/**
	 * Returns "notScheduled" when there is no cleanReports parameter, "true" after every schedule
	 * is processed, and "false" on any exception, in which case deletions already made for earlier
	 * schedules remain.
	 */
	public static String delReports(String type) {
		reportLogger.log(Level.INFO,"[SCHEDULE RETENTION]:Deleting Reports : "+type);
		String status="false";
		String reportLife="";
		try {
		Criteria cleanCriteria = new Criteria(new Column("DspSystemParams","PARAM_NAME"),"cleanReports",QueryConstants.EQUAL);
		DataObject systemParams = CommonUtil.getPersistence().get("DspSystemParams",cleanCriteria);
		systemParams.getRows("DspSystemParams",(Criteria)null);
		if(systemParams.isEmpty())
		{
			return "notScheduled";
		}
		else
		{
			Row paramRow = systemParams.getFirstRow("DspSystemParams");
			// Number of days that reports are kept, stored as text.
			reportLife = (String)paramRow.get("PARAM_VALUE");
			SelectQuery scheduleQuery = new SelectQueryImpl(new Table("DspSchedule"));
			Criteria scheduleCriteria = new Criteria(new Column("DspSchedule","SCHEDULE_ID"),null,QueryConstants.NOT_EQUAL);
			// An inner join, so only DspSchedule rows that have a matching Schedule row are
			// visited.
			Join scheduleJoin = new Join("DspSchedule","Schedule",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN);
			scheduleQuery.setCriteria(scheduleCriteria);
			scheduleQuery.addSelectColumn(Column.getColumn("DspSchedule","*"));
			scheduleQuery.addJoin(scheduleJoin);
			scheduleQuery.addSelectColumn(Column.getColumn("Schedule","*"));
			DataObject dObj = CommonUtil.getPersistence().get(scheduleQuery);
			Iterator scheduleRows = dObj.getRows("DspSchedule");
			// executions within schedule
			while (scheduleRows.hasNext()) {
				JSONArray selectedReports = new JSONArray();
				Row scheduleRow = (Row) scheduleRows.next();
				Criteria scheduleNameCriteria = new Criteria(new Column("Schedule","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),QueryConstants.EQUAL);
				// The name is read from the joined rows already loaded, without another query.
				String scheduleName = dObj.getRow("Schedule",scheduleNameCriteria).getString("SCHEDULE_NAME");
				Criteria auditCriteria = new Criteria(new Column("Schedule_Audit","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),QueryConstants.EQUAL);
				auditCriteria = auditCriteria.and(new Criteria(new Column("Schedule_Audit","TASK_EXECUTION_STATUS"),"SUCCESS",QueryConstants.EQUAL));
				Table auditTable = new Table("Schedule_Audit");
				SelectQuery auditQuery = new SelectQueryImpl(auditTable);
				auditQuery.setCriteria(auditCriteria);
				Column allColumn = Column.getColumn(null, "*");
				ArrayList colList = new ArrayList();
				colList.add(allColumn);
				auditQuery.addSelectColumns(colList);
				// An inner join, so only audits that have a DSPSchedulerAuditMapping row are
				// considered.
				Join join =  new Join("Schedule_Audit","DSPSchedulerAuditMapping",new String[]{"AUDIT_ID"},new String[]{"AUDIT_ID"},Join.INNER_JOIN);
				auditQuery.addJoin(join);
				DataObject auditData = CommonUtil.getPersistence().get(auditQuery);
				Iterator auditRows = auditData.getRows("Schedule_Audit",(Criteria)null);
				// every iteration runs for one audit , check audit age
				while(auditRows.hasNext())
				{
					Row auditRow = (Row)auditRows.next();
					Criteria mappingCriteria = new Criteria(new Column("DSPSchedulerAuditMapping","AUDIT_ID"),auditRow.get("AUDIT_ID"),QueryConstants.EQUAL);
					Row mappingRow = auditData.getRow("DSPSchedulerAuditMapping",mappingCriteria);
					Date date = (Date) (Date)auditRow.get("SCHEDULE_START_TIME");
	                Long ctime = date.getTime();
	                Long diff = System.currentTimeMillis() - ctime;
	                // Milliseconds are truncated to whole hours, for example 49.9 hours becomes
	                // 49.
	                diff = diff/1000/60/60;
	                // Days are converted to hours; with reportLife "2", life is 48, so an audit
	                // started 49 hours ago is selected and one started 47 hours ago is kept. A
	                // non-integer value throws and makes the method return "false".
	                Long life = Long.parseLong(reportLife)*24;
	                if(diff>=life)
	                {
	                	selectedReports.put(((Long)mappingRow.get("AUDIT_ID")).longValue());
	                }
				}
				reportLogger.log(Level.INFO,String.format("[SCHEDULE RETENTION]:Deleting Reports of Schedule: %s",scheduleName));
				// Called for each schedule, even when no audit qualified and the array is empty.
				JSONObject deletionStatus = ScheduleUIHandler.getInstance().deleteScheduledReports(selectedReports,scheduleName);
				reportLogger.log(Level.INFO,String.format("[SCHEDULE RETENTION]:Deletion status : %s",deletionStatus.toString()));


			}
			status = "true";
		}
		}
		catch(Exception ex)
		{
            ex.printStackTrace();
            status= "false";
		}
		return status;

    }
    /**
     * Deletes files depth-first but never removes the directories themselves, and it stops with
     * false at the first file that cannot be deleted. When listFiles returns null, because the
     * path is missing or is not a directory, it returns true.
     */
    public static boolean deletefolders(String path) throws Exception
    {
	    File root = new File(path);
	    File[] list = root.listFiles();
	    if (list == null) 
	    {
	    	return true;
	    }
	    for ( File f : list )
	    {
	        if( f.isDirectory() )
	        {
	                if(!deletefolders( f.getAbsolutePath() ))
	                {
	                        return false;
	                }
	        }
	        else
	        {
	             File file = f.getAbsoluteFile();
	             if(!file.delete())
	             {
	                 return false;
	             }
	        }
	    }
	    return true;
    }
}
