/*
 * Static helpers that archive old audit report tables and track them in backup metadata.
 * backupData reads the retention period and enabled flag from DspBackupDataConfig, and
 * getAllServerAuditDataTables picks the DspMetaTable entries older than that period. dumpTable
 * then dumps each of those tables with the archive password, and backUpmetaTableRow records each
 * successful dump in DspBackUpMetaTable, deletes its DspMetaTable row and drops the table.
 * autoBackup queues older backup files for unloading. CreatebackupTableData seeds the default
 * configuration once, and the other methods read the backup settings and build the category list.
 */
package com.calvodex.dsp.framework.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.archive.ArchiveFileAPI;
import com.calvodex.dsp.framework.component.archive.RestoreArchivedEventTable;
import com.calvodex.dsp.framework.component.backup.Backup;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.technician.TechnicianHandler;
import com.calvodex.dsp.framework.utils.query.QueryUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackupTableUtil
{
	private static Logger	logger	= Logger.getLogger(BackupTableUtil.class.getName());

	/**
	 * Builds the list in a fixed order: "All" first, then one localized name per distinct
	 * CATEGORY_DISPLAY_NAME of configured tables that have backup metadata, then the localized
	 * import-log label. If the query throws, the entries gathered so far are returned.
	 */
	public static ArrayList<String> getCategoriesList()
	{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		ArrayList<String> categoryList = new ArrayList<String>();
		DataSet dataSet = null;
		Connection connection = null;
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspBackUpMetaTable"));

			// The inner join keeps only categories whose tables appear in both tables, matched on
			// TABLE_NAME.
			Join audBackUpMetaEventCategoriesJoin = new Join("DspBackUpMetaTable","DspBackupDataConfig", new String[]
			{ "TABLE_NAME" }, new String[]
			{ "TABLE_NAME" }, Join.INNER_JOIN);
			selectQuery.addJoin(audBackUpMetaEventCategoriesJoin);

			List groupList = new ArrayList();
			groupList.add(Column.getColumn("DspBackupDataConfig", "CATEGORY_DISPLAY_NAME"));
			GroupByClause gr = new GroupByClause(groupList);
			// Grouping on the display name gives one row per category, even when several tables
			// share it.
			selectQuery.setGroupByClause(gr);


			selectQuery.addSelectColumn(Column.getColumn("DspBackupDataConfig", "CATEGORY_DISPLAY_NAME"));

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);

			categoryList.add("All");

			while (dataSet.next())
			{
				String categoryName = rb.getString((String)dataSet.getValue("CATEGORY_DISPLAY_NAME"));
				categoryList.add(categoryName);
			}
			categoryList.add(rb.getString("adap.AdminController.Import_Log_File"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (dataSet != null)
				{
					dataSet.close();
				}
				if (connection != null)
					connection.close();
			}
			catch (SQLException se)
			{
				se.printStackTrace();
			}
		}
		return categoryList;
	}

	/**
	 * Each row overwrites the same two keys, so the map ends up holding the last row's TIME_PERIOD
	 * and IS_BACKUP. With no rows, or on an error, the map is empty.
	 */
	public static HashMap getBackUpTableSettings()
	{
		Connection connection = null;
		DataSet dataSet = null;

		HashMap backUpDataMap = new HashMap();
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspBackupDataConfig"));

			selectQuery.addSelectColumn(Column.getColumn("DspBackupDataConfig", "TIME_PERIOD"));
			selectQuery.addSelectColumn(Column.getColumn("DspBackupDataConfig", "IS_BACKUP"));

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();

			dataSet = relationalAPI.executeQuery(selectQuery, connection);

			while(dataSet.next())
			{
				long timePeriod = Long.valueOf(dataSet.getValue("TIME_PERIOD").toString());
				boolean isBackUp = Boolean.valueOf(dataSet.getValue("IS_BACKUP").toString());

				backUpDataMap.put("TIME_PERIOD", timePeriod);
				backUpDataMap.put("IS_BACKUP", isBackUp);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (connection != null)
					connection.close();
				if(dataSet != null)
					dataSet.close();
			}
			catch (SQLException se)
			{
				se.printStackTrace();
			}
		}

		return backUpDataMap;
	}

	/**
	 * Runs the first-time setup only while no DspSchedulerStatus row named "Archive" exists. It
	 * creates the Backup folder under the working directory, saves the 180-day enabled default,
	 * and then writes the "Archive" status row so later calls skip all of this.
	 */
	public static void CreatebackupTableData()
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("DspSchedulerStatus", "SCHEDULER_NAME"), "Archive", QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("DspSchedulerStatus", crit);

			if(dataObject.isEmpty())
			{

				HashMap<String,Object> backupTableMap = new HashMap<String,Object>();

				String folder = System.getProperty("user.dir") + File.separator + "Backup";
				File file = new File(folder);
				// mkdir's result is not checked, so an existing folder is simply reused.
				file.mkdir();

				//by default Time Period is 6 months
				backupTableMap.put("TIME_PERIOD", 180);
				backupTableMap.put("IS_BACKUP", true);

				updateBackUpTableData(backupTableMap,folder);
				crit = new Criteria(Column.getColumn("DspSchedulerStatus", "SCHEDULER_NAME"), "Archive", QueryConstants.EQUAL);
				dataObject = CommonUtil.getPersistence().constructDataObject();
				Row row = new Row("DspSchedulerStatus");
				row.set("STATUS", "true");
				row.set("SCHEDULER_NAME", "Archive");
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);

			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Stores TIME_PERIOD and IS_BACKUP from the map into the single DspBackupDataConfig row. It
	 * updates the row whose TIME_PERIOD is set, or creates a new row when there is none. It also
	 * registers the folder as the base archive directory. Errors propagate to the caller, and the
	 * result is true whenever it returns.
	 */
	public static boolean updateBackUpTableData(HashMap backupTableMap,String folder) throws Exception
	{
		boolean b=true;
		HashMap archiveConfigMap = new  HashMap();
		archiveConfigMap.put("BASE_ARCHIVE_DIRECTORY",folder);
		Criteria crit = new Criteria(Column.getColumn("DspBackupDataConfig", "TIME_PERIOD"), null, QueryConstants.NOT_EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("DspBackupDataConfig", crit);
		Row row = null;
		if (dataObject.isEmpty())
		{
			dataObject = CommonUtil.getPersistence().get("DspBackupDataConfig", (Row) null);
			row = new Row("DspBackupDataConfig");
		}
		else
		{
			row = dataObject.getRow("DspBackupDataConfig");
		}

		row.set("TIME_PERIOD", backupTableMap.get("TIME_PERIOD"));
		row.set("IS_BACKUP", backupTableMap.get("IS_BACKUP"));
		// On the empty path the new row is added to the fetched object; otherwise the fetched row
		// is modified in place.
		if (dataObject.isEmpty())
		{
			dataObject.addRow(row);
		}
		else
		{
			dataObject.updateRow(row);
		}

		ArchiveFileAPI.getInstance().addOrUpdateArchiveConfig(archiveConfigMap);

		// The object is checked again here after the row has been added, so a newly added row also
		// makes it non-empty and this check takes the update branch.
		if (dataObject.isEmpty())
		{
			CommonUtil.getPersistence().add(dataObject);
		}
		else
		{
			CommonUtil.getPersistence().update(dataObject);
		}

		return b;
	}



	/**
	 * Synchronized, so concurrent calls never dump the same tables twice at once. Only the first
	 * enabled config row is used, and nothing happens when backup is disabled or not configured.
	 */
	public synchronized static void backupData() throws Exception
	{
		//Get the time period
		Criteria crit = new Criteria(Column.getColumn("DspBackupDataConfig", "IS_BACKUP"), true, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("DspBackupDataConfig", crit);
		if (!dataObject.isEmpty())
		{
			Row row = dataObject.getFirstRow("DspBackupDataConfig");
			long timePeriod = Long.valueOf(row.get("TIME_PERIOD").toString());
			ArrayList metatableNameList=getAllServerAuditDataTables(timePeriod);
			if(!metatableNameList.isEmpty())
			{
				dumpTable(metatableNameList);
			}

		}
	}

	/**
	 * Returns LOOKUP_TABLENAME values for non-imported audit report tables whose END_TIME is set
	 * (greater than 0) and earlier than now minus the period. The period is in days and END_TIME
	 * is in epoch seconds. On an error it returns whatever was collected, possibly an empty list.
	 */
	public static ArrayList getAllServerAuditDataTables(long timeperiod)
	{
		ArrayList metaTableList = new ArrayList();
		try
		{
			//Calculating time
			Long TIME_PERIOD = timeperiod * 86400L;
			// Example: with 180 days, 180 * 86400 = 15,552,000 seconds is subtracted from the
			// current epoch second to get the cutoff.
			Long FROM = (System.currentTimeMillis() / 1000L) - TIME_PERIOD;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspMetaTable"));
			Criteria crit = new Criteria(Column.getColumn("DspMetaTable", "LOOKUP_TABLENAME"), "FapAuditReport_*", QueryConstants.LIKE);
			crit = crit.and(new Criteria(Column.getColumn("DspMetaTable", "END_TIME"), FROM, QueryConstants.LESS_THAN));
			crit = crit.and(new Criteria(Column.getColumn("DspMetaTable", "END_TIME"), 0, QueryConstants.GREATER_THAN));
			crit = crit.and(new Criteria(Column.getColumn("DspMetaTable", "IMPORT_TABLE"), false, QueryConstants.EQUAL));

			selectQuery.setCriteria(crit);
			selectQuery.addSelectColumn(Column.getColumn("DspMetaTable", "TABLE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("DspMetaTable", "LOOKUP_TABLENAME"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			Iterator i=dataObject.getRows("DspMetaTable");
				while(i.hasNext())
				{
				Row row=(Row) i.next();
				String metaTableName=(String) row.get("LOOKUP_TABLENAME");
				metaTableList.add(metaTableName);
				}


		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return metaTableList;

	}

	/**
	 * Collects the FILE_NAME of every backup entry dumped at or before the cutoff (skipping
	 * DUMP_TIME 0) and queues them, comma-joined, for unloading. Failures are logged, not
	 * rethrown.
	 */
	public synchronized static void autoBackup() throws Exception
	{

		String fileList = "";
		try
		{
			//get autobackUptime
			//By default we will backup the preunloaded data which are 2 days older.
			long autoBackupTime = (System.currentTimeMillis() / 1000L) - (2*24*60*60);

			//To get the defined auto backup time in DB
			Criteria crit = new Criteria(Column.getColumn("DspSystemParams", "PARAM_NAME"), "BACKUP_AUTO_TIME", QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("DspSystemParams", crit);
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow("DspSystemParams");
				String dbstr = row.get("PARAM_VALUE").toString();
				// The whole value must be digits, so "5" moves the cutoff back 5 * 86400 = 432,000
				// seconds, while "5d" or "-1" keeps the two-day default.
				Pattern p = Pattern.compile("[0-9]+");
				  Matcher m = p.matcher(dbstr);
				if(dbstr!=null && m.matches()) //To confirm entry in DB is a number
				{
					long dbtime = Long.valueOf(dbstr);
					autoBackupTime = (System.currentTimeMillis() / 1000L) - (dbtime*24*60*60);
				}
			}

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspBackUpMetaTable"));
			selectQuery.addSelectColumn(Column.getColumn("DspBackUpMetaTable","*"));

			Criteria crit1 = new Criteria(Column.getColumn("DspBackUpMetaTable", "DUMP_TIME"), autoBackupTime, QueryConstants.LESS_EQUAL);
			Criteria crit2 = new Criteria(Column.getColumn("DspBackUpMetaTable", "DUMP_TIME"), 0, QueryConstants.NOT_EQUAL);
			crit1 = crit1.and(crit2);
			selectQuery.setCriteria(crit1);

			DataObject obj =  CommonUtil.getPersistence().get(selectQuery);
			Iterator<?> iterator = obj.getRows("DspBackUpMetaTable");

				while(iterator.hasNext())
				{
					Row row = (Row) iterator.next();
					fileList = fileList + (String) row.get("FILE_NAME");
					 // A comma is added only between names, so two rows give "a.zip,b.zip". With
					 // no rows, an empty string is queued.
					 if (iterator.hasNext())
					 {
						 fileList = fileList + ",";
					 }
				}

			// The empty list is queued as well when no backup entry matches.
			RestoreArchivedEventTable.getInstance().addToQueue(fileList,"unLoad");

		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.log(Level.SEVERE,"Automatic unloading of archive data failed during schedule");

		}
	}



	/**
	 * Reads the archive password once and dumps each listed table in order. Only tables whose dump
	 * reports success get their metadata moved and are dropped. An exception stops the loop for
	 * the remaining tables, and the method returns true in every case.
	 */
	public static boolean dumpTable(ArrayList metaTableNameList)
	{
		try
		{
			String password = TechnicianHandler.getArchivePassword();
			for (int i = 0; i < metaTableNameList.size(); i++)
			{
				String metaTableName = (String) metaTableNameList.get(i);
				boolean b = Backup.getInstance().dumpTable(metaTableName, password);
				logger.info("BACKUP TABLE : "+ metaTableName + " : Return val :" + b);
				if (b)
				{

					backUpmetaTableRow(metaTableName, password);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Copies the table's DspMetaTable row into a backup metadata map, marks it Unloaded with file
	 * name lookup name plus ".zip", and saves the map. Only when saving succeeds are the
	 * DspMetaTable row deleted and the table dropped, so a failed insert leaves the table in
	 * place.
	 */
	public static boolean backUpmetaTableRow(String metaTableName, String password)
	{

		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspMetaTable"));
			Criteria crit = new Criteria(Column.getColumn("DspMetaTable", "LOOKUP_TABLENAME"), metaTableName, QueryConstants.EQUAL);
			selectQuery.setCriteria(crit);
			selectQuery.addSelectColumn(Column.getColumn("DspMetaTable", "TABLE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("DspMetaTable", "START_TIME"));
			selectQuery.addSelectColumn(Column.getColumn("DspMetaTable", "END_TIME"));
			selectQuery.addSelectColumn(Column.getColumn("DspMetaTable", "START_INDEX"));
			selectQuery.addSelectColumn(Column.getColumn("DspMetaTable", "END_INDEX"));
			selectQuery.addSelectColumn(Column.getColumn("DspMetaTable", "LOOKUP_TABLENAME"));
			selectQuery.addSelectColumn(Column.getColumn("DspMetaTable", "IMPORT_TABLE"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Row row = dataObject.getRow("DspMetaTable");
			HashMap backupDataMap = new HashMap();
			// With no matching row the map stays empty, so addInBackUpMetaTable fails inside its
			// catch and returns false, and nothing is deleted or dropped.
			if (row != null)
			{
				String tableName = (String) row.get("TABLE_NAME");
				Long startTime = Long.valueOf(row.get("START_TIME").toString());
				Long endTime = Long.valueOf(row.get("END_TIME").toString());
				Long startIndex = Long.valueOf(row.get("START_INDEX").toString());
				Long endIndex = Long.valueOf(row.get("END_INDEX").toString());
				String lookupTableName = (String) row.get("LOOKUP_TABLENAME");
				String fileName = lookupTableName + ".zip";
				String backupDir = Backup.getInstance().getBackupDir();
				Boolean importTable = (Boolean) row.get("IMPORT_TABLE");

				backupDataMap.put("TABLE_NAME", tableName);
				backupDataMap.put("START_TIME", startTime);
				backupDataMap.put("END_TIME", endTime);
				backupDataMap.put("START_INDEX", startIndex);
				backupDataMap.put("END_INDEX", endIndex);
				backupDataMap.put("LOOKUP_TABLENAME", lookupTableName);
				backupDataMap.put("FILE_NAME", fileName);
				backupDataMap.put("BASE_DB_BACKUP_DIRECTORY", backupDir);
				backupDataMap.put("IS_REGENERATE_DATA", false);
				backupDataMap.put("STATUS", "fap.RestoreArchivedEventTable.Unloaded");
				backupDataMap.put("IMPORT_TABLE", importTable);
				backupDataMap.put("PASSWORD", password);
			}
			boolean b = addInBackUpMetaTable(backupDataMap);
			if (b)
			{
				// The same lookup-name criteria used for the select is used here to delete the
				// DspMetaTable row.
				CommonUtil.getPersistenceLite().delete(crit);
				String dropTableQR = "DROP TABLE  " + metaTableName;
				QueryUtil.executeSingleQuery("DROP BACKUP TABLE", dropTableQR);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}


	/**
	 * Inserts one DspBackUpMetaTable row from the map and returns false if any step throws. A
	 * missing numeric key fails in toString and also yields false.
	 */
	public static boolean addInBackUpMetaTable(HashMap backupDataMap)
	{
		//Insert the backup entry in DspBackUpMetaTable.
		boolean b = true;
		try
		{
			Row row = new Row("DspBackUpMetaTable");
			row.set("TABLE_NAME", (String) backupDataMap.get("TABLE_NAME"));
			row.set("START_TIME", Long.valueOf(backupDataMap.get("START_TIME").toString()));
			row.set("END_TIME", Long.valueOf(backupDataMap.get("END_TIME").toString()));
			row.set("START_INDEX", Long.valueOf(backupDataMap.get("START_INDEX").toString()));
			row.set("END_INDEX", Long.valueOf(backupDataMap.get("END_INDEX").toString()));
			row.set("LOOKUP_TABLENAME", (String) backupDataMap.get("LOOKUP_TABLENAME"));
			row.set("FILE_NAME", (String) backupDataMap.get("FILE_NAME"));
			row.set("BASE_DB_BACKUP_DIRECTORY", (String) backupDataMap.get("BASE_DB_BACKUP_DIRECTORY"));
			row.set("IS_REGENERATE_DATA", Boolean.valueOf(backupDataMap.get("IS_REGENERATE_DATA").toString()));
			row.set("IMPORT_TABLE", Boolean.valueOf(backupDataMap.get("IMPORT_TABLE").toString()));
			row.set("STATUS", (String) backupDataMap.get("STATUS"));
			String systemParam;
			// The system-param name depends on the table: names containing "Audit" use the
			// AlterAuditTable prefix, all others AlterAlertTable.
			if(backupDataMap.get("TABLE_NAME").toString().contains("Audit"))
			{
				systemParam = new String("AlterAuditTable" + (String) backupDataMap.get("TABLE_NAME"));
			}
			else
			{
				systemParam = new String("AlterAlertTable" + (String) backupDataMap.get("TABLE_NAME"));
			}

			DataObject dObj = CommonUtil.getPersistence().get("DspSystemParams", (new Criteria(Column.getColumn("DspSystemParams", "PARAM_NAME"), systemParam, 0)));
			Row row1 = null;
			if (!dObj.isEmpty())
				row1 = dObj.getFirstRow("DspSystemParams");
			// The status is 0 only when the param exists, is not "-", and its value is at least
			// END_INDEX. Example: param 500 with END_INDEX 400 gives 0, END_INDEX 600 gives 1, and
			// no param gives 1.
			if (row1 != null && !row1.get("PARAM_VALUE").toString().equals("-") && ((Long.parseLong(row1.get("PARAM_VALUE").toString())) >= ((Long)(Long.valueOf(backupDataMap.get("END_INDEX").toString())))))
			{
				row.set("NEW_COL_ADDN_STATUS", 0L);
			}
			else
			{
				row.set("NEW_COL_ADDN_STATUS", 1L);
			}
			// An empty or absent password leaves the PASSWORD column unset.
			if (backupDataMap.get("PASSWORD") != null && ((String) backupDataMap.get("PASSWORD")).length()>0)
				row.set("PASSWORD", (String) backupDataMap.get("PASSWORD"));

			DataObject metaDO = CommonUtil.getPersistence().constructDataObject();
			metaDO.addRow(row);
			CommonUtil.getPersistence().add(metaDO);
		}
		catch (Exception e)
		{
			b = false;
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Order matters here: tables are dumped and recorded first, and only then is the restore
	 * component's database cleanup run.
	 */
	public static void archiveEvents() throws Exception
	{
		backupData();
		RestoreArchivedEventTable.deleteFromDB();
	}



}
