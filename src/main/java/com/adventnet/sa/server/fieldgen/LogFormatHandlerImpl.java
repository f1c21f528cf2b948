/*
 * Implements LogFormatHandler as a lazily created singleton that keeps three stores in step: log
 * format rows in the FormatDetails table, DbUtil's in-memory format maps, and
 * LogtypeFieldHandler's log type records. Lookups read from DbUtil or FieldRepository. Add, rename
 * and delete write the database first and only then update the caches, so a failed database call
 * leaves the caches unchanged. The write methods print and swallow their errors, and add returns
 * -1 when it fails.
 */
package com.adventnet.sa.server.fieldgen;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.fieldgen.LogFormatHandler;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.lc.FieldRepository;
import com.adventnet.sa.server.parser.DbUtil;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldHandler;
import com.calvodex.ads.fw.common.search.adapters.LogTypeCacheAdapter;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFormatHandlerImpl implements LogFormatHandler
{
	private static LogFormatHandlerImpl handlerImpl = null;

	private LogFormatHandlerImpl()
	{}

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized LogFormatHandlerImpl getInstance()
	{
		if (handlerImpl == null)
			handlerImpl = new LogFormatHandlerImpl();
		return handlerImpl;
	}

	public Map<Long, String> getIdVsLogTypeNameMap()
	{
		return DbUtil.get_instance().getAppIdVsLogTypeNameMap();
	}

	public boolean isDefaultType(String logType, long formatId)
	{
		// An id of -1, the not-found value of getFormatIdForName, skips the name check. For
		// example, formatId 5 stored as "syslog" makes logType "Syslog" default without asking
		// FieldRepository.
		if (formatId > -1)
		{
			String formatName = DbUtil.get_instance().getLogTypeNameForFormatId(formatId);
			if (formatName != null && formatName.equalsIgnoreCase(logType))
			{
				return true;
			}
		}
		return FieldRepository.get_instance().isDefaultLogType(logType);
	}

	public long addFormatDetailsInToTable(String formatName)
	{
		try{
			DataObject dataObj = DataAccess.constructDataObject();
			Row row = new Row("FormatDetails");
			row.set("FORMATNAME",formatName);
			row.set("FORMATDESC",formatName);
			row.set("ISTABLECREATED",1);
			dataObj.addRow(row);
			DataAccess.add(dataObj);
			LOGGER.log(Level.FINER, "In LogFormatHandler.addFormatDetailsInToTable added dataObj for formatName - {0} is -- {1}",new Object[]{formatName,dataObj});
			// The id is read from the same DataObject after the add rather than by a separate
			// query.
			long formatId = (Long)dataObj.getRow("FormatDetails").get("FORMATID");
			DbUtil.get_instance().addToFormatMap(formatId,formatName);
			LogtypeFieldHandler logtypeFieldHandler = new LogtypeFieldHandler();
			logtypeFieldHandler.addLogtype(formatName, false, Long.toString(formatId));
			// Both cached log type structures are set to null after the new format is registered.
			SearchUtil.setPredefinedLogTypeData(null);
			((LogTypeCacheAdapter)ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL",new boolean[0])).setLogTypeFieldDetails(null);
			return formatId;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// -1 is the same value getFormatIdForName returns when nothing is found.
			return -1;
		}
	}

	public void deleteLogTypeFromDB(long formatId)
	{
		try
		{
			Criteria crit = new Criteria(new Column("FormatDetails", "FORMATID"), formatId, 0);
			DataAccess.delete("FormatDetails", crit);
			LogtypeFieldHandler logtypeFieldHandler = new LogtypeFieldHandler();
			logtypeFieldHandler.deleteLogtype(null, Long.toString(formatId));
			// Evaluated before deleteFromFormatMap, because isDefaultType looks up the format name
			// in DbUtil by this id.
			boolean isDefType = LogFormatHandlerImpl.this.isDefaultType("null", formatId);
			DbUtil.get_instance().deleteFromFormatMap(formatId);
			// Only for non-default types are the ImportedAppLogs rows with this FORMATID deleted,
			// one row at a time.
			if(!isDefType)
			{
				String tableName = "ImportedAppLogs";
				SelectQueryImpl query = new SelectQueryImpl(new Table(tableName));
				query.addSelectColumn(new Column(tableName, "*"));
				Criteria appLogsCrit = new Criteria(new Column(tableName, "FORMATID"),formatId, 0);
				query.setCriteria(appLogsCrit);
				Persistence persistence = PersistenceDBUtil.getPersistence();
				DataObject obj = DataAccess.get(query);
				Iterator itr =  obj.getRows(tableName);
				while (itr.hasNext())
				{
					Row row = (Row) itr.next();
					Long ilid = (Long)row.get("IL_ID");
					persistence.delete(row);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void changeFormatNameFromTable(long formatId, String newFormatName)
	{
		try
		{
			String tableName = "FormatDetails";
			UpdateQueryImpl query = new UpdateQueryImpl(tableName);
			Criteria crt = new Criteria(new Column(tableName, "FORMATID"), formatId, 0);
			query.setCriteria(crt);
			query.setUpdateColumn("FORMATNAME", newFormatName);
			query.setUpdateColumn("FORMATDESC", newFormatName);
			DataAccess.update(query);
			// The cache is updated only after the database update succeeds; any exception skips
			// both cache updates.
			DbUtil.get_instance().updateFormatNameIntoMap(formatId,newFormatName);
			LogtypeFieldHandler logtypeFieldHandler = new LogtypeFieldHandler();
			logtypeFieldHandler.updateLogtype(null, Long.toString(formatId), newFormatName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public String getFormatNameForId(long formatId)
	{
		return DbUtil.get_instance().getLogTypeNameForFormatId(formatId);
	}

	public long getFormatIdForName(String formatName)
	{
		// A second DbUtil lookup is tried when the first finds nothing, and -1 is returned only
		// when both return null.
		Long fId = DbUtil.get_instance().getFormatIdForLogType(formatName);
		if(fId == null)
		{
			fId = DbUtil.get_instance().getFormatId(formatName);
			if(fId == null)
			{
				return -1;
			}
		}
		return fId.longValue();
	}

	public List getIndexedFields(String key)
	{
		return FieldRepository.get_instance().getIndexedFields(key);
	}

	private static final Logger LOGGER = Logger.getLogger(LogFormatHandlerImpl.class.getName());

}
