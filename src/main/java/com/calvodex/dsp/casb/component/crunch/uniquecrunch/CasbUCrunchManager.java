/*
 * Builds unique-count crunch tables in three tiers, run in this order: daily tables from raw audit
 * data, weekly tables from the daily crunch tables, and global tables from the daily tables plus
 * the previous global table. crunchAll calls crunch(type), which reads the tier's crunch
 * configuration and calls crunchByServer for each entry. crunchByServer runs the per-source window
 * loop for every configured gateway, then for the combined source 0 only if every gateway returned
 * true. Each window runs from runTime - period to runTime - 1, is crunched only once received data
 * passes its end, and the stored run time advances only after a successful crunch.
 * purgeUniqueCrunchData separately drops old crunch tables for each tier and source.
 */
package com.calvodex.dsp.casb.component.crunch.uniquecrunch;

import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;
import com.calvodex.dsp.casb.component.counter.CasbCounter;
import com.calvodex.dsp.casb.component.counter.CasbLocalCounterUtil;
import com.calvodex.dsp.casb.component.time.CasbDateFormat;
import com.calvodex.dsp.casb.component.time.CasbOrgTimeZone;
import com.calvodex.dsp.casb.constants.crunch.uniquecrunch.CasbUCType;
import com.calvodex.dsp.casb.constants.enumeration.CasbSystemParams;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.utils.CasbTimeUtil;
import com.calvodex.dsp.casb.utils.CasbZCrunchUtil;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpServerUtilsBase;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.utils.ZcpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CasbUCrunchManager
{

	private static final Logger LOGGER = Logger.getLogger("CPLogger");
	
	public static enum CP_DEFAULT_TEMPLATE_TABLE
	{
		CpCrunch_0_0_0_0;
	}

	/**
	 * The tier order matters because weekly and global read the daily tables. A failure in one
	 * tier is rethrown by crunch(type), which skips the remaining tiers, and is only logged here.
	 * The local counter created first is the one whose value is logged as the query count, and
	 * finally removes it so it does not outlive the call.
	 */
	public static void crunchAll() throws Exception
	{
		try
		{
			CasbLocalCounterUtil.newcachedAutoWaitCounter("Casb - Unique Crunch : ");
			crunch(CasbUCType.DAILY);
			crunch(CasbUCType.WEEK);
			crunch(CasbUCType.GLOBAL);
			CasbCounter zLogsQueryCounter = CasbLocalCounterUtil.getLocalCounter();
			LOGGER.log(Level.INFO, "Casb - Unique Crunch : zLogs query Counter : Count - {0}", new Object[] {zLogsQueryCounter.getValue()});
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO, "Casb - Unique Crunch : Exception in crunchAll ",e);
		}
		finally
		{
			CasbLocalCounterUtil.removeLocalCounter();
		}
	}

	// Returns the crunch period length in seconds
	public static long timeIncrementer(CasbUCType casbUCType)
	{
		long incrementer = 0;
		// Weekly periods are 604800 seconds, while DAILY and GLOBAL both use the 86400-second
		// daily period. The millisecond product still fits in an int before the division.
		if(CasbUCType.WEEK.isSameFixedID(casbUCType.fixedID()))
		{
			incrementer = 7 * 24 * 60 * 60 * 1000;
		}
		else
		{
			incrementer = 24 * 60 * 60 * 1000;
		}
		LOGGER.log(Level.INFO, "Casb - Unique Crunch : Time Incrementer for {0} = {1}", new Object[] {casbUCType,incrementer});
		return incrementer /1000;
	}

	/**
	 * Skips the whole tier without error when no web gateway source is configured. Otherwise each
	 * config entry is crunched across all servers, and any exception is logged and rethrown so
	 * crunchAll stops the later tiers.
	 */
	private static void crunch(final CasbUCType casbUCType) throws Exception
	{
		try
		{
			if (WebGatewayManager.isSourceCounfigured())
			{
				String dateStr = CasbTimeUtil.formatDate(System.currentTimeMillis(), CasbOrgTimeZone.getFromThreadLocal(), CasbDateFormat.crunch());
				LOGGER.info("Casb - Unique Crunch : " + casbUCType.name() + " started - " + dateStr);

				Map<String, Object> crunchConfig = CasbUCrunchUtil.getCrunchDetails(casbUCType);
				
				Long cvId = (Long) crunchConfig.get("CV_ID");
				String crunchTablePrefix = (String) crunchConfig.get("CRUNCH_TABLE_PREFIX");
				String dataSource = (String) crunchConfig.get("DATA_SOURCE");
				long timeIncrementer = timeIncrementer(casbUCType);
				// Each entry carries its own config id, crunch type, crunch-by id and grouping
				// column, while the table prefix, data source and period are shared by the whole
				// tier.
				List<Map<String, Object>> crunchList = (List<Map<String, Object>>)crunchConfig.get("CasbUniqueCrunchConfig");
				String groupBy;
				Long ucConfigID;
				Long ucTypeFixedId;
				Long ucByFixedId;
				for(Map<String, Object> crunch : crunchList)
				{
					groupBy = (String) crunch.get("GROUP_BY");
					ucConfigID = (Long) crunch.get("UC_CONFIG_ID");
					ucTypeFixedId = (Long) crunch.get("UC_TYPE_FIXED_ID");
					ucByFixedId = (Long) crunch.get("UC_BY_FIXED_ID");
					crunchByServer(ucConfigID, timeIncrementer, crunchTablePrefix, ucTypeFixedId, ucByFixedId, cvId, dataSource, groupBy);	
				}
				dateStr = CasbTimeUtil.formatDate(System.currentTimeMillis(), CasbOrgTimeZone.getFromThreadLocal(), CasbDateFormat.crunch());
				LOGGER.info("Casb - Unique Crunch : " + casbUCType.name() + " Completed - " + dateStr);
			}
			else
			{
				 LOGGER.log(Level.INFO, "Casb - Unique Crunch : {0} Crunch skipped :: Webgateway Source Not configured", casbUCType.name());
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Casb - Unique Crunch : Error in {0} crunch. Skipping all other crunches. {1}", new Object[] { casbUCType.name(), e.getMessage()});
			throw e;
		}
	}

	/**
	 * The past-days limit is read once and shared by every source. A gateway returning false does
	 * not stop later gateways, but it blocks the combined crunch. An exception from any gateway
	 * propagates and skips the combined crunch as well.
	 */
	private static void crunchByServer(Long ucConfigID, long timeIncrementer, String crunchTablePrefix, Long ucTypeFixedID, Long ucByFixedId, Long cvId, String dataSource, String groupBy) throws Exception
	{
		boolean status = true;
		Long ucPastDays = Long.parseLong(CasbCommonUtils.getSysParams(CasbSystemParams.UNIQUE_CRUNCH_PAST_DAYS, true));
		List<WebGateway> gatewayList = WebGatewayManager.getConfiguredServersList();
		for (int i = 0; i < gatewayList.size(); i++)
		{
			WebGateway gateway = gatewayList.get(i);

			boolean returnStatus = crunch(ucConfigID, ucPastDays, gateway.sourceID(), timeIncrementer, crunchTablePrefix, ucTypeFixedID, ucByFixedId, cvId, dataSource, groupBy);

			if (status && !returnStatus)
			{
				status = returnStatus;
			}
		}
		// The combined crunch (source 0) runs only when every server crunch succeeded
		if (status)
		{
			crunch(ucConfigID, ucPastDays, 0L, timeIncrementer, crunchTablePrefix, ucTypeFixedID, ucByFixedId, cvId, dataSource, groupBy);
		}
	}

	private static Long getRunTime(Long ucConfigID, Long ucPastDays, Long sourceID, Long runUpTo, Long ucTypeFixedID) throws Exception {
		// Caps how far back catch-up goes. With UNIQUE_CRUNCH_PAST_DAYS = 3 the limit is 259200
		// seconds, so a stored run time older than runUpTo - 259200 is moved forward to that
		// point. The result is then floored with weekFloor for weekly crunches and timeFloor
		// otherwise.
		Long maxDiffAllowed = timeIncrementer(CasbUCType.DAILY) * ucPastDays;
		Long runTime = CasbUCrunchUtil.getRunTime(ucConfigID,sourceID);
		runTime = (runTime < runUpTo - maxDiffAllowed) ? runUpTo - maxDiffAllowed : runTime;
		if(CasbUCType.WEEK.isSameFixedID(ucTypeFixedID)) {
			runTime = CasbCommonUtils.weekFloor(runTime,true);
		}
		else {
			runTime = CasbCommonUtils.timeFloor(runTime, true);
		}
		return runTime;
	}

	/**
	 * Crunches one source, one period at a time, from its stored run time up to runUpTo. The inner
	 * table crunch either returns true or throws, so false comes only from the combined-source
	 * check below, and false stops any further windows.
	 */
	private static boolean crunch(Long ucConfigID, Long ucPastDays, Long sourceID, Long timeIncrementer, String crunchTablePrefix, Long ucTypeFixedID, Long ucByFixedId, Long cvId, String dataSource, String groupBy) throws Exception
	{
		boolean status = true;
		Long runUpTo = CasbCommonUtils.timeFloor(0, true);
		Long runTime = getRunTime(ucConfigID,ucPastDays,sourceID,runUpTo,ucTypeFixedID);
		Long dataRcvdTime = 0L;
		Long dummyDataRcvdTime = 0L;
		if (0 < sourceID)
		{
			WebGateway gateway = WebGatewayManager.getWebGatewayObject(sourceID);
			// Only an enabled gateway that has answered a version sync contributes received times.
			// Otherwise both times stay zero, and the method returns before crunching.
			boolean cond1 = (gateway.config().isEnabled() && gateway.syncStatus().versionSyncResp() > 0);
			if (cond1)
			{
				dataRcvdTime = gateway.syncStatus().dataRcvdTime();
				dummyDataRcvdTime = gateway.syncStatus().dummyDataRcvdTime();
			}
		}
		else
		{
			// Combined crunch uses the earliest received times across enabled servers
			for (WebGateway gateway : WebGatewayManager.getConfiguredServersList())
			{
				boolean cond = (gateway.config().isEnabled() && gateway.syncStatus().versionSyncResp() > 0);
				if (cond && (dataRcvdTime == 0 || gateway.syncStatus().dataRcvdTime() < dataRcvdTime))
				{
					dataRcvdTime = gateway.syncStatus().dataRcvdTime();
				}

				if (cond && (dummyDataRcvdTime == 0 || gateway.syncStatus().dummyDataRcvdTime() < dummyDataRcvdTime))
				{
					dummyDataRcvdTime = gateway.syncStatus().dummyDataRcvdTime();
				}

				// An enabled, synced gateway that has received neither real nor dummy data sets
				// status to false. The combined source then crunches no window until every such
				// gateway has reported data.
				if (cond && (gateway.syncStatus().dataRcvdTime() == 0 && gateway.syncStatus().dummyDataRcvdTime() == 0))
				{
					status = false;
				}
			}
		}
		// If nothing has been received yet, return before any logging or run-time change.
		if(dataRcvdTime == 0 && dummyDataRcvdTime == 0)
		{
			return status;
		}
		// Received times are in milliseconds and are converted to seconds to match runUpTo and
		// runTime. Those values are multiplied back by 1000 only for date formatting.
		dataRcvdTime = dataRcvdTime/1000;
		dummyDataRcvdTime = dummyDataRcvdTime/1000;
		StringBuilder logStrBldr = getLogTemplate(sourceID, ucTypeFixedID, ucByFixedId);
		logStrBldr.append(" :: lastDataRcvdTime = ").append(dataRcvdTime);
		String dateStr = CasbTimeUtil.formatDate(dataRcvdTime*1000,CasbOrgTimeZone.getFromThreadLocal(),CasbDateFormat.crunch());
		logStrBldr.append("(").append(dateStr).append(")");
		logStrBldr.append(" :: lastDummyDataRcvdTime = ").append(dummyDataRcvdTime);
		dateStr = CasbTimeUtil.formatDate(dummyDataRcvdTime*1000,CasbOrgTimeZone.getFromThreadLocal(),CasbDateFormat.crunch());
		logStrBldr.append("(").append(dateStr).append(")");
		logStrBldr.append(" :: runUpTo = ").append(runUpTo);
		dateStr = CasbTimeUtil.formatDate(runUpTo*1000,CasbOrgTimeZone.getFromThreadLocal(),CasbDateFormat.crunch());
		logStrBldr.append("(").append(dateStr).append(")");
		logStrBldr.append(" :: runTime = ").append(runTime);
		dateStr = CasbTimeUtil.formatDate(runTime*1000,CasbOrgTimeZone.getFromThreadLocal(),CasbDateFormat.crunch());
		logStrBldr.append("(").append(dateStr).append(")");	
		logStrBldr.append(" :: status = ").append(status);
		LOGGER.info(logStrBldr.toString());
		StringBuilder logStrBldr1;
		Long startRunTime = runTime;
		// runTime is the exclusive end of the current window. A runUpTo of 0 or less stops the
		// loop before any window runs.
		while (status && 0 < runUpTo && runTime <= runUpTo)
		{
			// For a daily period and runTime T, the window is T - 86400 through T - 1, inclusive.
			Long from = runTime - timeIncrementer;
			Long to = runTime - 1;
			logStrBldr1 = getLogTemplate(sourceID, ucTypeFixedID, ucByFixedId);
			dateStr = CasbTimeUtil.formatDate(from * 1000, CasbOrgTimeZone.getFromThreadLocal(), CasbDateFormat.crunch());
			logStrBldr1.append(" :: from = ").append(dateStr);
			dateStr = CasbTimeUtil.formatDate(to * 1000, CasbOrgTimeZone.getFromThreadLocal(), CasbDateFormat.crunch());
			logStrBldr1.append(" :: to = ").append(dateStr);
			
			// A window is crunched only when real or dummy data has been received past its last
			// second. Otherwise it is passed over and the stored run time is not updated for it.
			boolean runCrunch = to < dataRcvdTime || to < dummyDataRcvdTime;
			if(runCrunch)
			{
				// Last weekly period on the first pass is crunched only on Mondays
				if(CasbUCType.WEEK.isSameFixedID(ucTypeFixedID) && runUpTo < (runTime+timeIncrementer))
				{
					Calendar runUpToCal = CasbCommonUtils.timeFloorCal(runUpTo, true);
					if(startRunTime != runTime)
					{
						runCrunch = Boolean.TRUE;
					}
					else if(Calendar.MONDAY == runUpToCal.get(Calendar.DAY_OF_WEEK))
					{
						runCrunch = Boolean.TRUE;
					}
					else
					{
						runCrunch = Boolean.FALSE;
						logStrBldr1.append(" :: Skipping week crunch - Day based crunch data may not be changed for given time period");
						LOGGER.info(logStrBldr1.toString());
					}
				}
			}
			if(runCrunch)
			{
				LOGGER.info(logStrBldr1.toString());
				// The status returned here feeds the while condition. The stored run time is set
				// to this window's end only on success, so a later run resumes after the last
				// crunched window.
				status = crunch(crunchTablePrefix, timeIncrementer, sourceID, ucTypeFixedID, ucByFixedId, from, to, cvId, dataSource, groupBy);
				if(status)
				{
					CasbUCrunchUtil.updateRunTime(ucConfigID,sourceID,runTime);
				}
				else
				{
					logStrBldr1.append(" :: Skipping Crunch run time update");
					LOGGER.info(logStrBldr1.toString());
				}
			}
			// runTime advances even when the window was skipped, so later windows in this run are
			// still checked. A later window that does crunch moves the stored run time past a
			// skipped one.
			runTime = runTime + timeIncrementer;
		}
		return status;
	}

	private static StringBuilder getLogTemplate(Long sourceID, Long ucTypeFixedID, Long ucByFixedId) {
		StringBuilder logStrBldr = new StringBuilder();
		logStrBldr.append("Casb - Unique Crunch : sourceID = ").append(sourceID);
		logStrBldr.append(" :: crunchType = ").append(ucTypeFixedID);
		logStrBldr.append(" :: crunchBy = ").append(ucByFixedId);
		return logStrBldr;
	}
		
	/**
	 * Returns true without creating anything when there are no source tables or when the crunch
	 * table name comes back empty. A zCrunch failure is logged with its cause's message and
	 * rethrown.
	 */
	private static boolean crunch(String crunchTablePrefix, long timeIncrementer, long sourceId, Long ucTypeFixedID, Long ucByFixedId, Long from, Long to, Long cvId, String dataSource, String groupBy) throws Exception
	{
		List<String> tableList = getTableList(crunchTablePrefix, timeIncrementer, sourceId, ucTypeFixedID, ucByFixedId, from, to, dataSource);
		if(tableList.isEmpty())
		{
			return true;
		}
		// The crunch table is created from the prefix, source, tier, crunch-by id and window start
		// passed in. An empty name makes the caller treat the window as done.
		String crunchTableName = CasbUCrunchUtil.createUniqueCrunchTable(crunchTablePrefix, sourceId, ucTypeFixedID, ucByFixedId, from);
		if (crunchTableName.isEmpty())
		{
			return true;
		}
		try
		{
			CasbZCrunchUtil.zCrunch(sourceId, tableList, crunchTableName, dataSource, groupBy, from, to, ucTypeFixedID, cvId);
		}
		catch(Exception e)
		{
			StringBuilder logStrBldr = getLogTemplate(sourceId, ucTypeFixedID, ucByFixedId);
			logStrBldr.append(" :: ").append(CasbCommonUtils.getExLoggerPrefixText()).append(e.getCause().getMessage());
			LOGGER.log(Level.INFO, logStrBldr.toString());
			throw e;
		}
		return true;
	}

	/**
	 * Chooses the input tables by the tier's data source. An unrecognised data source yields an
	 * empty list, which makes the caller treat the window as done.
	 */
	private static List<String> getTableList(String crunchTablePrefix, long timeIncrementer, long sourceId, Long ucTypeFixedID, Long ucByFixedId, Long from, Long to, String dataSource) throws Exception
	{
		List<String> tableNames = new ArrayList<>();
		if(CasbUCType.DAILY.isSameDataSource(dataSource))
		{
			
			// Under ZCP, one fixed log table is read for every source. Otherwise the audit meta
			// tables for the window are collected per gateway.
			if(ZcpUtils.isZcp())
			{
					tableNames.add("ZohoLogs");
			}
			else
			{
				for (WebGateway gateway : WebGatewayManager.getConfiguredServersList())
				{
					// Source 0 collects tables from every gateway, while a positive sourceId keeps
					// only its own gateway.
					if (0 != sourceId && sourceId != gateway.sourceID())
					{
						continue;
					}
					tableNames.addAll(
							ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class).getMetaTableList(from, to, gateway.config().sourceID(),
									"DspWgAuditData"));
				}
			}
		}
		else if(CasbUCType.WEEK.isSameDataSource(dataSource))
		{
			// Weekly results are built from the daily crunch tables of the same source and
			// crunch-by id within the window.
			List<String> tableList = CasbUCrunchUtil.getCrunchTables(crunchTablePrefix, sourceId, CasbUCType.DAILY.fixedID(), ucByFixedId, from, to);
			tableNames.addAll(tableList);
		}
		else if(CasbUCType.GLOBAL.isSameDataSource(dataSource))
		{
			List<String> tableList1 = CasbUCrunchUtil.getCrunchTables(crunchTablePrefix, sourceId, CasbUCType.DAILY.fixedID(), ucByFixedId, from, to);
			// Global is cumulative: this window's daily tables are merged with the global tables
			// of the previous window. For the window D - 86400 to D - 1, the global lookup uses D
			// - 172800 to D - 86401.
			List<String> tableList2 = CasbUCrunchUtil.getCrunchTables(crunchTablePrefix, sourceId, CasbUCType.GLOBAL.fixedID(), ucByFixedId, from - timeIncrementer, to-timeIncrementer);
			tableNames.addAll(tableList1);
			tableNames.addAll(tableList2);
		}
		return tableNames;
	}
	
	/**
	 * Each tier is purged with its own retention parameter. A failure in one tier is caught inside
	 * purge and does not stop the next tier.
	 */
	public static void purgeUniqueCrunchData()
	{
		purge(CasbUCType.DAILY, CasbSystemParams.UNIQUE_CRUNCH_DAILY_PURGE);
		purge(CasbUCType.WEEK, CasbSystemParams.UNIQUE_CRUNCH_WEEKLY_PURGE);
		purge(CasbUCType.GLOBAL, CasbSystemParams.UNIQUE_CRUNCH_GLOBAL_PURGE);
	}

	private static void purge(CasbUCType casbUCType, CasbSystemParams uniqueCrunchPurge)
	{
		List<String> purgedTables = new ArrayList<>();
		try
		{
			LOGGER.info("Casb - Purging : " + casbUCType.name() + " crunch Tables : started - " + System.currentTimeMillis());
			// The retention count read here is passed to getPurgeTables, which selects the tables
			// to drop for each source and crunch-by id.
			Integer recordsCount = Integer.parseInt(CasbCommonUtils.getSysParams(uniqueCrunchPurge, false));
			Map<String, Object> crunchConfig = CasbUCrunchUtil.getCrunchDetails(casbUCType);
			String tablePrefix = (String) crunchConfig.get("CRUNCH_TABLE_PREFIX");
			List<Map<String, Object>> crunchList = (List<Map<String, Object>>) crunchConfig.get("CasbUniqueCrunchConfig");
			for (Map<String, Object> crunch : crunchList)
			{
				List <String> tableList ;
			Long ucByFixedId = (Long) crunch.get("UC_BY_FIXED_ID");
			List<Long> serverIds = new ArrayList();
			// Source 0 holds the combined crunch tables, so it is purged along with every
			// configured server.
			serverIds.add(0L);
			serverIds.addAll(Arrays.asList(WebGatewayManager.getConfiguredServerIds()));
			for(Long serverId : serverIds)
			{
				tableList =  CasbUCrunchUtil.getPurgeTables(recordsCount,tablePrefix, serverId, casbUCType.fixedID(), ucByFixedId);
				LOGGER.info("Casb - Purging : " + serverId + "_" + ucByFixedId + "_" + casbUCType.fixedID() + " crunch Tables  : " + tableList);
				for (String tableName : tableList)
				{
					// The suffix is everything after the first underscore, so P_1_2 gives 1_2. The
					// drop is then done by prefix and suffix.
					String tableSuffix = tableName.substring(tableName.indexOf("_")+1);
					// Only tables that were actually dropped are recorded, and the finally block
					// logs them even after a partial failure.
					if (purge(tablePrefix,tableSuffix))
					{
						purgedTables.add(tableName);
					}
				}
			}
		}
			LOGGER.info("Casb - Purging : " + casbUCType.name() + " crunch Tables : completed - " + System.currentTimeMillis());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Casb - Error Purging " + casbUCType.name() + " crunch Tables  ( partially purged ) ", e);
		}
		finally
		{
			LOGGER.info("Casb - Purged : " + casbUCType.name() + " crunch Tables " + purgedTables);
		}
	}

	/**
	 * A drop failure is logged and returns false instead of throwing, so one table that cannot be
	 * dropped does not stop the rest of the purge.
	 */
	private static boolean purge(String tablePrefix, String tableSuffix)
	{
		try
		{
			CasbUCrunchUtil.dropTableInstance(tablePrefix, tableSuffix);
			return true;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Casb - Error Purging UniqueCrunch Table " + CasbCommonUtils.mergeBy_(tablePrefix, tableSuffix), e);
		}
		return false;
	}

}
